// Stand-in for the platform's emds.util.swing.JDefaultExtField: a text field that shows a hint
// while it is empty; the hint is no text.
package emds.util.swing;

import java.awt.Color;
import java.awt.Graphics;

import javax.swing.JTextField;

public class JDefaultExtField extends JTextField {

	private static final long serialVersionUID = 1L;

	private final String hint;

	public JDefaultExtField(int columns, String hint) {
		super(columns);
		this.hint = hint;
	}

	@Override
	protected void paintComponent(Graphics g) {
		super.paintComponent(g);
		if (getText().isEmpty()) {
			g.setColor(Color.GRAY);
			g.drawString(hint, getInsets().left + 2, getHeight() - getInsets().bottom - 4);
		}
	}
}
