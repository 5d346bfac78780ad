/*
 * Checks that the running Java is at least a given major.minor, and reports a shortfall on the
 * console and in an error dialog. checkJRE reads java.version and hands the comparison to
 * isVersionOK, which maps "1.x" numbers onto x before comparing.
 */
package jp.gr.java_conf.ishihata.common;

import javax.swing.JOptionPane;

/**
 * 実行中のJavaのバージョンを調べる
 */
public class CheckJRE
{
	/**
	 * 実行中のJavaが major.minor 以上なら true。
	 * "1.8.0" のような旧形式と "17.0.15" のような新形式の両方を読む。
	 */
	public boolean checkJRE(int major, int minor)
	{
		String ver = System.getProperty("java.version");
		if(isVersionOK(ver, major, minor))
			return true;
		String msg = "このプログラムの実行には Java " + major + "." + minor + " 以上が必要です。\n現在のバージョン : " + ver;
		System.out.println(msg);
		try {
			JOptionPane.showMessageDialog(null, msg, "Java のバージョン", JOptionPane.ERROR_MESSAGE);
		} catch(Exception e) {}
		return false;
	}

	public static boolean isVersionOK(String ver, int major, int minor)
	{
		if(ver == null)
			return false;
		String[] s = ver.split("[^0-9]+");
		int[] v = new int[2];
		int n = 0;
		for(int i = 0; i < s.length && n < 2; i++) {
			if(s[i].length() == 0)
				continue;
			try {
				v[n++] = Integer.parseInt(s[i]);
			} catch(NumberFormatException e) {
				return false;
			}
		}
		if(n == 0)
			return false;
		// 9 以降は "9", "17.0.15" のように先頭が主バージョン、それより前は "1.x"
		if(v[0] == 1) {
			v[0] = v[1];
			v[1] = 0;
		}
		// The request is normalised the same way. (1, 8) becomes (8, 0), so "1.8.0" read as {8, 0}
		// passes, and "17.0.15" read as {17, 0} passes because 17 > 8.
		if(major == 1) {
			major = minor;
			minor = 0;
		}
		if(v[0] != major)
			return v[0] > major;
		return v[1] >= minor;
	}
}
