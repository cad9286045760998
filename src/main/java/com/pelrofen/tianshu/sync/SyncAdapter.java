/*
 * Defines a sync backend: addFile, modifyFile and deleteFile apply server changes, the *Local
 * methods record local edits, listFiles yields pending uploads and updateFileState confirms them.
 */
package com.pelrofen.tianshu.sync;

import com.pelrofen.tianshu.TSFile;
import app.net.Folder;
import com.pelrofen.tianshu.UploadAction;

import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

public interface SyncAdapter {
	public int uploadCount(boolean del);
	public static final int ALL = 0;
	/**
	 * ADD, DELETE and MODIFY are distinct bits whose union is ADD_DELETE_MODIFY, 1|2|4 = 7; ALL
	 * (0) selects every file rather than a bit set.
	 */
	public static final int ADD = 1;	
	public static final int DELETE=2;
	public static final int MODIFY=4;
	public static final int ADD_DELETE_MODIFY=7;
	public Vector listFiles(String folder,int action,int baseVersion);
	public void addFile(String folder,String file,int revision,InputStream is,long size,long time) throws IOException;	
	public void addFileLocal(String folder,String file);
	public void modifyFile(String folder,String filel,int revision,InputStream is,long size,long time) throws IOException;	
	public void modifyFileLocal(String folder,String filel);
	public void deleteFile(String folder,String filel,int revision,long time);
	public void deleteFileLocal(String folder,String filel);
	public void updateFileState(UploadAction u);
	public void updateFolderState(int revision);
	public void updateFolderState(Folder f);
	public void addFile(String folder,String file,int revision,String content,long time);
	public int getFileRevision(TSFile file);
	public void onHell(int revision);	
	public Folder getFolder();
	/**
	 * Is download required for this system
	 */
	public boolean needDownload();
}
