/*
 * Read-only discard entry: a tile reference, which stays null until set, and a bit set in which
 * ATTR_REACH and ATTR_NAKI are separate bits that may both be on.
 */
package jp.gr.java_conf.ishihata.mj_ai;

public class MJIKawahaiReader
{
	public static final int ATTR_REACH	= 0x0001;
	public static final int ATTR_NAKI	= 0x0002;

	protected MJIHaiReader m_hai = null;
	protected int m_attr = 0;

	public MJIHaiReader getHai()
	{
		return m_hai;
	}

	public int getAttributes()
	{
		return m_attr;
	}

	public boolean hasAttribute(int attr)
	{
		return ((m_attr & attr) != 0);
	}
}
