/*
 * Gives keyboard focus to the port field once the port dialog opens, so the user can type at once.
 * It reaches into the package-private txt_port of the dialog object passed at construction.
 */
package jp.gr.java_conf.ishihata.maujong;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

//===============================================
//===============================================
// DoModal が表示されたら txt_port にフォーカスを与えるリスナ
//===============================================
//===============================================

class NetIFDSessionInfoWindowListener extends WindowAdapter
{
	private final NetIFDSessionInfo parent_obj;
	NetIFDSessionInfoWindowListener(NetIFDSessionInfo _parent_obj)
	{
		parent_obj = _parent_obj;
	}

	@Override
	public void windowOpened(WindowEvent e)
	{
		parent_obj.txt_port.requestFocus();
	}
}
