/*
 * Stand-in for the maker's library class cn.telvebex.sdk.util.Encryptor (not in the project): the
 * maker's cipher is not rebuilt; the text is wrapped the plain way Codec.encode does.
 */
package cn.telvebex.sdk.util;

import java.nio.charset.StandardCharsets;

public final class Encryptor {

	public static String encrypt(String text) {
		return Codec.encode(text.getBytes(StandardCharsets.UTF_8));
	}
}
