package com.tortezo.sign;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.nio.file.Files;
import java.util.Base64;
import java.util.function.Supplier;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.filechooser.FileNameExtensionFilter;

import org.jdesktop.layout.GroupLayout;

/**
 * Interfaz para firmar con un certificado en archivo (.p12/.pfx): se elige el archivo, se escribe
 * su clave y Continuar firma con el.
 */
public class BrowsePanel extends javax.swing.JPanel {

	private static final long serialVersionUID = 1L;

	Sign parentApplet;
	private JLabel jLabelTitle = new JLabel("Title", JLabel.CENTER);
	private JLabel jLabelMessages = new JLabel("Messages", JLabel.CENTER);
	private JLabel jLabelBrowse = new JLabel();
	private JTextField jTextFieldFile = new JTextField(20);
	private JButton jButtonBrowse = new JButton();
	private JLabel jLabelPwd = new JLabel();
	private JPasswordField jPasswordField = new JPasswordField(20);
	private JButton jButtonContinue = new JButton("Continue");
	private JButton jButtonComplete = new JButton("Complete");
	private JButton jButtonExit = new JButton("Exit");

	public BrowsePanel() {
		jLabelTitle.setFont(new java.awt.Font("Tahoma", 0, 18));
		jLabelPwd.setText(Sign.LBL_PWD);
		jButtonComplete.setEnabled(false);
		Supplier<Sign> parent = () -> parentApplet;
		for (JComponent c : new JComponent[] { jLabelTitle, jLabelMessages, jButtonContinue, jButtonComplete, jButtonExit }) {
			speakOnHover(c, parent);
		}
		jButtonBrowse.addActionListener(evt -> chooseFile());
		jButtonContinue.addActionListener(evt -> continueSign());
		jButtonComplete.addActionListener(evt -> {
			jButtonComplete.setEnabled(false);
			parentApplet.fireComplete();
		});
		jButtonExit.addActionListener(evt -> parentApplet.fireExit());

		GroupLayout layout = new GroupLayout(this);
		setLayout(layout);
		layout.setAutocreateGaps(true);
		layout.setAutocreateContainerGaps(true);
		layout.setHorizontalGroup(layout.createParallelGroup(GroupLayout.LEADING)
				.add(jLabelTitle, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
				.add(jLabelMessages, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
				.add(layout.createSequentialGroup().add(jLabelBrowse).add(jTextFieldFile).add(jButtonBrowse))
				.add(layout.createSequentialGroup().add(jLabelPwd).add(jPasswordField))
				.add(layout.createSequentialGroup().add(jButtonContinue).add(jButtonComplete).add(jButtonExit)));
		layout.setVerticalGroup(layout.createSequentialGroup().add(jLabelTitle)
				.add(jLabelMessages, GroupLayout.DEFAULT_SIZE, 44, Short.MAX_VALUE)
				.add(layout.createParallelGroup(GroupLayout.BASELINE).add(jLabelBrowse).add(jTextFieldFile).add(jButtonBrowse))
				.add(layout.createParallelGroup(GroupLayout.BASELINE).add(jLabelPwd).add(jPasswordField))
				.add(layout.createParallelGroup(GroupLayout.BASELINE).add(jButtonContinue).add(jButtonComplete).add(jButtonExit)));
	}

	/**
	 * Al entrar y salir el mouse se envia el texto del componente a la pagina (accesibilidad).
	 */
	static void speakOnHover(final JComponent c, final Supplier<Sign> parent) {
		c.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseEntered(MouseEvent e) {
				mouseExited(e);
			}

			@Override
			public void mouseExited(MouseEvent e) {
				parent.get().callAccesibilityJS(c instanceof JLabel ? ((JLabel) c).getText() : ((AbstractButton) c).getText());
			}
		});
	}

	private void chooseFile() {
		JFileChooser chooser = new JFileChooser();
		chooser.setFileFilter(new FileNameExtensionFilter("PKCS#12 (.p12, .pfx)", "p12", "pfx"));
		if (chooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
			jTextFieldFile.setText(chooser.getSelectedFile().getAbsolutePath());
		}
	}

	/**
	 * Firma fuera del hilo de eventos, como el plug-in ejecuta start().
	 */
	private void continueSign() {
		final String password = new String(jPasswordField.getPassword());
		final File file = new File(jTextFieldFile.getText());
		new Thread(() -> {
			try {
				parentApplet.startBinarySign(Base64.getEncoder().encodeToString(Files.readAllBytes(file.toPath())), password);
			} catch (Exception e) {
				setMessages(e.toString());
			}
		}).start();
	}

	public void setParentApplet(Sign padre) {
		parentApplet = padre;
	}

	public void setTitle(String title) {
		jLabelTitle.setText(title);
	}

	public void setMessages(String message) {
		jLabelMessages.setText(message);
	}

	public void setBrowseLabel(String label) {
		jLabelBrowse.setText(label);
	}

	public void setBrowseButtonLabel(String label) {
		jButtonBrowse.setText(label);
	}

	public void setContinueButtonLabel(String label) {
		jButtonContinue.setText(label);
	}

	public void setCompleteButtonLabel(String label) {
		jButtonComplete.setText(label);
	}

	public void setExitButtonLabel(String label) {
		jButtonExit.setText(label);
	}

	public void enableConfirm() {
		jButtonComplete.setEnabled(true);
	}

	public void disableConfirm() {
		jButtonComplete.setEnabled(false);
	}
}
