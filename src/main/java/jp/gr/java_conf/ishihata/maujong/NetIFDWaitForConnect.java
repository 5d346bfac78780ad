/*
 * Shows a non-modal "connecting" dialog with a Cancel button and blocks the thread that called
 * DoModal until close or dispose runs. It then hides and disposes the dialog and returns d_res.
 * The Cancel button and close box call close(false), while another thread may call close(true) or
 * dispose, which leaves d_res unchanged. Because the wait blocks its caller, Cancel only works
 * when DoModal is not running on Swing's event thread.
 */
package jp.gr.java_conf.ishihata.maujong;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JLabel;

import jp.gr.java_conf.ishihata.common.KDialog;

public class NetIFDWaitForConnect implements ActionListener
{
	private KDialog dlg = null;

	JButton btn_cancel;

	private volatile boolean d_res = false;

	/**
	 * Held while the dialog is built, so a close from another thread waits until construction has
	 * finished.
	 */
	private Object sem = new Object();

	// 終了通知用の同期オブジェクト
	private Object end_event = new Object();

	private volatile boolean is_closed = false;

	public boolean DoModal(Frame parent_frame)
	{
		synchronized(sem)
		{
			dlg = new KDialog(parent_frame, "接続中", false);
			dlg.setResizable(false);
			Container contentPane = dlg.getContentPane();
			contentPane.setLayout(new BorderLayout());

			JLabel lbl_wait = new JLabel("接続中です。お待ちください。");
			contentPane.add( lbl_wait, BorderLayout.CENTER );
			
			btn_cancel = new JButton("キャンセル");
			btn_cancel.addActionListener( this );
			contentPane.add( btn_cancel, BorderLayout.SOUTH );

			dlg.addWindowListener( new NetIFDWaitForConnectWindowListener(this) );

			//---------------
			// Enter キーでキャンセル
			//---------------
			dlg.getRootPane().setDefaultButton(btn_cancel);

			//---------------
			dlg.pack();

			dlg.setLocationRelativeTo(parent_frame);

			dlg.setVisible(true);
		}

		// close / dispose が呼ばれるまで待つ
		while(is_closed==false)
		{
			synchronized(end_event)
			{
				try
				{
					// Checking the flag under the lock before waiting means a notify sent earlier
					// is not missed; the outer loop waits again after an interrupt.
					if(is_closed==false)
						end_event.wait();
				}
				catch(Exception e)
				{
				}
			}
		}

		dlg.setVisible( false );
		dlg.dispose();

		return d_res;
	}

	//------------------------------
	// ボタンクリック
	//------------------------------
	@Override
	public void actionPerformed(ActionEvent ev)
	{
		close( false );
	}

	//
	public void close( boolean _d_res )
	{
		// ブロッキングサービスの機能として呼び出し元で d_res を
		// true にする場合の排他同期もここで制御する。
		synchronized(sem)
		{
			d_res = _d_res;
		}

		dispose();
	}

	// 閉じたことを DoModal 側へ通知する
	public void dispose()
	{
		synchronized(sem)
		{
			is_closed = true;
		}
		synchronized(end_event)
		{
			end_event.notify();
		}
	}

}
