/*
 * Test helpers that start MJ_App without the start dialog and work its Swing windows as a player
 * would. They find showing, enabled buttons and titled dialogs, click from a polling background
 * thread, and choose menu items by action command on the event thread.
 */
package jp.gr.java_conf.ishihata.maujong;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Window;
import java.io.File;
import javax.swing.AbstractButton;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.MenuElement;
import javax.swing.SwingUtilities;

/** Drives the game's windows from tests the way a player clicks them. */
class UI
{
	static void base()
	{
		// Uses the basedir system property, or else the working directory, turned into a file URI
		// for the app's codebase.
		Maujong.codebase_url = new File(System.getProperty("basedir", ".")).getAbsoluteFile().toURI().toString();
	}

	/** A new MJ_App started as Maujong.main starts it, without the start dialog. */
	static MJ_App start()
	{
		base();
		MJ_App app = new MJ_App();
		if(!app.initialize())
			throw new IllegalStateException("initialize failed");
		app.iface.ExeProcess();
		app.iface.PutGameLogo();
		return app;
	}

	/**
	 * Depth-first search. Menu items and hidden or disabled buttons are skipped, and the first
	 * match in component order wins; the result is null if none matches.
	 */
	static AbstractButton find(Container c, String text)
	{
		for(Component k : c.getComponents()) {
			if(k instanceof AbstractButton && !(k instanceof JMenuItem) && text.equals(((AbstractButton)k).getText())
					&& k.isShowing() && k.isEnabled())
				return (AbstractButton)k;
			if(k instanceof Container) {
				AbstractButton b = find((Container)k, text);
				if(b != null)
					return b;
			}
		}
		return null;
	}

	/** Clicks the button with this text in the next showing dialog that has one. */
	static Thread clickLater(String text)
	{
		Thread t = new Thread(() -> {
			long end = System.currentTimeMillis() + 20000;
			while(System.currentTimeMillis() < end) {
				// Polls every 50 ms for up to 20 seconds. On a match the click is queued on the
				// event thread and the thread ends; if time runs out it ends without clicking.
				for(Window w : Window.getWindows()) {
					if(!(w instanceof Dialog) || !w.isShowing())
						continue;
					AbstractButton b = find(w, text);
					if(b != null) {
						SwingUtilities.invokeLater(b::doClick);
						return;
					}
				}
				sleep(50);
			}
		});
		t.setDaemon(true);
		t.start();
		return t;
	}

	static Dialog showing(String title)
	{
		for(Window w : Window.getWindows())
			if(w instanceof Dialog && w.isShowing() && title.equals(((Dialog)w).getTitle()))
				return (Dialog)w;
		return null;
	}

	static JMenuItem menu(MJ_App app, String cmd)
	{
		// Each top-level element is cast to JMenu, so the bar must hold only menus; submenus are
		// searched recursively by action command.
		for(MenuElement m : app.iface.mainWnd.getJMenuBar().getSubElements()) {
			JMenuItem item = item((JMenu)m, cmd);
			if(item != null)
				return item;
		}
		return null;
	}

	private static JMenuItem item(JMenu m, String cmd)
	{
		for(Component c : m.getMenuComponents()) {
			if(c instanceof JMenu) {
				JMenuItem i = item((JMenu)c, cmd);
				if(i != null)
					return i;
			}
			else if(c instanceof JMenuItem && cmd.equals(((JMenuItem)c).getActionCommand()))
				return (JMenuItem)c;
		}
		return null;
	}

	/** Chooses a menu item as a player does, on the event thread. */
	static void choose(MJ_App app, String cmd) throws Exception
	{
		JMenuItem item = menu(app, cmd);
		// invokeAndWait returns only after doClick has finished, including any modal dialog it
		// opens.
		SwingUtilities.invokeAndWait(item::doClick);
	}

	static void sleep(long ms)
	{
		// An interrupt just ends the sleep early.
		try {
			Thread.sleep(ms);
		} catch(InterruptedException e) {}
	}
}
