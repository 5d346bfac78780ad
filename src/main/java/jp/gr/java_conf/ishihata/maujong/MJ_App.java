package jp.gr.java_conf.ishihata.maujong;

import java.awt.Toolkit;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FilenameFilter;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Random;
import java.util.Vector;
import java.util.jar.Attributes;
import java.util.jar.JarFile;
import java.util.jar.Manifest;
import javax.swing.JOptionPane;

public class MJ_App
{
	static final int AI_VERSION = 3;

	static final int DEFAULT_TCPIP_PORT = 5514;
	
	static final int PROTOCOL_ID = 1;

	static final short[] DEFAULT_YAKU = 
	{
		1, 1, 1, 1, 17, 17, 1, 17, 17, 17,
		17, 2, 2, 18, 18, 18, 34, 34, 34, 34,
		34, 34, 34, 3, 35, 35, 86, 8, 13, 13,
		221, 221, 221, 221, 221, 221, 13, 13, 221, 13,
		13, 85, 17, 221, 18, 221
	};
	
	/**
	 * The G_ values are bit flags combined in game_condition. Code tests bit 1 to see whether play
	 * continues.
	 */
	public static final int G_RUNNING     = 1;
	
	public static final int G_RESTART     = 2;
	
	public static final int G_GOROOT      = 4;
	
	public static final int MENTSUS       = 2;
	
	public static final int APP_STATE_SLEEP		  = 0;
	public static final int APP_STATE_BASHOGIME   = 1;
	public static final int APP_STATE_SAIKORO     = 2;
	public static final int APP_STATE_MAIN        = 3;
	public static final int APP_STATE_RESULT      = 4;
	public static final int APP_STATE_WAITNEWPLAYER = 5;
	
	public static final int MJEK_AGARI = 1;
	public static final int MJEK_RYUKYOKU = 2;
	public static final int MJEK_CHONBO = 3;

	public static final int NETCND_SETSESSION  = 1;
	public static final int NETCND_BASHOGIME   = 2;
	public static final int NETCND_STARTKYOKU  = 3;
	public static final int NETCND_INKYOKU     = 4;
	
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
	
	public static final String[] KAZE_NAME = {"東", "南", "西", "北"};

	public static final String[] NUMBER_NAME = 
	{
		"一", "二", "三", "四", "五",
		"六", "七", "八", "九"
	};
					
	public boolean netKyokuLogKanryoFlag;
	
	public boolean auto_load_kyoku_flag;
	public boolean auto_gen_kyoku_path_flag;
	public boolean auto_save_kyoku_flag;
	public String auto_save_kyoku_path_now;
	public String auto_save_kyoku_path;
	
	public boolean no_delete_players_flag;
	public boolean no_wait_flag;
	public boolean repeat_kyoku_flag;
	public int[] reach_bou_on_start_kyoku = new int[4];
	public int[] score_on_start_kyoku = new int[4];
	public boolean restart_kyoku_flag;

	public boolean first_flag;
	public boolean perfectSyncFlag = false;
	public boolean perfectSyncFlag_local = false;
	
	public boolean player_info_reply_flag;
	public boolean auto_shufl_flag;
	public boolean anti_chonbo_flag;
	public boolean auto_connect_flag;
	public int limit_time;
	public int limit_time_local;
	public int[] req_player_info_no;
	public int this_req_player_info_no;
	public int player_info_update_no;
	
	public int tcpip_port;
	public int maxPlayers;
	public boolean autosave_config;
	public Vector address_list = new Vector();

	public MJD_Wait4Players dlgWait4Players;

	public boolean auto_ryokai_flag;
	public int wait_time;
	public boolean nozokichat_ok;
	public boolean nozoki_ok;
	public int wait_time_local;
	public boolean nozokichat_ok_local;
	public boolean nozoki_ok_local;
	
	public int playerInfoPlno;
	public MJD_PlayerInfo dlgPlayerInfo;
	
	public boolean last_kawahai_tsumogiri_flag;
	public int kijun_plno;
	public boolean netKyokuLogRepeatFlag;
	
	public ByteArrayInputStreamEx netKyokuLogInput = null;
	public ByteArrayOutputStream netKyokuLogOutput = new ByteArrayOutputStream();
	
	public MJ_PlayerInfo thisPlayerInfo = new MJ_PlayerInfo();
	public MJ_Player	thisPlayer;
	public int			netCondition;
	public boolean		player_join_set_flag;

	public int[]		player_join_flag;
	
	public int			thisGroupNo;
	
	public boolean[]	sync_check;
	
	public MJD_ChatLog		dlgChatLog;
	
	public boolean			log_flag;

	public MJ_Log			log;
	
	public boolean			pure_server_flag;
	
	public int				sync_msgs;

	public MJD_Chat			dlgChat;
	
	public int				netMessageCount;
	
	public int				server_netid;
	
	public int				remote_players;
	
	public int				server_plno;
	
	public NetIF netIF = null;
	public boolean client_flag;
	public boolean server_flag;
	
	public boolean com_info_save_flag;
	public boolean usd_save_flag;
	public MJ_PlayerInfo[] player_info = new MJ_PlayerInfo[4];
	public String					usd_fname = null;
	
	public int						user_players;
	public Vector					user_list = new Vector();
	public Vector					ai_list = new Vector();

	public int						reason_end_kyoku;
	/**
	 * Score change per seat for the current kyoku, cleared to 0 on a draw.
	 */
	public int[]					sc_inc = new int[4];
	
	public int state;

	/**
	 * The player class for each seat, indexed like player[].
	 */
	public Class[] mentsu = new Class[4];
	
	public RULE rule = new RULE();
	public RULE rule_local = new RULE();
	public boolean reachauto_flag;
	public int speed;
	
	public MJ_Interface iface = new MJ_Interface(this);
	public MJ_Player[] player = new MJ_Player[4];
	public MJ_Ba ba;
	
	public int game_condition = G_RUNNING;
	private Random rand=new Random();
	
	public boolean mentsu_changed_flag;
	private Class[] changed_mentsu = null;

	/**
	 * Resolved once in the static block from def.properties. It stays "." when that file or its
	 * UserDataDirectory key is absent.
	 */
	public static String save_dir = ".";
	public static String save_dir_plus;
	private static String config_file;
	private static byte[] config_key;
	private static final int CONFIG_VER = 13;
	private static byte[] kyoku_key;
	private static final int KYOKU_VER = 0;

	static Class class$jp$gr$java_conf$ishihata$mj_ai$MJ_AI;
	static Class class$jp$gr$java_conf$ishihata$maujong$MJP_User;
	static Class class$jp$gr$java_conf$ishihata$maujong$MJP_Remote;

	static
	{
		String dir_name = null;
		Properties prop = new Properties();
		try {
			prop.load(new FileInputStream("def.properties"));
			dir_name = prop.getProperty("UserDataDirectory");
		} catch(Exception e) {}
		if(dir_name != null) {
			StringBuffer buf = new StringBuffer(dir_name);
			// replace each $name$ with the value of the system property "name"
			while(true) {
				int start;
				for(start = 0; start < buf.length() && buf.charAt(start) != '$'; start++) {}
				if(start >= buf.length())
					break;
				int end;
				for(end = start + 1; end < buf.length() && buf.charAt(end) != '$'; end++) {}
				if(end >= buf.length())
					break;
				String prop_name = buf.substring(start + 1, end);
				String prop_value = "";
				try {
					prop_value = System.getProperty(prop_name);
				} catch(Exception e) {}
				if(prop_value == null)
					prop_value = "";
				buf.replace(start, end + 1, prop_value);
			}
			// Drop one trailing separator so that save_dir_plus ends with exactly one.
			char last = buf.charAt(buf.length() - 1);
			if(last == '/' || last == '\\' || last == File.separatorChar)
				buf.deleteCharAt(buf.length() - 1);
			save_dir = new String(buf);
			File dir = new File(save_dir);
			// The dialog appears only when this call created the directory. mkdir creates only the
			// last level, so a missing parent means nothing is created and no dialog is shown.
			if(!dir.exists() && dir.mkdir()) {
				JOptionPane.showMessageDialog(null,
					"設定や個人情報を保存するために以下のディレクトリを作成しました。\n「まうじゃん for Java」を使わなくなったらこのディレクトリを手動で削除してください。\n\n" + dir,
					"まうじゃん for Java", JOptionPane.INFORMATION_MESSAGE);
			}
		}
		save_dir_plus = save_dir + File.separator;
		config_file = save_dir_plus + "Maujong.cfg";
		try {
			config_key = "Maujong-Config".getBytes("UTF-8");
		} catch(Exception e) {}
		try {
			kyoku_key = "Maujong-Kyoku".getBytes("UTF-8");
		} catch(Exception e) {}
	}

	class JarFileFilter implements FilenameFilter {
		public boolean accept(File dir,String name) {
			// The name needs at least one character before a lowercase ".jar".
			if(name.length() < 5)
				return false;
			return name.substring(name.length() - 4).equals(".jar");
		}
	}
	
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
			// The user data "ais" directory is scanned only if it is not the same directory as
			// ./ais, so the same jars are not loaded twice.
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
				manifest = new JarFile(jar).getManifest();
			} 
			catch (Exception e) {continue;}
			if(manifest == null)
				continue;
			
			Object o[] = manifest.getEntries().entrySet().toArray();
			for(int i=0; i < o.length; i++) {
				int version = 0;
				Map.Entry m = (Map.Entry)o[i];
				String nm = (String)m.getKey();
				Attributes a = (Attributes)m.getValue();
				// Only per-entry manifest sections named "<path>.class" qualify. They also need
				// AI-Version 2 or 3 and Maujong-AI equal to "true" in any case.
				if(nm.length() < 7 || 
				   !nm.substring(nm.length() - 6).equals(".class"))
				    continue;
				try {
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
					// Each class gets its own loader over its jar. The class is kept only if it is
					// assignable to MJ_AI.
					URLClassLoader loader = new URLClassLoader(urls);
					Class cls = loader.loadClass(
						nm.substring(0, nm.length() - 6)
							.replace('/', '.')
							.replace('\\', '.')
							.replace(File.separatorChar, '.'));
					
					Class cls_mjai = class$jp$gr$java_conf$ishihata$mj_ai$MJ_AI == null
						? (class$jp$gr$java_conf$ishihata$mj_ai$MJ_AI = class$("jp.gr.java_conf.ishihata.mj_ai.MJ_AI"))
						: class$jp$gr$java_conf$ishihata$mj_ai$MJ_AI;
					if(cls_mjai.isAssignableFrom(cls)) {
						ai_list.add(cls);
						System.out.println("Loaded successfully : " + cls);
					}
				}
				catch(Exception e) {System.out.println(e);}
			}
		}
		
		InputStream in;
		try {
			// Class names listed one per line in ai_classes under the codebase are loaded with the
			// default loader and added without the MJ_AI check. If the file cannot be opened, only
			// the jar AIs are used.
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
				cls = Class.forName(buf);
				ai_list.add(cls);
				System.out.println("Loaded successfully : " + cls);
			}
			catch(Exception e) {}
		}
		try{in.close();}catch(Exception e){}
	}
	
	protected void chankan(int ns,int from,int hai) 
	{
		// ns is a bitmask with bit n for seat n. count is how many seats were asked, and rons is
		// how many of them can actually win on hai.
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
		
		// When every player in ns can ron and ron_sel is not 2, the hands are opened and the kyoku
		// ends as a draw with honba raised. Exit early if G_RUNNING (bit 1) is cleared in
		// game_condition while hands are shown.
		if(rule.ron_sel != 2 && count == 3 && rons == 3) {
			for(int n = 0; n < 4; n++) {
				if((ns & (1 << n)) != 0) {
					player[n].open_state_flag = true;
					iface.puttehai(player[n], true);
					if((game_condition & 1) == 0)
						return;
				}
			}
			log.WriteLine("流局 : 三家和");
			iface.nagare("三家和");
			// A three-player ron draw raises honba without moving the deal.
			ba.honba++;
			return;
		}
		
		boolean agari = false;
		boolean oyaagari = false;
		for(int i = 1; i < 4; i++) {
			// Ron is offered in seat order starting after the discarder. For example, from = 2
			// asks seats 3, 0, then 1, so with ron_sel 0 the nearest seat wins.
			int n = (from+i) % 4;
			if((ns & (1 << n)) == 0)
				continue;
			// With dblron_chonbo 0 and at least one real ron, players who cannot win are skipped.
			// Otherwise ron() is still called for them.
			if(rons > 0 && rule.dblron_chonbo == 0 && !b_ron[n])
				continue;
			if(ron(n,from,agari,hai) != 0) {
				if(restart_kyoku_flag)
					return;
				agari = true;
				if(n == ba.oya)
					oyaagari = true;
				if(rule.ron_sel == 0)
					break;
			}
		}
		// A dealer win keeps the dealer and adds honba. A single dealer win can still end the
		// dealership when check_topoya_agariend() agrees. Any other win resets honba and passes
		// the deal to the next seat.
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
			ba.honba++;
			// With no ron, honba still rises. The deal moves on only if the dealer was one of the
			// players in ns.
			if((ns & (1 << ba.oya)) != 0) {
				ba.kyoku++;
				ba.oya = (ba.oya+1) % 4;
			}
		}
	}
	
	protected void reach(int plno) 
	{
		// reach_flag is 2 for a reach declared while dbl_reach_flag is set and the hand has 13
		// tiles, otherwise 1. A tenpai_flag other than 1 overrides it as 2 * tenpai_flag - 1, e.g.
		// 0 gives -1 and 2 gives 3.
		player[plno].reach_flag = (ba.dbl_reach_flag && player[plno].tehai.tehai_max == 13)? 2 : 1;
		if(player[plno].tenpai_flag != 1)
			player[plno].reach_flag = -1 + player[plno].tenpai_flag * 2;
		// Same score units as rule.mochiten, which defaults to 270.
		player[plno].score -= 10;
		ba.reach_bou++;
		ba.reach_bou_player[plno]++;
		// Bit 1 marks the reach discard in the river, so it assumes this player has already
		// discarded at least once (kawa_max[plno] >= 1).
		ba.kawa_condition[ba.kawa_max[plno] - 1][plno] |= 1;
		player[plno].ippatsu_flag = true;
		iface.reach(ba, player[plno]);
	}

	public void nagare(String r)
	{
		nagare(r,null);
	}
	
	public void nagare(String r,MJ_Player p)
	{
		int p_no = -1;
		if(p != null)
			p_no = p.player_no;
		for(int i=0; i<4; i++) {
			sc_inc[i] = 0;
			// Every player receives action 4096. p_no is -1 when the draw is not attributed to a
			// player.
			player[i].on_action(4096, p_no, 0, 0);
		}

		reason_end_kyoku  = MJEK_RYUKYOKU;
		for(int i=0; i<4; i++)
			player[i].on_end_kyoku();
		state = APP_STATE_RESULT;
		
		log.Write("流局 : ");
		log.WriteLine(r);
		iface.nagare(r,p);
		// A restarted kyoku keeps its honba count.
		if(restart_kyoku_flag)
			return;
		ba.honba++;
	}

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
		auto_save_kyoku_path = save_dir_plus + "kyoku" + File.separator + "autosave";
		auto_load_kyoku_flag = false;
	}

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
		rule.furiten_reach = 3;
		rule.nan_nyu = 1;
		rule.karaten_ok = 1;
		rule.pinzumo = 1;
		rule.noten_oyanagare = 15;
		rule.kan_after_reach = 2;
		rule.nananana_mangan = 0;
		rule.topoya_agariend = 0;
		rule.dblron_chonbo = 0;
		// Copies all 46 yaku values, so rule.yaku_han must hold at least 46 entries.
		for(int i = 0; i < 46; i++)
			rule.yaku_han[i] = DEFAULT_YAKU[i];
	}

	public boolean initialize() {
		make_ai_list();
		// Without at least one AI the seats cannot be filled, so start-up fails.
		if(ai_list.size() == 0) {
			System.out.println("AIs are not found.");
			return false;
		}
	
		ba.initialize();
		SetRuleDefault(rule_local);
		
		mentsu[0] = class$jp$gr$java_conf$ishihata$maujong$MJP_User == null
			? (class$jp$gr$java_conf$ishihata$maujong$MJP_User = class$("jp.gr.java_conf.ishihata.maujong.MJP_User"))
			: class$jp$gr$java_conf$ishihata$maujong$MJP_User;
		mentsu[1] = mentsu[2] = mentsu[3] = null;
		// Seat 0 is the user. With one AI all three other seats use it. With two, seat 1 uses the
		// first and seats 2 and 3 the second. With three or more, each seat gets its own.
		if(ai_list.size() > 0) {
			for(int i = 1; i < 4; i++)
				mentsu[i] = (Class)ai_list.get(0);
		}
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

		// load_config runs after the defaults above, so saved settings replace them. The screen
		// check runs after it so that a short screen always forces the small size.
		load_config();
		iface.initialize();
		
		if(Toolkit.getDefaultToolkit().getScreenSize().height < 500)
			iface.small_size_flag = true;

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
}
