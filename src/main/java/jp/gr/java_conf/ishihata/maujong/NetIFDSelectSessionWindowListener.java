/*
 * Moves keyboard focus into the host field when the host-selection dialog first opens, using the
 * dialog object's package-private txt_host.
 */
package jp.gr.java_conf.ishihata.maujong;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

// ダイアログが表示されたら txt_host にフォーカスを与えるリスナ
class NetIFDSelectSessionWindowListener extends WindowAdapter
{
	private final NetIFDSelectSession parent_obj;
	NetIFDSelectSessionWindowListener(NetIFDSelectSession _parent_obj)
	{
		parent_obj = _parent_obj;
	}

	@Override
	public void windowOpened(WindowEvent e)
	{
		parent_obj.txt_host.requestFocus();
	}
}
