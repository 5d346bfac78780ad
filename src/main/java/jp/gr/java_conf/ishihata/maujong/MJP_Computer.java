/*
 * Wraps an MJ_AI object as a game player, translating between the game's packed integer codes and
 * the AI's callbacks. A tile int holds the tile number in its low 6 bits and the red attribute
 * above them; it is unpacked into MJIHai before reaching the AI. Seat numbers and score deltas are
 * rotated so that the AI sees positions relative to this player, with itself at 0. The class-based
 * constructor leaves ai null if the class cannot be instantiated or initialize returns false.
 */
package jp.gr.java_conf.ishihata.maujong;

import java.io.File;

import jp.gr.java_conf.ishihata.mj_ai.MJIHai;
import jp.gr.java_conf.ishihata.mj_ai.MJIHaiReader;
import jp.gr.java_conf.ishihata.mj_ai.MJITehaiReader;
import jp.gr.java_conf.ishihata.mj_ai.MJ_AI;

// コンピュータのプレイヤーのクラス
public class MJP_Computer extends MJ_Player {
    public MJP_Computer(MJ_App app, MJ_Interface iface) {
	super(app, iface);

	// m_iface is bound to this player before the AI receives it in initialize.
	m_iface.setParams(app, this);

	ai = new MJ_AI();
	ai.initialize(m_iface);
	name = ai.getName();
    }

    public MJP_Computer(MJ_App app, MJ_Interface iface, Class cls) {
	super(app, iface);

	m_iface.setParams(app, this);

	try {
	    ai = (MJ_AI)cls.newInstance();
	} catch(Exception ex) {
	    System.out.println("AI class "+cls+"is not found.");
	}

	if (ai == null || !ai.initialize(m_iface)) {
	    ai = null;
	    return;
	}

	name = ai.getName();
    }

    public String getUsdFname() {
	// The file name is the AI class's fully qualified name plus ".usd" inside T_USD_DIRECTORY; the
	// static form gives the same path from a class without an instance.
	return T_USD_DIRECTORY + File.separator + ai.getClass().getName() + ".usd";
    }

    public static String getUsdFname(Class cls) {
	return T_USD_DIRECTORY + File.separator + cls.getName() + ".usd";
    }

    protected int sutehai_sub() {
	int k, km;
	MJITehaiReader tehai = m_iface.getTehai();

	// A negative tsumohai means there is no drawn tile, so the AI gets null; tsumohai 0x45 becomes
	// tile 5 with attribute 1.
	if (tsumohai >= 0) {
	    k = ai.onSutehai(tehai, new MJIHai(tsumohai & 0x3f, tsumohai >> 6));
	} else {
	    k = ai.onSutehai(tehai, null);
	}

	// AI code MJPIR_TSUMO becomes 8192. MJPIR_NAGASHI is returned only if kyushukyuhai_check
	// passes; otherwise it falls through as an index.
	if (k == MJ_AI.MJPIR_TSUMO) {
	    return 8192;
	}
	if (k == MJ_AI.MJPIR_NAGASHI) {
	    if (kyushukyuhai_check()) {
		return 4096;
	    }
	}

	// AIが選んだ牌を自分の手牌の位置に対応付ける
	km = k & 0x3f;
	// The index refers to the reader's hand. Search our own tehai for the same tile number with
	// matching red state; 13 remains if no match is found.
	if (km >= 0 && km < this.tehai.tehai_max) {
	    MJIHaiReader hai = tehai.getTehai()[km];
	    // The reader's hand order need not match this.tehai, so the first own tile with equal
	    // number and red state is used; a match at own index 5 with the REACH bit set returns 5 |
	    // 256 = 261.
	    km = 13;
	    for (int i = 0; i < this.tehai.tehai_max; ++i) {
		int th = this.tehai.tehai[i];
		if ((th & 0x3f) == hai.getHaiNo()
		    && ((th >> 6) != 0) == hai.hasAttribute(MJIHaiReader.ATTR_RED)) {

		    km = i;
		    break;
		}
	    }
	}

	// AI bit MJPIR_KAN adds 2048 to the result; otherwise bit MJPIR_REACH adds 256.
	return ((k & MJ_AI.MJPIR_KAN) != 0) ? km | 2048
	     : km | (((k & MJ_AI.MJPIR_REACH) != 0) ? 256 : 0);
    }

    public boolean IsLocalPlayer() {
	return false;
    }

    public int chankan_req(int hai, int stable) {
	return 0;
    }

    public int koe_req(int stable) {
	return 0;
    }

    public int naki(int stable) {
	return 0;
    }

    public int on_action(int action, int stable, int target, int agari_sel_hai) {
	int k_act, k_target;
	MJIHai haiinstance = null;
	int a, b;

	// 自分から見た相対位置に変換する
	k_act = (stable - player_no);
	// Seats become relative to this player: player_no 2 and stable 1 give -1, then 3, the seat
	// just before this one, which is why k_act == 3 is passed to nakability as the chii case.
	k_target = (target - player_no);
	if (k_act < 0) k_act += 4;
	if (k_target < 0) k_target += 4;

	if (agari_sel_hai >= 0) {
	    haiinstance = new MJIHai(agari_sel_hai & 0x3f, agari_sel_hai >> 6);
	}

	switch(action) {
	case MJPIR_SUTEHAI:
	case MJPIR_REACH:
	    // agari_sel_state is set only for the duration of ai.onAction and reset to 0 right after
	    // it.
	    agari_sel_state = AGARI_SEL_RON;
	    break;

	case MJPIR_MINKAN:
	case MJPIR_ANKAN:
	    agari_sel_state = AGARI_SEL_CHANKAN;
	    break;
	}
	this.agari_sel_hai = agari_sel_hai;
	a = ai.onAction(action, k_act, k_target, haiinstance);
	agari_sel_state = 0;

	// The AI is told about this player's own actions, but no reply is taken from it.
	if (k_act == 0) return 0;

	// The high 24 bits of the AI reply pick the response kind and the low byte a is its parameter,
	// stored in naki_prepare from bit 8 and returned from bit 6.
	b = a & 0xffffff00;
	a = a & 0xff;

	switch(action) {
	case MJPIR_SUTEHAI:
	case MJPIR_REACH:
	    // Bit mask of the calls allowed: 0x01 pon, 0x02 kan, 0x04, 0x08 and 0x10 the three chii
	    // forms. An AI request not allowed by m yields 0.
	    int m = nakability(agari_sel_hai & 0x3f, (k_act == 3));
	    if (m == 0) {
		return 0;
	    }
	    if (b == MJPIR_RON) { // ロン
		iface_instance.ron(this);
		return 4;

	    } else if (b == MJPIR_PON) { // ポン
		if ((m & 0x01) == 0) return 0;

		// Returned codes are pon 1, kan 2, ron 4 and chii 5 to 7, while naki_prepare keeps 1 to 5
		// for pon, kan and the three chii.
		naki_prepare = 0x01 | (a << 8);
		iface_instance.pon(this);
		return 0x01 | (a << 6);

	    }  else if (b == MJPIR_KAN) { // カン
		if ((m & 0x02) == 0) return 0;

		naki_prepare = 0x02;
		iface_instance.kan(this);
		return 0x02;

	    } else if (b == MJPIR_CHII1) { // チー(左)
		if ((m & 0x04) == 0) return 0;

		naki_prepare = 0x03 | (a << 8);
		iface_instance.chii(this);
		return 0x05 | (a << 6);

	    } else if (b == MJPIR_CHII2) { // チー(中)
		if ((m & 0x08) == 0) return 0;

		naki_prepare = 0x04 | (a << 8);
		iface_instance.chii(this);
		return 0x06 | (a << 6);

	    } else if (b == MJPIR_CHII3) { // チー(右)
		if ((m & 0x10) == 0) return 0;

		naki_prepare = 0x05 | (a << 8);
		iface_instance.chii(this);
		return 0x07 | (a << 6);

	    } else { // 降り
		return 0;
	    }

	case MJPIR_MINKAN:
	    if (stable == target) {
		// Ron on a minkan is considered only when stable equals target, the tile is in machi and
		// the whole AI reply equals MJPIR_RON.
		if (machi[agari_sel_hai] != 0 && (b | a) == MJPIR_RON) { // ロン
		    iface_instance.ron(this);
		    return 1;

		} else { // 降り
		    return 0;
		}
	    }
	    return 0;

	case MJPIR_ANKAN:
	    // An ankan can be robbed only when mc_kokushi_flag is also set.
	    if (machi[agari_sel_hai] != 0
		&& tehai.mc_kokushi_flag
		&& (b | a) == MJPIR_RON) { // ロン
		iface_instance.ron(this);
		return 1;

	    } else { // 降り
		return 0;
	    }

	}

	return 0;
    }

    public void on_start_hanchan() {
	ai.onStartGame();
    }

    public void on_start_kyoku() {
	super.on_start_kyoku();
	ai.onStartKyoku(ba_instance.kyoku, cha);
    }

    public void on_end_kyoku() {
	int sc[] = new int[4];

	for (int i = 0; i < 4; ++i) {
	    // Rotates score changes so that sc[0] is this player's; with player_no 1, seat 0 lands in
	    // sc[3]. Values are scaled by 100.
	    int j = i - player_no;
	    if (j < 0) j += 4;
	    sc[j] = app_instance.sc_inc[i] * 100;
	}
	ai.onEndKyoku(app_instance.reason_end_kyoku, sc);
    }

    public void on_end_hanchan(int my_score) {
	ai.onEndGame(my_score, app_instance.player[player_no].score * 100);
    }

    public int bashogime(int score[]) {
	int sc[] = new int[4];
	int i;

	for (i = 0; i < 4; ++i) {
	    // The AI gets a copy, so it cannot alter the caller's array.
	    sc[i] = score[i];
	}
	i = ai.onBashogime(sc);
	// The AI's seat choice is used only if it lies in 0..3 and score[i] is at least 4; otherwise
	// the base class decides.
	if (i < 0 || i > 3) return super.bashogime(score);
	if (score[i] < 4) return super.bashogime(score);
	return i;
    }

    public Class getClassForSave() {
	return ai.getClass();
    }

    public boolean on_hikitsugi() {
	int state;
	// onExchange receives MJST_BASHOGIME during seat selection, otherwise MJST_INKYOKU.
	state = (app_instance.state == MJ_App.APP_STATE_BASHOGIME)
	    ? MJ_AI.MJST_BASHOGIME : MJ_AI.MJST_INKYOKU;

	return ai.onExchange(state);
    }

    // 変数部

    /** AI本体 */
    public MJ_AI ai = null;

    /** インターフェース */
    public MIPIface m_iface = new MIPIface();
}
