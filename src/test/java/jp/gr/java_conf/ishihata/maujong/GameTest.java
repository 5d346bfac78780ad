/*
 * Runs games through MJ_App with test AI players. game() puts the app in the running state that
 * start_check leaves, with the given classes seated. The tests play a full game, shuffle seats,
 * start with a seat that cannot be built, and charge a bad ron as chonbo. close() disposes the
 * main window after each test.
 */
package jp.gr.java_conf.ishihata.maujong;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

class GameTest
{
	MJ_App app;

	@AfterEach
	void close()
	{
		if(app != null)
			app.iface.mainWnd.dispose();
	}

	/** Starts a game the way start_check leaves it, with these players and no waits. */
	static MJ_App game(Class seat0, Class others)
	{
		MJ_App app = UI.start();
		app.rule = app.rule_local;
		app.mentsu = new Class[] {seat0, others, others, others};
		app.auto_ryokai_flag = true;
		app.speed = 0;
		app.first_flag = true;
		app.game_condition = MJ_App.G_RUNNING;
		return app;
	}

	@Test
	@Timeout(300)
	void fourComputersPlayAHanchanToTheRanking()
	{
		// Files left in the player data directory are deleted before play.
		java.io.File[] usd = new java.io.File(MJ_Player.T_USD_DIRECTORY).listFiles();
		for(int i = 0; usd != null && i < usd.length; i++)
			usd[i].delete();
		app = game(testai.WinningAI.class, testai.WinningAI.class);
		app.Game();
		assertEquals(MJ_App.G_RESTART, app.game_condition);
		int sum = 0;
		for(int i = 0; i < 4; i++) {
			sum += app.player[i].score;
			assertTrue(app.player[i].player_info.play_games > 0);
			assertEquals(i, app.player[i].player_no);
		}
		// Scores only move between players, so they sum to four starting amounts.
		assertEquals(4 * app.rule.mochiten, sum);
		assertTrue(app.ba.kyoku >= 4 || app.rule.buttobi != 0);
		// the four share one record, as players of one class do
		assertTrue(app.player[0].player_info.agaris > 0, "no hand was won");
	}

	@Test
	void autoShuffleSeatsTheListedComputersEvenWhenFewerThanFour()
	{
		app = game(MJP_User.class, testai.WinningAI.class);
		app.ai_list.add(testai.WinningAI.class);
		assertTrue(app.ai_list.size() < 4);
		app.ShuflMentsu(app.mentsu);
		assertEquals(MJP_User.class, app.mentsu[0]);
		for(int i = 1; i < 4; i++)
			assertTrue(app.ai_list.contains(app.mentsu[i]));
	}

	@Test
	void aSeatThatCannotBeMadeLeavesNoPlayersForTheNextStart() throws Exception
	{
		app = game(MJP_User.class, testai.WinningAI.class);
		// Runtime has no public constructor, so seat 2 cannot be created; the queued OK click
		// answers the dialog that hanchan shows.
		app.mentsu[2] = Runtime.class;
		UI.clickLater("OK");
		app.hanchan();
		assertNull(app.player[0]);
	}

	@Test
	void ronWithoutYakuOrOnFuritenIsChargedAsChonbo()
	{
		app = game(testai.WinningAI.class, testai.WinningAI.class);
		assertTrue(app.create_mentsu(app.mentsu));
		app.ba.initialize();
		for(int furiten = 0; furiten < 2; furiten++) {
			for(int i = 0; i < 4; i++) {
				app.player[i].init_start_hanchan(i);
				app.player[i].init_start_kyoku();
			}
			app.ba.oya = 0;
			app.ba.hanshiba = 1;
			app.ba.hai_remain = 60;
			MJ_Player p = app.player[1];
			p.cha = 1;
			// 123m 456p 789s 東東 + 1p3p: a kanchan on 2p, no yaku; or a pinfu on 1p-4p, furiten on 4p
			int[] hand = furiten == 0 ? new int[] {0, 1, 2, 12, 13, 14, 24, 25, 26, 27, 27, 9, 11}
				: new int[] {1, 2, 3, 12, 13, 14, 22, 23, 24, 16, 16, 10, 11};
			for(int h : hand)
				p.tehai.add_hai(h);
			p.set_machi();
			// Marking 4p (12) as already discarded makes the 1p-4p wait furiten.
			if(furiten == 1)
				p.anpai[12] = 1;
			// Seat 2's first discard is the winning tile: 2p (10) in the first pass, 1p (9) in the
			// second.
			app.ba.kawa[0][2] = (byte)(furiten == 0 ? 10 : 9);
			app.ba.kawa_max[2] = 1;
			assertEquals(0, app.ron(1, 2));
			// Seat 1 pays 80, while the dealer, seat 0, gains 40 and seat 3 gains 20.
			assertEquals(270 - 80, p.score);
			assertEquals(270 + 40, app.player[0].score);
			assertEquals(270 + 20, app.player[3].score);
		}
	}
}
