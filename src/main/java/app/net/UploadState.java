/*
 * Tracks an upload: its token, the index and length uploaded so far, an error code, and the
 * resulting revision, where -1 means the upload is not yet complete.
 */
package app.net;

public class UploadState {
	public static final int REVISION_NOT_CORRECZT = -10;
	public static final int DATA_FORMAT_NOT_CORRECT = -11;
	public static final int DELETE_FAILED = -12;
	public static final int FILE_TOO_BIG = -13;
	public static final int SPACE_NOT_ENOUGH = -14;
	public static final int SERVER_INTERNAL_ERROR = -15;
	
	String uploadToken;
	/**
	 * -1 is the not-complete marker read by complete(); the token constructor leaves it unchanged.
	 */
	int revision = -1;
	int lastUploadedIndex;
	long uploadedLength = 0;
	/**
	 * 0 means no error; the negative constants above name failure kinds.
	 */
	int errorCode;

	public UploadState(int rev, long uploadedLen) {
		errorCode = 0;
		this.revision = rev;
		this.uploadedLength = uploadedLen;
	}

	public UploadState(String token) {
		errorCode = 0;
		this.uploadToken = token;
	}

	public boolean complete() {
		return revision != -1;
	}

	public int getErrorCode() {
		return errorCode;
	}

	public int getLastUploadedIndex() {
		return lastUploadedIndex;
	}

	public int getRevision() {
		return revision;
	}

	public String getUploadToken() {
		return uploadToken;
	}

	public long getUploadedLength() {
		return uploadedLength;
	}

	public void setErrorCode(int errorCode) {
		this.errorCode = errorCode;
	}

	public void setLastUploadedIndex(int index) {
		this.lastUploadedIndex = index;
	}

	public void setRevision(int revision) {
		this.revision = revision;
	}

	public void setUploadedLength(long uploadedLength) {
		this.uploadedLength = uploadedLength;
	}

}
