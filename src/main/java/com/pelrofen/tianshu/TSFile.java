/*
 * Models a synced file's metadata and parses server XML into TSFile objects. parseFiles runs
 * FilesHandler, which builds a TSFile from each file element's attributes and completes it with
 * the element's text as the name; parseFile keeps only the first result. parseFileRev runs
 * FilesRevHandler, which takes the name from a filev_list element and creates one entry per filev
 * element, finished by its text as the revision and appended to the caller's Vector. When a
 * parser, SAX or IO exception is caught, it is printed and yields null or a partly filled Vector.
 */
package com.pelrofen.tianshu;

import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class TSFile {

	public static final int STATUS_UNKNOWN = -1;
	public static final int STATUS_SYNC = 0;
	public static final int STATUS_ADD = 1;
	public static final int STATUS_DELETE = 2;
	public static final int STATUS_MODIFIED = 3;

	/**
	 * New instances start as STATUS_SYNC; ADD 1, DELETE 2 and MODIFIED 3 use the same numbers as
	 * SyncAction.
	 */
	protected int status = STATUS_SYNC;

	protected long id;

	/**
	 * -1 marks a revision that has not been set; the no-argument constructor keeps it.
	 */
	protected int reversion = -1;

	protected long lastModified;

	protected long createTime;

	protected String name;

	protected long size;

	protected String hash;

	public TSFile() {
	}

	/**
	 * Both timestamps are multiplied by 1000 when stored, so 1500 becomes 1500000, while
	 * setLastModified stores its argument unscaled.
	 */
	public TSFile(long id, int rev, long last_modified, long createTime,
			String name, long file_size, String md5) {
		this.id = id;
		this.reversion = rev;
		this.lastModified = last_modified * 1000;
		this.name = name;
		this.createTime = createTime * 1000;
		this.size = file_size;
		this.hash = md5;
	}
	
	public boolean isFolder(){
		return false;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public int getStatus() {
		return status;
	}

	/**
	 * @param id
	 *            the id to set
	 */
	public void setId(long id) {
		this.id = id;
	}

	/**
	 * @param reversion
	 *            the reversion to set
	 */
	public void setReversion(int reversion) {
		this.reversion = reversion;
	}

	/**
	 * @param lastModified
	 *            the lastModified to set
	 */
	public void setLastModified(long lastModified) {
		this.lastModified = lastModified;
	}

	/**
	 * @param name
	 *            the name to set
	 */
	public void setName(String name) {
		this.name = name;
	}

	/**
	 * @param size
	 *            the size to set
	 */
	public void setSize(long size) {
		this.size = size;
	}

	/**
	 * @return the id
	 */
	public long getId() {
		return id;
	}

	/**
	 * @return the reversion
	 */
	public int getReversion() {
		return reversion;
	}

	/**
	 * @return the lastModified
	 */
	public long getLastModified() {
		return lastModified;
	}

	/**
	 * @return the createTime
	 */
	public long getCreateTime() {
		return createTime;
	}

	/**
	 * @return the hash
	 */
	public String getHash() {
		return hash;
	}

	/**
	 * @return the name
	 */
	public String getName() {
		return name;
	}

	/**
	 * @return the size
	 */
	public long getSize() {
		return size;
	}

	public String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append("name(" + name + ")");
		sb.append("\treversion(" + reversion + ")");
		sb.append("\tlastmodified(" + lastModified + ")");
		sb.append("\tcreateTime(" + createTime + ")");
		sb.append("\tsize(" + size + ")");
		sb.append("\tid(" + id + ")");
		return sb.toString();
	}

	/**
	 * Returns null when parsing fails or no file element received its name text.
	 */
	static public TSFile parseFile(InputStream is) {
		TSFile file = null;
		try {
			Vector files = parseFiles(is);
			if (files != null && !files.isEmpty()) {
				file = (TSFile) files.firstElement();
			}
		} catch (IndexOutOfBoundsException e) {
			file = null;
			e.printStackTrace();
		}
		return file;
	}

	/**
	 * Entries are appended to v, so results add up across calls that share one Vector, and entries
	 * added before a parse error remain.
	 */
	static public void parseFileRev(InputStream is, Vector v) {
		SAXParserFactory parser = SAXParserFactory.newInstance();
		try {
			// do not resolve external entities
			parser.setFeature("http://xml.org/sax/features/external-general-entities", false);
			parser.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		} catch (Exception e) {
			// feature not supported by this parser
		}
		try {
			SAXParser sax = parser.newSAXParser();
			FilesRevHandler handler = new FilesRevHandler(v);
			sax.parse(is, handler);
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
			return;
		} catch (SAXException e) {
			e.printStackTrace();
			return;
		} catch (IOException e) {
			e.printStackTrace();
			return;
		}
	}

	static public Vector parseFiles(InputStream is) {
		SAXParserFactory parser = SAXParserFactory.newInstance();
		try {
			// do not resolve external entities
			parser.setFeature("http://xml.org/sax/features/external-general-entities", false);
			parser.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		} catch (Exception e) {
			// feature not supported by this parser
		}
		SAXParser sax;
		try {
			sax = parser.newSAXParser();
			FilesHandler handler = new FilesHandler();
			sax.parse(is, handler);
			return handler.getFiles();
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
			return null;
		} catch (SAXException e) {
			e.printStackTrace();
			return null;
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}

	static class FilesHandler extends DefaultHandler {

		public FilesHandler() {
		}

		public Vector getFiles() {
			return files;
		}

		public void characters(char[] ch, int start, int length)
				throws SAXException {
			// Trimming lets whitespace-only text between elements be skipped.
			String name = new String(ch, start, length).trim();
			if (name.length() < 1)
				return;
			// The first non-blank text after a file start becomes its name; the file is then added
			// and cleared, so further text is ignored until the next file element.
			if (file != null) {
				file.setName(name);
				files.addElement(file);
				file = null;
			}
		}

		public void startElement(String uri, String localName, String qName,
				Attributes attributes) throws SAXException {

			if ("file".equals(localName)) {
				// Every attribute must be present and numeric. Otherwise the parse call throws
				// NumberFormatException, which leaves parseFiles because only parser, SAX and IO
				// exceptions are caught there.
				long id = Long.parseLong(attributes.getValue("id"));
				int rev = Integer.parseInt(attributes.getValue("rev"));
				long last_modified = Long.parseLong(attributes
						.getValue("last_modified"));
				long createTime = Long.parseLong(attributes
						.getValue("create_time"));
				// file_size is parsed as a long.
				long size = Long.parseLong(attributes.getValue("file_size"));
				String hash = attributes.getValue("MD5");
				file = new TSFile(id, rev, last_modified, createTime, null,
						size, hash);
			}
		}

		/**
		 * State shared between callbacks: file is the entry waiting for its name text, and files
		 * collects completed entries in document order.
		 */
		TSFile file;
		Vector files = new Vector();
	}

	static class FilesRevHandler extends DefaultHandler {
		String name;
		TSFile file;
		Vector v;

		public FilesRevHandler(Vector v) {
			this.v = v;
		}

		public void startElement(String uri, String localName, String qName,
				Attributes attributes) throws SAXException {
			// This name is copied into each following filev until another filev_list appears.
			if ("filev_list".equals(localName)) {
				name = attributes.getValue("name");
			} else if ("filev".equals(localName)) {
				file = new TSFile();
				long time = Long.parseLong(attributes.getValue("time"));
				// size is read as an int and then widened by setSize, so a value above 2147483647
				// throws NumberFormatException. time is stored without the 1000 factor that the
				// full constructor applies.
				int size = Integer.parseInt(attributes.getValue("size"));
				file.setLastModified(time);
				file.setSize(size);
				file.setName(name);
			}
		}

		public void characters(char[] ch, int start, int length)
				throws SAXException {
			// The text of a filev is its revision number; non-numeric text throws
			// NumberFormatException out of parseFileRev.
			String rev = new String(ch, start, length).trim();
			if (rev.length() < 1 || file == null)
				return;
			int r = Integer.parseInt(rev);
			file.setReversion(r);
			// The entry is added only once its revision is set, then cleared so that later text
			// cannot reuse it.
			v.add(file);
			file = null;
		}
	}
}
