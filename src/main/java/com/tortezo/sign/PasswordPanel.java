/*
 * Shared Swing layout and buttons for the signing panels. Subclasses pass one row of their own
 * components, placed between the messages and the password row, and implement continueSign, which
 * Continue calls with the typed password. Complete and Exit forward to the parent Sign object's
 * fireComplete and fireExit, and hovering the title, the messages or a button sends its text to
 * callAccesibilityJS. setParentApplet must run before any click or hover, because every handler
 * dereferences parentApplet.
 */
package com.tortezo.sign;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPasswordField;

import org.jdesktop.layout.GroupLayout;

/**
 * Interfaz comun de BrowsePanel y ETokenPanel: titulo, mensajes, clave (Sign.LBL_PWD) y los
 * botones Continuar, Completar y Salir.
 */
abstract class PasswordPanel extends javax.swing.JPanel {

	private static final long serialVersionUID = 1L;

	Sign parentApplet;
	private JLabel jLabelTitle = new JLabel("Title", JLabel.CENTER);
	private JLabel jLabelMessages = new JLabel("Messages", JLabel.CENTER);
	final JLabel jLabelPwd = new JLabel(Sign.LBL_PWD);
	final JPasswordField jPasswordField = new JPasswordField(20);
	private JButton jButtonContinue = new JButton("Continue");
	private JButton jButtonComplete = new JButton("Complete");
	private JButton jButtonExit = new JButton("Exit");

	/**
	 * @param row componentes de una fila propia del panel, entre los mensajes y la clave
	 */
	PasswordPanel(JComponent... row) {
		jLabelTitle.setFont(new java.awt.Font("Tahoma", java.awt.Font.PLAIN, 18));
		// The button starts disabled until enableConfirm is called.
		jButtonComplete.setEnabled(false);
		for (JComponent c : new JComponent[] { jLabelTitle, jLabelMessages, jButtonContinue, jButtonComplete, jButtonExit }) {
			speakOnHover(c);
		}
		// The password is copied into a String at click time, so it reflects whatever is typed
		// when Continue is pressed.
		jButtonContinue.addActionListener(evt -> continueSign(new String(jPasswordField.getPassword())));
		jButtonComplete.addActionListener(evt -> {
			// Disabled before firing, so a second click cannot complete twice; enableConfirm turns
			// it back on.
			jButtonComplete.setEnabled(false);
			parentApplet.fireComplete();
		});
		jButtonExit.addActionListener(evt -> parentApplet.fireExit());

		GroupLayout layout = new GroupLayout(this);
		setLayout(layout);
		layout.setAutocreateGaps(true);
		layout.setAutocreateContainerGaps(true);
		GroupLayout.SequentialGroup rowH = layout.createSequentialGroup();
		GroupLayout.ParallelGroup rowV = layout.createParallelGroup(GroupLayout.BASELINE);
		// The subclass row goes into a sequential group horizontally and a baseline-aligned group
		// vertically, so its components sit side by side on one line.
		for (JComponent c : row) {
			rowH.add(c);
			rowV.add(c);
		}
		layout.setHorizontalGroup(layout.createParallelGroup(GroupLayout.LEADING)
				.add(jLabelTitle, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
				.add(jLabelMessages, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
				.add(rowH)
				.add(layout.createSequentialGroup().add(jLabelPwd).add(jPasswordField))
				.add(layout.createSequentialGroup().add(jButtonContinue).add(jButtonComplete).add(jButtonExit)));
		layout.setVerticalGroup(layout.createSequentialGroup().add(jLabelTitle)
				.add(jLabelMessages, GroupLayout.DEFAULT_SIZE, 44, Short.MAX_VALUE)
				.add(rowV)
				.add(layout.createParallelGroup(GroupLayout.BASELINE).add(jLabelPwd).add(jPasswordField))
				.add(layout.createParallelGroup(GroupLayout.BASELINE).add(jButtonContinue).add(jButtonComplete).add(jButtonExit)));
	}

	/**
	 * Firma con la clave escrita, fuera del hilo de eventos como el plug-in ejecuta start().
	 */
	abstract void continueSign(String password);

	/**
	 * Al entrar y salir el mouse se envia el texto del componente a la pagina (accesibilidad).
	 */
	private void speakOnHover(final JComponent c) {
		c.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseEntered(MouseEvent e) {
				// Entering reuses the exit handler, so the text is sent on both events.
				mouseExited(e);
			}

			@Override
			public void mouseExited(MouseEvent e) {
				// Only labels and buttons are registered, so the cast to AbstractButton holds for
				// every component that is not a label.
				parentApplet.callAccesibilityJS(c instanceof JLabel ? ((JLabel) c).getText() : ((AbstractButton) c).getText());
			}
		});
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
