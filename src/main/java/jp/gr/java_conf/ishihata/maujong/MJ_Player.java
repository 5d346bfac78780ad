/*
 * Holds one seat's hand, drawn tile, waits and per-round flags, and turns the choices made by the
 * subclass hooks (sutehai_sub, koe_req, chankan_req) into moves on the table, the interface and
 * the log. A turn runs through hiki, which draws from MJ_Ba, and then sutehai. sutehai repeats
 * while the choice carries bit 0x800, handling kans through kanability and ankan, and then
 * discards. Calls on other players' discards come in through on_action and are applied by
 * naki_moto, which dispatches to pon, kan or chii. The app, interface and table objects and the
 * sute_disable array are static, so every player shares them. In network play sutehai and
 * WaitNewPlayer exchange NETMSG_SYNC and NETMSG_SUTEHAI messages, and each choice is also written
 * to, or replayed from, the round log stream.
 */
package jp.gr.java_conf.ishihata.maujong;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Random;

import jp.gr.java_conf.ishihata.common.DataInputStreamLE;
import jp.gr.java_conf.ishihata.common.DataOutputStreamLE;

public abstract class MJ_Player {

    /**
     * Returns the raw choice for this player's turn, which sutehai decodes. The low byte is a hand
     * index, and an index at or past tehai_max means the drawn tile. Bit 0x100 asks for reach, and
     * bit 0x800 asks for a kan of the kind in the low 6 bits. 4096 asks for kyushukyuhai_check,
     * 8192 declares a win on the draw, and 65536 or 65537 are returned unchanged.
     */
    protected abstract int sutehai_sub();

    /**
     * Called by on_action while agari_sel_state is AGARI_SEL_RON and agari_sel_hai holds the
     * discarded tile; on_action returns its result as is.
     */
    public abstract int koe_req(int plno);

    /**
     * Called by on_action while agari_sel_state is AGARI_SEL_CHANKAN and agari_sel_hai holds the
     * kan tile; on_action returns its result.
     */
    public abstract int chankan_req(int param, int plno);

    public abstract int naki(int plno);

    public abstract String getUsdFname();

    public boolean is_importer() {
        return false;
    }

    public abstract boolean IsLocalPlayer();

    public boolean IsRemote() {
        return false;
    }

    public abstract Class getClassForSave();

    /**
     * Writes app and iface into static fields, so building any player replaces them for all
     * players; the hand object itself comes from the field initializer.
     */
    public MJ_Player(MJ_App app, MJ_Interface iface) {
        user_id = 0;
        app_instance = app;
        iface_instance = iface;
        auto_fukidashi_flag = true;
        cha = -1;
        auto_flag = 0;
        player_no = basho_no = 0;
        open_state_flag = false;
        player_info = null;
        player_info_enable = false;
    }

    /**
     * The machi, anpai, anpai2 and visible_hais arrays are copied element by element, so this
     * player keeps arrays of its own. tehai and player_info are assigned by reference, so after
     * the call both players share one hand object and one info object. ba_instance and rand are
     * not touched.
     */
    public void copyFrom(MJ_Player player) {
        agari_sel_state = player.agari_sel_state;
        agari_sel_hai = player.agari_sel_hai;
        player_info_enable = player.player_info_enable;
        open_state_flag = player.open_state_flag;
        basho_no = player.basho_no;
        auto_flag = player.auto_flag;
        auto_fukidashi_flag = player.auto_fukidashi_flag;
        player_info = player.player_info;
        for (int i = 0; i < 34; i++)
            visible_hais[i] = player.visible_hais[i];

        user_id = player.user_id;
        pao_plno = player.pao_plno;
        sz_agari_ok = player.sz_agari_ok;
        nagashi_mangan_flag = player.nagashi_mangan_flag;
        name = player.name;
        rinshan_flag = player.rinshan_flag;
        ippatsu_flag = player.ippatsu_flag;
        for (int i = 0; i < 34; i++)
            anpai[i] = player.anpai[i];

        for (int i = 0; i < 34; i++)
            anpai2[i] = player.anpai2[i];

        reach_flag = player.reach_flag;
        tenpai_flag = player.tenpai_flag;
        for (int i = 0; i < 34; i++)
            machi[i] = player.machi[i];

        tsumohai = player.tsumohai;
        cha = player.cha;
        score = player.score;
        player_no = player.player_no;
        minkan_flag = player.minkan_flag;
        naki_prepare = player.naki_prepare;
        tehai = player.tehai;
    }

    /**
     * Sets the static table shared by all players and resets score to the rule's starting points.
     * SetPlayerInfo dereferences player_info whenever getUsdFname returns non-null, so player_info
     * must already be set by then.
     */
    public void initialize(MJ_Ba ba) {
        ba_instance = ba;
        score = app_instance.rule.mochiten;
        SetPlayerInfo();
    }

    /**
     * The drawn tile stays in tsumohai, apart from tehai, until sutehai or ankan merges it or
     * discards it.
     */
    public void hiki() {
        tsumohai = ba_instance.get_nexttsumo();
    }

    /**
     * Resets the state of a single round. nagashi_mangan_flag starts at 1, and sutehai clears it
     * on the first suited discard of rank 2 to 8. pao_plno -1 means no liable player. machi and
     * sute_disable are left alone; set_machi and on_start_kyoku handle them.
     */
    public void init_start_kyoku() {
        rinshan_flag = false;
        tenpai_flag = 0;
        tehai.initialize();
        tsumohai = -1;
        reach_flag = 0;
        ippatsu_flag = false;
        minkan_flag = 0;
        nagashi_mangan_flag = 1;
        pao_plno = -1;
        sz_agari_ok = true;
        for (int i = 0; i < 34; i++)
            anpai2[i] = anpai[i] = 0;

        open_state_flag = false;
        agari_sel_state = 0;
    }

    public void set_machi() {
        // Must run after every change to tehai, because agarable, nakability and the reach checks
        // in kanability and ankan all read machi.
        tenpai_flag = app_instance.set_machi(tehai, machi);
    }

    /**
     * result is a bit set for the offered tile kind: 0x20 it is a wait, 1 two copies in hand, 2
     * three copies, 8 chii with it as the top of the run, 4 as the bottom, 0x10 as the middle;
     * kinds 27 and up, or chii_ok false, never get chii bits.
     */
    public int nakability(int hai, boolean chii_ok) {
        int result = 0;
        // The low 6 bits are the kind 0..33; kinds 27 and up have no ranks, and rank is kind % 9
        // within a suit.
        int i = hai & 0x3f;
        // The wait bit is set before the early returns, so a player in reach, or one facing an
        // empty wall, still reports a possible win on this tile.
        if (machi[i] != 0)
            result |= 0x20;
        if (reach_flag != 0)
            return result;
        if (ba_instance.hai_remain == 0)
            return result;
        int j;
        // Relies on tehai being sorted by kind, so copies of one kind sit next to each other after
        // the first index returned by search. For example, with three copies of the kind at j, j+1
        // and j+2, the result gets 1|2 = 3.
        if ((j = tehai.search(i, 0, 0)) >= 0 && j < tehai.tehai_max - 1
                && (tehai.tehai[j + 1] & 0x3f) == i) {
            result |= 1;
            if (j < tehai.tehai_max - 2
                    && (tehai.tehai[j + 2] & 0x3f) == i)
                result |= 2;
        }
        if (!chii_ok || i >= 27)
            return result;
        int rank = i % 9;
        int m;
        // rank > 1 keeps i-2 and i-1 in the same suit; the second search starts after j, so the
        // two tiles used are distinct positions.
        if (rank > 1
                && (j = tehai.search(i - 2, 0, 0)) >= 0
                && (m = tehai.search(i - 1, j + 1, 0)) >= 0) {
            boolean allowed;
            // With kuikae 0, the call is allowed only if some other tile remains that is neither
            // the called kind nor, in the same suit, the kind 3 below it. Example: hand 2m 3m 4m
            // 5m (kinds 1 to 4) calling kind 4 with 3m and 4m leaves 5m (equal to i) and 2m (equal
            // to i-3). The loop runs to tehai_max, so bit 8 is not set.
            if (app_instance.rule.kuikae == 0) {
                int l;
                for (l = 0; l < tehai.tehai_max; l++)
                    if (l != j && l != m) {
                        int kind = tehai.tehai[l] & 0x3f;
                        if (kind == i)
                            continue;
                        if (kind < 27 && kind / 9 == i / 9 && kind == i - 3)
                            continue;
                        break;
                    }

                allowed = l < tehai.tehai_max;
            } else {
                allowed = true;
            }
            if (allowed)
                result |= 8;
        }
        // rank < 7 keeps i+1 and i+2 in the same suit; here the kuikae test excludes the called
        // kind and the kind 3 above it.
        if (rank < 7
                && (j = tehai.search(i + 1, 0, 0)) >= 0
                && (m = tehai.search(i + 2, j + 1, 0)) >= 0) {
            boolean allowed;
            if (app_instance.rule.kuikae == 0) {
                int l;
                for (l = 0; l < tehai.tehai_max; l++)
                    if (l != j && l != m) {
                        int kind = tehai.tehai[l] & 0x3f;
                        if (kind == i)
                            continue;
                        if (kind < 27 && kind / 9 == i / 9 && kind == i + 3)
                            continue;
                        break;
                    }

                allowed = l < tehai.tehai_max;
            } else {
                allowed = true;
            }
            if (allowed)
                result |= 4;
        }
        // For the middle position only the called kind itself is excluded; the loop skips the two
        // used indices and every copy of i, and any other tile left makes the call allowed.
        if (rank > 0 && rank < 8
                && (j = tehai.search(i - 1, 0, 0)) >= 0
                && (m = tehai.search(i + 1, j + 1, 0)) >= 0) {
            boolean allowed;
            if (app_instance.rule.kuikae == 0) {
                int l;
                for (l = 0; l < tehai.tehai_max
                        && (l == j || l == m || (tehai.tehai[l] & 0x3f) == i); l++);
                allowed = l < tehai.tehai_max;
            } else {
                allowed = true;
            }
            if (allowed)
                result |= 0x10;
        }
        return result;
    }

    public void pon(int hai, int plno) {
        // Uses the last copies in the hand.
        pon(hai, plno, false);
    }

    /**
     * first true takes the first copy found and the one after it, first false the last copy and
     * the one before it; either way the pair is j-1 and j.
     */
    public void pon(int hai, int plno, boolean first) {
        int i = hai & 0x3f;
        // Only the first open meld matters here. sz_agari_ok is cleared for a suited kind, or for
        // a kind 27..30 that matches neither kyoku/4 nor cha. Kinds 31..33 keep it. Example: with
        // cha 2 and kyoku/4 equal to 0, calling kind 29 keeps it, while calling kind 28 clears it.
        if (tehai.mss + tehai.mkos + tehai.mkas == 0
                && (i < 27 || i < 31 && i - 27 != ba_instance.kyoku / 4
                        && i - 27 != cha))
            sz_agari_ok = false;
        // When the pao rule is on and pao_check says this call completes the pattern, the
        // discarder plno becomes the liable player.
        if (app_instance.rule.pao != 0 && pao_check(i, 0))
            pao_plno = plno;
        int j;
        if (first)
            j = tehai.search(i, 0, 0) + 1;
        else
            j = tehai.search_rev(i);
        if (j < 0 || j >= tehai.tehai_max)
            return;
        // A pon is stored in naki_jun as its bare minkou index, while chii entries carry 16,
        // concealed kans 32 and open kans 48 in the high bits. ankan relies on this to find a
        // pon's entry by value.
        tehai.naki_jun[tehai.nakis++] = (byte) tehai.mkos;
        // Both hand copies are read before deleting; deleting at j-1 twice removes j-1 and then
        // the tile that shifted into its place from j.
        tehai.minkou_hai[0][tehai.mkos] = hai;
        tehai.minkou_hai[1][tehai.mkos] = tehai.tehai[j];
        tehai.minkou_hai[2][tehai.mkos] = tehai.tehai[j - 1];
        tehai.delete_hai(j - 1);
        tehai.delete_hai(j - 1);
        tehai.minkou_source[tehai.mkos] = plno;
        tehai.minkou[tehai.mkos++] = i;
        app_instance.naki_shori();
        // Adds only the two copies taken from the hand; the called tile itself is not counted
        // here.
        ba_instance.visible_hais[i] += 2;
        // With kuikae 0, sutehai refuses to discard this kind until after this player's next
        // discard, when the static array is cleared.
        sute_disable[i] = true;
        app_instance.log.WritePlayerAction(this,
                "<\u30DD\u30F3>");
    }

    public void kan(int hai, int plno) {
        // Same first-meld test on sz_agari_ok as in pon, with pao_check asked about a kan (how 1).
        int i = hai & 0x3f;
        if (tehai.mss + tehai.mkos + tehai.mkas == 0
                && (i < 27 || i < 31 && i - 27 != ba_instance.kyoku / 4
                        && i - 27 != cha))
            sz_agari_ok = false;
        if (app_instance.rule.pao != 0 && pao_check(i, 1))
            pao_plno = plno;
        // Takes the first copy and the two after it, so three copies must sit next to each other
        // in the sorted hand.
        int j = tehai.search(i, 0, 0);
        if (j < 0 || j >= tehai.tehai_max)
            return;
        tehai.naki_jun[tehai.nakis++] = (byte) (48 | tehai.mkas);
        tehai.minkan_hai[0][tehai.mkas] = hai;
        tehai.minkan_hai[1][tehai.mkas] = tehai.tehai[j];
        tehai.minkan_hai[2][tehai.mkas] = tehai.tehai[j + 1];
        tehai.minkan_hai[3][tehai.mkas] = tehai.tehai[j + 2];
        tehai.delete_hai(j);
        tehai.delete_hai(j);
        tehai.delete_hai(j);
        tehai.minkan_source[tehai.mkas] = plno;
        tehai.minkan[tehai.mkas++] = i;
        // The indicator is shown only while fewer than five exist, but inc_dora runs in every
        // case.
        if (ba_instance.doras < 5)
            iface_instance.put_dora(ba_instance, ba_instance.doras);
        ba_instance.inc_dora();
        // Waits are recomputed after the three tiles leave the hand, and the replacement tile then
        // arrives through rinshan into tsumohai.
        set_machi();
        app_instance.naki_shori();
        rinshan();
        ba_instance.visible_hais[i] = 4;
        app_instance.log.WritePlayerAction(this,
                "<\u660E\u69D3>");
    }

    public void chii(int hai, int how) {
        // Uses the last copies in the hand.
        chii(hai, how, false);
    }

    /**
     * how 0 uses the called tile as the bottom of the run, 1 as the top, 2 as the middle; kind1
     * and kind2 are the hand kinds, low the lowest kind of the run.
     */
    public void chii(int hai, int how, boolean first) {
        int kind1 = 0;
        int kind2 = 0;
        int low = 0;
        int i = hai & 0x3f;
        // Any first call clears sz_agari_ok here, with no exception like the one in pon, because a
        // run is always made of suited tiles.
        if (tehai.mss + tehai.mkos + tehai.mkas == 0)
            sz_agari_ok = false;
        sute_disable[i] = true;
        app_instance.log.WritePlayerAction(this,
                "<\u30C1\u30FC:", false);
        switch (how) {
        case 0:
            kind1 = i + 1;
            kind2 = i + 2;
            low = i;
            // Bars the kind at the other end of the run in the same suit, e.g. calling kind 2 as
            // the bottom bars kind 5; i % 9 < 6 keeps i+3 inside the suit.
            if (i % 9 < 6)
                sute_disable[i + 3] = true;
            app_instance.log
                    .Write("\u5DE6\u7AEF>\n");
            break;

        case 1:
            kind1 = i - 2;
            kind2 = i - 1;
            low = i - 2;
            if (i % 9 > 2)
                sute_disable[i - 3] = true;
            app_instance.log
                    .Write("\u53F3\u7AEF>\n");
            break;

        case 2:
            kind1 = i - 1;
            kind2 = i + 1;
            low = i - 1;
            app_instance.log
                    .Write("\u9593>\n");
            break;
        }
        // The second search runs after the first delete, because deleting shifts the later
        // indices.
        int j = first ? tehai.search(kind1, 0, 0) : tehai.search_rev(kind1);
        if (j < 0 || j >= tehai.tehai_max)
            return;
        int hai1 = tehai.tehai[j];
        tehai.delete_hai(j);
        j = first ? tehai.search(kind2, 0, 0) : tehai.search_rev(kind2);
        if (j < 0 || j >= tehai.tehai_max)
            return;
        int hai2 = tehai.tehai[j];
        tehai.delete_hai(j);
        tehai.naki_jun[tehai.nakis++] = (byte) (16 | tehai.mss);
        // minshun_source stores the called kind, not a player number as minkou_source and
        // minkan_source do.
        tehai.minshun_source[tehai.mss] = i;
        tehai.minshun[tehai.mss] = low;
        tehai.minshun_hai[0][tehai.mss] = hai;
        tehai.minshun_hai[1][tehai.mss] = hai1;
        tehai.minshun_hai[2][tehai.mss] = hai2;
        tehai.mss++;
        app_instance.naki_shori();
        // Only the two hand tiles become newly visible, which matches the pon count.
        ba_instance.visible_hais[kind1]++;
        ba_instance.visible_hais[kind2]++;
    }

    public boolean reachability() {
        // The hand must have no open meld (concealed kans are allowed) and no reach yet. More than
        // 3 tiles must remain in the wall, and score must be above 9 unless rule score0reach is
        // on.
        return tehai.mss == 0 && tehai.mkos == 0
                && tehai.mkas == 0
                && reach_flag == 0
                && ba_instance.hai_remain > 3
                && (app_instance.rule.score0reach != 0 || score > 9);
    }

    public void rinshan() {
        tsumohai = ba_instance.get_rinshan();
        rinshan_flag = true;
    }

    public int kanability(int kan_hais[]) {
        // Does not run the wait-preserving test that applies during reach.
        return kanability(kan_hais, false);
    }

    /**
     * Fills kan_hais with the possible kan kinds and returns how many there are. A drawn tile is
     * required, so kans are offered only on this player's own turn. sutehai passes a 4-element
     * array.
     */
    public int kanability(int kan_hais[], boolean reach_check) {
        int count = 0;
        if (tsumohai < 0)
            return 0;
        if (ba_instance.hai_remain == 0)
            return 0;
        if (app_instance.rule.kan_after_reach == 0 && reach_flag != 0)
            return 0;
        for (int k = 0; k < tehai.tehai_max; k++) {
            int kind = tehai.tehai[k] & 0x3f;
            int j;
            // j counts copies of this kind starting at k, up to 4, in the sorted hand.
            for (j = 1; j < 4
                    && k + j < tehai.tehai_max
                    && kind == (tehai.tehai[k + j] & 0x3f); j++);
            // Four copies already in hand form a concealed kan only outside reach; k skips the
            // remaining copies.
            if (j == 4 && reach_flag == 0) {
                kan_hais[count++] = kind;
                k += 3;
            } else if (j == 3 && kind == (tsumohai & 0x3f)) {
                k += 2;
                if (reach_flag != 0 && reach_check) {
                    // during reach the kan is allowed only if the waits stay the same; the test
                    // runs on a copy of the hand, where the new kan counts as a concealed kan
                    MJ_Tehai tehai = new MJ_Tehai();
                    int newMachi[] = new int[34];
                    tehai.tehai = this.tehai.tehai.clone();
                    tehai.tehai_max = this.tehai.tehai_max;
                    // The copy counts one more concealed kan, and the three hand copies are
                    // removed from it at k-2.
                    tehai.akas = this.tehai.akas + 1;
                    for (int l = 0; l < 3; l++)
                        tehai.delete_hai(k - 2);

                    app_instance.set_machi(tehai, newMachi);
                    int w;
                    // w stops at the first kind that is a wait in one array but not in the other.
                    // Example: old waits at kinds 3 and 6, new waits only at 3, so w stops at 6
                    // and the kan is skipped.
                    for (w = 0; w < 34
                            && (newMachi[w] == 0 || machi[w] != 0)
                            && (newMachi[w] != 0 || machi[w] == 0); w++);

                    if (w < 34)
                        continue;
                    // Rule value 2 also refuses the kan when, in any decomposition of the copy
                    // flagged as a tenpai form, the kind lies inside a concealed run, a partial
                    // run or a gap shape. A ryanpen range widens by one on each side unless it is
                    // at a suit end. For example start 3 covers kinds 2 to 5.
                    if (app_instance.rule.kan_after_reach == 2) {
                        int s;
                        for (s = 0; s < tehai.tehai_s_max; s++) {
                            if (tehai.tehai_s_tenpai_form_flag[s] == 0)
                                continue;
                            int b;
                            for (b = 0; b < tehai.tehai_s[s].ass; b++) {
                                int start = tehai.tehai_s[s].anshun[b];
                                if (kind >= start && kind < start + 3)
                                    break;
                            }

                            if (b < tehai.tehai_s[s].ass)
                                break;
                            for (b = 0; b < tehai.tehai_s[s].rps; b++) {
                                int start = tehai.tehai_s[s].ryanpen[b];
                                int rank = start % 9;
                                if (kind >= start - (rank > 0 ? 1 : 0)
                                        && kind < start + 2 + (rank < 7 ? 1 : 0))
                                    break;
                            }

                            if (b < tehai.tehai_s[s].rps)
                                break;
                            for (b = 0; b < tehai.tehai_s[s].kcs; b++) {
                                int start = tehai.tehai_s[s].kanchan[b];
                                if (kind >= start && kind < start + 3)
                                    break;
                            }

                            if (b < tehai.tehai_s[s].kcs)
                                break;
                        }

                        if (s < tehai.tehai_s_max)
                            continue;
                    }
                }
                kan_hais[count++] = kind;
            }
        }

        // During reach, adding to an open pon is never offered.
        if (reach_flag != 0)
            return count;
        // An open pon can become a kan when the drawn tile, or any hand tile, is its kind.
        for (int l = 0; l < tehai.mkos; l++) {
            int kind = tehai.minkou[l];
            if (kind == (tsumohai & 0x3f)) {
                kan_hais[count++] = kind;
            } else {
                for (int n = 0; n < tehai.tehai_max; n++)
                    if (kind == (tehai.tehai[n] & 0x3f)) {
                        kan_hais[count++] = kind;
                        break;
                    }

            }
        }

        return count;
    }

    /**
     * returns -1 after a finished kan with the replacement drawn, 0 when G_RUNNING
     * drops, the nonzero result of ask_chankan, or -2 when a fifth indicator would be needed.
     */
    public int ankan(int hai) {
        int j = hai & 0x3f;
        // l is the first hand copy of the kind; it is -1 when the only copy is the drawn tile.
        int l = tehai.search(j, 0, 0);
        iface_instance.kan(this);
        int pon_no;
        for (pon_no = 0; pon_no < tehai.mkos; pon_no++)
            if (tehai.minkou[pon_no] == j)
                break;

        if (pon_no == tehai.mkos)
            pon_no = -1;
        // The later decomposition check reads this local; it is the player's own hand in exactly
        // the case where that check runs, which is reach with rule value 2.
        MJ_Tehai tehai = new MJ_Tehai();
        if (reach_flag != 0 && app_instance.rule.kan_after_reach == 2)
            tehai = this.tehai;
        if (pon_no >= 0) {
            app_instance.log.WritePlayerAction(this,
                    "<\u52A0\u69D3:", false);
            app_instance.log.WriteHai(j);
            app_instance.log.Write(">\n");
            // A hand copy becomes the fourth tile and the drawn tile joins the hand; otherwise the
            // drawn tile itself is the fourth.
            if (l >= 0 && l < this.tehai.tehai_max) {
                this.tehai.minkan_hai[3][this.tehai.mkas] = this.tehai.tehai[l];
                this.tehai.delete_hai(l);
                if (tsumohai >= 0)
                    this.tehai.add_hai(tsumohai);
            } else {
                this.tehai.minkan_hai[3][this.tehai.mkas] = tsumohai;
            }
            for (int k = 0; k < 3; k++)
                this.tehai.minkan_hai[k][this.tehai.mkas] = this.tehai.minkou_hai[k][pon_no];

            tsumohai = -1;
            int n;
            for (n = 0; n < this.tehai.nakis; n++)
                if (this.tehai.naki_jun[n] == pon_no)
                    break;

            // Finds the pon's own entry by its bare index and turns it into an open-kan entry, so
            // the call order is kept.
            if (n < this.tehai.nakis)
                this.tehai.naki_jun[n] = (byte) (48 | this.tehai.mkas);
            this.tehai.minkan_source[this.tehai.mkas] = this.tehai.minkou_source[pon_no];
            this.tehai.minkan[this.tehai.mkas++] = hai;
            // Later pons move down one slot. Their naki_jun entries are renumbered in call order,
            // and n resumes where the last match was found. Example: with pons 0, 1 and 2 and a
            // kan on pon 0, pon 1 becomes 0, pon 2 becomes 1, and mkos goes from 3 to 2.
            n = 0;
            for (int m = pon_no + 1; m < this.tehai.mkos; m++) {
                this.tehai.minkou[m - 1] = this.tehai.minkou[m];
                this.tehai.minkou_source[m - 1] = this.tehai.minkou_source[m];
                for (int k = 0; k < 3; k++)
                    this.tehai.minkou_hai[k][m - 1] = this.tehai.minkou_hai[k][m];

                for (; n < this.tehai.nakis; n++)
                    if (this.tehai.naki_jun[n] == m) {
                        this.tehai.naki_jun[n++] = (byte) (m - 1);
                        break;
                    }

            }

            this.tehai.mkos--;
            iface_instance.put_mintsu(this);
            // G_RUNNING cleared means the game stopped during the interface call;
            // each such check returns at once.
            if ((app_instance.game_condition & MJ_App.G_RUNNING) == 0)
                return 0;
            iface_instance.puttehai(this, IsLocalPlayer());
            if ((app_instance.game_condition & MJ_App.G_RUNNING) == 0)
                return 0;
            if (app_instance.server_flag)
                app_instance.Synchronize(false);
            if ((app_instance.game_condition & MJ_App.G_RUNNING) == 0)
                return 0;
            // Other players may win on this tile; the plain kind marks an added kan here, whereas
            // the concealed branch passes 256|j.
            int chankan_result = app_instance.ask_chankan(j, player_no);
            if (chankan_result != 0)
                return chankan_result;
            // Returns before any indicator or replacement draw; sutehai turns -2 into its own -1.
            if (ba_instance.doras > 4)
                return -2;
            iface_instance.put_dora(ba_instance, ba_instance.doras);
            if ((app_instance.game_condition & MJ_App.G_RUNNING) == 0)
                return 0;
            ba_instance.inc_dora();
            rinshan();
        } else {
            app_instance.log.WritePlayerAction(this,
                    "<\u6697\u69D3:", false);
            app_instance.log.WriteHai(j);
            app_instance.log.Write(">\n");
            // Removes four hand copies, or three when the drawn tile is this kind; each delete
            // shifts the next copy into index l. Example: with the drawn tile of kind j the loop
            // runs n = 0..2, and tsumohai becomes ankan_hai[3].
            for (int n = 0; n < 4 - (j != (tsumohai & 0x3f) ? 0 : 1); n++) {
                this.tehai.ankan_hai[n][this.tehai.akas] = this.tehai.tehai[l];
                this.tehai.delete_hai(l);
            }

            this.tehai.naki_jun[this.tehai.nakis++] = (byte) (32 | this.tehai.akas);
            this.tehai.ankan[this.tehai.akas] = j;
            if (tsumohai >= 0) {
                if ((tsumohai & 0x3f) != j)
                    this.tehai.add_hai(tsumohai);
                else
                    this.tehai.ankan_hai[3][this.tehai.akas] = tsumohai;
                tsumohai = -1;
            }
            this.tehai.akas++;
            iface_instance.put_mintsu(this);
            if ((app_instance.game_condition & MJ_App.G_RUNNING) == 0)
                return 0;
            iface_instance.puttehai(this, IsLocalPlayer());
            if ((app_instance.game_condition & MJ_App.G_RUNNING) == 0)
                return 0;
            if (app_instance.server_flag)
                app_instance.Synchronize(false);
            if ((app_instance.game_condition & MJ_App.G_RUNNING) == 0)
                return 0;
            int chankan_result = app_instance.ask_chankan(256 | j, player_no);
            if (chankan_result != 0)
                return chankan_result;
            if (ba_instance.doras > 4)
                return -2;
            iface_instance.put_dora(ba_instance, ba_instance.doras);
            if ((app_instance.game_condition & MJ_App.G_RUNNING) == 0)
                return 0;
            ba_instance.inc_dora();
            rinshan();
        }
        app_instance.naki_shori();
        int oldMachi[] = new int[34];
        // Old waits are kept only during reach, where a change in them is what matters.
        if (reach_flag != 0)
            for (int i = 0; i < 34; i++)
                oldMachi[i] = machi[i];

        set_machi();
        if (reach_flag != 0) {
            int s;
            // stops at the first kind that is a wait in one array but not the other; s below 34
            // means the waits changed.
            for (s = 0; s < 34
                    && (oldMachi[s] == 0 || machi[s] != 0)
                    && (oldMachi[s] != 0 || machi[s] == 0); s++);

            if (s < 34)
                reach_flag = -2;
            else if (app_instance.rule.kan_after_reach == 2) {
                // Same decomposition test as in kanability, now on the kind j of the finished kan.
                for (s = 0; s < tehai.tehai_s_max; s++) {
                    if (tehai.tehai_s_tenpai_form_flag[s] == 0)
                        continue;
                    int b;
                    for (b = 0; b < tehai.tehai_s[s].ass; b++) {
                        int start = tehai.tehai_s[s].anshun[b];
                        if (j >= start && j < start + 3)
                            break;
                    }

                    if (b < tehai.tehai_s[s].ass)
                        break;
                    for (b = 0; b < tehai.tehai_s[s].rps; b++) {
                        int start = tehai.tehai_s[s].ryanpen[b];
                        int rank = start % 9;
                        if (j >= start - (rank > 0 ? 1 : 0)
                                && j < start + 2 + (rank < 7 ? 1 : 0))
                            break;
                    }

                    if (b < tehai.tehai_s[s].rps)
                        break;
                    for (b = 0; b < tehai.tehai_s[s].kcs; b++) {
                        int start = tehai.tehai_s[s].kanchan[b];
                        if (j >= start && j < start + 3)
                            break;
                    }

                    if (b < tehai.tehai_s[s].kcs)
                        break;
                }

                if (s < tehai.tehai_s_max)
                    reach_flag = -2;
            }
        }
        iface_instance.puttehai(this, IsLocalPlayer());
        // After either kind of kan all four copies are visible, so the count is set rather than
        // added.
        ba_instance.visible_hais[j] = 4;
        return -1;
    }

    public int sutehai() {
        // Returns 0 after a normal discard, a restart or a stop, 1 after a discard with reach, and
        // 2 for a win on the draw. It returns -1 when a kan would need a fifth indicator and -2
        // when kyushukyuhai_check passes. A chankan result comes back as a sel with bit 0x400, and
        // 65536 or 65537 are returned unchanged.
        int sel = 0;
        int from[] = new int[1];
        int group[] = new int[1];
        int len[] = new int[1];
        byte buf[] = new byte[4096];
        ByteArrayOutputStream outBytes = new ByteArrayOutputStream();
        DataOutputStreamLE outData = new DataOutputStreamLE(outBytes);
        // anpai2 lasts only from one own turn to the next, which limits how long agarable refuses
        // on it.
        for (int i = 0; i < 34; i++)
            anpai2[i] = 0;

        // The server marks every peer as checked before the turn; later it clears the flag for
        // each peer it sends the choice to, and WaitNewPlayer waits on those.
        if (app_instance.server_flag && !app_instance.netKyokuLogRepeatFlag)
            for (int j = 0; j < app_instance.netIF.maxPlayers; j++)
                app_instance.sync_check[j] = true;

        do {
            if (app_instance.server_flag && !app_instance.netKyokuLogRepeatFlag) {
                app_instance.Synchronize(false);
                if (IsRemote()) {
                    // NETMSG_SYNC tells the remote seat it may choose.
                    buf[0] = MJ_App.NETMSG_SYNC;
                    app_instance.netIF.Send(((MJP_Remote) this).netID, buf, 1);
                }
            }
            app_instance.sync_msgs = 0;
            iface_instance.put_under_shadow(this, true);
            iface_instance.put_under_shadow(this, false);
            // In replay the choice comes from the round log instead of the player; a failed read
            // leaves sel at its previous value, which is 0 on the first pass.
            if (app_instance.netKyokuLogRepeatFlag) {
                DataInputStreamLE logIn = new DataInputStreamLE(app_instance.netKyokuLogInput);
                try {
                    sel = logIn.readInt();
                } catch (Exception e) {
                }
            } else {
                if (tsumohai >= 0) {
                    // AGARI_SEL_TSUMO and the drawn tile are set only while sutehai_sub runs.
                    agari_sel_state = AGARI_SEL_TSUMO;
                    agari_sel_hai = tsumohai;
                }
                sel = sutehai_sub();
                agari_sel_state = 0;
                if ((app_instance.game_condition & MJ_App.G_RUNNING) == 0)
                    break;
                if (app_instance.restart_kyoku_flag)
                    return 0;
                if (sel == 65536 || sel == 65537)
                    return sel;
                // a client waits for NETMSG_SYNC from the server; NETMSG_WAITNEWPLAYER runs
                // Synchronize and WaitFor4Players while keeping sync_msgs.
                if (app_instance.client_flag && !IsRemote()
                        && app_instance.sync_msgs == 0) {
                    // wait for the server's go-ahead message
                    for (;;) {
                        if (app_instance.netMessageCount == 0) {
                            iface_instance.PickMessage();
                            if ((app_instance.game_condition & MJ_App.G_RUNNING) != 0)
                                continue;
                        }
                        if ((app_instance.game_condition & MJ_App.G_RUNNING) == 0)
                            break;
                        len[0] = 4096;
                        if (!app_instance.GetNetMessage(from, group, buf, len) || from[0] < 0)
                            continue;
                        if (buf[0] == MJ_App.NETMSG_SYNC)
                            break;
                        if (buf[0] == MJ_App.NETMSG_WAITNEWPLAYER) {
                            app_instance.Synchronize();
                            int k = app_instance.sync_msgs;
                            app_instance.WaitFor4Players(4);
                            if ((app_instance.game_condition & MJ_App.G_RUNNING) == 0)
                                break;
                            app_instance.sync_msgs = k;
                        }
                    }
                }
            }
            if ((app_instance.game_condition & MJ_App.G_RUNNING) == 0)
                return 0;
            // A client's own choice goes to the server only. The server sends it to every active
            // peer in its group from index 1 up, except the remote seat that made the choice, and
            // clears that peer's sync_check. Each message is NETMSG_SUTEHAI followed by the choice
            // as a little-endian int.
            if (app_instance.server_flag || app_instance.client_flag)
                if (!IsRemote() && app_instance.client_flag) {
                    if (!app_instance.netKyokuLogRepeatFlag) {
                        outBytes.reset();
                        try {
                            // NETMSG_SUTEHAI followed by the choice as a little-endian int.
                            outBytes.write(MJ_App.NETMSG_SUTEHAI);
                            outData.writeInt(sel);
                            app_instance.netIF.Send(
                                    app_instance.server_netid,
                                    outBytes.toByteArray(),
                                    outBytes.size());
                        } catch (Exception e) {
                        }
                    }
                } else if (app_instance.server_flag
                        && !app_instance.netKyokuLogRepeatFlag) {
                    app_instance.sync_msgs = 0;
                    outBytes.reset();
                    try {
                        outBytes.write(MJ_App.NETMSG_SUTEHAI);
                        outData.writeInt(sel);
                        for (int peer = 1; peer < app_instance.netIF.maxPlayers; peer++)
                            if (app_instance.netIF.playerFlag[peer] != 0
                                    && app_instance.netIF.playerGroup[peer] == app_instance.thisGroupNo
                                    && (!IsRemote() || ((MJP_Remote) this).netID != peer)) {
                                app_instance.netIF.Send(peer,
                                        outBytes
                                                .toByteArray(),
                                        outBytes
                                                .size());
                                app_instance.sync_check[peer] = false;
                            }

                    } catch (Exception e) {
                    }
                }
            // The raw choice is logged before any kan handling, so a replay feeds the same values
            // back into the same branches.
            if (!app_instance.netKyokuLogRepeatFlag) {
                DataOutputStreamLE logOut = new DataOutputStreamLE(app_instance.netKyokuLogOutput);
                try {
                    logOut.writeInt(sel);
                } catch (Exception e) {
                }
            }
            // When the check fails, sel 4096 leaves the loop and 4096 & 0xff = 0 discards hand
            // index 0.
            if (sel == 4096) {
                if (app_instance.server_flag)
                    app_instance.Synchronize(false);
                if (kyushukyuhai_check())
                    return -2;
            } else if ((sel & 0x800) != 0) {
                int kind = sel & 0x3f;
                // Only kinds that kanability offers, without the reach test, are accepted; any
                // other kan request falls back to discarding index 13, which picks the drawn tile
                // whenever tehai_max is 13 or less.
                int kanHais[] = new int[4];
                int kans = kanability(kanHais);
                int n;
                for (n = 0; n < kans && kanHais[n] != kind; n++);
                if (n < kans) {
                    n = ankan(kind);
                    if (n == -2)
                        return -1;
                    // A finished kan returns -1, and -1 << 6 sign-extends. Example: kind 5 gives
                    // 1024 | 5 | 0xFFFFFFC0 = 0xFFFFFFC5, which still has bit 0x800, so the loop
                    // asks again for the turn after the replacement draw. A chankan result leaves
                    // bit 0x400 for the return below.
                    if (n != 0)
                        sel = 1024 | kind | n << 6;
                } else {
                    sel = 13;
                }
            }
        } while ((sel & 0x800) != 0);
        if ((app_instance.game_condition & MJ_App.G_RUNNING) == 0)
            return 0;
        if (sel == 8192) {
            iface_instance.tsumo(this);
            if (app_instance.server_flag)
                app_instance.Synchronize(false);
            return 2;
        }
        if ((sel & 0x400) != 0)
            return sel;
        app_instance.last_kawahai_tsumogiri_flag = false;
        // The low byte drops bit 0x100, which only requests reach.
        int index = sel & 0xff;
        int hai;
        if (index < tehai.tehai_max) {
            hai = tehai.tehai[index];
        } else if (tsumohai >= 0) {
            hai = tsumohai;
            app_instance.last_kawahai_tsumogiri_flag = true;
        } else {
            hai = tehai.tehai[tehai.tehai_max - 1];
        }
        int kind = hai & 0x3f;
        // a barred kind is replaced by the drawn tile if that is allowed, else by the first
        // allowed hand tile; if none is, index ends at tehai_max and the drawn or last tile goes.
        if (app_instance.rule.kuikae == 0 && sute_disable[kind])
            if (tsumohai < 0 || sute_disable[tsumohai & 0x3f]) {
                for (index = 0; index < tehai.tehai_max; index++)
                    if (!sute_disable[tehai.tehai[index] & 0x3f])
                        break;

            } else {
                index = 13;
            }
        // For a hidden non-local player, the interface erases a random hand position instead of
        // the real one.
        int shown = index;
        if (shown < tehai.tehai_max
                && !iface_instance.openmode_flag
                && !IsLocalPlayer())
            shown = rand.nextInt(tehai.tehai_max);
        iface_instance.erase_tehai(this, shown);
        // Discarding a hand tile moves the drawn tile into the hand; with no drawn tile and an
        // index past the end, the last hand tile goes.
        if (index < tehai.tehai_max) {
            hai = tehai.tehai[index];
            tehai.delete_hai(index);
            if (tsumohai >= 0)
                tehai.add_hai(tsumohai);
        } else if (tsumohai >= 0) {
            hai = tsumohai;
        } else {
            hai = tehai.tehai[tehai.tehai_max - 1];
            tehai.delete_hai(tehai.tehai_max - 1);
        }
        kind = hai & 0x3f;
        tsumohai = -1;
        ba_instance.kawa_put(player_no, (byte) hai);
        set_machi();
        // kind % 9 % 8 is 0 only for rank 0 or 8. Example: kind 9 keeps the flag, kind 13 clears
        // it.
        if (kind < 27 && kind % 9 % 8 != 0)
            nagashi_mangan_flag = 0;
        rinshan_flag = false;
        ippatsu_flag = false;
        minkan_flag = 0;
        if (app_instance.rule.kuikae == 0)
            for (int i = 0; i < 34; i++)
                sute_disable[i] = false;

        // The reach request is honored only if reachability still holds after the discard;
        // otherwise the discard stands as a normal one.
        if ((sel & 0x100) != 0 && reachability()) {
            iface_instance.pre_reach(this);
            return 1;
        }

        return 0;
    }

    public boolean kyushukyuhai_check() {
        // Allowed only before this player's first discard, while dbl_reach_flag is set, and with
        // 13 hand tiles plus a drawn tile.
        if (ba_instance.kawa_max[player_no] > 0
                || !ba_instance.dbl_reach_flag
                || tehai.tehai_max < 13
                || tsumohai < 0)
            return false;
        int seen[] = new int[34];
        for (int i = 0; i < 34; i++)
            seen[i] = 0;

        for (int j = 0; j < tehai.tehai_max; j++)
            seen[tehai.tehai[j] & 0x3f] = 1;

        seen[tsumohai & 0x3f] = 1;
        // Counts the distinct kinds present among ranks 0 and 8 of the three suits and all of
        // kinds 27..33, 13 kinds in all. Nine or more distinct kinds pass; duplicates count once.
        int k = seen[0] + seen[8] + seen[9] + seen[17] + seen[18] + seen[26];
        for (int l = 27; l < 34; l++)
            k += seen[l];

        if (k >= 9)
            return true;
        else
            return false;
    }

    public void init_start_hanchan(int plno) {
        player_no = plno;
        // Seat position relative to kijun_plno, wrapped into 0..3. Example: plno 1 with kijun 3
        // gives -2 + 4 = 2.
        basho_no = player_no - app_instance.kijun_plno;
        if (basho_no < 0)
            basho_no += 4;
        score = app_instance.rule.mochiten;
        on_start_hanchan();
    }

    /**
     * Picks uniformly among the indices whose value is above 3, or returns 0 when there is none.
     * Example: {0, 5, 2, 4} gives 1 or 3.
     */
    public int bashogime(int itens[]) {
        int candidates[] = new int[4];
        int j = 0;
        for (int i = 0; i < 4; i++)
            if (itens[i] > 3)
                candidates[j++] = i;

        if (j > 0)
            return candidates[rand.nextInt(j)];
        else
            return 0;
    }

    public void on_start_kyoku() {
        // Clears the shared array for every player at once, and only under kuikae 0.
        if (app_instance.rule.kuikae == 0)
            for (int i = 0; i < 34; i++)
                sute_disable[i] = false;

        else
            return;
    }

    public boolean pao_check(int hai, int how) {
        // A kan (how 1) while already holding three kans, open or concealed, counts as true.
        if (how == 1 && tehai.mkas + tehai.akas == 3)
            return true;
        // Collects the kinds of open pons, open kans and concealed kans in that order. Two of them
        // need all three kinds, these two and the call, above 30. Example: melds 31 and 32 with
        // call 33 gives true. With three or more, only the first three are compared, and they and
        // the call must all lie in 27..30.
        int i = tehai.mkos + tehai.mkas + tehai.akas;
        if (i < 2)
            return false;
        int kous[] = new int[3];
        int j = 0;
        for (int k = 0; k < tehai.mkos; k++)
            kous[j++] = tehai.minkou[k];

        for (int l = 0; l < tehai.mkas; l++)
            kous[j++] = tehai.minkan[l];

        for (int n = 0; n < tehai.akas; n++)
            kous[j++] = tehai.ankan[n];

        if (i == 2) {
            if (kous[0] > 30 && kous[1] > 30 && hai > 30)
                return true;
            else
                return false;
        }
        if (kous[0] > 26 && kous[0] < 31 && kous[1] > 26 && kous[1] < 31
                && kous[2] > 26 && kous[2] < 31 && hai > 26 && hai < 31)
            return true;
        else
            return false;
    }

    /**
     * Gives this player's view: the table's visible count plus its own hand and drawn tile.
     */
    public void set_visible_hais() {
        for (int i = 0; i < 34; i++)
            visible_hais[i] = ba_instance.visible_hais[i];

        for (int j = 0; j < tehai.tehai_max; j++) {
            int k = tehai.tehai[j] & 0x3f;
            visible_hais[k]++;
        }

        if (tsumohai >= 0) {
            int l = tsumohai & 0x3f;
            visible_hais[l]++;
        }
    }

    public boolean agarable(int hai) {
        return agarable(hai, false);
    }

    public boolean agarable(int hai, boolean chankan_flag) {
        if (machi[hai & 0x3f] == 0)
            return false;
        // Any wait kind marked in anpai or anpai2 blocks every win, not just a win on that kind.
        for (int k = 0; k < 34; k++)
            if (machi[k] != 0 && (anpai[k] != 0 || anpai2[k] != 0))
                return false;

        if (reach_flag == -2)
            return false;
        // The final test is a full scoring run; only a positive score allows the win.
        MJ_Calc calc = new MJ_Calc();
        calc.initialize(ba_instance, this, hai);
        calc.chankan_flag = chankan_flag;
        calc.analize();
        if (calc.score <= 0)
            return false;
        else
            return true;
    }

    public int on_action(int action, int plno, int j, int k) {
        // The player's own actions are ignored.
        if (plno == player_no)
            return 0;
        switch (action) {
        case MJPIR_SUTEHAI:
        case MJPIR_REACH:
            agari_sel_state = AGARI_SEL_RON;
            agari_sel_hai = k;
            int l = koe_req(plno);
            agari_sel_state = 0;
            return l;

        case MJPIR_MINKAN:
            // A win on an open kan is offered only when plno equals j and k is a wait.
            if (plno == j && machi[k] != 0) {
                agari_sel_state = AGARI_SEL_CHANKAN;
                agari_sel_hai = k;
                int i1 = chankan_req(k, plno);
                agari_sel_state = 0;
                return i1;
            } else {
                return 0;
            }

        case MJPIR_ANKAN:
            // A concealed kan can be robbed only when k is a wait and mc_kokushi_flag is set on
            // this hand.
            if (machi[k] != 0 && tehai.mc_kokushi_flag) {
                agari_sel_state = AGARI_SEL_CHANKAN;
                agari_sel_hai = k;
                int j1 = chankan_req(k, plno);
                agari_sel_state = 0;
                return j1;
            } else {
                return 0;
            }

        default:
            return 0;
        }
    }

    public void on_start_hanchan() {
    }

    public void on_end_kyoku() {
    }

    public void on_end_hanchan(int i) {
    }

    public void SetPlayerInfoOnAgari(MJ_Calc calc) {
        player_info.agaris++;
        // han_nodora removes YK_DORA from han; yaku_han packs the closed han in the low 4 bits and
        // the open han in the high 4 bits, e.g. 0x21 gives 1 closed, 2 open.
        int han = calc.han - 2;
        int han_nodora = han - calc.yaku[RULE.YK_DORA];
        player_info.agari_hans_doraari += han;
        player_info.agari_hans_doranashi += han_nodora;
        if (player_info.agari_hans_doraari_hi < han)
            player_info.agari_hans_doraari_hi = han;
        if (player_info.agari_hans_doranashi_hi < han_nodora)
            player_info.agari_hans_doranashi_hi = han_nodora;
        if (calc.menzen)
            player_info.agari_menzens++;
        for (int k = 0; k < 46; k++)
            if (calc.yaku[k] > 0)
                if (k == RULE.YK_FANPAI || k == RULE.YK_DORA) {
                    // these yaku count their han per occurrence
                    int per_han = calc.menzen ? app_instance.rule.yaku_han[k] & 0xf
                            : app_instance.rule.yaku_han[k] >> 4;
                    // A per-han value of 0 is skipped, so the division never runs on zero; e.g.
                    // yaku[k] = 2 with per_han 1 adds 2 occurrences.
                    if (per_han != 0)
                        player_info.agari_yakus[k] += calc.yaku[k] / per_han;
                } else {
                    player_info.agari_yakus[k]++;
                }
    }

    public boolean on_hikitsugi() {
        return true;
    }

    /**
     * A null file name leaves player_info untouched. Local players are cast to MJP_User for their
     * lines. After a successful load the stored name replaces this one only when user_id is
     * nonzero, and a failed load creates a new record only when user_id is 0. The method returns
     * true in every case.
     */
    public boolean SetPlayerInfo() {
        String usdFname = getUsdFname();
        if (usdFname != null) {
            if (usdFname != "") {
                String serifus[] = null;
                if (IsLocalPlayer())
                    serifus = ((MJP_User) this).getSerifus();
                if (player_info.Load(usdFname, null, false, serifus)) {
                    if (IsLocalPlayer() && app_instance.dlgChat != null)
                        app_instance.dlgChat.SetSerifus(((MJP_User) this).getSerifus());
                    if (user_id != 0)
                        name = player_info.name;
                } else if (user_id == 0) {
                    player_info.NewPlayer(name);
                }
            } else {
                player_info.NewPlayer(name);
            }
        }
        return true;
    }

    public int naki_moto(int how, int plno) {
        // The call takes plno's last discard; kawa is indexed by discard position first and player
        // second.
        byte hai = ba_instance.kawa[ba_instance.kawa_max[plno] - 1][plno];
        // The low 4 bits select the action: 1 pon, 2 open kan, 5, 6 and 7 chii as bottom, top or
        // middle. 0x10 and 0x40 choose the first copies, e.g. how 0x15 is a pon with first true.
        switch (how & 0xf) {
        case 1:
            pon(hai, plno, (how & 0x10) != 0);
            return MJPIR_PON;

        case 2:
            kan(hai, plno);
            return MJPIR_MINKAN;

        case 5:
            chii(hai, 0, (how & 0x40) != 0);
            return MJPIR_CHII1;

        case 6:
            chii(hai, 1, (how & 0x40) != 0);
            return MJPIR_CHII2;

        case 7:
            chii(hai, 2, (how & 0x40) != 0);
            return MJPIR_CHII3;

        default:
            return 0;
        }
    }

    public void SetNakiPrepare(int naki_prepare) {
        this.naki_prepare = naki_prepare;
        // The low byte picks the interface cue: 0 none, 1 pon, 2 kan, 6 ron, and every other value
        // chii.
        switch (naki_prepare & 0xff) {
        case 0:
            break;

        case 1:
            iface_instance.pon(this);
            break;

        case 2:
            iface_instance.kan(this);
            break;

        case 6:
            iface_instance.ron(this);
            break;

        default:
            iface_instance.chii(this);
            break;
        }
    }

    /**
     * server only; waits until no active peer of this group has sync_check false, and returns the
     * last choice read from a NETMSG_SUTEHAI message, or -512 when nothing is awaited or the game
     * stops.
     */
    public int WaitNewPlayer() {
        if (!app_instance.server_flag)
            return -512;
        if (!app_instance.player_join_set_flag)
            return -512;
        int sel = -512;
        int from[] = new int[1];
        int group[] = new int[1];
        int len[] = new int[1];
        byte buf[] = new byte[4096];
        app_instance.SetNewPlayer(4, false);
        // A peer counts as already checked when it has not joined; join flags are cleared as they
        // are read.
        for (int peer = 0; peer < app_instance.netIF.maxPlayers; peer++) {
            app_instance.sync_check[peer] = app_instance.player_join_flag[peer] == 0;
            app_instance.player_join_flag[peer] = 0;
        }

        if (!app_instance.perfectSyncFlag)
            return -512;
        int peer;
        // Index 0 is never scanned; the loop looks for an active peer of this group that is still
        // unchecked.
        for (peer = 1; peer < app_instance.netIF.maxPlayers; peer++) {
            if (app_instance.netIF.playerFlag[peer] == 0) {
                continue;
            }
            if (app_instance.netIF.playerGroup[peer] != app_instance.thisGroupNo) {
                continue;
            }
            if (app_instance.sync_check[peer]) {
                continue;
            }
            break;
        }

        // nobody to wait for, so sel is still -512.
        if (peer == app_instance.netIF.maxPlayers)
            return sel;
        // Inside this loop the method never changes sync_check; it ends only when a rescan finds
        // no unchecked peer, or when G_RUNNING clears.
        do {
            if (app_instance.netMessageCount != 0) {
                if ((app_instance.game_condition & MJ_App.G_RUNNING) == 0)
                    return -512;
                len[0] = 4096;
                if (!app_instance.GetNetMessage(from, group, buf, len))
                    continue;
                if ((app_instance.game_condition & MJ_App.G_RUNNING) == 0)
                    return -512;
                if (from[0] >= 0) {
                    ByteArrayInputStream inBytes = new ByteArrayInputStream(buf);
                    DataInputStreamLE inData = new DataInputStreamLE(inBytes);
                    // read() consumes the type byte from the stream that inData wraps, so readInt
                    // takes the next four bytes; messages of any other type are consumed and
                    // dropped.
                    if (inBytes.read() == MJ_App.NETMSG_SUTEHAI)
                        try {
                            sel = inData.readInt();
                        } catch (Exception e) {
                        }
                }
                peer = 1;
                do {
                    if (peer >= app_instance.netIF.maxPlayers)
                        break;
                    if (app_instance.netIF.playerFlag[peer] == 0) {
                        peer++;
                        continue;
                    }
                    if (app_instance.netIF.playerGroup[peer] != app_instance.thisGroupNo) {
                        peer++;
                        continue;
                    }
                    if (app_instance.sync_check[peer]) {
                        peer++;
                        continue;
                    }
                    break;
                } while (true);
                if (peer == app_instance.netIF.maxPlayers)
                    return sel;
            } else {
                iface_instance.PickMessage();
                if ((app_instance.game_condition & MJ_App.G_RUNNING) == 0)
                    return -512;
            }
        } while (true);
    }

    /**
     * Same preconditions as kyushukyuhai_check. It scans the sorted 13 tiles with the drawn tile
     * and allows exactly one pair, whether between neighbors or between a hand tile and the drawn
     * tile. Any second pair or triplet fails, as do two suited tiles of one suit one or two apart.
     * It returns true only when the single pair was found.
     */
    public boolean sisanputo_check() {
        if (ba_instance.kawa_max[player_no] > 0
                || !ba_instance.dbl_reach_flag
                || tehai.tehai_max < 13
                || tsumohai < 0)
            return false;
        boolean found = false;
        int next_kind = 0;
        int tsumo_kind = tsumohai & 0x3f;
        for (int k = 0; k < 13; k++) {
            int kind = tehai.tehai[k] & 0x3f;
            // At k = 12, next_kind keeps its value from k = 11, so every neighbor test below is
            // guarded by k < 12.
            if (k < 12)
                next_kind = tehai.tehai[k + 1] & 0x3f;
            if (kind == tsumo_kind) {
                if (found)
                    return false;
                found = true;
            }
            if (k < 12 && kind == next_kind) {
                if (found)
                    return false;
                found = true;
                continue;
            }
            if (kind < 27) {
                int dist = kind <= next_kind ? next_kind - kind : kind - next_kind;
                if (k < 12 && kind / 9 == next_kind / 9 && dist > 0 && dist < 3)
                    return false;
                dist = kind <= tsumo_kind ? tsumo_kind - kind : kind - tsumo_kind;
                if (kind / 9 == tsumo_kind / 9 && dist > 0 && dist < 3)
                    return false;
            }
        }

        return found;
    }

    /**
     * Action codes passed to on_action and returned by naki_moto; each is a distinct bit.
     */
    public static final int MJPIR_SUTEHAI = 256;

    public static final int MJPIR_REACH = 512;

    public static final int MJPIR_KAN = 1024;

    public static final int MJPIR_TSUMO = 2048;

    public static final int MJPIR_NAGASHI = 4096;

    public static final int MJPIR_PON = 8192;

    public static final int MJPIR_CHII1 = 16384;

    public static final int MJPIR_CHII2 = 32768;

    public static final int MJPIR_CHII3 = 65536;

    public static final int MJPIR_MINKAN = 131072;

    public static final int MJPIR_ANKAN = 262144;

    public static final int MJPIR_RON = 524288;

    public static final int MJMIR_ERROR = 0x80000000;

    public static final int MJR_NOTCARED = -1;

    /**
     * Values of agari_sel_state, which is 0 outside the hook calls.
     */
    public static final int AGARI_SEL_TSUMO = 1;

    public static final int AGARI_SEL_RON = 2;

    public static final int AGARI_SEL_CHANKAN = 3;

    /**
     * Static and shared by all players; set by the constructor and by initialize.
     */
    public static MJ_App app_instance;

    protected static MJ_Interface iface_instance;

    protected static MJ_Ba ba_instance;

    public int player_no;

    public int basho_no;

    public int score;

    /**
     * Concealed tiles without the drawn tile, kept sorted by kind; the pair and run tests read
     * neighbors.
     */
    public MJ_Tehai tehai = new MJ_Tehai();

    /**
     * -1 when no tile is held; the full tile value is kept, and its kind is tsumohai & 0x3f.
     */
    public int tsumohai;

    public int tenpai_flag;

    /**
     * Indexed by kind 0..33; nonzero means a wait.
     */
    public int machi[] = new int[34];

    /**
     * Reset each round, while anpai2 is reset at the start of each own turn; agarable reads both.
     */
    public byte anpai[] = new byte[34];

    public byte anpai2[] = new byte[34];

    /**
     * 0 means no reach; -2 is set by ankan when a kan changed the waits or the winning forms.
     */
    public int reach_flag;

    public boolean ippatsu_flag;

    public boolean rinshan_flag;

    public String name;

    public int nagashi_mangan_flag;

    public int minkan_flag;

    public boolean sz_agari_ok;

    public int pao_plno;

    /**
     * Static, so one set of barred kinds is shared by every player; calls set it and, under kuikae
     * 0, the next discard and each round start clear it.
     */
    public static boolean sute_disable[] = new boolean[34];

    public boolean auto_fukidashi_flag;

    public int auto_flag;

    public int user_id;

    public boolean open_state_flag;

    public byte visible_hais[] = new byte[34];

    public boolean player_info_enable;

    public MJ_PlayerInfo player_info;

    /**
     * Compared with kind - 27 in the first-meld test; -1 from the constructor.
     */
    public int cha;

    protected int naki_prepare;

    public int agari_sel_state = 0;

    public int agari_sel_hai;

    public final static String T_USD_DIRECTORY = MJ_App.save_dir_plus + "t_usd";

    public final static String USD_DIRECTORY = MJ_App.save_dir_plus + "usd";

    /**
     * Used by sutehai for the erased position and by bashogime for the pick.
     */
    protected Random rand = new Random();

}
