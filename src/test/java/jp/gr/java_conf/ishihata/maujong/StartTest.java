/*
 * Starts the application as a player would and checks the default seats, the start dialog's
 * cancel, OK and shuffle paths, which AI jars in ais are taken, settings saved to Maujong.cfg and
 * read back, and the rule and about windows. Each test begins without Maujong.cfg, so settings
 * start from their defaults.
 */
package jp.gr.java_conf.ishihata.maujong;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class StartTest
{
	MJ_App app;

	@BeforeEach
	void clean()
	{
		new File("Maujong.cfg").delete();
	}

	@AfterEach
	void close()
	{
		if(app != null && app.iface.mainWnd != null)
			app.iface.mainWnd.dispose();
	}

	@Test
	void startShowsMainWindowAndFindsTheListedAI()
	{
		app = UI.start();
		assertTrue(app.iface.mainWnd.isShowing());
		assertTrue(app.ai_list.contains(jp.gr.java_conf.ishihata.mj_ai.MJ_AI.class));
		assertEquals(MJP_User.class, app.mentsu[0]);
		assertEquals(jp.gr.java_conf.ishihata.mj_ai.MJ_AI.class, app.mentsu[3]);
		assertNotNull(UI.menu(app, "start"));
	}

	@Test
	void startDialogCancelLeavesIdleAndTheMenuOpensItAgain() throws Exception
	{
		app = UI.start();
		// The clicker is armed before start_check, which waits for the dialog's answer; cancelling
		// gives false and leaves game_condition at G_RUNNING.
		UI.clickLater("キャンセル");
		assertFalse(app.start_check());
		assertEquals(MJ_App.G_RUNNING, app.game_condition);

		// The clicker is armed before PickMessage, which is where the menu's request turns into
		// G_RESTART with first_flag set.
		UI.choose(app, "start");
		UI.clickLater("ゲーム開始");
		app.iface.PickMessage();
		assertEquals(MJ_App.G_RESTART, app.game_condition);
		assertTrue(app.first_flag);
	}

	@Test
	void theMembersPanelSkipsAnAIThatCannotBeMadeAndShufflesOneAI() throws Exception
	{
		app = UI.start();
		// Runtime cannot be instantiated as an AI, so the members panel must skip it. With MJ_AI
		// the only usable AI left, shuffling fills seats 1 to 3 with it.
		app.ai_list.add(0, Runtime.class);
		// start_check blocks while its dialog is up, so it runs on its own thread. Meanwhile this
		// thread waits for the dialog and clicks シャッフル on the event thread.
		Thread start = new Thread(app::start_check);
		start.start();
		while(UI.showing("ゲーム開始") == null)
			UI.sleep(50);
		SwingUtilities.invokeAndWait(UI.find(UI.showing("ゲーム開始"), "シャッフル")::doClick);
		UI.clickLater("ゲーム開始");
		start.join(20000);
		assertEquals(MJP_User.class, app.mentsu[0]);
		for(int i = 1; i < 4; i++)
			assertEquals(jp.gr.java_conf.ishihata.mj_ai.MJ_AI.class, app.mentsu[i]);
		assertFalse(app.server_flag);
	}

	@Test
	void aStartDialogShownAgainAndCancelledStartsNothing() throws Exception
	{
		app = UI.start();
		MJD_Start dst = new MJD_Start();
		UI.clickLater("ゲーム開始");
		// The same MJD_Start is shown twice: OK gives true, then cancelling the second showing
		// gives false.
		assertTrue(dst.DoModal(app.iface.mainWnd, app.ai_list, app.mentsu, app.rule_local, false, false));
		UI.clickLater("キャンセル");
		assertFalse(dst.DoModal(app.iface.mainWnd, app.ai_list, app.mentsu, app.rule_local, false, false));
	}

	@Test
	void aiJarsNeedTheManifestEntries() throws Exception
	{
		File ais = new File("ais");
		ais.mkdirs();
		String cls = testai.WinningAI.class.getName().replace('.', '/') + ".class";
		for(String version : new String[] {"3", "1"}) {
			Manifest mf = new Manifest();
			mf.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
			Attributes a = new Attributes();
			a.putValue("AI-Version", version);
			a.putValue("Maujong-AI", "True");
			mf.getEntries().put(cls, a);
			try(JarOutputStream jar = new JarOutputStream(new FileOutputStream(new File(ais, "ai" + version + ".jar")), mf)) {
				jar.putNextEntry(new JarEntry(cls));
				jar.write(Files.readAllBytes(new File(testai.WinningAI.class.getResource("WinningAI.class").toURI()).toPath()));
			}
		}
		try {
			app = UI.start();
			// only the version 3 jar is taken, besides MJ_AI from ai_classes
			assertEquals(2, app.ai_list.size());
			// The class is compared by name, since the one taken from the jar can be defined by a
			// different loader than the test's own.
			assertEquals(testai.WinningAI.class.getName(), ((Class)app.ai_list.get(0)).getName());
		} finally {
			// The jars are removed even on failure so later starts do not find them.
			for(File f : ais.listFiles())
				f.delete();
			ais.delete();
		}
	}

	@Test
	void menuSettingsAreSavedOnCloseAndRestoredAtTheNextStart() throws Exception
	{
		app = UI.start();
		UI.choose(app, "sound");
		UI.choose(app, "reachauto");
		UI.choose(app, "ryokai");
		UI.choose(app, "log");
		UI.choose(app, "speed3");
		assertFalse(app.iface.sound_flag);
		assertTrue(app.auto_ryokai_flag);

		// Closing through WINDOW_CLOSING on the event thread leaves game_condition at 0; end_game
		// then writes Maujong.cfg.
		SwingUtilities.invokeAndWait(() -> app.iface.mainWnd.dispatchEvent(
			new WindowEvent(app.iface.mainWnd, WindowEvent.WINDOW_CLOSING)));
		assertEquals(0, app.game_condition);
		app.iface.end_game();
		assertTrue(new File("Maujong.cfg").exists());

		app = UI.start();
		MJ_App next = app;
		assertFalse(next.iface.sound_flag);
		assertFalse(next.reachauto_flag);
		assertTrue(next.auto_ryokai_flag);
		assertTrue(next.log_flag);
		assertEquals(3, next.speed);
		assertTrue(next.iface.fukidashi_flag);
		assertTrue(UI.menu(next, "speed3").isSelected());
	}

	@Test
	void noConfigIsSavedWhenSaveOnExitIsOff() throws Exception
	{
		app = UI.start();
		// Toggling autosave turns saving on exit off, the default being on, as the
		// close-and-restart test shows.
		UI.choose(app, "autosave");
		app.iface.end_game();
		assertFalse(new File("Maujong.cfg").exists());
	}

	@Test
	void ruleWindowAndAboutOpenAndClose() throws Exception
	{
		app = UI.start();
		UI.choose(app, "rule");
		assertNotNull(UI.showing("ルール"));
		UI.clickLater("閉じる").join();
		UI.sleep(300);
		assertNull(UI.showing("ルール"));

		// The clicker is armed before choosing about, because the about dialog holds UI.choose
		// until OK closes it.
		Thread ok = UI.clickLater("OK");
		UI.choose(app, "about");
		ok.join();
		assertNull(UI.showing("あばうと"));
	}
}
