/*
 * Base AI player with a default answer for every host callback. It accepts initialize, names
 * itself by its runtime class, ignores game and round events, and answers discard and action
 * prompts with fixed codes built from the MJPIR_ flags. A player subclasses it and overrides the
 * callbacks it needs.
 */
package jp.gr.java_conf.ishihata.mj_ai;

public class MJ_AI {

	/**
	 * Each MJPIR_ value is a single bit from 0x0100 upward, which leaves the low eight bits free
	 * for an index OR-ed in, as onSutehai does with 13.
	 */
	public static final int MJPIR_SUTEHAI		= 0x0100;
	public static final int MJPIR_REACH			= 0x0200;
	public static final int MJPIR_KAN			= 0x0400;
	public static final int MJPIR_TSUMO			= 0x0800;
	public static final int MJPIR_NAGASHI		= 0x1000;
	public static final int MJPIR_PON			= 0x2000;
	public static final int MJPIR_CHII1			= 0x4000;
	public static final int MJPIR_CHII2			= 0x8000;
	public static final int MJPIR_CHII3			= 0x010000;
	public static final int MJPIR_MINKAN		= 0x020000;
	public static final int MJPIR_ANKAN			= 0x040000;
	public static final int MJPIR_RON			= 0x080000;

	/**
	 * Returned by the default onBashogime.
	 */
	public static final int MJR_NOTCARED		= -1;

	public static final int MJEK_AGARI			= 1;
	public static final int MJEK_RYUKYOKU		= 2;
	public static final int MJEK_CHONBO			= 3;

	public static final int MJST_INKYOKU		= 1;
	public static final int MJST_BASHOGIME		= 2;

	public static final int MJAC_NORED			= 1;

	public boolean initialize(MIPIface mip)
	{
		return true;
	}

	/**
	 * Uses the runtime class, so a subclass reports its own fully qualified name without
	 * overriding this.
	 */
	public String getName()
	{
		return getClass().getName();
	}

	public void onStartGame()
	{
	}

	public void onEndGame(int player, int coins)
	{
	}

	public void onStartKyoku(int kyoku, int honba)
	{
	}

	public void onEndKyoku(int kyokuEndReason, int[] scores)
	{
	}

	public int onBashogime(int[] cards)
	{
		return MJR_NOTCARED;
	}

	public int onSutehai(MJITehaiReader tehai, MJIHaiReader tsumoHai)
	{
		// discard slot 13, the one past the 13 hand tiles
		return MJPIR_SUTEHAI | 13;
	}

	/**
	 * 0 has none of the MJPIR_ bits set.
	 */
	public int onAction(int player, int kyokuState, int sutehaiNo, MJIHaiReader myhai)
	{
		return 0;
	}

	public boolean onExchange(int order)
	{
		return false;
	}

	public boolean isExchangeable()
	{
		return false;
	}
}
