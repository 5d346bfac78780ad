/*
 * Read-only hand made of fixed arrays, each with a count; only the first count entries of each
 * array hold data. Getters return new arrays trimmed to the count, so a caller cannot change which
 * entries the hand holds, but the tile and group objects inside are the same ones.
 */
package jp.gr.java_conf.ishihata.mj_ai;

public class MJITehaiReader
{
	/**
	 * Has 13 slots; tehai_max counts how many are filled, starting at index 0.
	 */
	protected MJIHaiReader[] tehai;
	protected int tehai_max;

	protected int minshun_max;

	protected int minkou_max;

	protected int minkan_max;

	protected int ankan_max;

	/**
	 * Each of these has 4 slots for group arrays, counted by the matching _max field.
	 */
	protected MJIHaiReader[][] minshun_hai;
	protected MJIHaiReader[][] minkou_hai;
	protected MJIHaiReader[][] minkan_hai;
	protected MJIHaiReader[][] ankan_hai;

	public MJITehaiReader()
	{
		tehai = new MJIHaiReader[13];
		minshun_hai = new MJIHaiReader[4][];
		minkou_hai = new MJIHaiReader[4][];
		minkan_hai = new MJIHaiReader[4][];
		ankan_hai = new MJIHaiReader[4][];

		tehai_max = 0;
		minshun_max = 0;
		minkou_max = 0;
		minkan_max = 0;
		ankan_max = 0;
	}

	/**
	 * The returned array is new and exactly tehai_max long, so it is empty, not null, for an empty
	 * hand.
	 */
	public MJIHaiReader[] getTehai()
	{
		MJIHaiReader[] tehai2 = new MJIHaiReader[tehai_max];
		for (int i = 0; i < tehai_max; i++) tehai2[i] = tehai[i];
		return tehai2;
	}

	public MJIHaiReader[][] getMinkos()
	{
		MJIHaiReader[][] minkou_hai2 = new MJIHaiReader[minkou_max][];
		for (int i = 0; i < minkou_max; i++) minkou_hai2[i] = minkou_hai[i];
		return minkou_hai2;
	}

	public MJIHaiReader[][] getMinkans()
	{
		MJIHaiReader[][] minkan_hai2 = new MJIHaiReader[minkan_max][];
		for (int i = 0; i < minkan_max; i++) minkan_hai2[i] = minkan_hai[i];
		return minkan_hai2;
	}

	public MJIHaiReader[][] getMinshuns()
	{
		MJIHaiReader[][] minshun_hai2 = new MJIHaiReader[minshun_max][];
		for (int i = 0; i < minshun_max; i++) minshun_hai2[i] = minshun_hai[i];
		return minshun_hai2;
	}

	public MJIHaiReader[][] getAnkans()
	{
		MJIHaiReader[][] ankan_hai2 = new MJIHaiReader[ankan_max][];
		for (int i = 0; i < ankan_max; i++) ankan_hai2[i] = ankan_hai[i];
		return ankan_hai2;
	}
}
