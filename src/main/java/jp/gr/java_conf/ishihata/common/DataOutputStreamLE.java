/*
 * Writes little-endian shorts and ints and length-prefixed strings to the wrapped stream, in the
 * layout DataInputStreamLE reads back.
 */
package jp.gr.java_conf.ishihata.common;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * リトルエンディアンで数値を書く出力ストリーム (DataInputStreamLE で読み戻す)
 */
public class DataOutputStreamLE extends FilterOutputStream
{
	public DataOutputStreamLE(OutputStream out)
	{
		super(out);
	}

	public final void writeByte(int v) throws IOException
	{
		out.write(v);
	}

	public final void writeShort(int v) throws IOException
	{
		// OutputStream.write keeps only the low eight bits, so each shift emits the next byte:
		// 0x1234 goes out as 0x34, then 0x12.
		out.write(v);
		out.write(v >> 8);
	}

	public final void writeInt(int v) throws IOException
	{
		out.write(v);
		out.write(v >> 8);
		out.write(v >> 16);
		out.write(v >> 24);
	}

	/** バイト数 (short) に続く UTF-8 文字列 */
	public final void writeUTF(String s) throws IOException
	{
		byte[] b = s.getBytes("UTF-8");
		writeShort(b.length);
		out.write(b);
	}

	/** 文字数 (short) に続く UTF-16BE 文字列 */
	public final void writeUTF16BE(String s) throws IOException
	{
		// The prefix counts chars, not bytes; each char becomes two bytes here.
		writeShort(s.length());
		out.write(s.getBytes("UTF-16BE"));
	}
}
