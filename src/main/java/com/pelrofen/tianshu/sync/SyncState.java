/*
 * Result object filled in by SyncApi.sync. It holds progress on a 0 to 100 scale, the old and new
 * revisions, per-action counts for downloaded and uploaded items, an error code with an optional
 * message, and a resync request. The sync code writes to it as it runs and also reads back the new
 * revision that its download listener stores here.
 */
package com.pelrofen.tianshu.sync;

/**
 * 同步状态，表示该次同步的同步成功、失败及其他信息
 *
 */
public class SyncState {
	String name;
	private float progress = 0;
	int oldRevision;
	int revision;
	
	/**
	 * 200 is the no-error default; hasError also accepts 202, and any message set counts as an
	 * error whatever the code.
	 */
	int errorCode = 200;
	String errorMsg;

	long needSyncAgain = -1;
	boolean mRepeateUnlimit = false;
	
	public int update_add;
	public int update_delete;
	public int update_modify;

	public int commit_add;
	public int commit_delete;
	public int commit_modify;
	public SyncState(String name){
		this.name = name;
	}
	public String getName(){
		return name;
	}
	public SyncState(){
	}
	public SyncState(int errorCode){
		this.errorCode = errorCode;
	}
	public void setProgress(float p){
		progress = p;
	}
	/**
	 * Adds without any cap or floor.
	 */
	public void addProgress(float p){
		progress += p;
	}
	public float getProgress(){
		return progress;
	}
	public int getErrorCode(){
		return errorCode;
	}
	public void setErrorCode(int errorCode){
		this.errorCode = errorCode;
	}
	public void setOldRevision(int r){
		oldRevision = r;
	}
	public void setNewRevision(int r){
		revision = r;
	}
	public int getNewRevision(){
		return revision;
	}
	public boolean hasError(){
		// && binds tighter than ||, so this reads errorMsg != null || (errorCode is neither 200
		// nor 202).
		return errorMsg!=null || errorCode!=200 && errorCode!=202;
	}
	void setErrorMessage(String msg){
		errorMsg = msg;
	}
	public String getErrorMessage(){
		return errorMsg;
	}
	
	
	/**
	 * 该同步操作之后是否需要再次同步
	 * @return		否则返回-1，需要立刻进行下次同步则返回0，否则返回需要进行下次同步的等待毫秒数
	 */
	public long needSyncAgain() {
		return needSyncAgain;
	}
	
	/**
	 * 设置是否需要再次同步
	 * @param delay	间隔时间
	 */
	public void setNeedSyncAgain(long delay) {
		needSyncAgain = delay;
	}
	
	/**
	 * 设置是否可以无限次重复
	 * @param unlimit
	 */
	public void setRepeateUnlimit(boolean unlimit){
		mRepeateUnlimit = unlimit;
	}
	
	/**
	 * @return		可无限次重复
	 */
	public boolean isUnLimit(){
		return mRepeateUnlimit;
	}
	
	/**
	 * @return		返回同步测试信息
	 */
	public String result(){
		StringBuffer sb = new StringBuffer();
		
		sb.append("Sync from "+oldRevision+" to "+revision);
		sb.append("Update:\n");
		sb.append("\tAdd\t"+update_add+" contacts\n");
		sb.append("\tDelete\t"+update_delete+" contacts\n");
		sb.append("\tModify\t"+update_modify+" contacts\n");
		
		sb.append("Upload:\n");
		sb.append("\tAdd\t"+commit_add+" contacts\n");
		sb.append("\tDelete\t"+commit_delete+" contacts\n");
		sb.append("\tModify\t"+commit_modify+" contacts\n");
		
		return sb.toString();
	}
}
