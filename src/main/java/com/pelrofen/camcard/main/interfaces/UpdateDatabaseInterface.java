package com.pelrofen.camcard.main.interfaces;

/** 需要更新联系人数据库,调用此接口 */
public interface UpdateDatabaseInterface  {
	/** 完成更新 */
	void onFinished(boolean updateSuccess);
}
