/*
 * Plain data holder for a hand's breakdown: int counts plus arrays allocated with 4 slots (anshun,
 * ankou), 7 (toitsu, ryanpen, kanchan) and 14 (bara).
 */
package jp.gr.java_conf.ishihata.maujong;

public class TEHAI {
	public int ts;
	public int ass;
	public int akos;
	public int bs; 		// あまり牌
	public int rps;		// 両面搭子
	public int kcs;		// 嵌張搭子
	public int[] anshun;
	public int[] ankou;
	public int[] toitsu;
	public int[] bara;
	public int[] ryanpen;
	public int[] kanchan;

	public TEHAI() {
		anshun = new int[4];
		ankou = new int[4];
		toitsu = new int[7];
		bara = new int[14];
		ryanpen = new int[7];;
		kanchan = new int[7];;
	}
}
