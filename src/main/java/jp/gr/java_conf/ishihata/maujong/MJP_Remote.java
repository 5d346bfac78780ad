/*
 * Represents a player whose moves arrive over the network. sutehai_sub blocks, calling PickMessage
 * until a message is queued, then decodes it into a discard result. It returns 13 whenever
 * G_RUNNING clears, or on the server while auto_flag is set. naki maps the low byte of
 * naki_prepare to MJPIR call constants, and on_hikitsugi sets auto_flag back to 1.
 */
package jp.gr.java_conf.ishihata.maujong;

import java.io.ByteArrayInputStream;

import jp.gr.java_conf.ishihata.common.DataInputStreamLE;

// リモートのプレイヤーのクラス
public class MJP_Remote extends MJ_Player {
    public MJP_Remote(MJ_App app, MJ_Interface iface) {
	super(app, iface);

	user_id = 1;
	auto_flag = 1;
    }

    protected int sutehai_sub() {
	// On the server, a remote seat with auto_flag set does not wait and returns 13 at once.
	if (app_instance.server_flag && auto_flag != 0) { // サーバの場合
	    return 13;
	}

	int disc;
	byte tmpbuff[] = new byte[4096];
	// One-element arrays let GetNetMessage write the sender, group and length back; len is reset
	// to the buffer size before every read.
	int from[] = new int[1];
	int group[] = new int[1];
	int len[] = new int[1];
	int res = 13;

	// G_RUNNING is rechecked after each wait and read so the loop ends with 13 once
	// it clears.
	while ((app_instance.game_condition & MJ_App.G_RUNNING) != 0) {
	    len[0] = 4096;

	    while (app_instance.netMessageCount == 0) {
		if ((app_instance.game_condition & MJ_App.G_RUNNING) == 0) {
		    return 13;
		}
		iface_instance.PickMessage();
	    }

	    if ((app_instance.game_condition & MJ_App.G_RUNNING) == 0) {
		return 13;
	    }

	    if (app_instance.GetNetMessage(from, group, tmpbuff, len)) {
		if ((app_instance.game_condition & MJ_App.G_RUNNING) == 0) {
		    return 13;
		}
		if (app_instance.server_flag && auto_flag != 0) {
		    return 13;
		}
		// Messages with a negative sender are skipped and waiting goes on.
		if (from[0] < 0) continue;

		// Clients always decode the message; the server decodes it only when WaitNewPlayer returns
		// 0x0fffffe00, and otherwise returns that WaitNewPlayer value as res.
		if (app_instance.server_flag == false
		    || (res = WaitNewPlayer()) == 0x0fffffe00)
		{
		    ByteArrayInputStream in = new ByteArrayInputStream(tmpbuff);
		    DataInputStreamLE din = new DataInputStreamLE(in);

		    // The first byte is a type. NETMSG_SUTEHAI carries a little-endian int result,
		    // NETMSG_WAITNEWPLAYER returns 0x10000, and anything else keeps waiting.
		    disc = in.read();
		    if (disc != MJ_App.NETMSG_SUTEHAI) {
			if (disc == MJ_App.NETMSG_WAITNEWPLAYER) {
			    return 0x10000;
			}
			continue;
		    }
		    try {
			// din wraps the same stream after the type byte, so the int is taken from bytes 1 to
			// 4; if reading fails, res keeps its earlier value.
			res = din.readInt();
		    } catch(Exception ex) {}

		}

		if (app_instance.client_flag) {
		    // A client calls Synchronize before handing back any decoded result.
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
	switch(naki_prepare & 0xff) {
	case 1: // Pon
	    return MJPIR_PON;

	case 2: // Kan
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

    public Class getClassForSave() {
	return MJP_Remote.class;
    }

    // 変数

    public int netID;
}
