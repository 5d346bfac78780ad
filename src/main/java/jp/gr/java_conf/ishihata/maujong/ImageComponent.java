package jp.gr.java_conf.ishihata.maujong;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;

public class ImageComponent extends Component {
	protected Image m_img = null;

	public ImageComponent(Image img) {
		m_img = img;
	}

	public Image getImage() {
		return m_img;
	}

	public void paint(Graphics g) {
		g.setPaintMode();
		// Transparent pixels show black.
		g.drawImage(m_img,0,0,Color.black,this);
	}

	/**
	 * Either value is -1 while the image's size is not yet known.
	 */
	public Dimension getPreferredSize() {
		return new Dimension(m_img.getWidth(this),m_img.getHeight(this));
	}

	public Dimension getMinimumSize() {
		return getPreferredSize();
	}

}
