/*
 * Stand-in for the maker's library class cn.telvebex.sdk.util.LogPacker (not in the project): the
 * log is packed as a plain JDK zip holding one entry under the packer's name.
 */
package cn.telvebex.sdk.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public final class LogPacker {

	private final String name;

	public LogPacker(String name) {
		this.name = name;
	}

	public byte[] pack(byte[] log) throws IOException {
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		ZipOutputStream zip = new ZipOutputStream(buffer);
		zip.putNextEntry(new ZipEntry(name));
		zip.write(log);
		zip.closeEntry();
		zip.close();
		return buffer.toByteArray();
	}
}
