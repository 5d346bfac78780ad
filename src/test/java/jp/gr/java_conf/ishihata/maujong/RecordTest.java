/*
 * Round-trips game state and checks what comes back: a saved hand with its counters, starting
 * scores, wall bytes and seating, reloaded into a fresh MJ_App; a player statistics file; the text
 * log of a whole hanchan between two WinningAI players; and a seat changed through the 面子変更
 * dialog. The hand and change tests share seated(), which puts the user in seat 2 before the
 * per-hanchan set-up.
 */
package jp.gr.java_conf.ishihata.maujong;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.charset.Charset;
import java.nio.file.Files;
import javax.swing.JComboBox;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/** Hand records, player files, the game log and changing players. */
class RecordTest
{
	MJ_App app;

	@AfterEach
	void close()
	{
		if(app != null)
			app.iface.mainWnd.dispose();
	}

	/** Players created as hanchan() creates them, the user drawn to seat 2. */
	private void seated()
	{
		app = GameTest.game(MJP_User.class, testai.WinningAI.class);
		app.ai_list.add(testai.WinningAI.class);
		assertTrue(app.create_mentsu(app.mentsu));
		assertTrue(app.SetSession());
		MJ_Player user = app.player[0];
		// The swap comes after SetSession has made the players and before init_start_hanchan,
		// which is given each seat's index; kijun_plno then points at the user's new seat.
		app.player[0] = app.player[2];
		app.player[2] = user;
		app.kijun_plno = 2;
		app.ba.initialize();
		for(int i = 0; i < 4; i++)
			app.player[i].init_start_hanchan(i);
	}

	@Test
	void aSavedHandLoadsBackWithItsWallScoresAndPlayers() throws Exception
	{
		seated();
		app.ba.kyoku = 5;
		app.ba.honba = 2;
		app.ba.oya = 1;
		app.score_on_start_kyoku = new int[] {250, 260, 300, 270};
		// The first 136 bytes are tile codes in 0..33 (i = 5 gives 35 % 34 = 1). The last byte
		// holds 3 in its low three bits and 4 above them, 35 in all.
		byte[] wall = new byte[137];
		for(int i = 0; i < 136; i++)
			wall[i] = (byte)(i * 7 % 34);
		wall[136] = (byte)(3 | 4 << 3);
		// Reset first so the log holds exactly these 137 bytes, which the reloaded app must hand
		// back byte for byte.
		app.netKyokuLogOutput.reset();
		app.netKyokuLogOutput.write(wall);
		File f = new File("saved.mjk");
		assertTrue(app.SaveKyoku(f.getPath(), true));
		// Writing to /dev/full fails, so SaveKyoku must report false.
		assertFalse(app.SaveKyoku("/dev/full", true));
		app.iface.mainWnd.dispose();

		app = UI.start();
		app.ai_list.add(testai.WinningAI.class);
		assertTrue(app.LoadKyoku(f.getPath()));
		assertEquals(MJ_App.G_RESTART, app.game_condition);
		assertEquals(5, app.ba.kyoku);
		assertEquals(2, app.ba.honba);
		assertEquals(1, app.ba.oya);
		assertEquals(300, app.player[2].score);
		assertTrue(app.player[2] instanceof MJP_User);
		assertEquals("Winner", app.player[0].name);
		assertEquals(2, app.kijun_plno);
		assertEquals(0, app.player[2].basho_no);
		assertEquals(2, app.player[0].basho_no);
		assertTrue(app.netKyokuLogRepeatFlag);
		byte[] back = new byte[137];
		assertEquals(137, app.netKyokuLogInput.read(back, 0, 137));
		assertArrayEquals(wall, back);
	}

	@Test
	void aPlayerFileLoadsBackWithItsStatistics()
	{
		MJ_PlayerInfo info = new MJ_PlayerInfo();
		info.name = "太郎";
		info.kyokus = 40;
		info.agaris = 9;
		info.ranks[0] = 2;
		info.ranks[3] = 1;
		info.agari_yakus[RULE.YK_REACH] = 4;
		info.end_score_hi = 41000;
		assertTrue(info.Save("taro.usd"));

		MJ_PlayerInfo back = new MJ_PlayerInfo();
		assertTrue(back.Load("taro.usd"));
		assertEquals("太郎", back.name);
		// games played are counted back from the ranks
		assertEquals(3, back.play_games);
		assertEquals(40, back.kyokus);
		assertEquals(9, back.agaris);
		assertEquals(2, back.ranks[0]);
		assertEquals(4, back.agari_yakus[RULE.YK_REACH]);
		assertEquals(41000, back.end_score_hi);
	}

	@Test
	@Timeout(300)
	void theLogOfAHanchanNamesItsSeatsHandsAndRanking() throws Exception
	{
		app = GameTest.game(testai.WinningAI.class, testai.WinningAI.class);
		app.log_flag = true;
		// The old log is cleared first so the checks below see only this game's text, and Close
		// runs before the file is read.
		app.log.Delete();
		app.Game();
		app.log.Close();
		String log = new String(Files.readAllBytes(new File("MJLog.txt").toPath()), Charset.defaultCharset());
		assertTrue(log.contains("ゲーム開始"));
		assertTrue(log.contains("東家 : Winner"));
		assertTrue(log.contains("[東一局]"));
		assertTrue(log.contains("<ゲーム終了>"));
		assertTrue(log.contains("1位 Winner"));
	}

	@Test
	void changingPlayersPutsTheChosenClassInTheSeat() throws Exception
	{
		seated();
		app.iface.SetMenuChangeMentsu(true);
		// UI.choose may not return while the dialog is open, so this clicker starts first. It
		// waits for the dialog, then picks Winner in the second combo box and presses OK, both on
		// the event thread.
		Thread t = new Thread(() -> {
			java.awt.Dialog d;
			while((d = UI.showing("面子変更")) == null)
				UI.sleep(50);
			java.util.List<JComboBox> boxes = new java.util.ArrayList<>();
			collect(d, boxes);
			try {
				// the second row is the seat after the user's: the user's seat is 2, so seat 3
				SwingUtilities.invokeAndWait(() -> boxes.get(1).setSelectedItem("Winner"));
				SwingUtilities.invokeAndWait(() -> UI.find(UI.showing("面子変更"), "OK").doClick());
			} catch(Exception e) {}
		});
		t.setDaemon(true);
		t.start();
		UI.choose(app, "mentsu");
		// The flag is checked only after PickMessage has taken the menu's message and the clicker
		// has finished or ten seconds have passed.
		app.iface.PickMessage();
		t.join(10000);
		assertTrue(app.mentsu_changed_flag);
		MJ_Player before = app.player[3];
		assertTrue(app.ChangeMentsu());
		assertNotSame(before, app.player[3]);
		assertEquals(testai.WinningAI.class, ((MJP_Computer)app.player[3]).ai.getClass());
		assertTrue(app.player[2] instanceof MJP_User);
	}

	/**
	 * The search is depth-first, so the list follows component order; the test relies on index 1
	 * being the second row.
	 */
	private static void collect(java.awt.Container c, java.util.List<JComboBox> out)
	{
		for(java.awt.Component k : c.getComponents()) {
			if(k instanceof JComboBox)
				out.add((JComboBox)k);
			else if(k instanceof java.awt.Container)
				collect((java.awt.Container)k, out);
		}
	}
}
