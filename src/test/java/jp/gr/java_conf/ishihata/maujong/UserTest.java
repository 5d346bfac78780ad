package jp.gr.java_conf.ishihata.maujong;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Component;
import java.awt.event.MouseEvent;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The player's decisions, asked through MJP_User as the game loop asks them. */
class UserTest
{
	// 1m = 0, 1p = 9, 1s = 18, 東 = 27 ... 中 = 33
	MJ_App app;
	MJP_User user;
	/**
	 * One thread, so decisions run one at a time off the event thread, the way the game loop asks
	 * them.
	 */
	ExecutorService game = Executors.newSingleThreadExecutor();

	@BeforeEach
	void table()
	{
		app = GameTest.game(MJP_User.class, testai.WinningAI.class);
		assertTrue(app.create_mentsu(app.mentsu));
		assertTrue(app.SetSession());
		app.ba.initialize();
		for(int i = 0; i < 4; i++) {
			app.player[i].init_start_hanchan(i);
			app.player[i].init_start_kyoku();
			// Seat i gets wind i, with seat 0 as oya.
			app.player[i].cha = i;
		}
		app.ba.oya = 0;
		app.ba.hanshiba = 1;
		app.ba.hai_remain = 60;
		// Not the first draw, so kyushukyuhai is not offered unless a test sets this flag.
		app.ba.dbl_reach_flag = false;
		app.iface.kyoku_initial();
		user = (MJP_User)app.player[0];
	}

	@AfterEach
	void close()
	{
		game.shutdownNow();
		app.iface.mainWnd.dispose();
	}

	private void hand(MJ_Player p, int tsumo, int... tiles)
	{
		// The hand is emptied first and set_machi recomputes the waits; a tsumo of -1 means no
		// drawn tile.
		p.tehai.initialize();
		for(int h : tiles)
			p.tehai.add_hai(h);
		p.set_machi();
		p.tsumohai = tsumo;
		app.iface.puttehai(p, p.IsLocalPlayer());
	}

	/** Runs a decision on the "game thread" while the test clicks. */
	private <T> Future<T> ask(Callable<T> c)
	{
		Future<T> f = game.submit(c);
		// The 300 ms give the decision time to show its buttons before the test clicks.
		UI.sleep(300);
		return f;
	}

	private Future<Integer> sutehai()
	{
		return ask(() -> user.sutehai_sub());
	}

	/** chankan_req polled as ask_chankan polls it. */
	private Future<Integer> chankan()
	{
		return ask(() -> {
			int r;
			// A negative result means no answer yet; PickMessage takes the click that gives one.
			// Tile 31 is robbed from player 2.
			while((r = user.chankan_req(31, 2)) < 0)
				app.iface.PickMessage();
			return r;
		});
	}

	private <T> T answer(Future<T> f) throws Exception
	{
		// A decision still unanswered after 10 seconds fails the test.
		return f.get(10, TimeUnit.SECONDS);
	}

	private Component view()
	{
		for(Component c : app.iface.mainWnd.getContentPane().getComponents())
			if(c instanceof ImageComponent)
				return c;
		return null;
	}

	/** A click on the table, in its own coordinates. */
	private void click(int x, int y) throws Exception
	{
		Component v = view();
		// Only the press is sent; the table acts on MOUSE_PRESSED.
		SwingUtilities.invokeAndWait(() -> v.dispatchEvent(new MouseEvent(v, MouseEvent.MOUSE_PRESSED,
			System.currentTimeMillis(), 0, x, y, 1, false, MouseEvent.BUTTON1)));
		UI.sleep(100);
	}

	// the own hand at full size: 25 pixels a tile from x 50, the drawn tile 6 pixels apart
	private void clickTile(int i) throws Exception
	{
		// The +12 aims at the middle of a tile: tile 3 gives x 50 + 75 + 12 = 137.
		click(50 + 25 * i + 12, 575);
	}

	private void clickTsumo() throws Exception
	{
		// With 13 tiles, x = 50 + 325 + 6 + 12 = 393.
		click(50 + 25 * user.tehai.tehai_max + 6 + 12, 575);
	}

	/** Clicks the shown button with this text, waiting for it a while; false if none shows. */
	private boolean button(String text) throws Exception
	{
		AbstractButton b = null;
		for(long end = System.currentTimeMillis() + 5000; b == null && System.currentTimeMillis() < end; UI.sleep(50))
			b = UI.find(app.iface.mainWnd, text);
		if(b == null)
			return false;
		SwingUtilities.invokeAndWait(b::doClick);
		UI.sleep(100);
		return true;
	}

	private boolean shown(String text)
	{
		return UI.find(app.iface.mainWnd, text) != null;
	}

	/** Chooses button n of the MJD_Select window (in the order they are shown), or 取り消し with -1. */
	private void select(int n) throws Exception
	{
		// Waits up to 5 seconds for the select window to open.
		for(long end = System.currentTimeMillis() + 5000; app.iface.subWnd == null && System.currentTimeMillis() < end; )
			UI.sleep(50);
		UI.sleep(100);
		assertNotNull(app.iface.subWnd);
		if(n < 0) {
			AbstractButton c = UI.find(app.iface.subWnd, "取り消し");
			SwingUtilities.invokeAndWait(c::doClick);
			return;
		}
		java.util.List<JButton> icons = new java.util.ArrayList<>();
		// Only buttons with icons are choices, collected in the order they are shown.
		collect(app.iface.subWnd.getContentPane(), icons);
		JButton b = icons.get(n);
		SwingUtilities.invokeAndWait(b::doClick);
		UI.sleep(100);
	}

	private void collect(java.awt.Container c, java.util.List<JButton> out)
	{
		for(Component k : c.getComponents()) {
			if(k instanceof JButton && ((JButton)k).getIcon() != null)
				out.add((JButton)k);
			else if(k instanceof java.awt.Container)
				collect((java.awt.Container)k, out);
		}
	}

	@Test
	void discardByClickingAHandTileOrTheDrawnTile() throws Exception
	{
		hand(user, 30, 0, 1, 2, 9, 10, 11, 18, 19, 20, 27, 27, 31, 32);
		Future<Integer> f = sutehai();
		assertFalse(shown("ツモ"));
		// A click off the hand leaves the decision open.
		click(5, 5);
		assertFalse(f.isDone());
		clickTile(3);
		// A discard is answered with the index of the tile in the hand; 13 stands for the drawn
		// tile.
		assertEquals(3, answer(f));

		f = sutehai();
		clickTsumo();
		assertEquals(13, answer(f));
	}

	@Test
	void reachThenDiscardAndUnderReachOnlyTheDrawnTile() throws Exception
	{
		hand(user, 30, 0, 1, 2, 9, 10, 11, 18, 19, 20, 27, 27, 31, 32);
		Future<Integer> f = sutehai();
		assertTrue(button("リーチ"));
		clickTile(12);
		// After リーチ the answer carries 0x100 together with the tile index.
		assertEquals(12 | 0x100, answer(f));

		user.reach_flag = 1;
		// With reachauto off, the user has to click the drawn tile.
		app.reachauto_flag = false;
		f = sutehai();
		assertFalse(shown("リーチ"));
		clickTile(0);
		assertFalse(f.isDone());
		clickTsumo();
		assertEquals(13, answer(f));
	}

	@Test
	void tsumoIsOfferedOnlyWhenTheDrawnTileWins() throws Exception
	{
		// 123m 123p 123s 東東 白白 waits on 東 and 白
		hand(user, 31, 0, 1, 2, 9, 10, 11, 18, 19, 20, 27, 27, 31, 31);
		Future<Integer> f = sutehai();
		assertTrue(button("ツモ"));
		assertEquals(0x2000, answer(f));
	}

	@Test
	void kanChoosesAmongSeveralOrGoesBack() throws Exception
	{
		// Concealed quads of 1m and 1p; select(1) picks 1p, answered as 0x800 | 9.
		hand(user, 33, 0, 0, 0, 0, 9, 9, 9, 9, 18, 19, 20, 27, 28);
		Future<Integer> f = sutehai();
		assertTrue(button("カン"));
		// Cancelling the choice goes back to the discard, still unanswered.
		select(-1);
		UI.sleep(300);
		assertFalse(f.isDone());
		assertTrue(button("カン"));
		select(1);
		assertEquals(0x800 | 9, answer(f));

		// one kan needs no choice
		hand(user, 27, 0, 1, 2, 9, 9, 9, 18, 19, 20, 27, 27, 27, 28);
		f = sutehai();
		assertTrue(button("カン"));
		assertEquals(0x800 | 27, answer(f));
	}

	@Test
	void kyushukyuhaiOnTheFirstDraw() throws Exception
	{
		app.ba.dbl_reach_flag = true;
		// 1m 9m 1p 9p 1s 9s 東 南 西 with a drawn 中: ten kinds of terminals and honours.
		hand(user, 33, 0, 8, 9, 17, 18, 26, 27, 28, 29, 1, 2, 3, 4);
		Future<Integer> f = sutehai();
		assertTrue(button("九種九牌"));
		assertEquals(0x1000, answer(f));

		// A discard already in the river ends the first-draw window.
		app.ba.kawa_max[0] = 1;
		f = sutehai();
		assertFalse(shown("九種九牌"));
		clickTsumo();
		assertEquals(13, answer(f));
	}

	private Future<Integer> discard(int from, int hai)
	{
		app.ba.kawa[0][from] = (byte)hai;
		app.ba.kawa_max[from] = 1;
		// PrepareKoe gives nonzero only when some call can be made.
		assertNotEquals(0, user.PrepareKoe(from));
		return ask(() -> {
			int r;
			while((r = user.koe_req(from)) < 0)
				app.iface.PickMessage();
			// Clears the call buttons before the next discard is offered.
			app.iface.CleanKoe();
			return r;
		});
	}

	@Test
	void callsPonChiiShapesRedFiveRonAndPass() throws Exception
	{
		// 11p 23m 4m5m 赤5m 6m 78s 東東 白: pon 1p, chii on 4m three ways, ron on 白 is no win
		hand(user, -1, 9, 9, 1, 2, 3, 4, 0x44, 5, 24, 25, 27, 27, 31);
		Future<Integer> f = discard(3, 9);
		assertFalse(shown("チー"));
		assertTrue(button("ポン"));
		assertEquals(1, answer(f));

		f = discard(3, 9);
		assertTrue(button("パス"));
		assertEquals(0, answer(f));

		// 4m from the left: 23m+4m, 3m+4m+5m or 4m+5m+6m; the lower row of choices takes the
		// red 5m, the upper row the plain one (shown as 4m-6m plain, 4m-6m, 2m-4m, 3m-5m plain, 3m-5m)
		f = discard(3, 3);
		assertTrue(button("チー"));
		select(1);
		assertEquals(5, answer(f));

		f = discard(3, 3);
		assertTrue(button("チー"));
		select(-1);
		assertFalse(f.isDone());
		assertTrue(button("チー"));
		select(3);
		assertEquals(7 | 0x40, answer(f));

		// 4m from the player opposite cannot be chii'd, so nothing is asked
		app.ba.kawa[0][2] = 3;
		app.ba.kawa_max[2] = 1;
		// Zero means no call is possible, so koe_req is never asked.
		assertEquals(0, user.PrepareKoe(2));

		// 白 completes 東東 白白: ron
		hand(user, -1, 0, 1, 2, 9, 10, 11, 18, 19, 20, 27, 27, 31, 31);
		f = discard(1, 31);
		assertTrue(button("ロン"));
		assertEquals(4, answer(f));
	}

	@Test
	void robbingAKan() throws Exception
	{
		hand(user, -1, 0, 1, 2, 9, 10, 11, 18, 19, 20, 27, 27, 31, 31);
		Future<Integer> f = chankan();
		assertTrue(button("ロン"));
		// chankan_req answers ron with 1, where koe_req answers ron with 4.
		assertEquals(1, answer(f));

		f = chankan();
		assertTrue(button("パス"));
		assertEquals(0, answer(f));
	}

	@Test
	void seatDrawTakesOnlyAFreeTileAndSeatsThePlayersAsDrawn() throws Exception
	{
		// the face-down tiles lie at x 200 + 52 i, y 280
		Future<Integer> f = ask(() -> {
			app.iface.bashogime(true);
			return 0;
		});
		// The third face-down tile, 10 pixels inside its left edge.
		click(200 + 2 * 52 + 10, 290);
		answer(f);
		for(int i = 0; i < 4; i++)
			assertEquals(i, app.player[i].cha);
		assertSame(app.thisPlayer, app.player[app.kijun_plno]);

		int[] cards = {27, 0, 29, 1};
		f = ask(() -> user.bashogime(cards));
		// A click on tile 1 is not taken; the click on tile 2 is, and its index is the answer.
		click(200 + 52 + 10, 290);
		assertFalse(f.isDone());
		click(200 + 104 + 10, 290);
		assertEquals(2, answer(f));
	}

	@Test
	void theTimeLimitDiscardsTheDrawnTileAndPasses() throws Exception
	{
		// Nothing is clicked: after 3 the drawn tile is discarded and the call is passed.
		app.limit_time = 3;
		hand(user, 30, 0, 1, 2, 9, 10, 11, 18, 19, 20, 27, 27, 31, 32);
		// Submitted directly, with no wait for buttons to show, since nothing is clicked.
		assertEquals(13, answer(game.submit(() -> user.sutehai_sub())));
		hand(user, -1, 9, 9, 1, 2, 3, 4, 0x44, 5, 24, 25, 27, 27, 31);
		assertEquals(0, answer(discard(3, 9)));
	}
}
