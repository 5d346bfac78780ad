/*
 * Runs a modal dialog that asks for a port number, prefilled when the given value is positive.
 * DoModal blocks in setVisible(true) until actionPerformed records the outcome and hides and
 * disposes the dialog, then returns d_res. getPort gives the parsed number after OK, or the value
 * passed to DoModal after Cancel.
 */
package jp.gr.java_conf.ishihata.maujong;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

import jp.gr.java_conf.ishihata.common.KDialog;

public class NetIFDSessionInfo implements ActionListener
{
	private KDialog dlg;

	/**
	 * Package-private so the window listener can focus it.
	 */
	JTextField txt_port;

	private JButton btn_ok;
	private JButton btn_cancel;

	private boolean d_res = false;

	/**
	 * Starts as the caller's value and is replaced only by a successful parse.
	 */
	private int d_port;

	public boolean DoModal(Frame parent_frame, int nport)
	{
		d_port = nport;

		dlg = new KDialog(parent_frame, "ポート番号の入力", true);
		dlg.setResizable(false);
		Container contentPane = dlg.getContentPane();

		contentPane.setLayout(new BorderLayout());

		Container pnl_small = new JPanel();
		pnl_small.setLayout(new BorderLayout());

		btn_ok = new JButton("OK");
		btn_ok.addActionListener( this );

		pnl_small.add( btn_ok, BorderLayout.NORTH );

		btn_cancel = new JButton("キャンセル");
		btn_cancel.addActionListener( this );

		pnl_small.add( btn_cancel, BorderLayout.SOUTH );

		// The buttons are stacked on the east side, with the label and port field in the centre.
		contentPane.add( pnl_small, BorderLayout.EAST );

		pnl_small = new JPanel();
		pnl_small.setLayout(new BorderLayout());

		JLabel lbl_enter = new JLabel("ポート番号を入力してください。");
		pnl_small.add( lbl_enter, BorderLayout.NORTH );

		txt_port = new JTextField(5);
		if( nport > 0 )
		{
			txt_port.setText(Integer.toString(nport));
		}

		pnl_small.add(txt_port, BorderLayout.CENTER );

		contentPane.add( pnl_small, BorderLayout.CENTER );

		//---------------
		dlg.addWindowListener( new NetIFDSessionInfoWindowListener(this) );

		//---------------
		dlg.getRootPane().setDefaultButton(btn_ok);

		//---------------
		dlg.pack();

		dlg.setLocationRelativeTo(parent_frame);

		dlg.setVisible(true);

		return d_res;
	}

	//------------------------------
	// ボタンクリック
	//------------------------------
	@Override
	public void actionPerformed(ActionEvent ev)
	{
		Object src = ev.getSource();

		if( src == btn_ok )
		{
			try
			{
				// Only the parse is checked: 0, negative or out-of-range numbers are accepted. On
				// failure the dialog stays open for a retry and d_res is left as it was.
				d_port = Integer.parseInt(txt_port.getText());
				d_res = true;
			}
			catch(Exception e)
			{
				JOptionPane.showMessageDialog(dlg, "入力された文字列が不正です。", "入力エラー", JOptionPane.ERROR_MESSAGE);
				return;
			}
		}
		else
		{
			// Cancel 扱い
			d_res = false;
		}

		// Reached only after Cancel or a successful parse; DoModal itself never disposes the
		// dialog.
		dlg.setVisible( false );

		dlg.dispose();
	}

	public int getPort() { return d_port; }

}
