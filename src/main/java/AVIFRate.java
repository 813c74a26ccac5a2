/*
 * Shows and rewrites an AVI file's frame rate in a small Swing window. Choosing a file makes
 * getFrameRate read two ints at byte 128 as scale and rate and show rate/scale. Apply parses the
 * typed rate, and setFrameRate writes a fixed scale and the scaled rate back to the same bytes,
 * after which the value is read again. swapEndian converts between the file's byte order and the
 * big-endian order RandomAccessFile uses. The text fields are the only shared state: txtFileName
 * carries the chosen path from the open action to Apply.
 */
import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.RandomAccessFile;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.UIManager;

public class AVIFRate extends JFrame implements ActionListener {

	// outer components
	private JLabel lblFileName;
	private JLabel lblCurFRate;
	private JLabel lblNewFRate;
	private JLabel lblInfo1;
	private JLabel lblInfo2;
	private JTextField txtFileName;
	private JTextField txtCurFRate;
	private JTextField txtNewFRate;
	private JButton btnChooseFile;
	private JButton btnQuit;
	private JButton btnApply;
	private JPanel pnlMain;
	private JPanel pnlButtons;

	/**
	 * Fixed denominator for every write. The rate is stored as fr times this, so five decimal
	 * places survive; for example 29.97 is stored as 2997000 over 100000.
	 */
	private final int DEF_SCALE = 100000;

	public AVIFRate() {
		super("AVIFRate Java Edition 1.0.1 by Dana Whitlock");
		Container container = getContentPane();
		container.setLayout(new BorderLayout());

		lblFileName = new JLabel("AVI File Name:");
		txtFileName = new JTextField(27);
		txtFileName.setEditable(false);
		btnChooseFile = new JButton("Open AVI File...");
		btnChooseFile.setMnemonic('O');
		btnChooseFile.setIcon(new ImageIcon(getClass().getResource("res/img/folder.png")));
		btnChooseFile.addActionListener(this);
		lblCurFRate = new JLabel("Current Frame Rate:");
		txtCurFRate = new JTextField(10);
		txtCurFRate.setEditable(false);
		lblNewFRate = new JLabel("New Frame Rate:");
		txtNewFRate = new JTextField(10);
		lblInfo1 = new JLabel("(C) 09/2004 - Dana Whitlock - " + "http://dana-whitlock.example/", SwingConstants.CENTER);
		lblInfo2 = new JLabel("Based on avifrate v1.10 by Lee Corran", SwingConstants.CENTER);
		// Nine rows, one per component, filled in the order they are added below.
		pnlMain = new JPanel(new GridLayout(9, 1));
		pnlMain.add(lblFileName);
		pnlMain.add(txtFileName);
		pnlMain.add(btnChooseFile);
		pnlMain.add(lblCurFRate);
		pnlMain.add(txtCurFRate);
		pnlMain.add(lblNewFRate);
		pnlMain.add(txtNewFRate);
		pnlMain.add(lblInfo1);
		pnlMain.add(lblInfo2);
		container.add(pnlMain, BorderLayout.NORTH);
		btnQuit = new JButton("Close");
		btnQuit.setMnemonic('C');
		btnQuit.setIcon(new ImageIcon(getClass().getResource("res/img/closewindow.png")));
		btnQuit.addActionListener(this);
		btnApply = new JButton("Apply");
		btnApply.setMnemonic('A');
		btnApply.setIcon(new ImageIcon(getClass().getResource("res/img/confirm.png")));
		btnApply.addActionListener(this);
		pnlButtons = new JPanel(new GridLayout(1, 2));
		pnlButtons.add(btnApply);
		pnlButtons.add(btnQuit);
		container.add(pnlButtons, BorderLayout.SOUTH);

		setIconImage(new ImageIcon(getClass().getResource("res/img/avifrate.png")).getImage());
		// Size must be set before centering, because centerFrameOnScreen reads the frame's current
		// size.
		setSize(310, 280);
		setResizable(false);
		centerFrameOnScreen(this);
		setVisible(true);
	}

	public static void main(String[] args) {
		try {
			// Look-and-feel and default fonts are set before the frame is built so its components
			// pick them up from UIManager.
			UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		Font defFont = new DefaultFont().getFont(Font.PLAIN, 11f);
		UIManager.put("Label.font", defFont);
		UIManager.put("Button.font", defFont);
		AVIFRate app = new AVIFRate();
		app.setDefaultCloseOperation(EXIT_ON_CLOSE);
	}

	private void centerFrameOnScreen(JFrame frame) {
		Dimension d = Toolkit.getDefaultToolkit().getScreenSize();
		Dimension f = frame.getSize();
		// Centers the frame, clamping the origin at zero so a frame larger than the screen keeps
		// its top-left corner visible; for example, a 1920x1080 screen and a 310x280 frame give
		// x=805, y=400.
		frame.setBounds(Math.max(0, (d.width - f.width) / 2), Math
				.max(0, (d.height - f.height) / 2), f.width, f.height);
	}

	public void actionPerformed(ActionEvent e) {
		JFileChooser fc = new JFileChooser();
		fc.setFileFilter(new AviFileFilter());
		// Each event runs one of three independent source checks.
		if (e.getSource() == btnQuit) {
			System.exit(0);
		}
		if (e.getSource() == btnChooseFile
				&& fc.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
			txtFileName.setText(fc.getSelectedFile().getAbsolutePath());
			String fr = getFrameRate(txtFileName.getText());
			txtCurFRate.setText(fr);
			// New rate starts equal to the current one; both are blank if the read failed, because
			// getFrameRate then returns an empty string.
			txtNewFRate.setText(fr);
		}
		if (e.getSource() == btnApply) {
			if (txtFileName.getText().length() > 0) {
				try {
					// An unparsable number throws here and reaches the catch below, which reports
					// an invalid number.
					float fr = Float.parseFloat(txtNewFRate.getText());
					if (setFrameRate(txtFileName.getText(), fr)) {
						// Reading back shows the value as actually stored after rounding to the
						// fixed scale.
						txtCurFRate.setText(getFrameRate(txtFileName.getText()));
						JOptionPane.showMessageDialog(this,
								"The new frame rate was set successfuly!",
								"Message", JOptionPane.INFORMATION_MESSAGE);
					}
				} catch (Exception ex) {
					JOptionPane.showMessageDialog(this,
							"The new frame rate is not a valid number! Try again!",
							"Error", JOptionPane.ERROR_MESSAGE);
				}
			} else {
				JOptionPane.showMessageDialog(this,
						"You must select an AVI file first!", "Attention",
						JOptionPane.INFORMATION_MESSAGE);
			}
		}

	}

	private String getFrameRate(String fileName) {
		try (RandomAccessFile file = new RandomAccessFile(fileName, "r")) {
			DecimalFormat fourDigits = new DecimalFormat("0.0000");
			fourDigits.setDecimalFormatSymbols(new DecimalFormatSymbols(Locale.US));
			// scale and rate are stored little-endian at offset 128
			file.seek(128);
			int scale = swapEndian(file.readInt());
			int rate = swapEndian(file.readInt());
			// Result has four decimals with a dot separator whatever the default locale; for
			// example, rate 2997000 and scale 100000 give "29.9700".
			return fourDigits.format((double) rate / scale);			
		} catch (Exception e) {
			JOptionPane.showMessageDialog(this,
					"Error trying to read AVI's Frame Rate!", "Error",
					JOptionPane.ERROR_MESSAGE);
			return "";
		}
	}

	private boolean setFrameRate(String fileName, float fr) {
		try {
			RandomAccessFile file = new RandomAccessFile(fileName, "rw");
			file.seek(128);
			file.writeInt(swapEndian(DEF_SCALE));
			// Math.round(float) returns an int, and values beyond the int range clamp to
			// Integer.MAX_VALUE or MIN_VALUE; for example, 25.0 becomes 2500000.
			file.writeInt(swapEndian(Math.round(fr * DEF_SCALE)));
			file.close();
			return true;
		} catch (Exception e) {
			JOptionPane.showMessageDialog(this,
					"Error trying to set AVI's Frame Rate!", "Error",
					JOptionPane.ERROR_MESSAGE);
			return false;
		}
	}

	// reverses the byte order of a 32-bit value
	private int swapEndian(int v) {
		// Example: 0x11223344 becomes 0x44332211. The unsigned shift keeps the top byte from
		// sign-extending; the signed shift is safe because its result is masked.
		return (v >>> 24) | (v << 24) | ((v << 8) & 0x00FF0000)
				| ((v >> 8) & 0x0000FF00);
	}

}
