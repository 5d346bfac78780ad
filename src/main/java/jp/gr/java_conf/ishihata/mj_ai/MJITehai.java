/*
 * Editable hand that keeps up to 13 loose tiles, sorted as each one is added, plus up to four
 * groups in each of four group lists, each group stored as a tile array. Whole-list setters clear
 * the list first, then refuse input over capacity and leave that list empty. Add methods drop
 * items past capacity without notice. Remove methods shift later entries down and null the freed
 * slot, so the arrays that MJITehaiReader reads stay packed with no holes.
 */
package jp.gr.java_conf.ishihata.mj_ai;

public class MJITehai extends MJITehaiReader
{
	public MJITehai()
	{
	}

	/**
	 * A null argument leaves that list empty as the base constructor made it; loose tiles go
	 * through addHaiToTehai, so they end up sorted whatever their input order.
	 */
	public MJITehai(MJIHaiReader[] tehai
					, MJIHaiReader[][] minshuns
					, MJIHaiReader[][] minkos
					, MJIHaiReader[][] minkans
					, MJIHaiReader[][] ankans)
	{
		if (tehai != null) setTehai(tehai);
		if (minshuns != null) setMinshuns(minshuns);
		if (minkos != null) setMinkos(minkos);
		if (minkans != null) setMinkans(minkans);
		if (ankans != null) setAnkans(ankans);
	}

	/**
	 * Copies the counts, then the tile references; each group gets a new inner array, so editing
	 * groups here leaves the source's group arrays untouched while the tile objects stay shared.
	 * Inner arrays are read as 3 tiles for minshun and minkou groups and 4 for the kan lists.
	 */
	public MJITehai(MJITehaiReader tehaiReader)
	{
		tehai_max = tehaiReader.tehai_max;
		minshun_max = tehaiReader.minshun_max;
		minkou_max = tehaiReader.minkou_max;
		minkan_max = tehaiReader.minkan_max;
		ankan_max = tehaiReader.ankan_max;

		for (int i = 0; i < tehai_max; i++) {
			tehai[i] = tehaiReader.tehai[i];
		}
		for (int i = 0; i < minshun_max; i++) {
			minshun_hai[i] = new MJIHaiReader[3];
			for (int j = 0; j < 3; j++) {
				minshun_hai[i][j] = tehaiReader.minshun_hai[i][j];
			}
		}
		for (int i = 0; i < minkou_max; i++) {
			minkou_hai[i] = new MJIHaiReader[3];
			for (int j = 0; j < 3; j++) {
				minkou_hai[i][j] = tehaiReader.minkou_hai[i][j];
			}
		}
		for (int i = 0; i < minkan_max; i++) {
			minkan_hai[i] = new MJIHaiReader[4];
			for (int j = 0; j < 4; j++) {
				minkan_hai[i][j] = tehaiReader.minkan_hai[i][j];
			}
		}
		for (int i = 0; i < ankan_max; i++) {
			ankan_hai[i] = new MJIHaiReader[4];
			for (int j = 0; j < 4; j++) {
				ankan_hai[i][j] = tehaiReader.ankan_hai[i][j];
			}
		}
	}

	/**
	 * Clears all 13 slots first, so a null array or one longer than 13 leaves the hand empty
	 * rather than partly filled.
	 */
	public void setTehai(MJIHaiReader[] tehai)
	{
		for (int i = 0; i < 13; i++) {
			this.tehai[i] = null;
		}

		tehai_max = 0;

		if ( tehai == null ) return;
		if ( tehai.length > 13 ) return;

		for (int i = 0; i < tehai.length; i++) {
			addHaiToTehai(tehai[i]);
		}
	}

	/**
	 * Insertion step that keeps tiles ordered by number, then by attributes: it walks back from
	 * the end, shifting tiles up until it meets a lower number, or the same number with lower
	 * attributes. E.g. numbers [3,5,7] plus a 5 with attributes 0: the 7 moves up, the old 5
	 * (attributes not lower) moves up, the 3 stops the walk, giving [3, new 5, 5, 7]. A 14th tile
	 * is ignored.
	 */
	public void addHaiToTehai(MJIHaiReader hai)
	{
		if (tehai_max >= 13) return;

		int j;
		for (j = tehai_max; j > 0; j--)
		{
			if (tehai[j - 1].getHaiNo() == hai.getHaiNo()
				&& tehai[j - 1].getAttributes() < hai.getAttributes())
			{
				break;
			}
			if (tehai[j - 1].getHaiNo() < hai.getHaiNo())
			{
				break;
			}

			tehai[j] = tehai[j - 1];
		}

		tehai[j] = hai;
		tehai_max++;
	}

	/**
	 * Indices outside 0 to count-1 are ignored; nulling the last slot after the shift keeps every
	 * slot past the count null.
	 */
	public void removeHaiFromTehai(int index)
	{
		if (index >= tehai_max) return;
		if (index < 0) return;

		for (int i = index; i < tehai_max - 1; i++)
		{
			tehai[i] = tehai[i + 1];
		}

		tehai_max--;
		tehai[tehai_max] = null;
	}


	/**
	 * Follows the same clear-then-check order as setTehai, so more than four groups leaves none.
	 * Only the outer array is copied: each group array is kept by reference, and its length is not
	 * checked.
	 */
	public void setMinshuns(MJIHaiReader[][] minshuns)
	{
		for (int i = 0; i < 4; i++) {
			this.minshun_hai[i] = null;
		}

		minshun_max = 0;

		if ( minshuns == null ) return;
		if ( minshuns.length > 4 ) return;

		minshun_max = minshuns.length;

		for (int i = 0; i < minshun_max; i++) {
			minshun_hai[i] = minshuns[i];
		}
	}

	/**
	 * Same rules as setMinshuns, applied to the minkan list.
	 */
	public void setMinkans(MJIHaiReader[][] minkans)
	{
		for (int i = 0; i < 4; i++) {
			this.minkan_hai[i] = null;
		}

		minkan_max = 0;

		if ( minkans == null ) return;
		if ( minkans.length > 4 ) return;

		minkan_max = minkans.length;

		for (int i = 0; i < minkan_max; i++) {
			minkan_hai[i] = minkans[i];
		}
	}

	/**
	 * Same rules as setMinshuns, applied to the minkou list.
	 */
	public void setMinkos(MJIHaiReader[][] minkos)
	{
		for (int i = 0; i < 4; i++) {
			this.minkou_hai[i] = null;
		}

		minkou_max = 0;

		if ( minkos == null ) return;
		if ( minkos.length > 4 ) return;

		minkou_max = minkos.length;

		for (int i = 0; i < minkou_max; i++) {
			minkou_hai[i] = minkos[i];
		}
	}

	/**
	 * Same rules as setMinshuns, applied to the ankan list.
	 */
	public void setAnkans(MJIHaiReader[][] ankans)
	{
		for (int i = 0; i < 4; i++) {
			this.ankan_hai[i] = null;
		}

		ankan_max = 0;

		if ( ankans == null ) return;
		if ( ankans.length > 4 ) return;

		ankan_max = ankans.length;

		for (int i = 0; i < ankan_max; i++) {
			ankan_hai[i] = ankans[i];
		}
	}

	/**
	 * A fifth group is dropped without notice; the array is stored by reference, not copied.
	 */
	public void addMinshun(MJIHaiReader[] hais)
	{
		if (minshun_max >= 4) return;
		minshun_hai[minshun_max] = hais;
		minshun_max++;
	}

	public void addMinko(MJIHaiReader[] hais)
	{
		if (minkou_max >= 4) return;
		minkou_hai[minkou_max] = hais;
		minkou_max++;
	}

	public void addMinkan(MJIHaiReader[] hais)
	{
		if (minkan_max >= 4) return;
		minkan_hai[minkan_max] = hais;
		minkan_max++;
	}

	public void addAnkan(MJIHaiReader[] hais)
	{
		if (ankan_max >= 4) return;
		ankan_hai[ankan_max] = hais;
		ankan_max++;
	}

	/**
	 * Out-of-range positions are ignored; later groups move down one place, so their order is
	 * kept.
	 */
	public void removeMinshun(int position)
	{
		if (position < 0) return;
		if (position >= minshun_max) return;

		for (int i = position; i < minshun_max - 1; i++)
		{
			minshun_hai[i] = minshun_hai[i+1];
		}
		minshun_max--;
		minshun_hai[minshun_max] = null;
	}

	public void removeMinko(int position)
	{
		if (position < 0) return;
		if (position >= minkou_max) return;

		for (int i = position; i < minkou_max - 1; i++)
		{
				minkou_hai[i] = minkou_hai[i+1];
		}
		minkou_max--;
		minkou_hai[minkou_max] = null;
	}

	public void removeMinkan(int position)
	{
		if (position < 0) return;
		if (position >= minkan_max) return;

		for (int i = position; i < minkan_max - 1; i++)
		{
				minkan_hai[i] = minkan_hai[i+1];
		}
		minkan_max--;
		minkan_hai[minkan_max] = null;
	}

	public void removeAnkan(int position)
	{
		if (position < 0) return;
		if (position >= ankan_max) return;

		for (int i = position; i < ankan_max - 1; i++)
		{
			ankan_hai[i] = ankan_hai[i+1];
		}
		ankan_max--;
		ankan_hai[ankan_max] = null;
	}
}
