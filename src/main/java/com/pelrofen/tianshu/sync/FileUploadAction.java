/*
 * Wraps one pending change as an UploadAction whose stream carries a text header and, except for
 * deletes, the file's bytes followed by CRLF CRLF. The constructor rejects a non-delete whose path
 * is missing, a directory or empty, which lets listFiles skip such files by catching the
 * exception.
 */
package com.pelrofen.tianshu.sync;

import com.pelrofen.tianshu.UploadAction;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

public class FileUploadAction extends UploadAction {
	// Streams the header followed by the file content and a trailing CRLF CRLF
	class FFInputStream extends InputStream {
		ByteArrayInputStream bis;
		FileInputStream fis;
		boolean head = true;
		/**
		 * Trailer bytes then -1; i walks it after the file ends, and head stays true until the
		 * header is drained.
		 */
		int[] end = new int[]{0x0d,0x0a,0x0d,0x0a,-1};
		int i = 0;
		public FFInputStream(ByteArrayInputStream bis,String fileName) throws FileNotFoundException
		{
			this.bis = bis;
			fis = new FileInputStream(fileName);

		}


		/**
		 * Serves header, then file, then the four trailer bytes and -1; once i reaches 5 every
		 * call returns -1.
		 */
		@Override
		public int read() throws IOException {
			int c;
			if (head) 
			{
				c = bis.read();
				if (c !=-1)
					return c;
				else head = false;
			}
			if (!head)
			{

				c = fis.read();					
				if (c!=-1) return c;
				else if (i<5)
				{			
					return end[i++];
				}					
			}
			return -1;
		}
		/**
		 * Each call returns one underlying read, so header and file never share a buffer; the
		 * trailer fills the first four slots in one call.
		 */
		@Override
		public int read(byte[] buffer) throws IOException
		{
			int c;
			if (head) 
			{
				c = bis.read(buffer);
				if (c !=-1)
					return c;
				else head = false;
			}			
			if (!head)
			{
				c = fis.read(buffer);					
				if (c!=-1) return c;
				else if (i<5)
				{
					buffer[0]=0x0d;
					buffer[1]=0x0a;
					buffer[2]=0x0d;
					buffer[3]=0x0a;
					i=5;
					return 4;
				}					
			}
			return -1;
		}

		@Override
		public void close() throws IOException {
			if (fis!=null) fis.close();
			if (bis!=null) bis.close();
		}


	}
	public FileUploadAction(String id, int revision, String parent, long time,
			int action, String path) throws FileNotFoundException {
		super(id, revision, parent, time, action, path);
		File f= new File(mAbsolutePath);
		if (action!=SyncAdapter.DELETE)
		{

			if (!f.exists())
			{
				throw new FileNotFoundException(mAbsolutePath);
			}
			else if (f.isDirectory())
			{
				throw new FileNotFoundException(mAbsolutePath+" is direcotry");
			}
			else if (f.length()<=0)
			{
				throw new FileNotFoundException(mAbsolutePath+" file size is zero");
			}
		}

	}
	/**
	 * Lines are the revision with getAction's text, Time, Name, then Size (cast to int) or, for
	 * deletes, an empty line, each ending in CRLF. Returns null if the file vanished since
	 * construction.
	 */
	@Override
	public InputStream getInputStream()
	{
		File f= new File(mAbsolutePath);
		StringBuffer sb = new StringBuffer();
		sb.append(revision+" "+getAction(action));
		sb.append("\r\n");
		sb.append("Time="+time);
		sb.append("\r\n");
		sb.append("Name="+name);
		sb.append("\r\n");
		if (action==SyncAdapter.DELETE)
		{
			sb.append("\r\n");
		}
		else
		{
			int size = (int)f.length();
			sb.append("Size="+size);
			sb.append("\r\n");

		}
		byte[] buf = sb.toString().getBytes();
		ByteArrayInputStream bis = new ByteArrayInputStream(buf);
		InputStream is = bis;
		if (action!=SyncAdapter.DELETE)
		{
			try {
				is = new FFInputStream(bis, mAbsolutePath);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
				is = null;
			}	
		}
		return is;

	}
}
