/*
 * Shows the end-of-hand result image in a non-modal dialog and keeps DoModal's caller looping
 * until the hand may advance, coordinating with network peers. Create must run first to supply the
 * image and size flags. The state is held in dlg_alive and a local count of acknowledgements still
 * owed. The OK button and window close change dlg_alive and notify pick_message_obj, which wakes
 * the wait inside DoModal's loop. On leaving the loop while the game runs, server and client both
 * call Synchronize, and the server first sends NETMSG_SYNC.
 */
package jp.gr.java_conf.ishihata.maujong;

import java.awt.BorderLayout;
import java.awt.Image;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.WindowConstants;

//
// 局の結果ダイアログ
//

public class MJD_Result implements ActionListener, WindowListener
{
	Image result_bmp;				//結果のビットマップ
	JButton button_ok=null;			//OKボタン
	boolean dlg_minisize;			//TRUE: 最小サイズ
	boolean dlg_small_size;			//TRUE: 小サイズ
	int dlg_alive=0;				//0: 閉じられた
									//1: 終了
									//2: 了解ボタン待ち
									//3: ネットワークの了解待ち
	MJ_App app_instance=null;

	//
	//ダイアログ生成
	//
	public void Create(Image result_img, boolean min, boolean small)
	{
		result_bmp = result_img;
		dlg_minisize = min;
		dlg_small_size = small;
	}


	//
	//了解ボタン
	//
	public void actionPerformed(ActionEvent e)
	{
		dlg_alive = 1;
		button_ok.setEnabled(false);
		// Notifies on the same object that DoModal waits on, so the loop re-checks dlg_alive at
		// once instead of waiting out the timeout. Disabling the button stops a second press.
		synchronized (app_instance.iface.pick_message_obj) {
			app_instance.iface.pick_message_obj.notify();
		}
	}


	//
	//ウィンドウイベントリスナ
	//
	public void windowOpened(WindowEvent e) { }
	public void windowClosing(WindowEvent e) { }
	/**
	 * State 0 ends the loop, and the final cleanup then skips disposing a window that is already
	 * closed.
	 */
	public void windowClosed(WindowEvent e) {
		dlg_alive = 0;
		synchronized (app_instance.iface.pick_message_obj) {
			app_instance.iface.pick_message_obj.notify();
		}
	}
	public void windowIconified(WindowEvent e) { }
	public void windowDeiconified(WindowEvent e) { }
	public void windowActivated(WindowEvent e) { }
	public void windowDeactivated(WindowEvent e) { }

	//
	//表示処理
	//
	public void DoModal(MJ_App app)
	{
		app_instance = app;


		JDialog dlg = null;
		int[] buf_size = {4096};
		int[] from = new int[1];
		int[] len = new int[1];
		// Counts the acknowledgements still owed. The server resets it to 0 and sets it to 1 if
		// any sync was sent. A client sets it to 1 when the base player is remote and decrements
		// it for each SYNC received. The wait ends once it is 0 or below and the state is 3.
		int wait_ryokai_flag = 2;
		byte[] buf = new byte[4096];

		if (app.server_flag && !app.netKyokuLogRepeatFlag) {
			//サーバーなら全クライアントの同期フラグを立て，
			//了解待ちの相手へ送信してフラグをクリアする
			for (int i = 1; i < app.netIF.maxPlayers; i++) {
				app.sync_check[i] = true;
			}
			wait_ryokai_flag = 0;

			buf[0] = MJ_App.NETMSG_SYNC;
			for (int i = 0; i < 4; i++) {
				//リモートで自動でないプレイヤーにのみ送信する
				if ((app.player[i].IsRemote())&&(app.player[i].auto_flag == 0)) {
					// The remote player's network id, not its seat number, indexes sync_check.
					int netid = ((MJP_Remote)app.player[i]).netID;
					app.netIF.Send(netid, buf, 1);
					app.sync_check[netid] = false;
					wait_ryokai_flag = 1;
				}
			}
		}

		dlg_alive = 2;
		// When the base player is remote, the OK press comes over the network, so the local button
		// stays disabled in state 3.
		if (app.player[app.kijun_plno].IsRemote()) {
			//クライアントの了解待ち
			dlg_alive = 3;
			if (app.client_flag)		//サーバーはすでにフラグを立てているはず
				wait_ryokai_flag = 1;
		}
		// Automatic acknowledgement overrides states 2 and 3, so the loop leaves on its first
		// pass.
		if (app.auto_ryokai_flag) {
			//すぐに次の局へ
			dlg_alive = 1;
		}

		if (app.auto_save_kyoku_flag && !app.netKyokuLogRepeatFlag) {
			app.SaveKyoku(app.GetAutoSaveKyokuFileName(), true);
		}

		while (true) {
			if (dlg_alive == 0)
				break;
			// The loop exits as soon as G_RUNNING is cleared.
			if ((app.game_condition & MJ_App.G_RUNNING) == 0)
				break;

			// The dialog is built once, on the first pass, after the state has been decided, so
			// the button can start disabled in states 1 and 3.
			if (dlg == null) {

				dlg = new JDialog(app.iface.mainWnd, "結果", false);
				dlg.setResizable(false);
				dlg.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
				dlg.addWindowListener(this);
				dlg.getContentPane().add(new JLabel(new ImageIcon(result_bmp)), BorderLayout.NORTH);

				button_ok = new JButton("了解");
				if ((dlg_alive == 1)||(dlg_alive == 3)) {
					//了解ボタンは押せないようにしておく
					button_ok.setEnabled(false);
				}
				button_ok.addActionListener(this);
				dlg.getContentPane().add(button_ok, BorderLayout.CENTER);
				dlg.addWindowListener(new WindowAdapter() {
					public void windowOpened(WindowEvent e){
						button_ok.requestFocus();
					}
				});
				dlg.getRootPane().setDefaultButton(button_ok);

				dlg.pack();
				// Positions are offsets from the bottom-left of the main window's content. For
				// example, with content at (100,50) and height 600, the base is (100,650). The
				// small layout then places the dialog at (540,170), and the normal one at (667,
				// 450 minus the dialog height).
				Point dlg_pos = app.iface.mainWnd.getContentPane().getLocationOnScreen();
				int base_x = dlg_pos.x;
				int base_y = dlg_pos.y + app.iface.mainWnd.getContentPane().getHeight();
				int dlg_height = dlg.getHeight();
				if (dlg_small_size) {
					dlg.setLocation(base_x + 440, base_y - 480);
				}
				else {
					dlg.setLocation(base_x + 567, base_y - 200 - dlg_height);
				}
				dlg.setVisible(true);
			}


			if (app.restart_kyoku_flag) {
				break;
			}

			if ((wait_ryokai_flag <= 0) && (dlg_alive == 3)) {
				break;
			}


			// State 1 always leaves the loop here. A client that still owes its acknowledgement
			// first sends one SYNC to the server.
			if (dlg_alive == 1) {			//自動遷移しちゃう系
				//あとはダイアログを消すだけ
				if (app.client_flag) {
					if (wait_ryokai_flag == 1) {
						//クライアントの場合，すぐにダイアログを消して了解を送信する
						buf[0] = MJ_App.NETMSG_SYNC;
						app.netIF.Send(app.server_netid, buf, 1);
						dlg_alive = 3;
					}
				}
				else if (app.server_flag) {			//サーバーの場合
					if (!app.netKyokuLogRepeatFlag) {
						dlg_alive = 3;
					}
				}

				break;
			}



			//メッセージ待ち (サーバーの了解が揃ったクライアントは次の局のメッセージを残す)
			if ((app.netMessageCount != 0) && !app.netKyokuLogRepeatFlag && !(app.client_flag && (wait_ryokai_flag <= 0))) {
				buf_size[0] = 4096;
				if (app.GetNetMessage(from, len, buf, buf_size)) {
					//メッセージ受信
					if ((from[0] >= 0) && (buf[0] == MJ_App.NETMSG_SYNC)) {
						//サーバーは破棄, クライアントは待ちフラグクリア
						if (app.client_flag) {
							wait_ryokai_flag--;
						}
					}

					// After each message, the server looks for an active player in its own group
					// whose sync_check is still false. If none is found, the scan reaches
					// maxPlayers and the wait is over.
					if (app.server_flag) {
						//サーバーはそれ以外の送信者をチェック
						int i;
						for (i = 1; i < app.netIF.maxPlayers; i++) {
							if ((app.netIF.playerFlag[i] != 0) &&
								(app.netIF.playerGroup[i] == app.thisGroupNo) &&
								!app.sync_check[i])
								break;
						}
						if (i == app.netIF.maxPlayers)
							wait_ryokai_flag = 0;
					}
					// Loops straight back to read further queued messages without sleeping.
					continue;
				}
				else {
					if ((wait_ryokai_flag <= 0) && (dlg_alive == 3)) {	//了解待ちが終った
						break;
					}
				}
			}
			else {
				if ((wait_ryokai_flag <= 0) && (dlg_alive == 3)) {		//了解待ちが終った
					break;
				}
			}

			try {
				synchronized (app_instance.iface.pick_message_obj) {
					// Wakes on the button, a window close or another notifier's notify on this
					// object; the bound sees to one that came before this wait.
					app_instance.iface.pick_message_obj.wait(MJ_Interface.PICK_TIMEOUT);
				}
			}
			catch (Exception e) {
				// Any failure in the wait clears game_condition, which also skips the final sync
				// below.
				System.out.println(e);
				app.game_condition = 0;
				break;
			}

			// ExeProcess runs after every wake-up or timeout before the states are checked again.
			app_instance.iface.ExeProcess();
		}

		// A replay of a hand log does no network sync. Otherwise the server sends SYNC addressed
		// to -1 before synchronizing.
		if (((app.game_condition & MJ_App.G_RUNNING) != 0) && !app.netKyokuLogRepeatFlag) {
			if (app.server_flag) {
				buf[0] = MJ_App.NETMSG_SYNC;
				app.netIF.Send(-1, buf, 1);
				app.Synchronize();
			}
			else if (app.client_flag) {
				app.Synchronize();
			}
		}

		// dlg stays null if the loop ended before its first pass built the dialog.
		if ((dlg_alive != 0) && (dlg != null)) {
			dlg.setVisible(false);
			dlg.dispose();
		}

	}
}
