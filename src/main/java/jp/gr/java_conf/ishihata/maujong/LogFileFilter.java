/*
 * File chooser filter that shows directories and files whose names end in ".txt", ignoring case.
 */
package jp.gr.java_conf.ishihata.maujong;

import java.io.File;
import javax.swing.filechooser.FileFilter;

// ログの書き出し用のファイルフィルタ (テキストファイル)
class LogFileFilter extends FileFilter {
	public boolean accept(File f){
		return f.isDirectory() || f.getName().toLowerCase().endsWith(".txt");
	}
	public String getDescription(){
		return "テキストファイル (*.txt)";
	}
}
