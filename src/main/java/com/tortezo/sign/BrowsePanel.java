/*
 * Lets the user pick a PKCS#12 key file and sign with it. Browse fills the path field through a
 * file chooser. The shared Continue button calls continueSign with the typed password, which reads
 * the file on a new thread, base64-encodes its bytes and passes them to the parent's
 * startBinarySign. Any failure is shown as the exception text in the message label.
 */
package com.tortezo.sign;

import java.io.File;
import java.nio.file.Files;
import java.util.Base64;

import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.filechooser.FileNameExtensionFilter;

/**
 * Interfaz para firmar con un certificado en archivo (.p12/.pfx): se elige el archivo, se escribe
 * su clave y Continuar firma con el.
 */
public class BrowsePanel extends PasswordPanel {

	private static final long serialVersionUID = 1L;

	private final JLabel jLabelBrowse;
	private final JTextField jTextFieldFile;
	private final JButton jButtonBrowse;

	public BrowsePanel() {
		this(new JLabel(), new JTextField(20), new JButton());
	}

	/**
	 * The same three components go to the superclass, which lays them out as its own row, and to
	 * these fields, so the setters below relabel the shown instances.
	 */
	private BrowsePanel(JLabel browseLabel, JTextField fileField, JButton browseButton) {
		super(browseLabel, fileField, browseButton);
		jLabelBrowse = browseLabel;
		jTextFieldFile = fileField;
		jButtonBrowse = browseButton;
		jButtonBrowse.addActionListener(evt -> chooseFile());
	}

	private void chooseFile() {
		JFileChooser chooser = new JFileChooser();
		chooser.setFileFilter(new FileNameExtensionFilter("PKCS#12 (.p12, .pfx)", "p12", "pfx"));
		// Only an approved choice changes the field; cancelling keeps the previous path.
		if (chooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
			jTextFieldFile.setText(chooser.getSelectedFile().getAbsolutePath());
		}
	}

	/**
	 * Firma con el contenido del archivo elegido, en base64.
	 */
	@Override
	void continueSign(final String password) {
		final File file = new File(jTextFieldFile.getText());
		new Thread(() -> {
			try {
				parentApplet.startBinarySign(Base64.getEncoder().encodeToString(Files.readAllBytes(file.toPath())), password);
			} catch (Exception e) {
				setMessages(e.toString());
			}
		}).start();
	}

	public void setBrowseLabel(String label) {
		jLabelBrowse.setText(label);
	}

	public void setBrowseButtonLabel(String label) {
		jButtonBrowse.setText(label);
	}
}
