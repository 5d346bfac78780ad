/*
 * Draws mahjong tiles onto a Graphics as faces, backs and standing tiles, each in a small and a
 * big size, for four seat orientations. Each Put method first picks a source rectangle, either
 * from a configured image (the per-player index arrays, where -1 means none) or from one of the
 * default sprite sheets, and then scales that rectangle into the target box. Odd-numbered players
 * use the second, rotated sheet, with width and height swapped. Initialize must load the default
 * sheets before any drawing. ClearSetting drops the configured images and brings every player back
 * to the defaults.
 */
package jp.gr.java_conf.ishihata.maujong;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Toolkit;
import java.awt.image.ImageObserver;
import java.io.FileInputStream;
import java.net.URL;

//グラフィックス関係
public class MJ_Graphics
{
	//卓バックカラー
	public Color taku_bg_color = new Color(0, 128, 0);

	/**
	 * Set by no method shown here.
	 */
	public String define_name;

	//先頭からの画像数
	public int small_hai_hais;
	/**
	 * Number of tile images available in the configured strip; an index at or beyond it falls back
	 * to the default sheet.
	 */
	public int big_hai_hais;

	//大きい牌の画像索引(-1 未定義)
	//  立ち牌
	public int[] big_tachihai_x = new int[4];
	/**
	 * Per-player source origin and image slot; a slot of -1 selects the default sheet.
	 */
	public int[] big_tachihai_y = new int[4];
	public int[] big_tachihai_image = new int[4];
	//  牌の裏
	public int[] big_urahai_x = new int[4];
	public int[] big_urahai_y = new int[4];
	public int[] big_urahai_image = new int[4];
	//  牌の表
	public int big_hai_size_z;
	public int big_hai_size_x;
	public int big_hai_size_y;
	/**
	 * Per-player origin and per-index step, so tile n is read at (x + xp*n, y + yp*n); this allows
	 * horizontal or vertical strips.
	 */
	public int[] big_hai_x = new int[4];
	public int[] big_hai_y = new int[4];
	public int[] big_hai_xp = new int[4];
	public int[] big_hai_yp = new int[4];
	public int[] big_hai_image = new int[4];

	//小さい牌の画像索引(-1 未定義)
	//  立ち牌
	public int[] small_tachihai_x = new int[4];
	public int[] small_tachihai_y = new int[4];
	public int[] small_tachihai_image = new int[4];
	//  牌の裏
	public int[] small_urahai_x = new int[4];
	public int[] small_urahai_y = new int[4];
	public int[] small_urahai_image = new int[4];
	//  牌の表
	public int small_hai_size_z;
	public int small_hai_size_x;
	public int small_hai_size_y;
	public int[] small_hai_x = new int[4];
	public int[] small_hai_y = new int[4];
	public int[] small_hai_xp = new int[4];
	public int[] small_hai_yp = new int[4];
	public int[] small_hai_image = new int[4];

	//デフォルトの牌画像
	public Image
		bmp_def_hai = null,
		bmp_def_hai2 = null,
		bmp_def_bighai = null,
		bmp_def_bighai2 = null;

	//設定で読み込む画像
	public Image[] image = new Image[10];
	/**
	 * Not read or written by any method shown here.
	 */
	public String[] Prop_value = new String[10];
	public int Prop_values;
	//  GSF設定ファイルで用いる項目の状態
	public String Prop_name;
	public int Prop_no;

	private ImageObserver img_observer;

	public MJ_Graphics()
	{
		int i;

		for( i = 0; i < 10; i++ )
			image[i] = null;

		for( i = 0; i < 4; i++ )
			small_hai_image[i] = small_urahai_image[i]
					= small_tachihai_image[i] = big_hai_image[i]
					= big_urahai_image[i] = big_tachihai_image[i] = -1;

		bmp_def_hai = bmp_def_hai2
			= bmp_def_bighai = bmp_def_bighai2 = null;

		small_hai_hais = 0;
		big_hai_hais = 0;
	}

	public boolean InterpretGSF(String inBuff)
	{
		return false;
	}

	//次の項目の読み出し
	public boolean ReadNextStatement(String bufInput, FileInputStream file)
	{
		return false;
	}

	//ステートメントの種類を調べる
	public int InterpretState(String inBuff)
	{
		return 0;
	}

	public boolean InterpretDefine(String inBuff)
	{
		return false;
	}

	//初期化
	public boolean Initialize(Component img_observer)
	{
		boolean rv = true;
		System.out.println("Loading graphics images...");

		// Kept so the MediaTracker below can watch the loads for this component.
		this.img_observer = img_observer;

		Toolkit tk = Toolkit.getDefaultToolkit();
		try{
			if( (bmp_def_hai = tk.getImage(new URL(
						Maujong.codebase_url + "res/image/hai.png"))) == null )
				rv = false;

			if( (bmp_def_hai2 = tk.getImage(new URL(
						Maujong.codebase_url + "res/image/hai2.png"))) == null )
				rv = false;

			if( (bmp_def_bighai = tk.getImage(new URL(
						Maujong.codebase_url + "res/image/bighai.png"))) == null )
				rv = false;

			if( (bmp_def_bighai2 = tk.getImage(new URL(
						Maujong.codebase_url + "res/image/bighai2.png"))) == null )
				rv = false;
		}
		catch( Exception e )
		{
			System.out.println(e);
			rv = false;
		}

		// Toolkit.getImage loads asynchronously, so waitForAll blocks until all four sheets are
		// decoded or fail.
		MediaTracker mt = new MediaTracker(img_observer);

		mt.addImage(bmp_def_hai, 0);
		mt.addImage(bmp_def_hai2, 1);
		mt.addImage(bmp_def_bighai, 2);
		mt.addImage(bmp_def_bighai2, 3);

		try{ mt.waitForAll(); } catch( Exception e ){ rv = false; }
		// A file that is missing or cannot be decoded also counts as failure.
		if( mt.isErrorAny() ) rv = false;

		if( rv == false )
			System.out.println("Loading failed.");

		return rv;
	}

	//終了時
	public void Dispose()
	{
		int i;

		// Only releases pixel data; unlike ClearSetting it leaves the references and index slots
		// in place.
		for( i = 0; i < 10; i++ )
			if( image[i] != null )
				image[i].flush();

		if( bmp_def_hai != null ) bmp_def_hai.flush();
		if( bmp_def_hai2 != null ) bmp_def_hai2.flush();
		if( bmp_def_bighai != null ) bmp_def_bighai.flush();
		if( bmp_def_bighai2 != null ) bmp_def_bighai2.flush();
	}

	//小さい牌の表
	public void PutSmallHai(
			int x, int y, int nWidth, int nHeight, int nHai, int nPlayer, Graphics image_canvas)
	{
		Image img;
		int bmp_x, bmp_y;
		int src_x, src_y;
		int hai_index = nHai;

		// Red fives (0x44, 0x4D, 0x56) map to indices 34, 35, 36, e.g. (0x4D - 0x44) / 9 = 1 gives
		// 35.
		if( (nHai & 0x40) != 0 )
			hai_index = 34 + (nHai - 0x44) / 9;

		// The defaults are used when the player has no configured image, the kind is out of range,
		// or the index exceeds the configured count, e.g. small_hai_hais=34 with a red five.
		if( small_hai_image[nPlayer] < 0
				|| (nHai & 0x3f) >= 34
				|| hai_index >= small_hai_hais )
		{
			//タテ方向のサイズ
			bmp_y = nPlayer % 2 != 0
				? 20
				: 28;

			//ヨコ方向のサイズ
			bmp_x = nPlayer % 2 != 0
				? 28
				: 20;

			//タテ向きのイメージの場合
			if( nPlayer % 2 != 0 )
			{
				//ヨコ方向の位置について
				src_x = (nHai & 0x40) != 0
						//赤ドラの場合
						? 992 + (nHai - 0x44) / 9 * 28
						//赤ドラでない場合
						: nHai * 28;

				//タテ方向の位置について
				src_y = nPlayer / 2 * 20;
			}

			//ヨコ向きのイメージの場合
			else
			{
				//ヨコ方向の位置について
				src_x = nPlayer / 2 * 20;

				//タテ方向の位置について
				src_y = (nHai & 0x40) != 0
						//赤ドラの場合
						? 992 + (nHai - 0x44) / 9 * 28
						//赤ドラでない場合
						: nHai * 28;
			}

			img = nPlayer % 2 != 0
					? bmp_def_hai2
					: bmp_def_hai;
		}

		else
		{
			// A configured cell is square to the sheet, so odd players swap the x and y sizes.
			img = image[small_hai_image[nPlayer]];

			bmp_x = nPlayer % 2 != 0 ? small_hai_size_y : small_hai_size_x;
			bmp_y = nPlayer % 2 != 0 ? small_hai_size_x : small_hai_size_y;

			src_x = small_hai_x[nPlayer] + small_hai_xp[nPlayer] * hai_index;
			src_y = small_hai_y[nPlayer] + small_hai_yp[nPlayer] * hai_index;
		}

		// Scales the source cell to nWidth by nHeight at (x, y); a null observer means no repaint
		// callback is made.
		image_canvas.drawImage(img, x, y, x + nWidth, y + nHeight,
				src_x, src_y, src_x + bmp_x, src_y + bmp_y, null);
	}

	//大きい牌の表
	public void PutBigHai(
			int x, int y, int nWidth, int nHeight, int nHai, int nPlayer, Graphics image_canvas)
	{
		Image img;
		int bmp_x, bmp_y;
		int src_x, src_y;
		int hai_index = nHai;

		if( (nHai & 0x40) != 0 )
			hai_index = 34 + (nHai - 0x44) / 9;

		// Same selection as PutSmallHai, but with 25x35 default cells and red fives from offset
		// 1240.
		if( big_hai_image[nPlayer] < 0
				|| (nHai & 0x3f) >= 34
				|| hai_index >= big_hai_hais )
		{
			//タテ方向のサイズ
			bmp_y = nPlayer % 2 != 0
					? 25
					: 35;

			//ヨコ方向のサイズ
			bmp_x = nPlayer % 2 != 0
					? 35
					: 25;

			//タテ向きのイメージの場合
			if( nPlayer % 2 != 0 )
			{
				//ヨコ方向の位置について
				src_x = (nHai & 0x40) != 0
						//赤ドラの場合
						? 1240 + (nHai - 0x44) / 9 * 35
						//赤ドラでない場合
						: nHai * 35;

				//タテ方向の位置について
				src_y = nPlayer / 2 * 25;
			}

			//ヨコ向きのイメージの場合
			else
			{
				//ヨコ方向の位置について
				src_x = nPlayer / 2 * 25;

				//タテ方向の位置について
				src_y = (nHai & 0x40) != 0
					//赤ドラの場合
					? 1240 + (nHai - 0x44) / 9 * 35
					//赤ドラでない場合
					: nHai  * 35;
			}

			img = nPlayer % 2 != 0
					? bmp_def_bighai2
					: bmp_def_bighai;
		}

		else
		{
			img = image[big_hai_image[nPlayer]];
			bmp_x = nPlayer % 2 != 0 ? big_hai_size_y : big_hai_size_x;
			bmp_y = nPlayer % 2 != 0 ? big_hai_size_x : big_hai_size_y;
			src_x = big_hai_x[nPlayer] + big_hai_xp[nPlayer] * hai_index;
			src_y = big_hai_y[nPlayer] + big_hai_yp[nPlayer] * hai_index;
		}

		image_canvas.drawImage(img, x, y, x + nWidth, y + nHeight,
				src_x, src_y, src_x + bmp_x, src_y + bmp_y, null);
	}

	//小さい牌の裏
	public void PutSmallUraHai(
			int x, int y, int nWidth, int nHeight, int nPlayer, Graphics image_canvas)
	{
		Image img;
		int bmp_x, bmp_y;
		int src_x, src_y;

		// The default back sits in the row or column after the 34 kinds (34*28).
		if( small_urahai_image[nPlayer] < 0 )
		{
			bmp_y = nPlayer % 2 != 0
					? 20
					: 28;
			bmp_x = nPlayer % 2 != 0
					? 28
					: 20;
			if( nPlayer % 2 != 0 )
			{
				src_x = 34 * 28;
				src_y = nPlayer / 2 * 20;
			}
			else
			{
				// Reached only for even players, so 20 * nPlayer / 2 equals the nPlayer / 2 * 20
				// used in the faces.
				src_x = 20 * nPlayer / 2;
				src_y = 34 * 28;
			}
			img = nPlayer % 2 != 0
					? bmp_def_hai2
					: bmp_def_hai;
		}

		else
		{
			img = image[small_urahai_image[nPlayer]];

			bmp_x = nPlayer % 2 != 0 ? small_hai_size_y : small_hai_size_x;
			bmp_y = nPlayer % 2 != 0 ? small_hai_size_x : small_hai_size_y;

			src_x = small_urahai_x[nPlayer];
			src_y = small_urahai_y[nPlayer];
		}

		image_canvas.drawImage(img, x, y, x + nWidth, y + nHeight,
				src_x, src_y, src_x + bmp_x, src_y + bmp_y, null);
	}

	//大きい牌の裏
	public void PutBigUraHai(
			int x, int y, int nWidth, int nHeight, int nPlayer, Graphics image_canvas)
	{
		Image img;
		int bmp_x, bmp_y;
		int src_x, src_y;

		// The big back is at 34*35 with 25x35 cells.
		if( big_urahai_image[nPlayer] < 0 )
		{
			bmp_y = nPlayer % 2 != 0
					? 25
					: 35;
			bmp_x = nPlayer % 2 != 0
					? 35
					: 25;
			if( nPlayer % 2 != 0 )
			{
				src_x = 34 * 35;
				src_y = nPlayer / 2 * 25;
			}
			else
			{
				src_x = 25 * nPlayer / 2;
				src_y = 34 * 35;
			}
			img = nPlayer % 2 != 0
					? bmp_def_bighai2
					: bmp_def_bighai;
		}

		else
		{
			img = image[big_urahai_image[nPlayer]];

			bmp_x = nPlayer % 2 != 0 ? big_hai_size_y : big_hai_size_x;
			bmp_y = nPlayer % 2 != 0 ? big_hai_size_x : big_hai_size_y;

			src_x = big_urahai_x[nPlayer];
			src_y = big_urahai_y[nPlayer];
		}

		image_canvas.drawImage(img, x, y, x + nWidth, y + nHeight,
				src_x, src_y, src_x + bmp_x, src_y + bmp_y, null);
	}

	//小さい立ち牌
	public void PutSmallTachiHai(
			int x, int y, int nWidth, int nHeight, int nPlayer, Graphics image_canvas)
	{
		Image img;
		int bmp_x, bmp_y;
		int src_x, src_y;

		// Standing tiles use the slot after the backs (35*28) with a thickness of 12 instead of
		// the face depth.
		if( small_tachihai_image[nPlayer] < 0 )
		{
			bmp_y = nPlayer % 2 != 0
					? 20
					: 12;
			bmp_x = nPlayer % 2 != 0
					? 12
					: 20;
			if( nPlayer % 2 != 0 )
			{
				src_x = 35 * 28;
				src_y = nPlayer / 2 * 20;
			}
			else
			{
				src_x = 20 * nPlayer / 2;
				src_y = 35 * 28;
			}
			img = nPlayer % 2 != 0
				? bmp_def_hai2
				: bmp_def_hai;
		}

		else
		{
			img = image[small_tachihai_image[nPlayer]];
			// A configured standing tile uses size_z as its thickness, swapped between the axes
			// for odd players.
			bmp_x = nPlayer % 2 != 0 ? small_hai_size_z : small_hai_size_x;
			bmp_y = nPlayer % 2 != 0 ? small_hai_size_x : small_hai_size_z;
			src_x = small_tachihai_x[nPlayer];
			src_y = small_tachihai_y[nPlayer];
		}

		image_canvas.drawImage(img, x, y, x + nWidth, y + nHeight, 
				src_x, src_y, src_x + bmp_x, src_y + bmp_y, null);
	}

	//大きい立ち牌
	public void PutBigTachiHai(
			int x, int y, int nWidth, int nHeight, int nPlayer, Graphics image_canvas)
	{
		Image img;
		int bmp_x, bmp_y;
		int src_x, src_y;

		// Big standing tiles are at 35*35 with a thickness of 15.
		if( big_tachihai_image[nPlayer] < 0 )
		{
			bmp_y = nPlayer % 2 != 0
					? 25
					: 15;
			bmp_x = nPlayer % 2 != 0
					? 15
					: 25;
			if( nPlayer % 2 != 0 )
			{
				src_x = 35 * 35;
				src_y = nPlayer / 2 * 25;
			}
			else
			{
				src_x = 25 * nPlayer / 2;
				src_y = 35 * 35;
			}
			img = nPlayer % 2 != 0
				? bmp_def_bighai2
				: bmp_def_bighai;
		}

		else
		{
			img = image[big_tachihai_image[nPlayer]];
			bmp_x = nPlayer % 2 != 0 ? big_hai_size_z : big_hai_size_x;
			bmp_y = nPlayer % 2 != 0 ? big_hai_size_x : big_hai_size_z;
			src_x = big_tachihai_x[nPlayer];
			src_y = big_tachihai_y[nPlayer];
		}

		image_canvas.drawImage(img, x, y, x + nWidth, y + nHeight,
				src_x, src_y, src_x + bmp_x, src_y + bmp_y, null);
	}

	//GSFの設定を遂行する
	public boolean SetGSF(String inBuff)
	{
		// The old setting is always cleared first, so a null or empty setting leaves only the
		// defaults and returns true.
		ClearSetting();

		if( inBuff == null )
			return true;

		if( inBuff.length() == 0 )
			return true;

		return InterpretGSF(inBuff);
	}

	//設定のクリア
	public void ClearSetting()
	{
		int		nCnt;
		for( nCnt = 0; nCnt < 10; nCnt++ )
			if( image[nCnt] != null )
			{
				image[nCnt].flush();
				image[nCnt] = null;
			}

		for( nCnt = 0; nCnt < 4; nCnt++ )
			small_hai_image[nCnt] = small_urahai_image[nCnt]
					= small_tachihai_image[nCnt]= big_hai_image[nCnt]
					= big_urahai_image[nCnt] = big_tachihai_image[nCnt] = -1;

		// Restores the default green table color along with the indices.
		taku_bg_color = new Color(0, 128, 0);
		small_hai_hais = 0;
		big_hai_hais = 0;
	}

	//卓の背景塗りつぶし
	public void PutTaku(int x, int y, int nWidth, int nHeight, Graphics image_canvas)
	{
		// The previous color is restored so that the caller's drawing color is unchanged.
		Color backup = image_canvas.getColor();
		image_canvas.setColor(taku_bg_color);
		image_canvas.fillRect(x, y, nWidth, nHeight);
		image_canvas.setColor(backup);
	}
}
