/*
 * Writes a plain-text game log to one fixed file under `MJ_App.save_dir_plus` through a single
 * shared `FileWriter`. Every write method returns false without writing while that writer is null.
 * `Create` truncates the file and `Open` appends to it, and each closes any current writer first.
 * The formatting methods build rounds, tiles, hands, yaku and scores out of `Write`, `WriteLine`
 * and `WriteHai`. `FileOut` and `Delete` work on the file itself, closing the writer first and
 * then putting the previous open or closed state back.
 */
package jp.gr.java_conf.ishihata.maujong;

import java.awt.Component;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.text.MessageFormat;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;

public class MJ_Log{
	private static final String LOGFILE = MJ_App.save_dir_plus + "MJLog.txt";
	private FileWriter fw=null;
	public boolean Close(){
		if(fw!=null){try{fw.close();}catch(Exception e){}}
		fw=null;
		return true;
	}
	public boolean Create(){
		Close();
		// If the `FileWriter` constructor throws, `fw` is still null because `Close` cleared it,
		// so the method returns false.
		try{fw=new FileWriter(LOGFILE);}catch(Exception e){return (fw==null)?false:true;}
		return (fw==null)?false:true;
	}
	public boolean Open(){
		Close();
		try{fw=new FileWriter(LOGFILE, true);}catch(Exception e){return (fw==null)?false:true;}
		return (fw==null)?false:true;
	}
	public boolean WriteLine(){return WriteLine("");}
	public boolean WriteLine(String msg){
		if(fw==null) return false;
		try{
			// Only `WriteLine` flushes. Text sent with `Write` alone stays buffered until the next
			// `WriteLine` or `Close`. Write errors are swallowed, so true only means a writer was
			// open.
			fw.write(msg);
			fw.write("\n");
			fw.flush();
		}catch(Exception e){}
		return true;
	}
	public boolean Write(String msg){
		if(fw==null) return false;
		try{fw.write(msg);}catch(Exception e){}
		return true;
	}

	public boolean WritePlayerAction(MJ_Player p, String action){return WritePlayerAction(p, action, true);}
	public boolean WritePlayerAction(MJ_Player p, String action, boolean change_line){
		if(fw==null) return false;

		String name = p.name;

		Write(name);
		// Pads the name with spaces to 12 bytes in the platform default encoding. For example,
		// "Bob" is 3 bytes and gets 9 spaces. A name of 12 bytes or more gets no padding.
		for(int i=12-name.getBytes().length; i>0; i--){Write(" ");}
		Write(" : ");
		Write(action);
		if(change_line){WriteLine();}
		return true;
	}
	public boolean WriteKyoku(int kyoku){
		if(fw==null) return false;
		// Splits the round number into a wind index and a number index. For example, kyoku 5 gives
		// `KAZE_NAME[1]` and `NUMBER_NAME[1]`.
		int k = kyoku / 4;
		int n = kyoku % 4;
		Write(MJ_App.KAZE_NAME[k]);
		Write(MJ_App.NUMBER_NAME[n]);
		Write("局");
		return true;
	}
	public boolean WriteHai(int hai){
		if(fw==null) return false;
		final String[] SHUNAME = {"萬", "筒", "索"};
		final String[] JNAME = {"東", "南", "西", "北", "白", "発", "中"};
		// The low 6 bits hold the tile index and bit 0x40 marks a red tile. Indexes 0–26 are
		// suited tiles, where h/9 picks the suit and h%9 the rank: h=13 gives `NUMBER_NAME[4]` and
		// 筒. Indexes 27–33 map to `JNAME`.
		int h = hai & 63;

		if(h<27){
			if ((hai & 0x40) != 0) Write("赤");	// 赤有りなら、
			Write(MJ_App.NUMBER_NAME[h % 9]);
			Write(SHUNAME[h / 9]);
		}
		else Write(JNAME[h - 27]);
		return true;
	}
	public boolean WriteScore(MJ_Player[] p){
		if(fw==null) return false;
		Write("<点数>\n");
		String msg;
		for(int i=0; i<4; i++){
			// Scores are stored in hundreds, so a score of 250 prints as 25000点.
			msg = MessageFormat.format("{0,number,#######}点", new Integer(p[i].score*100));
			WritePlayerAction(p[i], msg);
		}
		return true;
	}

	public boolean WriteScoreInc(MJ_Player[] p, int[] inc){
		if(fw==null) return false;
		Write("<点数>\n");
		String msg;
		for(int i=0; i<4; i++){
			// Prints "old ± amount = new" without changing `p[i].score`. For example, score 250
			// and inc -80 print "25000 - 8000 = 17000点".
			msg = MessageFormat.format("{0,number,#######} {1} {2,number,######} = {3,number,#######}点",
			 new Integer(p[i].score*100), (inc[i]<0)?"-":"+", new Integer(Math.abs(inc[i])*100), new Integer((p[i].score+inc[i])*100));
			WritePlayerAction(p[i], msg);
		}
		return true;
	}

	public boolean WriteAgari(MJ_Calc mc, MJ_Player p, MJ_Ba ba){
		if(fw==null) return false;
		final String[] SCORE_KIND_NAME = {"", "満貫", "ハネ満", "倍満", "三倍満", "役満"};

		WriteDoras(ba);
		// Ura-dora are written only when the winner's `reach_flag` is nonzero.
		if(p.reach_flag != 0) WriteUradoras(ba);


		Write("<役>\n");
		for(int i=0; i<46; i++){
			if (mc.yaku[i] != 0){
				Write(RULE.YAKU_NAME[i]);
				// Each yaku-name character is counted as two columns and padded to 16. A
				// 3-character name gets 10 spaces. Only slots with a nonzero han value are
				// printed.
				int k = 16 - RULE.YAKU_NAME[i].length()*2;
				for(; k>0; k--) Write(" ");
				Write(MessageFormat.format("{0,number,##}飜\n", new Integer(mc.yaku[i])));
			}
		}
		Write("\n");
		WriteLine(MessageFormat.format("{0,number,###}符  {1,number,##}飜  {2}  {3,number,######}点",
		 new Integer(mc.fu), new Integer(mc.han - 2), SCORE_KIND_NAME[mc.score_kind], new Integer(mc.score)));
		return true;
	}
	public boolean WriteTehai(MJ_Player p){
		if(fw==null) return false;
		final String[] HAINAME = {"一", "二", "三", "四", "五", "六", "七", "八", "九",
		 "①", "②", "③", "④", "⑤", "⑥", "⑦", "⑧", "⑨", "Ⅰ", "Ⅱ", "Ⅲ", "Ⅳ", "Ⅴ", "Ⅵ", "Ⅶ", "Ⅷ", "Ⅸ",
		 "東", "南", "西", "北", "白", "発", "中"};
		// Writes two rows. The first marks each tile with 赤 or a full-width space, so the mark
		// sits above that tile's name in the second row. Each meld group is preceded by a
		// separator in both rows. A negative `tsumohai` means no drawn tile.
		MJ_Tehai t = p.tehai;

		// 赤牌の色をつける　以下同じ
		for(int i=0; i<t.tehai_max; i++) Write(((t.tehai[i] & 0x40) != 0) ? "赤" : "　");
		if(p.tsumohai>=0) Write(((p.tsumohai & 0x40) != 0) ? "赤" : "　");
		for(int i=0; i<t.mkos; i++){
			Write(" ");
			for(int j=0; j<3; j++) Write(((t.minkou_hai[j][i] & 0x40) != 0) ? "赤" : "　");
		}
		for(int i=0; i<t.mkas; i++){
			Write(" ");
			for(int j=0; j<4; j++) Write(((t.minkan_hai[j][i] & 0x40) != 0) ? "赤" : "　");
		}
		for(int i=0; i<t.akas; i++){
			Write(" ");
			for(int j=0; j<4; j++) Write(((t.ankan_hai[j][i] & 0x40) != 0) ? "赤" : "　");
		}
		for(int i=0; i<t.mss; i++){
			Write(" ");
			for(int j=0; j<3; j++) Write(((t.minshun_hai[j][i] & 0x40) != 0) ? "赤" : "　");
		}
		Write("\n");

		for(int i=0; i<t.tehai_max; i++) Write(HAINAME[t.tehai[i] & 0x3f]);
		if(p.tsumohai>=0) Write(HAINAME[p.tsumohai & 0x3f]);
		for(int i=0; i<t.mkos; i++){
			Write(" ");
			for(int j=0; j<3; j++) Write(HAINAME[t.minkou_hai[j][i] & 0x3f]);
		}
		for(int i=0; i<t.mkas; i++){
			Write(" ");
			for(int j=0; j<4; j++) Write(HAINAME[t.minkan_hai[j][i] & 0x3f]);
		}
		for(int i=0; i<t.akas; i++){
			// A concealed kan shows only its two middle tiles, with "[]" standing for each outer
			// tile.
			Write(" []");
			for(int j=1; j<3; j++) Write(HAINAME[t.ankan_hai[j][i] & 0x3f]);
			Write("[]");
		}
		for(int i=0; i<t.mss; i++){
			Write(" ");
			for(int j=0; j<3; j++) Write(HAINAME[t.minshun_hai[j][i] & 0x3f]);
		}
		WriteLine();
		return true;
	}
	public boolean WriteDoras(MJ_Ba ba){
		if(fw==null) return false;
		Write("ドラ : ");
		// Tiles are comma-separated with a newline after the last one. When `doras` is 0, no
		// newline follows "ドラ : ".
		for(int i=0; i<ba.doras; i++){WriteHai(ba.get_dora(i)); Write((i<ba.doras-1)?",":"\n");}
		return true;
	}
	public boolean WriteUradoras(MJ_Ba ba){
		if(fw==null) return false;
		// With no ura-dora, nothing at all is written.
		if (ba.uradoras == 0) return true;
		Write("裏ドラ : ");
		for(int i=0; i<ba.uradoras; i++){WriteHai(ba.get_uradora(i)); Write((i<ba.uradoras-1)?",":"\n");}
		return true;
	}
	public boolean FileOut(Component parent){
		// The existence check applies only while no writer is open. An open writer means the log
		// file is in use.
		if(fw==null){
			File file=new File(LOGFILE);
			try{
				if (!file.exists()){
					JOptionPane.showMessageDialog(parent, "現在ログは出力されていません。", "Output log-file", JOptionPane.ERROR_MESSAGE);
					return false;
				}
			}
			catch(Exception e){
				JOptionPane.showMessageDialog(parent, "ログにアクセスできません。", "Output log-file", JOptionPane.ERROR_MESSAGE);
				return false;
			}
		}

		LogFileFilter filter = new LogFileFilter();
		JFileChooser f=new JFileChooser();
		int result;
		try{
			f.setDialogTitle("ログの書き出し");
			f.setFileFilter(filter);
			result=f.showSaveDialog(parent);
		}catch(Exception e){
			return false;
		}
		boolean reopen=false;
		// A cancelled dialog returns true and leaves the writer untouched.
		if (result==JFileChooser.APPROVE_OPTION){
			// Close once because something is using the file; reopen only a log that was open
			reopen=(fw!=null);
			Close();
		}
		else return true;
		FileInputStream in=null;
		FileOutputStream out=null;
		try{
			// Copies byte by byte. A failed copy shows a dialog, but the streams are still closed,
			// the writer is reopened and the method returns true.
			in=new FileInputStream(LOGFILE);
			out=new FileOutputStream(f.getSelectedFile());
			int c;
			while((c=in.read())!=-1){
				out.write(c);
			}
		}
		catch(Exception e){
			JOptionPane.showMessageDialog(parent, "ファイルのコピーに失敗しました。", "Output log-file", JOptionPane.ERROR_MESSAGE);
		}
		try{
			if(in!=null)in.close();
			if(out!=null)out.close();
		}
		catch(Exception e){}

		if(reopen){
			// reopen the file
			Open();
		}
		return true;
	}

	// ログを消す。(ログを開いていない場合、ログを開いていない状態になる)
	public boolean Delete(){
		// `Create` truncates the file. If the log was not open before, it is closed again, so only
		// the file contents change. The method returns true whether or not `Create` succeeded.
		boolean fileopened = (fw == null) ? false: true;
		Close();
		Create();
		if(!fileopened) Close();
		return true;
	}
}
