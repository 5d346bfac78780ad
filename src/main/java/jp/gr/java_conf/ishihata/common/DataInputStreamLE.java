/*
 * Reads little-endian integers and length-prefixed strings from the wrapped stream, in the layout
 * DataOutputStreamLE writes. Every read goes through readU8, so a stream that ends partway through
 * a value throws EOFException instead of returning partial data.
 */
package jp.gr.java_conf.ishihata.common;

import java.io.EOFException;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * リトルエンディアンで数値を読む入力ストリーム (DataOutputStreamLE の逆)
 */
public class DataInputStreamLE extends FilterInputStream
{
	public DataInputStreamLE(InputStream in)
	{
		super(in);
	}

	private int readU8() throws IOException
	{
		int c = in.read();
		if(c < 0)
			throw new EOFException();
		return c;
	}

	public final int readInt() throws IOException
	{
		int b0 = readU8(), b1 = readU8(), b2 = readU8(), b3 = readU8();
		// Bytes arrive least significant first: 0x78 0x56 0x34 0x12 gives 0x12345678.
		return b0 | (b1 << 8) | (b2 << 16) | (b3 << 24);
	}

	public final short readShort() throws IOException
	{
		int b0 = readU8(), b1 = readU8();
		return (short)(b0 | (b1 << 8));
	}

	private byte[] readBytes(int len) throws IOException
	{
		byte[] b = new byte[len];
		for(int i = 0; i < len; i++)
			b[i] = (byte)readU8();
		return b;
	}

	/** バイト数 (short) に続く UTF-8 文字列 */
	public final String readUTF() throws IOException
	{
		// The prefix is masked to an unsigned value, so lengths up to 65535 are read.
		return new String(readBytes(readShort() & 0xffff), "UTF-8");
	}

	/** 文字数 (short) に続く UTF-16BE 文字列 */
	public final String readUTF16BE() throws IOException
	{
		return new String(readBytes((readShort() & 0xffff) * 2), "UTF-16BE");
	}
}
