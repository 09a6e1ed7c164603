/*
 * Entry point of the standalone program. It sets the system look and feel, then builds on the
 * event thread a fixed-size, centered, non-resizable window that exits the JVM on close and shows
 * IntroPanel as its first screen. Later screens replace the content pane's children, so the null
 * layout set here applies to each of them.
 */
package com.tortezo.sign.standalone;

import java.awt.Color;
import java.awt.Image;
import java.io.IOException;
import java.util.ResourceBundle;

import javax.imageio.ImageIO;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

/**
 * Class that creates main window for the standalone usage.
 */
public class Standalone {

	private static final ResourceBundle LOCALE = ResourceBundle.getBundle("com.tortezo.sign.standalone.resources.locale.Locale");
	
	

	/**
	 * Creates the single main window.
	 */
	private static void createAndShowGUI() {

		JFrame frame = new JFrame(LOCALE.getString("lblWinTitle"));
		frame.getContentPane().setBackground(Color.WHITE);
		frame.setSize(653, 469);
		frame.setResizable(false);
		// A null argument centers the window on screen; this runs after setSize so the final size
		// is used.
		frame.setLocationRelativeTo(null);
		frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);

		// Set the main window icon
		try {
			Image icon = ImageIO
					.read(Standalone.class
							.getResource("/com/tortezo/sign/standalone/resources/icon.png"));
			// ImageIO.read returns null when no reader recognizes the data, so the icon is set
			// only for an image that was decoded.
			if (icon != null) {
				frame.setIconImage(icon);
			}
		} catch (IOException e) {
			e.printStackTrace();
		}

		frame.getContentPane().setLayout(null);
		frame.getContentPane().add(new IntroPanel());
		frame.setVisible(true);
	}

	/**
	 * Main method that starts the app.
	 */
	public static void main(String[] args) {

		try {
			// Runs before any component is created so that all of them use this look and feel. On
			// failure the default look and feel stays in place.
			UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
		} catch (Exception e) {
			e.printStackTrace();
		}

		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				createAndShowGUI();
			}
		});
	}
}
