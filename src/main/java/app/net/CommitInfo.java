/*
 * Plain value holder for a commit result: a name, a revision, added and deleted counts, a size and
 * a flag saying whether data needs checking. The fields are package-private, so classes in app.net
 * can read and set them directly.
 */
package app.net;

public class CommitInfo {

	String name;
	int revision;
	int delNum;
	int addNum;
	int size;
	boolean needCheckData = false;

	public CommitInfo(String name, int revsion, int addNum, int delNum, int size) {
		this.name = name;
		this.revision = revsion;
		this.addNum = addNum;
		this.delNum = delNum;
		this.size = size;
	}

	/**
	 * Revision, counts and size stay at zero; this constructor sets only the name and the
	 * check-data flag.
	 */
	public CommitInfo(String name, boolean needData) {
		this.name = name;
		this.needCheckData = needData;
	}

	public int getAddNum() {
		return addNum;
	}

	public int getDelNum() {
		return delNum;
	}

	public String getName() {
		return name;
	}

	public int getRevision() {
		return revision;
	}

	public int getSize() {
		return size;
	}

	public boolean isNeedCheckData() {
		return needCheckData;
	}

}
