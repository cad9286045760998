/*
 * Base adapter with empty local-file and update-step hooks and needDownload returning true, so
 * subclasses override only the steps they need.
 */
package com.pelrofen.tianshu.sync;

public abstract class AbstractSyncAdapter implements SyncAdapter,SyncStepInterface {

    @Override
    public void addFileLocal(String local, String uuid) {
    }

    @Override
    public void modifyFileLocal(String local, String uuid) {
    }

    @Override
    public void deleteFileLocal(String local, String uuid) {
    }

	@Override
	public boolean needDownload() {
		return true;
	}

	@Override
	public void beforeUpdate() {
	}

	@Override
	public void afterUpdateAndBeforeCommit() {
	}
}
