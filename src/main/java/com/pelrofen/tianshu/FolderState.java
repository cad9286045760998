/*
 * Holds a folder's name with either its sync counters (revision, added and deleted counts, size)
 * or a flag that asks for hash checks on the folder's files. Each constructor fills only one of
 * these groups.
 */
package com.pelrofen.tianshu;

public class FolderState {
	String name;// 名字
	boolean needCheckData = false;// 是否该对该目录下的文件 进行HASHCODE验证
	// 下边是文件夹的属性
	int revision;// yunliao同步版本号
	int add_num;
	int del_num;
	int size;// 目录的尺寸

	public FolderState(String name, int rev, int add_num, int del_num, int size) {
		this.name = name;
		this.revision = rev;
		this.add_num = add_num;
		this.del_num = del_num;
		this.size = size;
	}

	/**
	 * The numeric counters stay 0 with this constructor.
	 */
	public FolderState(String name, boolean needCheckData) {
		this.name = name;
		this.needCheckData = needCheckData;
	}

	public String getName() {
		return name;
	}

	public int getRevision() {
		return revision;
	}

	public int getAddNum() {
		return add_num;
	}

	public int getDelNum() {
		return del_num;
	}

	public int getSize() {
		return size;
	}

	public boolean isNeedCheckData() {
		return needCheckData;
	}
}
