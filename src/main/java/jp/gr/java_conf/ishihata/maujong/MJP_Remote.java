package jp.gr.java_conf.ishihata.maujong;

import java.io.ByteArrayInputStream;

import jp.gr.java_conf.ishihata.common.DataInputStreamLE;

// リモートのプレイヤーのクラス
public class MJP_Remote extends MJ_Player {
    /**
     * Starts with auto_flag 1.
     */
    public MJP_Remote(MJ_App app, MJ_Interface iface) {
	super(app, iface);

	user_id = 1;
	auto_flag = 1;
    }

    protected int sutehai_sub() {
	// On the server, while the seat is automatic, return 13 at once instead of waiting.
	if (app_instance.server_flag && auto_flag != 0) { // サーバの場合
	    return 13;
	}

	int disc;
	byte tmpbuff[] = new byte[4096];
	int k[] = new int[1];
	int k2[] = new int[1];
	int len[] = new int[1];
	int res = 13;

	// Bit 1 of game_condition is rechecked after each wait and read so the loop ends with 13 once
	// it clears.
	while ((app_instance.game_condition & 1) != 0) {
	    len[0] = 4096;

	    while (app_instance.netMessageCount == 0) {
		if ((app_instance.game_condition & 1) == 0) {
		    return 13;
		}
		iface_instance.PickMessage();
	    }

	    if ((app_instance.game_condition & 1) == 0) {
		return 13;
	    }

	    if (app_instance.GetNetMessage(k, k2, tmpbuff, len)) {
		if ((app_instance.game_condition & 1) == 0) {
		    return 13;
		}
		if (app_instance.server_flag && auto_flag != 0) {
		    return 13;
		}
		if (k[0] < 0) continue;

		// On the server the buffer is parsed only when WaitNewPlayer returns 0x0fffffe00; any
		// other result is returned as is.
		if (app_instance.server_flag == false
		    || (res = WaitNewPlayer()) == 0x0fffffe00)
		{
		    ByteArrayInputStream in = new ByteArrayInputStream(tmpbuff);
		    DataInputStreamLE in2 = new DataInputStreamLE(in);

		    // The first byte is a type. Type 7 carries a little-endian int result, type 20 returns
		    // 0x10000, and anything else keeps waiting.
		    disc = in.read();
		    if (disc != 7) {
			if (disc == 20) {
			    return 0x10000;
			}
			continue;
		    }
		    try {
			// If the read fails, res keeps its earlier value.
			res = in2.readInt();
		    } catch(Exception ex) {}

		}

		if (app_instance.client_flag) {
		    app_instance.Synchronize();
		}

		return res;
	    }

	}

	return 13;
    }

    public String getUsdFname() {
	return null;
    }

    public boolean on_hikitsugi() {
	auto_flag = 1;
	return true;
    }

    public boolean IsRemote() {
	return true;
    }

    public boolean IsLocalPlayer() {
	return false;
    }

    public int chankan_req(int chankan_hai, int chankan_player) {
	return 0;
    }

    public int koe_req(int stable) {
	return 0;
    }

    public int naki(int stable) {
	int j;

	j = ba_instance.kawa[ba_instance.kawa_max[stable] - 1][stable];
	// Maps the low byte of naki_prepare to an action code; unknown values give 0.
	switch(naki_prepare & 0xff) {
	case 1: // Pon
	    return 8192;

	case 2: // Kan
	    return 131072;

	case 3:
	    return 16384;

	case 4:
	    return 32768;

	case 5:
	    return 65536;

	}

	return 0;
    }

    public Class getClassForSave() {
	return (mjpRemoteClass == null)
	    ? (mjpRemoteClass = classForName("jp.gr.java_conf.ishihata.maujong.MJP_Remote"))
	    : mjpRemoteClass;
    }

    // 変数

    public int netID;

    static Class mjpRemoteClass;

    static Class classForName(String s)
    {
	try {
	    return Class.forName(s);
	} catch(ClassNotFoundException ex) {
	    throw new NoClassDefFoundError(ex.getMessage());
	}
    }
}
