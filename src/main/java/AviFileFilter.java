import java.io.File;
import java.util.Locale;

import javax.swing.filechooser.FileFilter;

/**
 * Shows folders and AVI files in the file chooser.
 */
public class AviFileFilter extends FileFilter {

	public boolean accept(File f) {
		return f.isDirectory() || f.getName().toLowerCase(Locale.ROOT).endsWith(".avi");
	}

	public String getDescription() {
		return "AVI Files (*.avi)";
	}

}
