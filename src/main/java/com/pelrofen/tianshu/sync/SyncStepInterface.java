package com.pelrofen.tianshu.sync;

/**
 * 支持比SyncAdapter更细粒度的同步步骤
 *
 */
public interface SyncStepInterface {
	/**
	 * 同步开始时的回调
	 */
	public void beforeUpdate();
	
	/**
	 * 该同步结束时的回调
	 */
	public void afterUpdateAndBeforeCommit();
}
