/*
 * Keeps one player's cumulative statistics and stores them in a binary file. The file holds an
 * ASCII header, the UTF-16BE name with its length, a format-version byte, then tagged chunks and
 * an end byte 0xff. Each chunk is an id byte, an int size and the payload, written through
 * `DataOutputStreamLE`. `Save` writes the header and then calls `writeObject`. `Load` checks the
 * header and then calls `readObject` on the same stream. `readObject` accepts chunks in any order,
 * skips unknown ids by their size, and treats version-0 files as the old format.
 */
package jp.gr.java_conf.ishihata.maujong;

import java.awt.Component;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import javax.swing.JOptionPane;

import jp.gr.java_conf.ishihata.common.DataInputStreamLE;
import jp.gr.java_conf.ishihata.common.DataOutputStreamLE;

// 1回目の保存データのときにver1_play_games_saに旧バージョンのplay_gamesを格納する
public class MJ_PlayerInfo{
	public int kyokus, agaris, chonbos, furikomis, nakis;
	public int agari_hans_doranashi, agari_hans_doraari;
	public int agari_hans_doranashi_hi, agari_hans_doraari_hi;
	public int agari_menzens;
	public int[] agari_yakus = new int[46];
	public int[] ranks = new int[4];
	/**
	 * Not written as a chunk. It is rebuilt from `ranks` when chunk 11 is read.
	 */
	public int play_games;
	public int end_score_hi, end_score_low, end_score;
	public String name;
	/**
	 * Written as chunk 13. When a file with version below 1 is loaded, it is set to the derived
	 * `play_games`.
	 */
	public int ver1_play_games_sa;
	// USDファイルのヘッダ.
	public static byte[] USD_FILEHEAD;
	static{
		try{USD_FILEHEAD = "MaujongUSDFILE".getBytes("US-ASCII");}
		catch(Exception e){}
	}

	public MJ_PlayerInfo(){
		Initialize();
	}

	public void Initialize(){
		kyokus = agaris = chonbos = furikomis = nakis = 0;
		agari_hans_doranashi = agari_hans_doraari = 0;
		agari_hans_doranashi_hi = agari_hans_doraari_hi = 0;
		agari_menzens = 0;
		play_games = 0;
		end_score_hi = end_score_low = -1;// とりあえず
		end_score = 0;
		ver1_play_games_sa = 0;
		for(int i=0; i<46; i++) agari_yakus[i] = 0;
		for(int i=0; i<4; i++) ranks[i] = 0;
	}

	/**
	 * These overloads default to `mode_from_menu` true, so a failure to open shows a dialog, and
	 * to no title array.
	 */
	public boolean Load(String file){return Load(file, null, true, null);}
	public boolean Load(String file, Component parent){return Load(file, parent, true, null);}
	public boolean Load(String file, Component parent, boolean mode_from_menu){return Load(file, parent, mode_from_menu, null);}
	public boolean Load(String file, Component parent, boolean mode_from_menu, String[] title_plus){
		if(file == null) return false;
		System.out.println("Reading " + file);
		FileInputStream fis;
		try{fis = new FileInputStream(file);}
		catch(Exception e){
			System.out.println("Cannot read " + file);
			if(mode_from_menu){
				JOptionPane.showMessageDialog(parent, "プレイヤー情報の読み込みに失敗しました。", "Error!", JOptionPane.ERROR_MESSAGE);
			}
			return false;
		}

		byte[] head_data = new byte[USD_FILEHEAD.length];
		// A single read may return fewer bytes. The header contains no zero bytes, so any unread
		// positions left at 0 fail the comparison below.
		try{fis.read(head_data, 0, USD_FILEHEAD.length);}
		catch(Exception e){}
		int i=USD_FILEHEAD.length - 1;
		// Compares from the last byte backwards. `i` reaches -1 only when every header byte
		// matches.
		while(i>=0 && head_data[i] == USD_FILEHEAD[i]){i--;}
		if (i>=0){// 読み込んだのはUSDファイルじゃない。
			System.out.println("Format error.");
			try{fis.close();}
			catch(Exception e){}
			return false;
		}

		// The stream is now positioned just past the header.
		boolean ret = readObject(fis, title_plus);
		try{fis.close();}
		catch(Exception e){}
		return ret;
	}

	public boolean Save(String file){return Save(file, null, null);}
	public boolean Save(String file, Component parent){return Save(file, parent, null);}
	public boolean Save(String file, Component parent, String[] title_plus){
		if(file == null) return false;
		if(file.equals("")) return false;
		FileOutputStream fos;
		try{fos = new FileOutputStream(file);}
		catch(Exception e){
			// The error dialog appears only for a non-null, visible parent.
			if((parent != null) && parent.isVisible()){
				JOptionPane.showMessageDialog(parent, "プレイヤー情報の保存に失敗しました。", "Error!", JOptionPane.ERROR_MESSAGE);
			}
			return false;}
		// Header and body write errors are swallowed, so true only means the file could be
		// created.
		try{fos.write(USD_FILEHEAD);}	// USDファイルヘッダの書き込み。
		catch(Exception e){}

		writeObject(fos, title_plus);
		try{fos.close();}
		catch(Exception e){}
		return true;
	}

	public void writeObject(OutputStream os, String[] title_plus){
		try{
			DataOutputStreamLE dos = new DataOutputStreamLE(os);

			int size;
			byte[] data= new byte[0];

			// If `name` is null, the exception is caught and an empty name with length 0 is
			// written. For example, "太郎" is 4 bytes.
			try{data = name.getBytes("UTF-16BE");
			}catch(Exception e){}
			size = data.length;
			dos.writeInt(size);
			os.write(data);

			// Readers treat any version below 1 as the old format.
			os.write(1);	// フォーマットのバージョン

			// A single-int chunk declares size 4.
			os.write(0);
			dos.writeInt(4);
			dos.writeInt(kyokus);
			os.write(1);
			dos.writeInt(4);
			dos.writeInt(agaris);
			os.write(2);
			dos.writeInt(4);
			dos.writeInt(chonbos);
			os.write(3);
			dos.writeInt(4);
			dos.writeInt(furikomis);
			os.write(4);
			dos.writeInt(4);
			dos.writeInt(nakis);
			os.write(5);
			dos.writeInt(4);
			dos.writeInt(agari_hans_doranashi);
			os.write(6);
			dos.writeInt(4);
			dos.writeInt(agari_hans_doraari);
			os.write(7);
			dos.writeInt(4);
			dos.writeInt(agari_hans_doranashi_hi);
			os.write(8);
			dos.writeInt(4);
			dos.writeInt(agari_hans_doraari_hi);

			os.write(9);
			// The size is 184 bytes, one int for each of the 46 yaku.
			dos.writeInt(46*4);
			for(int i=0; i<46; i++){
				dos.writeInt(agari_yakus[i]);
			}

			os.write(10);
			dos.writeInt(4);
			dos.writeInt(agari_menzens);

			os.write(11);
			dos.writeInt(4*4);
			for(int i=0; i<4; i++){
				dos.writeInt(ranks[i]);
			}

			os.write(12);
			dos.writeInt(4);
			dos.writeInt(end_score_hi);

			os.write(13);
			dos.writeInt(4);
			dos.writeInt(ver1_play_games_sa);

			os.write(14);
			dos.writeInt(4);
			dos.writeInt(end_score_low);

			os.write(15);
			dos.writeInt(4);
			dos.writeInt(end_score);

			// The titles chunk is written only when an array is passed, and the array needs 10
			// entries. Its size is 40 plus the total string bytes, because each string carries its
			// own int length. Ten empty strings give a size of 40.
			if(title_plus != null){
				os.write(16);
				size = 0;
				for(int i=0; i<10; i++){
					try{size += title_plus[i].getBytes("UTF-16BE").length;
					}catch(Exception e){}
				}
				dos.writeInt(4*10 + size);
				for(int i=0; i<10; i++){
					data = new byte[0];
					try{data = title_plus[i].getBytes("UTF-16BE");
					}catch(Exception e){}
					dos.writeInt(data.length);
					os.write(data);
				}
			}

			os.write(0xff);
		}catch(Exception e){}
	}
	/**
	 * Fields are assigned as chunks are read, so a false return can leave earlier fields already
	 * changed.
	 */
	public boolean readObject(InputStream is, String[] title_plus){
		try{
			int id_length, id=0, size;
			DataInputStreamLE dis = new DataInputStreamLE(is);

			id_length = dis.readInt();
			// A negative length makes the array allocation throw, and the load returns false.
			if(id_length > 256){// 異常
				System.out.println("Invalid name (name is too long).");
				return false;
			}

			byte[] data = new byte[id_length];

			is.read(data, 0, id_length);
			try{name = new String(data, "UTF-16BE");}
			catch(Exception e){}

			// At end of stream the version reads -1, which also counts as the old format.
			int version = is.read();

			while(true){
				if((id = is.read()) < 0) break;
				if(id == 0xff) break;
				size = dis.readInt();
				switch(id){
					case 0:
						kyokus = dis.readInt();
						break;
					case 1:
						agaris = dis.readInt();
						break;
					case 2:
						chonbos = dis.readInt();
						break;
					case 3:
						furikomis = dis.readInt();
						break;
					case 4:
						nakis = dis.readInt();
						break;
					case 5:
						agari_hans_doranashi = dis.readInt();
						break;
					case 6:
						agari_hans_doraari = dis.readInt();
						break;
					case 7:
						agari_hans_doranashi_hi = dis.readInt();
						break;
					case 8:
						agari_hans_doraari_hi = dis.readInt();
						break;
					case 9:	// chunk agari_yakus
						// A size above 184 indexes past `agari_yakus`, and the whole load returns
						// false.
						for(int i=0; i<size / 4; i++){
							agari_yakus[i] = dis.readInt();
						}
						break;
					case 10:
						agari_menzens = dis.readInt();
						break;
					case 11:
						// Always reads 4 ints whatever the declared size. For example, ranks 3, 2,
						// 1, 0 give `play_games` = 6.
						for(int i=0; i<4; i++)
							ranks[i] = dis.readInt();
						play_games = ranks[0] + ranks[1] + ranks[2] + ranks[3];
						break;
					case 12:
						end_score_hi = dis.readInt();
						break;
					case 13:
						ver1_play_games_sa = dis.readInt();
						break;
					case 14:
						end_score_low = dis.readInt();
						break;
					case 15:
						end_score = dis.readInt();
						break;
					case 16:
						if(title_plus == null){
							// Without a destination array the whole titles chunk is skipped.
							is.skip(size);
							break;
						}
						for(int i=0; i<10; i++){
							size = dis.readInt();
							data = new byte[size];
							is.read(data, 0, size);
							try{title_plus[i] = new String(data, "UTF-16BE");}
							catch(Exception e){}
						}
						break;
					default:
						// Unknown ids are skipped by their declared size, so files with extra
						// chunks still load.
						is.skip(size);
				}
			}
			if(version < 1){// 旧フォーマット
				ver1_play_games_sa = play_games;
			}
			return true;
		}catch(Exception e){ return false;}
	}

	public void NewPlayer(String name){
		// Resets every statistic before setting the new name.
		Initialize();
		this.name = name;
	}
}
