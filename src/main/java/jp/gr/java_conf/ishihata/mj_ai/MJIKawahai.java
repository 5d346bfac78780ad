/*
 * Mutable discard entry that pairs a tile reference with its own attribute bits, kept apart from
 * the tile's attributes.
 */
package jp.gr.java_conf.ishihata.mj_ai;

public class MJIKawahai extends MJIKawahaiReader
{
	public MJIKawahai(MJIHaiReader hai)
	{
		m_hai = hai;
	}

	public MJIKawahai(MJIHaiReader hai, int attr)
	{
		m_hai = hai;
		m_attr = attr;
	}

	/**
	 * Copies the tile reference, not the tile, so both entries point at the same tile object.
	 */
	public MJIKawahai(MJIKawahaiReader holder)
	{
		m_hai = holder.m_hai;
		m_attr = holder.m_attr;
	}

	public void setHai(MJIHaiReader hai)
	{
		m_hai = hai;
	}

	public void setAttributes(int attributes)
	{
		m_attr = attributes;
	}

	public void setAttribute(int attribute, boolean b)
	{
		if (b)
			m_attr |= attribute;
		else
			m_attr &= ~attribute;
	}
}
