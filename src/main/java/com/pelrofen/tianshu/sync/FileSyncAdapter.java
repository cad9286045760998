/*
 * Keeps a local folder in step with a remote one by tracking, per name, a revision, a sync state
 * and a timestamp in a Hashtable that is saved as a .stat file inside the folder. Adapters are
 * shared through the static get registry, keyed by folder path; the constructor loads .stat and
 * registers untracked .jpg files as local additions. addFile, modifyFile and deleteFile write
 * server changes to disk and mark entries synchronized, while the *Local methods mark pending
 * local changes. listFiles turns pending entries into FileUploadAction records, and
 * updateFileState clears each one once its upload is confirmed.
 */
package com.pelrofen.tianshu.sync;

import com.pelrofen.camcard.CardUtils;
import com.pelrofen.tianshu.TSFile;
import app.net.Folder;
import com.pelrofen.tianshu.TianShuAPI;
import com.pelrofen.tianshu.UploadAction;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class FileSyncAdapter implements SyncAdapter {
	/**
	 * Adapters keyed by folder path with a trailing slash; get fills it and close removes from it.
	 */
	static Hashtable<String, FileSyncAdapter> SyncEnty = new Hashtable<String, FileSyncAdapter>();
	public static final int FOLDER = -1;

	public interface OnSyncListener {
		public void onSync(String name, int action);
	}

	static class FileStat {
		String name;
		int revision;
		int state; // 0 - SYNCHRONIZED , 1-REVISION ADDED , 2-MARK DELETED / local , 3-MODIFIED /local
		long time;

		public FileStat(String name, int revision, int state) {
			super();
			this.name = name;
			this.revision = revision;
			this.state = state;
			time = System.currentTimeMillis() / 1000;
		}

		public FileStat(String name, int revision, int state, long time) {
			super();
			this.name = name;
			this.revision = revision;
			this.state = state;
			this.time = time;
		}
	}

	@Override
	public String toString() {
		return "[FileSyncAdapter]" + folderFile + "\n" + folderName;
	}

	/**
	 * Adding the trailing slash lets "a/b" and "a/b/" share one adapter. If construction throws,
	 * the error is logged, nothing is cached and null is returned, so a later call tries again.
	 */
	public synchronized static FileSyncAdapter get(String path, String name) {
		FileSyncAdapter adapter;
		if (!path.endsWith("/")) {
			path += "/";
		}
		adapter = SyncEnty.get(path);
		if (adapter == null) {
			try {
				adapter = new FileSyncAdapter(path, name);
				SyncEnty.put(path, adapter);
			} catch (Exception e) {
				e.printStackTrace();
				TianShuAPI.loge("FileSyncAdapter.get(" + path + ") " + e);
			}
		}
		return adapter;
	}

	/**
	 * Rewrites the whole file, one name;revision;state;time line per entry, in Hashtable order.
	 */
	private synchronized void saveStat() {
		Enumeration<String> enu = mState.keys();
		FileOutputStream fop = null;

		try {
			FileStat f;
			fop = new FileOutputStream(statFile);
			TianShuAPI.logd("FileSyncAdapter >>>");
			while (enu.hasMoreElements()) {
				f = mState.get(enu.nextElement());
				fop.write(new String(f.name + ';' + f.revision + ';' + f.state + ';' + f.time
				                     + '\n').getBytes());
			}
			TianShuAPI.logd("FileSyncAdapter <<<");
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (fop != null) {
				try {
					fop.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	OnSyncListener mOnSyncListener;

	public void setOnSyncListener(OnSyncListener o) {
		mOnSyncListener = o;
	}

	File folderFile;
	String folderName;
	File statFile;
	/**
	 * Besides files, this map holds the folder's own revision under folderName, written by
	 * updateFolderState and read by getFolder.
	 */
	Hashtable<String, FileStat> mState;

	public FileSyncAdapter(String path, String name) throws Exception {
		folderFile = new File(path);
		if (!folderFile.exists()) {
			folderFile.mkdirs();
		}
		folderName = name;
		File f = new File(path);
		if (!f.exists()) {
			if (!f.mkdirs()) {
				throw new Exception("Folder " + path + " can not be created");
			}
		}
		mState = new Hashtable<String, FileStat>();
		statFile = new File(path, ".stat");
		FileInputStream stream = null;
		BufferedReader br = null;

		try {
			stream = new FileInputStream(statFile);
			br = new BufferedReader(new FileReader(statFile));
			String l;
			// A malformed line is skipped on its own, so one bad entry does not discard the rest.
			while ((l = br.readLine()) != null) {
				try {
					String[] array = l.split(";");
					int r = Integer.parseInt(array[1]);
					int s = Integer.parseInt(array[2]);
					long t = Long.parseLong(array[3]);
					mState.put(array[0], new FileStat(array[0], r, s, t));
				} catch (Exception e) {
					e.printStackTrace();
				}

			}
		} catch (FileNotFoundException e) {
			// no stat file yet
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			CardUtils.safeClose(br);
			CardUtils.safeClose(stream);
		}

		// .jpg files not yet tracked are marked as added locally
		String[] files = f.list(new FilenameFilter() {

			@Override
			public boolean accept(File dir, String filename) {
				if (filename.endsWith(".jpg") && mState.get(filename) == null) {
					return true;
				}
				return false;
			}
		});

		// New .jpg files get revision 0, state 1 and one shared timestamp; .stat is rewritten only
		// when at least one was found.
		if (files != null && files.length > 0) {
			long t = System.currentTimeMillis() / 1000;
			for (String s : files) {
				mState.put(s, new FileStat(s, 0, 1, t));
			}
			saveStat();
		}
	}

	/**
	 * Canonical paths make names such as "../x" that resolve outside the folder return false. The
	 * appended separator keeps a sibling like "/data/pics2" from matching base "/data/pics".
	 * Resolution errors count as outside.
	 */
	private boolean isInFolder(File f) {
		try {
			String base = folderFile.getCanonicalPath();
			if (!base.endsWith(File.separator)) {
				base += File.separator;
			}
			return f.getCanonicalPath().startsWith(base);
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * Copies exactly size bytes in reads of at most 10240, looping over short reads; for size
	 * 25000 with full reads that is 10240, 10240, then 4520. An early end of stream throws
	 * EOFException. With size 0 one zero-length read runs and an empty file is left.
	 */
	void addFileContent(String folder, String file, int revision, InputStream is, long size, long time)
	throws FileNotFoundException, IOException {
		TianShuAPI.logd(">>添加文件");
		File f = new File(folderFile, file);
		if (!isInFolder(f)) {
			throw new IOException("Invalid file name: " + file);
		}

		int BUFFER_SIZE = 10240;
		byte[] buf = new byte[BUFFER_SIZE];
		int all, once;
		all = (int)size;
		FileOutputStream fop = new FileOutputStream(f);
		try {
		do {

			once = ((all > BUFFER_SIZE) ? BUFFER_SIZE : all);
			once = is.read(buf, 0, once);

			if (once == -1)
				throw new EOFException("Server close stream!");
			fop.write(buf, 0, once);
			all -= once;
		} while (all > 0);
		} finally {
			fop.close();
		}
	}
	/**
	 * On failure the partial file is deleted; a FileNotFoundException is then only logged by the
	 * outer handler, while other IOExceptions reach the caller. On success the entry becomes state
	 * 0 with the server's revision and time, held in memory until the next saveStat.
	 */
	@Override
	public void addFile(String folder, String file, int revision, InputStream is, long size, long time)
	throws IOException {

		try {
			try {
				addFileContent(folder, file, revision, is, size, time);
			} catch (IOException e) {
				File f = new File(folderFile, file);
				if (isInFolder(f) && f.exists()) {
					f.delete();
				}
				e.printStackTrace();
				throw e;
			}

			TianShuAPI.logd("<<添加文件");
			mState.put(file, new FileStat(file, revision, 0, time));
			if (mOnSyncListener != null) {
				mOnSyncListener.onSync(file, ADD);
			}
			TianShuAPI.logd("<<>>更新文件状态");
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			TianShuAPI.loge("FileSyncAdapter addFile(is) ", e);
		}

	}

	/**
	 * Writes with the platform default charset. Any I/O error, including a name outside the
	 * folder, is printed and leaves state and listener untouched.
	 */
	@Override
	public void addFile(String folder, String file, int revision, String content, long time) {
		File f = new File(folderFile, file);
		try {
			if (!isInFolder(f)) {
				throw new IOException("Invalid file name: " + file);
			}
			FileOutputStream fop = new FileOutputStream(f);
			BufferedOutputStream o = new BufferedOutputStream(fop);
			try {
				o.write(content.getBytes());
			} finally {
				o.close();
			}
			mState.put(file, new FileStat(file, revision, 0, time));
			if (mOnSyncListener != null) {
				mOnSyncListener.onSync(file, ADD);
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

	}

	/**
	 * Replaces any existing entry with revision 0 and state 1 so the file is listed for upload,
	 * then saves.
	 */
	@Override
	public synchronized void addFileLocal(String folder, String file) {
		long t = System.currentTimeMillis() / 1000;
		mState.put(file, new FileStat(file, 0, 1, t));
		TianShuAPI.logd("^^^^^^^^^^^^^^^^^ add file local " + folder + ":" + file);
		saveStat();
	}

	/**
	 * Same write path as addFile but reports action 3; a FileNotFoundException is printed and
	 * swallowed, other IOExceptions propagate.
	 */
	@Override
	public void modifyFile(String folder, String file, int revision, InputStream is,
	                       long size, long time) throws IOException {
		try {
			addFileContent(folder, file, revision, is, size, time);
			TianShuAPI.logd("<<添加文件");
			mState.put(file, new FileStat(file, revision, 0, time));
			if (mOnSyncListener != null)
				mOnSyncListener.onSync(file, 3);
			TianShuAPI.logd("<<>>更新文件状态");
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}

	}

	/**
	 * A missing entry is created with revision 0 and the current time; the change stays in memory
	 * until the next saveStat.
	 */
	@Override
	public synchronized void modifyFileLocal(String folder, String file) {
		FileStat f = mState.get(file);
		if (f != null) {
			f.state = 3;
		} else {
			mState.put(file, new FileStat(file, 0, 3));
		}

	}

	/**
	 * The entry is dropped entirely because nothing remains to upload.
	 */
	@Override
	public void deleteFile(String folder, String file, int revision, long time) {
		File f = new File(folderFile, file);
		if (isInFolder(f) && f.exists()) {
			f.delete();
		}
		mState.remove(file);
		if (mOnSyncListener != null)
			mOnSyncListener.onSync(file, DELETE);
	}

	/**
	 * A state-1 entry was never uploaded, so it is forgotten; any other becomes state 2 so
	 * listFiles sends it as a delete. .stat is rewritten even for unknown names.
	 */
	@Override
	public synchronized void deleteFileLocal(String folder, String file) {
		FileStat f = mState.get(file);
		if (f != null) {
			if (f.state == 1) {
				mState.remove(file);
			} else {
				f.state = 2;
			}
		}
		saveStat();
	}

	/**
	 * After an upload succeeds the entry takes the server's revision as state 0, or is removed for
	 * a delete (2). An unknown name is added as synchronized unless it was a delete.
	 */
	@Override
	public void updateFileState(UploadAction file) {
		FileStat f = mState.get(file.name);
		if (f != null) {
			f.state = 0;
			f.revision = file.revision;
			if (file.action == 2) {
				mState.remove(file.name);
			}
		} else {
			if (file.action != 2) // Action not DELETE
			{
				mState.put(file.name, new FileStat(file.name, file.revision, 0));
			}
		}
		saveStat();
	}

	@Override
	public void updateFolderState(int revision) {
		Folder folder = getFolder();
		FileStat f = mState.get(folder.getName());
		if (f != null) {
			f.revision = revision;
		} else {
			mState.put(folder.getName(), new FileStat(folder.getName(), revision, 0));
		}
		saveStat();
	}

	@Override
	public void updateFolderState(Folder folder) {
		FileStat f = mState.get(folder.getName());
		if (f != null) {
			f.revision = folder.getReversion();
		} else {
			mState.put(folder.getName(), new FileStat(folder.getName(), folder.getReversion(), 0));
		}
		saveStat();
	}

	/**
	 * Only names in the current folder listing count: state 2 when del is true, otherwise states 1
	 * and 3. An unlistable folder gives 0.
	 */
	@Override
	public int uploadCount(boolean del) {
		FileStat f;
		int count = 0;
		String[] array = folderFile.list();
		if (array != null) {
			for (String s : array) {
				f = mState.get(s);
				if (f != null) {

					if (del) {
						if (f.state == 2)
							count++;
					} else {
						if (f.state == 1 || f.state == 3)
							count++;
					}
				}
			}
		} else {
			return 0;
		}
		return count;
	}

	/**
	 * Records get consecutive revisions from baseVersion; any filter other than ALL or 7 yields an
	 * empty vector.
	 */
	@Override
	public Vector listFiles(String folder, int filter, int baseVersion) {
		FileStat f = mState.get(folder);
		TianShuAPI.logd("listFiles\t baseVersion " + baseVersion + " " + filter);
		Vector<UploadAction> v = new Vector<UploadAction>();
		FileStat stat;

		String[] array;

		// Every tracked file on disk is listed as an add (action 1), except entries whose revision
		// equals FOLDER. A failed record decrements cur to keep numbering gapless: with
		// baseVersion 10 and the second of three files failing, the others get 10 and 11.
		if (filter == ALL) {
			int cur = baseVersion;
			array = folderFile.list();
			// 0 - SYNCHRONIZED , 1-REVISION ADDED , 2-MARK DELETED / local , 3-MODIFIED/local ,
			if (array != null) {
				for (String s : array) {
					stat = mState.get(s);
					if (stat != null && stat.revision != FOLDER) {
						try {
							v.add(new FileUploadAction(s, cur++, folderName, stat.time, 1,
							                           folderFile.getAbsolutePath() + "/" + s));
						} catch (FileNotFoundException e) {
							e.printStackTrace();
							TianShuAPI.loge("listFiles not found : " + e);
							cur--;
						}
					}
				}
			}
			return v;
		} else if (filter == (ADD | DELETE | MODIFY)) {
			int cur = (f != null) ? f.revision + 1 : baseVersion;
			cur = baseVersion;
			Enumeration<String> enu = mState.keys();
			while (enu.hasMoreElements()) {
				stat = mState.get(enu.nextElement());
				if (stat != null && stat.state != 0) {
					try {
						v.add(new FileUploadAction(stat.name, cur++, folderName, stat.time, stat.state,
						                           folderFile.getAbsolutePath() + "/" + stat.name));
					} catch (FileNotFoundException e) {
						e.printStackTrace();
						cur--;
					}
				}
			}
		}
		return v;

	}

	@Override
	public int getFileRevision(TSFile file) {
		FileStat f = mState.get(file.getName());
		return (f != null) ? f.revision : -1;
	}

	/**
	 * Revision defaults to 0 when nothing is stored under the folder name.
	 */
	@Override
	public Folder getFolder() {
		int revision = 0;
		FileStat f = mState.get(folderName);
		if (f != null) {
			revision = f.revision;
		}
		return Folder.create(folderName, revision);

	}

	/**
	 * A later get for this path builds a fresh adapter from .stat.
	 */
	public void close() {
		saveStat();
		SyncEnty.values().remove(this);
	}

	/**
	 * Every entry, the folder's included, becomes revision 0 and state 3, so each is pending for
	 * the ADD|DELETE|MODIFY listing; nothing is saved here.
	 */
	@Override
	public void onHell(int revision) {
		Enumeration<FileStat> enu = mState.elements();
		while (enu.hasMoreElements()) {
			FileStat stat = enu.nextElement();
			stat.revision = 0;
			stat.state = 3;
		}
	}

	@Override
	public boolean needDownload() {
		return true;
	}
}
