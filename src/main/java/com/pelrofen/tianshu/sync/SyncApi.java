/*
 * Runs one synchronization pass of a local folder against the server and reports the outcome
 * through a SyncState. sync first learns the server revision, either from the caller or by
 * querying the folder. It then takes one of two paths. If the server is at revision 0 while local
 * data is newer, or the query fails with 302 and the folder is created, every local item is
 * uploaded in batches. Otherwise server changes are downloaded through the adapter's add, modify
 * and delete calls, and then local changes are committed in batches. Progress is kept on a 0 to
 * 100 scale in static fields shared with the anonymous listeners, and most outcomes, including
 * resync delays, are written into the returned state.
 */
package com.pelrofen.tianshu.sync;

import app.net.Folder;
import com.pelrofen.tianshu.SyncAction;
import com.pelrofen.tianshu.TianShuAPI;
import com.pelrofen.tianshu.UploadAction;
import app.net.UploadState;
import com.pelrofen.tianshu.exception.EurekaException;
import com.pelrofen.tianshu.exception.SSLTSException;
import com.pelrofen.tianshu.exception.TianShuException;

import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

/**
 * 同步api，实现了同步\上传\更新操作流程
 *
 */
public class SyncApi{
	/**
	 * Base wait in milliseconds, ten minutes, before a rescheduled sync; several paths below add
	 * up to 99 seconds of clock-based jitter.
	 */
	final static long DELAY_TO_SYNC=600000;
	
	/**
	 * 同步状态接口，用于监听同步进度
	 *
	 */
	public interface SyncProgress {
		public static final int STEP_LOGIN = 0;
		public static final int STEP_QUERY_UPDATE = 1;
		public static final int STEP_CREATE_FOLDER = 2;
		public static final int STEP_COMMIT = 3;
		public static final int STEP_UPDATE = 4;
		public static final int STEP_UPDATE_ADD = 5;
		public static final int STEP_UPDATE_MODIFY = 6;
		public static final int STEP_UPDATE_DELETE = 7;
		public static final int STEP_PREARE_DATA = 8;
		public static final int STEP_FINISH = 9;
		public static final int STEP_UPDATE_ = 10;
		
		/**
		 * 同步进度变化时的回调
		 * @param state	同步状态
		 */
		public void onProgress(SyncState state);
		
		/**
		 * 上传错误时的回调
		 * @param ac	上传错误的记录
		 * @param errorcode 错误编号
		 */
		public void onUploadError(UploadAction ac,int errorcode);
	}
	
	/**
	 * Calls the full overload with the server revision unknown (-1, so the folder is queried) and
	 * the download count unknown (-1, so it is estimated from the revision gap).
	 */
	public static SyncState sync(SyncAdapter sync,SyncProgress progress){
		return sync(sync, progress, -1);
	}
	public static SyncState sync(SyncAdapter sync,SyncProgress progress,int currentServerRevision){
		return sync(sync, progress,currentServerRevision, -1);
	}

	/**
	 * Progress state shared by every call of sync and by its listeners: currentStep is the
	 * increment per item, current_progress is the running value, and target_up_progress is the cap
	 * the upload listener clamps to. Each path resets these fields before using them.
	 */
	static float currentStep = 1;
	static float current_progress = 0;
	static float target_up_progress = 100;
	/**
	 * 同步操作
	 * @param sync	数据同步器
	 * @param progress	状态监听器
	 * @param currentServerRevision	已知当前服务器版本（避免重复查询服务器当前版本）
	 * @param down_count	需要下载的数据条数（用以影响同步进度显示）
	 * @return	最终同步状态
	 */
	public static SyncState sync(SyncAdapter sync,SyncProgress progress,int currentServerRevision, int down_count){
		
		// The state is named after the folder and is what every exit returns, carrying progress,
		// counts, error code and resync delay.
		SyncState state = new SyncState(sync.getFolder().getName());
		
		// A null listener is replaced by one that ignores every callback, so later calls need no
		// null checks.
		SyncProgress syncProgress = progress == null ? new SyncProgress() {
				@Override
				public void onProgress(SyncState state) {
				}
				public void onUploadError(UploadAction ac, int errorcode) {
					
				}
			} : progress;
		
		// Passed to batchUpload. onCancel always returns false, so uploads are never cancelled
		// from here. Each completed transfer advances current_progress by currentStep, clamped at
		// target_up_progress.
		TianShuAPI.OnProgressListener mProgress = new TianShuAPI.OnProgressListener() {
			@Override
			public boolean onCancel() {
				return false;
			}

			@Override
			public void onConnection() {
				TianShuAPI.logd("onConnect");
			}

			@Override
			public void onProgress(int step, long cur, long max) {
				TianShuAPI.logd("onProgress " + step + "(" + cur + "/" + max
						+ ")");
			}

			@Override
			public void onComplete() {
				TianShuAPI.logd("onComplete");
				current_progress += currentStep;
				if(current_progress>target_up_progress){
					current_progress=target_up_progress;
				}
				state.setProgress(current_progress);
				syncProgress.onProgress(state);
			}

		};
		
		
		state.setProgress(2);
		syncProgress.onProgress(state);

		Folder folder = sync.getFolder();
		// revision starts as the local folder revision and advances as data is downloaded or
		// committed; it is the base revision sent to each batch call.
		int revision = folder.getReversion();
		String name = folder.getName();
		
		
		///////////query folder
		// 当前在服务器的版本号
		int serverRevision = 0;
		boolean needCommitAll = false;
		boolean needCreateFolder = false;
		state.setOldRevision(revision);
		try{
			state.setProgress(5);
			syncProgress.onProgress(state);
			
			// A non-negative caller value skips the network query; the -1 passed by the shorter
			// overloads forces it.
			if(	currentServerRevision>=0){
				serverRevision = currentServerRevision;
			}else{
				Folder f_server;
				// Each server call in this method is retried once on EurekaException; a second
				// failure is not caught by the inner try.
				try{
					f_server = TianShuAPI.queryFolder(name);
				}catch(EurekaException e){
					f_server = TianShuAPI.queryFolder(name);
				}
				
				// With no folder info the pass stops and asks for a resync after DELAY_TO_SYNC
				// plus (millis % 100) * 1000. For example, a clock ending in 37 gives 600000 +
				// 37000 = 637000 ms.
				if(f_server==null){
					long time = (System.currentTimeMillis() % 100) * 1000;
					state.setNeedSyncAgain(DELAY_TO_SYNC+time);
					return state;
				}
				
				TianShuAPI.logd("folder " + f_server.getName() + "\t"
						+ f_server.getReversion());
				serverRevision = f_server.getReversion();
			}
			state.setProgress(8);
			syncProgress.onProgress(state);
			TianShuAPI.logd(name+":"+serverRevision+" <> "+revision);
			// The server is behind local. A server at revision 0 gets the whole local set
			// uploaded. Otherwise the adapter is told through onHell, and the local base is
			// lowered to the server revision, so downloading has nothing to fetch and commits
			// start from there.
			if (serverRevision < revision) {
				if (serverRevision == 0) {
					needCommitAll = true;
				}
				else {
					sync.onHell(serverRevision);
					revision = serverRevision;
					
				}
			}
		}catch(TianShuException e){
			e.printStackTrace();
			TianShuAPI.loge("query folder:", e);
			// Codes -102 and -105 record the code and request an immediate resync, and -304
			// requests a jittered delayed one. 302 switches to creating the folder and uploading
			// everything. Any other code ends the pass with its message and code.
			switch(e.getErrorCode()){
			case -102:
			case -105:
				state.setErrorCode(e.getErrorCode());
				state.setNeedSyncAgain(0);
				return state;
			case -304:
				long time = (System.currentTimeMillis() % 100) * 1000;
				state.setNeedSyncAgain(DELAY_TO_SYNC+time);
				return state;
			case 302:
				needCommitAll = true;
				needCreateFolder = true;
				break;
			default:
				state.setErrorMessage(e.getMessage());
				state.setErrorCode(e.getErrorCode());
				return state;
			}
		}
		
		///////////////////////////upload all 
		if(needCommitAll){
			try{
				
				if(needCreateFolder){
					state.setProgress(9);
					syncProgress.onProgress(state);
					try{
						TianShuAPI.createFolder(name);
					}catch(EurekaException e){
						TianShuAPI.createFolder(name);
					}
				}
		
				// upload all
				current_progress = 12;
				target_up_progress = 100;
		
		
				state.setProgress(current_progress);
				syncProgress.onProgress(state);

				
				// Lists local items with the ALL filter from serverRevision + 1 on; a position in
				// this vector is the batch cursor.
				Vector v = sync.listFiles(name, SyncAdapter.ALL,
						serverRevision + 1);
	
				int index = 0;
				int uploadItemNumber = v.size();

				if(uploadItemNumber>0){
	
					state.setProgress(16);
					syncProgress.onProgress(state);
	
					// The 84 points between 16 and 100 are split evenly, e.g. 4 items give 21
					// points each.
					currentStep = 84f / uploadItemNumber;
	
					while (index < uploadItemNumber) {
						int oldindex = index;
						String token;
						
						try{
							// Each round opens a commit token at the current server revision and
							// uploads from index; batchUpload reports how far it got, so the next
							// round resumes there.
							token = TianShuAPI.batchCommitFolder(name,
									serverRevision, 0);
						}catch(EurekaException e){
							token = TianShuAPI.batchCommitFolder(name,
									serverRevision, 0);
						}
						UploadState result;
						try{
							result = TianShuAPI.batchUpload(token, v, index, mProgress);
						}catch(EurekaException e){
							result = TianShuAPI.batchUpload(token, v, index, mProgress);
						}
						index = result.getLastUploadedIndex();
						// An error with no item uploaded would repeat the same round, so the pass
						// stops with that code; an error after partial progress keeps looping from
						// the new index.
						if(result.getErrorCode()!=0 && index==oldindex){
							state.setErrorCode(result.getErrorCode());
							return state;
						}
						revision = result.getRevision();
						
						
						// Every item of this batch counts toward commit_add and progress, but only
						// those at or below the returned revision are marked uploaded.
						for(int i=oldindex;i<index;i++){
							UploadAction ac = (UploadAction) v.get(i);
							if(ac.getRevision()<=revision){
								sync.updateFileState(ac);
							}
							state.commit_add++;
							state.addProgress(currentStep);
							syncProgress.onProgress(state);
						}

						TianShuAPI.logd("upload all data to server :" + revision);
						// The new revision becomes the base for the next round's commit token and
						// is handed to the adapter through updateFolderState.
						serverRevision = revision;
						sync.updateFolderState(serverRevision);
					}
				}
			}catch(TianShuException e){
				e.printStackTrace();
				TianShuAPI.loge("commit all:", e);
				switch(e.getErrorCode()){
				case -102:
				case -105:
					state.setErrorCode(e.getErrorCode());
					state.setNeedSyncAgain(0);
					return state;
				case -304:
					// Unlike the query step, this delay has no added jitter.
					state.setNeedSyncAgain(DELAY_TO_SYNC);
					return state;
				default:
					state.setErrorMessage(e.getMessage());
					state.setErrorCode(e.getErrorCode());
					return state;
				}
			}
		}else{
			//down up case
			////// packet download & upload
			current_progress = 8;
			// Splits the 90 points above 8 between download and upload by item count. With 30
			// downloads and 10 uploads, all = 40, so download ends at 8 + 90*30/40 = 75.5. Upload
			// then runs from 77.5 to 77.5 + 22.5 = 100, and each item is worth 2.25.
			int left_prgress = 90;
			float target_down_progress;
			{
				int dow_count = down_count;
				if(dow_count<0){
					// Without a caller count, the revision gap stands in for the number of changes
					// to download.
					dow_count = serverRevision - revision;
				}
				int up_count = sync.uploadCount(false)+sync.uploadCount(true);
				float all = dow_count + up_count;
				// Keeps the divisions below finite when there is nothing to move.
				if(all < 1 ){
					all = 1;
				}
				target_down_progress = 8+left_prgress * dow_count / all;// 预估下载进度
				target_up_progress = target_down_progress+2+left_prgress * up_count / all;// 下载结束后就是确定开始上传进度的时候
				currentStep = left_prgress / all;
				
			}
			
			// Called by batchUpdate for each server change. It stores the change's revision in
			// state, which the loop below reads to detect progress. It applies the change through
			// the adapter by action (1 add, 3 modify, 2 delete) and passes the revision to
			// updateFolderState; other action values are skipped but still advance the revision.
			TianShuAPI.OnUpdateListener onUpdate = new TianShuAPI.OnUpdateListener() {

				@Override
				public void onUpdate(String fileName, int revision_,
						int action, long hasRead, long total, InputStream in)
						throws IOException {
					state.setNewRevision(revision_);
					
					current_progress += currentStep;
					if (current_progress > target_down_progress) {
						current_progress = target_down_progress;
					}
					state.setProgress(current_progress);
					syncProgress.onProgress(state);

					switch (action) {

					case 1:
						sync.addFile(name, fileName, revision_, in, hasRead, total);
						state.update_add++;
						break;
					case 3:
						sync.modifyFile(name, fileName,  revision_,in, hasRead, total);
						state.update_modify++;
						break;
					case 2:
						sync.deleteFile(name, fileName, revision_,  total);
						state.update_delete++;
						break;
					}
					sync.updateFolderState(revision_);
				}
			};
			
			// Adapters implementing SyncStepInterface get hooks around the download step;
			// afterUpdateAndBeforeCommit also runs when no download is needed.
			if(sync instanceof SyncStepInterface){
				((SyncStepInterface)sync).beforeUpdate();
			}
			
			if(sync.needDownload()){
				try {
					
					TianShuAPI.logd(">>批量更新 from: " + revision + ">" + serverRevision
							+ " begin");
					
					state.setProgress(current_progress);
					syncProgress.onProgress(state);
					// A batchUpdate may stop short, so it repeats from the newest applied
					// revision; if a round applies nothing, the pass ends with -303 instead of
					// spinning.
					while(revision<serverRevision){
						int oldRevision = revision;
						try {
							TianShuAPI.batchUpdate(name, revision, onUpdate,
									-1, false, null);
						}catch(EurekaException e){
							TianShuAPI.batchUpdate(name, revision, onUpdate,
									-1, false, null);
						}
						revision = state.getNewRevision();	
						if(revision==oldRevision){
							state.setErrorCode(-303);
							return state;
						}
					}
					TianShuAPI.logd("<<批量更新 to: " + revision );
					sync.updateFolderState(revision);
					
					// Commits are listed and tokened from the downloaded revision rather than the
					// one first queried.
					serverRevision = revision;// 有的时候没有更新怎么获取到最新的版本号
					current_progress = target_down_progress;
					state.setProgress(current_progress);
					syncProgress.onProgress(state);

				} catch (TianShuException e) {
					
						TianShuAPI.loge("batchUpdate:", e);
						// 350 is treated as nothing to download and falls through to the commit
						// step. On unlisted codes, any revision already applied by onUpdate is
						// kept before the error is returned.
						switch (e.getErrorCode()) {
						case 350:
							// no change
							TianShuAPI.logi("No updates");
							break;
						case -105:
							state.setErrorCode(e.getErrorCode());
							state.setNeedSyncAgain(0);
							return state;
						case -304:
							state.setNeedSyncAgain(DELAY_TO_SYNC);
							return state;
						default:
							int rev = state.getNewRevision();
							if(rev>revision){
								revision = rev;
								sync.updateFolderState(revision);
							}
							e.printStackTrace();
							state.setErrorMessage(e.getMessage());
							state.setErrorCode(e.getErrorCode());
							return state;
						}
				}
			}else{
				// When no download is wanted, the local folder is simply marked at the server
				// revision.
				sync.updateFolderState(serverRevision);
			}
			if(sync instanceof SyncStepInterface){
				((SyncStepInterface)sync).afterUpdateAndBeforeCommit();
			}
			
			TianShuAPI.logd(">>提交本地数据");

			// Lists local changes after the current base with the ADD_DELETE_MODIFY filter; the
			// extra 2 points below mark the start of the upload share.
			Vector v = sync.listFiles(name, SyncAdapter.ADD_DELETE_MODIFY,
					serverRevision + 1);
			current_progress += 2;
			state.setProgress(current_progress);
			syncProgress.onProgress(state);
			
			int index = 0;
			
			int uploadItemNumber = v.size();
			TianShuAPI.logd("<<listFile 完毕  $$$$$$$$$$$$$$$$$$$$$即将提交 " + uploadItemNumber + " 个数据");
			if(uploadItemNumber>0){
				
				try{
					// The rest of the scale up to target_up_progress is divided over the items and
					// used both per transfer in mProgress and per committed item below.
					currentStep = (target_up_progress - current_progress)
							/ uploadItemNumber;

					while (index < uploadItemNumber) {

						int oldIndex = index;

						TianShuAPI.logd(">>$$$$$$$$$$$$$$$$$$$$$提交数据 from "
								+ index);
						int errorcode = 0;
						UploadState result;
						
						String token;
						
						try{
							token = TianShuAPI.batchCommitFolder(name,
									revision, 0);
						}catch(EurekaException e){
							token = TianShuAPI.batchCommitFolder(name,
									revision, 0);
						}
						try {
							
								try{
									result = TianShuAPI.batchUpload(token, v, index, mProgress);
								}catch(EurekaException e){
									result = TianShuAPI.batchUpload(token, v, index, mProgress);
								}
								
								TianShuAPI.logd("<<提交数据完毕 error("
										+ result.getErrorCode() + ")");
								// A negative revision means the server returned none, so the
								// current base is kept.
								int uploadedRevision = result.getRevision();
								
								// 服务器未返回版本号时沿用当前版本号
								if(uploadedRevision>=0){
									revision = uploadedRevision;
								}
								
								index = result.getLastUploadedIndex();
								errorcode = result.getErrorCode();

						} catch (SSLTSException e1) {
							e1.printStackTrace();

							Folder f_server;
							try{
								f_server = TianShuAPI.queryFolder(name);
							}catch(EurekaException e){
								f_server = TianShuAPI.queryFolder(name);
							}
							if(f_server==null){
								long time = (System.currentTimeMillis() % 100) * 1000;
								state.setNeedSyncAgain(DELAY_TO_SYNC+time);
								return state;
							}
							revision =  f_server.getReversion();
							
							for(int i=oldIndex;i<v.size();i++){
								if(((UploadAction)v.get(i)).getRevision()==revision){
									index=i+1;
								}
							}
						}

						 UploadAction ac = null;

                        // Items up to the first one above the committed revision are marked
                        // uploaded and counted by action. Progress is added before that check, so
                        // the stopping item also moves the bar. ac ends as the last item examined
                        // and is what onUploadError receives.
                        for (int i = oldIndex; i < index; i++){
							
							state.addProgress(currentStep);						// 这里更新进度
							syncProgress.onProgress(state);
							
							ac = (UploadAction) v.get(i);
							TianShuAPI.logd(ac.getRevision()+"<>"+revision);
							if(ac.getRevision()>revision){
								break;
							}
							
							sync.updateFileState(ac);
							switch (ac.action) {
							case 1:
								state.commit_add++;
								break;
							case 2:
								state.commit_delete++;
								break;
							case 3:
								state.commit_modify++;
								break;
							}
						}
						TianShuAPI.logd(">>更新本地 版本号");
						sync.updateFolderState(revision);
						TianShuAPI.logd("《《更新本地 版本号");
						// 0 and unlisted codes continue with the next batch, and -16 stops with
						// the code. -12 marks the delete record at revision + 1 done, allows
						// unlimited repeats and falls through to -10's immediate resync. -11 asks
						// for unlimited immediate resyncs when the next record is an add or
						// modify; otherwise it, like -13, reports ac and requests an immediate
						// resync. -1001, -14 and -15 are thrown into the catch below.
						switch (errorcode) {
						case -16:
							syncProgress.onUploadError(ac, errorcode);
							state.setErrorCode(errorcode);
							return state;

						case -12:
							int current_rev = revision; 
							for (int i = oldIndex; i < index; i++) {
								UploadAction record = (UploadAction) v.get(i);
								if ((current_rev + 1) == record.getRevision() // 根据目前剩余的空间,提示用户删除该条记录.
										&& record.getAction() == SyncAction.ACTION_DELETE) {
									syncProgress.onUploadError(ac, errorcode);
									sync.updateFileState(record);
									state.setRepeateUnlimit(true);
									break;
								}
							}
						case -10:
							state.setNeedSyncAgain(0);
							return state;

						case -11:
							int c = revision; 
							for (int i = oldIndex; i < index; i++) {
								UploadAction record = (UploadAction) v.get(i);
								if ((c + 1) == record.getRevision()
										&& (record.getAction() == SyncAction.ACTION_MODIFY || record
												.getAction() == SyncAction.ACTION_ADD)) {
									TianShuAPI.loge("upload faield:-11");
									state.setNeedSyncAgain(0);
									state.setRepeateUnlimit(true);
									return state;
								}
							}
							break;
						case -13:
							break;
						case -1001:
							state.setErrorCode(errorcode);
							throw new TianShuException(errorcode, "user terminate sync.");
						case -14:
						case -15:
							throw new TianShuException(errorcode,"batchUpload");
						default:
							continue;
						}
						syncProgress.onUploadError(ac, errorcode);
						state.setNeedSyncAgain(0);
						return state;
					}// end of while
				}catch(TianShuException e){
					e.printStackTrace();
					TianShuAPI.loge("batchCommit", e);
					// -102, -105 and 351 request an immediate resync, and the first two also
					// record the code; -304 asks for a delayed one.
					switch(e.getErrorCode()){
					case -105:
					case -102:
						state.setErrorCode(e.getErrorCode());
						break;
					case 351:
						
						break;
						
					case -304:
						state.setNeedSyncAgain(DELAY_TO_SYNC);
						return state;
					default:
						state.setErrorMessage(e.getMessage());
						state.setErrorCode(e.getErrorCode());
						return state;
					}
					state.setNeedSyncAgain(0);
					return state;
				}
			}else{
				//no action list data to commit
				TianShuAPI.logd("no data to commit");
			}
		}
		
		// Reached only when neither path returned early; the final base revision is reported as
		// the new one.
		state.setNewRevision(revision);
		state.setProgress(100);
		syncProgress.onProgress(state);
		return state;
	}
	
	public static void update(){
		
	}
	
	public static void commit(){
		
	}
	
	public static void xxx(){

	}

	
}
