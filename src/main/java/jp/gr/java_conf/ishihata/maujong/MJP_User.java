/*
 * Represents the local human player: each decision goes through iface_instance, which asks the
 * user, and the answer is turned into the game's integer codes. koe_req stores the chosen call in
 * naki_prepare, and naki later maps it to MJPIR constants; PrepareKoe only checks for and
 * announces a possible call. Ten serifu strings are kept, empty until setSerifus.
 */
package jp.gr.java_conf.ishihata.maujong;

public class MJP_User extends MJ_Player {
    public MJP_User(MJ_App app, MJ_Interface iface) {
	super(app, iface);

	user_id = 1;

	for (int i = 0; i < 10; ++i) {
	    serifus[i] = "";
	}

	name = "Player";
    }

    public void setSerifus(String s[]) {
	// Copies exactly ten entries, so s must hold at least ten.
	for (int i = 0; i < 10; ++i) {
	    serifus[i] = s[i];
	}
    }

    public String[] getSerifus() {
	// Returns the field itself, not a copy.
	return serifus;
    }

    protected int sutehai_sub() {
	int sel, k;

	kanables = kanability(kanable);
	// With reach declared and automatic play on, 13 is returned without asking unless the drawn
	// tile is in machi or a kan is possible.
	if (reach_flag != 0 && app_instance.reachauto_flag) {
	    if (machi[tsumohai & 0x3f] == 0 && kanables == 0) {
		return 13;
	    }
	}

	do {
	    sel = iface_instance.sutehai(this);
	    // 0x200 means the user chose kan; kan_sub picks which one, a negative answer repeats the
	    // discard prompt, and kanable[1] = 7 would return 0x807.
	    if (sel != 0x200) // 加槓処理
	    {
		return sel;
	    }
	    k = iface_instance.kan_sub(this); // どのカンをするかを受け取る
	} while(k < 0);

	return 0x800 | kanable[k];
    }

    public int chankan_req(int chankan_hai, int chankan_player) {
	int k;

	k = iface_instance.chankan(this, chankan_hai, chankan_player);
	if (k > 0) {
	    iface_instance.ron(this);
	}

	return k;
    }

    /** 他家の捨て牌に対して鳴くかどうかをユーザーに問い合わせる。 */
    public int koe_req(int stable) {
	byte haino;
	int naki_flags, sel;
	boolean nextplayer;

	haino = ba_instance.kawa[ba_instance.kawa_max[stable] - 1][stable];
	// True when the discarder sits just before this player, the only seat chii is taken from.
	nextplayer = (((stable + 1) % 4) == player_no);
	naki_flags = nakability(haino, nextplayer);
	if (naki_flags == 0) {
	    return 0;
	}

	naki_prepare = iface_instance.naki(this, haino, naki_flags);
	// -1 passes and returns 0; -2 returns -1.
	if (naki_prepare == -1) { // パス
	    return 0;
	}
	if (naki_prepare == -2) {
	    return -1;
	}

	// Bit 0x100 adds 64 to pon and chii results: naki_prepare 0x104 is a chii returning (4 + 2) |
	// 64 = 70.
	sel = (naki_prepare & 0x100) != 0 ? 64 : 0;
	switch(naki_prepare & 0xff) {
	case 0:
	    return 0;

	case 1: // ポン
	    iface_instance.pon(this);
	    return 1 | sel;

	case 2: // カン
	    iface_instance.kan(this);
	    return 2;

	case 6: // ロン
	    iface_instance.ron(this);
	    return 4;

	default: // チー
	    iface_instance.chii(this);
	    return ((naki_prepare & 0xff) + 2) | sel;
	}
    }

    public int naki(int stable) {
	int j;

	j = ba_instance.kawa[ba_instance.kawa_max[stable] - 1][stable];
	switch(naki_prepare & 0xff) {
	case 1: // ポン
	    return MJPIR_PON;

	case 2: // カン
	    return MJPIR_MINKAN;

	case 3:
	    return MJPIR_CHII1;

	case 4:
	    return MJPIR_CHII2;

	case 5:
	    return MJPIR_CHII3;
	}

	return 0;
    }

    public int bashogime(int score[]) {
	return iface_instance.user_bashogime(score);
    }

    public String getUsdFname() {
	return app_instance.usd_fname;
    }

    public int PrepareKoe(int stable) {
	byte haino;
	int naki_flags;
	boolean nextplayer;

	haino = ba_instance.kawa[ba_instance.kawa_max[stable] - 1][stable];
	nextplayer = (((stable + 1) % 4) == player_no);
	naki_flags = nakability(haino, nextplayer);
	if (naki_flags == 0) {
	    return 0;
	}

	// Returns 0 when no_naki_check() is true and naki_flags lacks bit 0x20; otherwise the user is
	// prompted.
	if (!(iface_instance.no_naki_check() == false
	    || (naki_flags & 0x20) != 0))
	{
	    return 0;
	}

	iface_instance.PrepareKoe(this, haino, naki_flags);

	return naki_flags;
    }

    public boolean IsLocalPlayer() {
	return true;
    }

    public Class getClassForSave() {
	return MJP_User.class;
    }

    /* 変数 */

    // このUserの台詞
    private String serifus[] = new String[10];

    // 使用可能なカン (カン不可=0)
    public int kanables;
    public int kanable[] = new int[4];
}
