package jp.gr.java_conf.ishihata.maujong;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Calendar;
import java.util.Vector;
import javax.swing.JOptionPane;

import jp.gr.java_conf.ishihata.common.DataInputStreamLE;
import jp.gr.java_conf.ishihata.common.DataOutputStreamLE;

public class MJ_App {
	public Vector ai_list = new Vector();
	public RULE rule = new RULE();
	public MJ_Interface iface = new MJ_Interface(this);
	
	public MJ_Player[] player = new MJ_Player[4];
	public MJ_PlayerInfo[] player_info = new MJ_PlayerInfo[4];	
	
	public MJ_Ba ba;
	public int game_condition = 1;
	public int player_info_update_no;

	public MJ_Player thisPlayer;
	public MJ_PlayerInfo thisPlayerInfo = new MJ_PlayerInfo(); 
	
	public boolean client_flag;
	public boolean server_flag;
	public int server_netid;
	public NetIF netIF = null;
	public String usd_fname = null;
	public boolean auto_load_kyoku_flag;
	public static String save_dir_plus;
	public boolean auto_gen_kyoku_path_flag; //trueの時、局保存用のフォルダを日付から自動で作成する。
	public String auto_save_kyoku_path_now;
	public String auto_save_kyoku_path;
	    	
	// 局ファイル先頭の識別用バイト列
	private static byte[] kyoku_key;
	
	public boolean SendPlayerInfo(int netID, int pl_no){
		ByteArrayOutputStream mem_fifo;
		if(pl_no < 0 || pl_no >= 4) return false;
		mem_fifo = new ByteArrayOutputStream();
		mem_fifo.write(27);
		mem_fifo.write(pl_no);
		// Message 27 is player number, update number (low 8 bits) and then the serialized info.
		// player[pl_no] must not be null.
		mem_fifo.write(player_info_update_no);
		player[pl_no].player_info.writeObject(mem_fifo, null);
		
		netIF.Send(netID, mem_fifo.toByteArray(), mem_fifo.size());
		return true;
	}
	
	public int[] reach_bou_on_start_kyoku = new int[4];
	public int[] score_on_start_kyoku = new int[4];
	public int playerInfoPlno;
	public int limit_time;
	public int netCondition;
	public int this_req_player_info_no;
	public boolean no_delete_players_flag;
	public boolean no_wait_flag;
	public MJD_PlayerInfo dlgPlayerInfo;
		
	public boolean ShowPlayerInfo(int pl_no){
		int netID;
		if(pl_no < 0 || pl_no >= 4) return false;
		if(player[pl_no] == null) return false;
		if(player[pl_no].auto_flag != 0) return false;
		
		// A remote player's info is requested instead of shown, and false is returned. The server
		// asks that player's connection, and a client asks the server.
		if(player[pl_no].IsRemote() && !player[pl_no].player_info_enable){
			byte[] req_player_info_msg = new byte[2];
			// Message 28 asks for the info of player pl_no.
			req_player_info_msg[0] = 28;
			req_player_info_msg[1] = (byte)pl_no;			
			if(server_flag) 
				netID = ((MJP_Remote)player[pl_no]).netID;
			else 
				netID = server_netid;
			netIF.Send(netID, req_player_info_msg, req_player_info_msg.length);
			this_req_player_info_no = pl_no;
			return false;
		}
		
		dlgPlayerInfo.DoModal(iface.mainWnd, player[pl_no].player_info);
		playerInfoPlno = pl_no;
		return true;
	}	
	
	/**
	 * Returns the first player_info entry not attached to any player, or null when all four are in
	 * use. All four players must be non-null.
	 */
	public MJ_PlayerInfo GetRemainPlayerInfo(){
		int i, j;
		for(i=0; i<4; i++){
			for(j=0; j<4; j++){
				// Identity comparison: the shared object, not equal contents, counts as in use.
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
	    			// The low 6 bits hold the tile number 0..33, so other bits are dropped before
	    			// comparing.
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
	    			// With karaten not allowed, a wait is live only while tiles remain. For
	    			// example, 1 in hand plus 3 in visible_hais gives 4, so the wait is dead.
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
	    	fs.write(0);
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
	    		if(player[i].IsRemote()){
	    			mem_fs.write(3);
	    		}
	    		else if(player[i].user_id != 0){
	    			mem_fs.write(2);
	    			byte[] usd_fname_byte;
	    			try{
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
	    	// The player block is buffered first so that its byte length can precede it.
	    	fs_le.writeInt(mem_fs.size());
	    	fs.write(mem_fs.toByteArray());
	    
	    	//ルール出力
	    	fs.write(2);
	    	// SaveRule writes its own length, which LoadKyoku reads as the section size of tag 2.
	    	SaveRule(fs, rule);	    
	    
	    	//局数出力
	    	fs.write(3);
			// Kyoku, honba and oya each take a single byte, so only their low 8 bits are stored.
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
		    	// Tag 8 holds the recorded network log. LoadKyoku replays it.
		    	fs.write(8);
		    	byte[] byte_array = netKyokuLogOutput.toByteArray();
				fs_le.writeInt(byte_array.length);
				fs.write(byte_array);
	    	}	
	    }
	    catch(Exception e){}
	    
	    try{ fs.close(); } catch(Exception e){}
	    return true;
	}
	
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
	    if(fs.read() > 0){
	    	fs.close();
	    	return false;
	    }
	    }
	    catch(Exception e){
	    	try{ fs.close(); } catch(Exception ee) {}
	    	return false;
	    }
	    
	    delete_mentsu();
	    
	    netCondition = 4;
	    limit_time = -1;
	    // Manual loads skip waiting; automatic loads keep it.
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
	    	// Every section is a tag byte followed by a little-endian int length. Unknown tags are
	    	// skipped by that length, but tags 3 to 7 read a fixed amount and ignore it.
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
	    			
	    			// Each player is a length-prefixed UTF-16BE name plus a type byte. Type 3 is
	    			// remote, type 2 is a user followed by usd_fname, and type 4 is a computer
	    			// followed by an ASCII class name.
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
	    				// A type-3 entry, or a computer class not found in ai_list, ends up here
	    				// as a remote player. Loading any remote player makes this side the
	    				// server.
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
	    				// Computer players of the same AI class share the player_info of the first
	    				// player with that class. The local player always gets thisPlayerInfo.
	    				int pl_info_no = i;
	    				if(ai_name[i] != null){
		    				for(int j=0; j<i; j++){
		    					if(ai_name[i].equals(ai_name[j])){
		    						pl_info_no = j;
		    						break;
		    					}
		    				}
	    				}
	    				if(player[i].IsLocalPlayer()){
	    					thisPlayer = player[i];
	    					player[i].player_info = thisPlayerInfo;
	    				}
	    				else 
	    					player[i].player_info = player_info[pl_info_no];
	    				player[i].initialize(ba);
	    				player[i].player_no = i;
    					// とりあえずフィルド用リストの並び順にする
	    				player[i].basho_no = i;
	    				player[i].player_info_enable = !player[i].IsRemote(); 
	    			}
	    		}
	    		break;
	    		case 7:
				{
					// The table total is rebuilt as the sum of the four per-player sticks.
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
					LoadRule(fs, rule, section_size);
				}
				break;
				case 8:
				{
					byte_array_input = new byte[section_size];
					fs.read(byte_array_input);
					
					netKyokuLogOutput = new ByteArrayOutputStream();
					netKyokuLogOutput.write(byte_array_input);
					netKyokuLogInput = new ByteArrayInputStreamEx(byte_array_input);
					// A loaded log is marked for replay and as complete.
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
		
		// Players built here must not be recreated when the game starts.
		game_condition = 2;
		no_delete_players_flag = true;
		
		return true;
	}
	
	public boolean SetAutoLoadKyokuParam(String path){
    	// パス
    	auto_save_kyoku_path_now = new String(path);
    	// 末尾から最初の「\」 まで戻る
    	int back_path = 0;
    	for(int i=0; i<auto_save_kyoku_path_now.length(); i++){
    		char c = auto_save_kyoku_path_now.charAt(i);
    		if(c == '\\' || c == '/' || c == File.separatorChar) back_path = i;
    	}
    	// A path like "C:\b.mjk" has its last separator at index 2. The separator is kept so the
    	// result is "C:\" rather than "C:". With no separator at all the result is empty.
    	if(back_path == 2 && auto_save_kyoku_path_now.charAt(1) == ':' ) back_path++;
    	// 0文字目から最後の区切り文字まで切り取る
		auto_save_kyoku_path_now = auto_save_kyoku_path_now.substring(0, back_path);
		// 自動読み込み開始
		auto_load_kyoku_flag = true;
		
		return true;
	}
	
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
	 * When start is 0 or more it is the block size the caller already read. When it is negative,
	 * the size is read from the stream here.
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
				// 5 is the tag byte plus the int length. Fixed-size entries assume size matches
				// what their case reads.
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
						// Only the first 46 values are kept, but all size bytes are consumed. Each
						// value is sign-extended from one byte.
						for(int i=0; i<size; i++){
							if(i < 46)
								rule.yaku_han[i] = (short)(byte)fis.read();
						}
						break;
					case 57:
						rule.dblron_chonbo = (byte)fis.read();
						break;
					default:{
						fis.skip(size);
					}
				}	
				loaded_amount += size;
			}
		}
		catch(Exception e){ return false; }
		return true;
	}
	
	public boolean SetAutoSaveKyokuPath(){
		if(auto_gen_kyoku_path_flag){
    		Calendar c = Calendar.getInstance();
    		auto_save_kyoku_path_now
	    		= save_dir_plus
	    		+ "kyoku" + File.separator
	    		+ c.get(Calendar.YEAR) + "_" + c.get(Calendar.MONTH) + "_" + c.get(Calendar.DAY_OF_MONTH);
    		String auto_save_kyoku_path_temp = new String(auto_save_kyoku_path_now);
    		int i = 0;
    		// If the folder exists, a counter is appended to the base name: "_5", then "_50", then
    		// "_51", and so on.
    		while(new File(auto_save_kyoku_path_now).exists()){
    			auto_save_kyoku_path_now = auto_save_kyoku_path_temp + (i++);
    		}    			    		    			
    	}
    	else{
    		auto_save_kyoku_path_now = auto_save_kyoku_path;
    	}

    	// mkdirs returns false when the folder already exists. A fixed auto_save_kyoku_path that
    	// exists therefore reports false.
    	if(!(new File(auto_save_kyoku_path_now).mkdirs()))
    		return false;
    	return true;
	}
	
	class JarFileFilter implements FilenameFilter{
		public boolean accept(File dir, String name){
			// Accepts names ending in lowercase ".jar" that are longer than ".jar" itself.
			if(name.length() <= (".jar").length()) return false;
			if(name.substring(name.length()-(".jar").length()).equals(".jar")){
				return true;
			}
			return false;
		}
	}
	
	public String GetAutoSaveKyokuFileName(){
		//最後に\があるか確認
		String path  = new String(auto_save_kyoku_path_now);
		// auto_save_kyoku_path_now must not be empty, or charAt throws.
		char last_char = path.charAt(path.length()-1);
		if(!(last_char == '/' || last_char == '\\' || last_char == File.separatorChar))
			path += File.separator;
		// ba.kyoku counts from 0, four hands per wind. Kyoku 5 with honba 2 gives "Nan-2_2.mjk".
		// Values of 16 or more overflow wind.
		String[] wind = {"Dong", "Nan", "Xi", "Bei"}; 
    	//Dong-1_0.mjk
		return path 
    		+ wind[ba.kyoku / 4]
    		+ "-" + (ba.kyoku % 4 + 1)
    		+ "_" + ba.honba
    		+ (".mjk");
	}
	
	public boolean netKyokuLogRepeatFlag;
	public boolean netKyokuLogKanryoFlag;
	public ByteArrayInputStreamEx netKyokuLogInput = null;
	public ByteArrayOutputStream netKyokuLogOutput = new ByteArrayOutputStream();
}
