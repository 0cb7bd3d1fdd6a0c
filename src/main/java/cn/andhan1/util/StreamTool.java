/*
 * Drains an input stream into a byte array, 1024 bytes at a time. The stream is closed even when a
 * read throws, and an empty stream gives an empty array.
 */
package cn.andhan1.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class StreamTool {
	/** Reads the stream to its end and closes it. */
	public static byte[] read(InputStream inStream) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[1024];
		int len;
		try {
			while ((len = inStream.read(buffer)) != -1) {
				out.write(buffer, 0, len);
			}
		} finally {
			inStream.close();
		}
		return out.toByteArray();
	}
}
