import java.awt.Font;

/**
 * The program's default font: the JDK's logical Dialog font.
 */
public class DefaultFont {

	public Font getFont(int style, float size) {
		return new Font(Font.DIALOG, style, 1).deriveFont(size);
	}

}
