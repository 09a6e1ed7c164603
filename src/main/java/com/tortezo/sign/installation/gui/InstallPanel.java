/*
 * Drives installation either from a window or silently. In windowed mode, Install disables both
 * buttons and runs an Installer worker whose log lines accumulate in an HTML label. In silent mode
 * the constructor builds no components, and doInstallation is called with a null task so messages
 * go to standard output. doInstallation runs the GenericExtensionInstaller steps in a fixed order
 * and stops at the first missing folder, missing extensionID or I/O failure, logging a localized
 * message.
 */
package com.tortezo.sign.installation.gui;

import com.tortezo.sign.installation.browsers.GenericExtensionInstaller;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Font;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.AccessDeniedException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Properties;
import java.util.ResourceBundle;

import javax.imageio.ImageIO;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.border.LineBorder;

/**
 * Paso de instalacion: copia sign.jar, genera el script y el manifiesto, registra el host de
 * mensajeria nativa, las bibliotecas y la extension. Sin ventana (silent) el registro va a la
 * salida estandar.
 */
public class InstallPanel extends JPanel implements ActionListener {

	private static final long serialVersionUID = 1L;

	/**
	 * Ejecuta la instalacion fuera del hilo de eventos; log agrega cada mensaje al historial de
	 * la etiqueta.
	 */
	class Installer extends SwingWorker<Void, Void> {

		/**
		 * Holds every message so far; it is only changed on the event thread through invokeLater,
		 * which keeps appends in call order.
		 */
		public String text = "";

		public void log(final String msg) {
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					// The label renders HTML, so each message ends with a line break and the whole
					// history is shown again; after two calls with a and b, text is
					// "a<br/>b<br/>".
					text = text.concat(msg + "<br/>");
					lblLog.setText("<html>" + text + "</html>");
				}
			});
		}

		@Override
		public Void doInBackground() {
			setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
			doInstallation(this);
			return null;
		}

		@Override
		public void done() {
			Toolkit.getDefaultToolkit().beep();
			btnExit.setEnabled(true);
			setCursor(null); // turn off the wait cursor
		}
	}

	private final GenericExtensionInstaller installer;
	private final ResourceBundle LOCALE;
	private JButton btnExit;
	private JButton btnInstall;
	private JLabel lblLog;

	public InstallPanel(GenericExtensionInstaller installer, boolean silent) {
		this.installer = installer;
		this.LOCALE = installer.LOCALE;
		// Silent mode stops here, leaving btnExit, btnInstall and lblLog null, so only
		// doInstallation with a null task may be used then.
		if (silent) {
			return;
		}
		setLayout(null);
		// Fixed pixel bounds with no layout manager throughout; the child bounds below assume this
		// 653 by 475 area.
		setBounds(0, 0, 653, 475);

		Image img = null;
		try {
			img = ImageIO.read(getClass().getResource("/com/tortezo/sign/installation/resources/banner.png"));
		} catch (IOException e) {
			e.printStackTrace();
		}
		JPanel bannerPanel = new ImagePanel(img);
		bannerPanel.setBounds(507, 0, 141, 60);
		add(bannerPanel);

		JPanel buttonPanel = new JPanel();
		buttonPanel.setBorder(new LineBorder(Color.LIGHT_GRAY));
		buttonPanel.setBounds(-1, 383, 649, 57);
		add(buttonPanel);
		buttonPanel.setLayout(null);

		btnExit = new JButton(LOCALE.getString("btnExit"));
		btnExit.addActionListener(this);
		btnExit.setActionCommand("EXIT");
		btnExit.setBounds(540, 13, 97, 31);
		buttonPanel.add(btnExit);

		btnInstall = new JButton(LOCALE.getString("btnInstall"));
		btnInstall.addActionListener(this);
		btnInstall.setActionCommand("INSTALL");
		btnInstall.setBounds(431, 14, 97, 31);
		buttonPanel.add(btnInstall);

		lblLog = new JLabel(LOCALE.getString("lblStartInstall"));
		lblLog.setFont(new Font("Tahoma", Font.PLAIN, 14));
		lblLog.setVerticalAlignment(SwingConstants.TOP);
		lblLog.setBounds(22, 74, 604, 296);
		add(lblLog);

		JPanel titlePanel = new JPanel();
		titlePanel.setBackground(Color.WHITE);
		titlePanel.setBounds(-1, 0, 509, 60);
		add(titlePanel);
		titlePanel.setLayout(null);

		JLabel lblSubtitle = new JLabel(LOCALE.getString("lblInstallSubTit"));
		lblSubtitle.setBounds(22, 13, 475, 34);
		titlePanel.add(lblSubtitle);
	}

	@Override
	public void actionPerformed(ActionEvent evt) {
		if ("EXIT".equals(evt.getActionCommand())) {
			System.exit(0);
		} else if ("INSTALL".equals(evt.getActionCommand())) {
			btnExit.setEnabled(false);
			btnInstall.setEnabled(false);
			new Installer().execute();
		}
	}

	/**
	 * Instala la extension; task es la tarea de la ventana, null en una instalacion silenciosa.
	 */
	public void doInstallation(Installer task) {
		log(task, LOCALE.getString("lblLog1"));
		File localFolder = new File(installer.LOCAL_FOLDER_PATH);
		if (!localFolder.exists()) {
			log(task, LOCALE.getString("lblLog2") + " " + installer.LOCAL_FOLDER_PATH);
			// mkdir creates only the last folder, so a missing parent makes this fail with the
			// lblErr2 message.
			if (!localFolder.mkdir()) {
				log(task, LOCALE.getString("lblErr2"));
				return;
			}
		}
		try {
			log(task, LOCALE.getString("lblLog3"));
			Properties prp = new Properties();
			prp.load(installer.PROPERTIES);
			String extensionID = prp.getProperty("extensionID");
			// Without extensionID, nothing is copied or registered.
			if (extensionID == null) {
				log(task, LOCALE.getString("lblErr3"));
				return;
			}
			installer.setExtensionId(extensionID);

			log(task, LOCALE.getString("lblLog4"));
			// sign.jar is taken from the classpath and overwrites any earlier copy in the local
			// folder.
			try (InputStream jar = GenericExtensionInstaller.class.getResourceAsStream("/resources/sign.jar")) {
				Files.copy(jar, new File(localFolder, "sign.jar").toPath(), StandardCopyOption.REPLACE_EXISTING);
			}
			log(task, LOCALE.getString("lblLog5"));
			installer.generateExtensionScript();
			log(task, LOCALE.getString("lblLog6"));
			installer.generateExtensionManifest();
			log(task, LOCALE.getString("lblLog7"));
			installer.addExtensionNativeMessagingHost();
			if (installer.ADD_EXTENSION_LIB) {
				log(task, LOCALE.getString("lblLog8"));
				installer.addExtensionLibs();
			}
			log(task, LOCALE.getString("lblLog9"));
			installer.extensionOfflineInstallation();
			log(task, LOCALE.getString("lblLog10"));
		} catch (AccessDeniedException e) {
			log(task, e.getMessage());
			log(task, LOCALE.getString("lblErr4"));
		} catch (IOException e) {
			log(task, e.toString());
			log(task, LOCALE.getString("lblErr5"));
		}
	}

	/**
	 * Routes each message to standard output in silent mode, or to the worker's label otherwise.
	 */
	private static void log(Installer task, String msg) {
		if (task == null) {
			System.out.println(msg);
		} else {
			task.log(msg);
		}
	}
}
