package com.tortezo.sign.installation.gui;

import java.awt.Graphics;
import java.awt.Image;

import javax.swing.JPanel;

/**
 * Panel que pinta una imagen en su esquina superior izquierda (nada si es null).
 */
public class ImagePanel extends JPanel {

	private static final long serialVersionUID = 1L;

	private final Image img;

	public ImagePanel(Image img) {
		this.img = img;
		setLayout(null);
	}

	@Override
	protected void paintComponent(Graphics g) {
		super.paintComponent(g);
		if (img != null) {
			g.drawImage(img, 0, 0, this);
		}
	}
}
