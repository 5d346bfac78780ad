/*
 * Read-only view of a tile: a number and an attribute bit set, with ATTR_RED as the one flag
 * defined here.
 */
package jp.gr.java_conf.ishihata.mj_ai;

public class MJIHaiReader {

	public static final int ATTR_RED = 0x0001;

	protected int hai;
	protected int attr;

	/**
	 * Equal only when both the number and the whole attribute set match, so a red tile never
	 * equals a plain tile with the same number.
	 */
	public boolean equals(Object o)
	{
		if (o == this) {
			return true;
		}
		if (!(o instanceof MJIHaiReader)) {
			return false;
		}
		MJIHaiReader hai = (MJIHaiReader)o;
		return (hai.hai == this.hai && hai.attr == this.attr);
	}

	public int getHaiNo()
	{
		return hai;
	}

	public int getAttributes()
	{
		return attr;
	}

	public boolean hasAttribute(int iAttr)
	{
		return ((attr & iAttr) != 0);
	}
}
