package jp.gr.java_conf.ishihata.maujong;
import java.io.ByteArrayOutputStream;

//----------------------------------------
//
//
//
//----------------------------------------
public class MJ_App {
    //------------------------------
    //  麻雀卓
    //------------------------------
    
    public NetIF        netIF             = null;
    public RULE        rule              = new RULE();
    public MJ_Interface    iface             = new MJ_Interface(this);
    public MJ_Player[]     player            = new MJ_Player[4]; //プレイヤー
    public MJ_Ba           ba;                 // 局 
    public int             state;
    public int             game_condition    = 1;//終了状態 
    public int             reason_end_kyoku; //局の終了理由
    public int[]           sc_inc            = new int[4]; //得点の変化
    public int             player_info_update_no;
    public int             kijun_plno;       // 他家メッセージ処理の基準

    public boolean  client_flag;      // === ゲームクライアント時はtrue ===
    public boolean  server_flag;      // === ゲームサーバー時はtrue ===
    public int             server_plno;         // サーバーとなるプレイヤー番号
    public int             netMessageCount;     // サーバー/クライアントの場合ならメッセージ数が入れられる
    public int             thisGroupNo;         // サーバー/クライアントの場合、自分自身のグループNoが入る
    public boolean         netKyokuLogRepeatFlag; // 局のログの読み込み・再実行をする場合はtrue
    public boolean         restart_kyoku_flag; // 途中の局から再開する場合、その局の前に使う
    public ByteArrayInputStreamEx netKyokuLogInput = null; // Start Kyoku の場合 読み込み用
    public ByteArrayOutputStream netKyokuLogOutput = new ByteArrayOutputStream(); // Start Kyoku の場合 書き込み用
    public MJ_Log   log;

    public boolean[]       sync_check;

  //------------------------------
  //  流局処理
  //------------------------------
  protected void ryuukyoku(){
			// Exhaustive draw. When enabled, nagashi mangan is paid as a tsumo win and the hand
			// ends there; otherwise tenpai payments are made.
			log.WriteLine("\n<流局>");

			//流し満貫
			int honba_temp = ba.honba;
			int count = 0;
			if (rule.yaku_han[41] > 0) {
				for (int i = 0; i < 4; i++) {
					int id = (ba.oya+i)%4;
					if (player[id].nagashi_mangan_flag != 0) {
						log.WritePlayerAction(player[id], "<流し満貫>");
						count++;
					}
				}

				// Three or more nagashi mangan abort the hand and add a honba, unless ron_sel is
				// 2, in which case each one is paid.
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
							// Each payout goes through tsumo with keep_kyoku set, so the hand is
							// not advanced there. Bit i of result is the player i seats after the
							// dealer.
							tsumo(id,true);
							if (restart_kyoku_flag) return;
							result |= (1<<i);

							// Honba is cleared after the first payout so later nagashi winners do
							// not collect it again; it is restored below.
							ba.honba = 0;
						}
					}
					if (result != 0) {
						ba.honba = honba_temp;
						// Bit 0 is the dealer, who keeps the deal unless it was the only winner
						// and check_topoya_agariend ends the deal.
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
		for (int i = 0; i < 4; i++) player[i].set_machi();
        if (noten_reach_check()) return; //ノーテンリーチの確認
        if (restart_kyoku_flag) return;
		// count is 0 here, since any nagashi mangan player caused a return above.
		for (int i = 0; i < 4; i++) { // カラテン検出
			// With sakizuke off, a tenpai hand where no wait scores counts as noten. With sakizuke
			// on, any wait that fails to score makes it noten. tsumohai is set to each wait for
			// the trial and reset afterwards.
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
				player[i].tsumohai = -1;
				// どの待ちでもアガれない場合はノーテン扱い
				if (rule.sakizuke == 0 && j == 34) player[i].tenpai_flag = 0;
			}
			if (player[i].tenpai_flag == 1) count++;

			// tenpai_flag runs from -1 to 1 and indexes the three labels.
			log.WritePlayerAction(player[i], str[player[i].tenpai_flag+1]);
			log.WriteTehai(player[i]);
			log.WriteLine();
		}
		int inc1, inc2;
		// 30 (3000 points) moves from noten to tenpai players. With one tenpai player that player
		// gets 30 and the others pay 10 each; with two it is 15 and -15; with three each gets 10
		// and the last pays 30. With all or none tenpai nothing moves.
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
			reason_end_kyoku = 2;
			for (int i = 0; i < 4; i++)
				player[i].on_end_kyoku();
			state = 4;

			//表示
			log.WriteScoreInc(player, sc_inc);
			iface.ryuukyoku(this,sc_inc);
			//表示が終わったら持ち点を変動させ場を流す
			if (restart_kyoku_flag) return;
			for (int i = 0; i < 4; i++) player[i].score += sc_inc[i];

			// Division binds tighter than the shift, so kyoku/4 picks the bit: one bit per round
			// of four hands.
			if ((rule.noten_oyanagare&(1<<ba.kyoku/4)) != 0 && player[ba.oya].tenpai_flag != 1) {
				ba.kyoku++;
				ba.oya = (ba.oya+1)%4;
}

			// Honba grows on every draw, whether or not the deal passes.
			ba.honba++;
}

  //------------------------------
  //  ツモアガリ
  //------------------------------
  protected void tsumo(int plno) { tsumo(plno,false); }
  /**
   * With keep_kyoku set, the win is paid but the hand, dealer and honba are left to the caller,
   * and the tsumo line is not logged.
   */
  protected void tsumo(int plno,boolean keep_kyoku){
		player[plno].open_state_flag = true;
		iface.puttehai(player[plno], true);
        // A cleared bit 0 of game_condition means the game ended during the interface call. It is
        // checked after each such call.
        if ((game_condition&1) == 0) return;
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
			chonbo(plno, "構成変え暗槓");
			return;
		}

		//アガリ計算
		calc.initialize(ba, player[plno], last_tsumo);
		calc.analize();
		//アガっていない場合
		if (calc.score <= 0) {
			// A positive score is a valid win. With han 0 there is no yaku; otherwise the hand
			// fails a binding rule.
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
				// On a dealer tsumo each player pays a third, rounded up to 100. On a non-dealer
				// tsumo children pay a quarter and the dealer a half: for ap 7700, children pay 20
				// and the dealer 39. Each payer also adds one per honba.
				inc1 = (ap/3+99)/100;
			}
			else {
				inc1 = (ap/4+99)/100;
				inc2 = (ap/2+99)/100;
			}
			for (int i = 0; i < 4; i++) {
				if (i == plno) continue;
				sc_inc[i] = -((i == ba.oya)?inc2:inc1) - ba.honba;
                if (rule.wareme != 0 && (ba.wareme == plno || ba.wareme == i)) {
                    sc_inc[i] *= 2;
                }
			}
		}
		else { // 責任払い
			// Under pao the liable player pays the whole value, rounded up, plus the honba of all
			// three payers.
			sc_inc[player[plno].pao_plno] = -(ap+99)/100 - ba.honba*3;
            if (rule.wareme != 0 && (ba.wareme == player[plno].pao_plno || ba.wareme == plno)) {
                sc_inc[player[plno].pao_plno] *= 2;
            }
		}

		//トータル点数調整
		for (int i = 0; i < 4; i++) if (i != plno) sc_inc[plno] -= sc_inc[i];
		sc_inc[plno] += ba.reach_bou*10;

		//論理は処理終了
		reason_end_kyoku = 1;
		for (int i = 0; i < 4; i++)
			player[i].on_end_kyoku();
		state = 4;

		//表示
		log.WriteAgari(calc, player[plno], ba);
		log.WriteScoreInc(player, sc_inc);
		iface.agari(calc, plno, -1, sc_inc);
        if ((game_condition&1) == 0) return;

		//表示が終わったら持ち点を変動させ場を流す
		if (restart_kyoku_flag) return;

		player[plno].SetPlayerInfoOnAgari(calc);
		player_info_update_no++;

		for (int i = 0; i < 4; i++) {
			player[i].score += sc_inc[i];
        }
        ba.ClearReachBou();

        // A nagashi mangan payout stops here so that ryuukyoku settles the hand itself.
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
  protected int ron(int plno,int targetPlno,boolean chankan_agari,int last_sutehai){
        // if is chankan then 'last_sutehai' must be set the agari number.

		int ap;
		int at;

        if ((game_condition&1) == 0) return 0;
		player[plno].open_state_flag = true;
		iface.puttehai(player[plno], true);
        if ((game_condition&1) == 0) return 0;

		//アガリ牌
		if (last_sutehai < 0)
			at = ba.kawa[ba.kawa_max[targetPlno]-1][targetPlno];
		else
            at = last_sutehai;

	    log.WritePlayerAction(player[plno], "<ロン>");
		log.WriteTehai(player[plno]);

		//フリテンチェック
			for (int j = 0; j < 34; j++) {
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
		// Any explicit tile, as passed for a robbed kan, marks the calculation as chankan.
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
        // Honba counts 300 points each on a ron, and none for chankan_agari.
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
			// Under pao the value is split in halves, with an odd 100 going to the discarder: for
			// ap 12300 the discarder pays 62 and the liable player 61.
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
        // On chankan_agari, riichi sticks are neither collected nor cleared, so they stay on the
        // table.
        if (!chankan_agari)
            sc_inc[plno] += ba.reach_bou * 10;

        //論理は処理終了
        reason_end_kyoku = 1;
        for (int i = 0; i < 4; i++)
            player[i].on_end_kyoku();
        state = 4;

		//表示
        log.WriteAgari(calc, player[plno], ba);
        log.WriteScoreInc(player, sc_inc);
        iface.agari(calc, plno, targetPlno, sc_inc);
        if ((game_condition&1) == 0) return 0;

		//表示が終わったら持ち点を変動させ場を流す
        if (restart_kyoku_flag) return 1;

        player[plno].SetPlayerInfoOnAgari(calc);
        player[targetPlno].player_info.furikomis++;
        player_info_update_no++;

		for (int i = 0; i < 4; i++)
			player[i].score += sc_inc[i];
    if (chankan_agari) return 1;
    ba.ClearReachBou();
        return 1;
	}

	public void chonbo(int plno) {chonbo(plno, null, false);}
	public void chonbo(int plno, String reason) {chonbo(plno, reason, false);}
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
		reason_end_kyoku = 3;
		for (int i = 0; i < 4; i++)
			player[i].on_end_kyoku();
		state = 4;

		//表示
        log.Write("チョンボ : ");
        log.WriteLine(reason);
        log.WriteScoreInc(player, sc_inc);
		iface.chonbo(this, plno, sc_inc, reason);
        if ((game_condition&1) == 0) return;

        // 表示が終わったら持ち点を変動させ場を流す
        if (restart_kyoku_flag) return;
        player[plno].player_info.chonbos++;
        player_info_update_no++;

        for (int i = 0; i < 4; i++) {
            player[i].score += sc_inc[i];
        }
        if (keep_kyoku) return;
        // Honba always grows; the deal passes only when the offender was the dealer.
        ba.honba++;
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
			// Only the low six bits are kept, as the index into the 34-entry tables.
			last_sutehai &= 0x3f;
			for (int i = 0; i < 4; i++) {
				player[i].anpai2[last_sutehai] = 1;
				if (i == plno || player[i].reach_flag != 0) //捨てた本人かリーチ中か
					player[i].anpai[last_sutehai] = 1;
			}
		}

		//鳴きによる一発・ダブルリーチの取り消し
		public void naki_shori(){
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

        // Bit 0x100 marks a closed kan. It is removed to leave the tile, and the action code
        // differs by kan type.
        if ((last_sutehai&0x100) != 0)
        {      //暗槓
            chankan_flag = 1;
            last_sutehai &= 0xff;
        }

        // 槓をしたプレイヤー本人にも通知する
        player[plno].on_action(chankan_flag != 0 ? 262144 : 131072, plno, plno, last_sutehai);
        chk[plno] = 1;

        // Replay reads the one-byte mask written at the end of a live run. Its bits are relative
        // to server_plno and are mapped back to local seats. Anpai marking is skipped on replay.
        if (netKyokuLogRepeatFlag) { // 再実行の場合
            int skip = netKyokuLogInput.read();
            for (int i = 0; i < 4; i++) {
                if ((skip&(1<<i)) != 0) {
                    friend_player_mask |= (1 << ((i+server_plno)%4));
                }
            }
            return (friend_player_mask);
        }

		// Servers and standalone play ask local seats directly. A server sends packet 1 to each
		// non-auto remote to let it answer, and broadcasts each local answer.
		if(client_flag==false){//クライアント以外ではローカルの他家に問い合わせる
            for (int i = 1; i < 4; i++) {
                chankan_plno = (plno+i)%4;
                int remapped;
				if (player[chankan_plno].IsRemote()) {
					if ( server_flag && player[chankan_plno].auto_flag == 0 ) {
						n[0] = 1;
						netIF.Send( ((MJP_Remote) player[chankan_plno]).netID, n, 1 );
					}
				}
				else if (player[chankan_plno].user_id == 0) {
					resp = player[chankan_plno].on_action(chankan_flag != 0 ? 262144 : 131072, plno, plno, last_sutehai);
					if (resp != 0) {
						friend_player_mask |= (1 << chankan_plno);
					}
					chk[chankan_plno]=1;
					if (server_flag) {
						n[0] = (byte) 0xa;
                        // Packets carry seat numbers relative to server_plno, so a negative
                        // difference wraps by 4.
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
            chankan_plno = (i+plno)%4;
            if (player[chankan_plno].IsRemote()) {
				remotePlayerCount++;
			}
        }

        if( server_flag )
        {
            // Players in other groups are marked in sync_check from the start.
            for( int i = 0; i < netIF.maxPlayers; i++ )
                sync_check[i] = (netIF.playerGroup[i] != thisGroupNo);
            for( int i = 1; i < 4; i++ )
            {
                int idx = (plno+i)%4;
                // Auto seats not yet answered count as answered with no chankan (state 3) and are
                // no longer waited for.
                if( player[idx].auto_flag != 0 && chk[idx] == 0 )
                {
                    chk[idx] = 3;
                    remotePlayerCount--;
                }
            }
        }

        // A client must wait for packet 1 from the server before sending its own answer.
        int packet_sent_okflag = !client_flag ? 1 : 0;

		//取り合いルーチン
        while (remotePlayerCount > 0 || chk[kijun_plno] != 1) { // リモートかその代行がいなくなるまで繰り返し
            if (chk[kijun_plno] == 0 && !player[kijun_plno].IsRemote()) {
                resp = player[kijun_plno].on_action(chankan_flag != 0 ? 262144 : 131072, plno, plno, last_sutehai);
                if (resp >= 0) {                    // 応答が確定した
                    if (resp != 0) {
                        friend_player_mask |= (1 << kijun_plno);
                    }
                    chk[kijun_plno] = 2;              //送信待ち
                }
            }
            if (chk[kijun_plno] == 2 && packet_sent_okflag != 0) { // 自家の確認処理が終わったら、確認情報を送る
                if (server_flag || client_flag) {
                    n[0] = (byte) 0xa;
                    n[1] = (byte) kijun_plno;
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
				if ((game_condition&1) == 0) return 0;
			}
			if (!server_flag && !client_flag || netMessageCount == 0) continue; // 処理すべきネットワークメッセージがない
			net_size[0] = n.length;
			// ここでネットワークを監視
			if (GetNetMessage(net_from, net_param, n, net_size) == false) continue;
			// A negative sender is not a player packet. Auto seats are rechecked, since a seat may
			// have switched to auto meanwhile.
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
            if (n[0] == 1) {
                // 送信許可
                packet_sent_okflag = 1;
            }
            else if (n[0] == 0xa) { // 応答パケット : [1] サーバー基準のプレイヤー番号, [2] 槍槓するかどうか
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

        if (client_flag) {
            Synchronize();
        } else if (server_flag) {
            for (int i = 1; i < 4; i++) {
                chankan_plno = (i+plno)%4;
                // Auto seats never answered, so the server broadcasts a no for each of them.
                if (chk[chankan_plno] != 3) continue; // 代行プレイヤーは応答なしとして送る
                n[0] = (byte)0xa;
                n[1] = (byte)chankan_plno;
                n[2] = 0;
                netIF.Send(-1, n, 3);
            }
            Synchronize(false);
        }

        // 槍槓したプレイヤーをサーバー基準の番号で記録する
        resp = 0;
        for (int i = 1; i < 4; i++) {
            int idx = (i+plno)%4;
            if ((friend_player_mask&(1<<idx)) != 0) {
                chankan_plno = idx-server_plno;
                if (chankan_plno < 0) chankan_plno += 4;
                resp |= (1<<chankan_plno);
            }
        }
        // The mask is stored relative to server_plno, the form the replay branch reads back.
        netKyokuLogOutput.write(resp); // 再実行用に結果を書き込む

        // A closed kan returns here, so its tile is not marked as anpai.
        if (friend_player_mask != 0 || chankan_flag != 0) return (friend_player_mask);

        //安牌だった
        for (int i=0;i<4;i++) {
            if (i == plno) continue;
            player[i].anpai2[last_sutehai]=1;
            if (player[i].reach_flag != 0) player[i].anpai[last_sutehai]=1;
        }
        return(friend_player_mask);
	}


}//class MJ_App
