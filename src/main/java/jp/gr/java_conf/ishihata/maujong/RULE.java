/*
 * Holds mahjong rule data: yaku names with matching index constants, the tile numbers of terminals
 * and honours, and per-game rule settings. Each YK_ constant indexes both YAKU_NAME and yaku_han,
 * and both hold 46 entries, the value of YAKUS.
 */
package jp.gr.java_conf.ishihata.maujong;

public class RULE
{
	/**
	 * Entry order must match the YK_ constants, so YAKU_NAME[YK_DORA], index 42, is ドラ; a new yaku
	 * needs a name appended here, a constant with the next index and a larger YAKUS.
	 */
	public static final String [] YAKU_NAME =
	{
		"リーチ", "一発", "平和", "一盃口", "断公九", "飜牌", "門前ツモ", "海底ツモ",
		"河底振り込み", "嶺上開花", "槍槓", "ダブルリーチ", "七対子", "全帯公", "一気通貫",
		"三色同順", "三色同刻", "対々和", "三暗刻", "三槓子", "小三元", "混老頭",
		"三連刻", "二盃口", "混一色", "純全帯公", "清一色", "人和", "天和", "地和",
		"大三元", "字一色", "四喜和", "清老頭", "四槓子", "緑一色", "四暗刻", "国士無双",
		"九連宝燈", "十三不塔", "大車輪", "流し満貫", "ドラ", "四連刻", "一色三順", "一色四順"
	};

	public static final int	YK_REACH				= 0;
	public static final int	YK_IPPATSU				= 1;
	public static final int	YK_PINFU				= 2;
	public static final int	YK_IPEKO				= 3;
	public static final int	YK_TANYAO				= 4;
	public static final int	YK_FANPAI				= 5;
	public static final int	YK_TSUMO				= 6;
	public static final int	YK_HAITEI				= 7;
	public static final int	YK_HOTEI				= 8;
	public static final int	YK_RINSHAN				= 9;
	public static final int	YK_CHANKAN				= 10;
	public static final int	YK_DOUBLEREACH			= 11;
	public static final int	YK_CHITOI				= 12;
	public static final int	YK_CHANTA				= 13;
	public static final int	YK_ITTSU				= 14;
	public static final int	YK_SANSHOKUDOUJUN		= 15;
	public static final int	YK_SANSHOKUDOUKOU		= 16;
	public static final int	YK_TOITOI				= 17;
	public static final int	YK_SANANKOU				= 18;
	public static final int	YK_SANKANTSU			= 19;
	public static final int	YK_SHOUSANGEN			= 20;

	public static final int	YK_HONROUTOU			= 21;
	public static final int	YK_SANRENKOU			= 22;
	public static final int	YK_RYANPEKO				= 23;
	public static final int	YK_HONITSU				= 24;
	public static final int	YK_JUNCHAN				= 25;
	public static final int	YK_CHINITSU				= 26;
	public static final int	YK_RENHO				= 27;

	public static final int	YK_TENHO				= 28;
	public static final int	YK_CHIHO				= 29;
	public static final int	YK_DAISANGEN			= 30;
	public static final int	YK_TSUISO				= 31;
	public static final int	YK_SUSHIHO				= 32;
	public static final int	YK_CHINROUTOU			= 33;
	public static final int	YK_SUKANTSU				= 34;
	public static final int	YK_RYUISO				= 35;

	public static final int	YK_SUANKOU				= 36;
	public static final int	YK_KOKUSHI				= 37;
	public static final int	YK_CHUREN				= 38;
	public static final int	YK_SISANPUTO			= 39;
	public static final int	YK_DAISHARIN			= 40;
	public static final int	YK_NAGASHIMANGAN		= 41;
	public static final int	YK_DORA					= 42;	// 42

	public static final int	YK_SURENKOU				= 43;	// 四連刻
	public static final int	YK_ISSHOKUSANJUN		= 44;	// 一色三順
	public static final int	YK_ISSHOKUYONJUN		= 45;	// 一色四順

	/**
	 * Equals the 46 entries of YAKU_NAME and sizes yaku_han; valid indices run from 0 to 45.
	 */
	public static final int	YAKUS					= 46;

	/**
	 * Tiles are numbered in blocks of nine per suit (manzu 0 to 8, pinzu 9 to 17, souzu 18 to 26),
	 * then honours 27 to 33, so 9p is 9 + 8 = 17; these 13 entries are every terminal and honour.
	 */
	public static final int[] YAOCHU =				// 么九牌
	{
		0,		// 1m
		8,		// 9m
		9,		// 1p
		17,		// 9p
		18,		// 1s
		26,		// 9s
		27,		// 東
		28,		// 南
		29,		// 西
		30,		// 北
		31,		// 白
		32,		// 発
		33		// 中
	};

	/**
	 * Rule switches kept as bytes; a new RULE leaves each at 0, as Java does for fields.
	 */
	public byte		sakizuke;			// 先付け
	public byte		pao;				// 包
	public byte		ron_sel;			// ロン選択
	public byte		buttobi;			// 飛び
	public byte		wareme;				// 割れ目
	public byte		aka5;				// 赤ドラ
	public byte		kuikae;				// 喰替
	public byte		aka5man;			// 赤5萬
	public byte		aka5pin;			// 赤5筒
	public byte		topoya_agariend;
	public byte		nananana_mangan;
	public byte		aka5so;				// 赤5索
	public byte		uradora;			// 裏ドラ
	public byte		kan_ura;			// 槓裏
	public byte		score0reach;		// 持ち点0でのリーチ
	public byte		ryansiba_ari;		// 二飜縛り
	public byte		dora_plus;
	public byte		furiten_reach;		// フリテンリーチ
	public byte		karaten_ok;			// 空聴あり
	public byte		pinzumo;			// ピンヅモ
	public byte		noten_oyanagare;	// ノーテン親流れ
	public byte		kan_after_reach;	// リーチ後のカン
	public byte		dblron_chonbo;
	/**
	 * The starting score and the 南入 and 西入 settings, all 0 until assigned.
	 */
	public int			mochiten;			// 持ち点
	public int			nan_nyu;			// 南入
	public int			sha_nyu;			// 西入

	/**
	 * One entry per yaku, indexed by the YK_ constants; for example, yaku_han[YK_PINFU] is element
	 * 2, and every entry starts at 0.
	 */
	public short [] yaku_han = new short[YAKUS];	// 役ごとの飜数
}
