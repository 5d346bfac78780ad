package jp.gr.java_conf.ishihata.maujong;

import java.awt.Color;
import java.io.ByteArrayOutputStream;

// This file shows part of the MJ_App class. It holds the state fields and the kyoku method,
// which runs one hand: dealing, discards, calls, ron and ryuukyoku, and the end-of-hand bookkeeping.
// Members used here that are declared elsewhere in the class:
//   protected void chankan(int i, int i1, int i2)
//   protected void reach(int i)
//   public void nagare(String s)
//   public void nagare(String s, MJ_Player player)
//   public void deal_hai()
//   protected void ryuukyoku()
//   protected void tsumo(int i)
//   protected int ron(int i, int i1, boolean z)
//   public void set_anpai(int i)
//   public boolean su_kan_check(int i)
//   public boolean su_fontsu_renta_check()
//   public boolean noten_reach_check()
//   public boolean ChangeMentsu()
//   public boolean GetNetMessage(int[] is, int[] is1, byte[] bs, int[] is2)
//   public boolean SetSession(boolean z)
//   public boolean WaitFor4Players(int i)
//   public boolean SetNewPlayer(int i, boolean z)
//   public boolean Synchronize()
//   public boolean Synchronize(boolean z)
//   public boolean check_topoya_agariend()
public class MJ_App {
    public ByteArrayOutputStream netKyokuLogOutput = new ByteArrayOutputStream();
    public ByteArrayInputStreamEx netKyokuLogInput = null;
    public boolean netKyokuLogKanryoFlag, netKyokuLogRepeatFlag;
    public int server_plno;

    public int netCondition;

    public NetIF netIF = null;
    public boolean[] sync_check;
    public int netMessageCount;
    public int thisGroupNo, kijun_plno;

    public MJ_Log log;

    public boolean client_flag, server_flag;

    public boolean mentsu_changed_flag;
    public RULE rule = new RULE();
    public MJ_Interface iface = new MJ_Interface(this);
    public int speed, state;
    public MJ_Player player[] = new MJ_Player[4];
    public MJ_Ba ba;
    public int wait_time;
    public boolean no_wait_flag, restart_kyoku_flag;
    public boolean last_kawahai_tsumogiri_flag;
    public int game_condition = 1;

    public int player_info_update_no;

    public void kyoku() {
        // One-element arrays act as out parameters for GetNetMessage.
        int kari[] = new int[1];
        int sub_seq_no[] = new int[1];

        // nakityp holds each seat's call answer, indexed by absolute seat. c_nakityp holds each
        // seat's call ability for the current discard.
        int nakityp[] = new int[4];
        int c_nakityp[] = new int[4];
        nakityp[3] = 0;
        nakityp[2] = 0;
        nakityp[1] = 0;
        nakityp[0] = 0;

        int receive_num[] = new int[1];
        byte receive_buff[] = new byte[4096];

        // Net打牌ログ取得初期化
        if (!netKyokuLogRepeatFlag) {
            netKyokuLogOutput.reset();
            netKyokuLogKanryoFlag = false;
        }

        last_kawahai_tsumogiri_flag = false;
        state = 2;

        // 初期値セット
        for (int i = 0; i < 4; i++) {
            // cha is each seat's position counted from the dealer. With oya 2, seats 2, 3, 0 and 1
            // get 0, 1, 2 and 3.
            player[(i + ba.oya) % 4].cha = i;
            player[i].init_start_kyoku();
        }
        iface.kyoku_initial();

        // game_condition bit 0 clear means stop. Each check returns at once and skips the
        // end-of-hand statistics.
        if ((game_condition & 1) == 0) {
            return;
        }

        ba.init_start_kyoku();

        if ((game_condition & 1) == 0) {
            return;
        }

        // 局再開の対応
        if (restart_kyoku_flag) {
            // Restart keeps only the part of the previous log already consumed by the replay. With
            // 30 bytes logged and getPos() at 12, the new stream holds the first 12 bytes.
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
            SetSession(false);
            netCondition = 0;
        }

        //--- 開始時メッセージ表示 ---
        iface.put_wareme();

        if ((game_condition & 1) == 0) {
            return;
        }

        iface.put_dora(ba, 0);

        if ((game_condition & 1) == 0) {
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

        state = 3;

        int j = ba.oya;
        for (int i = 0; i < 4; i++) {
            iface.puttehai(player[i], player[i].IsLocalPlayer());
            if ((game_condition & 1) == 0) {
                return;
            }

        }
        // The dealer draws first. Later turns draw at line 777 or start from a call.
        player[j].hiki();

        //--- ゲームループ ---
        boolean repeat_again = false;
        turn_loop:
        for (;;) {
            // 面子入れ替えMsg受信
            if (mentsu_changed_flag && !server_flag && !client_flag) {
                mentsu_changed_flag = false;
                ChangeMentsu();
            }

            // Net再開チェックのための打牌後ログファイルのサイズ
            int Kyoku_Log_size = netKyokuLogOutput.size();

            // Net 処理
            if (netKyokuLogRepeatFlag) {
                // Replay ends once the input is exhausted. repeat_again then makes the next
                // completed discard redraw every hand and reset the menu, because replay may have
                // run without display waits.
                if (netKyokuLogInput.available() == 0) {
                    netKyokuLogRepeatFlag = false;
                    if (netCondition == 4)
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
                    for (p = 0; p < 4; p++) {
                        if (player[p].auto_flag != 0)
                            break;
                    }

                    // 居れば面子入れ替えあるかもしれない
                    if ((p < 4) || mentsu_changed_flag) {
                        receive_buff[0] = 20;
                        netIF.Send(-1, receive_buff, 1);

                        // 面子入れ替え後の同期
                        Synchronize();
                        if ((game_condition & 1) == 0)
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

            if ((game_condition & 1) == 0)
                return;
            iface.puttehai(player[j], player[j].IsLocalPlayer());
            if ((game_condition & 1) == 0)
                return;

            // Display waits scale with speed and are skipped while no_wait_flag is set.
            if (speed > 0 && !no_wait_flag)
                iface.timewait(100 * speed);

            if ((game_condition & 1) == 0)
                return;

            int result_e;
            //--- 打牌 ---
            for (;;) {
                result_e = player[j].sutehai();
                if ((game_condition & 1) == 0)
                    return;
                // Net再開チェック
                if (restart_kyoku_flag && Kyoku_Log_size == netKyokuLogOutput.size())
                    return;

                // 0x10000 and 0x10001 both make the same player discard again. Only 0x10000 first
                // synchronizes and waits for four players. Any other value leaves the loop.
                if (result_e == 0x10000) {
                    repeat_again = false;

                    Synchronize();
                    WaitFor4Players(4);
                    if ((game_condition & 1) == 0)
                        return;
                } else if (repeat_again) {
                    repeat_again = false;

                    // 再開後の画面とメニューを整える
                    iface.SetMenuOpenMode();
                    for (int i = 0; i < 4; i++)
                        iface.puttehai(player[i], player[i].IsLocalPlayer());
                }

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
                    int p = (j + i) % 4;
                    player[p].on_action(2048, j, j, player[j].tsumohai);
                }
                iface.put_under_shadow(player[j], true);
                tsumo(j);
                if (restart_kyoku_flag)
                    return;
                break;
            }

            // The kan result packs two fields. Bits 6–9 are the first argument to chankan, and the
            // low 6 bits are the third. For example, 0x4C5 gives chankan(3, j, 5).
            if ((result_e & 0x400) == 0x400) {

                //--- 暗槓、カン後自摸和 ---
                chankan(((result_e >> 6) & 0x0f), j, (result_e & 0x03f));
                break;
            }

            if (speed > 0 && !no_wait_flag)
                iface.timewait(0);

            if ((game_condition & 1) == 0) {
                return;
            }

            //捨て牌表示
            iface.put_under_shadow(player[j], true);
            if ((game_condition & 1) == 0) {
                return;
            }

            iface.put_kawa(ba, player[j], result_e == 1 ? 1 : 0);

            if ((game_condition & 1) == 0)
                return;
            iface.snd_tan(player[j]);

            if ((game_condition & 1) == 0)
                return;

            if (wait_time > 0 && (!no_wait_flag)) {
                iface.timewait(100 * speed); // speedを掛けて待ち時間を変化させる
                iface.timewait(0);
            }

            // 牌構えと捨て牌牌リフレッシュ
            iface.puttehai(player[j], player[j].IsLocalPlayer());
            if ((game_condition & 1) == 0)
                return;

            if (server_flag) {
                Synchronize(false);
            }

            if ((game_condition & 1) == 0)
                return;

            // The discard just made is the last entry in column j of the kawa.
            byte sute_p = ba.kawa[ba.kawa_max[j] - 1][j];

            log.WritePlayerAction(player[j], "<捨て牌 : ", false);
            log.WriteHai(sute_p);
            log.Write(">");
            // Any nonzero result_e that gets this far is handled as a riichi discard. It is logged
            // with <リーチ>, reported with 512 instead of 256, and passed to reach(j) after the calls
            // are settled.
            if (result_e != 0)
                log.Write("<リーチ>");
            log.WriteLine();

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

                int nakibreak = -1;
                int ron_count = 0;
                //--- 他家の動作 ---
                if (netKyokuLogRepeatFlag) { //--- net再開の処理
                    for (int i = 1; i < 4; i++) {
                        int p = (i + j) % 4;
                        // Replay path: the three answers come from the saved log in the order they
                        // were written at line 557, not from the players. c_nakityp is forced to
                        // 63 so every ability bit is set.
                        nakityp[p] = netKyokuLogInput.read();
                        c_nakityp[p] = 63;
                        // Translate the logged answer before SetNakiPrepare. A low nibble of 4
                        // becomes 6 and counts as a ron. Above 4 it drops by 2, and bit 0x40 adds
                        // 0x100. For example, 0x45 becomes 0x103.
                        int tempo = nakityp[p] & 0xf;

                        if (tempo == 4) {
                            // ロン
                            ron_count++;
                            tempo = 6;
                        } else {
                            if (tempo > 4)
                                tempo -= 2;
                            if ((nakityp[p] & 0x40) == 0x40)
                                tempo |= 0x100;
                        }
                        player[p].SetNakiPrepare(tempo);
                    }
                } else {
                    player[j].on_action((result_e != 0) ? 512 : 256, j, 0, sute_p);

                    for (int i = 1; i < 4; i++) {
                        int p = (i + j) % 4;
                        c_nakityp[p] = player[p].nakability(sute_p, (i == 1));
                        // Only players with user_id 0 answer at once, and never on a client.
                        // Everyone else stays at -1 until a message arrives. The server prompts
                        // remote non-auto players individually with message 1.
                        if (!(player[p].user_id == 0 && !client_flag)) {
                            nakityp[p] = -1;
                            if (server_flag && player[p].IsRemote()
                                && player[p].auto_flag == 0) {
                                receive_buff[0] = 1;
                                netIF.Send(((MJP_Remote)player[p]).netID, receive_buff, 1);
                            }

                            continue;
                        }

                        // The server broadcasts each immediate answer as message 9: the seat, then
                        // the answer truncated to a byte.
                        nakityp[p] = player[p].on_action(((result_e != 0) ? 512 : 256), j, 0, sute_p);
                        if (server_flag) {
                            receive_buff[0] = 9;
                            receive_buff[1] = (byte)p;
                            receive_buff[2] = (byte)nakityp[p];
                            netIF.Send(-1, receive_buff, 3);
                        }

                        if (nakityp[p] == 4) {
                            ron_count++;
                        }
                    }
                    if ((game_condition & 1) == 0)
                        return;

                    if (server_flag) {
                        for (int i = 0; i < netIF.maxPlayers; i++) {
                            // Players outside this group are marked as already synchronized.
                            sync_check[i] = (netIF.playerGroup[i] != thisGroupNo);
                        }
                    }
                }

                //--- 自家の特殊な動作 ---
                int kijun = kijun_plno;
                // Extra handling applies to the base player only when another seat discarded, the
                // base player is local, and its answer is still unknown.
                if ((j != kijun) && !player[kijun].IsRemote()
                    && (nakityp[kijun] < 0)) {
                    if (player[kijun].user_id == 0) {
                        nakityp[kijun] = player[kijun].on_action((result_e != 0) ? 512 : 256, j, 0, sute_p);
                        if (nakityp[kijun] == 4)
                            ron_count++;
                    } else {
                        // net対戦
                        if (((MJP_User)player[kijun]).PrepareKoe(j) == 0)
                            nakityp[kijun] = 0;
                    }
                    // A client may not leave the loop until the server has sent message 1.
                    // Elsewhere the only requirement is that the base player has decided.
                    boolean self_send = !client_flag;
                    for (;;) {
                        // 他家がロン・ポン・カンを宣言し、自家がロンできなければ鳴かない
                        if (nakityp[kijun] < 0) {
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

                        // Poll the UI until a network message is queued. Each pass re-asks the
                        // base player. If game_condition bit 0 clears, the pending prompt is
                        // cleared before returning.
                        while (netMessageCount == 0) {
                            iface.PickMessage();
                            if ((game_condition & 1) == 0) {
                                if (nakityp[kijun] < 0)
                                    iface.CleanKoe();

                                return;
                            }
                            if (nakityp[kijun] < 0) {
                                nakityp[kijun] = player[kijun].on_action((result_e != 0) ? 512 : 256, j, 0, sute_p);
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
                        boolean rnmr = GetNetMessage(kari, sub_seq_no, receive_buff, receive_num);
                        if (rnmr == false || kari[0] < 0) {
                            continue;
                        }
                        if (receive_buff[0] == 1)
                            self_send = true;

                        if (receive_buff[0] != 9) {
                            continue;
                        }
                        byte naki_pno = receive_buff[1];
                        // Reject a seat byte outside 0–3 before it is used as an index.
                        if (naki_pno < 0 || naki_pno >= nakityp.length) {
                            continue;
                        }

                        // 人間の鳴き可能性追加
                        nakityp[naki_pno] = receive_buff[2];
                        int tempo = nakityp[naki_pno] & 0xf;

                        if (tempo == 4) {
                            ron_count++;
                            tempo = 6;
                        } else {
                            if (tempo > 4)
                                tempo -= 2;
                            if ((nakityp[naki_pno] & 0x40) != 0)
                                tempo |= 0x100;
                        }
                        ((MJP_Remote)player[naki_pno]).SetNakiPrepare(tempo);

                    }

                    // The base player's final answer is broadcast once, after the loop, so the
                    // others can stop waiting on this seat.
                    if (server_flag || client_flag) {
                        receive_buff[0] = 9;
                        receive_buff[1] = (byte) kijun_plno;
                        receive_buff[2] = (byte) nakityp[kijun];
                        netIF.Send(-1, receive_buff, 3);
                    }
                }
                if (server_flag) {
                    // The server stops waiting on auto players that are still undecided. -2 is
                    // negative, so line 544 later resolves it to a logged 0. It is not -1, so
                    // naki_loop does not block on it.
                    for (int i = (1 + j); i < (4 + j); i++) {
                        int tempo;
                        tempo = i % 4;
                        if (player[tempo].auto_flag != 0  && nakityp[tempo] == -1)
                            nakityp[tempo] = -2;
                    }
                }

                naki_loop:
                for (;;) {
                    // あるプレイヤーで鳴き不明だったら
                    int i = 1;
                    while (i < 4) {
                        // The hand stays in the message wait below while any other seat is still
                        // -1.
                        if (nakityp[(i + j) % 4] == -1)
                            break;
                        i++;
                    }

                    // 鳴き不明でなければ
                    if (i == 4) {
                        // Every other seat now has an answer (or a -2 that no one waits on).
                        // Outside replay, one byte per seat is appended in seat order after the
                        // discarder. This is the same order line 362 reads them back, so a replay
                        // consumes exactly what was written here.
                        if (!netKyokuLogRepeatFlag) {
                            if (client_flag) {
                                Synchronize();
                            } else if (server_flag) {
                                for (int k = 1; k < 4; k++) {
                                    int p = (k + j) % 4;
                                    // The server turns every remaining negative answer into a pass
                                    // and broadcasts it, so that all sides log the same bytes.
                                    if (nakityp[p] < 0) {
                                        receive_buff[0] = 9;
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
                                netKyokuLogOutput.write(nakityp[p]);
                            }
                        }

                        //--- ロン ---
                        if (ron_count > 0) {
                            iface.neg_last_kawahai(Color.red);
                            if ((game_condition & 1) == 0)
                                return;

                            int agari_count = 0;
                            boolean agarable[] = new boolean[4];
                            byte ron_hai = ba.kawa[ba.kawa_max[j] - 1][j];
                            for (int k = 1; k < 4; k++) {
                                int p = (k + j) % 4;
                                if (nakityp[p] == 4) {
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
                                        if ((game_condition & 1) == 0)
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
                            for (int k = 1; k < 4; k++) {
                                int p = (k + j) % 4;
                                if (nakityp[p] == 4) {
                                    for (int m = 0; m < 4; m++) {
                                        player[(p + m) % 4].on_action(524288, p, j, sute_p);
                                    }
                                    // ron() is skipped for a declarer who cannot win on the tile.
                                    // The exceptions are when no declarer can win or dblron_chonbo
                                    // is nonzero.
                                    if (agari_count <= 0 || rule.dblron_chonbo != 0 || agarable[p]) {
                                        int ron_result = ron(p, j, dbl_ron);
                                        if (restart_kyoku_flag)
                                            return;
                                        iface.put_scores();
                                        if ((game_condition & 1) == 0)
                                            return;
                                        // A ron result of 0 is not counted as a win and does not
                                        // stop the loop.
                                        if (ron_result == 0)
                                            continue;
                                        agari_num++;
                                        if (p == ba.oya)
                                            oya_agari = true;
                                        // Winners are taken in seat order after the discarder.
                                        // With ron_sel 0 only the first successful one scores.
                                        // Later winners are passed dbl_ron true.
                                        if (rule.ron_sel == 0)
                                            break;
                                        dbl_ron = true;
                                    }
                                }
                            }

                            if (agari_num > 0) {
                                // A dealer win keeps the deal and adds a honba. The exception is a
                                // lone winner for whom check_topoya_agariend() holds: the deal
                                // then passes with honba 0. A non-dealer win always passes the
                                // deal and clears honba.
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

                            // Rons were declared but none scored. Honba rises, and the deal passes
                            // if the dealer was among the declarers and not the discarder.
                            ba.honba++;
                            if (j != ba.oya && nakityp[ba.oya] == 4) {
                                ba.kyoku++;
                                ba.oya = (ba.oya + 1) % 4;
                            }
                            break;
                        }

                        if (su_kan_check(j)) {
                            nagare("四槓流れ");
                            break;
                        }

                        set_anpai(j);

                        //--- リーチ ---
                        if (result_e != 0) {
                            reach(j);
                            if ((game_condition & 1) == 0)
                                return;

                            int k;
                            // k reaches 4 only if every player has riichi. The hand then ends with
                            // all hands opened.
                            for (k = 0; k < 4; k++) {
                                if (player[k].reach_flag == 0)
                                    break;
                            }
                            //--- 四人リーチ ---
                            if (k == 4) {
                                for (int m = 0; m < 4; m++) {
                                    player[m].open_state_flag = true;
                                    iface.puttehai(player[m], true);
                                    if ((game_condition & 1) == 0)
                                        return;
                                }
                                log.WriteLine("流局 : 四人リーチ");
                                iface.nagare("四人リーチ");
                                boolean noten_reach = noten_reach_check();
                                if (restart_kyoku_flag)
                                    return;
                                // Honba rises unless noten_reach_check() returns true.
                                if (!noten_reach)
                                    ba.honba++;
                                break;
                            }
                        }

                        //--- 鳴きの優先順位 ---
                        for (int k = 1; k < 4; k++) {
                            // First pass uses only answers already known. A 1 needs c_nakityp bit
                            // 1 and a 2 needs bit 2. It takes precedence over any other call, and
                            // among equal calls the seat nearest after the discarder wins.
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
                            // Second pass asks seats that are still undecided, then applies the
                            // same precedence test.
                            for (int k = 1; k < 4; k++) {
                                int p = (k + j) % 4;
                                if (nakityp[p] < 0) {
                                    nakityp[p] = player[p].on_action(
                                        ((result_e != 0) ? 512 : 256), j, 0, sute_p);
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
                            // During replay naki(j) is skipped, but naki_moto still runs so the
                            // call is rebuilt from the logged answer.
                            if (!netKyokuLogRepeatFlag)
                                player[nakibreak].naki(j);
                            int ac = player[nakibreak].naki_moto(nakityp[nakibreak], j);
                            // A called discard cancels the discarder's 流し満貫 chance.
                            player[j].nagashi_mangan_flag = 0; // 流し満貫剥奪

                            iface.neg_last_kawahai();
                            // Bit 2 of kawa_condition marks the discard as taken by a call.
                            ba.kawa_condition[ba.kawa_max[j] - 1][j] |= 2;
                            if ((game_condition & 1) == 0)
                                return;

                            iface.put_mintsu(player[nakibreak]);
                            if ((game_condition & 1) == 0)
                                return;
                            for (int k = 0; k < 4; k++) {
                                player[(nakibreak + k) % 4].on_action(ac, nakibreak, j, sute_p);
                            }

                            // A call answered with 2 while ba.doras exceeds 5 ends the hand as
                            // 四槓流れ.
                            if (nakityp[nakibreak] == 2 &&
                                ba.doras > 5) {
                                nagare("四槓流れ");
                                break;
                            }

                            // 次にスイッチ
                            j = nakibreak;
                            continue turn_loop;
                        } else //--- 打牌継続 ---
                        {
                            if (speed > 0 && (!no_wait_flag)) {
                                iface.timewait(0);
                            }

                            if ((game_condition & 1) == 0)
                                return;

                            // 流局自摸残り無くなったか
                            if (ba.hai_remain <= 0) {
                                ryuukyoku();
                                break;
                            }
                            // Pass the turn to the next seat, wrapping from 3 back to 0.
                            j++;
                            if (j > 3) j = 0;

                            // 自摸
                            player[j].hiki();
                            continue turn_loop;
                        }
                    }

                    //--- 鳴きＭＳＧ受信待ち ---
                    do {
                        if (netMessageCount != 0) {
                            receive_num[0] = 4096;
                            boolean rnmr = GetNetMessage(kari, sub_seq_no, receive_buff, receive_num);
                            if (rnmr == false)
                                continue naki_loop;
                            // A negative sender means no answer is coming. The server then stops
                            // waiting on undecided auto players, as at line 521.
                            if (kari[0] < 0) {
                                if (server_flag) {
                                    for(int k = 1; k < 4; k++) {
                                        int tempo;
                                        tempo = (k + j) % 4;
                                        if (player[tempo].auto_flag != 0  && nakityp[tempo] == -1)
                                            nakityp[tempo] = -2;
                                    }
                                }

                                continue naki_loop;
                            }

                            if (receive_buff[0] != 9)
                                continue naki_loop;
                            if (receive_buff[1] < 0 || receive_buff[1] >= nakityp.length)
                                continue naki_loop;

                            // The sender's seat is offset by server_plno modulo 4. For example,
                            // seat byte 2 with server_plno 3 gives seat 1.
                            int p = (receive_buff[1] + server_plno) % 4;
                            nakityp[p] = receive_buff[2];
                            int tempo = nakityp[p] & 0xf;

                            if (tempo == 4) {
                                ron_count++;
                                tempo = 6;
                            } else {
                                if (tempo > 4)
                                    tempo -= 2;
                                if ((nakityp[p] & 0x40) != 0)
                                    tempo |= 0x100;
                            }
                            ((MJP_Remote)player[p]).SetNakiPrepare(tempo);
                            continue naki_loop;
                        }

                        iface.PickMessage();
                    } while ((game_condition & 1) != 0);
                    // The wait loop only exits to the caller when game_condition bit 0 clears.
                    return;
                } // for(;;)

                // naki_loop only breaks when the hand has ended, so the turn loop ends too.
                break;
            } //--- ループ閉じ ---

        }
        if ((game_condition & 1) == 0)
            return;

        // Net再開チェック
        if (restart_kyoku_flag)
            return;

        // Reached only when the hand ended normally. It clears the replay state and adds this hand
        // and each player's call count to the statistics.
        no_wait_flag = false;
        netKyokuLogRepeatFlag = false;

        for (int i = 0; i < 4; i++) {
            player[i].player_info.kyokus++;
            MJ_Tehai tehai = player[i].tehai;
            player[i].player_info.nakis += tehai.mkas + tehai.mkos + tehai.mss;
        }
        player_info_update_no++;
    }

}
