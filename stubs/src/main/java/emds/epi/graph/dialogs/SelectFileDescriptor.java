// Stand-in for the platform's emds.epi.graph.dialogs.SelectFileDescriptor: a wizard page that lets
// the user choose a file.
package emds.epi.graph.dialogs;

import java.awt.Component;
import java.io.File;

import javax.swing.JFileChooser;
import javax.swing.filechooser.FileNameExtensionFilter;
import javax.swing.plaf.basic.BasicFileChooserUI;

public class SelectFileDescriptor extends LinkedPanelDescriptor {

	protected JFileChooser chooser;
	private final String title;

	public SelectFileDescriptor(String key, LinkedPanelDescriptor prev, String title, String extension,
			File directory, int selectionMode) {
		super(key, prev);
		this.title = title;
		chooser = new JFileChooser(directory);
		chooser.setFileSelectionMode(selectionMode);
		chooser.setControlButtonsAreShown(false);
		if (extension != null)
			chooser.addChoosableFileFilter(new FileNameExtensionFilter("*." + extension, extension));
	}

	/** The directory of the file chosen, or the one the chooser shows. */
	public File getLastDirectory() {
		File file = chooser.getSelectedFile();
		return file != null ? file.getParentFile() : chooser.getCurrentDirectory();
	}

	@Override
	public String getTitle() {
		return title;
	}

	@Override
	public String getTaskDescription() {
		return title;
	}

	@Override
	public Component getPanelComponent() {
		return chooser;
	}

	@Override
	public void onActivate() {
	}

	@Override
	public void onDeactivate() {
	}

	/** A file is chosen (or its name typed, which then becomes the chosen file). */
	@Override
	public boolean checkInputFields() {
		if (chooser.getUI() instanceof BasicFileChooserUI) {
			String typed = ((BasicFileChooserUI) chooser.getUI()).getFileName();
			if (typed != null && !typed.trim().isEmpty()) {
				File file = new File(typed.trim());
				chooser.setSelectedFile(file.isAbsolute() ? file : new File(chooser.getCurrentDirectory(), typed.trim()));
			}
		}
		return chooser.getSelectedFile() != null;
	}
}
