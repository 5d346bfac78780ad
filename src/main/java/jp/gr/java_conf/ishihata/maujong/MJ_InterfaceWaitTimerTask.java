/*
 * Timer task that ends the wait period: it clears wait_timer_flag before notifying
 * pick_message_obj, so the woken waiter sees the flag already off.
 */
package jp.gr.java_conf.ishihata.maujong;

import java.util.TimerTask;

//待ち時間タイマー
class MJ_InterfaceWaitTimerTask extends TimerTask
{
	private final MJ_Interface outer;
	MJ_InterfaceWaitTimerTask(MJ_Interface outerInstance){ outer = outerInstance; }

	public void run()
	{
		outer.wait_timer_flag = false;
		synchronized(outer.pick_message_obj){
			outer.pick_message_obj.notify();
		}
	}
}
