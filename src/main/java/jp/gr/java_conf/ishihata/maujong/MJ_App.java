/*
 * Runs a four-seat mahjong game. hanchan() calls kyoku() once per hand. kyoku deals, then loops
 * over draws, discards and the other seats' call answers, and each hand ends in tsumo, ron,
 * chonbo, ryuukyoku or nagare, which fill sc_inc and advance ba.oya, ba.honba and ba.kyoku. Fields
 * such as player[], ba, rule and game_condition hold the shared state, and the G_RUNNING bit of
 * game_condition is rechecked after almost every interface call. In networked play, NETMSG
 * messages go through netIF, and every settled call answer is appended to netKyokuLogOutput so a
 * hand can be replayed. initialize() must run before any game.
 */
package jp.gr.java_conf.ishihata.maujong;

import java.awt.Color;
import java.awt.Point;
import java.awt.Toolkit;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.text.MessageFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Random;
import java.util.Vector;
import java.util.jar.Attributes;
import java.util.jar.JarFile;
import java.util.jar.Manifest;
import javax.swing.JFrame;
import javax.swing.JOptionPane;

import jp.gr.java_conf.ishihata.common.DataInputStreamLE;
import jp.gr.java_conf.ishihata.common.DataOutputStreamLE;
import jp.gr.java_conf.ishihata.mj_ai.MJ_AI;

public class MJ_App
{
	static final int AI_VERSION = 3;

	/**
	 * Starting value of tcpip_port; the server's session dialog in SetSession can replace it, and
	 * clients pass tcpip_port to ConnectSession.
	 */
	static final int DEFAULT_TCPIP_PORT = 5514;
	
	static final int PROTOCOL_ID = 1;

	/**
	 * SetRuleDefault copies all 46 entries into rule.yaku_han. save_config, SaveRule and LoadRule
	 * also handle exactly 46 entries, so the table length must stay 46.
	 */
	static final short[] DEFAULT_YAKU = 
	{
		1, 1, 1, 1, 17, 17, 1, 17, 17, 17,
		17, 2, 2, 18, 18, 18, 34, 34, 34, 34,
		34, 34, 34, 3, 35, 35, 86, 8, 13, 13,
		221, 221, 221, 221, 221, 221, 13, 13, 221, 13,
		13, 85, 17, 221, 18, 221
	};
	
	/**
	 * game_condition is a bit set. kyoku and every wait loop test only G_RUNNING, so a value of
	 * G_RESTART or G_GOROOT alone makes them return at their next check.
	 */
	public static final int G_RUNNING     = 1;
	
	public static final int G_RESTART     = 2;
	
	public static final int G_GOROOT      = 4;
	
	public static final int MENTSUS       = 2;
	
	/**
	 * Values of state. SAIKORO covers the set-up at the start of kyoku and MAIN covers play. Each
	 * end routine sets RESULT, hanchan sets BASHOGIME for seat choice, SetSession sets
	 * WAITNEWPLAYER, and SLEEP is used otherwise.
	 */
	public static final int APP_STATE_SLEEP		  = 0;
	public static final int APP_STATE_BASHOGIME   = 1;
	public static final int APP_STATE_SAIKORO     = 2;
	public static final int APP_STATE_MAIN        = 3;
	public static final int APP_STATE_RESULT      = 4;
	public static final int APP_STATE_WAITNEWPLAYER = 5;
	
	/**
	 * Stored in reason_end_kyoku by tsumo and ron (AGARI), by nagare and ryuukyoku (RYUKYOKU), and
	 * by chonbo, before each calls on_end_kyoku for every player.
	 */
	public static final int MJEK_AGARI = 1;
	public static final int MJEK_RYUKYOKU = 2;
	public static final int MJEK_CHONBO = 3;

	/**
	 * netCondition values. SetNewPlayer sends its join_state as the condition, so these match the
	 * join_state stages of WaitFor4Players. SetSession's client loop picks the replies it needs
	 * from this value, and hanchan skips seat choice when it is above NETCND_BASHOGIME.
	 */
	public static final int NETCND_SETSESSION  = 1;
	public static final int NETCND_BASHOGIME   = 2;
	public static final int NETCND_STARTKYOKU  = 3;
	public static final int NETCND_INKYOKU     = 4;
	
	/**
	 * First byte of each network payload. Receivers compare it with a signed byte such as msg[0],
	 * so each value must stay below 128 to match.
	 */
	public static final int NETMSG_SYNC			 =  1;
	public static final int NETMSG_SAIKORO		 =  2;
	public static final int NETMSG_DEAL			 =  3;
	public static final int NETMSG_RULE			 =  4;
	public static final int NETMSG_START		 =  5;
	public static final int NETMSG_ACTION		 =  6;
	public static final int NETMSG_SUTEHAI		 =  7;
	public static final int NETMSG_SEAHAI		 =  8;
	public static final int NETMSG_KOE		     =  9;
	public static final int NETMSG_ASKCHANKAN	 = 10;
	public static final int NETMSG_BASHOGIME 	 = 11;	
	public static final int NETMSG_INDICATE 	 = 12;	
	public static final int NETMSG_NEWPLAYER = 13;
	public static final int NETMSG_CHAT      = 14;
	public static final int NETMSG_JOINGROUP = 15;
	public static final int NETMSG_JOINGAME  = 16;
	public static final int NETMSG_YOURPLAYER  = 17;
	public static final int NETMSG_CONDITION = 18;
	public static final int NETMSG_STARTKYOKU= 19;
	public static final int NETMSG_WAITNEWPLAYER= 20;
	public static final int NETMSG_LOSTPLAYER = 21;
	public static final int NETMSG_INKYOKU = 22;
	public static final int NETMSG_NEWPLAYERFROMNET = 23;
	public static final int NETMSG_GLOBALCHAT = 24;
	public static final int NETMSG_PLAYERINFO = 27;
	public static final int NETMSG_GETPLAYERINFO = 28;
	
	/**
	 * Indexed by a player's cha (0 to 3) when hanchan logs the seating.
	 */
	public static final String[] KAZE_NAME = {"東", "南", "西", "北"};

	public static final String[] NUMBER_NAME = 
	{
		"一", "二", "三", "四", "五",
		"六", "七", "八", "九"
	};
					
	/**
	 * Cleared at the start of a fresh (non-replayed) hand in kyoku, and set by LoadKyoku when a
	 * saved call log is loaded.
	 */
	public boolean netKyokuLogKanryoFlag;
	
	public boolean auto_load_kyoku_flag;
	public boolean auto_gen_kyoku_path_flag;
	public boolean auto_save_kyoku_flag;
	/**
	 * auto_save_kyoku_path is the configured folder. auto_save_kyoku_path_now is the folder in
	 * use: SetAutoSaveKyokuPath or SetAutoLoadKyokuParam chooses it and GetAutoSaveKyokuFileName
	 * builds file names in it.
	 */
	public String auto_save_kyoku_path_now;
	public String auto_save_kyoku_path;
	
	/**
	 * When set, hanchan skips delete_mentsu after kyoku returns with G_RUNNING cleared. LoadKyoku
	 * sets it so the loaded players survive, and hanchan clears it before its hand loop.
	 */
	public boolean no_delete_players_flag;
	/**
	 * Suppresses the timewait pauses in kyoku. It is set while catching up from a replay log
	 * (SetSession, LoadKyoku) and cleared when the replay input runs out or the game ends.
	 */
	public boolean no_wait_flag;
	public boolean repeat_kyoku_flag;
	/**
	 * Scores and per-seat reach_bou counts that hanchan captures before each kyoku. They rewind a
	 * restarted hand, go out in NETMSG_STARTKYOKU from SetNewPlayer, and are written by SaveKyoku.
	 */
	public int[] reach_bou_on_start_kyoku = new int[4];
	public int[] score_on_start_kyoku = new int[4];
	/**
	 * When set, kyoku and the end routines return before scores change. hanchan then rewinds to
	 * the start-of-hand values and replays netKyokuLogOutput. kyoku clears it after cutting the
	 * log.
	 */
	public boolean restart_kyoku_flag;

	/**
	 * Passed to iface.bashogime. start_check sets it and hanchan clears it once seat choice
	 * finishes.
	 */
	public boolean first_flag;
	/**
	 * Synchronize does nothing unless perfectSyncFlag is set. The _local copy is the configured
	 * and saved value; a server copies it in SetSession and a client receives it as bit 4 of
	 * NETMSG_RULE.
	 */
	public boolean perfectSyncFlag = false;
	public boolean perfectSyncFlag_local = false;
	
	/**
	 * Guards GetNetMessage so that a stale NETMSG_PLAYERINFO (update number differs) triggers only
	 * one re-request. It is cleared when a matching reply is accepted.
	 */
	public boolean player_info_reply_flag;
	public boolean auto_shufl_flag;
	public boolean anti_chonbo_flag;
	public boolean auto_connect_flag;
	/**
	 * limit_time is the value used in the running session and limit_time_local the configured one.
	 * SetSession copies the local value on a server, a client receives it in NETMSG_RULE, and
	 * standalone play sets it to -1.
	 */
	public int limit_time;
	public int limit_time_local;
	/**
	 * Server only, indexed by client net id: the seat whose info that client asked for while the
	 * request was forwarded to the seat's own peer, or -1. The entry is answered and reset when
	 * that info arrives.
	 */
	public int[] req_player_info_no;
	/**
	 * Seat whose info this side requested, or -1. When the reply arrives, GetNetMessage clears it
	 * and calls ShowPlayerInfo.
	 */
	public int this_req_player_info_no;
	/**
	 * Incremented after each score settlement and at hand and game end. It is sent as one byte
	 * with NETMSG_PLAYERINFO and NETMSG_CONDITION so a receiver can tell stale info from current
	 * info.
	 */
	public int player_info_update_no;
	
	public int tcpip_port;
	/**
	 * Session size passed to CreateSession; the server's dialog can change it.
	 */
	public int maxPlayers;
	public boolean autosave_config;
	/**
	 * Strings saved under config tag 39 and handed to ConnectSession by a client.
	 */
	public Vector address_list = new Vector();

	/**
	 * Exists only while WaitFor4Players runs; it is disposed and nulled before that method
	 * returns.
	 */
	public MJD_Wait4Players dlgWait4Players;

	/**
	 * As with limit_time, the _local fields are configured and saved. A server copies them in
	 * SetSession and a client receives them in NETMSG_RULE. hanchan sets wait_time from speed in
	 * standalone play.
	 */
	public boolean auto_ryokai_flag;
	public int wait_time;
	public boolean nozokichat_ok;
	public boolean nozoki_ok;
	public int wait_time_local;
	public boolean nozokichat_ok_local;
	public boolean nozoki_ok_local;
	
	/**
	 * Seat whose info dlgPlayerInfo shows. ShowPlayerInfo sets it and hanchan refreshes the dialog
	 * from it before each hand.
	 */
	public int playerInfoPlno;
	public MJD_PlayerInfo dlgPlayerInfo;
	
	public boolean last_kawahai_tsumogiri_flag;
	/**
	 * Seat of the local viewer. Every basho_no equals (seat - kijun_plno) mod 4, and kyoku lets
	 * this seat answer calls interactively while the others answer at once.
	 */
	public int kijun_plno;
	/**
	 * While set, kyoku and ask_chankan take call answers from netKyokuLogInput instead of asking
	 * players or the network, and Synchronize and WaitSyncMessage return at once.
	 */
	public boolean netKyokuLogRepeatFlag;
	
	/**
	 * During a hand, netKyokuLogOutput receives three answer bytes per settled discard and one
	 * mask byte per ask_chankan. netKyokuLogInput reads a copy back during replay, and its getPos
	 * tells kyoku how much a restarted replay consumed.
	 */
	public ByteArrayInputStreamEx netKyokuLogInput = null;
	public ByteArrayOutputStream netKyokuLogOutput = new ByteArrayOutputStream();
	
	/**
	 * Info object for whichever seat holds the local player. create_mentsu, ChangeMentsu,
	 * LoadKyoku and WaitFor4Players attach it to that seat.
	 */
	public MJ_PlayerInfo thisPlayerInfo = new MJ_PlayerInfo();
	/**
	 * The local player object. On a client, create_mentsu keeps it outside player[] with player_no
	 * 4 to 7 until WaitFor4Players seats it.
	 */
	public MJ_Player	thisPlayer;
	public int			netCondition;
	public boolean		player_join_set_flag;

	/**
	 * Server state per net id: 1 join request seen, 2 added to the group and awaiting SYNC, 3 game
	 * seat requested, 4 admitted and awaiting SYNC, 0 none.
	 */
	public int[]		player_join_flag;
	
	/**
	 * SetSession sets it to 0. Group notices and peers with another group number are ignored.
	 */
	public int			thisGroupNo;
	
	/**
	 * Per net id: true when that peer need not send, or already sent, NETMSG_SYNC. WaitSyncMessage
	 * loops until every active peer in this group is true.
	 */
	public boolean[]	sync_check;
	
	public MJD_ChatLog		dlgChatLog;
	
	/**
	 * hanchan opens the log only when this is set and a fresh game starts.
	 */
	public boolean			log_flag;

	public MJ_Log			log;
	
	public boolean			pure_server_flag;
	
	/**
	 * Count of NETMSG_SYNC messages received in GetNetMessage. WaitSyncMessage resets it, and a
	 * client returns as soon as it is nonzero.
	 */
	public int				sync_msgs;

	public MJD_Chat			dlgChat;
	
	/**
	 * The wait loops treat a nonzero value as a pending message and call iface.PickMessage while
	 * it is zero. GetNetMessage sets it to 0 when Receive returns false.
	 */
	public int				netMessageCount;
	
	/**
	 * Net id that clients send to; SetSession sets it to 0.
	 */
	public int				server_netid;
	
	/**
	 * Number of remote seats counted by SetSession. WaitAllClientDeleted waits for that many
	 * NETIF_DELETEPLAYER events.
	 */
	public int				remote_players;
	
	/**
	 * Offset between server seat numbers and local ones. Seat numbers received in NETMSG_KOE and
	 * NETMSG_ASKCHANKAN are shifted by it, and ones sent are shifted back.
	 */
	public int				server_plno;
	
	public NetIF netIF = null;
	/**
	 * With neither flag set the game is standalone, and SetSession drops netIF.
	 */
	public boolean client_flag;
	public boolean server_flag;
	
	/**
	 * When false, SavePlayerInfo skips seats with user_id 0.
	 */
	public boolean com_info_save_flag;
	/**
	 * Game sets it. SavePlayerInfo writes only while it is set and then clears it, so a game's
	 * info is saved once.
	 */
	public boolean usd_save_flag;
	/**
	 * Info slots for non-local seats. create_mentsu gives seats with the same AI class the same
	 * slot.
	 */
	public MJ_PlayerInfo[] player_info = new MJ_PlayerInfo[4];
	public String					usd_fname = null;
	
	public int						user_players;
	public Vector					user_list = new Vector();
	/**
	 * AI classes found by make_ai_list. Index 0 is the fallback when a saved class name is not
	 * found.
	 */
	public Vector					ai_list = new Vector();

	public int						reason_end_kyoku;
	/**
	 * Per-seat score change in units of 100 points, computed by each end routine, shown through
	 * iface, then added to player scores unless a restart intervenes.
	 */
	public int[]					sc_inc = new int[4];
	
	public int state;

	/**
	 * Class per seat used by create_mentsu: MJP_User, MJP_Remote or an AI class from ai_list.
	 */
	public Class[] mentsu = new Class[4];
	
	/**
	 * rule governs play. start_check points it at rule_local, and a client loads NETMSG_RULE into
	 * it.
	 */
	public RULE rule = new RULE();
	public RULE rule_local = new RULE();
	public boolean reachauto_flag;
	/**
	 * Pause multiplier for the UI; 0 skips most timewait calls. Config tag 18 stores it.
	 */
	public int speed;
	
	public MJ_Interface iface = new MJ_Interface(this);
	public MJ_Player[] player = new MJ_Player[4];
	public MJ_Ba ba;
	
	/**
	 * Starts with only G_RUNNING set. start_check, a lost session and LoadKyoku replace it, and
	 * hanchan sets G_RESTART after a finished game.
	 */
	public int game_condition = G_RUNNING;
	private Random rand=new Random();
	
	/**
	 * CheckChangeMentsu stores the dialog's per-seat choices in changed_mentsu and sets the flag.
	 * ChangeMentsu replaces each seat whose entry is non-null, and WaitFor4Players fills the array
	 * from its own dialog.
	 */
	public boolean mentsu_changed_flag;
	private Class[] changed_mentsu = null;

	public static String save_dir = ".";
	public static String save_dir_plus;
	private static String config_file;
	/**
	 * config_key opens the config file and kyoku_key opens a kyoku file. The byte after each key
	 * is a version that must not exceed CONFIG_VER or KYOKU_VER.
	 */
	private static byte[] config_key;
	private static final int CONFIG_VER = 13;
	private static byte[] kyoku_key;
	private static final int KYOKU_VER = 0;

	/**
	 * Runs once at class load to pick save_dir: the UserDataDirectory value from def.properties in
	 * the working directory, with each $name$ replaced by a system property. Without the file or
	 * key, save_dir stays '.'. Example: '$user.home$/mj/' with user.home '/home/u' becomes
	 * '/home/u/mj'.
	 */
	static
	{
		String dir_name = null;
		Properties prop = new Properties();
		try {
			FileInputStream in = new FileInputStream("def.properties");
			prop.load(in);
			in.close();
			dir_name = prop.getProperty("UserDataDirectory");
		} catch(Exception e) {}
		if(dir_name != null) {
			StringBuffer buf = new StringBuffer(dir_name);
			// replace each $name$ with the value of the system property "name"
			while(true) {
				int start;
				// Finds the next '$'. The scan restarts from index 0 after each replacement, so a
				// '$' inside a substituted value is scanned again.
				for(start = 0; start < buf.length() && buf.charAt(start) != '$'; start++) {}
				if(start >= buf.length())
					break;
				int end;
				// A '$' with no closing partner ends the expansion and stays in the text.
				for(end = start + 1; end < buf.length() && buf.charAt(end) != '$'; end++) {}
				if(end >= buf.length())
					break;
				String prop_name = buf.substring(start + 1, end);
				String prop_value = "";
				try {
					// An unknown or inaccessible property is replaced by nothing.
					prop_value = System.getProperty(prop_name);
				} catch(Exception e) {}
				if(prop_value == null)
					prop_value = "";
				buf.replace(start, end + 1, prop_value);
			}
			// An empty name means the working directory, as when the key is absent.
			if(buf.length() == 0)
				buf.append('.');
			char last = buf.charAt(buf.length() - 1);
			// Only one trailing separator is removed, so save_dir_plus never ends in two.
			if(last == '/' || last == '\\' || last == File.separatorChar)
				buf.deleteCharAt(buf.length() - 1);
			save_dir = new String(buf);
			File dir = new File(save_dir);
			// The notice appears only when this call created the folder. mkdir makes only the last
			// level, so a missing parent leaves the folder uncreated.
			if(!dir.exists() && dir.mkdir()) {
				JOptionPane.showMessageDialog(null,
					"設定や個人情報を保存するために以下のディレクトリを作成しました。\n「まうじゃん for Java」を使わなくなったらこのディレクトリを手動で削除してください。\n\n" + dir,
					"まうじゃん for Java", JOptionPane.INFORMATION_MESSAGE);
			}
		}
		save_dir_plus = save_dir + File.separator;
		config_file = save_dir_plus + "Maujong.cfg";
		try {
			// UTF-8 is always supported, so both keys are set here.
			config_key = "Maujong-Config".getBytes("UTF-8");
		} catch(Exception e) {}
		try {
			kyoku_key = "Maujong-Kyoku".getBytes("UTF-8");
		} catch(Exception e) {}
	}

	/**
	 * Accepts names of five or more characters ending in lowercase '.jar'.
	 */
	class JarFileFilter implements FilenameFilter {
		public boolean accept(File dir,String name) {
			if(name.length() < 5)
				return false;
			return name.substring(name.length() - 4).equals(".jar");
		}
	}
	
	/**
	 * Rebuilds ai_list from three sources in order: jars in ./ais, jars in save_dir_plus/ais when
	 * that is a different folder, and class names listed one per line in the ai_classes file under
	 * Maujong.codebase_url. Failures in one jar or entry are printed or skipped without stopping
	 * the others.
	 */
	private void make_ai_list()
	{
		ai_list.removeAllElements();
		Vector AItmp = new Vector();

		JarFileFilter fl = new JarFileFilter();
		File dir = new File("ais");
		try {
			if (dir.isDirectory()) {
				File[] files = dir.listFiles(fl);
				for (int i = 0; i < files.length; i++)
				AItmp.add(files[i]);
			} 
		} catch (Exception e)
		{System.out.println(e);}
		
		dir = new File(save_dir_plus + "ais");
		try {
			// Comparing canonical paths stops the same folder being scanned twice, for example
			// when save_dir is '.'.
			if (!dir.getCanonicalPath().equals((new File("ais")).getCanonicalPath()) && dir.isDirectory()) {
				File[] files = dir.listFiles(fl);
				for (int i = 0; i < files.length; i++)
				AItmp.add(files[i]);
			} 
		} catch (Exception e)
		{System.out.println(e);}
		
		Iterator itr=AItmp.iterator();
		while(itr.hasNext()){
			File jar = (File)itr.next();
			System.out.println("Load AI class : " + jar);
			Manifest manifest = null;
			try {
				JarFile jar_file = new JarFile(jar);
				manifest = jar_file.getManifest();
				jar_file.close();
			} 
			catch (Exception e) {continue;}
			if(manifest == null)
				continue;
			
			// Only the per-entry manifest sections are examined; each candidate class is named by
			// its entry and must carry its own attributes.
			Object o[] = manifest.getEntries().entrySet().toArray();
			for(int i=0; i < o.length; i++) {
				int version = 0;
				Map.Entry m = (Map.Entry)o[i];
				String nm = (String)m.getKey();
				Attributes a = (Attributes)m.getValue();
				// The name must end in '.class' (6 characters) with at least one character before
				// it.
				if(nm.length() < 7 || 
				   !nm.substring(nm.length() - 6).equals(".class"))
				    continue;
				try {
					// A missing or non-numeric AI-Version throws and skips the entry, as does any
					// version outside 2 to 3.
					version = Integer.parseInt(a.getValue("AI-Version"));
				    if(version < 2 || version > 3)
						continue;
				}
				catch(Exception e) {continue;}
				String isAI=a.getValue("Maujong-AI");
				if(isAI == null || !isAI.toLowerCase().equals("true"))
					continue;
				
				URL[] urls = new URL[1];
				try {
					urls[0] = jar.toURL();
					// Each class is loaded through a new URLClassLoader over its own jar.
					URLClassLoader loader = new URLClassLoader(urls);
					// Entry path to class name, for example 'pkg/MyAi.class' becomes 'pkg.MyAi'.
					Class cls = loader.loadClass(
						nm.substring(0, nm.length() - 6)
							.replace('/', '.')
							.replace('\\', '.')
							.replace(File.separatorChar, '.'));
					
					// Classes that are neither MJ_AI nor a subtype of it are dropped after
					// loading.
					if(MJ_AI.class.isAssignableFrom(cls)) {
						ai_list.add(cls);
						System.out.println("Loaded successfully : " + cls);
					}
				}
				catch(Exception e) {System.out.println(e);}
			}
		}
		
		InputStream in;
		try {
			// If there is no codebase or the list cannot be opened, the method ends with the jar
			// results kept.
			URL url = new URL(Maujong.codebase_url + "ai_classes");
			in = url.openStream();
		}
		catch(Exception e){
			return;
		}
		System.out.println("Loading ai_classes file.");
		BufferedReader reader = new BufferedReader(new InputStreamReader(in));
		String buf = null;
		for(Class cls = null;;cls = null) {
			try{
				buf = reader.readLine();
			}
			catch(Exception e){break;}
			if(buf == null)
				break;
			System.out.println(buf);
			try {
				// Names are resolved with Class.forName, so listed classes must be reachable from
				// this class's loader. A name that fails to load is skipped.
				cls = Class.forName(buf);
				ai_list.add(cls);
				System.out.println("Loaded successfully : " + cls);
			}
			catch(Exception e) {}
		}
		try{in.close();}catch(Exception e){}
	}
	
	/**
	 * Settles a kan that other seats may rob. ns has bit n set for each seat n that declared, from
	 * is the kan maker and hai is the tile. Example: ns 0b0110 means seats 1 and 2 declared. Each
	 * declarer is tested with agarable, and rons counts the ones that could win.
	 */
	protected void chankan(int ns,int from,int hai) 
	{
		int count = 0;
		for(int n = 0; n < 4; n++) {
			if((ns & (1 << n)) != 0)
				count++;
		}
		int rons = 0;
		boolean[] b_ron = new boolean[4];
		for(int n = 0; n < 4; n++) {
			if((ns & (1 << n)) != 0) {
				b_ron[n] = player[n].agarable(hai, true);
				if(b_ron[n])
					rons++;
			}
		}
		
		// Three declarers who can all win, with ron_sel not 2, end the hand as 三家和. Their hands
		// are opened, honba rises and nobody scores.
		if(rule.ron_sel != 2 && count == 3 && rons == 3) {
			for(int n = 0; n < 4; n++) {
				if((ns & (1 << n)) != 0) {
					player[n].open_state_flag = true;
					iface.puttehai(player[n], true);
					if((game_condition & G_RUNNING) == 0)
						return;
				}
			}
			log.WriteLine("流局 : 三家和");
			iface.nagare("三家和");
			ba.honba++;
			return;
		}
		
		boolean agari = false;
		boolean oyaagari = false;
		for(int i = 1; i < 4; i++) {
			int n = (from+i) % 4;
			if((ns & (1 << n)) == 0)
				continue;
			// With dblron_chonbo 0 and at least one real winner, declarers who cannot win are
			// skipped. Otherwise ron runs for them and its own checks end in chonbo.
			if(rons > 0 && rule.dblron_chonbo == 0 && !b_ron[n])
				continue;
			// agari is passed as chankan_agari, so only the first scoring seat collects honba and
			// reach sticks. Passing hai (0 or more) as last_sutehai makes ron score the robbed
			// tile with calc.chankan_flag set.
			if(ron(n,from,agari,hai) != 0) {
				if(restart_kyoku_flag)
					return;
				agari = true;
				if(n == ba.oya)
					oyaagari = true;
				// With ron_sel 0 only the first winner in turn order from the kan maker scores.
				if(rule.ron_sel == 0)
					break;
			}
		}
		// A scoring ba.oya keeps the seat with one more honba, unless it was the only declarer
		// able to win and check_topoya_agariend moves the seat on. Any other outcome with rons
		// nonzero passes the seat and clears honba.
		if(rons != 0) {
			if(oyaagari) {
				ba.honba++;
				if(rons == 1 && check_topoya_agariend()) {
					ba.honba = 0;
					ba.kyoku++;
					ba.oya = (ba.oya + 1) % 4;
				}
			}
			else {
				ba.honba = 0;
				ba.kyoku++;
				ba.oya = (ba.oya+1) % 4;
			}
		}
		else {
			// No declarer could win, and each ended in chonbo with keep_kyoku. Honba rises, and
			// the seat passes only if ba.oya was among the declarers.
			ba.honba++;
			if((ns & (1 << ba.oya)) != 0) {
				ba.kyoku++;
				ba.oya = (ba.oya+1) % 4;
			}
		}
	}
	
	/**
	 * reach_flag becomes 2 while ba.dbl_reach_flag holds and the hand still has 13 tiles,
	 * otherwise 1. A tenpai_flag other than 1 overrides this with 2*tenpai_flag - 1: 0 gives -1
	 * and -1 gives -3, which noten_reach_check later turns into chonbo.
	 */
	protected void reach(int plno) 
	{
		player[plno].reach_flag = (ba.dbl_reach_flag && player[plno].tehai.tehai_max == 13)? 2 : 1;
		if(player[plno].tenpai_flag != 1)
			player[plno].reach_flag = -1 + player[plno].tenpai_flag * 2;
		// Scores are in units of 100, so 10 is 1000 points. reach_bou_player records who paid, for
		// rewinds and the refund at game end.
		player[plno].score -= 10;
		ba.reach_bou++;
		ba.reach_bou_player[plno]++;
		// Bit 1 of kawa_condition marks the last discard as the declaring one; kyoku sets bit 2
		// when a discard is called.
		ba.kawa_condition[ba.kawa_max[plno] - 1][plno] |= 1;
		player[plno].ippatsu_flag = true;
		iface.reach(ba, player[plno]);
	}

	public void nagare(String r)
	{
		nagare(r,null);
	}
	
	/**
	 * Ends the hand as a draw with every sc_inc 0. p names the seat that caused it, as for 九種九牌.
	 */
	public void nagare(String r,MJ_Player p)
	{
		int p_no = -1;
		if(p != null)
			p_no = p.player_no;
		for(int i=0; i<4; i++) {
			sc_inc[i] = 0;
			// Every player receives MJPIR_NAGASHI. p_no is -1 when the draw is not attributed to a
			// player.
			player[i].on_action(MJ_Player.MJPIR_NAGASHI, p_no, 0, 0);
		}

		// Results are recorded before the display so a restart still leaves state at RESULT.
		reason_end_kyoku  = MJEK_RYUKYOKU;
		for(int i=0; i<4; i++)
			player[i].on_end_kyoku();
		state = APP_STATE_RESULT;
		
		log.Write("流局 : ");
		log.WriteLine(r);
		iface.nagare(r,p);
		if(restart_kyoku_flag)
			return;
		// Honba rises but ba.oya never moves here; skipped when a restart interrupted the display.
		ba.honba++;
	}

	/**
	 * Sets defaults only. initialize() must run afterwards to find AIs, apply rule defaults and
	 * read the config, which may override many of these values. player[] stays empty until
	 * create_mentsu.
	 */
	public MJ_App()
	{
		speed = 1;
		reachauto_flag = true;

		ba = new MJ_Ba(this);

		for(int n = 0; n < 4; n++) {
			 player[n] = null;
			 player_info[n] = new MJ_PlayerInfo();
		}
		
		state = APP_STATE_SLEEP;
		usd_save_flag = false;
		
		netIF = null;
		server_plno = 0;
		
		dlgChat = null;
		dlgChatLog = null;
		
		pure_server_flag = false;
		
		log = new MJ_Log();
		log_flag = false;
		
		netCondition = 0;
		thisPlayer = null;
		
		netKyokuLogRepeatFlag = false;

		kijun_plno = 0;
		
		dlgPlayerInfo = new MJD_PlayerInfo();

		player_join_flag = null;
		sync_check = null;
		
		auto_ryokai_flag = false;
		dlgWait4Players = null;
		autosave_config = true;
		maxPlayers = 100;
		wait_time_local = 1000;
		nozoki_ok_local = false;
		nozokichat_ok_local = false;
		limit_time_local = -1;
		
		tcpip_port = DEFAULT_TCPIP_PORT;

		req_player_info_no = null;

		auto_connect_flag = false;
		mentsu_changed_flag = false;
		anti_chonbo_flag = false;
		auto_shufl_flag = false;
		player_info_update_no = 0;
		player_info_reply_flag = false;
		no_delete_players_flag = false;
		auto_save_kyoku_flag = false;
		auto_gen_kyoku_path_flag = false;
		// Default auto-save folder under save_dir; config tag 63 may replace it.
		auto_save_kyoku_path = save_dir_plus + "kyoku" + File.separator + "autosave";
		auto_load_kyoku_flag = false;
	}

	/**
	 * Fills every rule field that save_config, SaveRule and their loaders handle, including all 46
	 * yaku_han entries. initialize applies it to rule_local before load_config, so tags absent
	 * from the config keep these values.
	 */
	public void SetRuleDefault(RULE rule)
	{
		rule.sakizuke = 0;
		rule.pao = 0;
		rule.ron_sel = 0;
		rule.mochiten = 270;
		rule.buttobi = 0;
		rule.wareme = 0;
		rule.aka5 = 0;
		rule.sha_nyu = 0;
		rule.kuikae = 0;
		rule.aka5man = 1;
		rule.aka5pin = 2;
		rule.aka5so = 1;
		rule.uradora = 1;
		rule.kan_ura = 1;
		rule.score0reach = 0;
		rule.ryansiba_ari = 1;
		rule.dora_plus = 1;
		// Bits 1 and 2 are tested separately. noten_reach_check checks for furiten only when bit 1
		// is clear and tsumo only when bit 2 is clear, so 3 turns both checks off.
		rule.furiten_reach = 3;
		rule.nan_nyu = 1;
		rule.karaten_ok = 1;
		rule.pinzumo = 1;
		// ryuukyoku tests bit kyoku/4, one bit per group of four kyoku, so 15 sets all four.
		rule.noten_oyanagare = 15;
		rule.kan_after_reach = 2;
		rule.nananana_mangan = 0;
		rule.topoya_agariend = 0;
		rule.dblron_chonbo = 0;
		for(int i = 0; i < 46; i++)
			rule.yaku_han[i] = DEFAULT_YAKU[i];
	}

	/**
	 * Returns false, before anything else is set up, when no AI class is found. Otherwise it fills
	 * default seats and flags, then load_config and iface.initialize, so saved settings win over
	 * these defaults.
	 */
	public boolean initialize() {
		make_ai_list();
		if(ai_list.size() == 0) {
			System.out.println("AIs are not found.");
			return false;
		}
	
		ba.initialize();
		SetRuleDefault(rule_local);
		
		mentsu[0] = MJP_User.class;
		mentsu[1] = mentsu[2] = mentsu[3] = null;
		if(ai_list.size() > 0) {
			for(int i = 1; i < 4; i++)
				mentsu[i] = (Class)ai_list.get(0);
		}
		// Seats 1 to 3 start with the first AI. A second AI takes seats 2 and 3 and a third takes
		// seat 3, so with three or more AIs the three seats all differ.
		if(ai_list.size() > 1) {
			for(int i = 2; i < 4; i++)
				mentsu[i] = (Class)ai_list.get(1);
		}
		if(ai_list.size() > 2) {
			for(int i = 3; i < 4; i++)
				mentsu[i] = (Class)ai_list.get(2);
		}

		iface.small_size_flag = false;
		iface.key_assign_num = 1;
		com_info_save_flag = true;
		server_flag = false;
		client_flag = false;

		load_config();
		iface.initialize();
		
		// Screens under 500 pixels high force the small layout regardless of the saved setting.
		if(Toolkit.getDefaultToolkit().getScreenSize().height < 500)
			iface.small_size_flag = true;

		// The two USD folders are created if absent; failures are ignored.
		File f = new File(MJ_Player.USD_DIRECTORY);
		try {
			if(!f.exists())
				f.mkdir();
		} catch(Exception e) {}

		File f1 = new File(MJ_Player.T_USD_DIRECTORY);
		try {
			if(!f1.exists())
				f1.mkdir();
		} catch(Exception e) {}

		return true;
	}

    // *************************
    // * ゲーム進行ルーチン群
    // *************************
    /**
     * 起親決め
     * 
     * @return 起親
     */
    public int oyakime() {
        int r=0;
        byte[] msg = new byte[3];
        // oyakime rolls twice. The first roll moves ba.oya from its current value, and the second
        // moves it again from that result to give the final ba.oya.
        iface.set_initial_screen();
        
        if((game_condition & G_RUNNING)==0) return 0;
        // Only the server or a standalone game rolls. A client takes the server's roll instead.
        if(client_flag == false) ba.ThrowSaikoros();
        int from[] = new int[1];
        int kind[] = new int[1];
        int[] length = new int[1];
        if(server_flag) {
            msg[0] = NETMSG_SAIKORO;
            // Both dice go in one byte: sai1 in bits 0 to 2 and sai2 from bit 3. Example: sai1 3
            // and sai2 5 give 5<<3 | 3 = 43.
            msg[1] = (byte)((ba.sai2 << 3)|ba.sai1);
            netIF.Send(-1, msg, 2);
        }else if(client_flag) {
            // A client polls until a valid NETMSG_SAIKORO arrives from a peer. Other messages are
            // consumed and dropped, and notices (from below 0) are ignored.
            while(true) {
                if(netMessageCount != 0) {
                    // メッセージ受信
                    length[0] = 0x1000;
                    r = (GetNetMessage(from,kind,msg,length) ? 0:1);
                    if(r == 0) {
                        if(from[0] >= 0) {
                            if(msg[0] == NETMSG_SAIKORO && isValidSaikoro(msg[1])) {
                                Synchronize();
                                // サイコロ目取得
                                ba.sai1 = msg[1] & 0x7;
                                ba.sai2 = msg[1] >> 3;
                                break;
                            }
                        }
                    }
                }else{
                    iface.PickMessage();
                    if((game_condition & G_RUNNING)==0) return 0;
                }
            }
        }
        iface.throw_saikoro(ba.sai1, ba.sai2, ba);
        if((game_condition & G_RUNNING)==0) return 0;
        // Advances ba.oya by (sum - 1) mod 4 seats. Example: a total of 7 moves it (7 - 1) % 4 = 2
        // seats on.
        ba.oya = (ba.oya +(ba.sai1 + ba.sai2 - 1)%4)%4;
        // 席順の決定
        for(int i=0; i<4; i++) {
            // cha is each seat's position counted from ba.oya.
            player[(ba.oya + i)%4].cha = i;
        }
        iface.put_scores();
        if((game_condition & G_RUNNING)==0) return 0;
        if(speed > 0)
        {
            iface.timewait(500);
            iface.timewait(0);
        }
        if((game_condition & G_RUNNING)==0) return 0;
        // The server waits for the clients before the second roll, so both sides are in step.
        if(server_flag) Synchronize();
        if((game_condition & G_RUNNING)==0) return 0;
        
        // Second roll, handled exactly like the first; its result is the ba.oya returned.
        if(client_flag == false) ba.ThrowSaikoros();
        if(server_flag) {
            msg[0] = NETMSG_SAIKORO;
            msg[1] = (byte)((ba.sai2 << 3)|ba.sai1);
            netIF.Send(-1, msg, 2);
        }else if(client_flag) {
            while(true){
                if(netMessageCount != 0) {
                    // メッセージ受信
                    length[0] = 0x1000;
                    r = (GetNetMessage(from,kind,msg,length) ? 0:1);
                    if(r == 0) {
                        if(from[0] >= 0) {
                            if(msg[0] == NETMSG_SAIKORO && isValidSaikoro(msg[1])) {
                                Synchronize();
                                // サイコロ目取得
                                ba.sai1 = msg[1] & 0x7;
                                ba.sai2 = msg[1] >> 3;
                                break;
                            }
                        }
                    }
                }else{
                    iface.PickMessage();
                    if((game_condition & G_RUNNING)==0) return 0;
                }
            }
        }
        iface.throw_saikoro(ba.sai1, ba.sai2, ba);
        if((game_condition & G_RUNNING)==0) return 0;
        ba.oya = (ba.oya +(ba.sai1 + ba.sai2 - 1)%4)%4;                // 親を決定。
        // 席順の決定
        for(int i=0; i<4; i++) {
            player[(ba.oya + i)%4].cha = i;
        }
        iface.put_scores();
        if((game_condition & G_RUNNING)==0) return 0;
        if(speed > 0)
        {
            iface.timewait(500);
            iface.timewait(0);
        }
        if(server_flag) Synchronize();
        return ba.oya;
    }

    /**
     * 牌の配布
     */
    public void deal_hai() {
        // Deals from the wall starting at ba.oya: twelve blocks of four tiles go round the table
        // three times, then each seat gets one more, for 13 each.
        int j = ba.oya;    // 起親

        // 4個づつ配る
        for(int i=0; i<12; i++) {
            int playerNo = j%4;
            for(int k=0; k<4; k++) {
                player[playerNo].tehai.add_hai(ba.get_nexttsumo());
            }
            j++;
        }
        // ４個配り終えたら、最後に一個ずつ
        for(int i=0; i<4; i++) {
            int playerNo = j%4;
            player[playerNo].tehai.add_hai(ba.get_nexttsumo());
            j++;
        }
        // Waits are computed once every hand is complete.
        for(int i=0; i<4; i++) player[i].set_machi();
    }

    /**
     * Rejects a byte unless both packed dice are 1 to 6. b >> 3 is arithmetic, so a negative byte
     * gives a negative second die and fails.
     */
    private static boolean isValidSaikoro(byte b) {
        int s1 = b & 0x7;
        int s2 = b >> 3;
        return s1 >= 1 && s1 <= 6 && s2 >= 1 && s2 <= 6;
    }

    /**
     * Plays one hand to its end. The body is turn_loop: seat j discards, the other seats answer,
     * and then a ron, a call (j becomes the caller) or a draw by the next seat follows. A
     * hand-ending result breaks out. Every return before the final statistics leaves the hand
     * unfinished, either because G_RUNNING was cleared or because a restart was requested.
     */
    public void kyoku() {
        int kari[] = new int[1];
        int sub_seq_no[] = new int[1];

        int nakityp[] = new int[4];
        int c_nakityp[] = new int[4];

        int receive_num[] = new int[1];
        byte receive_buff[] = new byte[4096];

        // Net打牌ログ取得初期化
        if (!netKyokuLogRepeatFlag) {
            netKyokuLogOutput.reset();
            netKyokuLogKanryoFlag = false;
        }

        last_kawahai_tsumogiri_flag = false;
        state = APP_STATE_SAIKORO;

        // 初期値セット
        for (int i = 0; i < 4; i++) {
            player[(i + ba.oya) % 4].cha = i;
            player[i].init_start_kyoku();
        }
        iface.kyoku_initial();

        if ((game_condition & G_RUNNING) == 0) {
            return;
        }

        ba.init_start_kyoku();

        if ((game_condition & G_RUNNING) == 0) {
            return;
        }

        // 局再開の対応
        if (restart_kyoku_flag) {
            // A restart enters here after hanchan rebuilt netKyokuLogInput. The output log is cut
            // to the bytes the input has consumed so far and replay is switched off, so play
            // continues live from that point and is recorded again.
            restart_kyoku_flag = false;
            // 前の局打牌ログ削除
            netKyokuLogRepeatFlag = false;
            byte tbuf[];
            tbuf = netKyokuLogOutput.toByteArray();
            netKyokuLogOutput = new ByteArrayOutputStream();
            netKyokuLogOutput.write(tbuf, 0, netKyokuLogInput.getPos());
        }

        //もしホストなら
        if (server_flag && netIF == null && !netKyokuLogRepeatFlag) {
            // A server with no netIF yet opens its session without waiting for players, and
            // netCondition returns to 0.
            SetSession(false);
            netCondition = 0;
        }

        //--- 開始時メッセージ表示 ---
        iface.put_wareme();

        if ((game_condition & G_RUNNING) == 0) {
            return;
        }

        iface.put_dora(ba, 0);

        if ((game_condition & G_RUNNING) == 0) {
            return;
        }

        //--- 配牌作成 ---
        deal_hai();

        for (int i = 0; i < 4; i++) {
            player[i].on_start_kyoku();
        }
        log.Write("\n[");
        log.WriteKyoku(ba.kyoku);
        log.Write("]  親 : ");
        log.Write(player[ba.oya].name);
        log.Write("\nリーチ棒 : " + ba.reach_bou + ", 積み棒 : " + ba.honba + "\n");
        log.WriteDoras(ba);
        log.WriteLine();

        System.out.println("Start kyoku.");

        // From here on the end routines can run, and on a draw they switch state to RESULT.
        state = APP_STATE_MAIN;

        int j = ba.oya;
        for (int i = 0; i < 4; i++) {
            iface.puttehai(player[i], player[i].IsLocalPlayer());
            if ((game_condition & G_RUNNING) == 0) {
                return;
            }

        }
        // The dealer draws first. Later turns draw at the end of the turn loop or start from a call.
        player[j].hiki();

        //--- ゲームループ ---
        boolean repeat_again = false;
        // Each pass is one turn for seat j, whose draw is already done. It ends with continue
        // turn_loop for the next turn or with break when the hand is over.
        turn_loop:
        for (;;) {
            // 面子入れ替えMsg受信
            if (mentsu_changed_flag && !server_flag && !client_flag) {
                // A standalone game applies a pending member change at the top of a turn.
                // Networked games do it in the server branch below.
                mentsu_changed_flag = false;
                ChangeMentsu();
            }

            // Net再開チェックのための打牌後ログファイルのサイズ
            int Kyoku_Log_size = netKyokuLogOutput.size();

            // Net 処理
            if (netKyokuLogRepeatFlag) {
                // When the replay input is used up, play goes live. repeat_again makes the discard
                // loop refresh the screen and menus once, and pauses return.
                if (netKyokuLogInput.available() == 0) {
                    netKyokuLogRepeatFlag = false;
                    if (netCondition == NETCND_INKYOKU)
                        netCondition = 0;
                    repeat_again = true;
                    no_wait_flag = false;
                }
            } else {
                // 再開受信でなければ
                if (netIF != null
                    // 開始前
                    && netCondition == 0
                    // ホストなら
                    && server_flag) {
                    // 局開始前人数チェック
                    SetNewPlayer(4, true);

                    // 面子にAutoがいるかどうかチェック
                    int p;
                    // p stops at the first seat with auto_flag set, or at 4 if there is none.
                    for (p = 0; p < 4; p++) {
                        if (player[p].auto_flag != 0)
                            break;
                    }

                    // 居れば面子入れ替えあるかもしれない
                    if ((p < 4) || mentsu_changed_flag) {
                        // If any seat is auto or a change is pending, clients are told to wait,
                        // everyone synchronizes, the change is applied and WaitFor4Players(4) lets
                        // players join mid-hand.
                        receive_buff[0] = NETMSG_WAITNEWPLAYER;
                        netIF.Send(-1, receive_buff, 1);

                        // 面子入れ替え後の同期
                        Synchronize();
                        if ((game_condition & G_RUNNING) == 0)
                            return;

                        // 変更があれば通知
                        if (mentsu_changed_flag) {
                            mentsu_changed_flag = false;
                            ChangeMentsu();
                        }

                        // メンバー確認
                        WaitFor4Players(4);
                    }
                }
            }

            //--- 再開チェック ---
            if (restart_kyoku_flag && Kyoku_Log_size == netKyokuLogOutput.size())
                return;

            if ((game_condition & G_RUNNING) == 0)
                return;
            iface.puttehai(player[j], player[j].IsLocalPlayer());
            if ((game_condition & G_RUNNING) == 0)
                return;

            if (speed > 0 && !no_wait_flag)
                iface.timewait(100 * speed);

            if ((game_condition & G_RUNNING) == 0)
                return;

            int result_e;
            //--- 打牌 ---
            for (;;) {
                // sutehai may return 0x10000 or 0x10001 to run again; 0x10000 also resynchronizes
                // and reruns the member check. Below, -1 and -2 end in a draw, 2 is a tsumo win,
                // values with bit 0x400 go to chankan and any other nonzero value is handled as a
                // riichi discard.
                result_e = player[j].sutehai();
                if ((game_condition & G_RUNNING) == 0)
                    return;
                // Net再開チェック
                if (restart_kyoku_flag && Kyoku_Log_size == netKyokuLogOutput.size())
                    return;

                // 0x10000 also cancels a pending post-replay refresh, since WaitFor4Players
                // redraws the table.
                if (result_e == 0x10000) {
                    repeat_again = false;

                    Synchronize();
                    WaitFor4Players(4);
                    if ((game_condition & G_RUNNING) == 0)
                        return;
                } else if (repeat_again) {
                    repeat_again = false;

                    // 再開後の画面とメニューを整える
                    iface.SetMenuOpenMode();
                    for (int i = 0; i < 4; i++)
                        iface.puttehai(player[i], player[i].IsLocalPlayer());
                }

                // Leaves the retry loop for every result other than the two retry codes.
                if (result_e != 0x10000 && result_e != 0x10001)
                    break;
            }
            if (result_e == -1) {
                //--- 四槓流れ ---
                iface.put_under_shadow(player[j], true);
                nagare("四槓流れ");
                break;
            }

            if (result_e == -2) {
                //--- 九種九牌 ---
                iface.put_under_shadow(player[j], true);
                nagare("九種九牌", player[j]);
                break;
            }
            if (result_e == 2) {
                //--- 自摸和 ---
                for (int i = 0; i < 4; i++) {
                    // Every seat, in order from j, is told of the tsumo and its tile before
                    // scoring.
                    int p = (j + i) % 4;
                    player[p].on_action(MJ_Player.MJPIR_TSUMO, j, j, player[j].tsumohai);
                }
                iface.put_under_shadow(player[j], true);
                tsumo(j);
                if (restart_kyoku_flag)
                    return;
                break;
            }

            // Bits 6 to 9 carry the declarer mask and bits 0 to 5 the tile. Example: 0x400 |
            // 0b0010<<6 | 5 means seat 1 declared on tile 5.
            if ((result_e & 0x400) == 0x400) {

                //--- 暗槓、カン後自摸和 ---
                chankan(((result_e >> 6) & 0x0f), j, (result_e & 0x03f));
                break;
            }

            if (speed > 0 && !no_wait_flag)
                iface.timewait(0);

            if ((game_condition & G_RUNNING) == 0) {
                return;
            }

            //捨て牌表示
            iface.put_under_shadow(player[j], true);
            if ((game_condition & G_RUNNING) == 0) {
                return;
            }

            // Only a result of 1 asks put_kawa for the marked drawing; every other discard uses 0.
            iface.put_kawa(ba, player[j], result_e == 1 ? 1 : 0);

            if ((game_condition & G_RUNNING) == 0)
                return;
            iface.snd_tan(player[j]);

            if ((game_condition & G_RUNNING) == 0)
                return;

            if (wait_time > 0 && (!no_wait_flag)) {
                iface.timewait(100 * speed); // speedを掛けて待ち時間を変化させる
                iface.timewait(0);
            }

            // 牌構えと捨て牌牌リフレッシュ
            iface.puttehai(player[j], player[j].IsLocalPlayer());
            if ((game_condition & G_RUNNING) == 0)
                return;

            // The server waits for clients without resetting sync_check, which Synchronize(false)
            // leaves as it is.
            if (server_flag) {
                Synchronize(false);
            }

            if ((game_condition & G_RUNNING) == 0)
                return;

            // The last kawa entry of seat j is the tile just discarded.
            byte sute_p = ba.kawa[ba.kawa_max[j] - 1][j];

            log.WritePlayerAction(player[j], "<捨て牌 : ", false);
            log.WriteHai(sute_p);
            log.Write(">");
            // Any nonzero result_e that gets this far is handled as a riichi discard. It is logged
            // with <リーチ>, reported as MJPIR_REACH instead of MJPIR_SUTEHAI, and passed to reach(j)
            // after the calls are settled.
            if (result_e != 0)
                log.Write("<リーチ>");
            log.WriteLine();

            // 四風子連打 is checked before anyone is asked about the discard.
            if (su_fontsu_renta_check()) {
                //--- 四風子連打 ---
                nagare("四風子連打");
                break;
            } else {
                if (wait_time > 0) {
                    if (!no_wait_flag) {
                        iface.timewait(wait_time);
                    }
                }

                // Seat that takes the discard by a call, or -1; ron_count counts seats answering
                // ron.
                int nakibreak = -1;
                int ron_count = 0;
                //--- 他家の動作 ---
                if (netKyokuLogRepeatFlag) { //--- net再開の処理
                    for (int i = 1; i < 4; i++) {
                        int p = (i + j) % 4;
                        // Replay path: the three answers come from the saved log in the order they
                        // were written after the calls were settled, not from the players.
                        // c_nakityp is forced to 63 so every ability bit is set.
                        nakityp[p] = netKyokuLogInput.read();
                        c_nakityp[p] = 63;
                        // Low 4 bits hold the answer kind, with 4 for ron. SetNakiPrepare gets a
                        // remapped code: 4 becomes 6 and codes above 4 drop by 2, and flag 0x40
                        // becomes 0x100. Example: 5 becomes 3 and 0x41 becomes 0x101.
                        int naki_code = nakityp[p] & 0xf;

                        if (naki_code == 4) {
                            // ロン
                            ron_count++;
                            naki_code = 6;
                        } else {
                            if (naki_code > 4)
                                naki_code -= 2;
                            if ((nakityp[p] & 0x40) == 0x40)
                                naki_code |= 0x100;
                        }
                        player[p].SetNakiPrepare(naki_code);
                    }
                } else {
                    // The discarder is told first; its return value is not used.
                    player[j].on_action(
                            (result_e != 0) ? MJ_Player.MJPIR_REACH : MJ_Player.MJPIR_SUTEHAI, j, 0, sute_p);

                    for (int i = 1; i < 4; i++) {
                        int p = (i + j) % 4;
                        // c_nakityp is the set of calls the seat may make; (i == 1) flags the seat
                        // right after the discarder.
                        c_nakityp[p] = player[p].nakability(sute_p, (i == 1));
                        // Only players with user_id 0 answer at once, and never on a client.
                        // Everyone else stays at -1 until a message arrives. The server prompts
                        // remote non-auto players individually with NETMSG_SYNC.
                        if (!(player[p].user_id == 0 && !client_flag)) {
                            nakityp[p] = -1;
                            if (server_flag && player[p].IsRemote()
                                && player[p].auto_flag == 0) {
                                receive_buff[0] = NETMSG_SYNC;
                                netIF.Send(((MJP_Remote)player[p]).netID, receive_buff, 1);
                            }

                            continue;
                        }

                        // The server broadcasts each immediate answer as NETMSG_KOE: the seat, then
                        // the answer truncated to a byte.
                        nakityp[p] = player[p].on_action(
                                ((result_e != 0) ? MJ_Player.MJPIR_REACH : MJ_Player.MJPIR_SUTEHAI), j, 0, sute_p);
                        if (server_flag) {
                            receive_buff[0] = NETMSG_KOE;
                            receive_buff[1] = (byte)p;
                            receive_buff[2] = (byte)nakityp[p];
                            netIF.Send(-1, receive_buff, 3);
                        }

                        // Only an exact 4 counts as ron here; other answers keep their flag bits.
                        if (nakityp[p] == 4) {
                            ron_count++;
                        }
                    }
                    if ((game_condition & G_RUNNING) == 0)
                        return;

                    // The server resets sync_check so that peers of other groups count as done and
                    // the later wait covers only this table.
                    if (server_flag) {
                        for (int i = 0; i < netIF.maxPlayers; i++) {
                            sync_check[i] = (netIF.playerGroup[i] != thisGroupNo);
                        }
                    }
                }

                //--- 自家の特殊な動作 ---
                int kijun = kijun_plno;
                // The kijun seat, when local, not the discarder and still undecided, answers here.
                // user_id 0 answers at once. Otherwise PrepareKoe is used, and a result of 0 is
                // taken as a pass.
                if ((j != kijun) && !player[kijun].IsRemote()
                    && (nakityp[kijun] < 0)) {
                    if (player[kijun].user_id == 0) {
                        nakityp[kijun] = player[kijun].on_action(
                                (result_e != 0) ? MJ_Player.MJPIR_REACH : MJ_Player.MJPIR_SUTEHAI, j, 0, sute_p);
                        if (nakityp[kijun] == 4)
                            ron_count++;
                    } else {
                        // net対戦
                        if (((MJP_User)player[kijun]).PrepareKoe(j) == 0)
                            nakityp[kijun] = 0;
                    }
                    // A client may not leave the loop until the server has sent NETMSG_SYNC.
                    // Elsewhere the only requirement is that the base player has decided.
                    boolean self_send = !client_flag;
                    // Loops until the kijun seat answers and, on a client, until the server's
                    // NETMSG_SYNC has arrived. NETMSG_KOE answers from other seats are applied
                    // along the way.
                    for (;;) {
                        // 他家がロン・ポン・カンを宣言し、自家がロンできなければ鳴かない
                        if (nakityp[kijun] < 0) {
                            // Automatic pass: when ron_count is nonzero or seat j+2 or j+3
                            // answered 1 or 2, and c_nakityp lacks bit 0x20, the kijun seat passes
                            // and its prompt is cleared.
                            int naki2 = nakityp[(2 + j) % 4] & 0x0f;
                            int naki3 = nakityp[(3 + j) % 4] & 0x0f;
                            if ((ron_count > 0 || naki2 == 1
                                || naki2 == 2
                                || naki3 == 1
                                || naki3 == 2
                            ) && ((c_nakityp[kijun] & 0x20) == 0)) {
                                nakityp[kijun] = 0;
                                iface.CleanKoe();
                            }
                        }

                        if (!(nakityp[kijun] < 0) && self_send == true)
                            break;

                        // While no message is pending, the kijun seat is asked again through
                        // on_action on each poll. A stop clears any open prompt before returning.
                        while (netMessageCount == 0) {
                            iface.PickMessage();
                            if ((game_condition & G_RUNNING) == 0) {
                                if (nakityp[kijun] < 0)
                                    iface.CleanKoe();

                                return;
                            }
                            if (nakityp[kijun] < 0) {
                                nakityp[kijun] = player[kijun].on_action(
                                        (result_e != 0) ? MJ_Player.MJPIR_REACH : MJ_Player.MJPIR_SUTEHAI, j, 0, sute_p);
                                if (nakityp[kijun] >= 0)
                                    iface.CleanKoe();
                                if (nakityp[kijun] == 4)
                                    ron_count++;
                            }

                            if (!(nakityp[kijun] < 0) && self_send == true)
                                break;
                        }

                        if (nakityp[kijun] >= 0 && self_send == true)
                            break;

                        // 無しなら同期待ちを飛ばす
                        if (!server_flag && !client_flag)
                            continue;

                        //--- 同期パケット受信待ち ---
                        receive_num[0] = 4096;
                        // Reads one message. Failed reads and notices just loop, and only
                        // NETMSG_SYNC and NETMSG_KOE change anything.
                        boolean rnmr = GetNetMessage(kari, sub_seq_no, receive_buff, receive_num);
                        if (rnmr == false || kari[0] < 0) {
                            continue;
                        }
                        // SYNC from the server allows a client to leave the loop once the kijun
                        // seat has decided.
                        if (receive_buff[0] == NETMSG_SYNC)
                            self_send = true;

                        if (receive_buff[0] != NETMSG_KOE) {
                            continue;
                        }
                        byte naki_pno = receive_buff[1];
                        // A seat byte outside 0 to 3 drops the message.
                        if (naki_pno < 0 || naki_pno >= nakityp.length) {
                            continue;
                        }

                        // 人間の鳴き可能性追加
                        nakityp[naki_pno] = receive_buff[2];
                        int naki_code = nakityp[naki_pno] & 0xf;

                        if (naki_code == 4) {
                            ron_count++;
                            naki_code = 6;
                        } else {
                            if (naki_code > 4)
                                naki_code -= 2;
                            if ((nakityp[naki_pno] & 0x40) != 0)
                                naki_code |= 0x100;
                        }
                        ((MJP_Remote)player[naki_pno]).SetNakiPrepare(naki_code);

                    }

                    // The kijun seat's final answer is broadcast, truncated to a byte.
                    if (server_flag || client_flag) {
                        receive_buff[0] = NETMSG_KOE;
                        receive_buff[1] = (byte) kijun_plno;
                        receive_buff[2] = (byte) nakityp[kijun];
                        netIF.Send(-1, receive_buff, 3);
                    }
                }
                if (server_flag) {
                    // The server stops waiting on auto players that are still undecided. -2 is
                    // negative, so the server's pass broadcast later resolves it to a logged 0. It is
                    // not -1, so naki_loop does not block on it.
                    for (int i = (1 + j); i < (4 + j); i++) {
                        // Covers seats j+1 to j+3, wrapped into 0 to 3.
                        int seat = i % 4;
                        if (player[seat].auto_flag != 0  && nakityp[seat] == -1)
                            nakityp[seat] = -2;
                    }
                }

                // Repeats until no seat after j is -1, then settles the discard. While waiting,
                // the loop at its end reads NETMSG_KOE answers one at a time.
                naki_loop:
                for (;;) {
                    // あるプレイヤーで鳴き不明だったら
                    int i = 1;
                    // i stops at the first seat still -1, or reaches 4 when none is.
                    while (i < 4) {
                        if (nakityp[(i + j) % 4] == -1)
                            break;
                        i++;
                    }

                    // 鳴き不明でなければ
                    if (i == 4) {
                        // Every other seat now has an answer (or a -2 that no one waits on).
                        // Outside replay, one byte per seat is appended in seat order after the
                        // discarder. This is the same order the replay path reads them back, so a replay
                        // consumes exactly what was written here.
                        if (!netKyokuLogRepeatFlag) {
                            // A client waits for the server, which has already broadcast passes
                            // for undecided seats.
                            if (client_flag) {
                                Synchronize();
                            } else if (server_flag) {
                                // The server turns every remaining negative answer into a
                                // broadcast pass, so clients see the same three answers.
                                for (int k = 1; k < 4; k++) {
                                    int p = (k + j) % 4;
                                    if (nakityp[p] < 0) {
                                        receive_buff[0] = NETMSG_KOE;
                                        receive_buff[1] = (byte) p;
                                        receive_buff[2] = 0;
                                        netIF.Send(-1, receive_buff, 3);
                                        nakityp[p] = 0;
                                    }
                                }
                                Synchronize(false);
                            }
                            // 鳴き結果をログに記録
                            for (int k = 1; k < 4; k++) {
                                int p = (k + j) % 4;
                                // ByteArrayOutputStream.write keeps the low 8 bits, so each answer
                                // fits one log byte.
                                netKyokuLogOutput.write(nakityp[p]);
                            }
                        }

                        //--- ロン ---
                        if (ron_count > 0) {
                            // Ron settlement comes before kan limits, riichi and calls: one valid
                            // ron ends the hand.
                            iface.neg_last_kawahai(Color.red);
                            if ((game_condition & G_RUNNING) == 0)
                                return;

                            int agari_count = 0;
                            boolean agarable[] = new boolean[4];
                            byte ron_hai = ba.kawa[ba.kawa_max[j] - 1][j];
                            for (int k = 1; k < 4; k++) {
                                int p = (k + j) % 4;
                                if (nakityp[p] == 4) {
                                    // agarable checks whether the hand really wins on the discard;
                                    // ron_count counts declarations only.
                                    agarable[p] = player[p].agarable(ron_hai);
                                    if (agarable[p])
                                        agari_count++;
                                }
                            }

                            //--- 三家和 ---
                            if (rule.ron_sel != 2 && ron_count == 3 && agari_count == 3) {
                                for (int k = 1; k < 4; k++) {
                                    int p = (k + j) % 4;
                                    if (nakityp[p] == 4) {
                                        player[p].open_state_flag = true;
                                        iface.puttehai(player[p], true);
                                        if ((game_condition & G_RUNNING) == 0)
                                            return;
                                    }
                                }
                                log.WriteLine("流局 : 三家和");
                                iface.nagare("三家和");
                                ba.honba++;
                                break;
                            }

                            int agari_num = 0;
                            boolean oya_agari = false;
                            boolean dbl_ron = false;
                            // Declarers in turn order from the discarder. Every seat is told of
                            // each ron before it is scored.
                            for (int k = 1; k < 4; k++) {
                                int p = (k + j) % 4;
                                if (nakityp[p] == 4) {
                                    for (int m = 0; m < 4; m++) {
                                        player[(p + m) % 4].on_action(
                                                MJ_Player.MJPIR_RON, p, j, sute_p);
                                    }
                                    // With at least one real winner and dblron_chonbo 0, declarers
                                    // who cannot win are skipped. Otherwise ron runs and its own
                                    // checks may end in chonbo.
                                    if (agari_count <= 0 || rule.dblron_chonbo != 0 || agarable[p]) {
                                        // dbl_ron is passed as chankan_agari, so only the first
                                        // scorer collects honba and reach sticks.
                                        int ron_result = ron(p, j, dbl_ron);
                                        if (restart_kyoku_flag)
                                            return;
                                        iface.put_scores();
                                        if ((game_condition & G_RUNNING) == 0)
                                            return;
                                        if (ron_result == 0)
                                            continue;
                                        agari_num++;
                                        if (p == ba.oya)
                                            oya_agari = true;
                                        if (rule.ron_sel == 0)
                                            break;
                                        dbl_ron = true;
                                    }
                                }
                            }

                            // A winning ba.oya keeps the seat with one more honba, unless it was
                            // the only winner and check_topoya_agariend moves the seat on. Any
                            // other winner passes the seat and clears honba.
                            if (agari_num > 0) {
                                if (oya_agari) {
                                    // 親の和了は連荘
                                    ba.honba++;
                                    if (agari_num == 1 && check_topoya_agariend()) {
                                        ba.honba = 0;
                                        ba.kyoku++;
                                        ba.oya = (ba.oya + 1) % 4;
                                    }
                                    break;
                                }
                                ba.honba = 0;
                                ba.kyoku++;
                                ba.oya = (ba.oya + 1) % 4;
                                break;
                            }

                            // No ron scored, since every declarer ended in chonbo. Honba rises,
                            // and the seat moves on only if ba.oya, not being the discarder, had
                            // declared.
                            ba.honba++;
                            if (j != ba.oya && nakityp[ba.oya] == 4) {
                                ba.kyoku++;
                                ba.oya = (ba.oya + 1) % 4;
                            }
                            break;
                        }

                        // Checked before the discard becomes safe or a call is applied.
                        if (su_kan_check(j)) {
                            nagare("四槓流れ");
                            break;
                        }

                        // The discard was not taken by ron, so it is marked safe before any call,
                        // for the discarder and riichi seats in anpai as well.
                        set_anpai(j);

                        //--- リーチ ---
                        if (result_e != 0) {
                            // Riichi is committed only after no ron took its tile. The stick is
                            // paid and ippatsu is set inside reach.
                            reach(j);
                            if ((game_condition & G_RUNNING) == 0)
                                return;

                            int k;
                            // k reaches 4 only when every seat is in riichi, which ends the hand
                            // as 四人リーチ.
                            for (k = 0; k < 4; k++) {
                                if (player[k].reach_flag == 0)
                                    break;
                            }
                            //--- 四人リーチ ---
                            if (k == 4) {
                                for (int m = 0; m < 4; m++) {
                                    player[m].open_state_flag = true;
                                    iface.puttehai(player[m], true);
                                    if ((game_condition & G_RUNNING) == 0)
                                        return;
                                }
                                log.WriteLine("流局 : 四人リーチ");
                                iface.nagare("四人リーチ");
                                // An invalid riichi among the four ends in chonbo, and
                                // noten_reach_check has then already moved honba.
                                boolean noten_reach = noten_reach_check();
                                if (restart_kyoku_flag)
                                    return;
                                if (!noten_reach)
                                    ba.honba++;
                                break;
                            }
                        }

                        //--- 鳴きの優先順位 ---
                        for (int k = 1; k < 4; k++) {
                            // The first seat after j whose answer is 1 (flag bits allowed) or
                            // exactly 2, and whose c_nakityp allows it (bit 1 or bit 2), takes
                            // priority over the other answers.
                            int p = (k + j) % 4;
                            // 注意： ポンおよびカンの優先処理
                            if ((((nakityp[p] & 0xf) == 1)
                                    && ((c_nakityp[p] & 1) == 1))
                                    || (((nakityp[p] == 2)
                                        && ((c_nakityp[p] & 2) == 2))
                                    )) {
                                nakibreak = p;
                                break;
                            }
                        }

                        //--- 副露に関する処理 ---
                        if (nakibreak < 0) {
                            // When no answer has priority, any seat still negative is asked
                            // through on_action, and a priority answer found now still wins.
                            for (int k = 1; k < 4; k++) {
                                int p = (k + j) % 4;
                                if (nakityp[p] < 0) {
                                    nakityp[p] = player[p].on_action(
                                        ((result_e != 0) ? MJ_Player.MJPIR_REACH : MJ_Player.MJPIR_SUTEHAI), j, 0, sute_p);
                                }

                                if ((((nakityp[p] & 0xf) == 1)
                                        && ((c_nakityp[p] & 1) == 1))
                                    || (((nakityp[p] == 2)
                                            && ((c_nakityp[p] & 2) == 2))
                                        )) {
                                    nakibreak = p;
                                    break;
                                }
                            }
                        }

                        if (nakibreak < 0) {
                            // 次を決定
                            for (int k = 1; k < 4; k++) {
                                int p = (k + j) % 4;
                                if (nakityp[p] != 0) {
                                    nakibreak = p;
                                    break;
                                }
                            }
                        }

                        //--- 副露処理 ---
                        if (nakibreak >= 0) {
                            // naki(j) runs only outside replay. naki_moto applies the call from
                            // the answer code and returns the action sent to every seat.
                            if (!netKyokuLogRepeatFlag)
                                player[nakibreak].naki(j);
                            int ac = player[nakibreak].naki_moto(nakityp[nakibreak], j);
                            player[j].nagashi_mangan_flag = 0; // 流し満貫剥奪

                            iface.neg_last_kawahai();
                            // Bit 2 of kawa_condition marks the discard as called.
                            ba.kawa_condition[ba.kawa_max[j] - 1][j] |= 2;
                            if ((game_condition & G_RUNNING) == 0)
                                return;

                            iface.put_mintsu(player[nakibreak]);
                            if ((game_condition & G_RUNNING) == 0)
                                return;
                            for (int k = 0; k < 4; k++) {
                                player[(nakibreak + k) % 4].on_action(ac, nakibreak, j, sute_p);
                            }

                            // A kan call (answer 2) that leaves more than five dora indicators
                            // ends in 四槓流れ.
                            if (nakityp[nakibreak] == 2 &&
                                ba.doras > 5) {
                                nagare("四槓流れ");
                                break;
                            }

                            // 次にスイッチ
                            j = nakibreak;
                            // The caller moves next without drawing, so its turn starts at the
                            // discard.
                            continue turn_loop;
                        } else //--- 打牌継続 ---
                        {
                            if (speed > 0 && (!no_wait_flag)) {
                                iface.timewait(0);
                            }

                            if ((game_condition & G_RUNNING) == 0)
                                return;

                            // 流局自摸残り無くなったか
                            if (ba.hai_remain <= 0) {
                                // An empty wall settles through ryuukyoku.
                                ryuukyoku();
                                break;
                            }
                            // Next seat, wrapping from 3 back to 0, draws and plays the next turn.
                            j++;
                            if (j > 3) j = 0;

                            // 自摸
                            player[j].hiki();
                            continue turn_loop;
                        }
                    }

                    //--- 鳴きＭＳＧ受信待ち ---
                    do {
                        // Handles at most one message per pass, then rechecks the whole answer
                        // state.
                        if (netMessageCount != 0) {
                            receive_num[0] = 4096;
                            boolean rnmr = GetNetMessage(kari, sub_seq_no, receive_buff, receive_num);
                            if (rnmr == false)
                                continue naki_loop;
                            // A negative sender means no answer is coming. The server then stops
                            // waiting on undecided auto players, as before naki_loop.
                            if (kari[0] < 0) {
                                if (server_flag) {
                                    for(int k = 1; k < 4; k++) {
                                        int seat = (k + j) % 4;
                                        if (player[seat].auto_flag != 0  && nakityp[seat] == -1)
                                            nakityp[seat] = -2;
                                    }
                                }

                                continue naki_loop;
                            }

                            if (receive_buff[0] != NETMSG_KOE)
                                continue naki_loop;
                            if (receive_buff[1] < 0 || receive_buff[1] >= nakityp.length)
                                continue naki_loop;

                            // Seat numbers in these answers are server-relative and shifted by
                            // server_plno.
                            int p = (receive_buff[1] + server_plno) % 4;
                            nakityp[p] = receive_buff[2];
                            int naki_code = nakityp[p] & 0xf;

                            if (naki_code == 4) {
                                ron_count++;
                                naki_code = 6;
                            } else {
                                if (naki_code > 4)
                                    naki_code -= 2;
                                if ((nakityp[p] & 0x40) != 0)
                                    naki_code |= 0x100;
                            }
                            ((MJP_Remote)player[p]).SetNakiPrepare(naki_code);
                            continue naki_loop;
                        }

                        // Nothing pending, so UI events are processed until a message arrives or
                        // G_RUNNING is cleared.
                        iface.PickMessage();
                    } while ((game_condition & G_RUNNING) != 0);
                    // Reached only when G_RUNNING was cleared while waiting.
                    return;
                } // for(;;)

                // Reached only by a break inside naki_loop, which means the hand is over.
                break;
            } //--- ループ閉じ ---

        }
        if ((game_condition & G_RUNNING) == 0)
            return;

        // Net再開チェック
        if (restart_kyoku_flag)
            return;

        // A finished hand leaves replay and the no-wait catch-up mode.
        no_wait_flag = false;
        netKyokuLogRepeatFlag = false;

        // Hand statistics: hands played and calls made, counted as mkas + mkos + mss.
        for (int i = 0; i < 4; i++) {
            player[i].player_info.kyokus++;
            MJ_Tehai tehai = player[i].tehai;
            player[i].player_info.nakis += tehai.mkas + tehai.mkos + tehai.mss;
        }
        player_info_update_no++;
    }

  //------------------------------
  //  流局処理
  //------------------------------
  protected void ryuukyoku(){
			// Settles an exhausted wall. With nagashi mangan enabled, flagged seats score first.
			// Otherwise tenpai is checked and karaten is ruled out, 30 points change hands, and
			// ba.oya moves on when not tenpai and the round's bit is set.
			log.WriteLine("\n<流局>");

			//流し満貫
			int honba_temp = ba.honba;
			// Counts seats with a nagashi_mangan_flag, in order from ba.oya; three or more with
			// ron_sel not 2 make a 三家和 draw.
			int count = 0;
			if (rule.yaku_han[RULE.YK_NAGASHIMANGAN] > 0) {
				for (int i = 0; i < 4; i++) {
					int id = (ba.oya+i)%4;
					if (player[id].nagashi_mangan_flag != 0) {
						log.WritePlayerAction(player[id], "<流し満貫>");
						count++;
					}
				}

				if (rule.ron_sel != 2 && count >= 3) {
					log.WriteLine("流局 : 三家和");
					iface.nagare("三家和＠流し満貫");
					ba.honba++;
					return;
				}
				else {
					int result = 0;
					for (int i = 0; i < 4; i++) {
						int id = (ba.oya+i)%4;
						if (player[id].nagashi_mangan_flag != 0) {
							player[id].nagashi_mangan_flag = 2;
							tsumo(id,true);
							if (restart_kyoku_flag) return;
							// Bit i is the i-th seat from ba.oya, so bit 0 set means ba.oya
							// scored.
							result |= (1<<i);

							// honba is zeroed after each scorer, so only the first one's payment
							// includes it; the saved value is restored below before rotation.
							ba.honba = 0;
						}
					}
					if (result != 0) {
						// Same rotation as a tsumo: ba.oya keeps the seat unless
						// check_topoya_agariend applies, and any other scorer passes it.
						ba.honba = honba_temp;
						if ((result&0x01) == 0x01) {
							ba.honba++;
							if (result == 0x01 && check_topoya_agariend()) {
								ba.honba = 0;
								ba.kyoku++;
								ba.oya = (ba.oya+1)%4;
							}
						}
						else {
							ba.honba = 0;
							ba.kyoku++;
							ba.oya = (ba.oya+1)%4;
						}
						return;
					}
				}
			}

			//テンパイ計算
		String str[] = { "カラテン", "ノーテン", "テンパイ" };
		// Waits are recomputed from the final hands.
		for (int i = 0; i < 4; i++) player[i].set_machi();
        // A chonbo for an invalid riichi replaces the tenpai payments; noten_reach_check has
        // already moved honba and ba.oya.
        if (noten_reach_check()) return; //ノーテンリーチの確認
        if (restart_kyoku_flag) return;
		for (int i = 0; i < 4; i++) { // カラテン検出
			// Karaten check for tenpai seats when ba.hanshiba is 2 or sakizuke is set. Each
			// waiting tile is scored with MJ_Calc. With sakizuke 0 one scoring tile is enough, and
			// j reaching 34 means none scored. With sakizuke set, any non-scoring wait makes the
			// seat noten.
			if (player[i].tenpai_flag == 1 && (ba.hanshiba == 2 || rule.sakizuke != 0)) {
				MJ_Calc calc = new MJ_Calc();
				calc.initialize(ba, player[i], 0);
				calc.machi = player[i].machi;
				int j;
				for (j = 0; j < 34; j++)
					if (player[i].machi[j] != 0) {
						if (rule.sakizuke == 0) player[i].tsumohai = j;
						calc.atarihai = j;
						calc.analize();
						if (calc.score <= 0) {
							if (rule.sakizuke != 0) {
								player[i].tenpai_flag = 0;
								break;
							}
						}
						else {
							if (rule.sakizuke == 0) break;
						}
					}
				// tsumohai was borrowed for the trial scoring and is cleared afterwards.
				player[i].tsumohai = -1;
				// どの待ちでもアガれない場合はノーテン扱い
				if (rule.sakizuke == 0 && j == 34) player[i].tenpai_flag = 0;
			}
			if (player[i].tenpai_flag == 1) count++;

			// tenpai_flag -1, 0 and 1 index the three labels.
			log.WritePlayerAction(player[i], str[player[i].tenpai_flag+1]);
			log.WriteTehai(player[i]);
			log.WriteLine();
		}
		int inc1, inc2;
		// 30 units (3000 points) are split between the tenpai and noten seats. Example: one tenpai
		// seat gets +30 and the others -10 each; two and two give +15 and -15; three give +10 each
		// and the noten seat -30. All tenpai or none means no change.
		if (count != 0 && count != 4) {
			inc1 = 30/count;
			inc2 = -30/(4-count);
		}
		else {
			inc1 = 0;
			inc2 = 0;
		}
		for (int i = 0; i < 4; i++) {
			if (player[i].tenpai_flag == 1)  
				sc_inc[i] = inc1;
			else               
				sc_inc[i] = inc2;
		}

			//論理は処理終了
			reason_end_kyoku = MJEK_RYUKYOKU;
			for (int i = 0; i < 4; i++)
				player[i].on_end_kyoku();
			state = APP_STATE_RESULT;

			//表示
			log.WriteScoreInc(player, sc_inc);
			// Scores change only after the display, and not at all if it triggered a restart.
			iface.ryuukyoku(this,sc_inc);
			//表示が終わったら持ち点を変動させ場を流す
			if (restart_kyoku_flag) return;
			for (int i = 0; i < 4; i++) player[i].score += sc_inc[i];

			// ba.oya moves on when it is not tenpai and bit kyoku/4 of noten_oyanagare is set.
			// Example: kyoku 5 tests bit 1.
			if ((rule.noten_oyanagare&(1<<ba.kyoku/4)) != 0 && player[ba.oya].tenpai_flag != 1) {
				ba.kyoku++;
				ba.oya = (ba.oya+1)%4;
}

			// honba rises on every draw, whether or not the seat moved.
			ba.honba++;
}

  //------------------------------
  //  ツモアガリ
  //------------------------------
  protected void tsumo(int plno) { tsumo(plno,false); }
  /**
   * Settles a tsumo win by plno. keep_kyoku (nagashi scoring from ryuukyoku) skips the hand log
   * lines and leaves ba.oya, honba and kyoku to the caller. Every failure ends in chonbo instead
   * of scoring.
   */
  protected void tsumo(int plno,boolean keep_kyoku){
		player[plno].open_state_flag = true;
		iface.puttehai(player[plno], true);
        if ((game_condition&G_RUNNING) == 0) return;
        int ap;
        if (!keep_kyoku) {
    		log.WritePlayerAction(player[plno], "<ツモ>");
    		log.WriteTehai(player[plno]);
        }
		MJ_Calc calc = new MJ_Calc();
		int inc1 = 0, inc2 = 0;

		//アガリ牌番号取得
		int last_tsumo = player[plno].tsumohai;

		//フリテンリーチチェック
		if ((rule.furiten_reach&2) == 0 && player[plno].reach_flag != 0) {
			// With bit 2 of furiten_reach clear, a riichi seat whose wait includes any tile in
			// anpai or anpai2 is penalized.
			for (int j = 0; j < 34; j++) {
				if (player[plno].machi[j] != 0) { // リーチ後の待ちとマッチしている
					if (player[plno].anpai[j] != 0 || player[plno].anpai2[j] != 0) { // 捨てている牌である
						chonbo(plno, "フリテンリーチ");
						return;
					}
				}
			}
		}

		//構成変え暗槓チェック
		if (player[plno].reach_flag == -2) {
			// reach_flag -2 is penalized before scoring.
			chonbo(plno, "構成変え暗槓");
			return;
		}

		//アガリ計算
		calc.initialize(ba, player[plno], last_tsumo);
		calc.analize();
		//アガっていない場合
		if (calc.score <= 0) {
			// han 0 means no yaku. Otherwise hanari_status chooses between the two remaining rule
			// failures.
			if (calc.han == 0) {
				chonbo(plno, "役がありません。");
			}
			else {
				if ( calc.hanari_status != 0 )
					chonbo( plno, "完全先付けです。" );
				else
					chonbo(plno, "二飜しばりです。");
			}
			return;
		}

		//点数計算
		for (int i = 0; i < 4; i++) sc_inc[i] = 0;
		ap = calc.score;//アガリ点数
		if (rule.pao == 0 || player[plno].pao_plno < 0) { // 通常の得点処理
			if (plno == ba.oya) {
				// Payments are rounded up to whole hundreds. Example: 7700 by a non-oya costs each
				// child (1925 + 99) / 100 = 20 and ba.oya (3850 + 99) / 100 = 39. When ba.oya
				// wins, each seat pays ap/3 rounded up the same way.
				inc1 = (ap/3+99)/100;
			}
			else {
				inc1 = (ap/4+99)/100;
				inc2 = (ap/2+99)/100;
			}
			for (int i = 0; i < 4; i++) {
				if (i == plno) continue;
				// Each payer also pays 1 unit (100 points) per honba. wareme doubles a payment
				// when the winner or that payer holds ba.wareme.
				sc_inc[i] = -((i == ba.oya)?inc2:inc1) - ba.honba;
                if (rule.wareme != 0 && (ba.wareme == plno || ba.wareme == i)) {
                    sc_inc[i] *= 2;
                }
			}
		}
		else { // 責任払い
			// Under pao the responsible seat pays the full value rounded up, plus 3 units per
			// honba, with wareme doubling when it or the winner holds ba.wareme.
			sc_inc[player[plno].pao_plno] = -(ap+99)/100 - ba.honba*3;
            if (rule.wareme != 0 && (ba.wareme == player[plno].pao_plno || ba.wareme == plno)) {
                sc_inc[player[plno].pao_plno] *= 2;
            }
		}

		//トータル点数調整
		for (int i = 0; i < 4; i++) if (i != plno) sc_inc[plno] -= sc_inc[i];
		// The winner gets what the others lose plus 10 units per reach stick.
		sc_inc[plno] += ba.reach_bou*10;

		//論理は処理終了
		reason_end_kyoku = MJEK_AGARI;
		for (int i = 0; i < 4; i++)
			player[i].on_end_kyoku();
		state = APP_STATE_RESULT;

		//表示
		log.WriteAgari(calc, player[plno], ba);
		log.WriteScoreInc(player, sc_inc);
		iface.agari(calc, plno, -1, sc_inc);
        if ((game_condition&G_RUNNING) == 0) return;

		//表示が終わったら持ち点を変動させ場を流す
		if (restart_kyoku_flag) return;

		// Statistics and scores change only after the display, and not if it triggered a restart.
		player[plno].SetPlayerInfoOnAgari(calc);
		player_info_update_no++;

		for (int i = 0; i < 4; i++) {
			player[i].score += sc_inc[i];
        }
        // Sticks go to the winner, so the table is cleared.
        ba.ClearReachBou();

        // ba.oya keeps the seat with one more honba unless check_topoya_agariend applies; a
        // child's win passes the seat and clears honba.
        if (keep_kyoku) return;
		if (plno == ba.oya) {
            if (check_topoya_agariend()) {
                ba.honba = 0;
                ba.kyoku++;
                ba.oya = (ba.oya+1)%4;
            }
            else ba.honba++;
		}
		else {
			ba.honba = 0;
			ba.kyoku++;
			ba.oya = (ba.oya+1)%4;
		}
	}

  //------------------------------
  //  ロンアガリ
  //------------------------------
  protected int ron(int plno,int targetPlno) { return ron(plno,targetPlno,false,-1); }
  protected int ron(int plno,int targetPlno,boolean chankan_agari) { return ron(plno,targetPlno,chankan_agari,-1); }
  /**
   * Settles a ron by plno on targetPlno. last_sutehai (0 or more) names the tile directly and
   * marks the calc as chankan; otherwise the tile is targetPlno's last discard. Returns 1 when
   * scored, or when a restart interrupted the display, and 0 otherwise, including chonbo with
   * keep_kyoku. The caller handles rotation.
   */
  protected int ron(int plno,int targetPlno,boolean chankan_agari,int last_sutehai){
        // if is chankan then 'last_sutehai' must be set the agari number.

		int ap;
		int at;

        if ((game_condition&G_RUNNING) == 0) return 0;
		player[plno].open_state_flag = true;
		iface.puttehai(player[plno], true);
        if ((game_condition&G_RUNNING) == 0) return 0;

		//アガリ牌
		if (last_sutehai < 0)
			at = ba.kawa[ba.kawa_max[targetPlno]-1][targetPlno];
		else
            at = last_sutehai;

	    log.WritePlayerAction(player[plno], "<ロン>");
		log.WriteTehai(player[plno]);

		//フリテンチェック
			for (int j = 0; j < 34; j++) {
				// Any waiting tile in anpai or anpai2 is furiten here, whatever the rule bits.
				if (player[plno].machi[j] != 0) { // 待ちとマッチしている
					if (player[plno].anpai[j] != 0 || player[plno].anpai2[j] != 0) {
                        chonbo(plno, "フリテン", true);
						return 0;
					}
				}
			}

			if (player[plno].reach_flag == -2) {
                chonbo(plno, "構成変え暗槓", true);
				return 0;
            }

		//アガリ計算
		MJ_Calc calc = new MJ_Calc();
        calc.initialize(ba, player[plno], at);
		// Only the explicit-tile path sets chankan_flag, whatever chankan_agari says.
		if (last_sutehai >= 0) calc.chankan_flag = true;
		calc.analize();

		//アガリ判定
		if (calc.score <= 0) {
			if (calc.han == 0) {
                chonbo(plno, "役がありません。", true);
			}
			else {
				if ( calc.hanari_status != 0 )
					chonbo( plno, "完全先付けです。", true );
				else
					chonbo(plno, "二飜しばりです。", true);
			}
			return 0;
		}

		//得点計算
		for (int i = 0; i < 4; i++) sc_inc[i] = 0;
        // ap includes 300 per honba unless chankan_agari. Example: 3900 with 2 honba becomes 4500,
        // which costs the discarder (4500 + 99) / 100 = 45 units, and wareme doubles ap first.
        ap = calc.score + ((!chankan_agari) ? ba.honba * 300 : 0); // 積み棒・本場加算
	    if (rule.pao == 0 || player[plno].pao_plno < 0) { // 通常の得点処理
            if (rule.wareme != 0) {
                if (ba.wareme == plno || ba.wareme == targetPlno) {
                    ap += ap;
                }
            }
            sc_inc[targetPlno] = -((ap+99)/100);
    	}
        else { // 責任払い
			// Pao splits the value: the discarder pays half plus any odd hundred and the
			// responsible seat pays half. Example: ap 8300 gives the discarder -41 - 1 = -42 and
			// the pao seat -41.
			sc_inc[targetPlno] = -ap/200 - (ap%200)/100;
			sc_inc[player[plno].pao_plno] -= ap/200;
            if (rule.wareme != 0) {
                if (ba.wareme == plno) {
                    sc_inc[targetPlno] *= 2;
                    sc_inc[player[plno].pao_plno] *= 2;
                }
                else if (ba.wareme == targetPlno) {
                    sc_inc[targetPlno] *= 2;
                }
                else if (ba.wareme == player[plno].pao_plno) {
                    sc_inc[player[plno].pao_plno] *= 2;
                }
            }
		}

        //トータル点数調整
        for (int i = 0; i < 4; i++)
            if (i != plno)
                sc_inc[plno] -= sc_inc[i];
        // Reach sticks go only to a winner without chankan_agari.
        if (!chankan_agari)
            sc_inc[plno] += ba.reach_bou * 10;

        //論理は処理終了
        reason_end_kyoku = MJEK_AGARI;
        for (int i = 0; i < 4; i++)
            player[i].on_end_kyoku();
        state = APP_STATE_RESULT;

		//表示
        log.WriteAgari(calc, player[plno], ba);
        log.WriteScoreInc(player, sc_inc);
        iface.agari(calc, plno, targetPlno, sc_inc);
        if ((game_condition&G_RUNNING) == 0) return 0;

		//表示が終わったら持ち点を変動させ場を流す
        if (restart_kyoku_flag) return 1;

        // Statistics record the win for plno and the deal-in for targetPlno.
        player[plno].SetPlayerInfoOnAgari(calc);
        player[targetPlno].player_info.furikomis++;
        player_info_update_no++;

		for (int i = 0; i < 4; i++)
			player[i].score += sc_inc[i];
    // Sticks are cleared only when this winner collected them.
    if (chankan_agari) return 1;
    ba.ClearReachBou();
        return 1;
	}

	public void chonbo(int plno) {chonbo(plno, null, false);}
	public void chonbo(int plno, String reason) {chonbo(plno, reason, false);}
	/**
	 * Penalty in units of 100. When ba.oya offends it pays 40 to each other seat; a child pays 20
	 * to each child and 40 to ba.oya. wareme doubles the rate when the offender holds it and a
	 * single payee's share when that payee does.
	 */
	public void chonbo(int plno, String reason, boolean keep_kyoku){
		//チョンボの罰符計算
		int	inc = (plno==ba.oya)?40:20;
        if (rule.wareme != 0 && ba.wareme == plno) {
            inc *= 2;
        }
		sc_inc[plno] = 0;
		for (int i = 0; i < 4; i++) {
			if (i == plno) continue;
			sc_inc[i] = (i==ba.oya)?(inc*2):inc;
            if (rule.wareme != 0 && ba.wareme == i) {
                sc_inc[i] *= 2;
            }
			sc_inc[plno] -= sc_inc[i];
		}

		//論理は処理終了
		reason_end_kyoku = MJEK_CHONBO;
		for (int i = 0; i < 4; i++)
			player[i].on_end_kyoku();
		state = APP_STATE_RESULT;

		//表示
        log.Write("チョンボ : ");
        log.WriteLine(reason);
        log.WriteScoreInc(player, sc_inc);
		iface.chonbo(this, plno, sc_inc, reason);
        if ((game_condition&G_RUNNING) == 0) return;

        // 表示が終わったら持ち点を変動させ場を流す
        if (restart_kyoku_flag) return;
        player[plno].player_info.chonbos++;
        player_info_update_no++;

        for (int i = 0; i < 4; i++) {
            player[i].score += sc_inc[i];
        }
        // keep_kyoku leaves rotation to the caller, as ron, noten_reach_check and the chankan path
        // need.
        if (keep_kyoku) return;
        ba.honba++;
        // honba always rises, and the seat passes only when ba.oya was the offender.
        if (plno == ba.oya) {
            ba.kyoku++;
            ba.oya = (ba.oya+1)%4;
        }
	}

  //--------------------------------------------------------------
  //【名前】 set_anpai
  //【引数】 plno
  //【復値】 無し
  //【処理】 捨て牌によって安牌処理を行なう
  //【説明】 最後の捨て牌を全員の anpai2 に、捨てた本人とリーチ中の
  //  プレイヤーの anpai に登録する
  //--------------------------------------------------------------
  public void set_anpai(int plno){
			int last_sutehai = ba.last_sutehai;
			// The low 6 bits are the tile index; any flag bits in ba.last_sutehai are dropped.
			last_sutehai &= 0x3f;
			for (int i = 0; i < 4; i++) {
				player[i].anpai2[last_sutehai] = 1;
				if (i == plno || player[i].reach_flag != 0) //捨てた本人かリーチ中か
					player[i].anpai[last_sutehai] = 1;
			}
		}

		//鳴きによる一発・ダブルリーチの取り消し
		public void naki_shori(){
			// A call cancels every seat's ippatsu and the double-riichi chance.
			for (int i = 0; i < 4; i++)
				player[i].ippatsu_flag = false;
			ba.dbl_reach_flag = false;
		}


  //--------------------------------------------------------------
  //【名前】 ask_chankan
  //【引数】 last_sutehai
  //         plno
  //【復値】 挑戦者
  //【処理】 意思決定アクセスメソッドを呼び、加槓の場合挑戦者を決定する。
  //【説明】 加槓に対する挑戦者を調べ、値を返す
  //--------------------------------------------------------------
	public int ask_chankan( int last_sutehai, int plno ){
		// Asks who robs a kan and returns a bitmask of local seats. Bit 0x100 of last_sutehai
		// marks a closed kan (MJPIR_ANKAN) and the low 8 bits are the tile. A replay returns the
		// logged mask at once, and otherwise the result is logged in server numbering. An unrobbed
		// open kan makes the tile safe.
		int resp = 0;
		int chankan_plno, chankan_flag = 0;
		int friend_player_mask = 0;
		int remotePlayerCount = 0;
		int flag = 0;
        int[] chk = new int[4];
        int[] net_from = new int[1];
        int[] net_param = new int[1];
        int[] net_size = new int[1];
        byte[] n = new byte[4096];

        if ((last_sutehai&0x100) != 0)
        {      //暗槓
            // The flag is stripped so the tile can index anpai arrays.
            chankan_flag = 1;
            last_sutehai &= 0xff;
        }

        // 槓をしたプレイヤー本人にも通知する
        player[plno].on_action(
                chankan_flag != 0 ? MJ_Player.MJPIR_ANKAN : MJ_Player.MJPIR_MINKAN, plno, plno, last_sutehai);
        // chk per seat: 0 undecided, 1 done, 2 decided but not yet sent, 3 auto seat counted as a
        // pass. The kan maker is done from the start.
        chk[plno] = 1;

        if (netKyokuLogRepeatFlag) { // 再実行の場合
            // Log bits are server-relative and are shifted back by server_plno, matching the mask
            // written below.
            int skip = netKyokuLogInput.read();
            for (int i = 0; i < 4; i++) {
                if ((skip&(1<<i)) != 0) {
                    friend_player_mask |= (1 << ((i+server_plno)%4));
                }
            }
            return (friend_player_mask);
        }

		// Servers and standalone play ask local seats directly. A server sends NETMSG_SYNC to each
		// non-auto remote to let it answer, and broadcasts each local answer.
		if(client_flag==false){//クライアント以外ではローカルの他家に問い合わせる
            // Local non-interactive seats (user_id 0) answer now. Remote seats are waited on, and
            // a server first sends NETMSG_SYNC to each non-auto remote.
            for (int i = 1; i < 4; i++) {
                chankan_plno = (plno+i)%4;
                int remapped;
				if (player[chankan_plno].IsRemote()) {
					// Auto remotes get no prompt; they are counted as passes further down.
					if ( server_flag && player[chankan_plno].auto_flag == 0 ) {
						n[0] = NETMSG_SYNC;
						netIF.Send( ((MJP_Remote) player[chankan_plno]).netID, n, 1 );
					}
				}
				else if (player[chankan_plno].user_id == 0) {
					resp = player[chankan_plno].on_action(
							chankan_flag != 0 ? MJ_Player.MJPIR_ANKAN : MJ_Player.MJPIR_MINKAN, plno, plno, last_sutehai);
					if (resp != 0) {
						friend_player_mask |= (1 << chankan_plno);
					}
					chk[chankan_plno]=1;
					if (server_flag) {
						n[0] = NETMSG_ASKCHANKAN;
                        // Seat numbers sent are server-relative: local seat minus server_plno,
                        // wrapped into 0 to 3.
                        remapped = chankan_plno-server_plno;
                        if (remapped < 0)
                            remapped += 4;
						n[1] = (byte) remapped;
						n[2] = (byte) resp;
						netIF.Send(-1, n, 3);
                    }
                }
            }
		}

        // リモートプレイヤーの数を数える
        for (int i = 1; i < 4; i++) {
            // remotePlayerCount is the number of network answers still awaited.
            chankan_plno = (i+plno)%4;
            if (player[chankan_plno].IsRemote()) {
				remotePlayerCount++;
			}
        }

        if( server_flag )
        {
            // The server resets sync_check and counts undecided auto seats as passes so it waits
            // only on live peers.
            for( int i = 0; i < netIF.maxPlayers; i++ )
                sync_check[i] = (netIF.playerGroup[i] != thisGroupNo);
            for( int i = 1; i < 4; i++ )
            {
                int idx = (plno+i)%4;
                if( player[idx].auto_flag != 0 && chk[idx] == 0 )
                {
                    chk[idx] = 3;
                    remotePlayerCount--;
                }
            }
        }

        // A client must wait for NETMSG_SYNC from the server before sending its own answer.
        int packet_sent_okflag = !client_flag ? 1 : 0;

		//取り合いルーチン
        while (remotePlayerCount > 0 || chk[kijun_plno] != 1) { // リモートかその代行がいなくなるまで繰り返し
            if (chk[kijun_plno] == 0 && !player[kijun_plno].IsRemote()) {
                resp = player[kijun_plno].on_action(
                        chankan_flag != 0 ? MJ_Player.MJPIR_ANKAN : MJ_Player.MJPIR_MINKAN, plno, plno, last_sutehai);
                // A non-negative response is final; bit set if nonzero.
                if (resp >= 0) {                    // 応答が確定した
                    if (resp != 0) {
                        friend_player_mask |= (1 << kijun_plno);
                    }
                    chk[kijun_plno] = 2;              //送信待ち
                }
            }
            // A client may send only after the server's NETMSG_SYNC. Standalone play marks the
            // seat done without sending.
            if (chk[kijun_plno] == 2 && packet_sent_okflag != 0) { // 自家の確認処理が終わったら、確認情報を送る
                if (server_flag || client_flag) {
                    n[0] = NETMSG_ASKCHANKAN;
                    n[1] = (byte) ((kijun_plno - server_plno + 4) % 4);
                    n[2] = (byte) resp;
                    netIF.Send(-1, n, 3);
                }
                chk[kijun_plno] = 1;//確認済み
            }
            if (remotePlayerCount == 0 && chk[kijun_plno] == 1)        //全員の確認が終わったら抜ける
                break;

            // 以下、ネットワーク関連の処理
			if (netMessageCount == 0) {
				iface.PickMessage();				// 暇なときはpick
				if ((game_condition&G_RUNNING) == 0) return 0;
			}
			// In standalone play nothing is read, so the loop just repeats until the kijun seat
			// answers.
			if (!server_flag && !client_flag || netMessageCount == 0) continue; // 処理すべきネットワークメッセージがない
			net_size[0] = n.length;
			// ここでネットワークを監視
			if (GetNetMessage(net_from, net_param, n, net_size) == false) continue;
			// A notice: the server counts seats that have since turned auto as passes.
			if (net_from[0] < 0) {
				if ( server_flag ) {
					for ( int i = 1; i < 4; i++ ) { // 代行(auto)になったプレイヤーは応答済み扱いにする
						int idx = (plno+i)%4;
						if (player[idx].auto_flag != 0 && chk[idx] == 0) {
							chk[idx] = 3;
							remotePlayerCount--;
						}
					}
				}
				continue;
			}
            if (n[0] == NETMSG_SYNC) {
                // 送信許可
                packet_sent_okflag = 1;
            }
            else if (n[0] == NETMSG_ASKCHANKAN) { // 応答パケット : [1] サーバー基準のプレイヤー番号, [2] 槍槓するかどうか
                // &0xff keeps seat bytes above 127 from going negative before the shift.
                chankan_plno = ((n[1]&0xff)+server_plno)%4;
                chk[chankan_plno]=1;
                if (n[2] != 0)
                {
                    friend_player_mask |= (1 << chankan_plno);
                    iface.ron(player[chankan_plno]);
                }
                remotePlayerCount--;
            }
        }

        // After all answers a client waits for the server. The server first broadcasts a pass for
        // each auto seat (chk 3) and then waits without resetting sync_check.
        if (client_flag) {
            Synchronize();
        } else if (server_flag) {
            for (int i = 1; i < 4; i++) {
                chankan_plno = (i+plno)%4;
                if (chk[chankan_plno] != 3) continue; // 代行プレイヤーは応答なしとして送る
                n[0] = NETMSG_ASKCHANKAN;
                n[1] = (byte)((chankan_plno - server_plno + 4) % 4);
                n[2] = 0;
                netIF.Send(-1, n, 3);
            }
            Synchronize(false);
        }

        // 槍槓したプレイヤーをサーバー基準の番号で記録する
        resp = 0;
        // The mask is rewritten in server numbering before logging, so the replay branch can shift
        // it back.
        for (int i = 1; i < 4; i++) {
            int idx = (i+plno)%4;
            if ((friend_player_mask&(1<<idx)) != 0) {
                chankan_plno = idx-server_plno;
                if (chankan_plno < 0) chankan_plno += 4;
                resp |= (1<<chankan_plno);
            }
        }
        netKyokuLogOutput.write(resp); // 再実行用に結果を書き込む

        // A closed kan, or any robber, returns without marking the tile safe.
        if (friend_player_mask != 0 || chankan_flag != 0) return (friend_player_mask);

        //安牌だった
        for (int i=0;i<4;i++) {
            // Unrobbed open kan: the tile is safe for every other seat in anpai2, and in anpai for
            // riichi seats.
            if (i == plno) continue;
            player[i].anpai2[last_sutehai]=1;
            if (player[i].reach_flag != 0) player[i].anpai[last_sutehai]=1;
        }
        return(friend_player_mask);
	}

    /**
     * Plays one game. It creates players and a session when none exist, and runs seat and dealer
     * choice unless netCondition says the table already stands. Then it calls kyoku until ba.kyoku
     * reaches 16 or a rule ends the game, and finally refunds sticks, ranks players and records
     * statistics. Any stop clears players unless no_delete_players_flag is set.
     */
    public void hanchan() {
        iface.invalid_buttons();
        if((game_condition & G_RUNNING) == 0)
            return;
        // An empty seat 0 means no table yet. A loaded or joined table keeps its players.
        if(player[0] == null) {
            kijun_plno = 0;
            if(!create_mentsu(mentsu)) {
                delete_mentsu();
                return;
            }
            if(!SetSession()) {
                delete_mentsu();
                return;
            }
        }
        if((game_condition & G_RUNNING) == 0) {
            delete_mentsu();
            return;
        }
        iface.SetMenuPlayerInfo();
        iface.SetMenuOpenMode();
        iface.SetMenuChangeMentsu(!client_flag);
        iface.SetMenuRestartKyoku(!server_flag && !client_flag);
        // Standalone wait_time follows speed; networked games take it from the session.
        if(!server_flag && !client_flag)
            wait_time = speed * 200;
        // The log opens only for a fresh game, not for one resumed mid-session.
        if(netCondition == 0 && log_flag) {
            log.Open();
            log.Write(new Date().toString());
            log.WriteLine("  ゲーム開始");
        }
        // netCondition above NETCND_BASHOGIME skips seat choice, dealer choice and player reset, and keeps the
        // table as it stands.
        if(netCondition <= NETCND_BASHOGIME) {
            state = APP_STATE_BASHOGIME;
            iface.bashogime(first_flag);
            if((game_condition & G_RUNNING) == 0) {
                delete_mentsu();
                state = APP_STATE_SLEEP;
                return;
            }
            iface.SetMenuPlayerInfo();
            // Seats and ba are reset only when seat choice runs.
            ba.initialize();
            for(int i=0; i<4; i++)
                player[i].init_start_hanchan(i);
            if((game_condition & G_RUNNING) == 0) {
                delete_mentsu();
                state = APP_STATE_SLEEP;
                return;
            }
            first_flag = false;
            if(log_flag) {
                for(int i=0; i<4; i++) {
                    log.Write(KAZE_NAME[player[i].cha]);
                    log.Write("家 : ");
                    log.WriteLine(player[i].name);
                }
            }
            oyakime();
        }else {
            iface.SetMenuPlayerInfo();
        }
        if((game_condition & G_RUNNING) == 0) {
            delete_mentsu();
            state = APP_STATE_SLEEP;
            return;
        }
        // A new auto-save folder is chosen for each game that is not a replay.
        if(auto_save_kyoku_flag && !netKyokuLogRepeatFlag)
            SetAutoSaveKyokuPath();
        restart_kyoku_flag = false;
        repeat_kyoku_flag = false;
        no_delete_players_flag = false;
        if(!netKyokuLogRepeatFlag)
            no_wait_flag = false;

        // Each kyoku call plays one hand. A hand that moves ba.oya on advances ba.kyoku, and 16
        // ends the game.
        while(ba.kyoku < 16) {
            int start_kyoku = ba.kyoku;
            for(int i=0; i<4; i++) {
                score_on_start_kyoku[i] = player[i].score;
                reach_bou_on_start_kyoku[i] = ba.reach_bou_player[i];
            }
            dlgPlayerInfo.setPlayerInfo(player[playerInfoPlno].player_info);
            kyoku();
            if((game_condition & G_RUNNING) == 0) {
                if(!netKyokuLogRepeatFlag)
                    SavePlayerInfo();
                if(!no_delete_players_flag)
                    delete_mentsu();
                state = APP_STATE_SLEEP;
                return;
            }
            // When auto-loading, the next saved hand is loaded after each kyoku; a missing or
            // unreadable file ends auto-loading.
            if(auto_load_kyoku_flag && !LoadKyoku(GetAutoSaveKyokuFileName()))
                auto_load_kyoku_flag = false;
            if(restart_kyoku_flag) {
                // replay the same kyoku from the recorded log
                if(repeat_kyoku_flag) {
                    // With repeat_kyoku_flag the hand is replayed in full. Otherwise
                    // restart_kyoku_flag stays set, and kyoku cuts the log where the replay input
                    // stands.
                    restart_kyoku_flag = false;
                    no_wait_flag = false;
                }
                // Rewinds scores and sticks to their start-of-hand values, then replays the log
                // from the start with ba.kyoku restored.
                ba.reach_bou = 0;
                for(int i=0; i<4; i++) {
                    player[i].score = score_on_start_kyoku[i];
                    ba.reach_bou_player[i] = reach_bou_on_start_kyoku[i];
                    ba.reach_bou += ba.reach_bou_player[i];
                }
                netKyokuLogRepeatFlag = true;
                netKyokuLogInput = new ByteArrayInputStreamEx(netKyokuLogOutput.toByteArray());
                ba.kyoku = start_kyoku;
                continue;
            }
            if((game_condition & G_RUNNING) == 0) {
                if(!netKyokuLogRepeatFlag)
                    SavePlayerInfo();
                if(!no_delete_players_flag)
                    delete_mentsu();
                state = APP_STATE_SLEEP;
                return;
            }
            // With buttobi, the game ends as soon as any score is negative.
            if(rule.buttobi != 0) {
                int i;
                for(i=0; i<4 && player[i].score >= 0; i++) {}
                if(i < 4)
                    break;
            }
            // At the step from kyoku 3 to 4, nan_nyu 0 ends the game. Above 99 it ends the game
            // when any seat's score*100 has reached nan_nyu. Values 1 to 99 always continue.
            if(start_kyoku == 3 && ba.kyoku == 4) {
                if(rule.nan_nyu == 0)
                    break;
                if(rule.nan_nyu > 99) {
                    int i;
                    for(i=0; i<4 && player[i].score*100 < rule.nan_nyu; i++) {}
                    if(i < 4)
                        break;
                }
            }
            // Same test with sha_nyu at the steps from 7 to 8 and from 11 to 12.
            if((start_kyoku == 7 && ba.kyoku == 8) || (start_kyoku == 11 && ba.kyoku == 12)) {
                if(rule.sha_nyu == 0)
                    break;
                if(rule.sha_nyu > 99) {
                    int i;
                    for(i=0; i<4 && player[i].score*100 < rule.sha_nyu; i++) {}
                    if(i < 4)
                        break;
                }
            }
        }

        // Sticks still on the table go back to the seats that paid them.
        for(int i=0; i<4; i++)
            player[i].score += ba.reach_bou_player[i] * 10;
        ba.ClearReachBou();
        for(int i=0; i<4; i++) {
            MJ_PlayerInfo info = player[i].player_info;
            info.play_games++;
            // end_score_hi and end_score_low use -1 as unset and hold scores times 100.
            if(info.end_score_hi == -1 || player[i].score*100 > info.end_score_hi)
                info.end_score_hi = player[i].score*100;
            if(info.end_score_low == -1 || player[i].score*100 < info.end_score_low)
                info.end_score_low = player[i].score*100;
            info.end_score += player[i].score;
        }
        log.WriteLine("\n<ゲーム終了>");

        // Selection by highest remaining score. Equal scores share a rank, and the next distinct
        // score takes its position number. Example: 300, 250, 250, 200 give ranks 0, 1, 1, 3.
        int[] rank = new int[4];
        boolean[] unranked = new boolean[4];
        int current_rank = 0;
        int prev_score = 0;
        for(int n=0; n<4; n++)
            unranked[n] = true;
        for(int n=0; n<4; n++) {
            int j;
            // The first unranked seat is the starting candidate, and a later seat replaces it only
            // with a strictly higher score.
            for(j=0; j<4 && !unranked[j]; j++) {}
            int top = j;
            for(j++; j<4; j++) {
                if(unranked[j] && player[j].score > player[top].score)
                    top = j;
            }
            // equal scores share the same rank
            if(n > 0 && player[top].score != prev_score)
                current_rank = n;
            rank[top] = current_rank;
            prev_score = player[top].score;
            unranked[top] = false;
            log.Write(MessageFormat.format("{0}位 {1} {2,number,#######}点\n", Integer.valueOf(current_rank + 1),
                    player[top].name, Integer.valueOf(player[top].score * 100)));
        }
        log.WriteLine("\n");
        for(int n=0; n<4; n++)
            player[n].player_info.ranks[rank[n]]++;
        player_info_update_no++;
        dlgPlayerInfo.setPlayerInfo(player[playerInfoPlno].player_info);
        state = APP_STATE_SLEEP;
        iface.end_hanchan(rank);
        for(int n=0; n<4; n++)
            player[n].on_end_hanchan(rank[n]);
        // Saves once per game; usd_save_flag then blocks a second save.
        SavePlayerInfo();
        // G_RESTART clears G_RUNNING, so hanchan() returns at once until game_condition is set
        // again.
        if(game_condition != 0)
            game_condition = G_RESTART;
        // In standalone play auto_shufl draws new AI classes for the next game.
        if(auto_shufl_flag && !client_flag && !server_flag) {
            delete_mentsu();
            ShuflMentsu(mentsu);
        }
    }

    /**
     * Swaps the first four entries of an index order with random positions, then gives each
     * non-user seat one AI class. With fewer than four classes in ai_list the seats share them.
     */
    public void ShuflMentsu(Class[] classes) {
        // ai_list must not be empty, because Random.nextInt rejects a bound of 0.
        int size = ai_list.size();
        int[] order = new int[size];
        for(int i=0; i<size; i++)
            order[i] = i;
        for(int i=0; i<4; i++) {
            int j = rand.nextInt(size);
            int tmp = order[i % size];
            order[i % size] = order[j];
            order[j] = tmp;
        }
        for(int i=0; i<4; i++) {
            if(!classes[i].equals(MJP_User.class))
                classes[i] = (Class)ai_list.get(order[i % size]);
        }
    }

    /**
     * True when more dora indicators are out than ba.kan_limit allows. A seat holding all four
     * kans itself (akas + mkas) raises the limit to 5.
     */
    public boolean su_kan_check(int plno) {
        if(player[plno].tehai.akas + player[plno].tehai.mkas == 4)
            ba.kan_limit = 5;
        return ba.doras > ba.kan_limit;
    }

    /**
     * True only when each seat has exactly one discard, all four are the same tile from 27 to 30,
     * and no seat has called.
     */
    public boolean su_fontsu_renta_check() {
        for(int i=0; i<4; i++) {
            if(ba.kawa_max[i] != 1)
                return false;
        }
        byte pai = ba.kawa[0][0];
        // only wind tiles count
        if(pai < 27 || pai > 30)
            return false;
        for(int i=1; i<4; i++) {
            if(ba.kawa[0][i] != pai)
                return false;
        }
        for(int i=0; i<4; i++) {
            MJ_Tehai tehai = player[i].tehai;
            if(tehai.mss > 0 || tehai.mkos > 0 || tehai.mkas > 0)
                return false;
        }
        return true;
    }

    /**
     * Builds player[] from classes and returns false if an AI fails to load or the game stops. On
     * a client, seats 1 to 3 become MJP_Remote and seat 0 is replaced afterwards, so the local
     * player lives only in thisPlayer.
     */
    public boolean create_mentsu(Class[] classes) {
        if(player[0] != null)
            delete_mentsu();
        for(int i=0; i<4; i++) {
            Class player_class = classes[i];
            if(client_flag && i > 0)
                player_class = MJP_Remote.class;
            if(player_class.equals(MJP_Remote.class)) {
                player[i] = new MJP_Remote(this, iface);
            }else if(player_class.equals(MJP_User.class)) {
                player[i] = new MJP_User(this, iface);
            }else {
                try {
                    MJP_Computer computer = new MJP_Computer(this, iface, player_class);
                    if(computer.ai != null)
                        player[i] = computer;
                }catch(Exception e) {System.out.println(e);}
                if(player[i] == null) {
                    System.out.println("Class " + player_class + " is invalid.");
                    JOptionPane.showMessageDialog(iface.mainWnd, "対戦相手クラスのロード中にエラーが発生しました。",
                            "Class load error", JOptionPane.ERROR_MESSAGE);
                    return false;
                }
            }
            if((game_condition & G_RUNNING) == 0)
                return false;
            // players of the same class share the first matching player info slot
            int info_no;
            if(!player[i].IsRemote()) {
                // Local seats share an info slot with the first earlier seat of the same class.
                // Example: AIs A, B, A in seats 1 to 3 use slots 1, 2, 1.
                for(info_no=0; info_no<i && classes[i] != classes[info_no]; info_no++) {}
            }else {
                info_no = i;
            }
            if(player[i].IsLocalPlayer())
                player[i].player_info = thisPlayerInfo;
            else
                player[i].player_info = player_info[info_no];
            player[i].initialize(ba);
            player[i].player_no = i;
            player[i].basho_no = i;
            player[i].player_info_enable = !player[i].IsRemote();
        }
        if(player[0].IsLocalPlayer())
            thisPlayer = player[0];
        // The client's local player sits outside the table under a player_no of 4 to 7 until
        // WaitFor4Players seats it.
        if(client_flag) {
            thisPlayer.initialize(ba);
            thisPlayer.player_no = rand.nextInt(4) + 4;
            thisPlayer.basho_no = thisPlayer.player_no;
            player[0] = new MJP_Remote(this, iface);
            player[0].player_info = player_info[0];
            player[0].initialize(ba);
        }
        return true;
    }

    /**
     * Clears all seats and thisPlayer, including a client's thisPlayer kept outside player[].
     */
    public void delete_mentsu() {
        for(int i=0; i<4; i++) {
            if(player[i] != null) {
                if(player[i] == thisPlayer)
                    thisPlayer = null;
                player[i] = null;
            }
        }
        if(thisPlayer != null)
            thisPlayer = null;
    }

    /**
     * With bit 1 of furiten_reach clear, a positive reach_flag whose wait includes a safe tile
     * becomes -4. Every seat with a negative reach_flag, in order from ba.oya, then gets chonbo
     * with keep_kyoku; honba rises and ba.oya moves on if it was one of them. Returns true when
     * any penalty ran or a restart cut it short.
     */
    public boolean noten_reach_check() {
        if((rule.furiten_reach & 1) == 0) {
            for(int i=0; i<4; i++) {
                if(player[i].reach_flag > 0) {
                    for(int pai=0; pai<34; pai++) {
                        if(player[i].machi[pai] != 0 && (player[i].anpai[pai] != 0 || player[i].anpai2[pai] != 0))
                            player[i].reach_flag = -4;
                    }
                }
            }
        }
        int i;
        // i reaches 4 only when no reach_flag is negative, and then nothing happens.
        for(i=0; i<4 && player[i].reach_flag >= 0; i++) {}
        if(i == 4)
            return false;
        for(int n=0; n<4; n++) {
            int plno = (ba.oya + n) % 4;
            if(player[plno].reach_flag < 0) {
                player[plno].open_state_flag = true;
                iface.puttehai(player[plno], true);
                if((game_condition & G_RUNNING) == 0)
                    return false;
                switch(player[plno].reach_flag) {
                case -4:
                    chonbo(plno, "フリテンリーチ", true);
                    break;
                case -3:
                    chonbo(plno, "カラテンリーチ", true);
                    break;
                case -2:
                    chonbo(plno, "構成変え暗槓", true);
                    break;
                case -1:
                    chonbo(plno, "ノーテンリーチ", true);
                    break;
                default:
                    break;
                }
                if(restart_kyoku_flag)
                    return true;
            }
        }
        // One honba for the whole set of penalties.
        ba.honba++;
        if(player[ba.oya].reach_flag < 0) {
            ba.kyoku++;
            ba.oya = (ba.oya + 1) % 4;
        }
        return true;
    }

    /**
     * Returns false only if the file is missing, its leading bytes differ from config_key, or its
     * version is above CONFIG_VER. Once entries start, a read error or a cut-off entry just ends
     * loading, keeping every value set so far, and the method still returns true.
     */
    public boolean load_config() {
        FileInputStream fis;
        DataInputStreamLE dis;
        int i;
        int j;
        int version;

        try {
            // A missing file leaves every default in place; initialize ignores the result.
            fis = new FileInputStream(config_file);
        } catch (Exception e) {
            return false;
        }

        // dis and fis read the same stream, so each entry must consume exactly the bytes
        // save_config wrote for it, or every later tag is misread.
        dis = new DataInputStreamLE(fis);

        byte[] bytes = new byte[config_key.length];

        try {
            // A short read of the key is treated like a wrong key.
            if (fis.read(bytes) != config_key.length) {
                fis.close();

                return false;
            }

            for (j = 0; j < config_key.length; ++j) {
                if (bytes[j] != config_key[j]) {
                    fis.close();

                    return false;
                }
            }
        } catch (Exception e) {
            return false;
        }

        try {
            // At end of file read() returns -1, which passes the version test, and the tag loop
            // then stops at once.
            version = fis.read();

            if (version > CONFIG_VER) {
                fis.close();

                return false;
            }
        } catch (Exception e) {
            return false;
        }

        try {
            do {
                // End of file ends the loop normally.
                if ((i = fis.read()) < 0) {
                    break;
                }

                // length of the entry's data
                j = dis.readInt();

                // Known tags read their payload themselves, mostly ignoring j. Unknown tags skip j
                // bytes, so files with extra tags still load.
                switch (i) {
                    // Four names, each an int length and ASCII bytes. A name not found in ai_list
                    // falls back to its first class. i is reused here and reassigned by the next
                    // tag read.
                    case 1:
                        for (int n = 0; n < 4; ++n) {
                            int len = dis.readInt();

                            byte[] name_bytes = new byte[len];
                            fis.read(name_bytes);
                            String s = "";

                            try {
                                s = new String(name_bytes, "US-ASCII");
                            } catch (Exception e) {
                            }

                            if (s.equals(MJP_User.class.getName())) {
                                mentsu[n] = MJP_User.class;
                            } else if (s.equals(MJP_Remote.class.getName())) {
                                mentsu[n] = MJP_Remote.class;
                            } else {
                                for (i = ai_list.size() - 1; i >= 0; --i) {
                                    Class c = (Class) ai_list.get(i);

                                    if (c.getName().equals(s)) {
                                        mentsu[n] = c;
                                        break;
                                    }
                                }

                                if (i < 0) {
                                    System.out.println("Load config warning : class " + s + " is not found.");
                                    mentsu[n] = (Class) ai_list.get(0);
                                }
                            }
                        }

                        break;

                    case 2:
                        i = fis.read();
                        // Tag 2 sets yaku_han[YK_TANYAO] to 1 with the stored byte shifted into
                        // bits 4 and up. Example: byte 1 gives 17.
                        rule_local.yaku_han[RULE.YK_TANYAO] = (short) (1 | i << 4);
                        break;

                    case 3:
                        rule_local.sakizuke = (byte) fis.read();
                        break;

                    case 4:
                        rule_local.pao = (byte) fis.read();
                        break;

                    case 5:
                        rule_local.ron_sel = (byte) fis.read();
                        break;

                    case 6:
                        rule_local.mochiten = dis.readInt();
                        break;

                    case 7:
                        rule_local.buttobi = (byte) fis.read();
                        break;

                    case 8:
                        rule_local.wareme = (byte) fis.read();
                        break;

                    case 9:
                        rule_local.aka5 = (byte) fis.read();
                        break;

                    case 10:
                        iface.small_size_flag = fis.read() > 0;
                        break;

                    case 11:
                        iface.key_assign_num = fis.read();
                        break;

                    case 12:
                        reachauto_flag = fis.read() > 0;
                        break;

                    case 13:
                        iface.sound_flag = fis.read() > 0;
                        break;

                    case 14:
                        iface.openmode_flag = fis.read() > 0;
                        break;

                    case 15:
                        // Tag 15 is a flag form and tag 18 holds speed itself; save_config writes
                        // only 18.
                        speed = (fis.read() == 0) ? 1 : 0;
                        break;

                    case 16:
                        iface.fukidashi_flag = fis.read() > 0;
                        break;

                    case 17:
                        rule_local.sha_nyu = dis.readInt();
                        break;

                    case 18:
                        // read() returns 0 to 255, so speed is never negative from a file.
                        speed = fis.read();
                        break;

                    case 19:
                        rule_local.kuikae = (byte) fis.read();
                        break;

                    case 20:
                        rule_local.aka5man = (byte) fis.read();
                        break;

                    case 21:
                        rule_local.aka5pin = (byte) fis.read();
                        break;

                    case 22:
                        rule_local.aka5so = (byte) fis.read();
                        break;

                    case 23:
                        rule_local.uradora = (byte) fis.read();
                        break;

                    case 24:
                        rule_local.kan_ura = (byte) fis.read();
                        break;

                    case 25:
                        // String payloads are j bytes of UTF-16BE.
                        bytes = new byte[j];
                        fis.read(bytes);

                        try {
                            iface.graphics_gsf = new String(bytes, "UTF-16BE");
                        } catch (Exception e) {
                        }

                        break;

                    case 26:
                        bytes = new byte[j];
                        fis.read(bytes);

                        try {
                            usd_fname = new String(bytes, "UTF-16BE");
                        } catch (Exception e) {
                        }

                        break;

                    case 27:
                        rule_local.score0reach = (byte) fis.read();
                        break;

                    case 28:
                        rule_local.ryansiba_ari = (byte) fis.read();
                        break;

                    case 29:
                        rule_local.dora_plus = (byte) fis.read();
                        break;

                    case 30:
                        com_info_save_flag = fis.read() > 0;
                        break;

                    case 31:
                        i = fis.read();
                        // Bit 0 is server and bit 1 is client, as save_config writes them.
                        server_flag = (i & 1) > 0;
                        client_flag = (i >> 1) > 0;
                        break;

                    case 32:
                        log_flag = fis.read() > 0;
                        break;

                    case 33:
                        rule_local.furiten_reach = (byte) fis.read();

                        // Files older than version 13 map any nonzero furiten_reach to 3.
                        if ((version < 13) && (rule_local.furiten_reach > 0)) {
                            rule_local.furiten_reach = 3;
                        }

                        break;

                    case 34:
                        rule_local.nan_nyu = dis.readInt();
                        break;

                    case 35:
                        rule_local.karaten_ok = (byte) fis.read();
                        break;

                    case 36:
                        rule_local.pinzumo = (byte) fis.read();
                        break;

                    case 37:
                        i = fis.read();
                        // Tag 37 maps a flag to all or none of the four round bits; tag 51 stores
                        // the bits directly.
                        rule_local.noten_oyanagare = (i > 0) ? (byte) 15 : (byte) 0;
                        break;

                    case 38:
                        auto_ryokai_flag = fis.read() > 0;
                        break;

                    case 39:
                        i = dis.readInt();

                        // A count followed by that many strings. They are appended, so existing
                        // entries stay.
                        for (int k = 0; k < i; ++k) {
                            address_list.add(dis.readUTF());
                        }

                        break;

                    case 41:
                        nozoki_ok_local = fis.read() > 0;
                        break;

                    case 42:
                        maxPlayers = dis.readInt();
                        break;

                    case 43:
                        wait_time_local = dis.readInt();
                        break;

                    case 44:
                        nozokichat_ok_local = fis.read() > 0;
                        break;

                    case 45:
                        autosave_config = fis.read() > 0;
                        break;

                    case 50:
                        rule_local.kan_after_reach = (byte) fis.read();
                        break;

                    case 51:
                        rule_local.noten_oyanagare = (byte) fis.read();
                        break;

                    case 52:
                        rule_local.nananana_mangan = (byte) fis.read();
                        break;

                    case 53:
                        rule_local.topoya_agariend = (byte) fis.read();
                        break;

                    case 54:
                        // j/4 ints; entries past 46 are read and dropped.
                        for (i = 0; i < j / 4; ++i) {
                            int p = dis.readInt();

                            if (i < 46) {
                                rule_local.yaku_han[i] = (short) p;
                            }
                        }

                        break;

                    case 55:
                        limit_time_local = dis.readInt();
                        break;

                    case 56:
                        anti_chonbo_flag = fis.read() > 0;
                        break;

                    case 57:
                        rule_local.dblron_chonbo = (byte) fis.read();
                        break;

                    case 58:
                        iface.window_placement.x = dis.readInt();
                        iface.window_placement.y = dis.readInt();
                        break;

                    case 59:
                        auto_shufl_flag = fis.read() > 0;
                        break;

                    case 60:
                        // At most 9 button entries are kept and the rest of the payload is
                        // skipped.
                        i = j;

                        if (i > 9) {
                            i = 9;
                        }

                        for (int k = 0; k < i; ++k) {
                            iface.funcButtonMap[k] = fis.read();
                        }

                        fis.skip(j - i);
                        break;
                    
                    case 61:
                        auto_save_kyoku_flag = fis.read() > 0;
                        break;

                    case 62:
                        auto_gen_kyoku_path_flag = fis.read() > 0;
                        break;

                    case 63:
                        bytes = new byte[j];
                        fis.read(bytes);

                        try {
                            auto_save_kyoku_path = new String(bytes, "UTF-16BE");
                        } catch (Exception e) {
                        }

                        break;

                    case 64:
                        iface.right_click_menu_flag = fis.read() > 0;
                        break;
                    case 65:
                        perfectSyncFlag_local = fis.read() > 0;
                        break;                        
                    default:
                        fis.skip(j);
                        break;
                }
            } while (true);
        } catch (Exception e) {
        }

        // Only a close failure turns an otherwise read file into false.
        try {
            fis.close();
        } catch (Exception e) {
            return false;
        }

        return true;
    }

    /**
     * Save user's desired configuration.
     */
    public boolean save_config() {
        // Writes the layout load_config reads: config_key, CONFIG_VER, then tag byte, int length,
        // payload. The version must not exceed the CONFIG_VER that load_config accepts.
        FileOutputStream fos;

        try {
            // Overwrites any existing config in place.
            fos = new FileOutputStream(config_file);
        } catch (Exception e) {
            return false;
        }

        // Once the file is open, a write error closes it and the method returns false.
        try {
            DataOutputStreamLE dos = new DataOutputStreamLE(fos);

            fos.write(config_key);

            //Version
            fos.write(CONFIG_VER);

            byte bytes[] = null;

            // Tag 1 holds four class names, each as an int length and ASCII bytes, and tag 1 of
            // load_config reads them by those lengths. mentsu must have no null entry.
            if (mentsu[0] != null) {
                fos.write(1);

                byte[][] mentsuNames = new byte[4][];

                int requestSize = 0;

                for (int i = 0; i < 4; ++i) {
                    try {
                        mentsuNames[i] = mentsu[i].getName().getBytes("US-ASCII");
                    } catch (Exception e) {
                    }

                    requestSize += mentsuNames[i].length;
                }

                dos.writeInt(4 * (4 + requestSize));
                for (int i = 0; i < 4; ++i) {
                    dos.writeInt(mentsuNames[i].length);
                    fos.write(mentsuNames[i]);
                }
            }

            // Each entry is a tag byte, a little-endian int length and the payload. The order need
            // not match load_config, which dispatches on the tag.
            fos.write(3);
            dos.writeInt(1);
            fos.write(rule_local.sakizuke);
            fos.write(4);
            dos.writeInt(1);
            fos.write(rule_local.pao);
            fos.write(5);
            dos.writeInt(1);
            fos.write(rule_local.ron_sel);
            fos.write(6);
            dos.writeInt(4);
            dos.writeInt(rule_local.mochiten);
            fos.write(7);
            dos.writeInt(1);
            fos.write(rule_local.buttobi);
            fos.write(8);
            dos.writeInt(1);
            fos.write(rule_local.wareme);
            fos.write(9);
            dos.writeInt(1);
            fos.write(rule_local.aka5);
            fos.write(10);
            dos.writeInt(1);
            fos.write(iface.small_size_flag ? 1 : 0);
            fos.write(11);
            dos.writeInt(1);
            fos.write(iface.key_assign_num);
            fos.write(12);
            dos.writeInt(1);
            fos.write(reachauto_flag ? 1 : 0);
            fos.write(13);
            dos.writeInt(1);
            fos.write(iface.sound_flag ? 1 : 0);
            fos.write(14);
            dos.writeInt(1);
            fos.write(iface.openmode_flag ? 1 : 0);
            // speed goes under tag 18 so its full value survives.
            fos.write(18);
            dos.writeInt(1);
            fos.write(speed);
            fos.write(16);
            dos.writeInt(1);
            fos.write(iface.fukidashi_flag ? 1 : 0);
            fos.write(17);
            dos.writeInt(4);
            dos.writeInt(rule_local.sha_nyu);
            fos.write(19);
            dos.writeInt(1);
            fos.write(rule_local.kuikae);
            fos.write(20);
            dos.writeInt(1);
            fos.write(rule_local.aka5man);
            fos.write(21);
            dos.writeInt(1);
            fos.write(rule_local.aka5pin);
            fos.write(22);
            dos.writeInt(1);
            fos.write(rule_local.aka5so);
            fos.write(23);
            dos.writeInt(1);
            fos.write(rule_local.uradora);
            fos.write(24);
            dos.writeInt(1);
            fos.write(rule_local.kan_ura);

            // String entries are written only when set, so load_config keeps its default
            // otherwise.
            if (iface.graphics_gsf != null) {
                try {
                    bytes = iface.graphics_gsf.getBytes("UTF-16BE");

                    fos.write(25);
                    dos.writeInt(bytes.length);
                    fos.write(bytes);
                } catch (Exception e) {
                }
            }

            if (usd_fname != null) {
                try {
                    bytes = usd_fname.getBytes("UTF-16BE");

                    fos.write(26);
                    dos.writeInt(bytes.length);
                    fos.write(bytes);
                } catch (Exception e) {
                }
            }

            fos.write(27);
            dos.writeInt(1);
            fos.write(rule_local.score0reach);
            fos.write(28);
            dos.writeInt(1);
            fos.write(rule_local.ryansiba_ari);
            fos.write(29);
            dos.writeInt(1);
            fos.write(rule_local.dora_plus);
            fos.write(30);
            dos.writeInt(1);
            fos.write(com_info_save_flag ? 1 : 0);
            fos.write(31);
            dos.writeInt(1);
            fos.write((server_flag ? 1 : 0) | (client_flag ? 2 : 0));
            fos.write(32);
            dos.writeInt(1);
            fos.write(log_flag ? 1 : 0);
            fos.write(33);
            dos.writeInt(1);
            fos.write(rule_local.furiten_reach);
            fos.write(34);
            dos.writeInt(4);
            dos.writeInt(rule_local.nan_nyu);
            fos.write(35);
            dos.writeInt(1);
            fos.write(rule_local.karaten_ok);
            fos.write(36);
            dos.writeInt(1);
            fos.write(rule_local.pinzumo);
            fos.write(38);
            dos.writeInt(1);
            fos.write(auto_ryokai_flag ? 1 : 0);

            if (address_list != null) {
                fos.write(39);

                // The list is built in memory first so its byte length can precede it.
                ByteArrayOutputStream bos = new ByteArrayOutputStream();

                DataOutputStreamLE tmos = new DataOutputStreamLE(bos);
                tmos.writeInt(address_list.size());

                for (Iterator it = address_list.iterator(); it.hasNext();) {
                    tmos.writeUTF((String) it.next());
                }

                dos.writeInt(bos.size());
                fos.write(bos.toByteArray());
            }

            fos.write(41);
            dos.writeInt(1);
            fos.write(nozoki_ok_local ? 1 : 0);
            fos.write(42);
            dos.writeInt(4);
            dos.writeInt(maxPlayers);
            fos.write(43);
            dos.writeInt(4);
            dos.writeInt(wait_time_local);
            fos.write(44);
            dos.writeInt(1);
            fos.write(nozokichat_ok_local ? 1 : 0);
            fos.write(45);
            dos.writeInt(1);
            fos.write(autosave_config ? 1 : 0);
            fos.write(50);
            dos.writeInt(1);
            fos.write(rule_local.kan_after_reach);
            fos.write(51);
            dos.writeInt(1);
            fos.write(rule_local.noten_oyanagare);
            fos.write(52);
            dos.writeInt(1);
            fos.write(rule_local.nananana_mangan);
            fos.write(53);
            dos.writeInt(1);
            fos.write(rule_local.topoya_agariend);
            fos.write(54);
            // 46 ints of 4 bytes each make 184.
            dos.writeInt(184);

            for (int i = 0; i < 46; ++i) {
                dos.writeInt(rule_local.yaku_han[i]);
            }

            fos.write(55);
            dos.writeInt(4);
            dos.writeInt(limit_time_local);
            fos.write(56);
            dos.writeInt(1);
            fos.write(anti_chonbo_flag ? 1 : 0);
            fos.write(57);
            dos.writeInt(1);
            fos.write(rule_local.dblron_chonbo);
            fos.write(58);
            dos.writeInt(8);

            // Needs mainWnd to exist, since the window position is saved.
            Point p = iface.mainWnd.getLocation();

            dos.writeInt(p.x);
            dos.writeInt(p.y);
            fos.write(59);
            dos.writeInt(1);
            fos.write(auto_shufl_flag ? 1 : 0);

            // Exactly 9 button bytes, matching the 9 that load_config keeps.
            fos.write(60);
            dos.writeInt(9);
            for (int i = 0; i < 9; ++i) {
                fos.write(iface.funcButtonMap[i]);
            }

            fos.write(61);
            dos.writeInt(1);
            fos.write(auto_save_kyoku_flag ? 1 : 0);

            fos.write(62);
            dos.writeInt(1);
            fos.write(auto_gen_kyoku_path_flag ? 1 : 0);

            if (auto_save_kyoku_path != null) {
                try {
                    bytes = auto_save_kyoku_path.getBytes("UTF-16BE");

                    fos.write(63);
                    dos.writeInt(bytes.length);
                    fos.write(bytes);
                } catch (Exception e) {
                }
            }

            fos.write(64);
            dos.writeInt(1);
            fos.write(iface.right_click_menu_flag ? 1 : 0);

            fos.write(65);
            dos.writeInt(1);
            fos.write(perfectSyncFlag_local ? 1 : 0);

            // Closed inside the try, so a failed close also returns false.
            fos.close();
        } catch (Exception e) {
            try {
                fos.close();
            } catch (Exception e2) {
            }
            return false;
        }

        return true;
    }

    /**
     * Shows the start dialog. On cancel it returns false with rule already pointing at rule_local.
     * On OK it copies the choices back, resets per-game network and repeat flags, closes chat and
     * sets game_condition to G_RESTART.
     */
    public boolean start_check() {
        // user_list is cleared before the dialog.
        make_user_list();
        rule = rule_local;
        MJD_Start dst = new MJD_Start();
        dst.auto_shufl_flag = auto_shufl_flag;
        dst.auto_save_kyoku_flag = auto_save_kyoku_flag;
        dst.auto_gen_path_flag = auto_gen_kyoku_path_flag;
        dst.auto_save_kyoku_path = auto_save_kyoku_path;
        dst.usd_fname = usd_fname;
        dst.small_size_flag = iface.small_size_flag;

        if (!dst.DoModal(iface.mainWnd, ai_list, mentsu, rule_local, server_flag, client_flag)) {
            return false;
        }

        // rule is pointed at rule_local again, so the chosen rules govern the next game.
        rule = rule_local;

        if (iface.small_size_flag != dst.small_size_flag) {
            iface.small_size_flag = dst.small_size_flag;
            iface.set_window_size();
        }

        server_flag = dst.server_flag;
        client_flag = dst.client_flag;
        auto_shufl_flag = dst.auto_shufl_flag;
        pure_server_flag = false;
        no_wait_flag = false;
        netKyokuLogRepeatFlag = false;
        repeat_kyoku_flag = false;
        restart_kyoku_flag = false;
        netCondition = 0;

        // Standalone play starts with no pending messages.
        if (!server_flag && !client_flag) {
            netMessageCount = 0;
        }

        auto_save_kyoku_flag = dst.auto_save_kyoku_flag;
        auto_gen_kyoku_path_flag = dst.auto_gen_path_flag;
        auto_save_kyoku_path = dst.auto_save_kyoku_path;
        auto_load_kyoku_flag = false;

        if (dlgChat != null) {
            dlgChat.dispose();
            dlgChat = null;
        }

        iface.SetMenuChat(false);
        // The previous game's info is saved before usd_fname switches to the newly chosen file.
        SavePlayerInfo();
        usd_fname = dst.usd_fname;
        first_flag = true;
        // G_RESTART lets the caller start a new game.
        game_condition = G_RESTART;

        return true;
    }

    public boolean CheckChangeMentsu() {
        if (player[0] == null) {
            return false;
        }

        MJD_ChangeMentsu dcm = new MJD_ChangeMentsu(this);

        if (!dcm.DoModal(iface.mainWnd)) {
            return false;
        }

        // Only records the choice. ChangeMentsu applies it at the top of a standalone turn or in
        // the server's check before a turn.
        mentsu_changed_flag = true;
        changed_mentsu = dcm.getChangedMentsu();

        return true;
    }

	/**
	 * Replaces each seat that has a non-null changed_mentsu entry. It builds the new player, tells
	 * clients when serving, copies seat state with copyFrom while keeping the new name and
	 * user_id, and reattaches info. It returns false only when an AI fails to load, and then
	 * redraws and remaps basho_no when kijun_plno moved.
	 */
	public boolean ChangeMentsu() {
		// Remembers kijun_plno so a move of the local player can be detected.
		int oya_plno = kijun_plno;
		MJ_Player new_player;
		for (int i = 0; i < 4; i++) {
			if (changed_mentsu[i] != null) {
				new_player = null;
				if (changed_mentsu[i] .equals( MJP_Remote.class )) new_player = new MJP_Remote(this, iface);
				else if (changed_mentsu[i] .equals( MJP_User.class )) {
					// The local player may move to seat i only if i is already kijun, the kijun
					// seat no longer holds it, or the kijun seat is being replaced by a non-user.
					// Otherwise the loop stops at this seat.
					if(i == kijun_plno || player[kijun_plno] != thisPlayer
							|| (changed_mentsu[kijun_plno] != null
							&& !changed_mentsu[kijun_plno] .equals( MJP_User.class ))) {
						new_player = thisPlayer;
						kijun_plno = i;
					} else break;
				} else {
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
					// Clients hear of a change only when the new player is local to the server.
					if (server_flag && !new_player.IsRemote()) {
						// 同じ卓の各クライアントへ席の変更を通知
						final int NETSAI_COMMAND_SIZE = 2;
						byte[] txmesg = new byte[40];
						// Only seats whose auto_flag was 0 send the 2-byte NETMSG_LOSTPLAYER notice. Client
						// index 0 is never addressed.
						if (player[i].auto_flag == 0) {
							txmesg[0] = NETMSG_LOSTPLAYER;
							txmesg[1] = (byte) i;
							for (int ni = 1; ni < netIF.maxPlayers; ni++) {
								if (netIF.playerFlag[ni] != 0 && netIF.playerGroup[ni] == thisGroupNo) {
									netIF.Send(ni, txmesg, NETSAI_COMMAND_SIZE);
								}
							}
						}
						ByteArrayOutputStream bout = new ByteArrayOutputStream();
						DataOutputStreamLE dout = new DataOutputStreamLE(bout);
						// 13 is NETMSG_NEWPLAYER: seat, a zero flag, then the name in UTF-16BE.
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
					// copyFrom would overwrite the new name and user_id, so they are saved and
					// restored.
					String name = new_player.name;
					int user_id = new_player.user_id;
					new_player.copyFrom(player[i]);
					new_player.name = name;
					new_player.user_id = user_id;

					// A player whose USD file matches a seated player shares that player's info; j
					// stays 4 when none matches.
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
							// Detaching the old seat's info first lets GetRemainPlayerInfo offer
							// that slot back.
							player[i].player_info = null;
							new_player.player_info = GetRemainPlayerInfo();
						}
						new_player.SetPlayerInfo();
					}
					
					player[i] = new_player;
					
					new_player.on_hikitsugi();
					// A remote replacement starts as auto until a client claims the seat.
					new_player.auto_flag = new_player.IsRemote() ? 1 : 0;
					new_player.player_info_enable = !new_player.IsRemote();
					if(thisPlayer!=null) thisPlayer.player_info = thisPlayerInfo;
				}
			}
		}

		iface.put_scores();
		if (state == APP_STATE_MAIN) {
			iface.puttehai(player[0], player[0].IsLocalPlayer());
		}
		// basho_no is recomputed only when the local seat moved.
		if (kijun_plno != oya_plno) { // 基準プレーヤーの変更
			for (int i = 0; i < 4; i++) {
				player[(i + kijun_plno) % 4].basho_no = i;
			}
			if (state == APP_STATE_MAIN) {
				iface.SetScreenInKyoku();
			}
		}

		return true;
	}
	public boolean GetNetMessage(int[] from, int[] group, byte[] buf, int[] size) {
		return GetNetMessage(from, group, buf, size, false);
	}
	/**
	 * Receives one message and returns false when Receive fails, which also zeroes
	 * netMessageCount. Notices (from below 0) and the chat, sync, join and player-info messages
	 * are handled here, and every message is still returned to the caller. With repeat set,
	 * handled messages trigger one more Receive call.
	 */
	public boolean GetNetMessage(int[] from, int[] group, byte[] buf, int[] size, boolean repeat) {
		if(!netIF.Receive(from, group, buf, size, repeat)) {
			netMessageCount = 0;
			return false;
		}

		ByteArrayInputStream bin = new ByteArrayInputStream(buf);
		DataInputStreamLE din = new DataInputStreamLE(bin);
		// Negative sender ids carry notices rather than messages: a player leaving, one connecting,
		// a lost link.
		if(from[0]<0) {
			switch(from[0]) {
			// A peer leaving this group gives its seat netID -1 and, on a server, makes the seat
			// auto.
			case NetIF.NETIF_DELETEPLAYERFROMGROUP: {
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
				// netID2plno returns 4 when no remote seat has that id.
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
					if (server_flag)
						player[up].auto_flag = 1;
				}
				break;
			}
			case NetIF.NETIF_ADDPLAYERTOGROUP: {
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
			// On a lost session the user chooses reconnect (G_RESTART with auto_connect_flag) or
			// the start dialog (G_GOROOT). Both clear G_RUNNING, so every wait loop unwinds.
			case NetIF.NETIF_SESSIONLOST:
				netIF.Cleanup();
				int shouldSave = JOptionPane.showConfirmDialog(iface.mainWnd,
						"ネットワークの接続が切断されました。\n再接続しますか？", "再接続",
						JOptionPane.YES_NO_OPTION);
				if(shouldSave==0) {
					game_condition = G_RESTART;
					auto_connect_flag = true;
				} else {
					game_condition = G_GOROOT;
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
			case NETMSG_CHAT: // チャット
				int src = bin.read();

				try {
					String str = din.readUTF16BE();

					// Bubble slot relative to kijun_plno. Seats map into 0 to 3 and sources of 4
					// and up into 4 to 7. Example: src 1 with kijun 3 gives 2; src 5 with kijun 3
					// gives 6.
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
			case NETMSG_SYNC: // 同期
				// With repeat set, a SYNC is left uncounted.
				if (repeat) break;
				sync_msgs++;
				// Marks the sender as synchronized for WaitSyncMessage.
				if(from[0]>=0&&from[0]<netIF.maxPlayers) sync_check[from[0]] = true;
				break;
			case NETMSG_JOINGROUP: // 参加
				// Flags the sender for SetNewPlayer, which sends it the table on the next pass.
				if (from[0] >= 0 && from[0] < player_join_flag.length) {
					player_join_flag[from[0]] = 1;
					player_join_set_flag = true;
				}
				if (repeat)
					netIF.Receive(from, group, buf, size);
				break;
			case NETMSG_GETPLAYERINFO: // プレーヤー情報の要求
				// A client always answers with its own player's info. A server answers for the
				// requested seat when it holds the info, or forwards the request to the seat's own
				// peer and remembers who asked.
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
			case NETMSG_PLAYERINFO: // プレーヤー情報
				int p = bin.read();
				// An update number different from ours means stale info. The request is repeated
				// once, guarded by player_info_reply_flag.
				if(bin.read()!=player_info_update_no) {
					if (this_req_player_info_no == p && !player_info_reply_flag) {
						byte[] tmesg = new byte[2];
						tmesg[0] = NETMSG_GETPLAYERINFO;
						tmesg[1] = (byte) p;
						netIF.Send( from[0], tmesg, tmesg.length);
						player_info_reply_flag = true;
					}
				} else {
					if (p >= 0 && p < 4 && player[p].IsRemote() && player[p].auto_flag == 0) {
						player_info_reply_flag = false;
						// A client accepts any sender, while a server accepts only the seat's own
						// peer.
						if(client_flag || ((MJP_Remote)player[p]).netID == from[0]) {
							player[p].player_info.readObject(bin, null);
							player[p].player_info_enable = true;
							if (server_flag) {
								int i = 0;
								// Forwards the fresh info to each client waiting on this seat.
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

	/**
	 * Runs one game. usd_save_flag lets SavePlayerInfo write once, and the save is skipped after a
	 * restart request.
	 */
	public void Game() {
		System.out.println("Start game.");
		usd_save_flag = true;
		iface.set_graphics();
		hanchan();
		state = APP_STATE_SLEEP;
		if (game_condition != G_RESTART) {
			SavePlayerInfo();
		}
	}
	
	public void SavePlayerInfo() {
		// Dialogs get no parent once game_condition is 0.
		JFrame parent = (game_condition==0
                ?null
                :iface.mainWnd);
		if(usd_save_flag) {
		for(int pi=0; pi<4; pi++) {
				// Skips empty and remote seats, and seats with user_id 0 unless com_info_save_flag
				// is set. The local player's file also stores its serifus, refreshed from the chat
				// dialog when it is open.
				if(player[pi]==null||player[pi].IsRemote()||player[pi].user_id==0&&!com_info_save_flag) continue;
				if(player[pi].IsLocalPlayer()) {
					if(dlgChat!=null) ((MJP_User)player[pi]).setSerifus(dlgChat.GetSerifus());
					player[pi].player_info.Save(((MJP_User)player[pi]).getUsdFname(), parent, ((MJP_User)player[pi]).getSerifus());
				}
				else player[pi].player_info.Save(player[pi].getUsdFname(), parent);
			}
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

    
	/**
	 * Standalone play drops netIF and returns true. A server asks for session settings and creates
	 * the session, its group and its own player; a client connects. With game_flag, a server then
	 * waits for players and a client collects condition, rule, names, its group notice and table
	 * data before returning.
	 */
	public boolean SetSession(boolean game_flag){
		// auto_connect_flag applies to one connection attempt only.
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
		// remote_players counts seats that other peers will fill.
		for(int i=0;i<4;i++)
			if(player[i].IsRemote())remote_players ++;

		if(netIF == null)netIF = new NetIF();
		String	name = null;

		//NetIFの初期化
		if(!netIF.Initialize(iface.mainWnd, 4096, 1, iface.pick_message_obj, 1))
			return false;
		int[] from = new int[1], group = new int[1], size = new int[1];
		byte[] msg = new byte[4096];

		// A user player without a USD file sends a null name, and the name chosen by the network
		// layer is copied back below.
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
			// Every net id starts with no pending info request.
			req_player_info_no = new int[maxPlayers];
			for(int i=0;i<maxPlayers;i++)req_player_info_no[i] = -1;

		//client//////////////////////////////////////////////////////////////////

		}else{
			// ConnectSession gets address_list and whether this is an automatic reconnect.
			if(!netIF.ConnectSession(null, tcpip_port, address_list, auto_connect_flag_tmp))
				return false;

			if(!netIF.CreateLocalPlayer(name, auto_connect_flag_tmp))
				return false;
		}
		if(name==null){
			thisPlayerInfo.name = netIF.playerName[netIF.thisPlayerNo];
			thisPlayer.name = thisPlayerInfo.name;
		}

		// Both arrays are sized by the session's maxPlayers and indexed by net id.
		player_join_flag = new int[netIF.maxPlayers];
		sync_check = new boolean[netIF.maxPlayers];
		state = APP_STATE_WAITNEWPLAYER;

		//////////////////////////////////////////////////////////////////////////

		if(dlgChatLog == null){
			dlgChatLog = new MJD_ChatLog(this);
			dlgChatLog.Create(iface.mainWnd, 0, 0);
		}
		// Without game_flag the session is ready, and players are gathered later by kyoku.
		if(!game_flag)
			return true;

		iface.clear_screen();
		iface.put_scores();
		boolean[] name_arrived=new boolean[4];
		for(int i=0;i<4;i++){
			name_arrived[i] = false;
			if(!player[i].IsRemote())
				name_arrived[i] = true;
		}
		if(server_flag){
			server_netid = 0;
			for(int i=0;i<netIF.maxPlayers;i++){
				player_join_flag[i] = 0;
				sync_check[i] = true;
			}
			player_join_set_flag = false;
			// The server gathers players for a fresh session.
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
			// Asks the server to add this client to its table.
			msg[0] = NETMSG_JOINGROUP;
			netIF.Send(server_netid, msg, 1);
			ByteArrayInputStream baIS = new ByteArrayInputStream(msg);
			DataInputStreamLE dis = new DataInputStreamLE(baIS);
			for(;;){
				// Which replies are needed depends on netCondition. Bits are 1 condition, 2 rule,
				// 4 all names, 8 own group notice, 16 table data or 8-byte log, 32 round log. So 1 needs
				// 0x0f, 2 or 3 need 0x1f and 4 needs 0x3f.
				if(p_info_flag == 0x0f && netCondition==NETCND_SETSESSION
                        || (p_info_flag == 0x1f && (netCondition==NETCND_STARTKYOKU || netCondition==NETCND_BASHOGIME))
                        || (p_info_flag == 0x3f && netCondition==NETCND_INKYOKU))
					break;
				if((game_condition&G_RUNNING) == 0)//対局失敗の場合
					return false;

				// メッセージが届くまで待つ
				while(netMessageCount == 0){
					iface.PickMessage();
					if((game_condition&G_RUNNING) == 0)//対局失敗の場合
						return false;
				}
				size[0] = 4096;
				if(!GetNetMessage(from, group, msg, size))
					continue;

				if((game_condition&G_RUNNING) == 0)//対局失敗の場合
					return false;
				// baIS wraps msg, so reset rereads the new message from byte 0 through both baIS
				// and dis.
				baIS.reset();
				// Negative numbers are system messages. Only a group notice carrying this player's
				// number counts.
				if(from[0] < 0){
					switch(from[0]){
					  case NetIF.NETIF_ADDPLAYERTOGROUP:
						try {
							// Only a group notice carrying this player's own number counts.
							if(dis.readShort() == netIF.thisPlayerNo)//自分が離脱した場合
								p_info_flag |= 8;
						} catch (Exception e) {
						}
						break;
				  	  case NetIF.NETIF_SESSIONLOST:
				  	  case NetIF.NETIF_CREATEPLAYER:
					  case NetIF.NETIF_DELETEPLAYER:
					  case NetIF.NETIF_DELETEPLAYERFROMGROUP:
					  case NetIF.NETIF_CREATEGROUP:
					  default:
						continue;
					}
					continue;
				}
				switch(baIS.read()){
				  case NETMSG_RULE://ルールの更新(サーバー）
					if(!LoadRule(baIS, rule))continue;
					{
						// Option bits: 1 nozoki_ok, 2 nozokichat_ok, 4 perfectSyncFlag. Two shorts
						// follow.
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
				  case NETMSG_INKYOKU://局ログの受信
					{
						p_info_flag |= 32;
						int sz;
						try {
							sz = dis.readInt();
						} catch (Exception e) {
							continue;
						}
						// sz must fit after the 5-byte header (type byte plus int). The log starts
						// a replay with pauses off.
						if(sz < 0 || sz > msg.length - 5)
							continue;
						netKyokuLogOutput = new ByteArrayOutputStream();
						netKyokuLogOutput.write(msg, 5, sz);
	                    netKyokuLogInput = new ByteArrayInputStreamEx(netKyokuLogOutput.toByteArray());
	                    netKyokuLogRepeatFlag = true;
	                    no_wait_flag = true;
	                    iface.SetMenuOpenMode(0);
					}
					break;
				  case NETMSG_STARTKYOKU://場のデータ
					p_info_flag |= 16;//ba_flag
					// Table state in the order SetNewPlayer writes it: kyoku, honba, ba.oya, four
					// stick counts, four int scores.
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
				  case NETMSG_NEWPLAYER://プレーヤーネームの更新
					{
						// A seat number outside 0 to 3 drops the message; bit 4 is set once all
						// four names have arrived.
						int plno = baIS.read();
						if(plno < 0 || plno >= name_arrived.length)
							continue;
						name_arrived[plno] = true;
						boolean all_can = true;
						for(int i=0;i<4;i++)
							if(!name_arrived[i]){
								all_can = false;
								break;
							}
						if(all_can){
							p_info_flag |= 4;//p_info_flag
						}
						// Skips the joining-user flag byte.
						baIS.skip(1);
						try {
							String newName = dis.readUTF16BE();
							if(newName.length() > 0){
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
				  case NETMSG_CONDITION://netConditionの更新
					netCondition = baIS.read();
					player_info_update_no = baIS.read();
					p_info_flag |= 1;//p_info_update_flag to 1.
					break;
				  case NETMSG_BASHOGIME://受信した8バイトを局ログ入力にする
					{
						p_info_flag |= 0x10;
						// The 8 log bytes after the type byte become the replay input.
						byte[] log_head = new byte[8];
						for(int i=0;i<8;i++)
							log_head[i] = msg[i+1];
						netKyokuLogInput = new ByteArrayInputStreamEx(log_head);
					}
					break;
				  default:
					continue;
				}
			}
			// With perfect sync, the server is told this client is ready.
			if(perfectSyncFlag){
				byte[] b = new byte[1];
				b[0] = NETMSG_SYNC;
				netIF.Send(server_netid, b, 1);
			}
			iface.clear_screen();
			iface.put_scores();
			for(int i=0;i<4;i++){
				int j = (i + kijun_plno) % 4;
				player[j].basho_no = i;
			}
			// A new session with no game in progress goes straight to the waiting room.
			if(netCondition == NETCND_SETSESSION){
				WaitFor4Players(0);
				netCondition = 0;
			}
		}
		return true;
	}

	
	/**
	 * Gathers players at stage join_state (1 to 4, matching NETCND values; 0 from a client's new
	 * session). A server announces lost seats, admits peers, and seats them on NETMSG_JOINGAME
	 * until no seat is auto and no peer awaits a sync. A client lets the user ask for a seat and
	 * applies NEWPLAYER and LOSTPLAYER until NETMSG_SYNC. Returns false if the game stopped.
	 */
	public boolean WaitFor4Players(int join_state) {
		int join_plno = -1; // 自分が参戦したプレイヤー番号
		int[] size = new int[1];
		byte buf[] = new byte[4096];
		int[] netID = new int[1];
		int[] group = new int[1];
		int i;
		
		iface.SetMenuOpenMode(0);
		
		// Mid-hand, every hand is redrawn first.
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
			// Peers that asked to join before this call are processed now.
			SetNewPlayer(join_state,true);
			for(i=0;i<netIF.maxPlayers;i++) {
				if(player_join_flag[i]==2) {
					endflag = false;
					break;
				}
			}
			// Leaves only when endflag holds and no seat is auto, or when the game stops.
			for(;;){
				if(endflag) {
					// 自動プレイヤーが残っていなければ終了
					for(i=0;i<4;i++) if(player[i].auto_flag!=0) break;
					if(i==4) break; // つまり、一人もいなければ
				}

				join_player_no = -1;
				// Waits for a message while polling the dialog. A seat change breaks out with
				// join_player_no set.
				while(netMessageCount==0){  // ネットワークの到着イベントを待つ
					iface.PickMessage();
					changed_mentsu = dlgWait4Players.getPlayerChangeArray();
					for(i=0;i<4;i++){  // changed flag 参照
						if(changed_mentsu[i]!=null) {
							join_player_no = i; break;
						}
					}
					if(i<4) break;
					if((game_condition&G_RUNNING)==0) break;
				}
				if((game_condition&G_RUNNING)==0) break;

				size[0] = 4096;
				if(GetNetMessage(netID,group,buf,size)) {
					if((game_condition&G_RUNNING)==0) break;
					// A notice: the first seat with auto_flag 1 is announced lost and moved to 2.
					if(netID[0]<0) { // lost player
						int j;
						for(j=0;j<4;j++){
							if(player[j].auto_flag==1){ // 接続が切れているプレイヤー
								buf[0] = NETMSG_LOSTPLAYER; // プレイヤー切断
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
						if(buf[0]==NETMSG_JOINGROUP) {
							SetNewPlayer(join_state,false);
							if(!perfectSyncFlag){  // Synchronize無効
								if( join_state==4 || join_state==2 ) {
										buf[0] = NETMSG_WAITNEWPLAYER;  // ゲーム参加許可
										netIF.Send(netID[0],buf,1);
								}
								player_join_flag[netID[0]] = 0;
							} else {
								endflag = false;
							}

							//ゲーム参加要求
						}else if(buf[0]==NETMSG_JOINGAME) {
							// Records the seat the peer asked for. It is granted below only if
							// that seat is still auto.
							player_join_flag[netID[0]] = 3;
							new_connection[netID[0]] = buf[1];

						}else if(buf[0]==NETMSG_SYNC){
							//接続チェック終了
							if(player_join_flag[netID[0]]==2) {
								// A peer at flag 2 is admitted and moves to 4 only at stages 2 and
								// 4, and is dropped otherwise. A peer at 4 goes to 0 on its next
								// SYNC.
								if( join_state!=4 && join_state!=2 ) {
									// 開局中の接続は無条件で切る
									player_join_flag[netID[0]] = 0;
								} else {
									buf[0] = NETMSG_WAITNEWPLAYER;  // ゲーム参加許可
									netIF.Send(netID[0],buf,1);
									player_join_flag[netID[0]] = 4;
								}
							}else if(player_join_flag[netID[0]]==4) {
								player_join_flag[netID[0]] = 0;
							}
						}
					}
				}

				// endflag returns once no peer in this group is at 2 or 4.
				if(!endflag) {
					for(i=0;i<netIF.maxPlayers;i++){
						if(netIF.playerFlag[i]!=0
									&& netIF.playerGroup[i]==thisGroupNo
									&& (player_join_flag[i]==2 || player_join_flag[i]==4) ) break;
					}
					if(i==netIF.maxPlayers) endflag = true;
				}
				
				if(endflag) {
					// Applies the dialog's seat changes and clears them.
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
							// Only peers at flag 3 are seated here.
							if(player_join_flag[i]!=3) continue;  // ゲーム参加要求を待人ループ内で処理
							player_join_flag[i] = 0;

							int j;
							for(j=0;j<4;j++){
								if( player[j].IsRemote() && player[j].auto_flag==0 &&
									((MJP_Remote)player[j]).netID==i) break;
							}
							// A peer already seated, or a seat already taken, is ignored.
							if(j<4) continue; // すでに参加済み

							j = new_connection[i];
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

								buf[0] = NETMSG_NEWPLAYER; // プレイヤー名と席の情報
								wstr.writeUTF16BE(uname[0]);
								byte[] name_arr = wbuf.toByteArray();
								// Message: type, seat, a flag set to 1 only for the joining peer,
								// and the UTF-16BE name.
								for(int k=0;k<name_arr.length;k++) buf[3+k] = name_arr[k];
								int data_size = 3+name_arr.length;

								// プレイヤー番号をセット
								buf[1] = (byte)j;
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

			// Ends the waiting room for everyone and waits until all have confirmed.
			if((game_condition&G_RUNNING)!=0) {
				buf[0] = NETMSG_SYNC;  // 接着チェック終了送信
				netIF.Send(-1,buf,1);
				Synchronize();  // 全員確認
			}

			netIF.SetSessionCondition(1);
			iface.SetMenuChangeMentsu(true);

		} else if(client_flag) {
			dlgWait4Players.SetPlayersName(player[kijun_plno].IsRemote() && thisPlayer!=null);

			// ****** サーバーと接着 ********************************
			boolean endflag = false;
			int plno;
			int[] pcount = new int[4];
			// pcount counts occupants per seat, starting at 1 for held seats and 0 for auto ones.
			// NEWPLAYER adds one, LOSTPLAYER removes one, and a seat is vacated at 0.
			for(i=0;i<4;i++){
				pcount[i] = (player[i].auto_flag>0) ? 0 : 1;
			}
			dlgWait4Players.clearJoinFlag();

			ByteArrayInputStream bbuf = new ByteArrayInputStream(buf);
			DataInputStreamLE rbuf = new DataInputStreamLE(bbuf);
			String str;
			while(!endflag) {
				while(netMessageCount==0 && (game_condition&G_RUNNING)!=0){
					iface.PickMessage();
					if((game_condition&G_RUNNING)==0) break;
					
					// The dialog's seat request is sent to the server once and its button hidden.
					int join_player_no = dlgWait4Players.getJoinPlayerNo();
					if(join_player_no>=0 && join_player_no<4){
						buf[0] = NETMSG_JOINGAME; // ゲーム参加要求
						buf[1] = (byte)join_player_no;
						netIF.Send(server_netid,buf,2);
						dlgWait4Players.ShowJoinButton(join_player_no,false);
						continue;
					}
				}
				if((game_condition&G_RUNNING)==0) break;

				size[0] = 4096;
				if(!GetNetMessage(netID,group,buf,size)) continue;

				if(netID[0]<0) continue; // lost player

				bbuf.reset();
				switch(bbuf.read()) {
				case NETMSG_SYNC:  // 接着チェック終了
					endflag = true; break;

				case NETMSG_NEWPLAYER:  // name & seats information
					plno = bbuf.read();
					if(plno<0 || plno>=4) break;
					boolean isJoiningUser = bbuf.read()!=0 ? true : false;
					String username = "";
					try { username = rbuf.readUTF16BE(); } catch (Exception exp) {}
					// Only a non-empty name with a positive count takes the seat.
					pcount[plno]++;
					if(username.length()>0 && pcount[plno]>0) {
						if(isJoiningUser) {
							join_plno = plno;  // 自分の参戦
							thisPlayer.copyFrom(player[plno]);
							thisPlayer.player_no = plno;
							// Seat relative to the reference player, wrapped into 0..3. For
							// example, plno 0 with kijun_plno 2 gives -2 + 4 = 2.
							thisPlayer.basho_no = plno - kijun_plno;
							if(thisPlayer.basho_no<0) thisPlayer.basho_no += 4;
							thisPlayer.auto_flag = 0;
							thisPlayer.player_info = thisPlayerInfo;
							thisPlayer.name = username;
							thisPlayer.SetPlayerInfo();
							// The local player takes the seat, replacing the remote placeholder.
							player[plno] = thisPlayer;
						} else if(player[plno].IsRemote()) {
							player[plno].name = username;
							player[plno].player_info.NewPlayer(player[plno].name);
							player[plno].auto_flag = 0;
						}
						dlgWait4Players.SetPlayersName(join_plno<0 && player[kijun_plno].IsRemote() && thisPlayer!=null);
						iface.put_scores();
						str = "<"+player[plno].name+" がゲームに参加しました>";
						log.Write(str);
						log.Write("\n");
						if(dlgChatLog!=null) dlgChatLog.PutLine(str);
						iface.InvalidateScreen();
					}
					break;

				case NETMSG_LOSTPLAYER: // プレイヤーが切れた
					plno = buf[1];
					plno -= server_plno; if(plno<0) plno+=4; // Translate to Real plno
					if(plno<0 || plno>=4) break;

					// Seat numbers here are mapped by subtracting server_plno, wrapped into 0 to
					// 3.
					pcount[plno]--;
					if(pcount[plno]==0) { // プレイヤー切断
						// A local player who loses the seat leaves player[] again with player_no
						// and basho_no raised by 4.
						if(player[plno].IsLocalPlayer()) {
							player[plno] = new MJP_Remote(this,iface);
							player[plno].copyFrom(thisPlayer);
							player[plno].name = "";
							player[plno].player_info = GetRemainPlayerInfo();
							thisPlayer.player_no += 4;
							thisPlayer.basho_no += 4;
						}
						player[plno].auto_flag = 1;

						dlgWait4Players.SetPlayersName(join_plno<0 && player[kijun_plno].IsRemote() && thisPlayer!=null);
						iface.put_scores();
						iface.InvalidateScreen();
					}
					player[plno].player_info_enable = false;
					break;
				}
			}
			
			if((game_condition&G_RUNNING)!=0) {
				Synchronize();	// 終了
			}
		}

		// ********************************
		dlgWait4Players.dispose();
		dlgWait4Players = null;
		if((game_condition&G_RUNNING)==0) return false;
		
		// 自分が参戦した場合は基準プレイヤーを更新
		if(join_plno>=0) {
			// On joining, ba.oya is shifted by server_plno and the joined seat becomes kijun_plno.
			ba.oya = (ba.oya+server_plno)%4;
			kijun_plno = join_plno;
			iface.put_scores();
			iface.InvalidateScreen();
		}
		
		// basho_no becomes (seat - kijun_plno) mod 4 for every seat.
		for(i=0;i<4;i++) player[(i+kijun_plno)%4].basho_no = i;
		iface.SetMenuPlayerInfo();
		iface.SetMenuOpenMode();

		// A player joining mid-hand gets the in-hand screen unless a replay will redraw it.
		if( join_plno>=0 &&
			join_state==4 &&
			!netKyokuLogRepeatFlag ) {
				iface.SetScreenInKyoku();
		} else if(join_state==4) {
			for(i=0;i<4;i++) iface.puttehai(player[i],(player[i].IsLocalPlayer()));
		}
		return true;
	}

	/**
	 * A server waits until every active peer in this group has sent NETMSG_SYNC, tracked in
	 * sync_check; wait_flag true first resets the tracking and marks peers of other groups done. A
	 * client returns on a SYNC from a peer or when one was already counted. Returns false if the
	 * game stops.
	 */
	public boolean WaitSyncMessage(boolean wait_flag) {
		if(netIF==null) return true;
		if(netKyokuLogRepeatFlag) return true;

		byte[] buf = new byte[4096];
		int[] netID = new int[1];
		int[] group = new int[1];
		int[] size = new int[1];
		
		if(wait_flag) {
			sync_msgs = 0;
			// Net id 0 is never checked.
			for(int i=1;i<netIF.maxPlayers;i++) sync_check[i] = (netIF.playerGroup[i]!=thisGroupNo);
		}

		if((game_condition&G_RUNNING)==0) return false;

		if(client_flag && sync_msgs!=0) return true;

		int i;
		// i reaches maxPlayers when nobody is left to wait for.
		for(i=1;i<netIF.maxPlayers;i++) {
			if( netIF.playerFlag[i]==0 || netIF.playerGroup[i]!=thisGroupNo || sync_check[i]) continue;
			break;
		}
		if(i==netIF.maxPlayers) return true;

		for(;;){
			if(netMessageCount==0){
				iface.PickMessage();
				if((game_condition&G_RUNNING)==0) return false;
				continue;
			}
			
			size[0] = 4096;
			if(!GetNetMessage(netID,group,buf,size)) continue;
			if((game_condition&G_RUNNING)==0) return false;
			// A client returns on the first SYNC it receives from a peer.
			if(netID[0]>=0 && buf[0]==NETMSG_SYNC && client_flag) return true;
			for(i=1;i<netIF.maxPlayers;i++) {
				if( netIF.playerFlag[i]==0 ||
					netIF.playerGroup[i]!=thisGroupNo ||
					sync_check[i]) continue;
				break;
			}
			if(i==netIF.maxPlayers) return true;
		}
	}

	/**
	 * Returns false without a session. Otherwise it waits for one NETIF_DELETEPLAYER per remote
	 * seat, or until G_RUNNING is cleared.
	 */
	public boolean WaitAllClientDeleted() {
		if(netIF==null) return false;
		
		byte[] buf = new byte[4096];
		int[] netID = new int[1];
		int[] group = new int[1];
		int[] size = new int[1];
		
		int i = remote_players;
		while(i>0){
			while(netMessageCount==0){
				if((game_condition&G_RUNNING)==0) return false;
				iface.PickMessage();
			}
			size[0] = 4096;
			if(!GetNetMessage(netID,group,buf,size)) continue;
			// Each NETIF_DELETEPLAYER event counts one remote player as gone. The wait ends after
			// remote_players such events.
			if(netID[0]==NetIF.NETIF_DELETEPLAYER) i--; // Lost Session
		}
		return true;
	}

	// *****************************************************************************
	// プレイヤー情報アップデート
	// *****************************************************************************
	public int netID2plno(int netID) {
		// Returns 4 when no remote seat has that netID.
		int i;
		for(i=0;i<4;i++) if(player[i].IsRemote() && ((MJP_Remote)player[i]).netID==netID) break;
		return i;
	}

	/**
	 * Runs only after GetNetMessage flagged a join (player_join_set_flag). Each peer at flag 1
	 * gets the condition, the rule and all four names, and is then added to the group. Depending
	 * on join_state, every peer flagged on entry then gets the first 8 log bytes, the table state
	 * or the round log. With perfect sync it waits for exactly those peers.
	 */
	public boolean SetNewPlayer(int join_state,boolean sync_flag) {
		if(!player_join_set_flag) return true;
		player_join_set_flag = false;

		byte[] sbuf = new byte[4096];
		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		DataOutputStreamLE buf = new DataOutputStreamLE(stream);

		// Snapshot taken before flags change. Later broadcasts (BASHOGIME, STARTKYOKU, INKYOKU) go to every peer whose
		// flag was nonzero on entry, not only to new ones.
		int[] nf = new int[netIF.maxPlayers];
		// nf is a snapshot of the flags taken before they change.
		for(int i=0;i<netIF.maxPlayers;i++) {
			nf[i] = player_join_flag[i];
			
			if(player_join_flag[i]!=1) continue;

			// パラメーター送信
			sbuf[0] = NETMSG_CONDITION;
			// The condition byte is join_state, followed by the update number.
			sbuf[1] = (byte)join_state;
			sbuf[2] = (byte)player_info_update_no;
			netIF.Send(i,sbuf,3);

			try {
				stream.reset();
				stream.write(NETMSG_RULE); // ルール
				SaveRule(stream,rule);
				// Option bits are 1 nozoki_ok, 2 nozokichat_ok and 4 perfectSyncFlag, as
				// SetSession's client loop reads them.
				stream.write( (nozoki_ok?1:0)|
							(nozokichat_ok?2:0)|
							(perfectSyncFlag?4:0)
							);
				// buf wraps stream, so these shorts follow the option byte in the same packet.
				buf.writeShort(wait_time);
				buf.writeShort(limit_time);
				netIF.Send(i,stream.toByteArray(),stream.size());
			}catch (Exception e) {}
			
			for(int j=0;j<4;j++) {
				stream.reset();
				try {
					stream.write(NETMSG_NEWPLAYER);
					stream.write(j);
					stream.write(0);
					
					// A seat at auto_flag 2 goes out with an empty name.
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
			// Flag 2 marks a peer that must still send SYNC; a failed add goes to 0.
			player_join_flag[i] = netIF.AddPlayerToGroup(i,thisGroupNo) ? 2 : 0;
		}

		// join_state 2 needs at least 8 bytes in netKyokuLogOutput, since
		// ByteArrayOutputStream.write throws when the array is shorter.
		if(join_state==2) {
			stream.reset();
			stream.write(NETMSG_BASHOGIME);
			stream.write(netKyokuLogOutput.toByteArray(),0,8);
			
			byte[] arr = stream.toByteArray();
			for(int j=0;j<netIF.maxPlayers;j++) {
				if(nf[j]==0) continue;
				netIF.Send(j,arr,9);
			}
		}
		
		// Scores and sticks are the start-of-hand values, so a mid-hand joiner rebuilds the hand
		// from the log.
		if(join_state>=3) {
				// ゲーム状態送信
				stream.reset();
				try {
					stream.write(NETMSG_STARTKYOKU); // 局の開始状態
					stream.write(ba.kyoku);
					stream.write(ba.honba);
					stream.write(ba.oya);
					for(int i=0;i<4;i++) stream.write(reach_bou_on_start_kyoku[i]);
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
				stream.write(NETMSG_INKYOKU); // 局のログ
				// Int length, then the whole round log, read back by NETMSG_INKYOKU in SetSession.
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
			// Only this call's peers must send SYNC, and all flags are cleared.
			for(int i=0;i<netIF.maxPlayers;i++) {
				sync_check[i] = (nf[i]==0);
				player_join_flag[i] = 0;
			}
			Synchronize(false);
		}
		return true;
	}


	/**
	 * Returns false when no seat is auto. Otherwise every auto seat from the first is announced
	 * lost, set to auto_flag 2 and has its info disabled.
	 */
	public boolean CheckLostPlayer(int join_state) {
		int i;
		for(i=0;i<4;i++) if(player[i].auto_flag != 0) break;
		if(i==4) return false;

		byte[] buf = new byte[256];
		// Starts from the first seat found with a nonzero auto_flag, marking each such seat 2 and
		// announcing it with NETMSG_LOSTPLAYER.
		for(buf[0] = NETMSG_LOSTPLAYER;i<4;i++){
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
		// Sends NETMSG_CHAT when networked, then shows and logs the message locally with the same
		// seat shift that received chat uses. Returns false only if encoding fails.
		int dest_plno;
		
		if(netIF!=null){
			ByteArrayOutputStream stream = new ByteArrayOutputStream();
			DataOutputStreamLE buf = new DataOutputStreamLE(stream);
			stream.write(NETMSG_CHAT);
			stream.write(plno);
			try {
				buf.writeUTF16BE(mesg);
			} catch (Exception e) {
				return false;
			}
			netIF.Send(-1,stream.toByteArray());
		}
		
		dest_plno = plno - kijun_plno;
		// Same mapping as received chat: seats into 0 to 3 relative to kijun_plno, other sources
		// into 4 to 7.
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
     * Returns true and does nothing unless perfectSyncFlag is set, and returns false when there is
     * no netIF. A server waits for clients (flag says whether to reset tracking); a client sends
     * one NETMSG_SYNC to the server.
     */
    public boolean Synchronize(boolean flag) {
		if(!perfectSyncFlag) return true;
		if(netIF==null) return false;
		if(netKyokuLogRepeatFlag) return true;

		if(server_flag) {
			WaitSyncMessage(flag); // 同期SYNC_ENDをまつ
		}else if(client_flag){
			byte[] buf = new byte[256];
			buf[0] = NETMSG_SYNC;
			netIF.Send(server_netid,buf,1);
		}
		return true;
	}

	/**
	 * True only with the rule on, ba.IsAllas true and ba.oya not behind any seat; a tie counts as
	 * top.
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

	
	public boolean SendPlayerInfo(int netID, int pl_no){
		ByteArrayOutputStream mem_fifo;
		// pl_no outside 0 to 3 sends nothing.
		if(pl_no < 0 || pl_no >= 4) return false;
		mem_fifo = new ByteArrayOutputStream();
		mem_fifo.write(NETMSG_PLAYERINFO);
		mem_fifo.write(pl_no);
		// NETMSG_PLAYERINFO is player number, update number (low 8 bits) and then the serialized info.
		// player[pl_no] must not be null.
		mem_fifo.write(player_info_update_no);
		player[pl_no].player_info.writeObject(mem_fifo, null);
		
		netIF.Send(netID, mem_fifo.toByteArray(), mem_fifo.size());
		return true;
	}
		
	/**
	 * For a remote seat whose info is not held yet, it sends a request and returns false;
	 * GetNetMessage calls it again when the reply arrives. Auto or empty seats return false.
	 */
	public boolean ShowPlayerInfo(int pl_no){
		int netID;
		if(pl_no < 0 || pl_no >= 4) return false;
		if(player[pl_no] == null) return false;
		if(player[pl_no].auto_flag != 0) return false;
		
		if(player[pl_no].IsRemote() && !player[pl_no].player_info_enable){
			byte[] req_player_info_msg = new byte[2];
			// NETMSG_GETPLAYERINFO asks for the info of player pl_no.
			req_player_info_msg[0] = NETMSG_GETPLAYERINFO;
			req_player_info_msg[1] = (byte)pl_no;			
			if(server_flag) 
				netID = ((MJP_Remote)player[pl_no]).netID;
			else 
				netID = server_netid;
			netIF.Send(netID, req_player_info_msg, req_player_info_msg.length);
			// Remembered so the reply opens the dialog.
			this_req_player_info_no = pl_no;
			return false;
		}
		
		dlgPlayerInfo.DoModal(iface.mainWnd, player[pl_no].player_info);
		playerInfoPlno = pl_no;
		return true;
	}	
	
	/**
	 * Returns the first player_info slot not attached to any seat, or null. Every player[] entry
	 * must be non-null.
	 */
	public MJ_PlayerInfo GetRemainPlayerInfo(){
		int i, j;
		for(i=0; i<4; i++){
			for(j=0; j<4; j++){
				if(player[j].player_info == player_info[i])
					break;
			}
			if(j == 4) break;
		}
		if(i < 4)
			return player_info[i];
		else
			return null;
	}
	
	/**
	 * Returns 1 when some waiting tile still has copies available (any tile at all if karaten_ok
	 * is set), -1 when every counted wait is used up, and 0 when there is no wait. Tiles whose
	 * four copies are all in the hand are skipped.
	 */
	public int set_machi(MJ_Tehai tehai, int[] machi_flag){
		int i, j;
		int machi_cnt;
		int hai;
		int ret = 0;
		tehai.analize(2);
		tehai.set_machi(machi_flag);
	    for(i=0; i<34; i++) {
	    	if(machi_flag[i] != 0) {
	    		for(j=0,machi_cnt=0; j<tehai.tehai_max; j++) {
	    			hai = tehai.tehai[j] & 0x3F;
	    			if(hai == i) machi_cnt++;
	    		}
	    		/* カラテンのチェック */
	    		if(machi_cnt != 4) {
	    			if(rule.karaten_ok != 0) {
	    				/* カラテンOK */
	    				ret = 1;
	    				break;
	    			}
	    			// Hand copies plus visible copies below 4 leave the wait alive. Example: 3 in
	    			// hand and 1 visible make 4, so that wait is dead.
	    			if((machi_cnt + ba.visible_hais[i]) < 4) {
	    				/* カラテンNG */
	    				ret = 1;
	    				break;
	    			}
	    			ret = -1;
	    		}
			}
	    }
	    return(ret);
	}
	
	/**
	 * Writes kyoku_key, KYOKU_VER and tagged sections: 1 players, 2 rule, 3 kyoku, 4 honba, 5
	 * ba.oya, 6 start-of-hand scores, 7 start-of-hand sticks, and 8 the call log when
	 * save_net_log. Returns false after an error dialog if the file cannot be created.
	 */
	public boolean SaveKyoku(String fname, boolean save_net_log){
	    FileOutputStream fs;
	    try{
	    	fs = new FileOutputStream(fname);
	    }
	    catch(Exception e){
	    	JOptionPane.showMessageDialog(iface.mainWnd,
	    	"局の保存用のファイルを作成できませんでした。",
	    	"局の保存", JOptionPane.OK_OPTION);
	        return false;
	    }
	    DataOutputStreamLE fs_le = new DataOutputStreamLE(fs);
	    ByteArrayOutputStream mem_fs;
	    DataOutputStreamLE mem_fs_le;
	    
	    try{
	    	fs.write(kyoku_key);
	    	//version
	    	fs.write(KYOKU_VER);
	    	//プレイヤー情報
	    	fs.write(1);
	    
	    	mem_fs = new ByteArrayOutputStream();
	    	mem_fs_le = new DataOutputStreamLE(mem_fs);
	    	for(int i=0; i<4; i++){
	    		//プレイヤー名をUTF-16形式に変換
	    		byte[] player_name;
	    		try{ 
	    			player_name = player[i].name.getBytes("UTF-16BE");
	    		}
	    		catch(Exception e){
	    			player_name = new byte[0]; 
	    		}
	    		mem_fs_le.writeInt(player_name.length);
	    		mem_fs.write(player_name);
	    		// Player kind byte: 3 remote, 2 user followed by usd_fname, 4 AI followed by its
	    		// class name.
	    		if(player[i].IsRemote()){
	    			mem_fs.write(3);
	    		}
	    		else if(player[i].user_id != 0){
	    			mem_fs.write(2);
	    			byte[] usd_fname_byte;
	    			try{
		    			// A null usd_fname or failed encoding gives an empty name, since the
		    			// exception is caught here.
		    			usd_fname_byte = usd_fname.getBytes("UTF-16BE");
	    			}
	    			catch(Exception e){
	    				usd_fname_byte = new byte[0];
	    			}
	    			mem_fs_le.writeInt(usd_fname_byte.length);
	    			mem_fs.write(usd_fname_byte);
	    		}
	    		else{
	    			mem_fs.write(4);
		    		//computerがクラスとして管理されている場合
					//classの名前をASCII形式に変換
					byte[] computer_name = player_name;
					try{
						computer_name = player[i].getClassForSave().getName().getBytes("US-ASCII");
					}
					catch(Exception e){}
					mem_fs_le.writeInt(computer_name.length);
					mem_fs.write(computer_name);
	    		}
	    	}
	    
	    	//プレイヤー情報出力
	    	int index = 0;
	    	// The player section's length is the size of the data built in memory.
	    	fs_le.writeInt(mem_fs.size());
	    	fs.write(mem_fs.toByteArray());
	    
	    	//ルール出力
	    	fs.write(2);
	    	// SaveRule writes its own int length, which serves as the section length.
	    	SaveRule(fs, rule);	    
	    
	    	//局数出力
	    	fs.write(3);
			fs_le.writeInt(1);
	    	fs.write(ba.kyoku);
	    
	    	//本場数出力
	    	fs.write(4);
			fs_le.writeInt(1);
	    	fs.write(ba.honba);
	    
	    	//オヤ出力
	    	fs.write(5);
			fs_le.writeInt(1);
	    	fs.write(ba.oya);
	    
	    	//得点出力
	    	fs.write(6);
			fs_le.writeInt(4 * 4);
	    	for(int i=0; i<4; i++){
				fs_le.writeInt(score_on_start_kyoku[i]);
	    	}
	
	    	//リーチ棒出力
	    	fs.write(7);
			fs_le.writeInt(4 * 4);
	    	for(int i=0; i<4; i++){
				fs_le.writeInt(reach_bou_on_start_kyoku[i]);
	    	}
	    	if(save_net_log){
		    	fs.write(8);
		    	byte[] byte_array = netKyokuLogOutput.toByteArray();
				fs_le.writeInt(byte_array.length);
				fs.write(byte_array);
	    	}	
	    }
	    catch(Exception e){
	    	try{ fs.close(); } catch(Exception e2){}
	    	return false;
	    }
	    
	    try{ fs.close(); } catch(Exception e){ return false; }
	    return true;
	}
	
	/**
	 * Restores a saved hand and returns false on a bad key, a higher version or a read error. It
	 * sets netCondition to NETCND_INKYOKU and G_RESTART, so hanchan resumes with the loaded
	 * players and skips seat choice.
	 */
	public boolean LoadKyoku(String fname){
	    FileInputStream fs;
	    DataInputStreamLE fs_le; 

	    String[] ai_name = new String[4];

	    try{
	    fs = new FileInputStream(fname);
	    }
	    catch(Exception e){ return false; }
	    fs_le = new DataInputStreamLE(fs);

	    byte[] key_read = new byte[kyoku_key.length];
	    try{
		    if(fs.read(key_read) < key_read.length){
		    	fs.close();
		    	return false;
		    }
		    for(int i=0; i<key_read.length; i++){
		    	if(key_read[i] != kyoku_key[i]){
		    		fs.close();
		    		return false;
		    	}
		    }
	    
	    //version
	    if(fs.read() > KYOKU_VER){
	    	fs.close();
	    	return false;
	    }
	    }
	    catch(Exception e){
	    	try{ fs.close(); } catch(Exception ee) {}
	    	return false;
	    }
	    
	    // Existing players are discarded as soon as the header checks pass.
	    delete_mentsu();
	    
	    netCondition = NETCND_INKYOKU;
	    limit_time = -1;
	    // Playback skips pauses unless auto-loading.
	    no_wait_flag = !auto_load_kyoku_flag;
	    try{
	    byte[] byte_array_input;
	    int read_byte;
	    int section_size;
	    while(true){
	    	read_byte = fs.read();
	    	if(read_byte < 0) break;
	    	//byte size
	    	try{ section_size = fs_le.readInt();} catch(Exception e){ break; } 
	    	// Unknown sections are skipped by their length.
	    	switch(read_byte){
	    		case 5:
	    		{
	    			ba.oya = fs.read();
	    		}
	    		break;
	    		case 6:
	    		{
	    			for(int i=0; i<4; i++){
	    				player[i].score = fs_le.readInt();
					}
	    		}
	    		break;
	    		case 1:
	    		{
	    			//プレイヤー情報の読み込み
	    			delete_mentsu();
	    			
	    			// Each seat is rebuilt from its kind byte, with info slots shared by equal AI
	    			// names and the local player attached to thisPlayerInfo.
	    			for(int i=0; i<4; i++){
	    				byte[] player_name;
	    				player_name = new byte[fs_le.readInt()];
	    				fs.read(player_name);

	    				String player_name_str = "";
	    				try{ player_name_str = new String(player_name, "UTF-16BE"); }
	    				catch(Exception e) {}

	    				read_byte = fs.read();
	    				ai_name[i] = null;
	    				switch(read_byte){
		    				case 3:
		    				{
	    					}
	    					break;
	    					case 2:
	    					{
		    					byte[] data_array_byte = new byte[fs_le.readInt()];
	    						fs.read(data_array_byte);

	    						try{
	    							usd_fname = new String(data_array_byte, "UTF-16BE");
	    						} catch(Exception ee){ break;}

	    						player[i] = new MJP_User(this, iface);
	    					}
	    					break;
		    				case 4:
	    					{
	    						byte[] data_array_byte = new byte[fs_le.readInt()];
	    						fs.read(data_array_byte);

	    						String class_name;
	    						try{
	    							class_name = new String(data_array_byte, "US-ASCII");
				    			} catch(Exception ee){ break;}
	    						
	    						int ai_no = -1;
	    						for(int j=0; j<ai_list.size(); j++){
	    							Class ai_class = (Class)ai_list.get(j);
	    							if(ai_class.getName().equals(class_name)){
	    								ai_no = j;
	    								break;
	    							}
	    						}
	    						
	    						if(ai_no >= 0){
	    							player[i] = new MJP_Computer(this, iface, (Class)ai_list.get(ai_no));
	    							ai_name[i] = class_name;
	    						}
	    					}
	    					break;
	    				}
	    				// Remote entries, unknown AI names and unreadable user entries become
	    				// MJP_Remote seats, which also makes this side a server.
	    				if(player[i] == null){
	    					player[i] = new MJP_Remote(this, iface);
	    					player[i].name = player_name_str;
	    					server_flag = true;
	    					client_flag = false;
	    				}
	    				if(player[i] == null){
							player[i] = new MJP_Computer(this, iface,  (Class)ai_list.get(0));
							ai_name[i] = ((Class)ai_list.get(0)).getName();
	    				}
	    				// A seat with the same AI name as an earlier one shares that seat's info
	    				// slot.
	    				int pl_info_no = i;
	    				if(ai_name[i] != null){
		    				for(int j=0; j<i; j++){
		    					if(ai_name[i].equals(ai_name[j])){
		    						pl_info_no = j;
		    						break;
		    					}
		    				}
	    				}
	    				// The local player's seat becomes kijun_plno.
	    				if(player[i].IsLocalPlayer()){
	    					thisPlayer = player[i];
	    					player[i].player_info = thisPlayerInfo;
	    					kijun_plno = i;
	    				}
	    				else 
	    					player[i].player_info = player_info[pl_info_no];
	    				player[i].initialize(ba);
	    				player[i].player_no = i;
    					// とりあえずフィルド用リストの並び順にする
	    				player[i].basho_no = i;
	    				player[i].player_info_enable = !player[i].IsRemote(); 
	    			}
	    			// 場所決めで自家が席 0 以外に着いていれば、その席を基準に並べ直す
	    			for(int i=0; i<4; i++)
	    				player[i].basho_no = (i - kijun_plno + 4) % 4;
	    		}
	    		break;
	    		case 7:
				{
					ba.reach_bou = 0;
					for(int i=0; i<4; i++){
						ba.reach_bou_player[i] = fs_le.readInt();
						ba.reach_bou += ba.reach_bou_player[i];
					}
	    		}
	    		break;
				case 3:
				{
					ba.kyoku = fs.read();
				}
				break;
				case 4:
				{
					ba.honba = fs.read();
				}
				break;
				case 2:
				{
					// The section length is passed as the rule size, so LoadRule does not read a
					// length of its own.
					LoadRule(fs, rule, section_size);
				}
				break;
				case 8:
				{
					// The call log becomes both the replay input and the output to extend, and
					// replay is switched on.
					byte_array_input = new byte[section_size];
					fs.read(byte_array_input);
					
					netKyokuLogOutput = new ByteArrayOutputStream();
					netKyokuLogOutput.write(byte_array_input);
					netKyokuLogInput = new ByteArrayInputStreamEx(byte_array_input);
					netKyokuLogRepeatFlag = true;
					netKyokuLogKanryoFlag = true;
				}
					break;
				default:
				{
					fs.skip(section_size);
				}
	    	}
	    }
		}
		catch(Exception e){ 
			System.out.println(e);
			try{ fs.close(); } catch(Exception ee){}
			return false; 
		}
		try{ fs.close(); } catch(Exception e){}
		
		// G_RESTART and no_delete_players_flag let hanchan run with the loaded table.
		game_condition = G_RESTART;
		no_delete_players_flag = true;
		
		return true;
	}
	
	/**
	 * Keeps the folder part of path and turns on auto-loading. Example: 'C:\x.mjk' has its last
	 * separator at 2 after ':', so 'C:\' is kept; 'a/b/c.mjk' keeps 'a/b'; a path without a
	 * separator leaves an empty string.
	 */
	public boolean SetAutoLoadKyokuParam(String path){
    	// パス
    	auto_save_kyoku_path_now = new String(path);
    	// 末尾から最初の「\」 まで戻る
    	int back_path = 0;
    	for(int i=0; i<auto_save_kyoku_path_now.length(); i++){
    		char c = auto_save_kyoku_path_now.charAt(i);
    		if(c == '\\' || c == '/' || c == File.separatorChar) back_path = i;
    	}
    	if(back_path == 2 && auto_save_kyoku_path_now.charAt(1) == ':' ) back_path++;
    	// 0文字目から最後の区切り文字まで切り取る
		auto_save_kyoku_path_now = auto_save_kyoku_path_now.substring(0, back_path);
		// 自動読み込み開始
		auto_load_kyoku_flag = true;
		
		return true;
	}
	
	/**
	 * Writes an int total length, then entries of tag byte, int length and value. Tag 54 holds 46
	 * single bytes, each the low 8 bits of a yaku_han entry. Returns false on a write error.
	 */
	public boolean SaveRule(OutputStream fos, RULE rule){
		int written_bytes = 0;
		ByteArrayOutputStream memFIFO = new ByteArrayOutputStream(1024);
		DataOutputStreamLE memFIFO_le = new DataOutputStreamLE(memFIFO);
		try{
			memFIFO_le.writeByte(3);
			memFIFO_le.writeInt(1);
			memFIFO_le.writeByte(rule.sakizuke);
	
			memFIFO_le.writeByte(4);
			memFIFO_le.writeInt(1);
			memFIFO_le.writeByte(rule.pao);
			
			memFIFO_le.writeByte(5);
			memFIFO_le.writeInt(1);
			memFIFO_le.writeByte(rule.ron_sel);
			
			memFIFO_le.writeByte(6);
			memFIFO_le.writeInt(4);
			memFIFO_le.writeInt(rule.mochiten);
			
			memFIFO_le.writeByte(7);
			memFIFO_le.writeInt(1);
			memFIFO_le.writeByte(rule.buttobi);
			
			memFIFO_le.writeByte(8);
			memFIFO_le.writeInt(1);
			memFIFO_le.writeByte(rule.wareme);
			
			memFIFO_le.writeByte(9);
			memFIFO_le.writeInt(1);
			memFIFO_le.writeByte(rule.aka5);
			
			memFIFO_le.writeByte(17);
			memFIFO_le.writeInt(4);
			memFIFO_le.writeInt(rule.sha_nyu);
			
			memFIFO_le.writeByte(19);
			memFIFO_le.writeInt(1);
			memFIFO_le.writeByte(rule.kuikae);
			
			memFIFO_le.writeByte(20);
			memFIFO_le.writeInt(1);
			memFIFO_le.writeByte(rule.aka5man);
			
			memFIFO_le.writeByte(21);
			memFIFO_le.writeInt(1);
			memFIFO_le.writeByte(rule.aka5pin);
			
			memFIFO_le.writeByte(22);
			memFIFO_le.writeInt(1);
			memFIFO_le.writeByte(rule.aka5so);
			
			memFIFO_le.writeByte(23);
			memFIFO_le.writeInt(1);
			memFIFO_le.writeByte(rule.uradora);
			
			memFIFO_le.writeByte(24);
			memFIFO_le.writeInt(1);
			memFIFO_le.writeByte(rule.kan_ura);
			
			memFIFO_le.writeByte(27);
			memFIFO_le.writeInt(1);
			memFIFO_le.writeByte(rule.score0reach);
			
			memFIFO_le.writeByte(28);
			memFIFO_le.writeInt(1);
			memFIFO_le.writeByte(rule.ryansiba_ari);
			
			memFIFO_le.writeByte(29);
			memFIFO_le.writeInt(1);
			memFIFO_le.writeByte(rule.dora_plus);
			
			memFIFO_le.writeByte(33);
			memFIFO_le.writeInt(1);
			memFIFO_le.writeByte(rule.furiten_reach);
			
			memFIFO_le.writeByte(34);
			memFIFO_le.writeInt(4);
			memFIFO_le.writeInt(rule.nan_nyu);
			
			memFIFO_le.writeByte(35);
			memFIFO_le.writeInt(1);
			memFIFO_le.writeByte(rule.karaten_ok);
			
			memFIFO_le.writeByte(36);
			memFIFO_le.writeInt(1);
			memFIFO_le.writeByte(rule.pinzumo);
			
			memFIFO_le.writeByte(50);
			memFIFO_le.writeInt(1);
			memFIFO_le.writeByte(rule.kan_after_reach);
			
			memFIFO_le.writeByte(51);
			memFIFO_le.writeInt(1);
			memFIFO_le.writeByte(rule.noten_oyanagare);
			
			memFIFO_le.writeByte(52);
			memFIFO_le.writeInt(1);
			memFIFO_le.writeByte(rule.nananana_mangan);
			
			memFIFO_le.writeByte(53);
			memFIFO_le.writeInt(1);
			memFIFO_le.writeByte(rule.topoya_agariend);
			
			memFIFO_le.writeByte(54);
			memFIFO_le.writeInt(46);
			for(int i=0; i<46; i++) memFIFO_le.writeByte(rule.yaku_han[i]);

			memFIFO_le.writeByte(57);
			memFIFO_le.writeInt(1);
			memFIFO_le.writeByte(rule.dblron_chonbo);
			
			// The entries are built in memory first so their total size can precede them.
			DataOutputStreamLE fos_le = new DataOutputStreamLE(fos);
			fos_le.writeInt(memFIFO.size());
			fos.write(memFIFO.toByteArray());
		}
		catch(Exception e){ return false; }
		return true;
	}
	
	public boolean LoadRule(InputStream fis, RULE rule){
		return LoadRule(fis, rule, -1);
	}
	/**
	 * start below 0 reads the total length from the stream; otherwise start is that length. Each
	 * entry adds 5 header bytes plus its declared length to the count, and the loop stops once the
	 * total is reached. Known tags read their value without checking the declared length.
	 */
	public boolean LoadRule(InputStream fis, RULE rule, int start){
		int loaded_amount = 0;
		DataInputStreamLE fis_le = new DataInputStreamLE(fis);
		try{
			int size_in_bytes;
			if(start < 0){
				size_in_bytes = fis_le.readInt();
			}
			else{
				size_in_bytes = start;
			}
			int code, size;
			while(loaded_amount < size_in_bytes){
				code = fis.read();
				size = fis_le.readInt();
				loaded_amount += 5;
				switch(code){
					case 3:	
						rule.sakizuke = (byte)fis.read();
						break;
					case 4:
						rule.pao = (byte)fis.read();
						break;
					case 5:
						rule.ron_sel = (byte)fis.read();
						break;
					case 6:
						rule.mochiten = fis_le.readInt();
						break;
					case 7:
						rule.buttobi = (byte)fis.read();
						break;
					case 8:
						rule.wareme = (byte)fis.read();
						break;
					case 9:
						rule.aka5 = (byte)fis.read();
						break;
					case 17:
						rule.sha_nyu = fis_le.readInt();
						break;
					case 19:
						rule.kuikae = (byte)fis.read();
						break;
					case 20:
						rule.aka5man = (byte)fis.read();
						break;
					case 21:
						rule.aka5pin = (byte)fis.read();
						break;
					case 22:
						rule.aka5so = (byte)fis.read();
						break;
					case 23:
						rule.uradora = (byte)fis.read();
						break;
					case 24:
						rule.kan_ura = (byte)fis.read();
						break;
					case 27:
						rule.score0reach = (byte)fis.read();
						break;
					case 28:
						rule.ryansiba_ari = (byte)fis.read();
						break;
					case 29:
						rule.dora_plus = (byte)fis.read();
						break;
					case 33:
						rule.furiten_reach = (byte)fis.read();
						break;
					case 34:
						rule.nan_nyu = fis_le.readInt();
						break;
					case 35:
						rule.karaten_ok = (byte)fis.read();
						break;
					case 36:
						rule.pinzumo = (byte)fis.read();
						break;
					case 50:
						rule.kan_after_reach = (byte)fis.read();
						break;
					case 51:
						rule.noten_oyanagare = (byte)fis.read();
						break;
					case 52:
						rule.nananana_mangan = (byte)fis.read();
						break;
					case 53:
						rule.topoya_agariend = (byte)fis.read();
						break;
					case 54:
						// The cast to byte sign-extends, so stored bytes of 128 or more come back
						// negative.
						for(int i=0; i<size; i++){
							if(i < 46)
								rule.yaku_han[i] = (short)(byte)fis.read();
						}
						break;
					case 57:
						rule.dblron_chonbo = (byte)fis.read();
						break;
					default:{
						// Unknown tags are skipped by their declared length.
						fis.skip(size);
					}
				}	
				loaded_amount += size;
			}
		}
		catch(Exception e){ return false; }
		return true;
	}
	
	/**
	 * A generated path is save_dir/kyoku/Y_M_D, with 0, 1 and so on appended until the name is
	 * unused. Returns false when mkdirs fails, which includes a folder that already exists.
	 */
	public boolean SetAutoSaveKyokuPath(){
		if(auto_gen_kyoku_path_flag){
    		Calendar c = Calendar.getInstance();
    		auto_save_kyoku_path_now
	    		= save_dir_plus
	    		+ "kyoku" + File.separator
	    		+ c.get(Calendar.YEAR) + "_" + (c.get(Calendar.MONTH) + 1) + "_" + c.get(Calendar.DAY_OF_MONTH);
    		String auto_save_kyoku_path_temp = new String(auto_save_kyoku_path_now);
    		int i = 0;
    		while(new File(auto_save_kyoku_path_now).exists()){
    			auto_save_kyoku_path_now = auto_save_kyoku_path_temp + (i++);
    		}    			    		    			
    	}
    	else{
    		auto_save_kyoku_path_now = auto_save_kyoku_path;
    	}

    	if(!(new File(auto_save_kyoku_path_now).mkdirs()))
    		return false;
    	return true;
	}
	
	public String GetAutoSaveKyokuFileName(){
		//最後に\があるか確認
		String path  = new String(auto_save_kyoku_path_now);
		// auto_save_kyoku_path_now must be set and non-empty.
		char last_char = path.charAt(path.length()-1);
		if(!(last_char == '/' || last_char == '\\' || last_char == File.separatorChar))
			path += File.separator;
		// Example: ba.kyoku 5 and honba 1 give 'Nan-2_1.mjk' (wind 5/4 = 1, number 5%4 + 1 = 2).
		// ba.kyoku must be below 16.
		String[] wind = {"Dong", "Nan", "Xi", "Bei"}; 
    	//Dong-1_0.mjk
		return path 
    		+ wind[ba.kyoku / 4]
    		+ "-" + (ba.kyoku % 4 + 1)
    		+ "_" + ba.honba
    		+ (".mjk");
	}
}
