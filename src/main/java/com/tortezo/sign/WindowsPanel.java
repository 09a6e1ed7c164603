/*
 * Builds a fixed 400x180 panel with a title label, a message label and two buttons, and sends user
 * actions to a parent Sign object. Each of the four components passes its current text to
 * parentApplet.callAccesibilityJS whenever the pointer enters or leaves it. The complete button
 * disables itself and then calls fireComplete; the exit button calls fireExit. The complete button
 * starts disabled, so enableConfirm must be called before it can be used. setParentApplet must be
 * called before any mouse or button event arrives, because every handler dereferences
 * parentApplet.
 */
package com.tortezo.sign;

import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

/**
 * Clase que represta la Interfaz Grafica
 * Muestra los mensajes y los botones para confirmar y salir.
 */
public class WindowsPanel extends javax.swing.JPanel {

	/**
	 * Receives all hover and button callbacks; it stays null until setParentApplet is called.
	 */
	Sign parentApplet;
	private javax.swing.JButton jButtonComplete;
	private javax.swing.JButton jButtonExit;
	private javax.swing.JLabel jLabelMessages;
	private javax.swing.JLabel jLabelTitle;

	public WindowsPanel() {
		initComponents();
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

	public void setCompleteButtonLabel(String label) {
		jButtonComplete.setText(label);
	}

	public void setExitButtonLabel(String label) {
		jButtonExit.setText(label);
	}

	/**
	 * This is the only way to turn the complete button on after construction, and its own click
	 * turns it off again.
	 */
	public void enableConfirm() {
		jButtonComplete.setEnabled(true);
	}

	public void disableConfirm() {
		jButtonComplete.setEnabled(false);
	}

	private void initComponents() {

		jLabelTitle = new javax.swing.JLabel();
		jLabelMessages = new javax.swing.JLabel();
		jButtonComplete = new javax.swing.JButton();
		jButtonExit = new javax.swing.JButton();

		// Entering and leaving both send the same text, so the text is reported twice for each
		// pass of the pointer. Press, release and click do nothing.
		jLabelTitle.addMouseListener(new MouseListener() {

			@Override
			public void mouseReleased(MouseEvent e) {
			}

			@Override
			public void mousePressed(MouseEvent e) {
			}

			@Override
			public void mouseExited(MouseEvent e) {
				parentApplet.callAccesibilityJS(jLabelTitle.getText());
			}

			@Override
			public void mouseEntered(MouseEvent e) {
				parentApplet.callAccesibilityJS(jLabelTitle.getText());
			}

			@Override
			public void mouseClicked(MouseEvent e) {

			}
		});

		jLabelMessages.addMouseListener(new MouseListener() {

			@Override
			public void mouseReleased(MouseEvent e) {
			}

			@Override
			public void mousePressed(MouseEvent e) {
			}

			@Override
			public void mouseExited(MouseEvent e) {
				parentApplet.callAccesibilityJS(jLabelMessages.getText());
			}

			@Override
			public void mouseEntered(MouseEvent e) {
				parentApplet.callAccesibilityJS(jLabelMessages.getText());
			}

			@Override
			public void mouseClicked(MouseEvent e) {

			}
		});

		jButtonComplete.addMouseListener(new MouseListener() {

			@Override
			public void mouseReleased(MouseEvent e) {
			}

			@Override
			public void mousePressed(MouseEvent e) {
			}

			@Override
			public void mouseExited(MouseEvent e) {
				parentApplet.callAccesibilityJS(jButtonComplete.getText());
			}

			@Override
			public void mouseEntered(MouseEvent e) {
				parentApplet.callAccesibilityJS(jButtonComplete.getText());
			}

			@Override
			public void mouseClicked(MouseEvent e) {
			}
		});

		jButtonExit.addMouseListener(new MouseListener() {

			@Override
			public void mouseReleased(MouseEvent e) {
			}

			@Override
			public void mousePressed(MouseEvent e) {
			}

			@Override
			public void mouseExited(MouseEvent e) {
				parentApplet.callAccesibilityJS(jButtonExit.getText());
			}

			@Override
			public void mouseEntered(MouseEvent e) {
				parentApplet.callAccesibilityJS(jButtonExit.getText());
			}

			@Override
			public void mouseClicked(MouseEvent e) {
			}
		});

		// The horizontal group below fits this width: 71 indent plus 109 and 95 button widths plus
		// an 18 gap makes 293, and the trailing gap of at least 97 brings it to 390 before the
		// leading container gap.
		setPreferredSize(new java.awt.Dimension(400, 180));

		jLabelTitle.setFont(new java.awt.Font("Tahoma", java.awt.Font.PLAIN, 18));
		jLabelTitle.setHorizontalAlignment(javax.swing.SwingConstants.CENTER);
		jLabelTitle.setText("Title");

		jLabelMessages.setHorizontalAlignment(javax.swing.SwingConstants.CENTER);
		jLabelMessages.setText("Messages");

		jButtonComplete.setText("Complete");
		// The button starts disabled, so the user can't confirm until enableConfirm is called.
		jButtonComplete.setEnabled(false);
		jButtonComplete.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				jButtonCompleteActionPerformed(evt);
			}
		});

		jButtonExit.setText("Exit");
		jButtonExit.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				jButtonExitActionPerformed(evt);
			}
		});

		org.jdesktop.layout.GroupLayout layout = new org.jdesktop.layout.GroupLayout(
				this);
		this.setLayout(layout);
		// The buttons sit in one row after a fixed 71-pixel indent, and both labels stretch to the
		// full width. The message label is anchored trailing within that group.
		layout.setHorizontalGroup(layout
				.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
				.add(layout
						.createSequentialGroup()
						.addContainerGap()
						.add(layout
								.createParallelGroup(
										org.jdesktop.layout.GroupLayout.LEADING)
								.add(layout
										.createSequentialGroup()
										.add(71, 71, 71)
										.add(jButtonComplete,
												org.jdesktop.layout.GroupLayout.PREFERRED_SIZE,
												109,
												org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
										.add(18, 18, 18)
										.add(jButtonExit,
												org.jdesktop.layout.GroupLayout.PREFERRED_SIZE,
												95,
												org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
										.addContainerGap(97, Short.MAX_VALUE))
								.add(layout
										.createSequentialGroup()
										.add(layout
												.createParallelGroup(
														org.jdesktop.layout.GroupLayout.LEADING)
												.add(jLabelTitle,
														org.jdesktop.layout.GroupLayout.DEFAULT_SIZE,
														org.jdesktop.layout.GroupLayout.DEFAULT_SIZE,
														Short.MAX_VALUE)
												.add(org.jdesktop.layout.GroupLayout.TRAILING,
														jLabelMessages,
														org.jdesktop.layout.GroupLayout.DEFAULT_SIZE,
														org.jdesktop.layout.GroupLayout.DEFAULT_SIZE,
														Short.MAX_VALUE))
										.addContainerGap()))));
		// From top to bottom: title, a standard unrelated gap, the message label (at least 44
		// pixels tall, and it takes any spare height), a 40-pixel gap, the buttons aligned on
		// their text baseline, then 29 pixels.
		layout.setVerticalGroup(layout
				.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
				.add(layout
						.createSequentialGroup()
						.addContainerGap()
						.add(jLabelTitle)
						.addPreferredGap(org.jdesktop.layout.LayoutStyle.UNRELATED)
						.add(jLabelMessages,
								org.jdesktop.layout.GroupLayout.DEFAULT_SIZE,
								44, Short.MAX_VALUE)
						.add(40, 40, 40)
						.add(layout
								.createParallelGroup(
										org.jdesktop.layout.GroupLayout.BASELINE)
								.add(jButtonComplete)
								.add(jButtonExit)).add(29, 29, 29)));
	}

	private void jButtonExitActionPerformed(java.awt.event.ActionEvent evt) {
		// Leaves the button states as they are and hands exit handling to the parent.
		parentApplet.fireExit();
	}

	private void jButtonCompleteActionPerformed(java.awt.event.ActionEvent evt) {
		// Disabling the button before fireComplete stops a second click from firing completion
		// again; it stays off until enableConfirm is called.
		jButtonComplete.setEnabled(false);
		parentApplet.fireComplete();
	}

}
