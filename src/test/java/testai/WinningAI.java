/*
 * Picks each discard by shanten over a 34-slot tile count histogram that includes the drawn tile.
 * initialize must run first, since both callbacks use mip.
 */
package testai;

import jp.gr.java_conf.ishihata.mj_ai.MIPIface;
import jp.gr.java_conf.ishihata.mj_ai.MJIHaiReader;
import jp.gr.java_conf.ishihata.mj_ai.MJITehaiReader;
import jp.gr.java_conf.ishihata.mj_ai.MJ_AI;

/**
 * A test AI plug-in: it discards toward tenpai by counting shanten, and declares tsumo and ron
 * whenever the win scores.
 */
public class WinningAI extends MJ_AI
{
	MIPIface mip;

	public boolean initialize(MIPIface mip)
	{
		this.mip = mip;
		return true;
	}

	public String getName()
	{
		return "Winner";
	}

	public boolean isExchangeable()
	{
		return true;
	}

	public int onSutehai(MJITehaiReader tehai, MJIHaiReader tsumoHai)
	{
		if(tsumoHai != null && mip.getAgariScore() > 0)
			return MJPIR_TSUMO;
		MJIHaiReader[] hai = tehai.getTehai();
		int n = 0;
		while(n < hai.length && hai[n] != null)
			n++;
		int[] c = new int[34];
		for(int i = 0; i < n; i++)
			c[hai[i].getHaiNo()]++;
		if(tsumoHai != null)
			c[tsumoHai.getHaiNo()]++;
		// 13 names the drawn tile. A best_s of 99 lets the first throwable candidate win, and if
		// none is throwable the drawn tile is returned.
		int best = 13, best_s = 99;
		for(int i = 0; i <= n; i++) {
			int k = i < n ? hai[i].getHaiNo() : (tsumoHai == null ? -1 : tsumoHai.getHaiNo());
			if(k < 0 || !mip.isHaiThrowable(k))
				continue;
			c[k]--;
			int s = shanten(c);
			c[k]++;
			// On equal shanten an honor (27 and up) replaces the earlier choice, so the last honor
			// among the ties is thrown.
			if(s < best_s || (s == best_s && k >= 27)) {
				best_s = s;
				best = i < n ? i : 13;
			}
		}
		return MJPIR_SUTEHAI | best;
	}

	public int onAction(int player, int kyokuState, int sutehaiNo, MJIHaiReader myhai)
	{
		if((player == 256 || player == 512) && mip.getAgariScore() > 0)
			return MJPIR_RON;
		return 0;
	}

	static int shanten(int[] c)
	{
		int pairs = 0, kinds = 0;
		for(int i = 0; i < 34; i++) {
			if(c[i] >= 2) pairs++;
			if(c[i] >= 1) kinds++;
		}
		// Seven pairs uses 6 - pairs + missing kinds; the standard form uses 8 - cut, or 7 - cut
		// once a pair is set aside as the head. For 123m 123p 123s 東東 白白, 東 as head leaves three
		// mentsu and one taatsu, 7 - 7 = 0, while seven pairs gives 6 - 2 = 4.
		int best = Math.min(6 - pairs + Math.max(0, 7 - kinds), 8 - cut(c, 0, 0, 0));
		for(int i = 0; i < 34; i++) {
			if(c[i] >= 2) {
				c[i] -= 2;
				best = Math.min(best, 7 - cut(c, 0, 0, 0));
				c[i] += 2;
			}
		}
		return best;
	}

	// 2 * mentsu + taatsu, the most that the tiles from i on give
	private static int cut(int[] c, int i, int m, int t)
	{
		while(i < 34 && c[i] == 0)
			i++;
		// Taatsu count only up to 4 - m, keeping mentsu plus taatsu at four or fewer.
		if(i >= 34)
			return 2 * m + Math.min(t, 4 - m);
		int best = 0;
		boolean num = i < 27;
		if(c[i] >= 3) {
			c[i] -= 3;
			best = Math.max(best, cut(c, i, m + 1, t));
			c[i] += 3;
		}
		// Only suited tiles below 27 form runs, and i % 9 < 7 keeps a run inside its suit: i = 7
		// (8m) cannot start one.
		if(num && i % 9 < 7 && c[i + 1] > 0 && c[i + 2] > 0) {
			c[i]--; c[i + 1]--; c[i + 2]--;
			best = Math.max(best, cut(c, i, m + 1, t));
			c[i]++; c[i + 1]++; c[i + 2]++;
		}
		if(c[i] >= 2) {
			c[i] -= 2;
			best = Math.max(best, cut(c, i, m, t + 1));
			c[i] += 2;
		}
		if(num && i % 9 < 8 && c[i + 1] > 0) {
			c[i]--; c[i + 1]--;
			best = Math.max(best, cut(c, i, m, t + 1));
			c[i]++; c[i + 1]++;
		}
		if(num && i % 9 < 7 && c[i + 2] > 0) {
			c[i]--; c[i + 2]--;
			best = Math.max(best, cut(c, i, m, t + 1));
			c[i]++; c[i + 2]++;
		}
		int save = c[i];
		// This branch leaves tile i unused: its count is zeroed for the deeper search and then
		// restored, as every branch restores c.
		c[i] = 0;
		best = Math.max(best, cut(c, i + 1, m, t));
		c[i] = save;
		return best;
	}
}
