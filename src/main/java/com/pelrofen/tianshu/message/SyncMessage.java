/*
 * Sync notice naming an updated folder and its revision, with type 3. It is built from values or
 * parsed from "Updated Folder" and "Revision" lines, and format writes it with the lowercase keys
 * "folder" and "revision".
 */
package com.pelrofen.tianshu.message;

import java.io.BufferedReader;
import java.io.IOException;

public class SyncMessage extends Message {


	String folder; 

	int revision;

	/**
	 * @param version
	 * @param msgid message id
	 * @param sessionid session id
	 * @param folder updated folder
	 * @param revision update revision 
	 */
	public SyncMessage(int version, long msgid, String sessionid, String folder, int revision) {
		// Uses the base constructor that takes no sender or recipient.
		super(version, msgid, sessionid);
		this.folder = folder;
		this.revision = revision;
		this.type = 3;
	}



	public SyncMessage(BufferedReader reader, String sessionid, int version, long id) throws IOException {
		super(version, id, sessionid);
		this.type = 3;

		String line = null;
		while ((line = reader.readLine()) != null) {
			int colon = line.indexOf(":");
			// Lines without a colon or empty after it are skipped; unknown keys are ignored and a
			// repeated key overwrites the earlier value.
			if (colon == -1 || colon == line.length() - 1) {
				continue;
			}
			String key = line.substring(0, colon).trim();
			String value = line.substring(colon + 1).trim();
			if (key.equals("Updated Folder")) {
				folder = value;
			} else if (key.equals("Revision")) {
				// Integer.parseInt throws NumberFormatException on a non-numeric value, and the
				// constructor does not catch it, so "Revision:abc" ends construction with that
				// exception.
				revision = Integer.parseInt(value.trim());
			}

		}

	}

	@Override
	public String format() {
		return "folder:" + folder + "\r\n" + "revision:" + revision + "\r\n";
	}



	public String getFolder() {
		return folder;
	}



	public int getRevision() {
		return revision;
	}



	public void setFolder(String folder) {
		this.folder = folder;
	}



	public void setRevision(int revision) {
		this.revision = revision;
	}

}
