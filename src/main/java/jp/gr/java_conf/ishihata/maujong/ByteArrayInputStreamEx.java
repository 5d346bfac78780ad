/*
 * ByteArrayInputStream whose getPos exposes the protected read index pos; with the offset
 * constructor it starts at offset rather than 0.
 */
package jp.gr.java_conf.ishihata.maujong;

import java.io.ByteArrayInputStream;

public class ByteArrayInputStreamEx extends ByteArrayInputStream {
    public ByteArrayInputStreamEx (byte[] buf) {
        super(buf);
    }

    public ByteArrayInputStreamEx (byte[] buf,int offset,int length) {
        super(buf,offset,length);
    }

	public int getPos() {
		return pos;
	}
}
