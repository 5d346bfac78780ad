/*
 * Scores single winning hands with MJ_Calc under the default rules. table() gives each test a
 * fresh app and one user player. win() fills the hand, requires it to be tenpai, and analyzes the
 * winning tile; the tests also check a log line, an orphans wait and a kan query made after reach.
 */
package jp.gr.java_conf.ishihata.maujong;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Yaku, fu and points of MJ_Calc under the default rules. */
class CalcTest
{
	// 1m = 0, 1p = 9, 1s = 18, 東 = 27 ... 白 = 31, 発 = 32, 中 = 33
	MJ_App app;
	MJ_Player p;

	@BeforeEach
	void table()
	{
		app = new MJ_App();
		app.SetRuleDefault(app.rule);
		app.ba.initialize();
		app.ba.hanshiba = 1;
		app.ba.hai_remain = 60;
		p = new MJP_User(app, app.iface);
		p.initialize(app.ba);
		p.init_start_kyoku();
	}

	private MJ_Calc win(int oya, int[] hand, int hai, boolean tsumo)
	{
		p.player_no = 1;
		app.ba.oya = oya;
		// cha counts seats from the dealer: player 1 with oya 1 gives (1-1+4)%4 = 0, the dealer;
		// with oya 0 it gives 1.
		p.cha = (p.player_no - oya + 4) % 4;
		for(int h : hand)
			p.tehai.add_hai(h);
		p.set_machi();
		assertEquals(1, p.tenpai_flag);
		// A drawn tile marks a tsumo; -1 stands for a ron.
		p.tsumohai = tsumo ? hai : -1;
		MJ_Calc calc = new MJ_Calc();
		calc.initialize(app.ba, p, hai);
		calc.analize();
		return calc;
	}

	@Test
	void reachTsumoPinfuNonDealer()
	{
		p.reach_flag = 1;
		// 2m3m waits on 1m or 4m, with 456p, 678s, 234s and a 9m pair; the drawn 4m completes it.
		MJ_Calc c = win(0, new int[] {1, 2, 12, 13, 14, 23, 24, 25, 19, 20, 21, 17, 17}, 3, true);
		assertEquals(1, c.yaku[RULE.YK_REACH]);
		assertEquals(1, c.yaku[RULE.YK_TSUMO]);
		assertEquals(1, c.yaku[RULE.YK_PINFU]);
		assertEquals(20, c.fu);
		assertEquals(3, c.han - 2);
		assertEquals(2600, c.score);
	}

	@Test
	void theLogGivesAWinTheHanOfItsYaku() throws Exception
	{
		MJ_Calc c = win(0, new int[] {33, 33, 33, 1, 2, 3, 13, 14, 15, 24, 25, 26, 18}, 18, false);
		assertTrue(app.log.Create());
		app.log.WriteAgari(c, p, app.ba);
		app.log.Close();
		// WriteAgari's output is read back from MJLog.txt in the working directory.
		String log = new String(java.nio.file.Files.readAllBytes(java.nio.file.Paths.get("MJLog.txt")));
		assertTrue(log.contains("40符  1飜"), log);
	}

	@Test
	void yakuhaiRonDealer()
	{
		MJ_Calc c = win(1, new int[] {33, 33, 33, 1, 2, 3, 13, 14, 15, 24, 25, 26, 18}, 18, false);
		assertEquals(1, c.yaku[RULE.YK_FANPAI]);
		assertEquals(40, c.fu);
		assertEquals(2000, c.score);
	}

	@Test
	void chiitoitsuRonNonDealer()
	{
		MJ_Calc c = win(0, new int[] {0, 0, 2, 2, 13, 13, 15, 15, 26, 26, 27, 27, 31}, 31, false);
		assertEquals(2, c.yaku[RULE.YK_CHITOI]);
		assertEquals(25, c.fu);
		assertEquals(1600, c.score);
	}

	@Test
	void manganTsumoNonDealer()
	{
		p.reach_flag = 1;
		// 234m twice, 567p, a 6s pair and 3s4s, completed by the drawn 5s.
		MJ_Calc c = win(0, new int[] {1, 2, 3, 1, 2, 3, 13, 14, 15, 23, 23, 20, 21}, 22, true);
		assertEquals(1, c.yaku[RULE.YK_TANYAO]);
		assertEquals(1, c.yaku[RULE.YK_IPEKO]);
		assertEquals(1, c.score_kind);
		assertEquals(8000, c.score);
	}

	@Test
	void daisangenRonDealer()
	{
		// Three 白, three 発, a 中 pair, 234m and a 5p pair; the ron on 中 is a dealer win.
		MJ_Calc c = win(1, new int[] {31, 31, 31, 32, 32, 32, 33, 33, 1, 2, 3, 13, 13}, 33, false);
		assertTrue(c.yaku[RULE.YK_DAISANGEN] > 0);
		assertEquals(5, c.score_kind);
		assertEquals(48000, c.score);
	}

	@Test
	void noYakuIsNoWin()
	{
		// ron on a closed hand with a yakuhai-less honour pair and a kanchan: no yaku
		MJ_Calc c = win(0, new int[] {0, 1, 2, 12, 13, 14, 24, 25, 26, 27, 27, 9, 11}, 10, false);
		assertTrue(c.score <= 0);
		assertEquals(0, c.han);
	}

	@Test
	void theOrphansWaitIgnoresTheSlotOfADiscardedTile()
	{
		for(int h : new int[] {0, 0, 8, 9, 17, 18, 26, 27, 28, 29, 30, 31, 32, 33})
			p.tehai.add_hai(h);
		// Fourteen terminal and honour tiles go in and delete_hai(13) removes one; the remaining
		// thirteen must still wait on 中.
		p.tehai.delete_hai(13);
		p.set_machi();
		assertEquals(1, p.tenpai_flag);
		assertTrue(p.machi[33] != 0);
	}

	@Test
	void askingWhetherAKanKeepsTheReachWaitLeavesTheHandAlone()
	{
		app.rule.kan_after_reach = 1;
		for(int h : new int[] {0, 0, 0, 10, 11, 12, 14, 15, 16, 24, 25, 26, 22})
			p.tehai.add_hai(h);
		p.set_machi();
		p.reach_flag = 1;
		// The drawn 1m is the fourth 1m of a hand waiting on 5s alone, so a concealed kan is
		// offered; tehai_max staying 13 shows the query removed no tiles.
		p.tsumohai = 0;
		int[] kan = new int[4];
		assertEquals(1, p.kanability(kan, true));
		assertEquals(0, kan[0]);
		assertEquals(13, p.tehai.tehai_max);
	}
}
