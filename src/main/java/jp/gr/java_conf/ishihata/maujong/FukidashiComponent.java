/*
 * Lightweight container that draws a white rounded box with a black outline and shows the text in
 * a read-only JTextArea placed inside it. The text area is sized at construction and again on
 * every paint. getPreferredSize stores the box width and height that paint and both contains
 * methods read, so it must have run before painting or hit testing.
 */
package jp.gr.java_conf.ishihata.maujong;

import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Point;

import javax.swing.JTextArea;

public class FukidashiComponent extends Container {
	private String text;
	private Font font = null;
	private JTextArea tarea = null;

	private int width;
	private int height;
	private int descent;

	public FukidashiComponent(String in_text) {
		text = in_text;
		setTArea();
	}

	public FukidashiComponent(String in_text,Font in_font) {
		text = in_text;
		font = in_font;
		setTArea();
	}

	private void setTArea() {
		tarea = new JTextArea(text);
		tarea.setEditable(false);
		if(font!=null)
			tarea.setFont(font);
		Dimension dm = tarea.getPreferredSize();
		// Text wider than 100 pixels is switched to line wrapping at 10 columns and measured
		// again.
		if(dm.width>100) {
			tarea.setLineWrap(true);
			tarea.setColumns(10);
			dm = tarea.getPreferredSize();
		}
		setLayout(null);
		add(tarea);
		tarea.invalidate();
		tarea.setLocation(7,2);
		tarea.setSize(dm);
		tarea.setVisible(true);
	}

	public void paint(Graphics g) {
		g.setPaintMode();
		g.setColor(Color.white);
		g.fillRoundRect(0,0,width-1,height-1,8,8);
		g.setColor(Color.black);
		g.drawRoundRect(0,0,width-1,height-1,8,8);

		Dimension dm = tarea.getPreferredSize();
		tarea.setSize(dm);

		paintComponents(g);
	}

	public Dimension getPreferredSize() {
		Dimension dm = tarea.getPreferredSize();
		// The 14 extra pixels leave 7 on each side, matching the text area's x offset of 7; the
		// height adds 3 to the text height.
		width = dm.width + 14;
		height = dm.height + 3;
		return new Dimension(width,height);
	}

	public Dimension getMinimumSize() {
		return getPreferredSize();
	}

	public boolean contains(Point p) {
		return contains(p.x,p.y);
	}

	/**
	 * The box minus a 4-pixel band top and bottom, or minus a 4-pixel band left and right, is a
	 * hit. A remaining corner point is shifted to a circle centre 4 pixels in from that corner and
	 * tested against radius 4; with width 30, x 27 becomes 27-22-4 = 1.
	 */
	public boolean contains(int x,int y) {
		if(y>=4 && y<height-4)
			return true;
		if(x>=4 && x<width-4)
			return true;

		if(x>=5)
			x-=width-8;
		if(y>=5)
			y-=height-8;
		x-=4;
		y-=4;
		if(x*x+y*y<=16)
			return true;

		return false;
	}

}
