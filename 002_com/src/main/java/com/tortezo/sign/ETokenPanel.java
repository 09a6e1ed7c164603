package com.tortezo.sign;

import java.util.function.Supplier;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPasswordField;

import org.jdesktop.layout.GroupLayout;

/**
 * Interfaz para firmar con un token PKCS#11: se escribe el PIN y Continuar firma con el token.
 */
public class ETokenPanel extends javax.swing.JPanel {

	private static final long serialVersionUID = 1L;

	Sign parentApplet;
	private JLabel jLabelTitle = new JLabel("Title", JLabel.CENTER);
	private JLabel jLabelMessages = new JLabel("Messages", JLabel.CENTER);
	private JLabel jLabelPwd = new JLabel();
	private JPasswordField jPasswordField = new JPasswordField(20);
	private JButton jButtonContinue = new JButton("Continue");
	private JButton jButtonComplete = new JButton("Complete");
	private JButton jButtonExit = new JButton("Exit");

	public ETokenPanel() {
		jLabelTitle.setFont(new java.awt.Font("Tahoma", 0, 18));
		jLabelPwd.setText(Sign.LBL_PWD);
		jButtonComplete.setEnabled(false);
		Supplier<Sign> parent = () -> parentApplet;
		for (JComponent c : new JComponent[] { jLabelTitle, jLabelMessages, jButtonContinue, jButtonComplete, jButtonExit }) {
			BrowsePanel.speakOnHover(c, parent);
		}
		// Firma fuera del hilo de eventos, como el plug-in ejecuta start()
		jButtonContinue.addActionListener(evt -> {
			final String pin = new String(jPasswordField.getPassword());
			new Thread(() -> parentApplet.startNoBinarySign(null, pin)).start();
		});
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
				.add(layout.createSequentialGroup().add(jLabelPwd).add(jPasswordField))
				.add(layout.createSequentialGroup().add(jButtonContinue).add(jButtonComplete).add(jButtonExit)));
		layout.setVerticalGroup(layout.createSequentialGroup().add(jLabelTitle)
				.add(jLabelMessages, GroupLayout.DEFAULT_SIZE, 44, Short.MAX_VALUE)
				.add(layout.createParallelGroup(GroupLayout.BASELINE).add(jLabelPwd).add(jPasswordField))
				.add(layout.createParallelGroup(GroupLayout.BASELINE).add(jButtonContinue).add(jButtonComplete).add(jButtonExit)));
	}

	/**
	 * El token ya esta abierto: no se pide el PIN.
	 */
	public void hidePasswordField() {
		jLabelPwd.setVisible(false);
		jPasswordField.setVisible(false);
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
