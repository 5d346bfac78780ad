/*
 * Shows a small non-modal dialog of up to six image buttons plus a cancel button, and hands the
 * choice back to a waiting thread. Create stores the bitmask and images, and DoModal reads them to
 * build and place the window, then registers it as app_instance.iface.subWnd. actionPerformed
 * records the pressed index in selected (or -1 for cancel), tears the window down through Destroy
 * and notifies pick_message_obj. Create must therefore run before DoModal.
 */
package jp.gr.java_conf.ishihata.maujong;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.WindowConstants;

public class MJD_Select implements ActionListener
{
	MJ_App app_instance = null;

	JDialog dlgWnd = null;
	JButton buttons[] = new JButton[6];
	JButton button_cancel = null;
	/**
	 * Index of the pressed image button, or -1 after cancel or before any press.
	 */
	int selected = -1;

	Image[] bitmaps = null;

	/**
	 * Bitmask of buttons to show: bit i enables buttons[i] and needs an image at bitmaps[i]; e.g.
	 * 5 (bits 0 and 2) shows only the left and right buttons of the bottom row.
	 */
	int selects;
	boolean dlg_small_size, dlg_minisize;
	/**
	 * Set to 1 by DoModal when the dialog is shown and to 0 by actionPerformed once a button
	 * closes it.
	 */
	int dlg_alive;

	//
	// Constructor
	//
	public MJD_Select(MJ_App App)
	{
		app_instance = App;
		selected = -1;
		dlgWnd = null;
	}
	//
	// Create Dialog
	//
	public void Create(
			int selects,
			Image[] bitmaps)
	{
		selected = -1;
		this.selects = selects;
		this.bitmaps = bitmaps;
	}
	//
	// Actions
	//
	public void actionPerformed(ActionEvent e)
	{
		if (e.getSource() != button_cancel)
		{
			for (int i = 0; i < 6; i++)
			{
				if (e.getSource() == buttons[i])
				{
					selected = i;
					dlg_alive = 0;
					Destroy();		// 閉じる
					break;
				}
			}
		}
		else
		{
			selected = -1;
			dlg_alive = 0;
			Destroy();
		}
		// Runs after every button event, so the thread waiting on pick_message_obj wakes to read
		// selected and dlg_alive; holding the lock is required for notify to be legal.
		synchronized (app_instance.iface.pick_message_obj)
		{
			app_instance.iface.pick_message_obj.notify();	// ピックスレッドを起こす
		} // synchronized
	} // actionPerformed()
	//
	// Do Modal
	//
	public void DoModal(JFrame frame, boolean dlg_small_size, boolean dlg_minisize)
	{
		// Only one sub-window is kept in iface.subWnd; any earlier one is hidden and disposed
		// before this one replaces it.
		if (app_instance.iface.subWnd != null)
		{
			app_instance.iface.subWnd.setVisible(false);
			app_instance.iface.subWnd.dispose();
		}
		this.dlg_small_size = dlg_small_size;
		this.dlg_minisize = dlg_minisize;

		// ダイアログを開く。
		dlgWnd = new JDialog(frame, "選択", false);
		dlgWnd.setResizable(false);
		// The title-bar close does nothing, so the dialog ends only through a button, which is
		// what sends the notify.
		dlgWnd.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);

		// ボタンを表示する。
		Container pnl = new JPanel();
		GridBagLayout gbl = new GridBagLayout();
		GridBagConstraints gbc = new GridBagConstraints();
		pnl.setLayout(gbl);
		gbc.fill = GridBagConstraints.BOTH;
		gbc.gridx = 0;
		// selectsのビットiが立っていればi番目のボタンを表示する（上段3〜5、下段0〜2）
		if ((selects & (1<<3)) != 0)
		{
			buttons[3] = new JButton(new ImageIcon(bitmaps[3]));
			buttons[3].addActionListener(this);
			gbc.gridy = 0;
			gbl.setConstraints(buttons[3], gbc);
			pnl.add(buttons[3]);
		}
		if ((selects & (1<<0)) != 0)
		{
			buttons[0] = new JButton(new ImageIcon(bitmaps[0]));
			buttons[0].addActionListener(this);
			gbc.gridy = 1;
			gbl.setConstraints(buttons[0], gbc);
			pnl.add(buttons[0]);
		}
		gbc.gridx = 1;
		if ((selects & (1<<4)) != 0)
		{
			buttons[4] = new JButton(new ImageIcon(bitmaps[4]));
			buttons[4].addActionListener(this);
			gbc.gridy = 0;
			gbl.setConstraints(buttons[4], gbc);
			pnl.add(buttons[4]);
		}
		if ((selects & (1<<1)) != 0)
		{
			buttons[1] = new JButton(new ImageIcon(bitmaps[1]));
			buttons[1].addActionListener(this);
			gbc.gridy = 1;
			gbl.setConstraints(buttons[1], gbc);
			pnl.add(buttons[1]);
		}
		gbc.gridx = 2;
		if ((selects & (1<<5)) != 0)
		{
			buttons[5] = new JButton(new ImageIcon(bitmaps[5]));
			buttons[5].addActionListener(this);
			gbc.gridy = 0;
			gbl.setConstraints(buttons[5], gbc);
			pnl.add(buttons[5]);
		}
		if ((selects & (1<<2)) != 0)
		{
			buttons[2] = new JButton(new ImageIcon(bitmaps[2]));
			buttons[2].addActionListener(this);
			gbc.gridy = 1;
			gbl.setConstraints(buttons[2], gbc);
			pnl.add(buttons[2]);
		}

		// ボタンをダイアログに加える。
		Container con = dlgWnd.getContentPane();
		con.setLayout(new BorderLayout());
		button_cancel = new JButton("取り消し");
		button_cancel.addActionListener(this);
		con.add(button_cancel, BorderLayout.CENTER);
		con.add(pnl, BorderLayout.NORTH);

		// ダイアログ表示時、取り消しボタンをFocus
		dlgWnd.addWindowListener(new WindowAdapter()
		{
			public void windowOpened(WindowEvent e)
			{
				button_cancel.requestFocus();
			}
		});

		dlgWnd.pack();

		// 位置を決める
		Point p = frame.getContentPane().getLocationOnScreen();
		int x = p.x;
		int y = p.y + frame.getContentPane().getHeight();
		int width = dlgWnd.getWidth();
		int height = dlgWnd.getHeight();
		// Centres the dialog 220 px (small layout) or 300 px right of the content pane's left edge
		// and puts its bottom 80 px above the pane's bottom; e.g. width 200 in the small layout
		// gives a left edge at x+120.
		if (dlg_small_size)
		{
			dlgWnd.setLocation(x + 220 - width / 2, y - 80 - height);
		}
		else
		{
			dlgWnd.setLocation(x + 300 - width / 2, y - 80 - height);
		}
		app_instance.iface.subWnd = dlgWnd;

		dlg_alive = 1;
		// Non-modal, so this returns at once; the result arrives later through actionPerformed.
		dlgWnd.setVisible(true);	// 表示(modaless)
	}
	//
	// Destroy
	//
	public void Destroy()
	{
		// Clears all six button slots and the shared subWnd reference; it also works when no
		// dialog is open, because dlgWnd is null-checked.
		for(int i = 0; i < 6; i++)
			buttons[i] = null;
		if (dlgWnd != null)
		{
			dlgWnd.setVisible(false);
			dlgWnd.dispose();
		}
		dlgWnd = null;
		app_instance.iface.subWnd = null;
	}
}
