/*
 * Adapter that answers interface queries from the bound MJ_App and MJP_Computer; setParams must be
 * called first, since every query reads through them. Seat arguments are relative to the bound
 * player: seat n maps to absolute index (n + player_no) mod 4, and getWareme converts the other
 * way. Tile codes pass between the two sides with the tile number in the low 6 bits and attributes
 * above. getMachi and getAgariScore read the player's stored state when given null, or else
 * rebuild an MJ_Tehai from the supplied reader and analyse it.
 */
package jp.gr.java_conf.ishihata.maujong;

import jp.gr.java_conf.ishihata.mj_ai.MJIHai;
import jp.gr.java_conf.ishihata.mj_ai.MJIHaiReader;
import jp.gr.java_conf.ishihata.mj_ai.MJIKawahai;
import jp.gr.java_conf.ishihata.mj_ai.MJIKawahaiReader;
import jp.gr.java_conf.ishihata.mj_ai.MJITehai;
import jp.gr.java_conf.ishihata.mj_ai.MJITehaiReader;

public class MIPIface extends jp.gr.java_conf.ishihata.mj_ai.MIPIface {
	private MJ_App app_instance = null;
	private MJP_Computer player_instance = null;

	/**
	 * With kuikae set to 1 any code is allowed; otherwise the tile number is looked up in
	 * MJ_Player.sute_disable, and numbers outside 0..33 are refused.
	 */
	public final boolean isHaiThrowable(int hai_no) {
		if(app_instance.rule.kuikae==1)
			return true;
		int no = hai_no & 0x3f;
		if(no<0 || no>33)
			return false;
		return !MJ_Player.sute_disable[no];
	}

	public final void setParams(MJ_App app,MJP_Computer player) {
		app_instance = app;
		player_instance = player;
	}

	// 下位6ビットが牌番号、それより上が属性
	private MJIHai createMJIHai(int hai_code) {
		return new MJIHai(hai_code & 0x3f,hai_code >> 6);
	}

	/**
	 * Inverse of createMJIHai: tile number 5 with attribute 1 packs to 5 | 64 = 69.
	 */
	private int createHaiNo(MJIHaiReader mhaireader) {
		return mhaireader.getHaiNo() | (mhaireader.getAttributes() << 6);
	}

	public final MJITehaiReader getTehai(int in_seat_no) {
		if(in_seat_no<0 || in_seat_no>3)
			return null;
		// For example, player_no 2 and seat 3 give 5, which wraps to absolute index 1.
		int pos = in_seat_no + player_instance.player_no;
		if(pos>3)
			pos-=4;
		MJ_Tehai tehai = app_instance.player[pos].tehai;
		MJITehai tehai_data = new MJITehai();
		// Closed tiles are copied only for seat 0 or for a player whose open_state_flag is set;
		// called groups are always copied, read from arrays indexed [tile][group].
		if(in_seat_no==0 || app_instance.player[pos].open_state_flag) {
			for(int i=0;i<tehai.tehai_max;i++)
				tehai_data.addHaiToTehai(createMJIHai(tehai.tehai[i]));
		}
		for(int i=0;i<tehai.mss;i++) {
			MJIHai[] haiarray = new MJIHai[3];
			for(int j=0;j<3;j++)
				haiarray[j] = createMJIHai(tehai.minshun_hai[j][i]);
			tehai_data.addMinshun(haiarray);
		}
		for(int i=0;i<tehai.mkos;i++) {
			MJIHai[] haiarray = new MJIHai[3];
			for(int j=0;j<3;j++)
				haiarray[j] = createMJIHai(tehai.minkou_hai[j][i]);
			tehai_data.addMinko(haiarray);
		}
		for(int i=0;i<tehai.mkas;i++) {
			MJIHai[] haiarray = new MJIHai[4];
			for(int j=0;j<4;j++)
				haiarray[j] = createMJIHai(tehai.minkan_hai[j][i]);
			tehai_data.addMinkan(haiarray);
		}
		for(int i=0;i<tehai.akas;i++) {
			MJIHai[] haiarray = new MJIHai[4];
			for(int j=0;j<4;j++)
				haiarray[j] = createMJIHai(tehai.ankan_hai[j][i]);
			tehai_data.addAnkan(haiarray);
		}
		return tehai_data;
	}

	public final boolean getMachi(MJITehaiReader tehai,boolean[] machi) {
		if(machi == null)
			return false;
		// With no hand given, the bound player's stored machi counts are used directly.
		if(tehai==null) {
			for(int i=0;i<34;i++) {
				machi[i] = player_instance.machi[i]!=0;
			}
		}
		else {
			// Only each group's first tile number, without attributes, is set here; the closed
			// tiles are added with attributes, then analize(2) runs and set_machi fills
			// tehai_machi.
			MJ_Tehai tehai_data = new MJ_Tehai();
			int[] tehai_machi = new int[34];
			MJIHaiReader[][] minshun = tehai.getMinshuns();
			tehai_data.mss = minshun.length;
			for(int i=0;i<tehai_data.mss;i++) {
				tehai_data.minshun[i] = minshun[i][0].getHaiNo();
			}
			MJIHaiReader[][] minko = tehai.getMinkos();
			tehai_data.mkos = minko.length;
			for(int i=0;i<tehai_data.mkos;i++) {
				tehai_data.minkou[i] = minko[i][0].getHaiNo();
			}
			MJIHaiReader[][] minkan = tehai.getMinkans();
			tehai_data.mkas = minkan.length;
			for(int i=0;i<tehai_data.mkas;i++) {
				tehai_data.minkan[i] = minkan[i][0].getHaiNo();
			}
			MJIHaiReader[][] ankan = tehai.getAnkans();
			tehai_data.akas = ankan.length;
			for(int i=0;i<tehai_data.akas;i++) {
				tehai_data.ankan[i] = ankan[i][0].getHaiNo();
			}
			MJIHaiReader[] hai = tehai.getTehai();
			for(int i=0;i<hai.length;i++) {
				tehai_data.add_hai(createHaiNo(hai[i]));
			}
			/* 手牌を解析して待ちを求める */
			tehai_data.analize(2);
			tehai_data.set_machi(tehai_machi);

			for(int i=0;i<34;i++) {
				machi[i] = tehai_machi[i]!=0;
			}
		}
		// Returns true when any of the 34 entries is set; the array is filled in either case.
		for(int i=0;i<34;i++) {
			if(machi[i])
				return true;
		}
		return false;
	}

	public final int getAgariScore() {
		return getAgariScore(null,null);
	}

	public final int getAgariScore(MJITehaiReader tehai,MJIHaiReader agari_hai) {
		MJ_Calc calc = new MJ_Calc();
		int agarihai_code;
		int score;
		// The tile is packed as createHaiNo does; with none given, the player's agari_sel_hai is
		// used, and a negative code yields 0.
		if(agari_hai!=null)
			agarihai_code = agari_hai.getHaiNo() | (agari_hai.getAttributes() << 6);
		else
			agarihai_code = player_instance.agari_sel_hai;

		if(agarihai_code<0)	// 無効牌コード
			return 0;
		if(tehai==null) {
			// In the stored-state path, agari_sel_state 0 yields 0, and state 3 sets chankan_flag
			// before analysis.
			if(player_instance.agari_sel_state==0)
				return 0;
			calc.initialize(app_instance.ba,player_instance,agarihai_code);
			if(player_instance.agari_sel_state==3)
				calc.chankan_flag = true;
			calc.analize();
		}
		else {
			// 手牌牌データ作成
			MJ_Tehai tehai_data = new MJ_Tehai();
			int[] tehai_machi = new int[34];

			// Unlike getMachi, the attribute-carrying codes of every tile in each group are also
			// stored in the *_hai arrays.
			MJIHaiReader[][] minshun = tehai.getMinshuns();
			tehai_data.mss = minshun.length;
			for(int i=0;i<tehai_data.mss;i++) {
				tehai_data.minshun[i] = minshun[i][0].getHaiNo();
				for(int j=0;j<3;j++)
				tehai_data.minshun_hai[j][i] = createHaiNo(minshun[i][j]);
			}
			MJIHaiReader[][] minko = tehai.getMinkos();
			tehai_data.mkos = minko.length;
			for(int i=0;i<tehai_data.mkos;i++) {
				tehai_data.minkou[i] = minko[i][0].getHaiNo();
				for(int j=0;j<3;j++)
					tehai_data.minkou_hai[j][i] = createHaiNo(minko[i][j]);
			}
			MJIHaiReader[][] minkan = tehai.getMinkans();
			tehai_data.mkas = minkan.length;
			for(int i=0;i<tehai_data.mkas;i++) {
				tehai_data.minkan[i] = minkan[i][0].getHaiNo();
				for(int j=0;j<4;j++)
					tehai_data.minkan_hai[j][i] = createHaiNo(minkan[i][j]);
			}
			MJIHaiReader[][] ankan = tehai.getAnkans();
			tehai_data.akas = ankan.length;
			for(int i=0;i<tehai_data.akas;i++) {
				tehai_data.ankan[i] = ankan[i][0].getHaiNo();
				for(int j=0;j<4;j++)
					tehai_data.ankan_hai[j][i] = createHaiNo(ankan[i][j]);
			}
			MJIHaiReader[] hai = tehai.getTehai();
			for(int i=0;i<hai.length;i++)
				tehai_data.add_hai(createHaiNo(hai[i]));
			tehai_data.analize(2);
			tehai_data.set_machi(tehai_machi);
			// calc is initialised with tile code 0; the real code goes into atarihai afterwards,
			// along with the computed waits, before analize(tehai_data).
			calc.initialize(app_instance.ba,player_instance,0);
			calc.machi = tehai_machi;
			calc.atarihai = agarihai_code;
			calc.analize(tehai_data);
		}

		score = calc.score;
		// 負の点数は0として返す
		if(score<0)
			score = 0;
		return score;
	}

	public final MJIKawahaiReader[] getKawa(int in_seat_no) {
		if(in_seat_no<0 || in_seat_no>3)
			return null;
		int pos = in_seat_no + player_instance.player_no;
		if(pos>3)
			pos-=4;
		// The array length is the seat's kawa_max, and each entry pairs the tile with the
		// kawa_condition at the same index.
		MJIKawahaiReader[] kawa_data = new MJIKawahaiReader[app_instance.ba.kawa_max[pos]];
		for(int i=0;i<app_instance.ba.kawa_max[pos];i++) {
			kawa_data[i] = new MJIKawahai(createMJIHai(app_instance.ba.kawa[i][pos]),app_instance.ba.kawa_condition[i][pos]);
		}
		return kawa_data;
	}

	public final int[] getDora() {
		int[] dora_data = new int[app_instance.ba.doras];
		for(int i=0;i<dora_data.length;i++)
			dora_data[i] = app_instance.ba.get_dora(i);
		return dora_data;
	}

	public final int getVisibleHais(int hai_no) {
		if(hai_no<0 || hai_no>33)
			return 0;
		return app_instance.ba.visible_hais[hai_no];
	}

	public final int getHaiRemain() {
		return app_instance.ba.hai_remain;
	}

	public final boolean isKKHaiable() {
		return player_instance.kyushukyuhai_check();
	}

	public final boolean isSSPutoable() {
		return player_instance.sisanputo_check();
	}

	public final int[] getAnkanableHai(boolean all_check) {
		// code has room for three entries, and the result is trimmed to the count kanability
		// returns.
		int[] code = new int[3];
		int count = player_instance.kanability(code,all_check);
		int[] return_code = new int[count];
		for(int i=0;i<count;i++)
			return_code[i] = code[i];

		return return_code;
	}

	public final int getScore(int in_seat_no) {
		if(in_seat_no<0 || in_seat_no>3)
			return 0;
		int pos = in_seat_no + player_instance.player_no;
		if(pos>3)
			pos-=4;
		// Stored scores are multiplied by 100, so 250 is reported as 25000.
		return app_instance.player[pos].score * 100;
	}

	public final int getHonba() {
		return app_instance.ba.honba;
	}

	public final int getReachBou() {
		return app_instance.ba.reach_bou;
	}

	public final boolean isLastTsumogiri() {
		return app_instance.last_kawahai_tsumogiri_flag;
	}

	public final int getKyoku() {

		return app_instance.ba.kyoku;
	}

	public final int getCha() {
		return player_instance.cha;
	}

	public final int getYakuFan(int yaku,boolean concealed) {
		// インターフェース側の役番号から内部の役番号への対応表
		int mj_yaku[] = {
						0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23, 44, 24, 25,
						26, 27, 28, 29, 30, 31, 32, 32, 33, 34, 35, 36, 37, 38, 39, 40, 43, 45, 41, 42
					};

		// Codes past the table's end give 0; for example, interface code 24 is looked up as
		// internal 44.
		if(yaku>=mj_yaku.length)
			return 0;
		yaku = mj_yaku[yaku];

		// yaku_han packs two 4-bit values: concealed reads the high nibble and open the low one,
		// so 0x21 gives 2 and 1.
		if(concealed)
			return app_instance.rule.yaku_han[yaku]>>4;
		return app_instance.rule.yaku_han[yaku] & 0xf;
	}

	public final int getWareme() {
		// Reverses the seat mapping used elsewhere: wareme 1 with player_no 2 gives 1-2+4 = 3.
		int pos = app_instance.ba.wareme;
		pos-=player_instance.player_no;
		if(pos<0)
			pos+=4;
		return pos;
	}

	public final void showMessage(String message) {
		app_instance.SendChatMessage(player_instance.player_no,message);
	}

	/**
	 * Returns the previous flag so the caller can restore it.
	 */
	public final boolean setAutoMessage(boolean autofukidashi_flag) {
		boolean old = player_instance.auto_fukidashi_flag;
		player_instance.auto_fukidashi_flag = autofukidashi_flag;
		return old;
	}

	/**
	 * Each MJRL_ constant selects one rule value, and an unknown type gives -1.
	 */
	public final int getRule(int ruletype) {
		switch(ruletype) {
			case MJRL_KUITAN:
				// 1 when tanyao has a nonzero open-hand fan.
				return app_instance.rule.yaku_han[RULE.YK_TANYAO] >> 4 > 0 ? 1 : 0;
			case MJRL_KANSAKI:
				return app_instance.rule.sakizuke;
			case MJRL_PAO:
				return app_instance.rule.pao;
			case MJRL_RON:
				return app_instance.rule.ron_sel;
			case MJRL_MOCHITEN:
				return app_instance.rule.mochiten;
			case MJRL_BUTTOBI:
				return app_instance.rule.buttobi;
			case MJRL_WAREME:
				return app_instance.rule.wareme;
			case MJRL_AKA5:
				return app_instance.rule.aka5;
			case MJRL_SHANYU:
			{
				int shanyu = app_instance.rule.sha_nyu;
				// Values above 99 are reported as 2; MJRL_SHANYU_SCORE returns the raw value.
				// MJRL_NANNYU does the same for nan_nyu.
				return shanyu > 99 ? 2 : shanyu;
			}
			case MJRL_SHANYU_SCORE:
				return app_instance.rule.sha_nyu;
			case MJRL_KUINAOSHI:
				return app_instance.rule.kuikae;
			case MJRL_AKA5S:
				// Packs three 4-bit counts, e.g. man 1, pin 2, so 1 gives 1 | 32 | 256 = 289; the
				// result is 0 when aka5 is 0.
				return app_instance.rule.aka5!=0 ? app_instance.rule.aka5man | app_instance.rule.aka5pin<<4 | app_instance.rule.aka5so<<8 : 0;
			case MJRL_URADORA:
				// kan_ura of 1 doubles the value, e.g. uradora 1 gives 1*(1+1) = 2.
				return app_instance.rule.uradora * (1 + app_instance.rule.kan_ura);
			case MJRL_SCORE0REACH:
				return app_instance.rule.score0reach;
			case MJRL_RYANSHIBA:
				return app_instance.rule.ryansiba_ari;
			case MJRL_DORAPLUS:
				return app_instance.rule.dora_plus;
			case MJRL_FURITENREACH:
				return app_instance.rule.furiten_reach;
			case MJRL_NANNYU:
			{
				int nanyu = app_instance.rule.nan_nyu;
				return nanyu > 99 ? 2 : nanyu;
			}
			case MJRL_NANNYU_SCORE:
				return app_instance.rule.nan_nyu;
			case MJRL_KARATEN:
				return app_instance.rule.karaten_ok;
			case MJRL_PINZUMO:
				return app_instance.rule.pinzumo;
			case MJRL_NOTENOYANAGARE:
				return app_instance.rule.noten_oyanagare;
			case MJRL_KANINREACH:
				return app_instance.rule.kan_after_reach;
			case MJRL_TOPOYAAGARIEND:
				return app_instance.rule.topoya_agariend;
			case MJRL_77MANGAN:
				return app_instance.rule.nananana_mangan;
			case MJRL_DBLRONCHONBO:
				return app_instance.rule.dblron_chonbo;
		}
		return -1;
	}

	public boolean isPlayerReached(int in_seat_no) {
		if(in_seat_no<0 || in_seat_no>3)
			return false;
		int pos = in_seat_no + player_instance.player_no;
		if(pos>3)
			pos-=4;
		return app_instance.player[pos].reach_flag!=0;
	}

	/**
	 * True when either the anpai or the anpai2 entry for that seat is nonzero; out-of-range tiles
	 * or seats give false.
	 */
	public boolean isHaiAnpai(int in_seat_no,int hai_no) {
		if(hai_no<0 || hai_no>33)
			return false;
		if(in_seat_no<0 || in_seat_no>3)
			return false;
		int pos = in_seat_no + player_instance.player_no;
		if(pos>3)
			pos-=4;
		return app_instance.player[pos].anpai[hai_no]!=0 || app_instance.player[pos].anpai2[hai_no]!=0;
	}

	/**
	 * Returns null for every name.
	 */
	public Object getInterface(String name) {
		return null;
	}

}
