/*
 * Shows short-lived FukidashiComponent boxes above an anchor point in a parent container, newest
 * at the bottom. Each createFukidashi moves every box already in f_list up by the new box's
 * height, centres the new box on pos_x with its bottom edge at pos_y, and schedules its removal.
 * f_list is shared with the timer threads, so every access is synchronized on it. The container
 * must be set before createFukidashi is called.
 */
package jp.gr.java_conf.ishihata.maujong;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

public class FukidashiList {
	private int pos_x = 0;
	private int pos_y = 0;

	private Vector f_list = new Vector();
	private Container parent_cont = null;

	public FukidashiList() {
	}

	public FukidashiList(Container cont,int x,int y) {
		pos_x = x;
		pos_y = y;
		parent_cont = cont;
	}

	public void setPosition(int x,int y) {
		pos_x = x;
		pos_y = y;
	}

	public void setContainer(Container cont) {
		parent_cont = cont;
	}

	public void createFukidashi(String text) {
		createFukidashi(text,null);
	}

	public void createFukidashi(String text,Font font) {
		FukidashiComponent comp = new FukidashiComponent(text,font);
		// Index 0 places the new box at the top of the container's z-order, so it is drawn above
		// the other children.
		parent_cont.add(comp,0);
		Dimension dm = comp.getPreferredSize();

		synchronized(f_list) {
			for(int i=0;i<f_list.size();i++) {
				Component f = ((FukidashiData)f_list.get(i)).fukidashi;
				f.setLocation(f.getX(),f.getY()-dm.height);
			}
		}

		// With the anchor at (200,300) and a 60x20 box, the box goes to (170,280), and each older
		// box has just moved up 20.
		comp.setLocation(pos_x-dm.width/2,pos_y-dm.height);
		comp.setSize(dm);

		// Each bubble has its own Timer. After 3000 ms the task ends the timer's thread, hides the
		// bubble, takes it out of the container and drops it from f_list.
		Timer ti = new Timer();
		FukidashiData data = new FukidashiData();
		data.fukidashi = comp;
		data.timer = ti;
		synchronized(f_list) {
			f_list.add(data);
		}
		FukidashiTimerTask tt = new FukidashiTimerTask();
		tt.fukidashi_data = data;
		ti.schedule(tt,3000);
	}

	class FukidashiTimerTask extends TimerTask {
		public  FukidashiData fukidashi_data;

		public void run() {
			fukidashi_data.timer.cancel();
			fukidashi_data.fukidashi.setVisible(false);
			parent_cont.remove(fukidashi_data.fukidashi);
			synchronized(f_list) {
				f_list.remove(fukidashi_data);
			}
		}
	}

	class FukidashiData {
		FukidashiComponent fukidashi;
		Timer timer;
	}
}
