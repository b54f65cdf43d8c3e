// Stand-in for the platform's emds.util.swing.JInfoDetailSettingColl: a collapsible section; when
// collapsed it shows its callback's summary instead of its components.
package emds.util.swing;

import java.awt.BorderLayout;
import java.awt.Component;

import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class JInfoDetailSettingColl extends JPanel {

	private static final long serialVersionUID = 1L;

	private final JButton toggle = new JButton("-");
	private final JLabel info = new JLabel();
	private final JPanel content = new JPanel();
	private JInfoDetailCallback callback;

	public JInfoDetailSettingColl() {
		super(new BorderLayout());
		content.setLayout(new BoxLayout(content, BoxLayout.Y_AXIS));
		JPanel head = new JPanel(new BorderLayout());
		head.add(toggle, BorderLayout.WEST);
		head.add(info, BorderLayout.CENTER);
		add(head, BorderLayout.NORTH);
		add(content, BorderLayout.CENTER);
		toggle.addActionListener(e -> setCollapsed(content.isVisible()));
	}

	public void setDescription(String description) {
		setToolTipText(description);
		info.setText(description);
	}

	public void append(Component component) {
		content.add(component);
	}

	public void setCallback(JInfoDetailCallback callback) {
		this.callback = callback;
	}

	public void setCollapsed(boolean collapsed) {
		content.setVisible(!collapsed);
		toggle.setText(collapsed ? "+" : "-");
		if (collapsed && callback != null)
			info.setText(callback.getInfoMessage(this));
		revalidate();
	}
}
