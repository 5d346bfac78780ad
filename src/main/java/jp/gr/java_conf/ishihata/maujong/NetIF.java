/*
 * Implements a small TCP session layer for a multiplayer game. One process hosts with
 * CreateSession, and a ListenThread gives each accepted connection a player slot from 1 upward;
 * clients join with ConnectSession followed by CreateLocalPlayer. Each message on the wire is a
 * frame of a two-byte length, a one-byte NFSYS code and a payload, written whole by StoreWriteBuf
 * or StoreWriteBufUserData and parsed by one SocketInputThread per socket. Those reader threads
 * update the shared player, group and socket tables under semaphore and turn what they receive
 * into byte arrays on the userMSG queue, which the application drains with Receive after being
 * woken through triggerMessage. Initialize must run first, and the host keeps its own player in
 * slot 0, which has no socket.
 */
package jp.gr.java_conf.ishihata.maujong;

import java.awt.Frame;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Vector;

import javax.swing.JOptionPane;

import jp.gr.java_conf.ishihata.common.DataInputStreamLE;
import jp.gr.java_conf.ishihata.common.DataOutputStreamLE;

public class NetIF {
	/**
	 * Negative values used as the leading "from" short of messages this class queues itself, so
	 * Receive callers can tell session events apart from user data, whose leading short is a
	 * sender player number of 0 or more.
	 */
	public static final int NETIF_UNKNOWN				= -999;
	public static final int NETIF_SESSIONLOST			= -1;
	public static final int NETIF_CREATEPLAYER			= -2;
	public static final int NETIF_DELETEPLAYER			= -3;
	public static final int NETIF_ADDPLAYERTOGROUP		= -4;
	public static final int NETIF_DELETEPLAYERFROMGROUP	= -5;
	public static final int NETIF_CREATEGROUP			= -6;
	public static final int NETIF_DELETEGROUP			= -7;

	/**
	 * Values of the one-byte code in each wire frame: 0 to 2 carry user data, 3 to 8 carry session
	 * control.
	 */
	public static final int NFSYS_USERDATA				= 0;
	public static final int NFSYS_ALLUSERDATA			= 1;
	public static final int NFSYS_GROUPUSERDATA			= 2;

	public static final int NFSYS_INIT					= 3;
	public static final int NFSYS_NEWPLAYER				= 4;
	public static final int NFSYS_DELETEPLAYER			= 5;
	public static final int NFSYS_NEWGROUP				= 6;
	public static final int NFSYS_DELETEGROUP			= 7;
	public static final int NFSYS_PLAYER2GROUP			= 8;

	public boolean			isClosing;
	/**
	 * Protocol identifier the host writes at the start of each NFSYS_INIT reply; a client whose
	 * own prID differs refuses the session.
	 */
	public int				prID;
	/**
	 * Slot of the local player, or -1 when none is registered; on the host CreateLocalPlayer sets
	 * it to 0, on a client it comes from the NFSYS_INIT reply.
	 */
	public int				thisPlayerNo;

	/**
	 * Set true by CreateSession and false by ConnectSession; it selects the host or client paths
	 * in Send, CreateLocalPlayer and the reader thread.
	 */
	public boolean			server_flag;
	/**
	 * Host-side table of client sockets indexed by player slot; ListenThread never fills slot 0,
	 * which belongs to the host's own player, so sends to it fail quietly in StoreWriteBuf.
	 */
	public Socket[]			remoteSocket;
	public Socket			localSocket;
	public ServerSocket		listenSocket;
	/**
	 * Nonzero marks a registered player slot; playerName and playerGroup at the same index
	 * describe that player, and playerGroup holds -1 for no group.
	 */
	public int[]			playerFlag;

	public String[]			playerName;
	public int[]			playerGroup;
	/**
	 * Nonzero marks a group number in use, indexed 0 to maxGroups-1; allocated by Initialize only
	 * when maxGroups is positive.
	 */
	public int[]			groupFlag;

	public String			lastPlayerFormalName;
	public String			lastPlayerFriendlyName;
	public int				lastPlayerNo;
	public int				maxMsgLen;
	public int				maxPlayers;
	public int				maxGroups;

	/**
	 * Name a joining client sent with NFSYS_NEWPLAYER, held until the NFSYS_INIT reply tells which
	 * slot it belongs in.
	 */
	public String tempName = null;
	/**
	 * Remembered by CreateLocalPlayer so a later call with lastname true can rejoin under the same
	 * name.
	 */
	private String last_used_name = null;

	/**
	 * Queue of byte arrays for the application, each beginning with a two-byte "from" value;
	 * guarded by its own monitor rather than by semaphore.
	 */
	public Vector			userMSG;

	public Frame			hwndParent;
	private Thread			thLocalSocketInput	= null;
	private Thread			thListen			= null;
	private Thread[]		thRemoteSocketInput	= null;
	/**
	 * Notified by AddUserMSG after each queued message, letting a consumer thread wait on it
	 * instead of polling getRecvMessages.
	 */
	private Object			triggerMessage		= null;
	/**
	 * Lock for the player, group and remote socket tables, shared between the application thread,
	 * the listen thread and every reader thread.
	 */
	private Object			semaphore			= new Object();
	/**
	 * Non-null only while a client waits in CreateLocalPlayer for its NFSYS_INIT reply; the reader
	 * thread closes it on success, and OnClose treats a connection lost in this state as a
	 * refusal.
	 */
	public NetIFDWaitForConnect dlgConnect		= null;

	public NetIF() {
		remoteSocket	= null;
		localSocket		= null;
		listenSocket	= null;
		playerFlag		= null;
		playerName		= null;
		thisPlayerNo	= -1;
		groupFlag		= null;
		playerGroup		= null;
		isClosing		= false;
	}

	/**
	 * Cleanup runs before the queue and group table are allocated, because it nulls userMSG and
	 * groupFlag. Example: maxGroups 4 gives groupFlag of four zeros, while 0 leaves groupFlag null
	 * and CreateGroup and DestroyGroup then reject every group number.
	 */
	public boolean Initialize(Frame hwndParent, int maxMsgLen, int prID, Object triggerMessage, int maxGroups) {
		this.prID = prID;
		Cleanup();
		this.hwndParent = hwndParent;
		userMSG = new Vector();
		this.triggerMessage = triggerMessage;
		this.maxMsgLen = maxMsgLen;
		this.maxGroups = maxGroups;
		if(this.maxGroups > 0) {
			groupFlag = new int[this.maxGroups];
			for(int i=0; i<this.maxGroups; i++) groupFlag[i] = 0;
			return true;
		}
		return true;
	}

	////////////////////////////////////////////////////////////////
	// 接続要求をリッスンするスレッド
	static class ListenThread extends Thread {
		private final NetIF netIf;
		ListenThread(NetIF nif) {
			this.netIf = nif;
		}

		/**
		 * Accepts connections until listenSocket is closed, which makes accept throw and ends the
		 * loop; CloseSession relies on that to stop this thread.
		 */
		public void run() {
			while(true) {
				Socket sock;
				try {
					sock = netIf.listenSocket.accept();
				} catch(Exception e) {
					System.out.println("Listen socket thread was terminated.");
					break;
				}
				if(netIf.remoteSocket == null) {
					System.out.println("remoteSocket is null!");
				}

				// 空きスロット探し
				int s_no=1;
				// The slot scan and the claim happen under one lock, so they do not interleave
				// with reader threads clearing entries in OnClose; a slot counts as free when its
				// socket entry is null.
				synchronized(netIf.semaphore) {
					for(; s_no<netIf.maxPlayers; s_no++) {
						if(netIf.remoteSocket[s_no] == null) break;
					}
					// 満杯ならCloseする
					if(s_no < netIf.maxPlayers) {
						netIf.remoteSocket[s_no] = sock;
						netIf.thRemoteSocketInput[s_no] = new SocketInputThread(netIf, sock, s_no);
						netIf.thRemoteSocketInput[s_no].start();
					}
				}
				// No free slot: closing the socket makes the client's reader see end of stream,
				// which its OnClose reports as a refusal while it still waits. Example: maxPlayers
				// 4 allows clients in slots 1 to 3; a fourth client finds s_no equal to 4 and is
				// closed.
				if(s_no == netIf.maxPlayers) {
					try {
						sock.close();
					} catch(Exception e) {
					}
				}
			}
		}
	}

	////////////////////////////////////////////////////////////////
	// セッションの作成
	public boolean CreateSession(int port, int maxPlayers) {
		// Port 0 asks the user through a dialog; if the listening socket cannot be opened, false
		// is returned before any player table is built.
		if(port==0){
			NetIFDSessionInfo dlg = new NetIFDSessionInfo();
			if(!dlg.DoModal(hwndParent, port)) return false;
			port = dlg.getPort();
		}
		try {
			listenSocket = new ServerSocket(port);
		} catch(Exception e) {
			return false;
		}
		// Every per-slot table is sized to maxPlayers, which counts the host's own slot 0.
		this.maxPlayers = maxPlayers;
		remoteSocket = new Socket[this.maxPlayers];
		thRemoteSocketInput = new Thread[this.maxPlayers];
		for(int i=0; i<this.maxPlayers; i++) {
			remoteSocket[i] = null;
			thRemoteSocketInput[i] = null;
		}
		server_flag = true;
		playerFlag = new int[this.maxPlayers];
		playerName = new String[this.maxPlayers];
		playerGroup = new int[this.maxPlayers];
		for(int i=0; i<this.maxPlayers; i++) {
			playerFlag[i] = 0;
			playerGroup[i] = -1;
			playerName[i] = null;
		}

		// Listenスレッドの作成
		thListen = new ListenThread(this);
		// Started last, after the tables exist, because accepted connections are placed straight
		// into remoteSocket and thRemoteSocketInput.
		thListen.start();
		return true;
	}

	////////////////////////////////////////////////////////////////
	// クリーンアップ
	public void Cleanup() {
		// CloseSession runs first so a live session's player is announced as gone and its threads
		// stop before the tables they use are dropped.
		CloseSession();

		playerFlag = null;
		playerGroup = null;
		groupFlag = null;
		playerName = null;
		remoteSocket = null;
		userMSG = null;

		lastPlayerNo = 0;
		lastPlayerFriendlyName = "";
		lastPlayerFormalName = "";
		thisPlayerNo = -1;
	}

	////////////////////////////////////////////////////////////////
	// ローカルプレイヤを生成する
	public boolean CreateLocalPlayer(String playerName) {
		return CreateLocalPlayer(playerName, false);
	}
	/**
	 * With lastname true the argument is replaced by the remembered name; a null name opens a
	 * dialog, and cancelling it returns false with nothing changed.
	 */
	public boolean CreateLocalPlayer(String playerName, boolean lastname) {
		if(lastname) {
			playerName = this.last_used_name;
		}
		if(playerName==null){
			NetIFDPlayerInfo dlg = new NetIFDPlayerInfo();
			if(!dlg.DoModal(hwndParent)) return false;
			playerName = dlg.getName();
		}
		this.last_used_name = playerName;
		// The host registers itself in slot 0 directly; a client must ask the host and learn its
		// slot from the reply.
		if(server_flag) { // サーバー
			this.playerName[0] = playerName;
			this.playerFlag[0] = 1;
			thisPlayerNo = 0;
		} else { // クライアント
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStreamLE dos = new DataOutputStreamLE(baos);
			try {
				// Placeholder short; the host discards these two bytes and puts the client's slot
				// number in their place when it announces the newcomer.
				dos.writeShort(0);
				dos.writeUTF16BE(playerName);
			} catch	(Exception e){
			}
			// サーバーから返事が来るまでブロック
			dlgConnect = new NetIFDWaitForConnect();
			// The wait dialog and tempName are set before sending, because the reply is handled on
			// the reader thread and may arrive before DoModal is reached; the NFSYS_INIT handler
			// closes the dialog with true.
			tempName = playerName;
			// サーバに接続情報を送る
			this.StoreWriteBuf(localSocket, NFSYS_NEWPLAYER, baos.toByteArray());
			SendPKbuf(localSocket);
			// サーバーからの返事を待つ
			if(!dlgConnect.DoModal(hwndParent)) {
				dlgConnect = null;
				Cleanup();
				return false; // エラー
			}
			dlgConnect = null;
			// 初期化も完了、無事帰還
		}
		return true;
	}

	////////////////////////////////////////////////////////////////
	// グループを作成する
	public boolean CreateGroup(int groupNo, String formalname, String friendlyname) {
		// Sets the local flag and sends NFSYS_NEWGROUP to every registered slot; no
		// NETIF_CREATEGROUP message is queued here, unlike when that frame is received. formalname
		// and friendlyname are not used.
		if(groupNo<0 || groupNo>=maxGroups) return false;

		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStreamLE dos = new DataOutputStreamLE(baos);
		try {
			dos.writeShort(groupNo);
		} catch	(Exception e){
		}

		groupFlag[groupNo] = 1;

		// サーバーも返事は待たない
		for(int p=0; p<maxPlayers; p++) {
			if(playerFlag[p]==0)continue;
			StoreWriteBuf(remoteSocket[p], NFSYS_NEWGROUP, baos.toByteArray());
			SendPKbuf(remoteSocket[p]);
		}
		return true;
	}

	////////////////////////////////////////////////////////////////
	// ローカルプレイヤを破棄する
	public boolean DestroyLocalPlayer() {
		// Returns false when no local player is registered, so CloseSession can call it in every
		// state.
		if(playerFlag==null) return false;
		if(thisPlayerNo < 0 || thisPlayerNo >= maxPlayers) return false;
		if(playerFlag[thisPlayerNo] == 0) return false;

		// Client side: the reader thread is stopped and the connection closed; the host learns of
		// the departure when its reader for this slot sees the socket close.
		if(localSocket!=null) {
			thLocalSocketInput.interrupt();
			try {
				thLocalSocketInput.join(1000);
			} catch(Exception e) {
			}

			thLocalSocketInput = null;

			try {
				localSocket.close();
			} catch(Exception e) {
			}
		}

		// 全プレイヤに接続終了を伝える
		if(server_flag && thisPlayerNo == 0) {
			SendDeletePlayer(0);
		}
		playerFlag[thisPlayerNo] = 0;
		thisPlayerNo = -1;
		return true;
	}

	////////////////////////////////////////////////////////////////
	// グループを削除する
	public boolean DestroyGroup(int groupNo) {
		if(groupNo<0 || groupNo>=maxGroups) return false;
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStreamLE dos = new DataOutputStreamLE(baos);
		try {
			dos.writeShort(groupNo);
		} catch	(Exception e){
		}

		byte[] buf = baos.toByteArray();

		// A group that is already free returns true without any message; otherwise its members
		// drop to -1 and every registered slot is sent NFSYS_DELETEGROUP, all while holding the
		// lock.
		synchronized(semaphore) {
			if(groupFlag[groupNo]==0) return true;

			groupFlag[groupNo] = 0;

			// サーバーも返事は待たない
			for(int p=0; p<maxPlayers; p++) {
				if(playerFlag[p]==0) continue;
				if(playerGroup[p] == groupNo) playerGroup[p] = -1;
				StoreWriteBuf(remoteSocket[p], NFSYS_DELETEGROUP, buf);
				SendPKbuf(remoteSocket[p]);
			}
		}
		return true;
	}

	////////////////////////////////////////////////////////////////
	// セッションの終了
	public boolean CloseSession() {
		// The departure is announced first, while sockets are still open; each socket is then
		// closed before joining the thread that reads it, since closing makes its blocked read
		// fail. Each join waits at most one second and the method goes on regardless.
		DestroyLocalPlayer();

		if(localSocket!=null) {
			try {
				localSocket.close();
			} catch(Exception e) {
			}
		}
		if(thLocalSocketInput != null) {
			try {
				thLocalSocketInput.join(1000);
			} catch(Exception e) {
			}
			thLocalSocketInput = null;
		}
		localSocket = null;
		// Closing the listening socket makes accept throw, which ends ListenThread.
		if(listenSocket!=null) {
			try {
				listenSocket.close();
			} catch(Exception e) {
			}
		}
		if(thListen!= null) {
			try {
				thListen.join(1000);
			} catch(Exception e) {
			}
			thListen = null;
		}
		listenSocket = null;
		// Closing client sockets ends their reader threads, whose OnClose clears the slot and
		// sends the removal to the remaining players.
		if(remoteSocket != null) {
			for(int i=0; i<maxPlayers; i++) {
				if(remoteSocket[i] != null) {
					try {
						remoteSocket[i].close();
					} catch(Exception e) {
					}
				}
			}
		}
		if(thRemoteSocketInput != null) {
			for(int i=0; i<maxPlayers; i++) {
				if(thRemoteSocketInput[i] != null) {
					try {
						thRemoteSocketInput[i].join(1000);
					} catch(Exception e) {
					}
					thRemoteSocketInput[i] = null;
				}
			}
		}
		if(remoteSocket != null) {
			for(int i=0; i<maxPlayers; i++) {
				remoteSocket[i] = null;
			}
			remoteSocket = null;
		}
		return true;
	}


	////////////////////////////////////////////////////////////////
	// ソケットデータを受信するスレッド
	static class SocketInputThread extends Thread {
		/**
		 * One reader per socket: on the host one per accepted client, with s_no its slot; on a
		 * client one for the link to the host, with s_no 0. It parses frames, hands each to
		 * OnReadSub, and runs OnClose when the stream ends or a header is malformed.
		 */
		private Socket sock;
		private int s_no;
		private final NetIF netIf;

		public SocketInputThread(NetIF nif, Socket s, int no) {
			this.netIf = nif;
			sock = s;
			s_no = no;
		}

		public void run() {

			InputStream in;
			try {
				in = sock.getInputStream();
			} catch(Exception e) {
				return;
			}
			// Frame header: two length bytes read into _len, then the code byte; the length counts
			// the code byte plus payload. Example: length 5 and code 8 are followed by a 4-byte
			// payload.
			byte[] _len = new byte[2];
			ByteArrayInputStream bais = new ByteArrayInputStream(_len);
			DataInputStreamLE dis = new DataInputStreamLE(bais);
			while(true) {
				int len = 0;
				int code;
				try {
					// read may return fewer bytes than asked, so header and payload are both read
					// in loops; -1 means end of stream and ends the thread.
					do {
						int l = in.read(_len, len, 2 - len);
						if(l < 0) throw new Exception();

						len += l;
					} while(len < 2);
					code = in.read();
				} catch(Exception e) {
					break;
				}
				if(code < 0) break;
				// Rewinds the stream over _len so the same small reader decodes each new header.
				bais.reset();

				try {
					len = dis.readShort() - 1;
				} catch(Exception e) {
					break;
				}
				// A length field of 0 gives -1 here and ends the connection; a length of 1 gives
				// an empty payload.
				if(len < 0) break;

				byte[] _data = new byte[len];
				int offset = 0;
				try {
					do {
						int l = in.read(_data, offset, len - offset);
						if(l < 0) throw new Exception();

						offset += l;
					} while(offset < len);
				} catch(Exception e) {
					break;
				}
				OnReadSub(code, _data);
			}
			OnClose();
			System.out.println("SocketInputThread was terminated.");
		}

		/**
		 * Dispatches one frame by code, updating shared tables and queuing application messages; a
		 * malformed payload only ends the current frame through break, not the connection.
		 */
		void OnReadSub(int code, byte[] _data) {
			int s_no = this.s_no;
			int len = _data.length;
			int npl = 0;

			ByteArrayInputStream bais = new ByteArrayInputStream(_data);
			DataInputStreamLE dis = new DataInputStreamLE(bais);

			switch(code) {
				case NFSYS_USERDATA:
				case NFSYS_ALLUSERDATA:
				case NFSYS_GROUPUSERDATA:
					// 不正コード
					if(len > 2 + netIf.maxMsgLen) break;

					// Only the host relays: broadcast and group frames are sent on as plain
					// NFSYS_USERDATA to the other registered players, keeping the original sender
					// number in the payload; slot 0 has no socket, so the host's own copy comes
					// from the queue below.
					if(netIf.server_flag) {
						if(code == NFSYS_ALLUSERDATA){
							// 送り主以外に送信
							for(int p=0; p<netIf.maxPlayers; p++) {
								if(netIf.playerFlag[p] == 0) continue;
								if(p == s_no)                continue; // 送り主は除く
								netIf.StoreWriteBuf(netIf.remoteSocket[p], NFSYS_USERDATA, _data, len);
								netIf.SendPKbuf(netIf.remoteSocket[p]);
							}
						}else if(code == NFSYS_GROUPUSERDATA){
							// 送り主以外に送信
							for(int p=0; p<netIf.maxPlayers; p++) {
								if(netIf.playerFlag[p]   == 0) continue;
								// Groups are compared by number, so a sender in group -1 reaches
								// every other ungrouped player.
								if(netIf.playerGroup[p] != netIf.playerGroup[s_no]) continue; // 送り主グループ以外
								if(p == s_no)                   continue; // 送り主は除く
								netIf.StoreWriteBuf(netIf.remoteSocket[p], NFSYS_USERDATA, _data, len);
								netIf.SendPKbuf(netIf.remoteSocket[p]);
							}
						}
					}
					// Every user data frame, relayed or not, is also queued for the local
					// application.
					netIf.AddUserMSG(_data, len);
					break;

				case NFSYS_INIT:
					// 以下サーバーからクライアントだけ
					int magicnum = 0;
					try {
						// Payload: prID as an int, maxPlayers, the count of listed players, this
						// client's slot, then slot, group and name for each listed player, then a
						// group count and the group numbers.
						magicnum = dis.readInt();
					} catch(Exception e) {
						break;
					}
					// On a mismatch dlgConnect is left open, so this frame does not end the
					// client's wait.
					if(magicnum != netIf.prID){
						JOptionPane.showMessageDialog(netIf.hwndParent,"サーバとバージョンが異なります。\n接続できません。","Connection error",JOptionPane.ERROR_MESSAGE);
						break;
					}

					try {
						netIf.maxPlayers = dis.readShort();
					} catch(Exception e) {
						break;
					}

					// The client takes the table size from the host and rebuilds its tables;
					// groupFlag keeps the size chosen in Initialize.
					netIf.playerFlag = new int[netIf.maxPlayers];
					netIf.playerName = new String[netIf.maxPlayers];
					netIf.playerGroup = new int[netIf.maxPlayers];
					for(int p=0; p<netIf.maxPlayers; p++) {
						netIf.playerFlag[p] = 0;
						netIf.playerGroup[p] = -1;
						netIf.playerName[p] = null;
					}
					int _allplayer = 0;
					try {
						_allplayer = dis.readShort();
						netIf.thisPlayerNo = dis.readShort();
					} catch(Exception e) {
						break;
					}
					// The slot from the host marks the local player registered under the name held
					// in tempName; an out-of-range slot leaves no local player.
					if(netIf.thisPlayerNo >= 0 && netIf.thisPlayerNo < netIf.maxPlayers){
						if(netIf.tempName != null) {
							netIf.playerName[netIf.thisPlayerNo] = netIf.tempName;
							netIf.tempName = null;
						}
						netIf.playerFlag[netIf.thisPlayerNo] = 1;
					}else{
						netIf.thisPlayerNo = -1;
					}

					// データ展開
					try {
						for(int pl = _allplayer; pl > 0; pl--) {
							npl = dis.readShort();
							if(npl < 0 || npl >= netIf.maxPlayers) continue;
							netIf.playerGroup[npl] = dis.readShort();
							netIf.playerName [npl] = dis.readUTF16BE();
							netIf.playerFlag [npl] = 1;
						}
						for(int pl = dis.readShort(); pl > 0; pl--) {
							npl = dis.readShort();
							if(npl < 0 || npl >= netIf.maxGroups) continue;
							netIf.groupFlag[npl] = 1;
						}
					} catch(Exception e){// エラー
						System.out.println(e);
						break;
					}

					// 接続待機を解除する
					netIf.dlgConnect.close(true);
					break;

				case NFSYS_NEWPLAYER:
					// Host path: the client's slot is this socket's slot. It replies with
					// NFSYS_INIT, announces the newcomer to players already registered, and then
					// registers it; the name read below serves both the host and client paths.
					synchronized(netIf.semaphore) {
						if(netIf.server_flag) {
							int _planum = 0;
							int _allgroup = 0;
							// 送り主のソケットのスロット
							int p=s_no;
							// 登録済みなら何もしない
							if(netIf.playerFlag[p] != 0) break;
							npl = p;
							// 人数をカウント
							for(int k=0; k<netIf.maxPlayers; k++) {
								if(netIf.playerFlag[k] == 0)continue; // スキップ
								_planum++;
							}
							for(int k=0; k<netIf.maxGroups; k++) {
								if(netIf.groupFlag[k] == 0) continue; // スキップ
								_allgroup++;
							}

							ByteArrayOutputStream baos = new ByteArrayOutputStream();
							DataOutputStreamLE dos = new DataOutputStreamLE(baos);
							try {
								dos.writeInt(netIf.prID);
								dos.writeShort(netIf.maxPlayers);
								dos.writeShort(_planum);
								// The client's own slot; the player list excludes it because its
								// flag is still 0.
								dos.writeShort(p);

								// データ展開
								for(int k=0; k<netIf.maxPlayers; k++) {
									if(netIf.playerFlag[k] == 0) continue; // スキップ
									dos.writeShort(k);
									dos.writeShort(netIf.playerGroup[k]);
									if(netIf.playerName[k] != null) {
										dos.writeUTF16BE(netIf.playerName[k]);
									} else {
										dos.writeUTF16BE("");
									}
								}
								dos.writeShort(_allgroup);
								for(int k=0; k<netIf.maxGroups; k++) {
									if(netIf.groupFlag[k] == 0) continue; // スキップ
									dos.writeShort(k);
								}
								netIf.StoreWriteBuf(netIf.remoteSocket[p], NFSYS_INIT, baos.toByteArray());
								netIf.SendPKbuf(netIf.remoteSocket[p]);

								// 新プレイヤーの情報を各プレイヤに通知
								baos.reset();
								// The announcement replaces the client's two placeholder bytes
								// with its slot and keeps the name bytes, so its length equals the
								// received length len.
								dos.writeShort(p);
								baos.write(_data, 2, len - 2);
								byte[] buf = baos.toByteArray();
								// Sent before the newcomer is flagged, so it is not told about
								// itself; slot 0 has no socket and StoreWriteBuf skips it.
								for(int k=0; k<netIf.maxPlayers; k++) {
									if(netIf.playerFlag[k] == 0) continue; // スキップ

									netIf.StoreWriteBuf(netIf.remoteSocket[k], NFSYS_NEWPLAYER, buf, len);
									netIf.SendPKbuf(netIf.remoteSocket[k]);
								}
								// Moves dis past the placeholder so the name read below starts at
								// the right byte.
								bais.skip(2);
							} catch(Exception e){// エラー
								break;
							}
						} else {
							// Client path: the host's announcement carries the new player's slot
							// followed by the name.
							try {
								// プレイヤのIDを取り出す
								npl = dis.readShort();
							} catch(Exception e) {
								break;
							}
						}
					}
					if(npl < 0 || npl >= netIf.maxPlayers) break;
					synchronized(netIf.semaphore) {
						// 名前改ざんしてなきゃいいけど
						try {
							// A name that fails to decode becomes empty, but the player is still
							// registered.
							netIf.playerName[npl] = dis.readUTF16BE();
						} catch(Exception e) {
							netIf.playerName[npl] = "";
						}
						netIf.playerFlag[npl] = 1;
						netIf.playerGroup[npl] = -1;
					}

					// プレイヤ作成メッセージを作る
					ByteArrayOutputStream baos = new ByteArrayOutputStream();
					DataOutputStreamLE dos = new DataOutputStreamLE(baos);
					try {
						dos.writeShort(NETIF_CREATEPLAYER);
						dos.writeShort(npl);
					} catch(Exception e){
						break;
					}

					// ユーザキューに追加する
					netIf.AddUserMSG(baos.toByteArray(), 4);
					break;

				case NFSYS_DELETEPLAYER:
					// 削除IDを取り出す
					npl = 0;

					int gpl = 0;
					try {
						// The payload is the departing slot. A player that had a group yields two
						// queued messages, removal from the group (6 bytes) and then deletion (4
						// bytes).
						npl = dis.readShort();
					} catch(Exception e) {
						break;
					}
					if(npl < 0 || npl >= netIf.maxPlayers) break;
					synchronized(netIf.semaphore) {
						netIf.playerFlag[npl] = 0;
						gpl = netIf.playerGroup[npl];
						netIf.playerGroup[npl] = -1;
					}

					// プレイヤ削除情報をユーザキューに追加
					baos = new ByteArrayOutputStream();
					dos = new DataOutputStreamLE(baos);
					try {
						if(gpl >= 0){ // グループ所属が存在する
							dos.writeShort(NETIF_DELETEPLAYERFROMGROUP);
							dos.writeShort(npl);
							dos.writeShort(gpl);
							netIf.AddUserMSG(baos.toByteArray(), 6);
						}
						baos.reset();
						dos.writeShort(NETIF_DELETEPLAYER);
						dos.writeShort(npl);
						netIf.AddUserMSG(baos.toByteArray(), 4);
					} catch(Exception e) {
						break;
					}
					break;

				case NFSYS_NEWGROUP:
					// グループ作成IDを取り出す
					gpl = 0;

					try {
						gpl = dis.readShort();
					} catch(Exception e) {
						break;
					}
					if(gpl < 0 || gpl >= netIf.maxGroups) break;
					// The flag is set whether or not the group was already in use.
					netIf.groupFlag[gpl] = 1;

					// ユーザキューに追加
					baos = new ByteArrayOutputStream();
					dos = new DataOutputStreamLE(baos);
					try {
						dos.writeShort(NETIF_CREATEGROUP);
						dos.writeShort(gpl);
					} catch(Exception e) {
						break;
					}
					netIf.AddUserMSG(baos.toByteArray(), 4);
					break;

				case NFSYS_DELETEGROUP:
					// グループ削除IDを取り出す
					gpl = 0;

					try {
						gpl = dis.readShort();
					} catch(Exception e) {
						break;
					}
					if(gpl < 0 || gpl >= netIf.maxGroups) break;
					netIf.groupFlag[gpl] = 0;
					// Members of the deleted group become ungrouped locally, as DestroyGroup does
					// on the sender.
					for(int p=0; p<netIf.maxPlayers; p++) {
						if(netIf.playerFlag[p] == 0) continue;
						if(netIf.playerGroup[p] == gpl) netIf.playerGroup[p] = -1;
					}

					// ユーザキューに追加
					baos = new ByteArrayOutputStream();
					dos = new DataOutputStreamLE(baos);
					try {
						dos.writeShort(NETIF_DELETEGROUP);
						dos.writeShort(gpl);
					} catch(Exception e) {
						break;
					}
					netIf.AddUserMSG(baos.toByteArray(), 4);
					break;

				case NFSYS_PLAYER2GROUP:
					npl = 0;

					// プレイヤ、グループIDを取り出す
					try {
						npl = dis.readShort();
						gpl = dis.readShort();
					} catch(Exception e) {
						break;
					}
					if(npl < 0 || npl >= netIf.maxPlayers) break;
					// Only the upper bound is checked, so a negative group number is accepted and
					// takes the player out of its group.
					if(gpl >= netIf.maxGroups) break;
					// 前の所属グループ削除
					baos = new ByteArrayOutputStream();
					dos = new DataOutputStreamLE(baos);
					// Example: player 2 moving from group 1 to 3 queues (-5, 2, 1) then (-4, 2,
					// 3); with no previous group only the second message is queued.
					if(netIf.playerGroup[npl] >= 0) {
						try {
							dos.writeShort(NETIF_DELETEPLAYERFROMGROUP);
							dos.writeShort(npl);
							dos.writeShort(netIf.playerGroup[npl]);
						} catch(Exception e) {
							break;
						}
						netIf.AddUserMSG(baos.toByteArray(), 6);
					}
					// 新所属グループを追加
					if(npl >= 0) {
						baos.reset();
						try {
							dos.writeShort(NETIF_ADDPLAYERTOGROUP);
							dos.writeShort(npl);
							dos.writeShort(gpl);
						} catch(Exception e) {
							break;
						}
						netIf.AddUserMSG(baos.toByteArray(), 6);
					}
					netIf.playerGroup[npl] = gpl;
					break;
			}
		}


		////////////////////////////////////////////////////////////////
		// クローズする
		public void OnClose() {
			// 接続待機中の場合
			if(netIf.dlgConnect!=null){
				// A connection lost while the client still waits for NFSYS_INIT is reported as a
				// refusal, which is how the host's close of a surplus connection appears; no
				// session message is queued in that case.
				netIf.dlgConnect.dispose();
				netIf.dlgConnect = null;
				JOptionPane.showMessageDialog(netIf.hwndParent,"サーバから接続を拒否されました。\nサーバが混雑している可能性があります。あとでもう一度ためしてください。","接続拒否",JOptionPane.ERROR_MESSAGE);
				return;
			}

			// Frees the slot for ListenThread; on a client remoteSocket is normally null.
			synchronized(netIf.semaphore) {
				if(netIf.remoteSocket != null) {
					netIf.remoteSocket[s_no] = null;
				}
			}

			try {
				sock.close();
			} catch(Exception e) {
			}
			OnCloseSub();
		}

		public boolean OnCloseSub() {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStreamLE dos = new DataOutputStreamLE(baos);

			// Host: clears the slot, queues a group removal if the player had a group, tells the
			// remaining players through SendDeletePlayer, and queues NETIF_DELETEPLAYER. Client:
			// queues the two-byte NETIF_SESSIONLOST so the application learns the host is gone.
			if(netIf.server_flag) {
				int gpl = -1;
				synchronized(netIf.semaphore) {
					if(netIf.playerFlag != null) netIf.playerFlag[s_no] = 0;
					if(netIf.playerGroup != null) {
						gpl = netIf.playerGroup[s_no];
						netIf.playerGroup[s_no] = -1;
					}
				}
				try {
					if(gpl >= 0){ // グループ所属が存在する
						dos.writeShort(NETIF_DELETEPLAYERFROMGROUP);
						dos.writeShort(s_no);
						dos.writeShort(gpl);
						netIf.AddUserMSG(baos.toByteArray());
					}
				} catch(Exception e) {
				}

				// 削除情報を送信
				netIf.SendDeletePlayer(s_no);

				baos.reset();
				try {
					dos.writeShort(NETIF_DELETEPLAYER);
					dos.writeShort(s_no);
				} catch(Exception e) {
					return false;
				}
			} else {
				try {
					dos.writeShort(NETIF_SESSIONLOST);
				} catch(Exception e) {
					return false;
				}
			}
			netIf.AddUserMSG(baos.toByteArray());
			return true;
		}
	}

	////////////////////////////////////////////////////////////////
	// セッションに接続する
	public boolean ConnectSession(String strIP, int port, Vector sessionList, boolean lastflag) {
		// セッション選択ダイアログ表示(ポートやホストが未記入の時のみ)
		if(!lastflag && (strIP==null || port<=0)){
			// The selection dialog appears only when lastflag is false and host or port is
			// missing; with lastflag true the given values are used as they are.
			NetIFDSelectSession dlg = new NetIFDSelectSession();
			if(!dlg.DoModal(hwndParent, sessionList, port)) return false;
			strIP = dlg.getHost();
			port = dlg.getPort();
		}
		// 接続
		try {
			localSocket = new Socket(strIP, port);
		} catch(Exception e) {
			// CloseSession resets any partial state before the error dialog is shown.
			CloseSession();
			System.out.println("Network connection failed.");
			JOptionPane.showMessageDialog(hwndParent,"接続に失敗しました。","接続",JOptionPane.ERROR_MESSAGE);
			return false;
		}

		server_flag      = false;

		// ソケットデータを受信するスレッドを起動
		thLocalSocketInput = new SocketInputThread(this, localSocket, 0);
		// The reader is running before CreateLocalPlayer sends its request, so the reply has a
		// thread to handle it; slot 0 here only names the host link.
		thLocalSocketInput.start();

		return true;
	}

	////////////////////////////////////////////////////////////////
	// キューの中のメッセージの数を取得する
	public int getRecvMessages() {
		// userMSG is null before Initialize and after Cleanup, so 0 is returned then.
		if(userMSG == null) return 0;
		int len = 0;
		synchronized(userMSG) {
			len = userMSG.size();
		}
		return len;
	}

	////////////////////////////////////////////////////////////////
	// 受信データを取り出す
	public boolean Receive(int[] from, int[] group, byte[] b, int[] len) {
		return Receive(from, group, b, len, false);
	}
	/**
	 * Takes the oldest message: its first two bytes become from[0] and the rest is copied into b,
	 * with len[0] set to that remaining length. havetogo true peeks without removing; an empty
	 * queue makes get throw, giving false; group[0] is always 0. Example: a queued (-3, 5) gives
	 * from -3, len 2, and b holding the two bytes of 5.
	 */
	public boolean Receive(int[] from, int[] group, byte[] b, int[] len, boolean havetogo) {
		byte[] _bytes;
		if(userMSG == null) return false;

		// With no len array supplied a scratch one is used, so the caller just does not learn the
		// length.
		if(len == null) len = new int[1];
		group[0] = 0;
		synchronized(userMSG) {
			try {
				_bytes = (byte[])userMSG.get(0);
				if(!havetogo) userMSG.remove(0);
			} catch(Exception e) {
				return false;
			}
		}
		len[0] = _bytes.length;
		ByteArrayInputStream bais = new ByteArrayInputStream(_bytes);
		DataInputStreamLE dis = new DataInputStreamLE(bais);
		try {
			from[0] = dis.readShort();
		}catch(Exception e){
			return false;
		}
		len[0] -= 2;
		bais.read(b, 0, len[0]);
		return true;
	}

	////////////////////////////////////////////////////////////////
	// データを送信する関数
	public boolean Send(int codeAddr, byte[] data) {
		return Send(codeAddr, data, -1, false);
	}
	public boolean Send(int codeAddr, byte[] data, int len) {
		return Send(codeAddr, data, len, false);
	}
	/**
	 * Host: flag true sends to each member of group codeAddr, a negative codeAddr to every
	 * registered player, otherwise to that one slot, all as NFSYS_USERDATA. Client: always sends
	 * to the host, with the code chosen from codeAddr and flag; the host relays only broadcast and
	 * group codes, so a client's NFSYS_USERDATA reaches the host alone.
	 */
	public boolean Send(int codeAddr, byte[] data, int len, boolean flag) {
		if(len < 0) len = data.length;
		Socket pS = localSocket;
		if(server_flag && remoteSocket != null) {
			if(flag) {
				if(groupFlag[codeAddr] == 0) return false;

				synchronized(semaphore) {
					for(int i=0; i<maxPlayers; i++) {
						if(playerFlag[i] == 0) continue;
						if(playerGroup[i] != codeAddr) continue;
						if(remoteSocket[i] != null) {
							StoreWriteBufUserData(remoteSocket[i], NFSYS_USERDATA, data, len);
							SendPKbuf(remoteSocket[i]);
						}
					}
				}
				return true;
			}
			// The host's slot 0 has no socket and is skipped, so the host does not receive its own
			// broadcast.
			if(codeAddr < 0){ // 全員に送る
				synchronized(semaphore) {
					for(codeAddr = 0; codeAddr < maxPlayers; codeAddr++) {
						if(playerFlag[codeAddr] == 0) continue;
						if(remoteSocket[codeAddr] != null) {
							StoreWriteBufUserData(remoteSocket[codeAddr], NFSYS_USERDATA, data, len);
							SendPKbuf(remoteSocket[codeAddr]);
						}
					}
				}
				return true;
			}
			synchronized(semaphore) {
				pS = remoteSocket[codeAddr];
			}
		}
		if(pS == null) return false;

		int code = NFSYS_USERDATA;
		if(codeAddr < 0) code = NFSYS_ALLUSERDATA;
		// The group code is applied last, so it wins over a negative codeAddr.
		if(flag) code = NFSYS_GROUPUSERDATA;

		if(!StoreWriteBufUserData(pS, code, data, len)) return false;
		if(!SendPKbuf(pS)) return false;
		return true;
	}

	////////////////////////////////////////////////////////////////
	// 送信用バッファに登録する
	public boolean StoreWriteBuf(Socket pS, int code, byte[] data) {
		return StoreWriteBuf(pS, code, data, data.length);
	}

	public boolean StoreWriteBuf(Socket pS, int code, byte[] data, int len) {
		// The length field len+1 covers the code byte and payload. Building the frame in one array
		// and writing it under the socket's monitor keeps frames from different threads from
		// interleaving. Example: a 2-byte payload with code 5 gives length 3 and 5 bytes on the
		// wire.
		if(pS == null) return false;

		synchronized(pS) {
			try {
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				DataOutputStreamLE dos = new DataOutputStreamLE(baos);
				dos.writeShort(len + 1);
				dos.writeByte(code);
				baos.write(data, 0, len);
				pS.getOutputStream().write(baos.toByteArray());
			} catch(Exception e) {
				return false;
			}
		}
		return true;
	}

	////////////////////////////////////////////////////////////////
	// 送信用バッファに登録する
	public boolean StoreWriteBufUserData(Socket pS, int code, byte[] data) {
		return StoreWriteBufUserData(pS, code, data, data.length);
	}

	public boolean StoreWriteBufUserData(Socket pS, int code, byte[] data, int len) {
		if(pS == null) return false;

		// Same framing with the sender number placed before the payload, so the length is len+3; a
		// negative thisPlayerNo, before the host assigns a slot, is sent as 0x7fff. Example: a
		// 10-byte payload gives length 13, 15 bytes on the wire, and the reader hands OnReadSub 12
		// bytes.
		int pl = thisPlayerNo;
		if(pl < 0) {
			pl = 0x7fff;
		}
		synchronized(pS) {
			try {
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				DataOutputStreamLE dos = new DataOutputStreamLE(baos);
				dos.writeShort(len + 3);
				dos.writeByte(code);
				dos.writeShort(pl);
				baos.write(data, 0, len);
				pS.getOutputStream().write(baos.toByteArray());
			} catch(Exception e) {
				return false;
			}
		}
		return true;
	}

	////////////////////////////////////////////////////////////////
	// プレイヤの名前を取得
	public boolean GetPlayerName(int pl, String[] lpFormalName, String[] lpFriendlyName) {
		// Only the formal name comes from playerName; the friendly name output is always set to
		// empty.
		if(playerFlag[pl]==0) return false;
		if(lpFormalName != null) {
			synchronized(semaphore) {
				if(playerName[pl] == null) return false;
				lpFormalName[0] = new String(playerName[pl]);
			}
		}
		if(lpFriendlyName != null)
			lpFriendlyName[0] = "";
		return true;
	}

	////////////////////////////////////////////////////////////////
	// ソケットにバッファを送る
	boolean SendPKbuf(Socket pS){
		// Does nothing and returns true; StoreWriteBuf and StoreWriteBufUserData already write
		// each frame to the socket.
		return true;
	}

	////////////////////////////////////////////////////////////////
	// プレイヤ削除情報を送信
	public boolean SendDeletePlayer(int pl) {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStreamLE dos = new DataOutputStreamLE(baos);
		try {
			dos.writeShort(pl);
		} catch(Exception e){
			return false;
		}
		// The two-byte payload goes to every registered slot; null sockets, such as the host's own
		// slot 0, are skipped by StoreWriteBuf.
		synchronized(semaphore) {
			// 全プレイヤにプレイヤ削除情報を送信
			for(int p=0; p<maxPlayers; p++) {
				if(playerFlag[p] == 0) continue;
				StoreWriteBuf(remoteSocket[p], NFSYS_DELETEPLAYER, baos.toByteArray(), 2);
				SendPKbuf(remoteSocket[p]);
			}
		}
		return true;
	}

	////////////////////////////////////////////////////////////////
	// ユーザーメッセージの追加
	public boolean AddUserMSG(byte[] data) {
		return AddUserMSG(data, data.length);
	}
	public boolean AddUserMSG(byte[] data, int len) {
		// Copies the first len bytes so later reuse of the caller's buffer cannot alter the queued
		// message; notify wakes at most one thread waiting on triggerMessage.
		byte[] user = new byte[len];
		for(int i=0; i<len; i++) user[i] = data[i];
		synchronized(userMSG) {
			userMSG.add(user);
			if(triggerMessage != null) {
				synchronized(triggerMessage) {
					triggerMessage.notify();
				}
			}
		}
		return true;
	}

	////////////////////////////////////////////////////////////////
	// グループに所属しているメンバー数を取得する
	public int GetGroupPlayers(int grpNo) {
		// Returns -1 for an out-of-range or unused group, otherwise the count of registered
		// players in it, which may be 0.
		if(grpNo < 0 || grpNo >= maxGroups) return -1;
		int plNum = 0;
		synchronized(semaphore) {
			if(groupFlag[grpNo] == 0) return -1;
			// 全プレイヤから、グループに所属しているユーザを数える
			for(int p=0; p<maxPlayers; p++) {
				if(playerFlag[p] == 0) continue;
				if(playerGroup[p] == grpNo) plNum++;
			}
		}
		return plNum;
	}

	////////////////////////////////////////////////////////////////
	// グループにプレイヤを参加させる
	public boolean AddPlayerToGroup(int pl, int grp) {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStreamLE dos = new DataOutputStreamLE(baos);
		try {
			dos.writeShort(pl);
			dos.writeShort(grp);
		} catch(Exception e){
			return false;
		}
		byte[] data = baos.toByteArray();
		// Broadcasts NFSYS_PLAYER2GROUP unless both the old and new groups are negative, queues
		// the same local messages as the NFSYS_PLAYER2GROUP handler, and records the new group;
		// grp -1 takes the player out of any group.
		synchronized(semaphore) {
			// すべてのプレイヤに転送
			int oldgrp = playerGroup[pl];
			if(oldgrp >= 0 || grp >= 0){
				for(int p=0; p<maxPlayers; p++) {
					if(playerFlag[p] == 0) continue;

					StoreWriteBuf(remoteSocket[p], NFSYS_PLAYER2GROUP, data, 4);
					SendPKbuf(remoteSocket[p]);
				}
			}

			if(oldgrp >= 0){
				baos.reset();
				try {
					dos.writeShort(NETIF_DELETEPLAYERFROMGROUP);
					dos.writeShort(pl);
					dos.writeShort(oldgrp);
					AddUserMSG(baos.toByteArray(), 6);
				} catch(Exception e) {
				}
			}
			if(pl >= 0) {

				baos.reset();
				try {
					dos.writeShort(NETIF_ADDPLAYERTOGROUP);
					dos.writeShort(pl);
					dos.writeShort(grp);
					AddUserMSG(baos.toByteArray(), 6);
				} catch(Exception e){
				}
			}
			playerGroup[pl] = grp;
		}
		return true;
	}

	////////////////////////////////////////////////////////////////
	// プレイヤの所属しているグループを取得する
	public int GetPlayerGroup(int pl) {
		// -1 is returned both for out-of-range slots and for ungrouped players.
		if(pl < 0 || pl >= maxPlayers) return -1;
		synchronized(semaphore) {
			return playerGroup[pl];
		}
	}

	////////////////////////////////////////////////////////////////
	// 使用していない関数群
	public boolean SetSessionCondition(int cond) {
		// This method and TerminateEventThread always return false and change no state.
		return false;
	}


	public boolean TerminateEventThread() {
		return false;
	}

}
