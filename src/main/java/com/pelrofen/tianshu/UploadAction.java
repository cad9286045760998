/*
 * Describes one local file to upload for sync: its name, revision, parent, time, action code and
 * absolute path. getInputStream and getSize read the file at that path on each call, and the
 * caller must close the returned stream.
 */
package com.pelrofen.tianshu;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

public abstract class UploadAction extends SyncAction {
	public static final String NEWLINE = "\r\n";
	public static final String SPACE = " ";

	public String name;
	public int revision;
	public int action;
	public String parent;
	public long time;
	public String mAbsolutePath;

	public UploadAction(String name, int revision, String parent, long time, int action, String absolutePath) {
		this.name = name;
		this.revision = revision;
		this.action = action;
		this.parent = parent;
		this.time = time;
		mAbsolutePath = absolutePath;
	}

	/**
	 * @return the name
	 */
	public String getName() {
		return name;
	}

	/**
	 * @return the revision
	 */
	public int getRevision() {
		return revision;
	}

	/**
	 * @return the time
	 */
	public long getTime() {
		return time;
	}

	/**
	 * @return the action
	 */
	public int getAction() {
		return action;
	}

	/**
	 * @return the parent
	 */
	public String getParent() {
		return parent;
	}
	
	/**
	 * Returns null, after printing the stack trace, when the file cannot be opened.
	 */
	public InputStream getInputStream (){
		InputStream is = null;
		try {
			is = new FileInputStream(mAbsolutePath);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		return is;
	}
	public long getSize() {
		// File.length returns 0 for a missing file, so a missing file reports size 0.
		File f = new File(mAbsolutePath);
		return f.length();
	}
	public String toString(){
		return "parent:" + parent + ", name: " + name + ", revision: " + revision +
			", time: " + time + ", action: " + action;
	}

	public void dumy() {
		InputStream is = getInputStream();
		if (is == null) {
			return;
		}
		byte[] b = new byte[10240];
		try {
			// Prints the bytes from one read of at most 10240, decoded with the platform charset;
			// an end-of-stream result of -1 is clamped to 0, so an empty file prints an empty
			// line.
			int len = is.read(b);
			System.out.println(new String(b, 0, Math.max(len, 0)));
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				is.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
}
