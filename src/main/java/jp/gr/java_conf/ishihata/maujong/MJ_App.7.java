package jp.gr.java_conf.ishihata.maujong;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Vector;

import javax.swing.JFrame;
import javax.swing.JOptionPane;

import jp.gr.java_conf.ishihata.common.DataInputStreamLE;
import jp.gr.java_conf.ishihata.common.DataOutputStreamLE;

public class MJ_App{

	public NetIF netIF = null;
	public MJ_Interface iface = new MJ_Interface(this);
	public Vector user_list = new Vector<>();
	public int user_players;

	public int state;

	public MJ_Player[] player = new MJ_Player[4];

	public int game_condition = 1;

	public boolean server_flag, client_flag;

	public boolean auto_connect_flag;

	public boolean com_info_save_flag;
	public boolean usd_save_flag;
	public int sync_msgs = 0;
	public boolean[] sync_check;

	public int server_netid;

	public MJD_Chat dlgChat;
	public MJD_ChatLog dlgChatLog;
	public MJ_Log log;

	public boolean player_join_set_flag;
	public int[] player_join_flag;

	public int thisGroupNo;

	private Class[] changed_mentsu = null;

	public boolean ChangeMentsu() {
		int oya_plno = kijun_plno;
		MJ_Player new_player;
		for (int i = 0; i < 4; i++) {
			if (changed_mentsu[i] != null) {
				new_player = null;
				if (changed_mentsu[i] .equals( MJP_Remote.class )) new_player = new MJP_Remote(this, iface);
				else if (changed_mentsu[i] .equals( MJP_User.class )) {
					// The user may move to seat i only if i is already the base seat, or the base
					// seat is not held by thisPlayer, or that seat is also being given a non-user
					// class. Otherwise the whole loop stops and later seats stay unchanged.
					if(i == kijun_plno || player[kijun_plno] != thisPlayer
							|| (changed_mentsu[kijun_plno] != null
							&& !changed_mentsu[kijun_plno] .equals( MJP_User.class ))) {
						new_player = thisPlayer;
						kijun_plno = i;
					} else break;
				} else {
					// A computer seat is accepted only if its ai loaded. On failure this returns
					// false, and any seats already replaced earlier in the loop stay replaced.
					try {MJP_Computer new_com = new MJP_Computer(this, iface, changed_mentsu[i]); if(new_com.ai!=null) new_player = new_com;}
					catch(Exception e) {System.out.println(e);}
					if (new_player == null) {
						System.out.println("Class " + changed_mentsu[i] + " is invalid.");
						JOptionPane.showMessageDialog(iface.mainWnd
								, "対戦相手クラスのロード中にエラーが発生しました。"
								, "Class load error", JOptionPane.ERROR_MESSAGE);
						return false;
					}
				}
				if(new_player!=null) {
					if (server_flag && !new_player.IsRemote()) {
						// 同じ卓の各クライアントへ席の変更を通知
						final int NETSAI_COMMAND_SIZE = 2;
						byte[] txmesg = new byte[40];
						// Only seats whose auto_flag was 0 send the 2-byte 0x15 notice. Client
						// index 0 is never addressed.
						if (player[i].auto_flag == 0) {
							txmesg[0] = (byte) 0x15;
							txmesg[1] = (byte) i;
							for (int ni = 1; ni < netIF.maxPlayers; ni++) {
								if (netIF.playerFlag[ni] != 0 && netIF.playerGroup[ni] == thisGroupNo) {
									netIF.Send(ni, txmesg, NETSAI_COMMAND_SIZE);
								}
							}
						}
						ByteArrayOutputStream bout = new ByteArrayOutputStream();
						DataOutputStreamLE dout = new DataOutputStreamLE(bout);
						// Message 13 is laid out as type, seat, 0, then the name in UTF-16BE. If
						// the name fails to write, the 3-byte header is still sent.
						bout.write(13);
						bout.write(i);
						bout.write(0);
						try {
							dout.writeUTF16BE(new_player.name);
						} catch (Exception e) {
						}
						int psize = bout.size();
						byte[] tmesg = bout.toByteArray();
						for (int ni = 1; ni < netIF.maxPlayers; ni++) {
							if (netIF.playerFlag[ni] != 0 && netIF.playerGroup[ni] == thisGroupNo) {
								netIF.Send(ni, tmesg, psize);
							}
						}
					}
					String name = new_player.name;
					int user_id = new_player.user_id;
					// copyFrom overwrites name and user_id, so both are saved beforehand and put
					// back afterwards.
					new_player.copyFrom(player[i]);
					new_player.name = name;
					new_player.user_id = user_id;

					// 4 means no seat shares this data file, either because there is no file name
					// or because no seat matched. In that case the player gets fresh info.
					int j = 4;
					String usdFname = new_player.getUsdFname();
					if (usdFname!=null) {
						for (j = 0; j < 4; j++) {
							if (usdFname.equals(player[j].getUsdFname())) {
								new_player.player_info = player[j].player_info;
								break;
							}
						}
					}
					if (j == 4) {
						if(new_player.IsLocalPlayer()) new_player.player_info = thisPlayerInfo;
						else {
							player[i].player_info = null;
							new_player.player_info = GetRemainPlayerInfo();
						}
						new_player.SetPlayerInfo();
					}
					
					player[i] = new_player;
					
					new_player.on_hikitsugi();
					new_player.auto_flag = new_player.IsRemote() ? 1 : 0;
					new_player.player_info_enable = !new_player.IsRemote();
					// Whichever seat thisPlayer ends up in, it keeps thisPlayerInfo.
					if(thisPlayer!=null) thisPlayer.player_info = thisPlayerInfo;
				}
			}
		}

		iface.put_scores();
		if (state == 3) {
			iface.puttehai(player[0], player[0].IsLocalPlayer());
		}
		if (kijun_plno != oya_plno) { // 基準プレーヤーの変更
			for (int i = 0; i < 4; i++) {
				// Rotates the place numbers so the base seat is 0. For example, kijun_plno 2 gives
				// player[2]=0, player[3]=1, player[0]=2 and player[1]=3.
				player[(i + kijun_plno) % 4].basho_no = i;
			}
			if (state == 3) {
				iface.SetScreenInKyoku();
			}
		}

		return true;
	}

	public int netMessageCount;
	public boolean GetNetMessage(int[] from, int[] group, byte[] buf, int[] size) {
		return GetNetMessage(from, group, buf, size, false);
	}
	public boolean GetNetMessage(int[] from, int[] group, byte[] buf, int[] size, boolean repeat) {
		if(!netIF.Receive(from, group, buf, size, repeat)) {
			netMessageCount = 0;
			return false;
		}

		ByteArrayInputStream bin = new ByteArrayInputStream(buf);
		DataInputStreamLE din = new DataInputStreamLE(bin);
		// Negative sender ids carry notices rather than messages: -5 for a player leaving, -4 for
		// one connecting, -1 for a lost link.
		if(from[0]<0) {
			switch(from[0]) {
			case -5: {
				int netID;
				int gno;
				try {
					netID = din.readShort();
					gno = din.readShort();
				} catch (Exception e) {
					break;
				}
				if (gno != thisGroupNo)
					break;
				int up = netID2plno(netID);
				if (up < 4) {
					((MJP_Remote)player[up]).netID = -1; // net id of other player
					String message = player[up].name + " は退出しました";
					iface.CreateFukidashi(player[up].basho_no, message);
					String message2 = "<" + message + ">";
					log.Write(message2);
					log.Write("\n");
					if (dlgChatLog != null)
						dlgChatLog.PutLine(message2);
					// On the server, the seat is set to auto_flag 1, the same value given to
					// remote seats.
					if (server_flag)
						player[up].auto_flag = 1;
				}
				break;
			}
			case -4: {
				int netID;
				int gno;
				try {
					netID = din.readShort();
					gno = din.readShort();
				} catch (Exception e) {
					break;
				}
				if (gno != thisGroupNo)
					break;
				String[] name = new String[1];

				if (netIF.GetPlayerName(netID, name, null)) {
					String message = name[0] + " が接続しました";
					iface.CreateFukidashi(4, message);
					log.Write("<" + message + ">");
					log.Write("\n");
				}
				break;
			}
			case -1:
				netIF.Cleanup();
				int shouldSave = JOptionPane.showConfirmDialog(iface.mainWnd,
						"ネットワークの接続が切断されました。\n再接続しますか？", "再接続",
						JOptionPane.YES_NO_OPTION);
				// 0 is the YES answer.
				if(shouldSave==0) {
					game_condition = 2;
					auto_connect_flag = true;
				} else {
					game_condition = 4;
					start_check();
				}
				break;
			default:
				break;
			}
			if (repeat)
				netIF.Receive(from, group, buf, size);
		}
		else {
			int type = bin.read();
			switch (type) {
			case 14: // チャット
				int src = bin.read();

				try {
					String str = din.readUTF16BE();

					// Maps the sender to a balloon slot relative to the base seat. For example,
					// src 1 with kijun_plno 2 gives -1, which wraps to 3. Senders 4 and up land in
					// slots 4 and up.
					int fuki = src - kijun_plno;
					if (src < 4 && fuki < 0 || src >= 4 && fuki < 4)
						fuki += 4;
					iface.CreateFukidashi(fuki, str);

					iface.snd_fukidashi(fuki);
					if (src < 4)
						log.WritePlayerAction(player[src], str);
					else {
						log.Write(str);
						log.Write("\n");
					}
					if (dlgChatLog != null) {
						if (src < 4)
							dlgChatLog.PutChatMessage(player[src], str);
						else
							dlgChatLog.PutLine(str);
					}
				} catch (Exception e) {
				}
				if (repeat)
					netIF.Receive(from, group, buf, size);
				break;
			case 1: // 同期
				if (repeat) break;
				sync_msgs++;
				if(from[0]>=0&&from[0]<netIF.maxPlayers) sync_check[from[0]] = true;
				break;
			case 15: // 参加
				if (from[0] >= 0 && from[0] < player_join_flag.length) {
					player_join_flag[from[0]] = 1;
					player_join_set_flag = true;
				}
				if (repeat)
					netIF.Receive(from, group, buf, size);
				break;
			case 28: // プレーヤー情報の要求
				if(client_flag) SendPlayerInfo(server_netid, thisPlayer.player_no);
				else {
					int p = bin.read();
					if (p >= 0 && p < 4) {
						if (player[p].player_info_enable) SendPlayerInfo(from[0], p);
						else if (player[p].IsRemote() && from[0] >= 0 && from[0] < req_player_info_no.length) {
							netIF.Send( ((MJP_Remote)player[p]).netID, buf, 1);
							req_player_info_no[from[0]] = p;
						}
					}
				}
				if (repeat)
					netIF.Receive(from, group, buf, size);
				break;
			case 27: // プレーヤー情報
				int p = bin.read();
				// If the second byte does not match player_info_update_no, the info is requested
				// again, at most once until a matching reply arrives.
				if(bin.read()!=player_info_update_no) {
					if (this_req_player_info_no == p && !player_info_reply_flag) {
						byte[] tmesg = new byte[2];
						tmesg[0] = 28;
						tmesg[1] = (byte) p;
						netIF.Send( from[0], tmesg, tmesg.length);
						player_info_reply_flag = true;
					}
				} else {
					if (p >= 0 && p < 4 && player[p].IsRemote() && player[p].auto_flag == 0) {
						player_info_reply_flag = false;
						if(client_flag || ((MJP_Remote)player[p]).netID == from[0]) {
							player[p].player_info.readObject(bin, null);
							player[p].player_info_enable = true;
							if (server_flag) {
								int i = 0;
								// Every client waiting on seat p gets the info, and its entry is
								// reset to -1.
								for (; i < netIF.maxPlayers && i < req_player_info_no.length; i++) {
									if (req_player_info_no[i] == p) {
										SendPlayerInfo(i, p);
										req_player_info_no[i] = -1;
									}
								}
							}
							if (this_req_player_info_no == p) {
								this_req_player_info_no = -1;
								ShowPlayerInfo(p);
							}
						}
					}
				}
				if (repeat)
					netIF.Receive(from, group, buf, size);
				break;
			}
		}
		return true;
	}

	public int this_req_player_info_no,
		player_info_update_no;
	public boolean player_info_reply_flag;
	public int[] req_player_info_no;

	public MJ_PlayerInfo thisPlayerInfo = new MJ_PlayerInfo();
	public MJ_Player thisPlayer;

	public int kijun_plno;

	public void Game() {
		System.out.println("Start game.");
		usd_save_flag = true;
		iface.set_graphics();
		hanchan();
		state = 0;
		if (game_condition != 2) {
			SavePlayerInfo();
		}
	}
	
	public void SavePlayerInfo() {
		// With game_condition 0, the save dialogs have no parent window.
		JFrame parent = (game_condition==0
                ?null
                :iface.mainWnd);
		if(usd_save_flag) {
		for(int pi=0; pi<4; pi++) {
				// Skips empty and remote seats, and skips seats with user_id 0 unless
				// com_info_save_flag is set.
				if(player[pi]==null||player[pi].IsRemote()||player[pi].user_id==0&&!com_info_save_flag) continue;
				if(player[pi].IsLocalPlayer()) {
					if(dlgChat!=null) ((MJP_User)player[pi]).setSerifus(dlgChat.GetSerifus());
					player[pi].player_info.Save(((MJP_User)player[pi]).getUsdFname(), parent, ((MJP_User)player[pi]).getSerifus());
				}
				else player[pi].player_info.Save(player[pi].getUsdFname(), parent);
			}
		// Info is saved only once per game, until Game sets the flag again.
		usd_save_flag = false;
		}
	}

	public boolean SetSession() {
		return SetSession(true);
	}

	public void make_user_list() {delete_user_list();}
	public void delete_user_list() {
		user_list.removeAllElements();
		user_players = 0;
	}
}
