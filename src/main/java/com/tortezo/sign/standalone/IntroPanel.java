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
	/**
	 * The bundle is loaded when the class initialises. A missing bundle throws
	 * MissingResourceException, and the panel class then cannot be used.
	 */
	private static final ResourceBundle LOCALE = ResourceBundle.getBundle("com.tortezo.sign.standalone.resources.locale.Locale");
	
	/**
	 * Create the panel.
	 */
	public IntroPanel() {
		setBackground(Color.WHITE);
		// With the null layout, every child is placed only by the absolute bounds below, which are
		// sized for this 655x476 panel.
		setLayout(null);
		setBounds(0, 0, 655, 476);
		
		
		
		Image img = null;
		
		try {
			// A failed read leaves img null, and that null is passed on to ImagePanel.
			img = ImageIO.read(getClass().getResource("/com/tortezo/sign/standalone/resources/background_image.png"));
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		
		
		JPanel panel = new ImagePanel(img);
		panel.setBorder(new LineBorder(Color.LIGHT_GRAY));
		// The -1 offsets push the panel's top and left border lines just outside the visible area.
		panel.setBounds(-1, -1, 190, 385);
		add(panel);
		
		JPanel panel_1 = new JPanel();
		panel_1.setBorder(new LineBorder(Color.LIGHT_GRAY));
		panel_1.setBounds(-1, 383, 649, 57);
		add(panel_1);
		panel_1.setLayout(null);
		
		JButton btnNewButton = new JButton(LOCALE.getString("btnExit"));
		btnNewButton.addActionListener(this);
		btnNewButton.setActionCommand("EXIT");
		btnNewButton.setBounds(540, 13, 97, 31);
		panel_1.add(btnNewButton);
		
		JButton btnNewButton_1 = new JButton(LOCALE.getString("btnNext"));
		btnNewButton_1.addActionListener(this);
		btnNewButton_1.setActionCommand("NEXT");
		btnNewButton_1.setBounds(431, 14, 97, 31);
		panel_1.add(btnNewButton_1);
		
		JLabel lblNewLabel = new JLabel(LOCALE.getString("lblWelcome"));
		lblNewLabel.setBounds(210, 13, 414, 62);
		add(lblNewLabel);
		
		JLabel lblNewLabel_1 = new JLabel(LOCALE.getString("lblDesc"));
		lblNewLabel_1.setFont(new Font("Tahoma", Font.PLAIN, 14));
		lblNewLabel_1.setVerticalAlignment(SwingConstants.TOP);
		lblNewLabel_1.setBounds(210, 88, 414, 292);
		add(lblNewLabel_1);

	}

	@Override
	public void actionPerformed(ActionEvent evt) {
		String cmd = evt.getActionCommand();
		if("EXIT".equals(cmd)) {
			System.exit(0);
		} else if("NEXT".equals(cmd)) {
			
			// The code walks up to the enclosing JFrame. If the panel is not inside one, NEXT does
			// nothing.
			Container parent = this.getParent();

			while (parent != null && !(parent instanceof JFrame)) {
				parent = parent.getParent();
			}
			if (parent != null) {
				Container contentPane = ((JFrame) parent).getContentPane();
				// The whole content pane is replaced by a new SignPanel, so this panel is
				// discarded. doLayout and update force an immediate relayout and repaint.
				contentPane.removeAll();
				contentPane.add(new SignPanel());
				contentPane.doLayout();
				parent.update(parent.getGraphics());
			}
		}
	}
}
