/*
 * Runs a modal dialog in which the user picks or types a host, enters a port, and can add or
 * remove saved hosts. DoModal builds the dialog from the caller's address Vector and port, then
 * blocks in setVisible(true) until a handler hides it. It then disposes the dialog and returns
 * d_res. While the dialog is open, the handlers here and the mouse and window listener classes
 * share the widget fields and d_res. After DoModal returns, getHost and getPort give the values
 * accepted by OK.
 */
package jp.gr.java_conf.ishihata.maujong;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Iterator;
import java.util.Vector;

import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.event.CaretEvent;
import javax.swing.event.CaretListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import jp.gr.java_conf.ishihata.common.KDialog;

public class NetIFDSelectSession implements ActionListener, CaretListener, ListSelectionListener
{
	/**
	 * Host accepted by the last OK; it also fills the host field when the dialog opens, so the
	 * field starts empty the first time.
	 */
	private String address = "";
	/**
	 * 0 stands for no port: DoModal only prefills the port field when the value is positive.
	 */
	private int    port = 0;
	/**
	 * The caller's own Vector, not a copy, so the caller sees the results of Add and Remove after
	 * DoModal returns.
	 */
	private Vector address_list = null;

	KDialog      dlg;

	JTextField txt_host;
	private JButton btn_add;
	private JButton btn_remove;

	private JTextField txt_port;
	private JList  lst_hosts;
	private DefaultListModel lstmdl_hosts;
	private JButton btn_ok;
	private JButton btn_cancel;

	/**
	 * Result returned by DoModal: set true by OK or by a double-click on the list, and false by
	 * Cancel.
	 */
	boolean      d_res = false;

	//-----------------------------
	// ダイアログを表示する
	// ・アドレスリスト、ポート番号を呼びだし元からもらう
	// ・入力されたホスト名、アドレス、ポート番号を呼びだし元へ返す
	// ・アドレスリストの入れ替えもあるため、その場合は呼びだし元でもデータを移し替える必要あり
	//-----------------------------
	public boolean DoModal(Frame parent_frame, Vector addr, int prt)
	{
		address_list = addr;
		port         = prt;

		//---------------
		// 設定ダイアログ作成
		//---------------
		dlg = new KDialog(parent_frame, "セッションの場所", true);
		dlg.setResizable(false);
		Container contentPane = dlg.getContentPane();
		GridBagLayout gl = new GridBagLayout();
		GridBagConstraints gc = new GridBagConstraints();
		contentPane.setLayout(gl);

		//---------------
		JLabel lbl_host_def = new JLabel("接続したいホスト名または IP アドレスとポートを入力してください。");
		// One GridBagConstraints object is reused for every component, so fill, anchor and
		// gridheight set for one carry over to all components added after it; the order of these
		// blocks matters.
		gc.gridx = 0;
		gc.gridy = 0;
		gl.setConstraints(lbl_host_def, gc);
		contentPane.add(lbl_host_def);

		//---------------
		btn_ok = new JButton("OK");
		btn_ok.addActionListener(this);
		gc.fill    = GridBagConstraints.HORIZONTAL;
		gc.gridx   = 1;
		gc.gridy   = 0;
		gl.setConstraints(btn_ok, gc);
		contentPane.add(btn_ok);

		//---------------
		btn_cancel = new JButton("キャンセル");
		btn_cancel.addActionListener(this);
		gc.gridy = 1;
		gl.setConstraints(btn_cancel, gc);
		contentPane.add(btn_cancel);

		//---------------
		JLabel lbl_host = new JLabel("ホスト名またはIPアドレス：");
		gc.gridx = 0;
		gc.gridy = 2;
		gl.setConstraints(lbl_host, gc);
		contentPane.add(lbl_host);

		//---------------
		txt_host = new JTextField(15);
		txt_host.addCaretListener(this);
		gc.gridy = 3;
		gl.setConstraints(txt_host, gc);
		contentPane.add(txt_host);

		//---------------
		btn_add = new JButton("↓追加");
		btn_add.addActionListener(this);
		// txt_host starts empty
		btn_add.setEnabled(false);
		gc.gridx   = 1;
		gc.gridy   = 3;
		gl.setConstraints(btn_add, gc);
		contentPane.add(btn_add);

		//---------------
		btn_remove = new JButton("削除");
		btn_remove.addActionListener(this);
		gc.gridy   = 4;
		gl.setConstraints(btn_remove, gc);
		contentPane.add(btn_remove);

		//---------------
		Container pan_port = new JPanel();
		pan_port.setLayout(new BorderLayout());
		gc.gridy   = 7;
		gc.fill    = GridBagConstraints.NONE;
		gc.anchor  = GridBagConstraints.SOUTH;
		gl.setConstraints(pan_port, gc);
		contentPane.add(pan_port);

		//---------------
		pan_port.add(new JLabel("ポート："), BorderLayout.NORTH);

		//---------------
		txt_port = new JTextField(5);
		pan_port.add(txt_port, BorderLayout.CENTER);

		//---------------
		NetIFDSelectSessionMouseListener addr_mouseListener = new NetIFDSelectSessionMouseListener(this);
		lstmdl_hosts = new DefaultListModel();
		lst_hosts = new JList(lstmdl_hosts);
		lst_hosts.addMouseListener( addr_mouseListener );
		lst_hosts.addListSelectionListener(this);
		lst_hosts.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		JScrollPane scl_chan = new JScrollPane(lst_hosts);
		scl_chan.getViewport().setPreferredSize(new Dimension(150, 180));

		// gridheight 4 stretches the list over rows 4 to 7, beside the Remove button and the port
		// panel.
		gc.gridx = 0;
		gc.gridy = 4;
		gc.gridheight = 4;
		gc.fill = GridBagConstraints.BOTH;;
		gl.setConstraints(scl_chan, gc);
		contentPane.add(scl_chan);

		//---------------
		Iterator it = address_list.iterator();
		while(it.hasNext())
			lstmdl_hosts.addElement(it.next());

		//---------------
		txt_host.setText(address);

		if(port>0)
			txt_port.setText(Integer.toString(port));

		//---------------
		dlg.addWindowListener( new NetIFDSelectSessionWindowListener(this) );

		//---------------
		dlg.getRootPane().setDefaultButton(btn_ok);

		//---------------
		dlg.pack();
		dlg.setLocationRelativeTo(parent_frame);
		dlg.setVisible(true);
		//---------------

		dlg.dispose();
		dlg = null;

		return d_res;
	}


	//------------------------------
	// キャレット(カーソル)が動いた
	//------------------------------
	@Override
	public void caretUpdate(CaretEvent ev)
	{
		// Add stays disabled while the field is empty, so an empty host is never appended.
		boolean b_add_enable = txt_host.getText().length() > 0;
		btn_add.setEnabled(b_add_enable);
	}



	//------------------------------
	// リストボックスのアイテムが選択された
	//------------------------------
	@Override
    public void valueChanged(ListSelectionEvent e)
	{
        // Null when the selection is cleared, for example after Remove; the cast needs every list
        // entry to be a String.
        String selected_host = (String) lst_hosts.getSelectedValue();
        if(selected_host!=null)
		{
			txt_host.setText(selected_host);
			btn_remove.setEnabled(true);
        }
    }


	//------------------------------
	// ボタンクリック
	//------------------------------
	@Override
	public void actionPerformed(ActionEvent ev)
	{
		Object src = ev.getSource();

		//---------------
		// 追加ボタン
		//---------------
		if(src == btn_add)
		{
			// There is no duplicate check, so a host already in the list is appended again.
			String sAddr = txt_host.getText();
			// Inserting at size() appends: with 3 entries, the Vector and the model both get the
			// new host at index 3.
			int last_pos = address_list.size();
			address_list.add(last_pos, sAddr);
			lstmdl_hosts.add(last_pos, sAddr);
		}

		//---------------
		// 削除ボタン
		//---------------
		if(src == btn_remove)
		{
			int sel_pos = lst_hosts.getSelectedIndex();
			if(sel_pos>=0)
			{
				address_list.remove(sel_pos);
				lstmdl_hosts.remove(sel_pos);
			}
		}

		//=================================================
		// OK
		//=================================================
		if(src == btn_ok)
		{
			//---------------
			// ホスト名入力チェック
			//---------------
			address = txt_host.getText();

			// address is already replaced at this point, even if the port check below then fails;
			// the text is not trimmed, so spaces alone pass.
			if(address.length()==0)
			{
				JOptionPane.showMessageDialog(dlg, "IPアドレスかホスト名を入力してください", "入力漏れ", JOptionPane.ERROR_MESSAGE);
				txt_host.requestFocus();
				// Returning without hiding keeps the dialog open for another try.
				return;
			}

			//---------------
			// ポート番号入力チェック
			//---------------
			String s_port = txt_port.getText();
			// Stays 0 when parsing fails, so empty or non-numeric text is rejected by the range
			// check: "abc" gives 0 and "70000" is over 65535, both rejected, while "8080" is
			// accepted.
			int _port = 0;

			try
			{
				Integer iport = Integer.valueOf(s_port);
				_port = iport.intValue();
			}

			catch(Exception ex) { }
			
			if((_port <= 0) || (_port > 65535))
			{
				JOptionPane.showMessageDialog(dlg, "ポート番号が無効です", "入力漏れ", JOptionPane.ERROR_MESSAGE);
				txt_port.requestFocus();
				return;
			}

			//---------------
			port = _port;

			//---------------
			d_res = true;
			dlg.setVisible(false);
		}

		//=================================================
		// Cancel
		//=================================================
		if(src == btn_cancel)
		{
			d_res = false;
			dlg.setVisible(false);
		}
	}


	//------------------
	// プロパティ
	//------------------
	public String getHost() { return address; }
	public int getPort() { return port; }
}
