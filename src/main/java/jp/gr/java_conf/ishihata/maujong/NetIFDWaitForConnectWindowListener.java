/*
 * Focuses the Cancel button when the connecting dialog opens and treats the window's close box as
 * Cancel. It does so by calling close(false), which wakes the thread waiting in DoModal with a
 * false result.
 */
package jp.gr.java_conf.ishihata.maujong;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

//===============================================
//===============================================
// ダイアログが表示されたらキャンセルボタンにフォーカスを与え、閉じるボックスでキャンセルするリスナ
//===============================================
//===============================================

class NetIFDWaitForConnectWindowListener extends WindowAdapter
{
	private final NetIFDWaitForConnect parent_obj;

	NetIFDWaitForConnectWindowListener(NetIFDWaitForConnect _parent_obj)
	{
		parent_obj = _parent_obj;
	}

	@Override
	public void windowOpened(WindowEvent e)
	{
		parent_obj.btn_cancel.requestFocus();
	}

	// 閉じるボックスはキャンセルと同じ
	@Override
	public void windowClosing(WindowEvent e)
	{
		parent_obj.close(false);
	}
}
