/*
 * Holds the state of one hand: the 136-tile wall, the discard rows, the dora indicators, the dice,
 * the reach sticks and the counters read elsewhere in the game. init_start_kyoku drives the hand
 * setup by calling seahai and then inc_dora. seahai fills the wall in one of three ways: it reads
 * it back from the hand log, receives it from the server, or shuffles it locally and, on a server,
 * broadcasts it. After setup, draws, replacement draws and dora lookups all count positions from
 * tsumo_start and wrap around the 4 * 34 wall.
 */
package jp.gr.java_conf.ishihata.maujong;

import java.util.Random;

public class MJ_Ba
{
	/**
	 * Per tile kind (0..33, red flag masked off), how many copies have been seen in discards and
	 * in flipped dora indicators.
	 */
	public byte[]		visible_hais = new byte[34];
	public int[]		reach_bou_player = new int[4];
	public int			reach_bou, wareme, kyoku, honba,
						doras, uradoras, tsumo_start, oya,
						yama_next, rinshan_index, hai_remain,
						kan_limit, sai1, sai2, hanshiba;
	public int[]		kawa_max = new int[4];
	public byte[][]		kawa_condition = new byte[50][4],
						kawa = new byte[50][4];
	/**
	 * Four copies of each of the 34 kinds; bit 0x40 marks a red five, so kinds are always read
	 * through & 0x3f.
	 */
	public byte[]		yama = new byte[4 * 34];
	public int			last_sutehai = -1;
	public int			last_sutehai_plno = -1;
	public MJ_App		app_instance;
	public boolean		dbl_reach_flag;

	private Random		rand = new Random();

	public MJ_Ba(MJ_App app_instance_p)
	{
		app_instance = app_instance_p;
		oya = yama_next = 0;
	}

	//ゲーム開始時に呼ぶ初期化
	public void initialize()
	{
		kyoku = tsumo_start = honba = 0;
		last_sutehai = last_sutehai_plno = -1;
		ClearReachBou();
	}

	//配牌を行う
	public void seahai()
	{
		int			i, j, tmp, continuing_flag;
		int[]		msg_src = new int[1],
					msg_dst = new int[1],
					msg_len = new int[1];
		byte[]		buf = new byte[4096];

		//オフライン再生モード
		if( app_instance.netKyokuLogRepeatFlag )
		{
			for( i = 0; i < 4 * 34; i++ )
				yama[i] = (byte)app_instance.netKyokuLogInput.read();

			i = app_instance.netKyokuLogInput.read();
			// The dice arrive as one byte: sai1 in the low 3 bits, sai2 above them.
			sai1 = i & 7;
			sai2 = i >> 3;
		}

		//サーバからのデータを待つ
		else if( app_instance.client_flag )
		{
			// Bit 1 means the wall has arrived and bit 2 means the dice have arrived, so the two
			// messages may come in either order.
			continuing_flag = 0;
			for(;;)
			{
				//キュー空 -> メッセージ処理待ち
				if( app_instance.netMessageCount == 0 )
				{
					app_instance.iface.PickMessage();
					// If the game stops while the client is waiting, the method returns before
					// tsumo_start and the wall pointers are set.
					if( (app_instance.game_condition & MJ_App.G_RUNNING) == 0 )
						return;
				}

				//キューからネットワークメッセージ取得
				else
				{
					msg_len[0] = 4096;
					if( app_instance.GetNetMessage(msg_src, msg_dst, buf, msg_len)
							&& msg_src[0] >= 0 )
					{
						switch( buf[0] )
						{
						//配牌
						case MJ_App.NETMSG_SEAHAI:
							//牌配列
							for( i = 0; i < 136; i++ )
								yama[i] = buf[i + 1];
							continuing_flag |= 1;
							break;
						//サイコロ
						case MJ_App.NETMSG_SAIKORO:
							sai1 = buf[1] & 7;
							sai2 = buf[1] >> 3;
							continuing_flag |= 2;
							break;
						}
					}
					// The loop leaves only once both bits are set (value 3).
					if( continuing_flag == 3 ) break;
				}
			}
			app_instance.Synchronize();
		}

		//オフライン対戦orサーバ
		else
		{
			//初期配牌を適当に作る
			for( i = 0; i < 4 * 34; i++ )
				yama[i] = (byte)(i % 34);

			//赤5
			if( app_instance.rule.aka5 != 0 )
			{
				// Red flags are set before the shuffle, on copy i of the fives (kinds 4, 13, 22),
				// so the shuffle scatters them with the rest.
				for( i = 0; i < app_instance.rule.aka5man; i++ )
					yama[4 + i * 34] |= 0x40;
				for( i = 0; i < app_instance.rule.aka5pin; i++ )
					yama[13 + i * 34] |= 0x40;
				for( i = 0; i < app_instance.rule.aka5so; i++ )
					yama[22 + i * 34] |= 0x40;
			}

			//配牌をランダムに交換する
			for( i = 0; i < 4 * 34; i++ )
			{
				// Each position is swapped with a random position anywhere in the wall, including
				// itself.
				j = rand.nextInt(4 * 34);

				tmp = yama[i];
				yama[i] = yama[j];
				yama[j] = (byte)tmp;
			}

			ThrowSaikoros();
			// Packs the dice for sending and logging, e.g. sai1=3, sai2=5 gives 3 | 40 = 43.
			tmp = (sai1) | (sai2 << 3);

			//サーバの場合、配牌とサイコロをクライアントに送信
			if( app_instance.server_flag
					&& app_instance.netIF != null )
			{
				buf[0] = MJ_App.NETMSG_SEAHAI;
				for( i = 0; i < 136; i++ )
					buf[i + 1] = yama[i];
				app_instance.netIF.Send(-1, buf, 1 + 136);

				buf[0] = MJ_App.NETMSG_SAIKORO;
				buf[1] = (byte)tmp;
				app_instance.netIF.Send(-1, buf, 2);
			}
		}

		//再生時以外は局ログに記録
		if( !app_instance.netKyokuLogRepeatFlag )
		{
			// Writes 136 wall bytes and then the dice byte, the same order that the replay branch
			// reads back.
			app_instance.netKyokuLogOutput.write(yama, 0, 4 * 34);
			tmp = (sai1) | (sai2 << 3);
			app_instance.netKyokuLogOutput.write(tmp);			//サイコロ
		}

		//配牌
		app_instance.iface.throw_saikoro(sai1, sai2, this);
		{
			// Example: dice 3+4 with oya 0 give i=6 and j=(4-2)%4=2, so tsumo_start=2*34+6*2+2=82
			// and wareme=(4-2)%4=2.
			i = sai1 + sai2 - 1;
			j = (4 - (i % 4 + oya) % 4) % 4;
			tsumo_start = j * 34 + i * 2 + 2;
		}
		yama_next = tsumo_start;
		// 14 tiles are held back for replacement draws and indicators, leaving 122 to draw.
		hai_remain = 4 * 34 - 14;
		doras = uradoras = 0;
		wareme = (4 - j) % 4;

		//河クリア
		for( i = 0; i < 4; i++ )
			kawa_max[i] = 0;

		//サーバの場合、手配完了をクライアントに通知しバリア同期
		if( app_instance.server_flag )
			app_instance.Synchronize();
	}

	//山牌から1牌取得
	public int get_nexttsumo()
	{
		int		yamahai;

		// The tile is removed from the on-screen wall before the pointer advances.
		hai_remain--;
		app_instance.iface.delete_yamahai(yama_next);
		yamahai = yama[yama_next++];

		//残り牌数が66枚未満になったらダブルリーチ状態は解除
		if( hai_remain < 66 )
			dbl_reach_flag = false;

		//山の末尾に達したら先頭に戻る
		if( yama_next >= 4 * 34 )
			yama_next = 0;

		return yamahai;
	}

	//ドラ牌のドラ表示牌をとってくる
	public int get_dora(int flag)
	{
		// Indicators sit backward from tsumo_start at -6, -8, ... and wrap, e.g. tsumo_start=2
		// with flag 0 gives -4 and then 132.
		int			index = tsumo_start - 6 - flag * 2;
		if( index < 0 )
			index += 4 * 34;
		return calc_dora(yama[index]);
	}

	//裏ドラをとってくる
	public int get_uradora(int flag)
	{
		// Each ura indicator is the tile right after its dora indicator (-5, -7, ...).
		int			index = tsumo_start - 5 - flag * 2;
		if( index < 0 )
			index += 4 * 34;
		return calc_dora(yama[index]);
	}

	//河に牌を追加
	public void kawa_put(int plno, byte kari_tehai)
	{
		// Discard rows are indexed [turn][player]; from slot 49 onward the count stops rising, so
		// later discards overwrite that slot.
		kawa[kawa_max[plno]][plno] = kari_tehai;
		kawa_condition[kawa_max[plno]][plno] = 0;
		if( kawa_max[plno] < 50 - 1 )
			kawa_max[plno]++;
		visible_hais[kari_tehai & 0x3f]++;

		last_sutehai = kari_tehai;
		last_sutehai_plno = plno;
	}

	//嶺上牌を取得
	public int get_rinshan()
	{
		int index;

		// Replacement tiles are the four positions just before tsumo_start, taken in this order;
		// rinshan_index is reset to 0 each hand.
		final int[] rinshan_index_offset = {2, 1, 4, 3};
		index = tsumo_start - rinshan_index_offset[rinshan_index++];
		if( index < 0 )
			index += 4 * 34;
		hai_remain--;
		app_instance.iface.delete_yamahai(index);
		return yama[index];
	}

	//ドラ計算
	//ドラ表示牌からドラの牌を計算
	public int calc_dora(int dora_hai)
	{
		int type = dora_hai & 0x3f;

		//ドラ表示牌そのものをドラとする
		if( app_instance.rule.dora_plus == 0 )
			return type;

		//数牌
		if( type < 3 * 9 )
		{
			// Each suit has 9 kinds: a 9 wraps to the 1 of its own suit (8 gives 0, 17 gives 9),
			// and winds (27..30) and dragons (31..33) cycle the same way.
			if( (type % 9) == (9 - 1) )
				return type - (9 - 1);
			return type + 1;
		}
		//風牌
		if( type < 3 * 9 + 4 )
		{
			if( type == 3 * 9 + (4 - 1) )
				return 3 * 9;
			return type + 1;
		}
		//三元牌
		if( type == 3 * 9 + 4 + (3 - 1) )
			return 3 * 9 + 4;
		return type + 1;
	}

	//サイコロを1個振る
	public int saikoro(){return rand.nextInt(6) + 1;}

	//局の開始時に呼ぶ
	public void init_start_kyoku()
	{
		//配牌
		int i;
		for( i = 0; i < 34; i++ )
			visible_hais[i] = 0;
		// visible_hais is cleared before the wall is dealt because inc_dora counts the first
		// indicator into it.
		seahai();
		inc_dora();
		// hanshiba is computed here because it depends on honba at the start of the hand.
		hanshiba = get_hanshiba();

		//ダブルリーチを可能な状態にする
		dbl_reach_flag = true;

		//嶺上牌の位置初期化
		rinshan_index = 0;

		//カンできる回数の制限
		kan_limit = 4;

		//最後に捨てられた牌と捨牌者
		last_sutehai = last_sutehai_plno = -1;
	}

	//ドラ表示牌をめくる
	public void inc_dora()
	{
		int			i;

		// Uses doras before incrementing, so the first call flips tsumo_start-6 and the next one
		// flips -8.
		i = tsumo_start - 6 - doras * 2;
		if( i < 0 )
			i += 4 * 34;
		visible_hais[yama[i] & 0x3f]++;
		doras++;
		if( app_instance.rule.uradora != 0 )
		{
			// With kan_ura the ura count rises with each flip; otherwise it stays at one.
			if( app_instance.rule.kan_ura != 0 )
				uradoras++;
			else
				uradoras = 1;
		}
	}

	//リーチ棒のクリア
	public void ClearReachBou()
	{
		int		i;
		for( i = 0; i < 4; i++ )
			reach_bou_player[i] = 0;

		reach_bou = 0;
	}

	//縛りの翻数の取得
	public int get_hanshiba()
	{
		// The result is 2 only from the fifth honba on, and only if the rule flag is set.
		if( honba > 4
				&& app_instance.rule.ryansiba_ari !=0 )
			return 2;
		return 1;
	}

	//サイコロを2個振る
	public boolean ThrowSaikoros()
	{
		sai1 = saikoro();
		sai2 = saikoro();
		return true;
	}

	//現在、オーラスか？
	public boolean IsAllas()
	{
		RULE	rule = app_instance.rule;

		// kyoku 3, 7 or 15 counts as the last hand depending on which rule flags are off; 15
		// always counts.
		if( (rule.nan_nyu == 0) && (kyoku == 3) )
			return true;
		else if( (rule.sha_nyu) == 0 && (kyoku == 7) )
			return true;
		else if( kyoku == 15 )
			return true;
		else
			return false;
	}
}
