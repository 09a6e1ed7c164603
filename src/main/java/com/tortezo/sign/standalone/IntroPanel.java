/*
 * Shows the first screen of the standalone window: a side image, a localized welcome and
 * description, and Next and Exit buttons, all placed at absolute pixel positions. Exit ends the
 * JVM. Next walks up the container tree to the enclosing frame and replaces the whole content pane
 * with a new SignPanel.
 */
package com.tortezo.sign.standalone;

import com.tortezo.sign.installation.gui.ImagePanel;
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
 * The initial screen, just to info about usage how the file is signed.
 */
public class IntroPanel extends JPanel implements ActionListener {


	private static final long serialVersionUID = 1322948994245473981L;
	private static final ResourceBundle LOCALE = ResourceBundle.getBundle("com.tortezo.sign.standalone.resources.locale.Locale");
	
	/**
	 * Create the panel.
	 */
	public IntroPanel() {
		setBackground(Color.WHITE);
		// With a null layout, every child needs explicit bounds; these coordinates match the
		// 653x469 frame.
		setLayout(null);
		setBounds(0, 0, 655, 476);
		
		
		
		Image img = null;
		
		// If the read fails, img stays null and the error is only printed, so ImagePanel receives
		// null.
		try {
			img = ImageIO.read(getClass().getResource("/com/tortezo/sign/standalone/resources/background_image.png"));
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		
		
		JPanel imagePanel = new ImagePanel(img);
		imagePanel.setBorder(new LineBorder(Color.LIGHT_GRAY));
		// The -1 offsets push the border's top and left lines just outside the visible area.
		imagePanel.setBounds(-1, -1, 190, 385);
		add(imagePanel);
		
		JPanel buttonPanel = new JPanel();
		buttonPanel.setBorder(new LineBorder(Color.LIGHT_GRAY));
		buttonPanel.setBounds(-1, 383, 649, 57);
		add(buttonPanel);
		buttonPanel.setLayout(null);
		
		JButton btnExit = new JButton(LOCALE.getString("btnExit"));
		btnExit.addActionListener(this);
		btnExit.setActionCommand("EXIT");
		btnExit.setBounds(540, 13, 97, 31);
		buttonPanel.add(btnExit);
		
		JButton btnNext = new JButton(LOCALE.getString("btnNext"));
		btnNext.addActionListener(this);
		btnNext.setActionCommand("NEXT");
		btnNext.setBounds(431, 14, 97, 31);
		buttonPanel.add(btnNext);
		
		JLabel lblWelcome = new JLabel(LOCALE.getString("lblWelcome"));
		lblWelcome.setBounds(210, 13, 414, 62);
		add(lblWelcome);
		
		JLabel lblDesc = new JLabel(LOCALE.getString("lblDesc"));
		lblDesc.setFont(new Font("Tahoma", Font.PLAIN, 14));
		lblDesc.setVerticalAlignment(SwingConstants.TOP);
		lblDesc.setBounds(210, 88, 414, 292);
		add(lblDesc);

	}

	@Override
	public void actionPerformed(ActionEvent evt) {
		String cmd = evt.getActionCommand();
		if("EXIT".equals(cmd)) {
			System.exit(0);
		} else if("NEXT".equals(cmd)) {
			
			// The panel may sit inside nested containers, so the loop climbs until it reaches a
			// JFrame or the top. If no frame is found, Next does nothing.
			Container parent = this.getParent();

			while (parent != null && !(parent instanceof JFrame)) {
				parent = parent.getParent();
			}
			if (parent != null) {
				Container contentPane = ((JFrame) parent).getContentPane();
				// The content pane uses a null layout, so the new SignPanel is visible only
				// because it sets its own bounds. update repaints the frame at once.
				contentPane.removeAll();
				contentPane.add(new SignPanel());
				contentPane.doLayout();
				parent.update(parent.getGraphics());
			}
		}
	}
}
