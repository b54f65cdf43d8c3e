// Stand-in for the designer application's soffico.ui.editorbase.Editor: its main window and
// preferences (kept in memory here).
package soffico.ui.editorbase;

import java.awt.Frame;
import java.io.File;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class Editor {

	/** The preference of the directory files were last imported from. */
	public static final String importDirectoryKey = "importDirectory";

	private static final Map<String, File> PREFERENCE_FILES = new ConcurrentHashMap<String, File>();

	private Editor() {
	}

	/** The example host has no main window: dialogs open without an owner. */
	public static Frame getMainFrame() {
		return null;
	}

	/** The file of the preference; the working directory if it was never set. */
	public static File getPreferenceFile(String key) {
		return PREFERENCE_FILES.getOrDefault(key, new File(System.getProperty("user.dir")));
	}

	public static void setPreferenceFile(String key, File file) {
		if (file != null)
			PREFERENCE_FILES.put(key, file);
	}
}
