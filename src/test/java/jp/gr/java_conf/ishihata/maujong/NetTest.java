package jp.gr.java_conf.ishihata.maujong;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.net.ServerSocket;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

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
		for(long end = System.currentTimeMillis() + 5000; System.currentTimeMillis() < end; ) {
			if(nif.getRecvMessages() == 0) {
				Thread.sleep(20);
				continue;
			}
			len[0] = 4096;
			assertTrue(nif.Receive(from, group, b, len));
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
		bytes.write(7);
		new DataOutputStreamLE(bytes).writeInt(0x105);
		assertTrue(client.Send(0, bytes.toByteArray()));
		assertEquals(0x105, remote.sutehai_sub());
	}

	@Test
	void aClientStillShowingTheResultGetsTheNextHandsWallAndDiceAfterTheHostsClosingMessage() throws Exception
	{
		app.iface.mainWnd.dispose();
		app = GameTest.game(MJP_User.class, testai.WinningAI.class);
		assertTrue(app.create_mentsu(app.mentsu));
		app.auto_ryokai_flag = false;
		app.auto_save_kyoku_flag = false;
		app.netIF = client;
		app.client_flag = true;
		app.server_netid = 0;
		app.sync_check = new boolean[4];

		// the host asks for 了解, acknowledges first and deals the next hand
		byte[] wall = new byte[137];
		wall[0] = 8;
		for(int i = 1; i <= 136; i++)
			wall[i] = (byte)(i * 5 % 34);
		server.Send(1, new byte[] {1});
		server.Send(1, new byte[] {1});
		server.Send(1, wall);
		server.Send(1, new byte[] {2, (byte)(2 | 6 << 3)});
		while(client.getRecvMessages() < 4)
			UI.sleep(20);
		app.iface.ExeProcess();

		MJD_Result result = new MJD_Result();
		result.Create(new BufferedImage(100, 50, BufferedImage.TYPE_INT_RGB), false, false);
		UI.clickLater("了解");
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
