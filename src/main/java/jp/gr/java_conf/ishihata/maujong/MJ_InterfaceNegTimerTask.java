/*
 * Timer task that runs the interface's NegTimerFunc on the timer thread.
 */
package jp.gr.java_conf.ishihata.maujong;

import java.util.TimerTask;

//NegTimerFuncを呼び出すタイマー
class MJ_InterfaceNegTimerTask extends TimerTask
{
	private final MJ_Interface outer;
	MJ_InterfaceNegTimerTask(MJ_Interface outerInstance){ outer = outerInstance; }

	public void run()
	{
		outer.NegTimerFunc();
	}
}
