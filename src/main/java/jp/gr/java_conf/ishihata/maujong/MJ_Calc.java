/*
 * Scores one player's winning mahjong hand. analize picks the hand and whether it is a tsumo,
 * calc_han finds yaku and han, calc_fu finds fu, and calc_score turns both into points. Tiles are
 * integer codes: below 27 are three suits of nine, 27 and up are honors, and bit 0x40 marks a tile
 * counted as an extra dora. calc_han fills the hand-wide yaku once. calc_han_sub then adds
 * per-layout yaku for each concealed layout the winning tile completes, and set_yaku_han weighs
 * the counts by the rule table. Results pass between the steps through fields, so initialize must
 * run first and the steps must run in that order.
 */
package jp.gr.java_conf.ishihata.maujong;

/**
 * 点数計算クラス
 */

public class MJ_Calc {
    MJ_Player	player;		// プレイヤーデータ
    MJ_Ba		ba_instance;	// 場データ
    int 	atarihai;		// 当り牌
    RULE	rule;			// 役点の設定


    /**
     * Indexed by tile code. A nonzero entry is a bitmask whose bit i means the winning tile
     * completes layout te.tehai_s[i].
     */
    int[]	machi;			// 待ち情報
    MJ_Tehai	te;				// 当り手の情報

    // 当り手メイン
    short 	yaku[] = new short[46];	// 役情報
    /**
     * calc_score raises this by 2 in place, so after scoring it no longer equals the yaku total.
     */
    int 	han;			// 翻数 (ドラ込み)
    int 	fu;			// 符数 (七対子は25符)
    
    /**
     * Only analize sets this, when a sakizuke rule refuses the win; score is -1 in that case too.
     */
    int         hanari_status;          // 先付け等で和了できない場合 1

    boolean	menzen;			// 手が面前かどうか
    /**
     * Index into te.tehai_s of the chosen layout, set by calc_han and refined by calc_fu. It stays
     * -1 when no layout scored above zero or none exist.
     */
    int 	tehai_s_no;		// 符数計算ベース面子構成番号
    /**
     * Each entry keeps its fu in the low byte. The higher bits tag the source (wait, pair or set
     * kind) and, for sets and the pair, the tile code. calc_fu always makes entry 0 the base 20.
     */
    int 	fu_shu[] = new int[10];	// 符のタネ
    int 	fu_shu_max;		// 同タネ数
    int 	atama;			// 頭情報

    /**
     * -1 means the hand may not win; otherwise the payment rounded up to a multiple of 100.
     */
    int		score;			// 当り時の点数
    int		score_kind;		// 当り時の点数種類
    /**
     * Base points times 4, or times 6 when this player is the dealer, before rounding.
     */
    int		score_prev;		// 当り時点数仮保存
						

    // 面子構成毎
    int 	han_s[];		// 翻数

    // 細かい条件判定用
    int		chanta_flag;		// 幺九牌の状態 (bit0: 全帯幺九可, bit1: 字牌無し)
    boolean	chankan_flag;		// 搶槓か
    boolean	tsumo_flag;		// 自摸和了か

    public MJ_Calc()
    {
	chankan_flag = false;
	// han_s stays null until analize sizes it to the layout count; calc_han then writes into it.
	han_s = null;
    }

    //
    // 当り手の翻数計算
    // 結果は han と yaku[] に入る
    //
    public void calc_han()
    {
	int	atari_hai;
	short	tmp_yaku[] = new short[46];
	short	yaku_prev[] = new short[46];
	int max_han = 0;
	int	i, j, k;


	// The low six bits are the tile code; the 0x40 marking is dropped here and read again only for
	// red dora.
	atari_hai = atarihai & 0x3f;
        han = 0;
	// -1 means no layout won; calc_fu then returns with the base 20 fu.
	tehai_s_no = -1;
	for(i=0; i<46; i++)
	{
	    yaku[i] = 0;
	    tmp_yaku[i] = 0;
	}

	// 流し満貫
	if(player.nagashi_mangan_flag==2)
	{
	    // rule.yaku_han packs closed-hand han in the low nibble and open-hand han in the high
	    // nibble. Nagashi mangan is scored alone and returns before any other yaku is checked.
	    yaku[RULE.YK_NAGASHIMANGAN] = menzen ? (short)(rule.yaku_han[RULE.YK_NAGASHIMANGAN]&0x0f)
		: (short)(rule.yaku_han[RULE.YK_NAGASHIMANGAN]>>4);
	    han = yaku[RULE.YK_NAGASHIMANGAN];
	    return;
	}

	// 十三不塔
	if(player.sisanputo_check())
	{
	    // This yaku needs no wait, so the machi test below is skipped for it.
	    tmp_yaku[RULE.YK_SISANPUTO]=1;
	}
	else if(machi[atari_hai] == 0)
	{
	    // The tile completes no layout, so han stays 0 and every yaku slot stays cleared.
	    return;
	}


	// 国士無双
	if(machi[atari_hai]!=0 && te.tehai_s_max == 0) 
	{
	    // A wait with no meld layouts is taken as kokushi, which overrides YK_SISANPUTO.
	    tmp_yaku[RULE.YK_KOKUSHI] = 1;
	    tmp_yaku[RULE.YK_SISANPUTO] = 0;
	}

	// 天和/地和/人和
	if(ba_instance.kawa_max[player.player_no]==0 && ba_instance.dbl_reach_flag && tmp_yaku[RULE.YK_SISANPUTO]==0)
	{
	    // Reached only when this player has not discarded yet and dbl_reach_flag is still set; a
	    // tsumo gives tenho to the dealer and chiho to anyone else.
	    if(tsumo_flag)
	    {
		if(ba_instance.oya == player.player_no) tmp_yaku[RULE.YK_TENHO] = 1;
		else				     tmp_yaku[RULE.YK_CHIHO] = 1;
	    }
	    else
	    {
		// When nobody has discarded yet, a ron on the only discard in play (total of 1) is scored
		// as YK_CHIHO rather than YK_RENHO.
		j = ba_instance.kawa_max[0] + ba_instance.kawa_max[1] + ba_instance.kawa_max[2] + ba_instance.kawa_max[3];
		if(j == 1)	tmp_yaku[RULE.YK_CHIHO] = 1;
		else	tmp_yaku[RULE.YK_RENHO] = 1;
	    }
	}
	// 四槓子
	if(te.akas+te.mkas == 4)		tmp_yaku[RULE.YK_SUKANTSU] = 1;
	// 三槓子
	if(te.akas+te.mkas == 3)		tmp_yaku[RULE.YK_SANKANTSU] = 1;

	// 門前清自摸和
	if(menzen && tsumo_flag && tmp_yaku[RULE.YK_SISANPUTO]==0) tmp_yaku[RULE.YK_TSUMO] = 1;
	// 嶺上開花
	if(player.rinshan_flag) tmp_yaku[RULE.YK_RINSHAN] = 1;
	// A rinshan draw with the wall empty scores rinshan only, not haitei.
	if(ba_instance.hai_remain==0 && !player.rinshan_flag)
	{
		    // 海底摸月
		    if(tsumo_flag)		tmp_yaku[RULE.YK_HAITEI]=1;
		    // 河底撈魚
		    else			tmp_yaku[RULE.YK_HOTEI]=1;
	}

	// 立直/ダブル立直/一発
	if(player.reach_flag!=0) 
	{
	    // reach_flag 1 is a normal riichi; any other nonzero value is counted as double riichi.
	    if(player.reach_flag==1) tmp_yaku[RULE.YK_REACH] = 1;
	    else		     tmp_yaku[RULE.YK_DOUBLEREACH] = 1;
	    if(player.ippatsu_flag)	 tmp_yaku[RULE.YK_IPPATSU] = 1;
	}
	// 搶槓
	if(chankan_flag) 		 tmp_yaku[RULE.YK_CHANKAN] = 1;

	// 役牌の明刻
	for(i=0; i<te.mkos; i++)
	{
	    // A dragon or round-wind set (kyoku/4) adds one count and the seat wind (player.cha) adds
	    // another, so a set that is both winds counts twice.
	    k = te.minkou[i];
	    // 三元牌/場風牌
	    if(k>=31 || ((k-27)==(ba_instance.kyoku/4))) tmp_yaku[RULE.YK_FANPAI]++;
	    // 自風牌
	    if(k-27==player.cha)		tmp_yaku[RULE.YK_FANPAI]++;
	}

	// 役牌の明槓
	for(i=0; i<te.mkas; i++)
	{
	    k = te.minkan[i];
	    // 三元牌/場風牌
	    if(k>=31 || ((k-27)==(ba_instance.kyoku/4))) tmp_yaku[RULE.YK_FANPAI]++;
	    // 自風牌
	    if(k-27==player.cha)		tmp_yaku[RULE.YK_FANPAI]++;
	}

	// 役牌の暗槓
	for(i=0; i<te.akas; i++)
	{
	    k = te.ankan[i];
	    // 三元牌/場風牌
	    if(k>=31 || ((k-27)==(ba_instance.kyoku/4))) 
	    {
		tmp_yaku[RULE.YK_FANPAI]++;
	        // sz_agari_ok is set only here and in calc_han_sub and is never cleared in this class;
	        // analize reads it for the sakizuke rule.
	        player.sz_agari_ok = true;
	    }
	    // 自風牌
	    if(k-27==player.cha)		
	    {
		tmp_yaku[RULE.YK_FANPAI]++;
	        player.sz_agari_ok = true;
	    }
	}

	// 緑一色に使える牌
	boolean ryuiso_item_ok[] = {
	    false,false,false,false,false,false,false,false,false,
	    false,false,false,false,false,false,false,false,false,
	    false,true,true,true,false,true,false,true,false,
	    false,false,false,false,false,true,false};

	// suit holds the suit (code/9) of the first suited tile seen; any later suited tile of another
	// suit clears both flush flags.
	int	suit = -1;
	// Each flag starts at 1 and is cleared by any tile that rules its yaku out. The loops below
	// apply the same tests to the loose tiles and to each kind of called or kan set.
	int	tanyao_ok = 1, honitsu_ok = 1, chinitsu_ok = 1, tsuiso_ok = 1, ryuiso_ok = 1;
	int 	hai;

	for(i=0; i<te.tehai_max; i++)
	{
	    hai = te.tehai[i]&0x3f;
	    if(!ryuiso_item_ok[hai]) ryuiso_ok = 0;
	    // Honors rule out tanyao and chinitsu but keep honitsu possible; suited tiles rule out
	    // tsuiso, and rank 0 or 8 (hai%9) rules out tanyao.
	    if(hai>=27)
	    {
		tanyao_ok = chinitsu_ok = 0;
	    }
	    else
	    {
		tsuiso_ok = 0;
		k = hai%9;
		if(k==0 || k==8) tanyao_ok = 0;
		if(suit<0) suit = hai/9;
		if(hai/9 != suit) chinitsu_ok = honitsu_ok = 0;
	    }
	}
	for(i=0; i<te.mkos; i++)
	{
	    hai = te.minkou[i];
	    if(!ryuiso_item_ok[hai]) ryuiso_ok = 0;
	    if(hai>=27)
	    {
		tanyao_ok = chinitsu_ok = 0;
	    }
	    else
	    {
		tsuiso_ok = 0;
		k = hai%9;
		if(k==0 || k==8) tanyao_ok = 0;
		if(suit<0) suit = hai/9;
		if(hai/9 != suit) chinitsu_ok = honitsu_ok = 0;
	    }
	}
	for(i=0; i<te.mkas; i++)
	{
	    hai = te.minkan[i];
	    if(!ryuiso_item_ok[hai]) ryuiso_ok = 0;
	    if(hai>=27)
	    {
		tanyao_ok = chinitsu_ok = 0;
	    }
	    else
	    {
		tsuiso_ok = 0;
		k = hai%9;
		if(k==0 || k==8) tanyao_ok = 0;
		if(suit<0) suit = hai/9;
		if(hai/9 != suit) chinitsu_ok = honitsu_ok = 0;
	    }
	}
	for(i=0; i<te.akas; i++)
	{
	    hai = te.ankan[i];
	    if(!ryuiso_item_ok[hai]) ryuiso_ok = 0;
	    if(hai>=27)
	    {
		tanyao_ok = chinitsu_ok = 0;
	    }
	    else
	    {
		tsuiso_ok = 0;
		k = hai%9;
		if(k==0 || k==8) tanyao_ok = 0;
		if(suit<0) suit = hai/9;
		if(hai/9 != suit) chinitsu_ok = honitsu_ok = 0;
	    }
	}
	for(i=0; i<te.mss; i++)
	{
	    tsuiso_ok = 0;
	    // Sequences are stored by their lowest code, so start rank 0 or 6 means the sequence holds
	    // a 1 or a 9.
	    hai = te.minshun[i];
	    // 緑一色の順子は234索のみ
	    if(hai!=19) ryuiso_ok = 0;
	    k = hai%9;
	    if(k==0 || k==6) tanyao_ok = 0;
	    if(suit<0) suit = hai/9;
	    if(hai/9 != suit) chinitsu_ok = honitsu_ok = 0;
	}

	// 断么九
	k = atari_hai%9;
	if(k!=0 && k!=8 && tanyao_ok!=0) tmp_yaku[RULE.YK_TANYAO]=1;

	// The winning tile is not in te.tehai, so it is tested here. If every other tile was an honor,
	// suit is still -1 and a suited winning tile clears both flushes.
	if(atari_hai>=27)
	{
	    chinitsu_ok = 0;
	}
	else if(atari_hai/9 != suit)
	{
	    chinitsu_ok = honitsu_ok = 0;
	}

	// 字一色
	if(tsuiso_ok!=0 && atari_hai>=27) tmp_yaku[RULE.YK_TSUISO] = 1;

	// 緑一色
	else if(ryuiso_ok!=0 && ryuiso_item_ok[atari_hai]) tmp_yaku[RULE.YK_RYUISO] = 1;

	// 清一色
	else if(chinitsu_ok!=0) tmp_yaku[RULE.YK_CHINITSU] = 1;

	// 混一色
	else if(honitsu_ok!=0) tmp_yaku[RULE.YK_HONITSU] = 1;

	// 九蓮宝燈
	if(chinitsu_ok!=0 && menzen)
	{
	    byte num[] = new byte[9];
	    for(i=0; i<9; i++)	num[i] = 0;
	    // Only the loose tiles count, so a concealed kan leaves too few. Chuuren needs at least
	    // three 1s and three 9s, and at least one of each tile from 2 to 8, including the winning
	    // tile.
	    for(i=0; i<te.tehai_max; i++) num[(te.tehai[i]&0x3f)%9]++;
	    num[atari_hai%9]++;
	    if(num[0]>2 && num[8]>2)
	    {
		for(i=1;i<8;i++) if(num[i]==0) break;
		if(i==8) 
		{
		    tmp_yaku[RULE.YK_CHINITSU] = 0;
		    tmp_yaku[RULE.YK_CHUREN] = 1;
		}
	    }
	}

	// 全帯幺九系の判定 (副露分)
	chanta_flag = 2;

	for(i=0; i<te.mss; i++)
	{
	    k = te.minshun[i] % 9;
	    if(k>0 && k<6) break;
	}
	if(i==te.mss)
	{
	    for(i=0; i<te.mkos; i++)
	    {
		j = te.minkou[i];
		if(j>=27)
		{
		    chanta_flag &= 1;
		}
		else
		{
		    k = j%9;
		    if(k>0 && k<8) break;
		}
	    }
	    if(i==te.mkos)
	    {
		for(i=0; i<te.mkas; i++)
		{
		    j = te.minkan[i];
		    if(j>=27)
		    {
			chanta_flag &= 1;
		    }
		    else
		    {
			k = j%9;
			if(k>0 && k<8) break;
		    }
		}
		if(i==te.mkas)
		{
		    for(i=0; i<te.akas; i++)
		    {
			j = te.ankan[i];
			if(j>=27)
			{
			    chanta_flag &= 1;
			}
			else
			{
			    k = j%9;
			    if(k>0 && k<8) break;
			}
		    }
		    if(i==te.akas)
		    {
			chanta_flag |= 1;
		    }
		}
	    }
	}
	// 字一色時はクリア
	if(tmp_yaku[RULE.YK_TSUISO]>0) chanta_flag = 0;

	// ドラの数
	for(i=0; i<ba_instance.doras; i++)
	{
	    // search_hai counts every copy of the indicated tile across loose tiles, sets and the
	    // winning tile.
	    tmp_yaku[RULE.YK_DORA]+=search_hai(ba_instance.get_dora(i));
	    // Ura dora count only after riichi and with rule.uradora set, and past the first indicator
	    // only when rule.kan_ura is set.
	    if(rule.uradora>0 && (i==0 || rule.kan_ura>0) && player.reach_flag!=0)
		tmp_yaku[RULE.YK_DORA]+=search_hai(ba_instance.get_uradora(i));
	}

	// 赤ドラ
	if(rule.aka5>0)
	{
	    // Each tile carrying the 0x40 mark, winning tile included, adds one dora.
	    for(i=0; i<te.tehai_max; i++)
		if((te.tehai[i]&0x40)!=0) tmp_yaku[RULE.YK_DORA]++;
	    for(i=0; i<te.mkos; i++)
		for(j=0; j<3; j++)
		    if((te.minkou_hai[j][i]&0x40)!=0) tmp_yaku[RULE.YK_DORA]++;
	    for(i=0; i<te.mkas; i++)
		for(j=0; j<4; j++)
		    if((te.minkan_hai[j][i]&0x40)!=0) tmp_yaku[RULE.YK_DORA]++;
	    for(i=0; i<te.akas; i++)
		for(j=0; j<4; j++)
		    if((te.ankan_hai[j][i]&0x40)!=0) tmp_yaku[RULE.YK_DORA]++;
	    for(i=0; i<te.mss; i++)
		for(j=0; j<3; j++)
		    if((te.minshun_hai[j][i]&0x40)!=0) tmp_yaku[RULE.YK_DORA]++;
	    if((atarihai&0x40)!=0) tmp_yaku[RULE.YK_DORA]++;
	}

	
	// 面子構成毎の役計算
	if(te.tehai_s_max>0)
	{
	    // Each layout the tile completes starts from a fresh copy of the hand-wide yaku. A layout
	    // replaces the best only with strictly more han, so the lower index wins a tie.
	    for(i=0; i<te.tehai_s_max; i++)
	    {
		if((machi[atari_hai]&(1<<i))!=0)
		{
		    for(j=0; j<46; j++) yaku_prev[j] = tmp_yaku[j];
		    han_s[i] = calc_han_sub(i, yaku_prev);
		    if(han_s[i] > max_han)
		    {
			tehai_s_no = i;
			max_han = han_s[i];
			for(j=0; j<46; j++) yaku[j] = yaku_prev[j];
		    }
		}
		else
		{
		    han_s[i] = 0;
		}
	    }
	}
	// 面子構成が無い場合
	else
	{
	    // With no layouts (kokushi or the no-wait yaku), the hand-wide yaku are weighed directly.
	    max_han = set_yaku_han(tmp_yaku);
	    for(k=0; k<46; k++) yaku[k] = tmp_yaku[k];
	}
	// 人和: 他の役の合計が倍未満なら人和のみ、そうでなければ人和を外す
	if(yaku[RULE.YK_RENHO]>0)
	{
	    // Example: renho worth 5 with other yaku worth 4 gives a total of 9, which is below 10, so
	    // every slot except 27 is cleared and han is 5. With other yaku worth 6, the total is 11
	    // and renho is dropped, leaving 6.
	    if(max_han<yaku[RULE.YK_RENHO]*2)
	    {
		for(j=0; j<46; j++) 
		    if(j!=27) yaku[j] = 0;
		max_han = yaku[RULE.YK_RENHO];
	    }
	    else
	    {
		max_han -= yaku[RULE.YK_RENHO];
		yaku[RULE.YK_RENHO] = 0;
	    }
	}
	han = max_han;
    }

    //
    // 面子構成 s_no での翻数計算
    // 返り： 翻数（ドラ込み）
    //
    public int calc_han_sub(int s_no, short yaku[])
    {
	int atari_hai = atarihai&0x3f;
	TEHAI tehai = te.tehai_s[s_no];
	// A shanpon won by tsumo makes its completed triplet concealed for sanankou and suankou.
	int	toitsu_flag=(tehai.ts==2&&tsumo_flag) ? 1 : 0;
	int	i, j, k, nk, n;
	int	partial_shun_no = -1;
	int	partial_kou_no = -1;
	int	sorted_shun_no[] = new int[4];
	// Each layout starts from the flag that calc_han left, so one layout's tiles don't change it
	// for the next.
	int	chanta_flag = this.chanta_flag;

	if(tehai.rps>0)
	{
	    // The finished sequence starts at the lower of ryanpen[0] and the winning tile. Example:
	    // partial 3-4 (code 3) won on 2 starts at 2; won on 5 it starts at 3.
	    partial_shun_no = tehai.ryanpen[0] > atari_hai ? atari_hai : tehai.ryanpen[0];
	}
	if(tehai.kcs>0)
	{
	    // kanchan[0] is used directly as the start of the finished sequence.
	    partial_shun_no = tehai.kanchan[0];
	}
	if(tehai.ts==2)
	{
	    partial_kou_no = atari_hai;
	}

	// 七対子
	if(tehai.ts==6)
		yaku[RULE.YK_CHITOI]=1;

	//
	// 大車輪
	//
	if(yaku[RULE.YK_CHITOI]>0 && yaku[RULE.YK_CHINITSU]>0)
	{
	    // Daisharin needs chiitoi within one flush and a first loose tile coded 9 to 11. Each of
	    // the seven consecutive codes from it, except the winning tile, must appear among the six
	    // pairs.
	    k = te.tehai[0]&0x3f;
	    if(k>8 && k<12)
	    {
		for(j=0; j<7; j++)
		{
		    nk = k+j;
		    if(nk==atari_hai) continue;
		    for(i=0; i<6; i++)
			if(tehai.toitsu[i]==nk)  break;
		    if(i==6) break;
		}
		if(j==7)
		{
		    yaku[RULE.YK_DAISHARIN]=1;
		    yaku[RULE.YK_CHITOI]=yaku[RULE.YK_CHINITSU]=0;
		}
	    }

	}

	//
	// 平和
	//
	if((rule.pinzumo>0 || tsumo_flag==false) && tehai.ass==3 && tehai.rps==1)
	{
	    k = tehai.ryanpen[0];
	    // Start ranks 1 to 6 exclude the edge partials, whose only wait is a 3 or a 7. The pair
	    // must be suited, or a wind that is neither the seat wind nor the round wind; dragon pairs
	    // (31 and up) fail both tests.
	    if(k%9>0 && k%9<7)
	    {
		j = tehai.toitsu[0];
		if(j<27 || j<31 && (j-27)!=player.cha && (j-27)!=(ba_instance.kyoku/4))
		    yaku[RULE.YK_PINFU]=1;
	    }
	}

	// 役牌の暗刻
	for(i=0; i<tehai.akos; i++)
	{
	    k = tehai.ankou[i];
	    // 三元牌/場風牌
	    if(k>=31 || ((k-27)==(ba_instance.kyoku/4))) 
	    {
		yaku[RULE.YK_FANPAI]++;
	        player.sz_agari_ok = true;
	    }
	    // 自風牌
	    if(k-27==player.cha)		
	    {
		yaku[RULE.YK_FANPAI]++;
	        player.sz_agari_ok = true;
	    }
	}

	// 役牌の双碰待ち
	if(tehai.ts==2)
	{
	    // The triplet finished by a shanpon win counts for fanpai even on ron.
	    k = partial_kou_no;
	    // 三元牌/場風牌
	    if(k>=31 || ((k-27)==(ba_instance.kyoku/4))) 		yaku[RULE.YK_FANPAI]++;
	    // 自風牌
	    if(k-27==player.cha)		yaku[RULE.YK_FANPAI]++;
	}

	// 順子を並べ替える
	k = 0;
	// Collects the starts of the called sequences, the concealed sequences and the sequence the
	// win finishes (at most four). A selection sort then puts equal starts next to each other.
	for(i=0; i<te.mss; i++) sorted_shun_no[k++] = te.minshun[i];
	for(i=0; i<tehai.ass; i++) sorted_shun_no[k++] = tehai.anshun[i];
	if(partial_shun_no>=0) sorted_shun_no[k++]=partial_shun_no;
	for(i=0; i<k-1; i++)
	{
	    j=i;
	    for(nk=i+1; nk<k; nk++)
		if(sorted_shun_no[j]>sorted_shun_no[nk]) j=nk;
	    if(j>i)
	    {
		nk = sorted_shun_no[j];
		sorted_shun_no[j] = sorted_shun_no[i];
		sorted_shun_no[i] = nk;
	    }
	}
	// 一色三順/一色四順
	if(k>=3 && sorted_shun_no[1] == sorted_shun_no[2])
	{
		if(sorted_shun_no[0]==sorted_shun_no[1])
		{
			if(k==4 && sorted_shun_no[3]==sorted_shun_no[0])
			{
				    yaku[RULE.YK_ISSHOKUYONJUN] = 1;
			}
			else	yaku[RULE.YK_ISSHOKUSANJUN] = 1;
		}
		else
		{
			if(k==4 && sorted_shun_no[3]==sorted_shun_no[2])
			{
				    yaku[RULE.YK_ISSHOKUSANJUN] = 1;
			}
		}
	}

	// 一盃口/二盃口
	if(menzen)
	{
	    // Counts pairs of identical concealed sequences, with the finishing sequence included.
	    // Example: anshun 2,2,15 with the win finishing 15 gives j=2, which scores ryanpeko.
	    j=0;
	    for(i=0; i<tehai.ass; i++)
	    {
		// 同じ順子の続きは数えない
		if(i > 0 && tehai.anshun[i]==tehai.anshun[i-1]) continue;
		if(i < tehai.ass-1 && tehai.anshun[i]==tehai.anshun[i+1])
		{
		    j++;
		    i++;
		}
		// 待ちの塔子で揃う場合
		else if(partial_shun_no==tehai.anshun[i])
		{
		    j++;
		}
	    }
	    // 一盃口
	    if(j==1)	yaku[RULE.YK_IPEKO] = 1;
	    // 二盃口
	    if(j==2)	yaku[RULE.YK_RYANPEKO] = 1;
	}

	// 三暗刻/四暗刻
	int ankou_count = tehai.akos + te.akas + toitsu_flag;
	if(ankou_count==3)	yaku[RULE.YK_SANANKOU] = 1;
	if(ankou_count==4)	yaku[RULE.YK_SUANKOU] = 1;

	// 対々和
	if(tehai.ass+te.mss+tehai.rps+tehai.kcs==0 && tehai.ts<3
		&& yaku[RULE.YK_TSUISO]==0 && yaku[RULE.YK_SUANKOU]==0)
	{
		yaku[RULE.YK_TOITOI]=1;
	}

	// 一気通貫/三色同順
	if(tehai.ass+te.mss+(partial_shun_no>=0?1:0)>2)
	{
	    for(i=0; i<=18; i+=9)
	    {
		// 一気通貫
		if(search_shuntsu(i+0, tehai)>0 && search_shuntsu(i+3, tehai)>0 && search_shuntsu(i+6, tehai)>0)
		{
		    yaku[RULE.YK_ITTSU]=1;
		    break;
		}
	    }
	    // 三色同順(待ちの塔子)
	    i = partial_shun_no;
	    if(i>=0 && i<9 && search_shuntsu(i+9, tehai)>0 && search_shuntsu(i+18, tehai)>0)
		    yaku[RULE.YK_SANSHOKUDOUJUN]=1;
	    // 三色同順(暗順)
	    for(j=0; j<tehai.ass; j++)
	    {
		i = tehai.anshun[j];
		if(i<9 && search_shuntsu(i+9, tehai)>0 && search_shuntsu(i+18, tehai)>0)
		{
		    yaku[RULE.YK_SANSHOKUDOUJUN]=1;
		    break;
		}
	    }
	    // 三色同順(明順)
	    for(j=0; j<te.mss; j++)
	    {
		i = te.minshun[j];
		if(i<9 && search_shuntsu(i+9, tehai)>0 && search_shuntsu(i+18, tehai)>0)
		{
		    yaku[RULE.YK_SANSHOKUDOUJUN]=1;
		    break;
		}
	    }
	}

	// 三色同刻/三連刻/四連刻
	n = tehai.akos + te.mkos + te.akas + te.mkas + (tehai.ts==2 ? 1 : 0);
	if(n>2)
	{
	    i = partial_kou_no;
	    if(i>=0 && i<9 && search_koutsu(i+9, tehai)>0 && search_koutsu(i+18, tehai)>0)
		    yaku[RULE.YK_SANSHOKUDOUKOU]=1;
	    // (i%9)<7 keeps i+2 inside the same suit. Four in a row also needs rank below 6 and
	    // exactly four sets.
	    if(i>=0 && i<27 && (i%9)<7 && search_koutsu(i+1, tehai)>0 && search_koutsu(i+2, tehai)>0)
	    {
		yaku[RULE.YK_SANRENKOU]=1;
		if(n==4 && (i%9)<6 && search_koutsu(i+3, tehai)>0)
		{
		    yaku[RULE.YK_SANRENKOU]=0;
		    yaku[RULE.YK_SURENKOU]=1;
		}
	    }

	    for(j=0; j<tehai.akos; j++)
	    {
		i = tehai.ankou[j];
		if(i<9 && search_koutsu(i+9, tehai)>0 && search_koutsu(i+18, tehai)>0)
		{
		    yaku[RULE.YK_SANSHOKUDOUKOU]=1;
		    break;
		}
		if(i<27 && (i%9)<7 && search_koutsu(i+1, tehai)>0 && search_koutsu(i+2, tehai)>0)
		{
		    yaku[RULE.YK_SANRENKOU]=1;
		    if(n==4 && (i%9)<6 && search_koutsu(i+3, tehai)>0)
		    {
			yaku[RULE.YK_SANRENKOU]=0;
			yaku[RULE.YK_SURENKOU]=1;
		    }
		}
	    }

	    for(j=0; j<te.mkos; j++)
	    {
		i = te.minkou[j];
		if(i<9 && search_koutsu(i+9, tehai)>0 && search_koutsu(i+18, tehai)>0)
		{
		    yaku[RULE.YK_SANSHOKUDOUKOU]=1;
		    break;
		}
		if(i<27 && (i%9)<7 && search_koutsu(i+1, tehai)>0 && search_koutsu(i+2, tehai)>0)
		{
		    yaku[RULE.YK_SANRENKOU]=1;
		    if(n==4 && (i%9)<6 && search_koutsu(i+3, tehai)>0)
		    {
			yaku[RULE.YK_SANRENKOU]=0;
			yaku[RULE.YK_SURENKOU]=1;
		    }
		}
	    }
	    for(j=0; j<te.mkas; j++)
	    {
		i = te.minkan[j];
		if(i<9 && search_koutsu(i+9, tehai)>0 && search_koutsu(i+18, tehai)>0)
		{
		    yaku[RULE.YK_SANSHOKUDOUKOU]=1;
		    break;
		}
		if(i<27 && (i%9)<7 && search_koutsu(i+1, tehai)>0 && search_koutsu(i+2, tehai)>0)
		{
		    yaku[RULE.YK_SANRENKOU]=1;
		    if(n==4 && (i%9)<6 && search_koutsu(i+3, tehai)>0)
		    {
			yaku[RULE.YK_SANRENKOU]=0;
			yaku[RULE.YK_SURENKOU]=1;
		    }
		}
	    }
	    for(j=0; j<te.akas; j++)
	    {
		i = te.ankan[j];
		if(i<9 && search_koutsu(i+9, tehai)>0 && search_koutsu(i+18, tehai)>0)
		{
		    yaku[RULE.YK_SANSHOKUDOUKOU]=1;
		    break;
		}
		if(i<27 && (i%9)<7 && search_koutsu(i+1, tehai)>0 && search_koutsu(i+2, tehai)>0)
		{
		    yaku[RULE.YK_SANRENKOU]=1;
		    if(n==4 && (i%9)<6 && search_koutsu(i+3, tehai)>0)
		    {
			yaku[RULE.YK_SANRENKOU]=0;
			yaku[RULE.YK_SURENKOU]=1;
		    }
		}
	    }
	}

	// 全帯幺九系 (混全帯/純全帯/混老頭/清老頭)
	if((chanta_flag&1)!=0)
	{
	    for(i=0; i<tehai.ass; i++)
	    {
		k = tehai.anshun[i] % 9;
		if(k>0 && k<6) break;
	    }
	    if(i==tehai.ass)
	    {
		for(i=0; i<tehai.akos; i++)
		{
		    j = tehai.ankou[i];
		    if(j>=27)
			{
			    chanta_flag &= 1;
			}
		    else
		    {
			k = j%9;
			if(k>0 && k<8) break;
		    }
		}

		if(i==tehai.akos)
		{
		    // 対子チェック
		    for(i=0; i<tehai.ts; i++)
		    {
			j = tehai.toitsu[i];
			if(j>=27)
			{
			    chanta_flag &= 1;
			    continue;
			}
			k = j%9;
			if(k>0 && k<8) break;
		    }

		    if(i==tehai.ts)
		    {
			// 単騎牌のチェック
			if(tehai.bs>0)
			{
			    j = tehai.bara[0];
			    if(j>=27)
			    {
				chanta_flag &= 1;
			    }
			    else
			    {
				k = j%9;
				// A middle-rank tanki tile clears every flag, so no chanta-type yaku is given.
				if(k>0 && k<8) chanta_flag = 0;
			    }
			}
			if(chanta_flag>0)
			{
			    // 待ちの形も幺九牌を含むこと
			    if(tehai.ts==2 || tehai.bs==1 ||
				(tehai.kcs>0 && (tehai.kanchan[0]%9)%6 == 0) ||
				(tehai.rps>0 && (((atari_hai %9)%8==0) || (tehai.ryanpen[0]%9)%7 == 0)))
	    			{
	    			    // With no sequence, every set is terminals or honors. chanta_flag 1 means
	    			    // honors are present; 3 means none are.
	    			    if(tehai.ass+te.mss+tehai.rps+tehai.kcs==0)
	    			    {
		    			if(chanta_flag==1)
					    // 混老頭
					    yaku[RULE.YK_HONROUTOU] = 1;
				        else
					{
					    // 清老頭 (対々和は外す)
					    yaku[RULE.YK_CHINROUTOU] = 1;
		    			    yaku[RULE.YK_TOITOI] = 0;
					}
	    			    }
	    			    else
	    			    {
		    			if(chanta_flag==1)
					    // 混全帯幺九
					    yaku[RULE.YK_CHANTA] = 1;
				        else
					    // 純全帯幺九
					    yaku[RULE.YK_JUNCHAN] = 1;
	    			    }
			    }
			}
		    }
		}
	    }
	}

	// 大三元
	j = search_koutsu(31, tehai) + search_koutsu(32, tehai)+ search_koutsu(33, tehai);
	// j counts dragon triplets (31 to 33); a shanpon win counts through search_koutsu.
	if(j==3)
		yaku[RULE.YK_DAISANGEN]=1;
	// 小三元
	else if(j==2 && 
		(tehai.bs>0 && atari_hai>=31 ||
		 tehai.ts==1 && tehai.toitsu[0]>=31 ||
		 tehai.ts==2 && atari_hai>=31 && 
		 tehai.toitsu[0]>=31 && tehai.toitsu[1]>=31 ||
		 tehai.ts==2 && atari_hai<31 && 
		 (tehai.toitsu[0]>=31 || tehai.toitsu[1]>=31)))
	    yaku[RULE.YK_SHOUSANGEN]=1;
	// Each wind from 27 to 30 counts once if held as a triplet or as the pair, so both the big and
	// small wind hands reach 4.
	for(i=27, j=0; i<31; i++)
	{
		if(search_koutsu(i,tehai)>0)
		{
		    j++;
		}
		else if(tehai.bs>0 && atari_hai == i || 
		       tehai.ts==1 && tehai.toitsu[0] == i || 
		       tehai.ts==2 && 
		       (tehai.toitsu[0] == i || tehai.toitsu[1] == i))
		{
		    j++;
		}
	}
	if(j==4) 
	{
	    // 四喜和
	    yaku[RULE.YK_SUSHIHO]=1;
	    // 混一色は外す
	    yaku[RULE.YK_HONITSU]=0;
	}

	return(set_yaku_han(yaku));
    }

    //
    //  役毎の翻数を掛けて合計する（ドラ込み）
    //  役満がある場合は役満と通常役の多い方だけを残す
    //
    public int set_yaku_han(short yaku[])
    {
        int han=0;
        boolean yakuman_shori=false;
	int i;

        for(i=0; i<46; i++)
        {
            // Counts become han in place. Example: a fanpai count of 2 with a closed weight of 1
            // becomes 2.
            yaku[i] *= menzen ? (rule.yaku_han[i]&0x0f) : (rule.yaku_han[i]>>4);
            // YK_DORA and YK_IPPATSU never decide a yakuman; any other slot at 13 or more
            // is treated as one.
            if(i!=42 && i!=1 && yaku[i] >= 13)
	    {
		yakuman_shori = true;
	    }
        }
        // The tie goes to the yakuman. Example: a yakuman worth 13 against other yaku worth 5
        // keeps only the 13; against other yaku worth 15, the yakuman is cleared instead.
        if(yakuman_shori)
        {
	    int yaku_yakuman_sum_ = 0,  yaku_others_sum_ = 0;
	    for(i=0; i<46; i++)
	    {
		if(i!=42 && i!=1 && yaku[i] >= 13)
		{
		    yaku_yakuman_sum_ += yaku[i];
		}
		else
		{
		    yaku_others_sum_ += yaku[i];
		}
	    }
	    // ドラと一発だけなら通常役は無いものとする
	    if(yaku_others_sum_ == (yaku[RULE.YK_DORA]+yaku[RULE.YK_IPPATSU])) yaku_others_sum_ = 0;
	    // 役満を採る
	    if(yaku_yakuman_sum_ >= yaku_others_sum_)
	    {
		for(i=0; i<46; i++)
		{
		    if(i==42 || i==1 || yaku[i]<13) 
			yaku[i] = 0;
		}
	    }
	    // 通常役を採る
	    else
	    {
		for(i=0; i<46; i++)
		{
		    if(!(i==42 || i==1) && yaku[i]>=13) 
			yaku[i] = 0;
		}
	    }
        }

        for(i=0; i<46; i++)
        {
	    han += yaku[i];
        }
	return(han);
    }

    //
    //  通常の当り牌の計算
    //
    public void analize()
    {
	    // Scores the player's own hand, as a tsumo when player.tsumohai is set.
	    analize(null);
    }
    /**
     * A hand passed in is always scored as a ron. Results land in han, fu, score and score_kind,
     * with score -1 for a refused win.
     */
    public void analize(MJ_Tehai a_te)
    {
	int 	i;
	int	save_atarihai;
	int	sakizuke_flag = 0;


	hanari_status = 0;

	if(a_te == null)
	{
	    te = player.tehai;
	    // 自摸か
	    tsumo_flag = (player.tsumohai >= 0) || player.nagashi_mangan_flag == 2;
	}
	else
	{
	    te = a_te;
	    tsumo_flag = false;
	}

	han_s = new int[te.tehai_s_max];

	// Concealed kans do not break menzen; any called sequence, triplet or open kan does.
	menzen = te.mss <= 0 && te.mkos <= 0 && te.mkas <= 0;

	// 先付け: ロンの時、他の待ち牌で役が足りなくなるか調べる
	if(!tsumo_flag && rule.sakizuke>0)
	{
	    // Each other wait tile is scored in turn by swapping atarihai. If any of them falls below
	    // hanshiba once dora, ippatsu and the situational yaku are removed, the win is refused.
	    save_atarihai = atarihai;
	    for(i=0; i<34; i++)
	    {
		if(machi[i]!=0 && i!=(save_atarihai&0x3f))
		{
		    atarihai = i;
		    calc_han();
		    if(han-yaku[RULE.YK_DORA]-yaku[RULE.YK_IPPATSU]-yaku[RULE.YK_CHANKAN]- 
		    yaku[RULE.YK_HAITEI]-yaku[RULE.YK_HOTEI]-yaku[RULE.YK_RINSHAN]- 
		    (ba_instance.hanshiba==2 ? yaku[RULE.YK_TSUMO] : 0)<ba_instance.hanshiba)
		    {
			sakizuke_flag = 1;
			break;
		    }
		}
	    }
	    // Restoring atarihai and calling calc_han again is needed, because the trial runs
	    // overwrote han, yaku, han_s and tehai_s_no.
	    atarihai = save_atarihai;
	}

	calc_han();

	// 翻縛りに足りない
	if((han-yaku[RULE.YK_DORA]-yaku[RULE.YK_IPPATSU])<ba_instance.hanshiba ) 
	{
	    score = -1;	// 非和了
	    // A hand whose han comes only from dora and ippatsu reports 0 han.
	    if(han==yaku[RULE.YK_DORA]+yaku[RULE.YK_IPPATSU]) han=0;
	    return;
	}

	if(rule.sakizuke>0)
        {
	    // Under sakizuke the actual tile must also reach hanshiba without situational yaku. When
	    // hanshiba is 2, menzen tsumo is not counted either.
	    if(han-yaku[RULE.YK_DORA]-yaku[RULE.YK_IPPATSU]-yaku[RULE.YK_CHANKAN] -
		yaku[RULE.YK_HAITEI]-yaku[RULE.YK_HOTEI]-yaku[RULE.YK_RINSHAN]-
		(ba_instance.hanshiba==2 ? yaku[RULE.YK_TSUMO] : 0)
	    <ba_instance.hanshiba) 
            {
		hanari_status = 1;
		score = -1;
		return;
	    }
	    // 役牌の暗刻が無く、役牌とドラだけの場合は和了不可
	    if(!player.sz_agari_ok && han==yaku[RULE.YK_FANPAI] + yaku[RULE.YK_DORA]) 
	    {
	        hanari_status = 1;
		score = -1;
		return;
	    }
	}

	// 先付け
	if(sakizuke_flag==1)
	{
	    hanari_status = 1;
	    score = -1;
	    return;
	}

	// calc_fu needs han_s, han and tehai_s_no from calc_han; calc_score then raises han by 2.
	calc_fu();
	calc_score();

    }

    //
    //  面子構成毎の符計算
    //
    public void calc_fu_shu(int tehai_s_no)
    {

	int atari_hai = atarihai&0x3f;
	int i, k, z;
	TEHAI tehai = te.tehai_s[tehai_s_no];

        // 暗刻
        for(i=0; i<tehai.akos; i++)
        {
	    k = tehai.ankou[i];
	    // A concealed triplet is worth 4 fu, or 8 for a terminal or an honor.
	    z = (0x800 | k)<<8;
            // 幺九牌は倍
            fu_shu[fu_shu_max++] = (k<27 && k%9!=0 && k%9!=8) ? z | 4 : z | 8;
        }

        //
        // 待ちの符
        //
	if(tehai.ts==1)
	{
	    // One pair means a sequence wait: edge and closed waits add 2, while a two-sided wait adds
	    // nothing.
	    atama = tehai.toitsu[0];
	    if(tehai.rps!=0)
	    {
		k = tehai.ryanpen[0]%9;
		// 辺張
		if(k==0 || k==7)
		{
		  fu_shu[fu_shu_max++]=0x300|2;
		}
	    }
	    // 嵌張
	    if(tehai.kcs!=0)
	    {
		fu_shu[fu_shu_max++]=0x400|2;
	    }
	} 
	else if(tehai.ts==0)
	{
		// No pair means a tanki wait, and the loose tile becomes the pair.
		atama = tehai.bara[0];
		// 単騎
		fu_shu[fu_shu_max++]=0x500|2;
	}
	else if(tehai.ts==2)
	{
		// In a shanpon, the pair is whichever one the win did not complete.
		if(tehai.toitsu[0]==atari_hai)
			atama = tehai.toitsu[1];
		else
			atama = tehai.toitsu[0];
		i = atari_hai%9;
		// 双碰: ロンは明刻、自摸は暗刻扱い
		int kou_fu = (atari_hai<27 && i!=0 && i!=8)? 2 : 4;
		if(tsumo_flag) kou_fu *= 2;
		fu_shu[fu_shu_max++]=((0x800|(tsumo_flag?0x40:0)|atari_hai)<<8)|kou_fu;
	}

        //
        // 雀頭
        k = (0x900|atama)<<8;
        // A dragon pair gives 2 fu. A wind pair gives 2 for the seat wind plus 2 for the round
        // wind, so a pair that is both gives 4.
        if(atama>=31)		fu_shu[fu_shu_max++]=k|2;
	else if(atama>=27)
	{
	    // 自風・場風
	    i = 0;
	    if(atama-27==player.cha) 	i+=2;
	    if(atama-27==(ba_instance.kyoku/4))	i+=2;
	    if(i!=0)		fu_shu[fu_shu_max++]=k|i;
	}

        // 副露で符が無い場合
        if(menzen==false && fu_shu_max==1)
            fu_shu[fu_shu_max++] = 0x700|10;

    }

    //
    //  符計算
    //

    public void calc_fu()
    {
        int	i, j, base_fu, tehai_s_no_tmp = -1, max_fu=0;
	int fu_shu_max_SAVE;

	fu_shu_max = 0;
	fu_shu[fu_shu_max++] = 20;
	fu = 20;

	// This covers nagashi mangan and YK_SISANPUTO; they keep the base 20 fu. The same
	// applies when no meld layout was chosen (tehai_s_no is -1).
	if(yaku[RULE.YK_NAGASHIMANGAN] > 0 || yaku[RULE.YK_SISANPUTO] > 0) return;


	// With no chosen layout, fu stays at 20.
	if(tehai_s_no<0 || tehai_s_no>=te.tehai_s_max) return;

	// 七対子・大車輪の場合
	if(yaku[RULE.YK_CHITOI]>0 || yaku[RULE.YK_DAISHARIN]>0)
	{
	    // Chiitoi is a fixed 25 fu, returned without rounding.
	    fu_shu[fu_shu_max++]=0x600|5;
	    fu = 25;
	    return;
	}
	// 自摸・門前
	if(tsumo_flag)
	{
	    // 平和・搶槓・嶺上開花は付かない
	    if(yaku[RULE.YK_PINFU]==0 && yaku[RULE.YK_CHANKAN]==0 && !player.rinshan_flag)
	    {
		// A tsumo adds 2 unless pinfu, chankan or rinshan applies.
		fu_shu[fu_shu_max++]=0x200|2;
	    }
	}
	else
	{
	    if(menzen)
		fu_shu[fu_shu_max++]=0x100|10;
        }


	// 副露・暗槓の符
	for(i=0; i<te.mkos; i++)
	{
	    int k = te.minkou[i];
  	    // A called triplet gives 2 fu, doubled for terminals and honors; a called kan gives 8 or
  	    // 16, and a concealed kan 16 or 32.
  	    int z = (0x840 | k);
	    z = z<<8;
            // 明刻（幺九牌は倍）
	    fu_shu[fu_shu_max++] = (k<27 && k%9!=0 && k%9!=8) ? z | 2: z | 4;
	}
	for(i=0; i<te.mkas; i++)
	{
	    int k = te.minkan[i];
	    int z = (0x8c0 | k);
	    z = z<<8;
            // 明槓（幺九牌は倍）
	    fu_shu[fu_shu_max++] = (k<27 && k%9!=0 && k%9!=8) ? z | 8: z | 16;
	}
	for(i=0; i<te.akas; i++)
	{
	    int k = te.ankan[i];
	    int z = (0x880 | k);
	    z = z<<8;
            // 暗槓（幺九牌は倍）
	    fu_shu[fu_shu_max++] = (k<27 && k%9!=0 && k%9!=8) ? z | 16: z | 32;
	}

	// Per-layout entries start at this index and are overwritten for each layout tried.
	fu_shu_max_SAVE = fu_shu_max;


	// 翻数が最大の面子構成のうち、符が最大のものを採る
	base_fu = 0;
	for(i=0; i<fu_shu_max_SAVE; i++) base_fu += (fu_shu[i]&0xff);
	for(j=0; j<te.tehai_s_max; j++)
	{
	    // Among the layouts that reach the final han, the one with the most fu wins; a tie keeps
	    // the earlier layout.
	    if(han_s[j] == han)
	    {
		fu_shu_max = fu_shu_max_SAVE;
		calc_fu_shu(j);
		tehai_s_no_tmp = j;
		fu = base_fu;
		for(i=fu_shu_max_SAVE; i<fu_shu_max; i++) fu += (fu_shu[i]&0xff);
		if(fu > max_fu)
		{
		    max_fu = fu;
		    tehai_s_no = j;
		}
	    }
	}
	// 最後に計算したものと違えば計算し直す
	if(tehai_s_no != tehai_s_no_tmp)
	{
	    fu_shu_max = fu_shu_max_SAVE;
	    calc_fu_shu(tehai_s_no);
	    fu = base_fu;
	    for(i=fu_shu_max_SAVE; i<fu_shu_max; i++) fu += (fu_shu[i]&0xff);
	}

	// Example: a closed ron with a concealed triplet of 5s and a kanchan wait gives 20+10+4+2 =
	// 36, which rounds up to 40.
	fu = ((fu + 9) / 10) * 10;
    }


    //
    //  点数計算をする
    //
    public void calc_score()
    {
        int kyokusu;

	if((han-yaku[RULE.YK_DORA]-yaku[RULE.YK_IPPATSU])<ba_instance.hanshiba ) 
	{
	    score = -1;	// 非和了
	    return;
	}

	// Adding 2 lets the shift below give base points = fu × 2^(han+2).
	han += 2;

        if(han >= 15)
        {
            // 役満(倍数)
            kyokusu = (han-2)/13;
            score = (kyokusu*8000);
            score_kind = 5;
        }
        else if(han >= 13)
        {
            // In original han, 11 or 12 give 6000, 8 to 10 give 4000, and 6 or 7 give 3000.
            score = 6000;
            score_kind = 4;
        }
        else if(han >= 10)
        {
            score = 4000;
            score_kind = 3;
        }
        else if(han >= 8)
        {
            score = 3000;
            score_kind = 2;
        }
        else 
        {
            // Example: 30 fu and 3 han give 30<<5 = 960. 1920 comes from 30 fu with 4 han or 60 fu
            // with 3 han, and it rounds up to 2000 when rule.nananana_mangan is set.
            score = fu << han;
            if(score > 2000 || (score == 1920 && rule.nananana_mangan!=0))
            {
                score = 2000;
                score_kind = 1;
            }
	    else score_kind = 0;
        }

	// Example: 960 for a non-dealer gives 3840, rounded to 3900; for the dealer it gives 5760,
	// rounded to 5800.
	score_prev = score * ((ba_instance.oya == player.player_no)?6:4);

        // 100点単位に切り上げる
        score = ((score_prev + 99) / 100) * 100;

    }

    public void initialize(MJ_Ba a_ba_instance, MJ_Player a_player, int a_atarihai)
    {
	// Must run before analize. It binds the table, the player, the winning tile and the player's
	// wait table, and takes the rule set from the table's app instance.
	ba_instance = a_ba_instance;
	player = a_player;
	atarihai = a_atarihai;
	machi = player.machi;
	rule = ba_instance.app_instance.rule;
    }

    //
    // 順子(暗順+明順+待ちの塔子)があるかチェック
    //
    public int search_shuntsu(int hai, TEHAI tehai)
    {
	int atari_hai = atarihai&0x3f;

	for(int i=0; i<tehai.ass; i++)	
	    if(tehai.anshun[i] == hai) return(1);

	for(int i=0; i<te.mss; i++)
	    if(te.minshun[i] == hai) return(1);

        if(tehai.kcs!=0 && tehai.kanchan[0] == hai) 
	    return(1);

        // The finished two-sided sequence starts at the winning tile minus 2 when that tile is
        // above ryanpen[0], and at the winning tile otherwise, matching partial_shun_no in
        // calc_han_sub.
        if(tehai.rps!=0 && (tehai.ryanpen[0]<atari_hai ? atari_hai-2 : atari_hai) == hai) return(1);

	return(0);
    }

    //
    // 刻子(暗+明)があるかチェック
    //
    public int search_koutsu(int hai, TEHAI tehai)
    {

	for(int i=0; i<tehai.akos; i++)	if(tehai.ankou[i] == hai) return(1);
	for(int i=0; i<te.mkos; i++)	if(te.minkou[i] == hai) return(1);
	for(int i=0; i<te.mkas; i++)	if(te.minkan[i] == hai) return(1);
	for(int i=0; i<te.akas; i++)	if(te.ankan[i] == hai) return(1);
	// A shanpon winning tile counts as a triplet of its own code.
	if(tehai.ts==2&&(atarihai&0x3f)==hai) return(1);

	return(0);
    }

    // 対象牌の数を返す
    public int search_hai(int hai)
    {
	int	k=0;
	int	i,j;

	for(i=0; i<te.tehai_max; i++)
	{
	    if((te.tehai[i]&0x3f)==hai) k++;
	}
	for(i=0; i<te.mkos; i++)
	{
	    if(te.minkou[i]==hai) k+=3;
	}
	for(i=0; i<te.mkas; i++)
	{
	    if(te.minkan[i]==hai) k+=4;
	}
	for(i=0; i<te.akas; i++)
	{
	    if(te.ankan[i]==hai) k+=4;
	}
	for(i=0; i<te.mss; i++)
	{
	    j = te.minshun[i];
	    // An open sequence starting at j counts once if the tile lies in j to j+2.
	    if(j<=hai && j+3>hai) k++;
	}
	
	// The winning tile is outside te.tehai, so it is counted here.
	if((atarihai&0x3f)==hai) k++;
	
	return(k);
    }
}
