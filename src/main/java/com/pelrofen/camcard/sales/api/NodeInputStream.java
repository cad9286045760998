/*
 * Reads a stream of records. Each record has three "key=value" header lines (time, name, size),
 * and each line ends in '\r' plus one more byte; size body bytes and two trailing bytes follow.
 * Callers pair hasNode() with readNode(): hasNode() reads one byte ahead into pending, and
 * readNode()'s first readLine() starts from that byte. A body is kept in memory as a String when
 * no cache directory is given, or written through ISEncryptFile under the cache directory, and the
 * returned Node records which.
 */
package com.pelrofen.camcard.sales.api;

import com.pelrofen.encryptfile.ISEncryptFile;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class NodeInputStream extends BufferedInputStream {

	boolean peeked = false;
	// byte read ahead by hasNode(), -1 once consumed
	byte pending;

	public NodeInputStream(InputStream in) {
		super(in);
	}

	/**
	 * Collects bytes up to but not including '\r', then reads and drops the byte after it, with
	 * the pending byte from hasNode() as the first character; e.g. "size=12\r\n" yields "size=12".
	 */
	String readLine() throws IOException {
		byte[] buffer = new byte[1024];
		byte c;
		int index = 0;
		if (pending != -1) {
			c = pending;
			pending = -1;
		} else {
			c = (byte) read();
		}
		while (true) {
			buffer[index++] = c;
			c = (byte) read();
			if (c == '\r') {
				break;
			}
		}
		read();
		return new String(buffer, 0, index);
	}

	/**
	 * Consumes one byte to test for end of stream, and readLine() later reuses it, so a node must
	 * not be read without calling this first.
	 */
	public boolean hasNode() throws IOException {
		pending = (byte) read();
		peeked = true;
		if (pending == -1) {
			return false;
		}
		return true;
	}

	/**
	 * Takes each header value after the first "=". A size of -1 marks an absent node: two bytes
	 * are skipped and the node gets exist false and no content.
	 */
	public Node readNode(String cache) throws IOException {
		long time = Long.parseLong(readLine().split("=")[1]);
		String name = readLine().split("=")[1];
		int size = Integer.parseInt(readLine().split("=")[1]);
		Node node = new Node(name, time, size, null);
		if (size == -1) {
			read();
			read();
			node.exist = false;
			return node;
		}
		OutputStream os;
		if (cache == null) {
			os = new ByteArrayOutputStream();
			node.setFile(false);
		} else {
			// Rejects the name before any file is created if it would resolve outside the cache
			// directory.
			checkInsideCache(cache, name);
			os = new ISEncryptFile.FileOutputStream(cache + "/" + name);
			node.setFile(true);
		}
		try {
		byte[] bs = new byte[1024];
		// Each read asks for at most 1024 bytes and never more than remain, so copying stops
		// exactly at size; e.g. size 2500 asks for 1024, 1024, then 452.
		int capacity = size > 1024 ? 1024 : size;
		while (true) {
			int len = read(bs, 0, capacity);
			// End of stream before size bytes ends the copy early and keeps what was read.
			if (len == -1) {
				break;
			}
			os.write(bs, 0, len);
			size -= len;
			capacity = size > 1024 ? 1024 : size;
			if (size == 0) {
				break;
			}
		}
		// Skips the two bytes that follow the body.
		read();
		read();
		} finally {
			// Closes the buffer or file even when a read throws.
			os.close();
		}
		if (cache == null) {
			// In memory mode content is the body decoded with the platform default charset; in
			// file mode it is the written file's path.
			node.setContent(((ByteArrayOutputStream) os).toString());
		} else {
			node.setContent(cache + "/" + name);
		}
		return node;
	}

	/**
	 * Compares canonical paths, so ".." segments and links are resolved before the prefix check,
	 * and the appended separator keeps a sibling directory such as cache2 from matching cache.
	 */
	private static void checkInsideCache(String cache, String name) throws IOException {
		String dirPath = new File(cache + "/").getCanonicalPath();
		String targetPath = new File(cache + "/" + name).getCanonicalPath();
		String prefix = dirPath.endsWith(File.separator) ? dirPath : dirPath + File.separator;
		if (!targetPath.startsWith(prefix)) {
			throw new IOException("Invalid node name: " + name);
		}
	}

	/**
	 * One parsed record: exist is false for a size -1 entry, and file tells whether content is a
	 * file path or the body text.
	 */
	public static class Node {
		public String name;
		public long time;
		public int size;
		public String content;
		boolean exist = true;
		boolean file;

		public Node(String name, long time, int size, String content) {
			super();
			this.name = name;
			this.time = time;
			this.size = size;
			this.content = content;
		}

		public String getContent() {
			return content;
		}

		public String getName() {
			return name;
		}

		public int getSize() {
			return size;
		}

		public long getTime() {
			return time;
		}

		public void setContent(String content) {
			this.content = content;
		}

		public void setName(String name) {
			this.name = name;
		}

		public void setSize(int size) {
			this.size = size;
		}

		public void setTime(long time) {
			this.time = time;
		}

		public boolean isExist() {
			return exist;
		}

		public boolean isFile() {
			return file;
		}

		public void setFile(boolean file) {
			this.file = file;
		}

	}

}
