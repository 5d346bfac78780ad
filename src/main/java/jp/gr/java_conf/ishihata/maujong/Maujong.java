/*
 * Runs the program: checks the JRE, then builds and initializes MJ_App. It then loops on
 * game_condition, starting a game whenever the G_RESTART bit is set and otherwise letting the
 * interface process messages, until the condition becomes 0.
 */
package jp.gr.java_conf.ishihata.maujong;

import jp.gr.java_conf.ishihata.common.CheckJRE;

public class Maujong {

  public final static String game_name = "まうじゃん for Java";
  public final static String version = "0.9.1.1";
  public final static String copyright = "Copyright (C) 1997-2003 Taro Example";
  public final static String def_file = "def.properties";

  public static String codebase_url = "file:";

  public static void main(String args[])
  {
    CheckJRE j = new CheckJRE();
    if (!j.checkJRE(1,3)) return;

    // initialize
    MJ_App app = new MJ_App();
    if (!app.initialize()) return;

    app.iface.ExeProcess();
    app.iface.PutGameLogo();
    app.start_check();

    // start: 0 = exit, G_RESTART = start a game, G_RUNNING = in progress
    while(app.game_condition != 0)
    {
      if ((app.game_condition & MJ_App.G_RESTART) != 0)
      {
	// Replacing G_RESTART with G_RUNNING before Game keeps the loop from starting another game
	// unless the bit is set again.
	app.game_condition = MJ_App.G_RUNNING;
	app.Game();
      } else
      {
	// Without a pending restart, input is handled here while game_condition is non-zero.
	app.iface.PickMessage();
      }
    }

    // end
    app.iface.end_game();
    System.out.println("Exit program.");

    // exit
    try
    {
      // System.exit ends the JVM even if other threads are still running; any exception it throws
      // is ignored.
      System.exit(0);
    } catch(Exception e) {}
  }
}
