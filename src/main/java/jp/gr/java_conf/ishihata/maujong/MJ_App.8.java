package jp.gr.java_conf.ishihata.maujong;

import java.awt.Color;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Vector;
import javax.swing.JOptionPane;

import jp.gr.java_conf.ishihata.common.DataInputStreamLE;

public class MJ_App {
	public MJ_Interface iface = new MJ_Interface(this);

    public MJ_PlayerInfo thisPlayerInfo = new MJ_PlayerInfo();

	/******************* 接続管理用 *******************************/
	public int	this_req_player_info_no;
	public MJ_Player[] player = new MJ_Player[4];
	public MJ_Player thisPlayer;
	public Vector address_list = new Vector();//あらかじめ設定しておくアドレス一覧
	public boolean client_flag, server_flag; 
	public boolean auto_connect_flag;
	public NetIF netIF = null;
	public int	netMessageCount;//受信メッセージ数
	public int		server_netid;
	public int		server_plno;
	public int		thisGroupNo;
	public boolean	player_join_set_flag;
	public int[]	player_join_flag;
	public int wait_time, wait_time_local;
	public int limit_time, limit_time_local;
	public int remote_players;
	public boolean nozokichat_ok, nozokichat_ok_local;
	public boolean nozoki_ok, nozoki_ok_local;

	public int[] req_player_info_no;//サーバー用

	public int	state;
	public int netCondition;
	public int game_condition = 1;//bit0:OK

    public ByteArrayInputStreamEx netKyokuLogInput = null;
    public ByteArrayOutputStream netKyokuLogOutput = new ByteArrayOutputStream();
	public MJD_ChatLog dlgChatLog;
    public boolean netKyokuLogRepeatFlag;

	public int kijun_plno;

	public boolean no_wait_flag;
	public boolean perfectSyncFlag = false, perfectSyncFlag_local = false;
    public int player_info_update_no;
    public int tcpip_port;
    public int maxPlayers;
    public boolean[] sync_check;
	public RULE rule = new RULE();

    public MJ_Ba ba;
    
	/**
	 * Starts or joins a network session. With neither server nor client set it drops any NetIF,
	 * sets limit_time to -1 and succeeds. Returns false on a cancelled dialog, a failed network
	 * step or a cleared game_condition bit 0.
	 */
	public boolean SetSession(boolean game_flag){
		// The auto-connect request is used by this call only; it is cleared at once so later calls
		// connect normally.
		boolean auto_connect_flag_tmp = auto_connect_flag;
		auto_connect_flag = false;
		if(!server_flag && !client_flag){
			if(netIF != null)netIF.Cleanup();
			netIF = null;
			limit_time = -1;
			return true;
		}
		remote_players = 0;
		netMessageCount = 0;
		this_req_player_info_no = -1;
		for(int i=0;i<4;i++)
			if(player[i].IsRemote())remote_players ++;

		if(netIF == null)netIF = new NetIF();
		String	name = null;

		//NetIFの初期化
		if(!netIF.Initialize(iface.mainWnd, 4096, 1, iface.pick_message_obj, 1))
			return false;
		int[] nmg = new int[1], from = new int[1], size = new int[1];
		byte[] b4096 = new byte[4096];

		// A registered user with no usd file sends a null name, and the name the network assigns
		// is adopted below.
		if(thisPlayer!=null){
			if(thisPlayer.user_id!=0 && thisPlayer.getUsdFname()==null)
				name = null;
			else
				name = thisPlayer.player_info.name;
		}else{
			name = "server";
		}
		thisGroupNo = 0;

		//hosting info./////////////////////////////////////////////////////////////
		if(server_flag){
			MJD_SessionInfo dlgSessionInfo = new MJD_SessionInfo();
		    dlgSessionInfo.setKansenChatOK(nozokichat_ok_local);
		    dlgSessionInfo.setKansenOpenTehai(nozoki_ok_local);
		    dlgSessionInfo.setWaitTime(wait_time_local);
		    dlgSessionInfo.setLimitTime(limit_time_local);
		    dlgSessionInfo.setMaxPlayers(maxPlayers);
		    dlgSessionInfo.setPort(tcpip_port);
		    dlgSessionInfo.setPerfectSync(perfectSyncFlag_local);

		    if(!dlgSessionInfo.DoModal(iface.mainWnd)){
		        return false;
		    }else{
		    	// Accepted values go into both the live field and its _local copy; the _local
		    	// copies fill the dialog the next time.
		    	nozokichat_ok = nozokichat_ok_local = dlgSessionInfo.getKansenChatOK();
		        nozoki_ok = nozoki_ok_local = dlgSessionInfo.getKansenOpenTehai();
		        wait_time = wait_time_local = dlgSessionInfo.getWaitTime();
		        limit_time = limit_time_local = dlgSessionInfo.getLimitTime();
		        maxPlayers = dlgSessionInfo.getMaxPlayers();
		        tcpip_port = dlgSessionInfo.getPort();
		        perfectSyncFlag = perfectSyncFlag_local = dlgSessionInfo.getPerfectSync();
		    }
			
			if(!netIF.CreateSession(tcpip_port, maxPlayers)){
				JOptionPane.showMessageDialog(iface.mainWnd,
			    "セッションの作成に失敗しました。\n指定されたポートがすでに使用されている可能性があります。",
			    "セッションの作成", JOptionPane.OK_OPTION);
				return false;
			}

			if(!netIF.CreateGroup(0, "default group", null))
				return false;
			if(thisPlayer!= null){
				if(!netIF.CreateLocalPlayer(name))
					return false;
				if(!netIF.AddPlayerToGroup(0, thisGroupNo))
					return false;
			}
			server_plno = 0;
			// -1 marks a slot with no player-info request.
			req_player_info_no = new int[maxPlayers];
			for(int i=0;i<maxPlayers;i++)req_player_info_no[i] = -1;

		//client//////////////////////////////////////////////////////////////////

		}else{
			if(!netIF.ConnectSession(null, tcpip_port, address_list, auto_connect_flag_tmp))
				return false;

			if(!netIF.CreateLocalPlayer(name, auto_connect_flag_tmp))
				return false;
		}
		if(name==null){
			thisPlayerInfo.name = netIF.playerName[netIF.thisPlayerNo];
			thisPlayer.name = thisPlayerInfo.name;
		}

		player_join_flag = new int[netIF.maxPlayers];
		sync_check = new boolean[netIF.maxPlayers];
		state = 5;

		//////////////////////////////////////////////////////////////////////////

		if(dlgChatLog == null){
			dlgChatLog = new MJD_ChatLog(this);
			dlgChatLog.Create(iface.mainWnd, 0, 0);
		}
		if(!game_flag)
			return true;

		iface.clear_screen();
		iface.put_scores();
		// Local seats count as already named, so bit 4 is set once every remote seat's name has
		// arrived.
		boolean[] can_arrow=new boolean[4];
		for(int i=0;i<4;i++){
			can_arrow[i] = false;
			if(!player[i].IsRemote())
				can_arrow[i] = true;
		}
		if(server_flag){
			server_netid = 0;
			for(int i=0;i<netIF.maxPlayers;i++){
				player_join_flag[i] = 0;
				sync_check[i] = true;
			}
			player_join_set_flag = false;
			WaitFor4Players(1);
		}else{
			int mesy = 20;
			int mesx =220;
			if(!iface.small_size_flag){
				mesy = 100;
				mesx = 300;
			}
			iface.put_text(mesx-120-16, mesy,
                    "セッション情報を取得しています....", Color.magenta, Color.blue);
			iface.InvalidateScreen();

			int p_info_flag = 0;
			server_plno = 0;
			server_netid = 0;
			// Asks the server for session information.
			b4096[0] = (byte)0x0f;
			netIF.Send(server_netid, b4096, 1);
			ByteArrayInputStream baIS = new ByteArrayInputStream(b4096);
			DataInputStreamLE dis = new DataInputStreamLE(baIS);
			for(;;){
				// Which replies are needed depends on netCondition. Bits are 1 condition, 2 rule,
				// 4 all names, 8 own leave, 16 table data or 8-byte log, 32 round log. So 1 needs
				// 0x0f, 2 or 3 need 0x1f and 4 needs 0x3f.
				if(p_info_flag == 0x0f && netCondition==1
                        || (p_info_flag == 0x1f && (netCondition==3 || netCondition==2))
                        || (p_info_flag == 0x3f && netCondition==4))
					break;
				if((game_condition&1) == 0)//対局失敗の場合
					return false;

				// メッセージが届くまで待つ
				while(netMessageCount == 0){
					iface.PickMessage();
					if((game_condition&1) == 0)//対局失敗の場合
						return false;
				}
				// Restores the full buffer capacity before every receive.
				size[0] = 4096;
				if(!GetNetMessage(nmg, from, b4096, size))
					continue;

				if((game_condition&1) == 0)//対局失敗の場合
					return false;
				// The same buffer is reused, so reading restarts from byte 0 for each message.
				baIS.reset();
				// Negative numbers are system messages. Only a leave notice carrying this player's
				// number counts.
				if(nmg[0] < 0){
					switch(nmg[0]){
					  case -4:
						try {
							if(dis.readShort() == netIF.thisPlayerNo)//自分が離脱した場合
								p_info_flag |= 8;
						} catch (Exception e) {
						}
						break;
				  	  case -1:
				  	  case -2:
					  case -3:
					  case -5:
					  case -6:
					  default:
						continue;
					}
					continue;
				}
				// The first byte is the message type.
				switch(baIS.read()){
				  case 4://ルールの更新(サーバー）
					if(!LoadRule(baIS, rule))continue;
					{
						int opn = baIS.read();
						nozoki_ok = (opn&0x01)!=0;
						nozokichat_ok = (opn&0x02)!=0;
						perfectSyncFlag = (opn&0x04)!=0;
						try {
							wait_time = dis.readShort();
							limit_time = dis.readShort();
							p_info_flag |= 0x02;//rule_flag
						} catch (Exception e) {
						}
					}
					break;
				  case 22://局ログの受信
					{
						p_info_flag |= 32;
						int sz;
						try {
							sz = dis.readInt();
						} catch (Exception e) {
							continue;
						}
						// The payload starts after the type byte and the 4-byte size, so it can
						// hold at most 4096 - 5 = 4091 bytes.
						if(sz < 0 || sz > b4096.length - 5)
							continue;
						netKyokuLogOutput = new ByteArrayOutputStream();
						netKyokuLogOutput.write(b4096, 5, sz);
	                    netKyokuLogInput = new ByteArrayInputStreamEx(netKyokuLogOutput.toByteArray());
	                    netKyokuLogRepeatFlag = true;
	                    no_wait_flag = true;
	                    iface.SetMenuOpenMode(0);
					}
					break;
				  case 19://場のデータ
					p_info_flag |= 16;//ba_flag
					ba.kyoku = baIS.read();
					ba.honba = baIS.read();
					ba.oya = baIS.read();
					ba.reach_bou = 0;
					try{
						for(int i=0;i<4;i++){
							ba.reach_bou_player[i] = baIS.read();
						}
						for(int i=0;i<4;i++){
							ba.reach_bou += ba.reach_bou_player[i];
							player[i].score = dis.readInt();
							player[i].player_no = i;
						}
                    }catch(Exception e){
                    }
					break;
				  case 13://プレーヤーネームの更新
					{
						int plno = baIS.read();
						// A seat number outside 0..3 is ignored.
						if(plno < 0 || plno >= can_arrow.length)
							continue;
						can_arrow[plno] = true;
						boolean all_can = true;
						for(int i2=0;i2<4;i2++)
							if(!can_arrow[i2]){
								all_can = false;
								break;
							}
						if(all_can){
							p_info_flag |= 4;//p_info_flag
						}
						// Skips one byte that sits ahead of the name.
						baIS.skip(1);
						try {
							String newName = dis.readUTF16BE();
							if(newName.length() > 0){
								// Names are applied only to remote seats; local seats keep their
								// own.
								if(player[plno].IsRemote()){
									player[plno].name = newName;
									player[plno].player_info.NewPlayer(player[plno].name);
									player[plno].auto_flag = 0;
								}
								iface.put_scores();
								iface.InvalidateScreen();
							}
						} catch (Exception e) {
						}
					}
					break;
				  case 18://netConditionの更新
					netCondition = baIS.read();
					player_info_update_no = baIS.read();
					p_info_flag |= 1;//p_info_update_flag to 1.
					break;
				  case 11://受信した8バイトを局ログ入力にする
					{
						p_info_flag |= 0x10;
						byte[] log = new byte[8];
						for(int i=0;i<8;i++)
							log[i] = b4096[i+1];
						netKyokuLogInput = new ByteArrayInputStreamEx(log);
					}
					break;
				  default:
					continue;
				}
			}
			// In perfect-sync mode the client sends a single byte 1 back to the server.
			if(perfectSyncFlag){
				byte[] b = new byte[1];
				b[0] = (byte)1;
				netIF.Send(server_netid, b, 1);
			}
			iface.clear_screen();
			iface.put_scores();
			for(int i=0;i<4;i++){
				// Seat positions are counted from kijun_plno. With kijun_plno 1, player 1 gets
				// basho 0, player 2 gets 1 and player 0 gets 3.
				int j = (i + kijun_plno) % 4;
				player[j].basho_no = i;
			}
			// Condition 1 waits for the players, then netCondition is reset to 0.
			if(netCondition == 1){
				WaitFor4Players(0);
				netCondition = 0;
			}
		}
		return true;
	}
}
