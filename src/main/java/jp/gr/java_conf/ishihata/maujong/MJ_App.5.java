package jp.gr.java_conf.ishihata.maujong;

import java.io.ByteArrayOutputStream;
import java.text.MessageFormat;
import java.util.Date;
import java.util.Random;
import java.util.Vector;
import javax.swing.JOptionPane;

public class MJ_App {
    public final static String[] KAZE_NAME = {"東", "南", "西", "北"};
    public boolean auto_load_kyoku_flag, auto_save_kyoku_flag, no_delete_players_flag, no_wait_flag, repeat_kyoku_flag;
    public int[] reach_bou_on_start_kyoku = new int[4];
    public int[] score_on_start_kyoku = new int[4];
    public boolean restart_kyoku_flag, first_flag;
    public int player_info_update_no;
    public boolean auto_shufl_flag;
    public int wait_time, playerInfoPlno;
    public MJD_PlayerInfo dlgPlayerInfo;
    public int kijun_plno;
    public boolean netKyokuLogRepeatFlag;
    public ByteArrayInputStreamEx netKyokuLogInput = null;
    public ByteArrayOutputStream netKyokuLogOutput = new ByteArrayOutputStream();
    public MJ_PlayerInfo thisPlayerInfo = new MJ_PlayerInfo();
    public MJ_Player thisPlayer;
    public int netCondition;
    public boolean log_flag;
    public MJ_Log log;
    public boolean client_flag, server_flag;
    public MJ_PlayerInfo[] player_info = new MJ_PlayerInfo[4];
    public Vector ai_list = new Vector<>();
    public int state;
    public Class[] mentsu = new Class[4];
    public RULE rule = new RULE();
    public int speed;
    public MJ_Interface iface = new MJ_Interface(this);
    public MJ_Player[] player = new MJ_Player[4];
    public MJ_Ba ba;
    // bit 1 is set while the game is allowed to go on
    public int game_condition = 1;
    private Random rand = new Random();

    /**
     * Each step that can show a dialog may clear bit 1 of game_condition, so it is checked again
     * after each one and the players are released before returning.
     */
    public void hanchan() {
        iface.invalid_buttons();
        if((game_condition & 1) == 0)
            return;
        if(player[0] == null) {
            kijun_plno = 0;
            if(!create_mentsu(mentsu))
                return;
            if(!SetSession()) {
                delete_mentsu();
                return;
            }
        }
        if((game_condition & 1) == 0) {
            delete_mentsu();
            return;
        }
        iface.SetMenuPlayerInfo();
        iface.SetMenuOpenMode();
        iface.SetMenuChangeMentsu(!client_flag);
        iface.SetMenuRestartKyoku(!server_flag && !client_flag);
        if(!server_flag && !client_flag)
            wait_time = speed * 200;
        if(netCondition == 0 && log_flag) {
            log.Open();
            log.Write(new Date().toString());
            log.WriteLine("  ゲーム開始");
        }
        // netCondition above 2 skips seat choice, dealer choice and player reset, and keeps the
        // table as it stands.
        if(netCondition <= 2) {
            state = 1;
            iface.bashogime(first_flag);
            if((game_condition & 1) == 0) {
                delete_mentsu();
                state = 0;
                return;
            }
            iface.SetMenuPlayerInfo();
            ba.initialize();
            for(int i=0; i<4; i++)
                player[i].init_start_hanchan(i);
            if((game_condition & 1) == 0) {
                delete_mentsu();
                state = 0;
                return;
            }
            first_flag = false;
            if(log_flag) {
                for(int i=0; i<4; i++) {
                    log.Write(KAZE_NAME[player[i].cha]);
                    log.Write("家 : ");
                    log.WriteLine(player[i].name);
                }
            }
            oyakime();
        }else {
            iface.SetMenuPlayerInfo();
        }
        if((game_condition & 1) == 0) {
            delete_mentsu();
            state = 0;
            return;
        }
        if(auto_save_kyoku_flag && !netKyokuLogRepeatFlag)
            SetAutoSaveKyokuPath();
        restart_kyoku_flag = false;
        repeat_kyoku_flag = false;
        no_delete_players_flag = false;
        if(!netKyokuLogRepeatFlag)
            no_wait_flag = false;

        // 16 kyoku is four winds of four kyoku each; kyoku() advances ba.kyoku only when the deal
        // moves on.
        while(ba.kyoku < 16) {
            // Scores and reach sticks are saved before each kyoku so a restart can put them back.
            int start_kyoku = ba.kyoku;
            for(int i=0; i<4; i++) {
                score_on_start_kyoku[i] = player[i].score;
                reach_bou_on_start_kyoku[i] = ba.reach_bou_player[i];
            }
            dlgPlayerInfo.setPlayerInfo(player[playerInfoPlno].player_info);
            kyoku();
            if((game_condition & 1) == 0) {
                if(!netKyokuLogRepeatFlag)
                    SavePlayerInfo();
                if(!no_delete_players_flag)
                    delete_mentsu();
                state = 0;
                return;
            }
            // A failed load turns auto loading off for the rest of the hanchan.
            if(auto_load_kyoku_flag && !LoadKyoku(GetAutoSaveKyokuFileName()))
                auto_load_kyoku_flag = false;
            if(restart_kyoku_flag) {
                // replay the same kyoku from the recorded log
                if(repeat_kyoku_flag) {
                    restart_kyoku_flag = false;
                    no_wait_flag = false;
                }
                // The reach stick total is rebuilt from the saved per-player counts, so it always
                // equals their sum.
                ba.reach_bou = 0;
                for(int i=0; i<4; i++) {
                    player[i].score = score_on_start_kyoku[i];
                    ba.reach_bou_player[i] = reach_bou_on_start_kyoku[i];
                    ba.reach_bou += ba.reach_bou_player[i];
                }
                netKyokuLogRepeatFlag = true;
                // The replay reads back everything recorded in netKyokuLogOutput so far.
                netKyokuLogInput = new ByteArrayInputStreamEx(netKyokuLogOutput.toByteArray());
                ba.kyoku = start_kyoku;
                continue;
            }
            if((game_condition & 1) == 0) {
                if(!netKyokuLogRepeatFlag)
                    SavePlayerInfo();
                if(!no_delete_players_flag)
                    delete_mentsu();
                state = 0;
                return;
            }
            if(rule.buttobi != 0) {
                int i;
                // With buttobi on, any player below zero ends the hanchan.
                for(i=0; i<4 && player[i].score >= 0; i++) {}
                if(i < 4)
                    break;
            }
            // Going from kyoku 3 to 4 means East has ended; nan_nyu 0 ends there. A value above 99
            // is a point target: scores are kept in hundreds, so 300 stands for 30000 points, and
            // play stops if any player has reached the target.
            if(start_kyoku == 3 && ba.kyoku == 4) {
                if(rule.nan_nyu == 0)
                    break;
                if(rule.nan_nyu > 99) {
                    int i;
                    for(i=0; i<4 && player[i].score*100 < rule.nan_nyu; i++) {}
                    if(i < 4)
                        break;
                }
            }
            // The same test with sha_nyu applies at the end of South (7 to 8) and of West (11 to
            // 12).
            if((start_kyoku == 7 && ba.kyoku == 8) || (start_kyoku == 11 && ba.kyoku == 12)) {
                if(rule.sha_nyu == 0)
                    break;
                if(rule.sha_nyu > 99) {
                    int i;
                    for(i=0; i<4 && player[i].score*100 < rule.sha_nyu; i++) {}
                    if(i < 4)
                        break;
                }
            }
        }

        // Unclaimed reach sticks go back to their owners at 10 each, which is 1000 points.
        for(int i=0; i<4; i++)
            player[i].score += ba.reach_bou_player[i] * 10;
        ba.ClearReachBou();
        for(int i=0; i<4; i++) {
            MJ_PlayerInfo info = player[i].player_info;
            info.play_games++;
            // -1 marks a record with no finished game yet.
            if(info.end_score_hi == -1 || player[i].score*100 > info.end_score_hi)
                info.end_score_hi = player[i].score*100;
            if(info.end_score_low == -1 || player[i].score*100 < info.end_score_low)
                info.end_score_low = player[i].score*100;
            info.end_score += player[i].score;
        }
        log.WriteLine("\n<ゲーム終了>");

        int[] rank = new int[4];
        boolean[] unranked = new boolean[4];
        int current_rank = 0;
        int prev_score = 0;
        for(int n=0; n<4; n++)
            unranked[n] = true;
        // Selection by highest score; a strict comparison leaves the lower seat first on a tie.
        // Tied players get the rank of the first of them, e.g. 300, 250, 250, 200 gives ranks 0,
        // 1, 1, 3.
        for(int n=0; n<4; n++) {
            int j;
            for(j=0; j<4 && !unranked[j]; j++) {}
            int top = j;
            for(j++; j<4; j++) {
                if(unranked[j] && player[j].score > player[top].score)
                    top = j;
            }
            // equal scores share the same rank
            if(n > 0 && player[top].score != prev_score)
                current_rank = n;
            rank[top] = current_rank;
            prev_score = player[top].score;
            unranked[top] = false;
            log.Write(MessageFormat.format("{0}位 {1} {2,number,#######}点\n", Integer.valueOf(current_rank + 1),
                    player[top].name, Integer.valueOf(player[top].score * 100)));
        }
        log.WriteLine("\n");
        for(int n=0; n<4; n++)
            player[n].player_info.ranks[rank[n]]++;
        player_info_update_no++;
        dlgPlayerInfo.setPlayerInfo(player[playerInfoPlno].player_info);
        state = 0;
        iface.end_hanchan(rank);
        for(int n=0; n<4; n++)
            player[n].on_end_hanchan(rank[n]);
        SavePlayerInfo();
        // The value 2 clears bit 1, so hanchan() returns at once until game_condition is set
        // again.
        if(game_condition != 0)
            game_condition = 2;
        if(auto_shufl_flag && !client_flag && !server_flag) {
            delete_mentsu();
            ShuflMentsu(mentsu);
        }
    }

    /**
     * Swaps the first four entries of an index order with random positions, then gives each
     * non-user seat one AI class. ai_list must hold at least four classes.
     */
    public void ShuflMentsu(Class[] classes) {
        int size = ai_list.size();
        int[] order = new int[size];
        for(int i=0; i<size; i++)
            order[i] = i;
        for(int i=0; i<4; i++) {
            int j = rand.nextInt(size);
            int tmp = order[i];
            order[i] = order[j];
            order[j] = tmp;
        }
        for(int i=0; i<4; i++) {
            if(!classes[i].equals(MJP_User.class))
                classes[i] = (Class)ai_list.get(order[i]);
        }
    }

    public boolean su_kan_check(int plno) {
        // When one player's akas and mkas add up to 4, kan_limit is raised to 5.
        if(player[plno].tehai.akas + player[plno].tehai.mkas == 4)
            ba.kan_limit = 5;
        return ba.doras > ba.kan_limit;
    }

    public boolean su_fontsu_renta_check() {
        for(int i=0; i<4; i++) {
            // Each player must have discarded exactly one tile.
            if(ba.kawa_max[i] != 1)
                return false;
        }
        byte pai = ba.kawa[0][0];
        // only wind tiles count
        if(pai < 27 || pai > 30)
            return false;
        for(int i=1; i<4; i++) {
            if(ba.kawa[0][i] != pai)
                return false;
        }
        for(int i=0; i<4; i++) {
            MJ_Tehai tehai = player[i].tehai;
            // Any call by any player means the rule does not apply.
            if(tehai.mss > 0 || tehai.mkos > 0 || tehai.mkas > 0)
                return false;
        }
        return true;
    }

    public boolean create_mentsu(Class[] classes) {
        if(player[0] != null)
            delete_mentsu();
        for(int i=0; i<4; i++) {
            Class player_class = classes[i];
            // A client runs only itself locally, so seats 1 to 3 are always remote.
            if(client_flag && i > 0)
                player_class = MJP_Remote.class;
            if(player_class.equals(MJP_Remote.class)) {
                player[i] = new MJP_Remote(this, iface);
            }else if(player_class.equals(MJP_User.class)) {
                player[i] = new MJP_User(this, iface);
            }else {
                try {
                    MJP_Computer computer = new MJP_Computer(this, iface, player_class);
                    if(computer.ai != null)
                        player[i] = computer;
                }catch(Exception e) {System.out.println(e);}
                // player[i] is still null here if construction threw or gave no ai.
                if(player[i] == null) {
                    System.out.println("Class " + player_class + " is invalid.");
                    JOptionPane.showMessageDialog(iface.mainWnd, "対戦相手クラスのロード中にエラーが発生しました。",
                            "Class load error", JOptionPane.ERROR_MESSAGE);
                    return false;
                }
            }
            if((game_condition & 1) == 0)
                return false;
            // players of the same class share the first matching player info slot
            int info_no;
            if(!player[i].IsRemote()) {
                for(info_no=0; info_no<i && classes[i] != classes[info_no]; info_no++) {}
            }else {
                info_no = i;
            }
            if(player[i].IsLocalPlayer())
                player[i].player_info = thisPlayerInfo;
            else
                player[i].player_info = player_info[info_no];
            player[i].initialize(ba);
            player[i].player_no = i;
            player[i].basho_no = i;
            // Remote players neither share an info slot nor get their info updated here.
            player[i].player_info_enable = !player[i].IsRemote();
        }
        if(player[0].IsLocalPlayer())
            thisPlayer = player[0];
        if(client_flag) {
            thisPlayer.initialize(ba);
            thisPlayer.player_no = rand.nextInt(4) + 4;
            thisPlayer.basho_no = thisPlayer.player_no;
            player[0] = new MJP_Remote(this, iface);
            player[0].player_info = player_info[0];
            player[0].initialize(ba);
        }
        return true;
    }

    public void delete_mentsu() {
        for(int i=0; i<4; i++) {
            if(player[i] != null) {
                if(player[i] == thisPlayer)
                    thisPlayer = null;
                player[i] = null;
            }
        }
        // On a client thisPlayer is not in player[], so it has to be cleared on its own.
        if(thisPlayer != null)
            thisPlayer = null;
    }

    public boolean noten_reach_check() {
        // When bit 1 of furiten_reach is clear, a reach whose waits include an anpai or anpai2
        // tile counts as a furiten reach.
        if((rule.furiten_reach & 1) == 0) {
            for(int i=0; i<4; i++) {
                if(player[i].reach_flag > 0) {
                    for(int pai=0; pai<34; pai++) {
                        if(player[i].machi[pai] != 0 && (player[i].anpai[pai] != 0 || player[i].anpai2[pai] != 0))
                            player[i].reach_flag = -4;
                    }
                }
            }
        }
        int i;
        for(i=0; i<4 && player[i].reach_flag >= 0; i++) {}
        if(i == 4)
            return false;
        // Penalties are handled in turn order starting from the dealer.
        for(int n=0; n<4; n++) {
            int plno = (ba.oya + n) % 4;
            if(player[plno].reach_flag < 0) {
                player[plno].open_state_flag = true;
                iface.puttehai(player[plno], true);
                if((game_condition & 1) == 0)
                    return false;
                switch(player[plno].reach_flag) {
                case -4:
                    chonbo(plno, "フリテンリーチ", true);
                    break;
                case -3:
                    chonbo(plno, "カラテンリーチ", true);
                    break;
                case -2:
                    chonbo(plno, "構成変え暗槓", true);
                    break;
                case -1:
                    chonbo(plno, "ノーテンリーチ", true);
                    break;
                default:
                    break;
                }
                // A chonbo can ask for a kyoku restart; then honba and the dealer stay as they
                // are.
                if(restart_kyoku_flag)
                    return true;
            }
        }
        ba.honba++;
        // The dealer passes only when the dealer's own reach was invalid.
        if(player[ba.oya].reach_flag < 0) {
            ba.kyoku++;
            ba.oya = (ba.oya + 1) % 4;
        }
        return true;
    }
}
