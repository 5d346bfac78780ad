/*
 * Shows a modal dialog that lists user players and lets the user create, inspect or delete them.
 * It works on a list of two-element String arrays (display name, file path) and a list model, both
 * passed in by the caller and kept in the same order. DoModal stores both, builds the dialog with
 * the modal flag set and shows it. Every button in this dialog and in the nested new-player dialog
 * reports to the single actionPerformed, which branches on the event source. Creating a player
 * writes a new .usd file under MJ_Player.USD_DIRECTORY and appends an entry to both lists;
 * deleting removes the file and the entries at the selected index.
 */
package jp.gr.java_conf.ishihata.maujong;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.util.Vector;

import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.WindowConstants;

import jp.gr.java_conf.ishihata.common.KDialog;

//
// プレイヤー管理ダイアログ
//

public class MJD_PlayerManage implements ActionListener
{
	private KDialog			dlg;				//ダイアログ

	private JList			lst_player;			//プレイヤーリスト
	private DefaultListModel	lstmdl_player;
	private JButton			btn_new;			//新規作成ボタン
	private JButton			btn_info;			//情報ボタン
	private JButton			btn_delete;			//削除ボタン
	JButton			btn_close;			//閉じるボタン

	private KDialog			dlg_new;
	private JTextField		txt_new_name;		//新規作成プレイヤー名
	private JTextField		txt_new_filename;	//新規作成ファイル名
	private JButton			btn_new_ok;			//OKボタン
	private JButton			btn_new_cancel;		//キャンセルボタン

	/**
	 * Each element is a String[2] holding the display name at index 0 and the file path at index
	 * 1. Its order must match lstmdl_player, because both are indexed by the same list selection.
	 */
	private Vector			user_player_list;


	//
	//ダイアログ生成
	//
	private void createDlg()
	{
		//ダイアログの設定
		dlg.setResizable(false);
		dlg.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);

		//部品作成
		lst_player = new JList(lstmdl_player);
		btn_close = new JButton("閉じる");
		btn_new = new JButton("新規作成");
		btn_info = new JButton("情報");
		btn_delete = new JButton("削除");


		//部品配置
		Container pane = dlg.getContentPane();
		pane.setLayout(new BorderLayout());

		JPanel jp = new JPanel();
		GridBagLayout gbl = new GridBagLayout();
		GridBagConstraints gbc = new GridBagConstraints();
		jp.setLayout(gbl);

		gbc.gridy = 0;
		gbl.setConstraints(btn_close, gbc);
		jp.add(btn_close);

		gbc.gridy = 1;
		gbl.setConstraints(btn_new, gbc);
		jp.add(btn_new);

		gbc.gridy = 2;
		gbl.setConstraints(btn_info, gbc);
		jp.add(btn_info);

		gbc.gridy = 3;
		gbl.setConstraints(btn_delete, gbc);
		jp.add(btn_delete);

		pane.add(jp, BorderLayout.EAST);
		JScrollPane jsp = new JScrollPane(lst_player);
		// Only the viewport's preferred size is fixed, so pack sizes the dialog around a 200x180
		// list area plus the button column.
		jsp.getViewport().setPreferredSize(new Dimension(200, 180));
		pane.add(jsp, BorderLayout.CENTER);


		//イベントリスナ登録
		btn_close.addActionListener(this);
		btn_new.addActionListener(this);
		btn_info.addActionListener(this);
		btn_delete.addActionListener(this);
		dlg.addWindowListener(new WindowAdapter(){
			public void windowOpened(WindowEvent e){ btn_close.requestFocus(); }
		});
		// Enter activates the close button, and the window listener above gives it focus when the
		// dialog opens.
		dlg.getRootPane().setDefaultButton(btn_close);

		//ダイアログ表示
		dlg.pack();
		dlg.setLocationRelativeTo(dlg.getParent());
		// Shown last, after the listeners are registered, because the dialog is modal and
		// everything must be wired before it appears.
		dlg.setVisible(true);
	}



	//
	//新規作成ダイアログ生成
	//
	private void createNewDlg()
	{
		//ダイアログの設定
		dlg_new = new KDialog(dlg, "ユーザープレイヤーの新規作成", true);
		// The owner is the management dialog, so this modal child stays on top of it.
		dlg_new.setResizable(false);
		dlg_new.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);


		//部品作成
		btn_new_cancel = new JButton("キャンセル");
		btn_new_ok = new JButton("OK");
		txt_new_name = new JTextField(12);
		txt_new_filename = new JTextField(12);


		//部品配置
		Container pane = dlg_new.getContentPane();
		pane.setLayout(new BorderLayout());

		JPanel jp = new JPanel();
		GridBagLayout gbl = new GridBagLayout();
		GridBagConstraints gbc = new GridBagConstraints();
		jp.setLayout(gbl);

		gbc.gridx = 0;
		gbc.gridy = 0;
		JLabel label = new JLabel("名前");
		gbl.setConstraints(label, gbc);
		jp.add(label);

		gbc.gridx = 1;
		gbl.setConstraints(txt_new_name, gbc);
		jp.add(txt_new_name);

		gbc.gridy = 1;
		gbc.gridx = 0;
		label = new JLabel("ファイル");
		gbl.setConstraints(label, gbc);
		jp.add(label);

		gbc.gridx = 1;
		gbl.setConstraints(txt_new_filename, gbc);
		jp.add(txt_new_filename);

		gbc.gridx = 2;
		// The label shows the extension that the OK handler appends to the typed file name.
		label = new JLabel(".usd");
		gbl.setConstraints(label, gbc);
		jp.add(label);

		pane.add(jp, BorderLayout.NORTH);

		jp = new JPanel();
		jp.add(btn_new_ok);
		jp.add(btn_new_cancel);
		pane.add(jp, BorderLayout.SOUTH);

		//イベントリスナ登録
		btn_new_ok.addActionListener(this);
		btn_new_cancel.addActionListener(this);
		// Enter in either field triggers OK.
		dlg_new.getRootPane().setDefaultButton(btn_new_ok);

		//ダイアログ表示
		dlg_new.pack();
		dlg_new.setLocationRelativeTo(dlg);
		dlg_new.setVisible(true);
	}



	//
	//表示
	//
	public void DoModal(Dialog parent, Vector list, DefaultListModel lm)
	{
		// The caller's own objects are kept by reference, so every addition and deletion made here
		// changes them directly.
		user_player_list = list;
		lstmdl_player = lm;

		dlg = new KDialog(parent, "ユーザープレイヤーの管理", true);
		// createDlg builds the JList on lstmdl_player and configures dlg, so both must be assigned
		// before this call.
		createDlg();
	}



	/**
	 * The handler compares the event source by identity. The new-player buttons exist only after
	 * createNewDlg has run, but until then they cannot be the source of an event.
	 */
	public void actionPerformed(ActionEvent e)
	{
		Object source = e.getSource();
		if (source == btn_close) {
			//ダイアログを閉じる
			dlg.setVisible(false);
			dlg.dispose();
		}
		else if (source == btn_new) {
			//新規作成ダイアログ表示
			createNewDlg();
		}
		else if (source == btn_info) {
			//プレイヤー情報ダイアログ表示
			int i = lst_player.getSelectedIndex();
			// getSelectedIndex returns -1 when nothing is selected, so the handler returns without
			// doing anything.
			if (i < 0 || i >= user_player_list.size())
				return;

			String[] str = (String[])user_player_list.get(i);
			MJ_PlayerInfo player = new MJ_PlayerInfo();
			// If the file cannot be loaded, the handler returns without any message.
			if (!player.Load(str[1]))
				return;

			MJD_PlayerInfo dlg_pla = new MJD_PlayerInfo();
			dlg_pla.DoModal(dlg, player);

		}
		else if (source == btn_delete) {
			//プレイヤー情報ファイル削除
			int i = lst_player.getSelectedIndex();
			if (i < 0 || i >= user_player_list.size())
				return;

			String[] str = (String[])user_player_list.get(i);
			// An entry with no path has no file to delete, so it stays in the list.
			if (str[1] == null)
				return;

			int val = JOptionPane.showConfirmDialog(dlg, str[0] + " を削除します。よろしいですか？", "削除", JOptionPane.YES_NO_OPTION);
			if (val != JOptionPane.YES_OPTION)
				return;

			File file = new File(str[1]);
			// A failed delete shows an error, but the entry is still removed from both lists
			// below.
			if (!file.delete()) {
				JOptionPane.showMessageDialog(dlg, "削除に失敗しました。", "エラー", JOptionPane.ERROR_MESSAGE);
			}
			// Both lists are removed at the same index so that they stay aligned.
			user_player_list.remove(i);
			lstmdl_player.remove(i);
		}
		else if (source == btn_new_cancel) {
			//新規作成ダイアログを閉じる
			dlg_new.dispose();
		}
		else if (source == btn_new_ok) {
			//[OK]
			//入力された情報を確かめる
			String name = txt_new_name.getText();
			String filename = txt_new_filename.getText();

			// Each validation failure returns without disposing dlg_new, which leaves the dialog
			// open with focus on the field to correct.
			if (name.length() == 0) {
				JOptionPane.showMessageDialog(dlg_new, "名前を入力してください。", "新規作成エラー", JOptionPane.ERROR_MESSAGE);
				txt_new_name.requestFocus();
				return;
			}

			if (filename.length() == 0) {
				JOptionPane.showMessageDialog(dlg_new, "ファイル名を入力してください。", "新規作成エラー", JOptionPane.ERROR_MESSAGE);
				txt_new_filename.requestFocus();
				return;
			}

			// For example, a typed name of "taro" becomes USD_DIRECTORY, then the separator, then
			// "taro.usd".
			String fullpath = MJ_Player.USD_DIRECTORY + File.separator + filename + ".usd";
			File file = new File(fullpath);
			// exists can throw a SecurityException, which the generic catch reports as an
			// inaccessible file system.
			try {
				if (file.exists()) {
					JOptionPane.showMessageDialog(dlg_new, "このファイル名はすでに存在しています。別の名前にしてください。", "新規作成エラー", JOptionPane.ERROR_MESSAGE);
					txt_new_filename.requestFocus();
					return;
				}
			}
			catch (Exception err) {
				JOptionPane.showMessageDialog(dlg_new, "ファイルシステムにアクセスできません。", "新規作成エラー", JOptionPane.ERROR_MESSAGE);
				return;
			}

			//プレイヤー情報を保存してみる
			MJ_PlayerInfo player = new MJ_PlayerInfo();
			player.NewPlayer(name);
			// A failed save is treated as an unusable file name, and the user is sent back to that
			// field.
			if (!player.Save(fullpath)) {
				JOptionPane.showMessageDialog(dlg_new, "ファイル名が無効です。", "新規作成エラー", JOptionPane.ERROR_MESSAGE);
				txt_new_filename.requestFocus();
				return;
			}

			//ユーザープレイヤーリストに追加
			String[] str_array = new String[2];
			str_array[0] = new String(name);
			str_array[1] = fullpath;
			// The entry is appended at index size() in both the vector and the model, keeping them
			// aligned.
			int i = user_player_list.size();
			user_player_list.add(i, str_array);
			lstmdl_player.add(i, str_array[0]);

			//ダイアログを閉じる
			dlg_new.dispose();
		}
	}

}
