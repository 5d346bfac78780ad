/*
 * Closes the host-selection dialog on a double-click in its address list. It marks the result as
 * accepted by setting the dialog's d_res to true and hiding its dlg, which lets DoModal return.
 */
package jp.gr.java_conf.ishihata.maujong;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

//===============================================
//===============================================
// JList(アドレスリスト)に対するマウスイベントリスナ
//===============================================
//===============================================

class NetIFDSelectSessionMouseListener extends MouseAdapter
{
	private final NetIFDSelectSession parent_obj;

	//---------------------
	// ユーザーがリストに対しダブルクリックされたらダイアログを閉じる
	//---------------------
	NetIFDSelectSessionMouseListener(NetIFDSelectSession _parent_obj)
	{
		parent_obj = _parent_obj;
	}

	@Override
	public void mouseClicked(MouseEvent e)
	{
		// A double-click anywhere in the list, including empty space below the entries, also
		// closes the dialog.
		if(e.getClickCount()==2)
		{
			parent_obj.d_res = true;
			parent_obj.dlg.setVisible(false);
		}
	}
}
