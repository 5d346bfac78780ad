/*
 * Defines what a host gives an AI player: numeric code tables and abstract queries for hands,
 * discards, dora, scores, round state and rule values, plus a few callbacks such as showing a
 * message. Concrete subclasses supply the data. The final methods here are convenience overloads
 * that fill in a default argument and forward to the matching abstract method, so a subclass only
 * has to implement the full-argument form.
 */
package jp.gr.java_conf.ishihata.mj_ai;

public abstract class MIPIface {

	/**
	 * MJRL_ codes run consecutively from 1 to 26, and no value is used twice, so 0 is never a
	 * valid code in this set.
	 */
	public static final int MJRL_KUITAN			= 1;
	public static final int MJRL_KANSAKI		= 2;
	public static final int MJRL_PAO			= 3;
	public static final int MJRL_RON			= 4;
	public static final int MJRL_MOCHITEN		= 5;
	public static final int MJRL_BUTTOBI		= 6;
	public static final int MJRL_WAREME			= 7;
	public static final int MJRL_AKA5			= 8;
	public static final int MJRL_SHANYU			= 9;
	public static final int MJRL_SHANYU_SCORE	= 10;
	public static final int MJRL_KUINAOSHI		= 11;
	public static final int MJRL_AKA5S			= 12;
	public static final int MJRL_URADORA		= 13;
	public static final int MJRL_SCORE0REACH	= 14;
	public static final int MJRL_RYANSHIBA		= 15;
	public static final int MJRL_DORAPLUS		= 16;
	public static final int MJRL_FURITENREACH	= 17;
	public static final int MJRL_NANNYU			= 18;
	public static final int MJRL_NANNYU_SCORE	= 19;
	public static final int MJRL_KARATEN		= 20;
	public static final int MJRL_PINZUMO		= 21;
	public static final int MJRL_NOTENOYANAGARE	= 22;
	public static final int MJRL_KANINREACH		= 23;
	public static final int MJRL_TOPOYAAGARIEND	= 24;
	public static final int MJRL_77MANGAN		= 25;
	public static final int MJRL_DBLRONCHONBO	= 26;

	/**
	 * MJYK_ codes run consecutively from 0 to 47, so an array of 48 entries indexed by code covers
	 * every one; the prefix matches the iMJYKCode parameter of getYakuFan.
	 */
	public static final int MJYK_REACH			= 0;
	public static final int MJYK_IPPATSU		= 1;
	public static final int MJYK_PINFU			= 2;
	public static final int MJYK_IPEKO			= 3;
	public static final int MJYK_TANYAO			= 4;
	public static final int MJYK_FANPAI			= 5;
	public static final int MJYK_TSUMO			= 6;
	public static final int MJYK_HAITEI			= 7;
	public static final int MJYK_HOTEI			= 8;
	public static final int MJYK_RINSHAN		= 9;
	public static final int MJYK_CHANKAN		= 10;
	public static final int MJYK_DOUBLEREACH	= 11;
	public static final int MJYK_CHITOI			= 12;
	public static final int MJYK_CHANTA			= 13;
	public static final int MJYK_ITTSU			= 14;
	public static final int MJYK_SANSHOKUDOUJUN	= 15;
	public static final int MJYK_SANSHOKUDOUKOU	= 16;
	public static final int MJYK_TOITOI			= 17;
	public static final int MJYK_SANANKOU		= 18;
	public static final int MJYK_SANKANTSU		= 19;
	public static final int MJYK_SHOUSANGEN		= 20;
	public static final int MJYK_HONROUTOU		= 21;
	public static final int MJYK_SANRENKOU		= 22;
	public static final int MJYK_RYANPEKO		= 23;
	public static final int MJYK_ISSHOKUSANJUN	= 24;
	public static final int MJYK_HONITSU		= 25;
	public static final int MJYK_JUNCHAN		= 26;
	public static final int MJYK_CHINITSU		= 27;
	public static final int MJYK_RENHO			= 28;
	public static final int MJYK_TENHO			= 29;
	public static final int MJYK_CHIHO			= 30;
	public static final int MJYK_DAISANGEN		= 31;
	public static final int MJYK_TSUISO			= 32;
	public static final int MJYK_SHOSUSHI		= 33;
	public static final int MJYK_DAISUSHI		= 34;
	public static final int MJYK_CHINROUTOU		= 35;
	public static final int MJYK_SUKANTSU		= 36;
	public static final int MJYK_RYUISO			= 37;
	public static final int MJYK_SUANKOU		= 38;
	public static final int MJYK_KOKUSHI		= 39;
	public static final int MJYK_CHUREN			= 40;
	public static final int MJYK_SISANPUTO		= 41;
	public static final int MJYK_DAISHARIN		= 42;
	public static final int MJYK_SURENKOU		= 43;
	public static final int MJYK_ISSHOKUYONJUN	= 44;
	public static final int MJYK_NAGASHIMANGAN	= 45;
	public static final int MJYK_DORA			= 46;
	public static final int MJYK_8RENCHAN		= 47;

	abstract public boolean isHaiThrowable(int iHaiNo);

	/**
	 * Forwards with player number 0, so the no-argument form reads the hand of player 0.
	 */
	public final MJITehaiReader getTehai()
	{
		return getTehai(0);
	}

	abstract public MJITehaiReader getTehai(int iPlayerNo);

	/**
	 * Passes null as the hand and passes the same flags array through unchanged; the implementing
	 * class decides what a null hand means.
	 */
	public final boolean getMachi(boolean[] flags)
	{
		return getMachi(null, flags);
	}

	abstract public boolean getMachi(MJITehaiReader tehai, boolean[] flags);
	abstract public int getAgariScore();

	/**
	 * Wraps the number in a new MJIHai whose attributes are 0, so a score asked for this way never
	 * carries the red flag; use the MJIHaiReader overload to pass attributes.
	 */
	public final int getAgariScore(MJITehaiReader tehai, int iHaiNo)
	{
		return (getAgariScore(tehai, new MJIHai(iHaiNo)));
	}

	abstract public int getAgariScore(MJITehaiReader tehai, MJIHaiReader hai);
	abstract public MJIKawahaiReader[] getKawa(int iPlayerNo);
	abstract public int[] getDora();
	abstract public int getVisibleHais(int iHaiNo);
	abstract public int getHaiRemain();
	abstract public boolean isKKHaiable();
	abstract public boolean isSSPutoable();

	/**
	 * Forwards with bReached set to false.
	 */
	public final int[] getAnkanableHai()
	{
		return getAnkanableHai(false);
	}

	abstract public int[] getAnkanableHai(boolean bReached);
	abstract public int getScore(int iPlayerNo);
	abstract public int getHonba();
	abstract public int getReachBou();
	abstract public boolean isLastTsumogiri();
	abstract public int getKyoku();
	abstract public int getCha();
	abstract public int getYakuFan(int iMJYKCode, boolean bKakannari);
	abstract public int getWareme();
	abstract public void showMessage(String utstrMessage);
	abstract public boolean setAutoMessage(boolean bAuto);
	abstract public int getRule(int	iMJRKCode);
	abstract public boolean isPlayerReached(int	iPos);
	abstract public boolean isHaiAnpai(int iHaiNo, int	iPos);

	// return value of the following methods is Object in fact.
	abstract public Object getInterface(String utstrInterfaceName);
}
