/*
 * Builds the first screen of the signing-extension setup wizard: a white fixed-layout panel with a
 * side image, a welcome and a description label taken from a resource bundle, and Next and Exit
 * buttons. The panel listens to both buttons and tells them apart by their action command strings.
 * Exit stops the JVM. Next finds the enclosing JFrame, swaps its content for an InstallPanel built
 * from the same installer, and repaints.
 */
package com.tortezo.sign.installation.gui;

import com.tortezo.sign.installation.browsers.GenericExtensionInstaller;

import java.awt.Color;
import java.awt.Container;
import java.awt.Font;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.util.ResourceBundle;

import javax.imageio.ImageIO;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.border.LineBorder;

/**
 * Panel que aparece ante el administrador
 * cuando entra accede al configurador de
 * las extensiones de firma
 */
public class IntroPanel extends JPanel implements ActionListener {

	private static final long serialVersionUID = 1322948994245473981L;

	/**
	 * Archivo de les donde se obtienen los literales a mostrar en
	 * la interface del administrador
	 */
	private static final ResourceBundle LOCALE= ResourceBundle.getBundle("com.tortezo.sign.installation.resources.locale.IntroPanel");

	/**
	 * Kept only to hand on to the InstallPanel created on Next.
	 */
	private GenericExtensionInstaller _extensionClass;

	public IntroPanel(GenericExtensionInstaller extensionClass) {
		_extensionClass=extensionClass;
		setBackground(Color.WHITE);
		// With no layout manager, every child is placed by absolute pixel bounds, so those sizes
		// must be kept in step by hand.
		setLayout(null);
		setBounds(0,0,655,476);

		Image img = null;
		try {
		    img = ImageIO.read(getClass().getResource("/com/tortezo/sign/installation/resources/background_image.png"));
		} catch (IOException e) {
		    e.printStackTrace();
		}
		JPanel imagePanel=new ImagePanel(img);
		imagePanel.setBorder(new LineBorder(Color.LIGHT_GRAY));
		imagePanel.setBounds(-1,-1,190,385);
		add(imagePanel);

		JPanel buttonPanel = new JPanel();
		buttonPanel.setBorder(new LineBorder(Color.LIGHT_GRAY));
		buttonPanel.setBounds(-1,383,649,57);
		add(buttonPanel);
		buttonPanel.setLayout(null);

		JButton btnExit = new JButton(LOCALE.getString("btnExit"));
		btnExit.addActionListener(this);
		// These command strings must match the ones tested in actionPerformed.
		btnExit.setActionCommand("EXIT");
		btnExit.setBounds(540,13,97,31);
		buttonPanel.add(btnExit);

		JButton btnNext = new JButton(LOCALE.getString("btnNext"));
		btnNext.addActionListener(this);
		btnNext.setActionCommand("NEXT");
		btnNext.setBounds(431,14,97,31);
		buttonPanel.add(btnNext);

		JLabel lblWelcome = new JLabel(LOCALE.getString("lblWelcome"));
		lblWelcome.setBounds(210,13,414,62);
		add(lblWelcome);

		JLabel lblDesc = new JLabel(LOCALE.getString("lblDesc"));
		lblDesc.setFont(new Font("Tahoma", Font.PLAIN, 14));
		lblDesc.setVerticalAlignment(SwingConstants.TOP);
		lblDesc.setBounds(210,88,414,292);
		add(lblDesc);
	}

	@Override
	public void actionPerformed(ActionEvent event) {

		String cmd = event.getActionCommand();
		if ("EXIT".equals(cmd)) {
			System.exit(0);
		} else if ("NEXT".equals(cmd)) {

			Container parent=getParent();
			// Climbs the container chain to the first JFrame; if none is found, Next does nothing.
			while(parent!=null && !(parent instanceof JFrame)){
				parent=parent.getParent();
			}

			if(parent!=null){
				Container cp=((JFrame)parent).getContentPane();
				cp.removeAll();
				cp.add(new InstallPanel(_extensionClass,false));
				// Lays out and repaints at once so the new panel shows immediately.
				cp.doLayout();
				parent.update(parent.getGraphics());
			}
		}
	}
}
