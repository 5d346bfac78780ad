package jp.gr.java_conf.ishihata.maujong;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import jp.gr.java_conf.ishihata.common.DataInputStreamLE;
import jp.gr.java_conf.ishihata.common.DataOutputStreamLE;

/**
 * Central game object. Seats are always indexed 0..3 in player[], while network peers are indexed
 * 0..netIF.maxPlayers-1.
 */
public class MJ_App {
	public NetIF netIF = null; // ネットワークIF
	public boolean client_flag;
	public boolean server_flag;
	public RULE rule = new RULE();
	public MJ_Interface iface = new MJ_Interface(this);
	
	public MJ_Player player[] = new MJ_Player[4];
	public MJ_Ba ba;
	
	// bit0 が 0 になるとゲームを中断する
	public int game_condition = 1;

	public int[] reach_bou_on_start_kyoku = new int[4];
	public int[] score_on_start_kyoku = new int[4];
	public ByteArrayOutputStream netKyokuLogOutput = new ByteArrayOutputStream();
	public boolean netKyokuLogRepeatFlag;

	public MJ_PlayerInfo thisPlayerInfo = new MJ_PlayerInfo();
	public MJ_Player thisPlayer;

	public MJD_Wait4Players dlgWait4Players;
	public MJD_ChatLog dlgChatLog;
	
	public MJ_Log log;

	public boolean nozoki_ok;
	public boolean nozokichat_ok;
	public int wait_time;
	public int limit_time;
	public boolean perfectSyncFlag = false;
	
	/**
	 * One entry per seat, filled from the wait dialog. A non-null entry marks a seat whose
	 * occupant should be replaced.
	 */
	private Class[] changed_mentsu = null;
	
	// 待人ループ /////////////////////////////////////////////////////////////////////////////////
	
	public int thisGroupNo;
	public int kijun_plno;
	public int server_netid;
	public int server_plno;
	public int remote_players;
	
	/**
	 * Blocks until the seats are settled. Returns false if bit0 of game_condition is cleared while
	 * waiting. The server side admits joiners; the client side follows the server's seat messages.
	 */
	public boolean WaitFor4Players(int join_state) {
		int join_plno = -1; // 自分が参戦したプレイヤー番号
		int[] size = new int[1];
		byte buf[] = new byte[4096];
		int[] netID = new int[1];
		int[] netMsgSize = new int[1];
		int i;
		
		iface.SetMenuOpenMode(0);
		
		if(join_state==4) {
			for(int j=0;j<4;j++) iface.puttehai(player[j],(player[j].IsLocalPlayer()));
		}
		
		dlgWait4Players = new MJD_Wait4Players(this);
		dlgWait4Players.Create(iface.mainWnd);
		
		if(server_flag) {  // Server
			iface.SetMenuChangeMentsu(false);
			netIF.SetSessionCondition(0);

			dlgWait4Players.SetPlayersName(false);

			CheckLostPlayer(join_state);
			
			// 参加要求で指定されたプレイヤー番号
			int[] new_connection = new int[netIF.maxPlayers];

			// プレイヤーリスト作成終了
			boolean endflag = true;
			int join_player_no = -1;
			SetNewPlayer(join_state,true);
			for(i=0;i<netIF.maxPlayers;i++) {
				// player_join_flag per peer: 1 needs setup by SetNewPlayer, 2 added to the group
				// and awaiting check end, 3 asked to join, 4 permission sent, 0 idle.
				if(player_join_flag[i]==2) {
					endflag = false;
					break;
				}
			}
			for(;;){
				// The server loop may end only when no peer is pending and no seat still has a
				// nonzero auto_flag.
				if(endflag) {
					// 自動プレイヤーが残っていなければ終了
					for(i=0;i<4;i++) if(player[i].auto_flag!=0) break;
					if(i==4) break; // つまり、一人もいなければ
				}

				join_player_no = -1;
				// Pump UI events until a network message arrives, a seat change is requested, or
				// the game is stopped.
				while(netMessageCount==0){  // ネットワークの到着イベントを待つ
					iface.PickMessage();
					changed_mentsu = dlgWait4Players.getPlayerChangeArray();
					for(i=0;i<4;i++){  // changed flag 参照
						if(changed_mentsu[i]!=null) {
							join_player_no = i; break;
						}
					}
					if(i<4) break;
					if((game_condition&1)==0) break;
				}
				if((game_condition&1)==0) break;

				size[0] = 4096;
				if(GetNetMessage(netID,netMsgSize,buf,size)) {
					if((game_condition&1)==0) break;
					// A negative netID means a lost connection. Only the first seat with auto_flag
					// 1 is released per such message.
					if(netID[0]<0) { // lost player
						int j;
						for(j=0;j<4;j++){
							if(player[j].auto_flag==1){ // 接続が切れているプレイヤー
								buf[0] = 21; // プレイヤー切断
								buf[1] = (byte)j;
								netIF.Send(-1,buf,2);
								player[j].auto_flag = 2;
								dlgWait4Players.SetPlayersName(false);
								iface.put_scores();
								iface.InvalidateScreen();
								player[j].player_info_enable = false;
								break;
							}
						}
					}else{  // not lost player
						// 他人からの接着チェックリクエスト
						if(buf[0]==15) {
							SetNewPlayer(join_state,false);
							if(!perfectSyncFlag){  // Synchronize無効
								if( join_state==4 || join_state==2 ) {
										buf[0] = 20;  // ゲーム参加許可
										netIF.Send(netID[0],buf,1);
								}
								// Without perfect sync the joiner's state is cleared at once. With
								// it, endflag stays false until that peer sends check end (1).
								player_join_flag[netID[0]] = 0;
							} else {
								endflag = false;
							}

							//ゲーム参加要求
						}else if(buf[0]==16) {
							player_join_flag[netID[0]] = 3;
							new_connection[netID[0]] = buf[1];

						}else if(buf[0]==1){
							//接続チェック終了
							if(player_join_flag[netID[0]]==2) {
								if( join_state!=4 && join_state!=2 ) {
									// 開局中の接続は無条件で切る
									player_join_flag[netID[0]] = 0;
								} else {
									buf[0] = 20;  // ゲーム参加許可
									netIF.Send(netID[0],buf,1);
									player_join_flag[netID[0]] = 4;
								}
							}else if(player_join_flag[netID[0]]==4) {
								player_join_flag[netID[0]] = 0;
							}
						}
					}
				}

				// Becomes true once no peer in this group is still at state 2 or 4.
				if(!endflag) {
					for(i=0;i<netIF.maxPlayers;i++){
						if(netIF.playerFlag[i]!=0
									&& netIF.playerGroup[i]==thisGroupNo
									&& (player_join_flag[i]==2 || player_join_flag[i]==4) ) break;
					}
					if(i==netIF.maxPlayers) endflag = true;
				}
				
				if(endflag) {
					if(join_player_no>=0) {
						// プレイヤーの替わりを変更
						ChangeMentsu();
						dlgWait4Players.clearPlayerChangeFlag();

						join_player_no = -1;
						dlgWait4Players.SetPlayersName(false);
					}
					
					// ゲーム参加要求確認
					for(i=0;i<netIF.maxPlayers;i++){
						if(netIF.playerFlag[i]!=0 && netIF.playerGroup[i]==thisGroupNo){
							// Only join requests (state 3) are handled here. All other states are
							// driven by incoming messages above.
							if(player_join_flag[i]!=3) continue;  // ゲーム参加要求を待人ループ内で処理
							player_join_flag[i] = 0;

							int j;
							for(j=0;j<4;j++){
								if( player[j].IsRemote() && player[j].auto_flag==0 &&
									((MJP_Remote)player[j]).netID==i) break;
							}
							// A peer already holding a live seat cannot take a second one.
							if(j<4) continue; // すでに参加済み

							j = new_connection[i];
							// The seat number comes from the peer's message, so it is
							// range-checked before indexing player[].
							if(j<0 || j>=4) continue;
							if(player[j].auto_flag==0) continue; // すでに参戦済み

							// クライアント名取得
							String[] uname={null};
							netIF.GetPlayerName(i,uname,null);

							// 参戦
							((MJP_Remote)player[j]).netID = i;
							player[j].name = uname[0];
							player[j].player_info.NewPlayer(player[j].name);
							player[j].auto_flag = 0;

							try {
								ByteArrayOutputStream wbuf = new ByteArrayOutputStream();
								DataOutputStreamLE wstr = new DataOutputStreamLE(wbuf);

								buf[0] = 13; // プレイヤー名と席の情報
								wstr.writeUTF16BE(uname[0]);
								byte[] name_arr = wbuf.toByteArray();
								// The name starts at offset 3, so its encoded form must fit in
								// 4093 bytes of buf.
								for(int k=0;k<name_arr.length;k++) buf[3+k] = name_arr[k];
								int data_size = 3+name_arr.length;

								// プレイヤー番号をセット
								buf[1] = (byte)j;
								// Peer 0 is never sent to. buf[2] is 1 only for the requesting
								// peer, which lets that client recognise its own seat in message
								// 13.
								for(int k=1;k<netIF.maxPlayers;k++){
									if(netIF.playerFlag[k]==0
												|| netIF.playerGroup[k]!=thisGroupNo) continue;
									buf[2] = (k==i) ? (byte)1 : 0;
									netIF.Send(k,buf,data_size);
								}
							} catch (Exception exp) {}
							
							String msg = "<"+uname[0]+" がゲームに参加しました>";
							log.Write(msg);
							log.Write("\n");
							if(dlgChatLog!=null) dlgChatLog.PutLine(msg);

							dlgWait4Players.SetPlayersName(false);
							iface.put_scores();
							iface.InvalidateScreen();
						}
					}
				}
			}

			if((game_condition&1)!=0) {
				buf[0] = 1;  // 接着チェック終了送信
				netIF.Send(-1,buf,1);
				Synchronize();  // 全員確認
			}

			netIF.SetSessionCondition(1);
			iface.SetMenuChangeMentsu(true);

		} else if(client_flag) {
			dlgWait4Players.SetPlayersName(player[kijun_plno].IsRemote() && thisPlayer!=null);

			// ****** サーバーと接着 ********************************
			boolean endflag = false;
			int rnd;
			int[] pcount = new int[4];
			for(i=0;i<4;i++){
				// Per-seat occupancy count: 1 if the seat is held at entry, otherwise 0. Message
				// 13 increments it and 21 decrements it, and the seat is freed when it reaches 0.
				pcount[i] = (player[i].auto_flag>0) ? 0 : 1;
			}
			dlgWait4Players.clearJoinFlag();

			ByteArrayInputStream bbuf = new ByteArrayInputStream(buf);
			DataInputStreamLE rbuf = new DataInputStreamLE(bbuf);
			String str;
			while(!endflag) {
				while(netMessageCount==0 && (game_condition&1)!=0){
					iface.PickMessage();
					if((game_condition&1)==0) break;
					
					int join_player_no = dlgWait4Players.getJoinPlayerNo();
					if(join_player_no>=0 && join_player_no<4){
						buf[0] = 16; // ゲーム参加要求
						buf[1] = (byte)join_player_no;
						netIF.Send(server_netid,buf,2);
						dlgWait4Players.ShowJoinButton(join_player_no,false);
						continue;
					}
				}
				if((game_condition&1)==0) break;

				size[0] = 4096;
				if(!GetNetMessage(netID,netMsgSize,buf,size)) continue;

				if(netID[0]<0) continue; // lost player

				// bbuf was created over buf with mark 0, so reset rewinds to the start of the
				// message just read. rbuf reads through the same stream.
				bbuf.reset();
				switch(bbuf.read()) {
				case 1:  // 接着チェック終了
					endflag = true; break;

				case 13:  // name & seats information
					rnd = bbuf.read();
					if(rnd<0 || rnd>=4) break;
					boolean isJoiningUser = bbuf.read()!=0 ? true : false;
					String username = "";
					try { username = rbuf.readUTF16BE(); } catch (Exception exp) {}
					pcount[rnd]++;
					if(username.length()>0 && pcount[rnd]>0) {
						if(isJoiningUser) {
							join_plno = rnd;  // 自分の参戦
							thisPlayer.copyFrom(player[rnd]);
							thisPlayer.player_no = rnd;
							// Seat relative to the reference player, wrapped into 0..3. For
							// example, rnd 0 with kijun_plno 2 gives -2 + 4 = 2.
							thisPlayer.basho_no = rnd - kijun_plno;
							if(thisPlayer.basho_no<0) thisPlayer.basho_no += 4;
							thisPlayer.auto_flag = 0;
							thisPlayer.player_info = thisPlayerInfo;
							thisPlayer.name = username;
							thisPlayer.SetPlayerInfo();
							player[rnd] = thisPlayer;
						} else if(player[rnd].IsRemote()) {
							player[rnd].name = username;
							player[rnd].player_info.NewPlayer(player[rnd].name);
							player[rnd].auto_flag = 0;
						}
						dlgWait4Players.SetPlayersName(join_plno<0 && player[kijun_plno].IsRemote() && thisPlayer!=null);
						iface.put_scores();
						str = "<"+player[rnd].name+" がゲームに参加しました>";
						log.Write(str);
						log.Write("\n");
						if(dlgChatLog!=null) dlgChatLog.PutLine(str);
						iface.InvalidateScreen();
					}
					break;

				case 21: // プレイヤーが切れた
					rnd = buf[1];
					// Shifts the server's seat number by server_plno. For example, buf[1] 1 with
					// server_plno 3 gives -2 + 4 = 2.
					rnd -= server_plno; if(rnd<0) rnd+=4; // Translate to Real plno
					if(rnd<0 || rnd>=4) break;

					pcount[rnd]--;
					if(pcount[rnd]==0) { // プレイヤー切断
						if(player[rnd].IsLocalPlayer()) {
							player[rnd] = new MJP_Remote(this,iface);
							player[rnd].copyFrom(thisPlayer);
							player[rnd].name = "";
							player[rnd].player_info = GetRemainPlayerInfo();
							// Moves our own numbers out of the 0..3 seat range after our seat is
							// handed back to a remote placeholder.
							thisPlayer.player_no += 4;
							thisPlayer.basho_no += 4;
						}
						player[rnd].auto_flag = 1;

						dlgWait4Players.SetPlayersName(join_plno<0 && player[kijun_plno].IsRemote() && thisPlayer!=null);
						iface.put_scores();
						iface.InvalidateScreen();
					}
					player[rnd].player_info_enable = false;
					break;
				}
			}
			
			if((game_condition&1)!=0) {
				Synchronize();	// 終了
			}
		}

		// ********************************
		dlgWait4Players.dispose();
		dlgWait4Players = null;
		if((game_condition&1)==0) return false;
		
		// 自分が参戦した場合は基準プレイヤーを更新
		if(join_plno>=0) {
			// The dealer index is shifted by server_plno and kept in 0..3. For example, oya 3 with
			// server_plno 2 gives 1.
			ba.oya = (ba.oya+server_plno)%4;
			kijun_plno = join_plno;
			iface.put_scores();
			iface.InvalidateScreen();
		}
		
		// Seat positions are reassigned so that kijun_plno sits at position 0.
		for(i=0;i<4;i++) player[(i+kijun_plno)%4].basho_no = i;
		iface.SetMenuPlayerInfo();
		iface.SetMenuOpenMode();

		// The in-kyoku screen is used only when we joined mid-kyoku and no log replay is running.
		if( join_plno>=0 &&
			join_state==4 &&
			!netKyokuLogRepeatFlag ) {
				iface.SetScreenInKyoku();
		} else if(join_state==4) {
			for(i=0;i<4;i++) iface.puttehai(player[i],(player[i].IsLocalPlayer()));
		}
		return true;
	}

	////////////////////////////////////////////////////////////////////////////////////////////////////
	// 同期処理
	public int sync_msgs;
	public int netMessageCount;
	public boolean[] sync_check;

	public int[] player_join_flag;
	public int player_info_update_no;

	public boolean WaitSyncMessage(boolean wait_flag) {
		if(netIF==null) return true;
		if(netKyokuLogRepeatFlag) return true;

		byte[] buf = new byte[4096];
		int[] netID = new int[1];
		int[] msgSize = new int[1];
		int[] size = new int[1];
		
		if(wait_flag) {
			sync_msgs = 0;
			// Peers outside this group start as already synced, so only group members are waited
			// for.
			for(int i=1;i<netIF.maxPlayers;i++) sync_check[i] = (netIF.playerGroup[i]!=thisGroupNo);
		}

		if((game_condition&1)==0) return false;

		if(client_flag && sync_msgs!=0) return true;

		int i;
		for(i=1;i<netIF.maxPlayers;i++) {
			if( netIF.playerFlag[i]==0 || netIF.playerGroup[i]!=thisGroupNo || sync_check[i]) continue;
			break;
		}
		if(i==netIF.maxPlayers) return true;

		for(;;){
			if(netMessageCount==0){
				iface.PickMessage();
				if((game_condition&1)==0) return false;
				continue;
			}
			
			size[0] = 4096;
			if(!GetNetMessage(netID,msgSize,buf,size)) continue;
			if((game_condition&1)==0) return false;
			// A client finishes as soon as any check-end (1) message arrives.
			if(netID[0]>=0 && buf[0]==1 && client_flag) return true;
			for(i=1;i<netIF.maxPlayers;i++) {
				if( netIF.playerFlag[i]==0 ||
					netIF.playerGroup[i]!=thisGroupNo ||
					sync_check[i]) continue;
				break;
			}
			if(i==netIF.maxPlayers) return true;
		}
	}

	public boolean WaitAllClientDeleted() {
		if(netIF==null) return false;
		
		byte[] buf = new byte[4096];
		int[] netID = new int[1];
		int[] msgSize = new int[1];
		int[] size = new int[1];
		
		int i = remote_players;
		while(i>0){
			while(netMessageCount==0){
				if((game_condition&1)==0) return false;
				iface.PickMessage();
			}
			size[0] = 4096;
			if(!GetNetMessage(netID,msgSize,buf,size)) continue;
			// Each -3 event counts one remote player as gone. The wait ends after remote_players
			// such events.
			if(netID[0]==-3) i--; // Lost Session
		}
		return true;
	}

	// *****************************************************************************
	// プレイヤー情報アップデート
	// *****************************************************************************
	public int netID2plno(int netID) {
		int i;
		// Returns 4 when no remote seat has this netID.
		for(i=0;i<4;i++) if(player[i].IsRemote() && ((MJP_Remote)player[i]).netID==netID) break;
		return i;
	}
	
	public boolean player_join_set_flag;

	public boolean SetNewPlayer(int join_state,boolean sync_flag) {
		if(!player_join_set_flag) return true;
		player_join_set_flag = false;

		byte[] sbuf = new byte[4096];
		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		DataOutputStreamLE buf = new DataOutputStreamLE(stream);

		// Snapshot taken before flags change. Later broadcasts (11, 19, 22) go to every peer whose
		// flag was nonzero on entry, not only to new ones.
		int[] nf = new int[netIF.maxPlayers];
		for(int i=0;i<netIF.maxPlayers;i++) {
			nf[i] = player_join_flag[i];
			
			if(player_join_flag[i]!=1) continue;

			// パラメーター送信
			sbuf[0] = 18;
			sbuf[1] = (byte)join_state;
			sbuf[2] = (byte)player_info_update_no;
			netIF.Send(i,sbuf,3);

			try {
				stream.write(4); // ルール
				SaveRule(stream,rule);
				// Option bits: 1 nozoki_ok, 2 nozokichat_ok, 4 perfectSyncFlag.
				stream.write( (nozoki_ok?1:0)|
							(nozokichat_ok?2:0)|
							(perfectSyncFlag?4:0)
							);
				buf.writeShort(wait_time);
				buf.writeShort(limit_time);
				netIF.Send(i,stream.toByteArray(),stream.size());
			}catch (Exception e) {}
			
			for(int j=0;j<4;j++) {
				stream.reset();
				try {
					stream.write(13);
					stream.write(j);
					stream.write(0);
					
					if(player[j].auto_flag == 2) {
						buf.writeUTF16BE("");
					} else {
						buf.writeUTF16BE(player[j].name);
					}
					netIF.Send(i,stream.toByteArray(),stream.size());
				} catch (Exception e) {}
			}
		}

		for(int i=0;i<netIF.maxPlayers;i++) {
			if(nf[i]!=1) continue;
			player_join_flag[i] = netIF.AddPlayerToGroup(i,thisGroupNo) ? 2 : 0;
		}

		if(join_state==2) {
			stream.reset();
			stream.write(11);
			// Sends the first 8 bytes of the kyoku log, so the log must already hold at least 8
			// bytes when join_state is 2.
			stream.write(netKyokuLogOutput.toByteArray(),0,8);
			
			byte[] arr = stream.toByteArray();
			for(int j=0;j<netIF.maxPlayers;j++) {
				if(nf[j]==0) continue;
				netIF.Send(j,arr,9);
			}
		}
		
		if(join_state>=3) {
				// ゲーム状態送信
				stream.reset();
				try {
					stream.write(19); // 局の開始状態
					stream.write(ba.kyoku);
					stream.write(ba.honba);
					stream.write(ba.oya);
					for(int i=0;i<4;i++) stream.write(reach_bou_on_start_kyoku[i]);
					// Writes through buf, which shares stream, so the scores follow the single
					// bytes in order.
					for(int i=0;i<4;i++) buf.writeInt(score_on_start_kyoku[i]);
					byte[] arr = stream.toByteArray();
					int size = stream.size();
					for(int j=0;j<netIF.maxPlayers;j++) {
						if(nf[j]==0) continue;
						netIF.Send(j,arr,size);
					}
				}catch (Exception e) {}
		}
		
		if(join_state==4) {
			stream.reset();
			try {
				stream.write(22); // 局のログ
				// The length prefix is written before the log bytes into the same stream.
				buf.writeInt(netKyokuLogOutput.size());
				stream.write(netKyokuLogOutput.toByteArray());
				byte[] arr = stream.toByteArray();
				int size = stream.size();
				for(int j=0;j<netIF.maxPlayers;j++) {
					if(nf[j]==0) continue;
					netIF.Send(j,arr,size);
				}
			}catch (Exception e) {}
		}
		
		// 今回の参加者だけを同期の対象にする
		if(sync_flag && perfectSyncFlag) {
			for(int i=0;i<netIF.maxPlayers;i++) {
				// Only the peers just set up stay unchecked, so Synchronize waits for them alone.
				sync_check[i] = (nf[i]==0);
				player_join_flag[i] = 0;
			}
			Synchronize(false);
		}
		return true;
	}


	public boolean CheckLostPlayer(int join_state) {
		int i;
		for(i=0;i<4;i++) if(player[i].auto_flag != 0) break;
		if(i==4) return false;

		byte[] buf = new byte[256];
		// Starts from the first seat found with a nonzero auto_flag, marking each such seat 2 and
		// announcing it with message 21.
		for(buf[0] = 21;i<4;i++){
			// 接続が切れているプレイヤー
			if(player[i].auto_flag != 0) {
				buf[1] = (byte)i;
				netIF.Send(-1,buf,2);
				player[i].auto_flag = 2;
				player[i].player_info_enable = false;
			}
		}
		// プレイヤー名表示
		iface.put_scores();
		return true;
	}

	// *****************************************************************************
	// チャットメッセージ
	// *****************************************************************************
	public boolean SendChatMessage(int plno,String mesg) {
		int dest_plno;
		
		if(netIF!=null){
			ByteArrayOutputStream stream = new ByteArrayOutputStream();
			DataOutputStreamLE buf = new DataOutputStreamLE(stream);
			stream.write(14);
			stream.write(plno);
			try {
				buf.writeUTF16BE(mesg);
			} catch (Exception e) {
				return false;
			}
			netIF.Send(-1,stream.toByteArray());
		}
		
		dest_plno = plno - kijun_plno;
		// Player messages wrap into 0..3. Other senders (plno 4 and up) stay at 4 or above. For
		// example, plno 1 with kijun 3 gives 2, and plno 5 with kijun 3 gives 6.
		if( (plno<4 && dest_plno<0) || (plno>=4 && dest_plno<4) ) dest_plno += 4;

		iface.CreateFukidashi(dest_plno,mesg);
		if(plno<4) log.WritePlayerAction(player[plno],mesg); else log.WriteLine(mesg);
		if(dlgChatLog!=null) {
			if(plno<4) dlgChatLog.PutChatMessage(player[plno],mesg); else dlgChatLog.PutLine(mesg);
		}
		return true;
	}

	// *****************************************************************************
	public boolean Synchronize() {return Synchronize(true);}

    /**
     * Does nothing unless perfect sync is on. The server waits for check-end messages, and a
     * client sends one to the server.
     */
    public boolean Synchronize(boolean flag) {
		if(!perfectSyncFlag) return true;
		if(netIF==null) return false;
		if(netKyokuLogRepeatFlag) return true;

		if(server_flag) {
			WaitSyncMessage(flag); // 同期SYNC_ENDをまつ
		}else if(client_flag){
			byte[] buf = new byte[256];
			buf[0] = 1;
			netIF.Send(server_netid,buf,1);
		}
		return true;
	}

	/**
	 * True only if the rule is enabled, it is the all-last hand, and the dealer's score is not
	 * below any other player's. A tie still counts as top.
	 */
	public boolean check_topoya_agariend() {
		if(rule.topoya_agariend==0) return false;

		if(!ba.IsAllas()) return false;

		int oya_plno = ba.oya;
		int oya_score = player[oya_plno].score;
		if(	(oya_score<player[(oya_plno+1)%4].score) ||
			(oya_score<player[(oya_plno+2)%4].score) ||
			(oya_score<player[(oya_plno+3)%4].score) )
			return false;
		return true;
	}
}
