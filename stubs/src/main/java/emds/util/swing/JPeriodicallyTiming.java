// Stand-in for the platform's emds.util.swing.JPeriodicallyTiming: edits a periodic timing as a
// number of seconds.
package emds.util.swing;

import emds.epi.decl.server.timer.PeriodicallyTimer;
import emds.epi.decl.server.timer.PeriodicallyTimerBase;
import emds.util.Duration;
import emds.util.TimeUnit;

import java.awt.FlowLayout;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;

public class JPeriodicallyTiming extends JPanel {

	private static final long serialVersionUID = 1L;

	private final JSpinner seconds = new JSpinner(new SpinnerNumberModel(10, 1, Integer.MAX_VALUE, 1));

	public JPeriodicallyTiming() {
		super(new FlowLayout(FlowLayout.LEFT, 0, 0));
		add(new JLabel("every "));
		add(seconds);
		add(new JLabel(" seconds"));
	}

	public void setPeriodicallyTiming(PeriodicallyTimerBase timing) {
		seconds.setValue((int) Math.max(1, timing.getPeriodMillis() / 1000));
	}

	public PeriodicallyTimerBase getPeriodicallyTiming() {
		return new PeriodicallyTimer("PeriodicallyTiming", -1, new Duration((Integer) seconds.getValue(), TimeUnit.SECOND));
	}
}
