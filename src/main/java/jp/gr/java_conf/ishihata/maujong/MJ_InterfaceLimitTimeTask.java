/*
 * Timer task that lowers the interface's limit-time counter and then wakes one thread waiting on
 * pick_message_obj so that it can check the new count.
 */
package jp.gr.java_conf.ishihata.maujong;

import java.util.TimerTask;

//制限時間タイマー
class MJ_InterfaceLimitTimeTask extends TimerTask
{
	private final MJ_Interface outer;
	MJ_InterfaceLimitTimeTask(MJ_Interface outerInstance){ outer = outerInstance; }

	public void run()
	{
		-- outer.limit_time_timer_flag;
		synchronized(outer.pick_message_obj){
			outer.pick_message_obj.notify();
		}
	}
}
