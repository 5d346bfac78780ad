/*
 * Checks CheckJRE's version test against a required major and minor, covering 1.x strings, a bare
 * major and a non-numeric string. It also checks that values written by DataOutputStreamLE read
 * back from DataInputStreamLE, and that a read past the end throws EOFException.
 */
package jp.gr.java_conf.ishihata.common;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;

import org.junit.jupiter.api.Test;

class CommonTest
{
	@Test
	void jreVersionsOldAndNew()
	{
		assertTrue(CheckJRE.isVersionOK("17.0.15", 1, 3));
		assertTrue(CheckJRE.isVersionOK("1.8.0_392", 1, 3));
		assertFalse(CheckJRE.isVersionOK("1.2.2", 1, 3));
		assertTrue(CheckJRE.isVersionOK("11", 11, 0));
		assertFalse(CheckJRE.isVersionOK("9.0.4", 11, 0));
		assertFalse(CheckJRE.isVersionOK("abc", 1, 3));
		assertTrue(new CheckJRE().checkJRE(1, 3));
	}

	@Test
	void littleEndianStreamsReadBackWhatTheyWrite() throws Exception
	{
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStreamLE out = new DataOutputStreamLE(bytes);
		out.writeInt(0x01020304);
		out.writeShort(-2);
		out.writeByte(7);
		out.writeUTF("まうじゃん");
		out.writeUTF16BE("東南西北");
		byte[] b = bytes.toByteArray();
		// 0x01020304 is stored low byte first as 4 3 2 1, and the short -2 (0xFFFE) as -2 then -1.
		assertArrayEquals(new byte[] {4, 3, 2, 1, -2, -1, 7}, java.util.Arrays.copyOf(b, 7));

		DataInputStreamLE in = new DataInputStreamLE(new ByteArrayInputStream(b));
		assertEquals(0x01020304, in.readInt());
		assertEquals(-2, in.readShort());
		assertEquals(7, in.read());
		assertEquals("まうじゃん", in.readUTF());
		assertEquals("東南西北", in.readUTF16BE());
		assertThrows(EOFException.class, in::readInt);
	}
}
