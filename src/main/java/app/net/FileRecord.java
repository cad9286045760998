/*
 * Holds one file's change record: its name, parent, revision, modification time and action code,
 * plus the absolute path of its local copy. Content and size are read from that path at call time
 * rather than stored, so both reflect the file as it is on disk when asked.
 */
package app.net;

import com.pelrofen.encryptfile.FileCryptUtil;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

public abstract class FileRecord extends ActionType {
	public static final String SPACE = " ";
	public static final String NEWLINE = "\r\n";
	public String mAbsolutePath;
	public String name;
	public int revision;
	public long time;
	public String parent;
	public int action;

	public FileRecord(String name, int rev, String parent, long lastModified, int action, String absPath) {
		this.name = name;
		this.revision = rev;
		this.action = action;
		this.parent = parent;
		time = lastModified;
		mAbsolutePath = absPath;
	}

	/**
	 * Reads one chunk of at most 10240 bytes from the file's stream and prints it as text in the
	 * platform charset.
	 */
	public void dumy() {
		InputStream in = getInputStream();
		byte[] buf = new byte[10240];
		int n;
		try {
			n = in.read(buf);
			String testString = new String(buf, 0, n);
			System.out.println(testString);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public int getAction() {
		return action;
	}

	/**
	 * Returns null when FileCryptUtil throws an IOException, so callers must check before reading.
	 */
	public InputStream getInputStream() {
		try {
			return FileCryptUtil.getCorrectInputStream(mAbsolutePath);
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}

	public String getName() {
		return name;
	}

	public String getParent() {
		return parent;
	}

	public int getRevision() {
		return revision;
	}

	public long getSize() {

		return new File(mAbsolutePath).length();
	}

	public long getTime() {
		return time;
	}

	@Override
	public String toString() {
		return "parent:" + parent + ", name: " + name + ", revision: " + revision
				+ ", time: " + time + ", action: " + action;
	}

}
