// Stand-in for the platform's emds.epi.graph.GuiPreferences: the designer's settings.
package emds.epi.graph;

import java.awt.Font;

public final class GuiPreferences {

	private GuiPreferences() {
	}

	public static Font getPreferredScriptFont() {
		return new Font(Font.MONOSPACED, Font.PLAIN, 12);
	}
}
