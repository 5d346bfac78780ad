/*
 * Mutable tile value holding a tile number and an attribute bit set. It can be built from a
 * number, from a number and attributes, or by copying another reader's two fields, and setters
 * change it afterwards.
 */
package jp.gr.java_conf.ishihata.mj_ai;

public class MJIHai extends MJIHaiReader
{
	public MJIHai(int iHaiNo)
	{
		hai = iHaiNo;
		attr = 0;
	}

	public MJIHai(int iHaiNo, int iAttribute)
	{
		hai = iHaiNo;
		attr = iAttribute;
	}

	public MJIHai(MJIHaiReader haiReader)
	{
		hai = haiReader.hai;
		attr = haiReader.attr;
	}

	public void setHaiNo(int iHaiNo)
	{
		hai = iHaiNo;
	}

	public void setAttributes(int iAttributes)
	{
		attr = iAttributes;
	}

	/**
	 * Sets or clears only the given bits and leaves the others alone, e.g. attributes 0x0003 with
	 * setAttribute(0x0001, false) become 0x0002.
	 */
	public void setAttribute(int iAttribute, boolean bValue)
	{
		if (bValue)
			attr |= iAttribute;
		else
			attr &= ~iAttribute;
	}
}
