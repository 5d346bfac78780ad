/*
 * Exercises NetIF, the connection dialogs and network players over loopback. connect() finds a
 * free port, creates the server session with Host in group 0, and connects a client as Guest;
 * close() cleans both up. next() polls a NetIF queue and closed() drives a blocking dialog from
 * another thread. Later tests swap in a seated app to check messages to a new peer, the join
 * button, a remote discard and a client receiving the next wall and dice.
 */
package jp.gr.java_conf.ishihata.maujong;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Dialog;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.net.ServerSocket;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;
import javax.swing.SwingUtilities;

import jp.gr.java_conf.ishihata.common.DataOutputStreamLE;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** A server and a client NetIF on 127.0.0.1, joined as SetSession joins them. */
class NetTest
{
	MJ_App app;
	NetIF server, client;
	Object clientTrigger = new Object();

	@BeforeEach
	void connect() throws Exception
	{
		app = UI.start();
		int port;
		// The port is only found here; the socket is closed again before CreateSession binds it.
		try(ServerSocket s = new ServerSocket(0)) {
			port = s.getLocalPort();
		}
		server = new NetIF();
		assertTrue(server.Initialize(app.iface.mainWnd, 4096, MJ_App.PROTOCOL_ID, app.iface.pick_message_obj, 1));
		assertTrue(server.CreateSession(port, 4));
		assertTrue(server.CreateLocalPlayer("Host"));
		assertTrue(server.CreateGroup(0, "default group", "default group"));
		assertTrue(server.AddPlayerToGroup(0, 0));

		client = new NetIF();
		assertTrue(client.Initialize(null, 4096, MJ_App.PROTOCOL_ID, clientTrigger, 1));
		assertTrue(client.ConnectSession("127.0.0.1", port, null, true));
		assertTrue(client.CreateLocalPlayer("Guest"));
	}

	@AfterEach
	void close()
	{
		client.Cleanup();
		server.Cleanup();
		app.iface.mainWnd.dispose();
	}

	/** The next message of the queue, skipping system notices other than want. */
	private byte[] next(NetIF nif, int want) throws Exception
	{
		int[] from = new int[1], group = new int[1], len = {4096};
		byte[] b = new byte[4096];
		// Polls for up to 5 s, sleeping 20 ms while the queue is empty, then fails.
		for(long end = System.currentTimeMillis() + 5000; System.currentTimeMillis() < end; ) {
			if(nif.getRecvMessages() == 0) {
				Thread.sleep(20);
				continue;
			}
			// Receive leaves the message length in len[0], so it is reset to the buffer size
			// before every call.
			len[0] = 4096;
			assertTrue(nif.Receive(from, group, b, len));
			// A non-negative want accepts a message from any non-negative sender, not only from
			// want; any other want needs an exact match, so other notices are skipped.
			if(from[0] == want || (want >= 0 && from[0] >= 0))
				return java.util.Arrays.copyOf(b, len[0]);
		}
		fail("no message " + want);
		return null;
	}

	@Test
	void playersJoinAGroupAndExchangeMessagesBothWaysAndALostLinkIsReported() throws Exception
	{
		assertEquals(1, client.thisPlayerNo);
		assertEquals("Guest", client.playerName[1]);
		assertEquals("Host", client.playerName[0]);
		assertEquals("Guest", server.playerName[1]);

		assertTrue(server.AddPlayerToGroup(1, 0));
		next(client, NetIF.NETIF_ADDPLAYERTOGROUP);
		assertEquals(0, client.GetPlayerGroup(1));
		assertEquals(2, server.GetGroupPlayers(0));

		assertTrue(client.Send(0, new byte[] {14, 1, 2, 3}));
		assertArrayEquals(new byte[] {14, 1, 2, 3}, next(server, 1));
		assertTrue(server.Send(1, new byte[] {9, 8}));
		assertArrayEquals(new byte[] {9, 8}, next(client, 0));

		client.Cleanup();
		next(server, NetIF.NETIF_DELETEPLAYER);
	}

	/** Replaces the started app with one whose seats are filled, as create_mentsu fills them. */
	private void seatPlayers()
	{
		// The old window is disposed before the new app replaces it, so close() only disposes the
		// new one.
		app.iface.mainWnd.dispose();
		app = GameTest.game(MJP_User.class, testai.WinningAI.class);
		assertTrue(app.create_mentsu(app.mentsu));
	}

	private static NetIF join(int port) throws Exception
	{
		NetIF nif = new NetIF();
		assertTrue(nif.Initialize(null, 4096, MJ_App.PROTOCOL_ID, new Object(), 1));
		assertTrue(nif.ConnectSession("127.0.0.1", port, null, true));
		return nif;
	}

	@Test
	void aLaterConnectionThatRegistersFirstGetsItsOwnSlot() throws Exception
	{
		int port = server.listenSocket.getLocalPort();
		NetIF second = join(port), third = join(port);
		// Waits until the server has accepted the third connection into slot 3 before either peer
		// registers.
		while(server.remoteSocket[3] == null)
			UI.sleep(20);
		// The third peer registers first, on its own thread and within 10 s; each peer must still
		// keep its own slot, 3 and 2.
		assertTrue(Executors.newSingleThreadExecutor().submit(() -> third.CreateLocalPlayer("Third")).get(10, TimeUnit.SECONDS));
		assertTrue(second.CreateLocalPlayer("Second"));
		assertEquals(3, third.thisPlayerNo);
		assertEquals(2, second.thisPlayerNo);
		assertEquals("Third", server.playerName[3]);
		second.Cleanup();
		third.Cleanup();
	}

	@Test
	void eachNewPeerGetsTheRulesAfterItsParameters() throws Exception
	{
		NetIF second = join(server.listenSocket.getLocalPort());
		assertTrue(second.CreateLocalPlayer("Second"));
		seatPlayers();
		app.netIF = server;
		// With seats 1 and 2 flagged as joined, SetNewPlayer must leave the second peer a message
		// starting with byte 18, followed by one starting with 4.
		app.player_join_flag = new int[] {0, 1, 1, 0};
		app.player_join_set_flag = true;
		assertTrue(app.SetNewPlayer(1, false));
		assertEquals(18, next(second, 0)[0]);
		assertEquals(4, next(second, 0)[0]);
		second.Cleanup();
	}

	@Test
	void theJoinButtonNamesThePlayerShownInItsSlot() throws Exception
	{
		seatPlayers();
		// The dialog shows slot 2, and clicking 参加 must return that same number.
		app.kijun_plno = 2;
		MJD_Wait4Players wait = new MJD_Wait4Players(app);
		SwingUtilities.invokeAndWait(() -> wait.Create(app.iface.mainWnd));
		SwingUtilities.invokeAndWait(UI.find(UI.showing("プレイヤー待ち"), "参加")::doClick);
		assertEquals(2, wait.getJoinPlayerNo());
		wait.dispose();
	}

	/** Shows a dialog on its own thread and closes it with its window's close box after steps. */
	private static <T> T closed(String title, Callable<T> modal, Runnable steps) throws Exception
	{
		// DoModal blocks until the dialog closes, so it runs on an executor while this thread
		// finds the dialog by its title.
		Future<T> f = Executors.newSingleThreadExecutor().submit(modal);
		while(UI.showing(title) == null)
			UI.sleep(20);
		steps.run();
		Dialog d = UI.showing(title);
		// WINDOW_CLOSING is dispatched on the event thread, as a click on the close box would send
		// it.
		SwingUtilities.invokeLater(() -> d.dispatchEvent(new WindowEvent(d, WindowEvent.WINDOW_CLOSING)));
		return f.get(10, TimeUnit.SECONDS);
	}

	@Test
	void connectionDialogsClosedWithTheirCloseBoxCountAsCancelled() throws Exception
	{
		NetIFDPlayerInfo name = new NetIFDPlayerInfo();
		assertFalse(closed("プレイヤー情報", () -> name.DoModal(null), () -> {
			// Pressing OK first raises an 入力エラー dialog, which is dismissed and waited out before
			// the close box is used.
			SwingUtilities.invokeLater(UI.find(UI.showing("プレイヤー情報"), "OK")::doClick);
			while(UI.showing("入力エラー") == null)
				UI.sleep(20);
			SwingUtilities.invokeLater(UI.find(UI.showing("入力エラー"), "OK")::doClick);
			while(UI.showing("入力エラー") != null)
				UI.sleep(20);
		}));

		MJD_SessionInfo session = new MJD_SessionInfo();
		session.setPort(10000);
		UI.clickLater("OK");
		assertTrue(session.DoModal(null));
		assertFalse(closed("セッション情報", () -> session.DoModal(null), () -> {}));

		// This socket never accepts or answers, so the connection waits in the 接続中 dialog until it
		// is closed.
		try(ServerSocket silent = new ServerSocket(0)) {
			NetIF nif = join(silent.getLocalPort());
			assertFalse(closed("接続中", () -> nif.CreateLocalPlayer("Guest"), () -> {}));
		}
	}

	@Test
	void aRemoteSeatsDiscardIsReadBackAsSent() throws Exception
	{
		app.netIF = server;
		app.server_flag = true;
		app.player_join_set_flag = false;
		MJP_Remote remote = new MJP_Remote(app, app.iface);
		remote.netID = 1;
		remote.auto_flag = 0;

		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		// A leading byte 7, then 0x105 as a little-endian int: 05 01 00 00.
		bytes.write(7);
		new DataOutputStreamLE(bytes).writeInt(0x105);
		assertTrue(client.Send(0, bytes.toByteArray()));
		assertEquals(0x105, remote.sutehai_sub());
	}

	@Test
	void aClientStillShowingTheResultGetsTheNextHandsWallAndDiceAfterTheHostsClosingMessage() throws Exception
	{
		seatPlayers();
		app.auto_ryokai_flag = false;
		app.auto_save_kyoku_flag = false;
		app.netIF = client;
		app.client_flag = true;
		app.server_netid = 0;
		app.sync_check = new boolean[4];

		// the host asks for 了解, acknowledges first and deals the next hand
		byte[] wall = new byte[137];
		// The wall message is a leading 8 and 136 tile bytes; i * 5 % 34 keeps each in 0..33.
		wall[0] = 8;
		for(int i = 1; i <= 136; i++)
			wall[i] = (byte)(i * 5 % 34);
		server.Send(1, new byte[] {1});
		server.Send(1, new byte[] {1});
		server.Send(1, wall);
		// Both dice go in one byte: 2 | 6 << 3 = 50, with 2 in the low three bits and 6 above
		// them.
		server.Send(1, new byte[] {2, (byte)(2 | 6 << 3)});
		// All four messages must be queued before ExeProcess handles them.
		while(client.getRecvMessages() < 4)
			UI.sleep(20);
		app.iface.ExeProcess();

		MJD_Result result = new MJD_Result();
		result.Create(new BufferedImage(100, 50, BufferedImage.TYPE_INT_RGB), false, false);
		UI.clickLater("了解");
		// DoModal blocks until 了解 is clicked, so the dialog and the following seahai run on
		// another thread.
		Future<?> next = Executors.newSingleThreadExecutor().submit(() -> {
			result.DoModal(app);
			app.ba.seahai();
		});
		next.get(10, TimeUnit.SECONDS);
		for(int i = 0; i < 136; i++)
			assertEquals(wall[i + 1], app.ba.yama[i]);
		assertEquals(2, app.ba.sai1);
		assertEquals(6, app.ba.sai2);
	}
}
