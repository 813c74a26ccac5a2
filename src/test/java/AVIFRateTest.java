/*
 * Tests drive the AVIFRate window through its Swing components: helpers open the program, press
 * buttons on the event thread, answer the file chooser and message dialogs it opens, and read the
 * text fields back. Test AVI files are 200 zero bytes with an 8-byte little-endian scale then rate
 * at offset 128, and the tests compare those bytes before and after Apply. The close test runs
 * this class's main in a separate JVM so the program's exit can be observed as a process exit
 * code.
 */
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Window;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AVIFRateTest {

	/**
	 * JUnit supplies a fresh directory for each test, so every file made by avi lands there and is
	 * removed afterwards.
	 */
	@TempDir
	Path dir;

	/**
	 * Set by start; dialog, button and field all read it, so start must run before any of them.
	 */
	AVIFRate app;

	@Test
	void startOpensWindowWithIconsAndFont() {
		app = start();
		assertTrue(app.isShowing());
		assertEquals("AVIFRate Java Edition 1.0.1 by Dana Whitlock", app.getTitle());
		for (String text : new String[] { "Open AVI File...", "Apply", "Close" }) {
			assertNotNull(button(text).getIcon());
			assertEquals(11f, button(text).getFont().getSize2D());
		}
	}

	@Test
	void openShowsFrameRateOrReadError() throws Exception {
		app = start();
		open(avi(1001, 30000));
		// 30000 / 1001 = 29.97003, shown to four decimals as 29.9700 in both the current and new
		// rate fields.
		assertEquals("29.9700", field(1).getText());
		assertEquals("29.9700", field(2).getText());

		File shortFile = dir.resolve("short.avi").toFile();
		// Thirty zero bytes end two bytes past offset 128, too short to hold the 8-byte header.
		Files.write(shortFile.toPath(), new byte[130]);
		open(shortFile);
		assertEquals("Error trying to read AVI's Frame Rate!", answerMessage());
		assertEquals("", field(1).getText());
		assertEquals("", field(2).getText());
	}

	@Test
	void filterShowsFoldersAndAviFiles() {
		AviFileFilter filter = new AviFileFilter();
		assertTrue(filter.accept(new File("a.AVI")));
		assertTrue(filter.accept(dir.toFile()));
		assertFalse(filter.accept(new File("a.txt")));
	}

	@Test
	void applyWritesRateAndRereadsIt() throws Exception {
		app = start();
		File avi = avi(1001, 30000);
		open(avi);
		assertEquals("The new frame rate was set successfuly!", apply("25"));
		// The rate 25 is stored as scale 100000 and rate 2500000, since 2500000 / 100000 = 25.
		assertArrayEquals(header(100000, 2500000), header(avi));
		assertEquals("25.0000", field(1).getText());
	}

	@Test
	void applyReportsMissingFileAndBadNumber() throws Exception {
		app = start();
		press("Apply");
		assertEquals("You must select an AVI file first!", answerMessage());

		File avi = avi(1001, 30000);
		open(avi);
		assertEquals("The new frame rate is not a valid number! Try again!", apply("abc"));
		// A rejected number must leave the header bytes exactly as they were.
		assertArrayEquals(header(1001, 30000), header(avi));
	}

	@Test
	void closeEndsProgramWithZero() throws Exception {
		// Close ends the whole program, so it runs in a child JVM with this test's classpath
		// instead of ending the test runner.
		Process p = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(), "-cp",
				System.getProperty("java.class.path"), "AVIFRateTest").inheritIO().start();
		boolean ended = p.waitFor(60, TimeUnit.SECONDS);
		// Only has an effect when the child is still running after the 60-second wait.
		p.destroyForcibly();
		assertTrue(ended);
		assertEquals(0, p.exitValue());
	}

	// Run by closeEndsProgramWithZero in a process of its own: the program's start, then Close.
	public static void main(String[] args) throws Exception {
		AVIFRateTest test = new AVIFRateTest();
		test.app = start();
		SwingUtilities.invokeAndWait(() -> test.button("Close").doClick());
	}

	static AVIFRate start() {
		AVIFRate.main(new String[0]);
		Frame[] frames = Frame.getFrames();
		// Takes the last frame listed after main returns as the program's window.
		return (AVIFRate) frames[frames.length - 1];
	}

	File avi(int scale, int rate) throws Exception {
		File f = Files.createTempFile(dir, "movie", ".avi").toFile();
		byte[] bytes = new byte[200];
		// Places scale and rate at bytes 128 to 135, the offset the program reads.
		System.arraycopy(header(scale, rate), 0, bytes, 128, 8);
		Files.write(f.toPath(), bytes);
		return f;
	}

	static byte[] header(int scale, int rate) {
		return ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN).putInt(scale).putInt(rate).array();
	}

	static byte[] header(File f) throws Exception {
		return Arrays.copyOfRange(Files.readAllBytes(f.toPath()), 128, 136);
	}

	void open(File f) throws Exception {
		press("Open AVI File...");
		answerChooser(f);
		// An empty task queued behind the chooser's approval lets the open action finish updating
		// the fields before they are checked.
		SwingUtilities.invokeAndWait(() -> { });
		assertEquals(f.getPath(), field(0).getText());
	}

	String apply(String rate) throws Exception {
		SwingUtilities.invokeAndWait(() -> field(2).setText(rate));
		press("Apply");
		return answerMessage();
	}

	// Pressed later on the event thread, since the button may open a modal dialog there.
	void press(String text) {
		SwingUtilities.invokeLater(() -> button(text).doClick());
	}

	void answerChooser(File f) throws Exception {
		JFileChooser fc = find(dialog(), JFileChooser.class).get(0);
		assertTrue(fc.getFileFilter() instanceof AviFileFilter);
		SwingUtilities.invokeAndWait(() -> {
			fc.setSelectedFile(f);
			fc.approveSelection();
		});
	}

	// Returns the message of the option dialog that shows, after closing it and letting the action end.
	String answerMessage() throws Exception {
		JDialog d = dialog();
		Object message = find(d, JOptionPane.class).get(0).getMessage();
		SwingUtilities.invokeAndWait(d::dispose);
		// Disposing the modal dialog lets the blocked action continue, and this empty task waits
		// until it has finished.
		SwingUtilities.invokeAndWait(() -> { });
		return (String) message;
	}

	JDialog dialog() throws InterruptedException {
		// Polls every 50 ms, 400 times, giving a dialog about 20 seconds to appear.
		for (int i = 0; i < 400; i++) {
			for (Window w : app.getOwnedWindows()) {
				if (w instanceof JDialog && w.isShowing()) {
					return (JDialog) w;
				}
			}
			Thread.sleep(50);
		}
		throw new AssertionError("no dialog showed");
	}

	JButton button(String text) {
		return find(app, JButton.class).stream().filter(b -> text.equals(b.getText())).findFirst().get();
	}

	JTextField field(int index) {
		return find(app.getContentPane(), JTextField.class).get(index);
	}

	/**
	 * Depth-first in component order, so field indices follow the layout: 0 is the file path, 1
	 * and 2 are rate fields.
	 */
	static <T> List<T> find(Container c, Class<T> type) {
		List<T> found = new ArrayList<>();
		for (Component child : c.getComponents()) {
			if (type.isInstance(child)) {
				found.add(type.cast(child));
			}
			if (child instanceof Container) {
				found.addAll(find((Container) child, type));
			}
		}
		return found;
	}

}
