/*
 * Stand-in for the maker's library class cn.telvebex.sdk.util.Codec (not in the project): the
 * maker's scheme is not rebuilt; this one is plain JDK Base64 and GZIP. A text is Base64 of its
 * UTF-8 bytes; encode wraps the Base64 of the data in GZIP and Base64 again, unwrap takes that off.
 */
package cn.telvebex.sdk.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public final class Codec {

	public static String encodeText(String text) {
		return Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8));
	}

	public static String decodeText(String text) {
		return new String(Base64.getDecoder().decode(text), StandardCharsets.UTF_8);
	}

	public static String encode(byte[] data) {
		try {
			ByteArrayOutputStream buffer = new ByteArrayOutputStream();
			GZIPOutputStream out = new GZIPOutputStream(buffer);
			out.write(Base64.getEncoder().encode(data));
			out.close();
			return Base64.getEncoder().encodeToString(buffer.toByteArray());
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	public static String unwrap(String text) {
		try {
			InputStream in = new GZIPInputStream(new ByteArrayInputStream(Base64.getDecoder().decode(text.trim())));
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] chunk = new byte[1024];
			for (int n; (n = in.read(chunk)) > 0;)
				out.write(chunk, 0, n);
			return new String(out.toByteArray(), StandardCharsets.US_ASCII);
		} catch (IOException e) {
			throw new IllegalArgumentException(e);
		}
	}

	public static byte[] decode(String text) {
		return Base64.getDecoder().decode(unwrap(text));
	}
}
