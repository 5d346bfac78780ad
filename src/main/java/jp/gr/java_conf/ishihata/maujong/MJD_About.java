/*
 * Builds and shows the "about" dialog: an icon and text labels in a grid at the top, a read-only
 * wrapped notice in a scroll pane in the middle, and an OK button at the bottom. DoModal creates
 * the whole dialog on each call and shows it with the modal flag set. actionPerformed, registered
 * only on the OK button, hides and disposes it.
 */
package jp.gr.java_conf.ishihata.maujong;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.net.URL;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

import jp.gr.java_conf.ishihata.common.KDialog;

public class MJD_About implements ActionListener
{
	private JDialog dlg;
	JButton btn_ok;

	// モーダルダイアログの表示
	public void DoModal( Frame	frame )
    {
		// A new dialog is built on each call, so dlg always refers to the most recent one, which
		// actionPerformed later closes.
		dlg = new KDialog( frame, "あばうと", true );
		dlg.setResizable( false );
		Container		frm = dlg.getContentPane();
		frm.setLayout( new BorderLayout() );
		// ＯＫボタン
		btn_ok = new JButton("OK");
		btn_ok.addActionListener(this);
		frm.add( btn_ok, BorderLayout.SOUTH );
		// 上側の情報を表示
		Container panel = new JPanel();
		GridBagLayout gb0 = new GridBagLayout();
        GridBagConstraints gbc0 = new GridBagConstraints();
		panel.setLayout( gb0 );
		frm.add( panel, BorderLayout.NORTH );

		int y = 0;
        gbc0.gridx  = 0;
        gbc0.gridy  = y;
        // The icon sits in column 0 and spans rows 0 and 1, so the first two text labels in column
        // 1 sit beside it.
        gbc0.gridheight  = 2;

		Toolkit kit = Toolkit.getDefaultToolkit();
		ImageIcon	img	= null;	
		// If the URL is malformed the exception is swallowed and img stays null, so the label
		// below is built with no icon and the dialog still opens.
		try {
			img	= new ImageIcon(kit.getImage(new URL(Maujong.codebase_url + "res/image/icon.png")));
		} catch( Exception e )
		{}
		JLabel	lbl1	= new JLabel( img );
        gb0.setConstraints(lbl1,gbc0);
		panel.add(lbl1);

        // The same constraints object is reused for every label; setConstraints stores a copy, so
        // changing gridheight, gridx or gridy here does not move components already placed.
        gbc0.gridheight = 1;
        gbc0.gridx  = 1;
		JLabel	lbl2	= new JLabel("簡易麻雀ゲーム");
        gb0.setConstraints(lbl2,gbc0);
		panel.add(lbl2);

		// From here on gridx stays 1 and only gridy advances, stacking each label one row lower in
		// column 1.
		gbc0.gridy  = ++y;
		JLabel	lbl3  = new JLabel("  まうじゃん for Java ver. 0.9.1.1");
        gb0.setConstraints(lbl3,gbc0);
		panel.add( lbl3 );

		gbc0.gridy  = ++y;
		JLabel	lbl4	= new JLabel("Copyright (C) 1997-2003 Taro Yamada");
        gb0.setConstraints(lbl4,gbc0);
		panel.add( lbl4 );

		gbc0.gridy  = ++y;
		JLabel	lbl5	= new JLabel("作った人： 山田 太郎");
        gb0.setConstraints(lbl5,gbc0);
		panel.add( lbl5 );

		gbc0.gridy  = ++y;
		JLabel	lbl6	= new JLabel("E-mail : taro＠mail.example");
        gb0.setConstraints(lbl6,gbc0);
		panel.add( lbl6 );

		gbc0.gridy  = ++y;
		JLabel	lbl7	= new JLabel("感想やバグ報告は上記アドレスにお願いします。");
        gb0.setConstraints(lbl7,gbc0);
		panel.add( lbl7 );

		// ----- 下側の説明文表示 -----
		JTextArea	area	= new JTextArea("  このソフトウェアはフリーソフトウェアです。営利目的以外の利用及び複製を許可します。ただし、本ソフトウェアを使用することにより起こるいかなる事態に対しても作者は一切責任を負いません。\n  本ソフトウェアの著作権は作者である山田太郎が所有しています。");
		// Seven rows give the scroll pane its preferred height when pack sizes the dialog, and
		// line wrapping keeps the long notice within the dialog's width.
		area.setRows(7);
		area.setEditable( false );
		area.setLineWrap( true );
		frm.add( new JScrollPane( area ), BorderLayout.CENTER );

		// ウインドウリスナ
		dlg.addWindowListener( new WindowAdapter()
		{
			public void windowOpened( WindowEvent e )
			{
				// Focus is moved once the window is actually open, because requesting it earlier
				// has no visible window to land in.
				btn_ok.requestFocus();
			}
		});

		// Making OK the default button lets Enter close the dialog through actionPerformed.
		dlg.getRootPane().setDefaultButton( btn_ok );

		// ダイアログ表示			
		dlg.pack();
    	// pack runs first so the dialog's final size is known when it is centred over the frame.
    	dlg.setLocationRelativeTo(frame);
		dlg.setVisible( true );
	}

	public void actionPerformed( ActionEvent e )
	{
		// The dialog is hidden before it is disposed, which releases its native window; a later
		// DoModal call builds a fresh one.
		dlg.setVisible( false );
		dlg.dispose();
	}

}
