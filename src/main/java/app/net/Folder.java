/*
 * Builds Folder objects from XML replies with SAX. parseFolders makes one Folder per folder
 * element, taking numbers from its attributes and the name from the text that follows, and
 * parseFolder keeps only the first. parseFolderRev appends one Folder per fdrev entry to a
 * caller's vector, each with a time and revision under the name of the enclosing fdrev_list.
 * Checked parse errors are printed and swallowed, not thrown.
 */
package app.net;

import com.pelrofen.tianshu.TianShuAPI;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.util.Vector;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class Folder extends FileItem {
	/**
	 * Number of contained files, from the file_num attribute.
	 */
	protected int filesNum;

	public Folder() {
	}

	public Folder(long id, int reversion, long lastModification, long createTime, String name, long size, int subFilesNum) {
		super(id, reversion, lastModification, createTime, name, size, null);
		this.filesNum = subFilesNum;
	}
	
	/**
	 * Sets only revision and name; id, times, size and file count keep their defaults.
	 */
	public static Folder create(String folderName, int revision) {
		Folder folder = new Folder();
		folder.reversion = revision;
		folder.name = folderName;
		return folder;
	}

	/**
	 * Returns null when parsing fails and also when no folder was found, since firstElement on an
	 * empty vector throws and is caught.
	 */
	public static Folder parseFolder(InputStream is) {
		Vector v;
		try {
			v = Folder.parseFolders(is);
			return (Folder) v.firstElement();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Entries are appended to out as they are parsed, so after an error out keeps those read
	 * before it.
	 */
	public static void parseFolderRev(InputStream is, Vector out) {
		SAXParserFactory spf = SAXParserFactory.newInstance();
		spf.setNamespaceAware(true);
		SAXParser parser;
		try {
			parser = spf.newSAXParser();
			parser.parse(is, new RevisionHandler(out));
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		} catch (SAXException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public static Vector parseFolders(InputStream is) {
		SAXParserFactory spf = SAXParserFactory.newInstance();
		spf.setNamespaceAware(true);
		SAXParser parser;
		try {
			parser = spf.newSAXParser();
			FolderListHandler handler = new FolderListHandler();
			parser.parse(is, handler);
			return handler.getFolders();
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		} catch (SAXException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}

	public int getFilesNum() {
		return filesNum;
	}

	@Override
	public boolean isFolder() {
		return true;
	}

	public void set(long id, int rev, long lm, String name, int supFilesNum) {
		this.id = id;
		this.reversion = rev;
		this.lastModified = lm;
		this.name = name;
		this.filesNum = supFilesNum;
	}

	public void setFilesNum(int filesNum) {
		this.filesNum = filesNum;
	}

	static class FolderListHandler extends DefaultHandler {

		/**
		 * Built at a folder start tag and waiting for its name text; null between entries.
		 */
		Folder folder;
		Vector folders = new Vector();

		public FolderListHandler() {
		}

		// External entities are never loaded.
		@Override
		public InputSource resolveEntity(String publicId, String systemId) {
			return new InputSource(new StringReader(""));
		}

		/**
		 * Blank text between tags is skipped. SAX may split one text node across calls; only the
		 * first non-blank chunk becomes the name.
		 */
		@Override
		public void characters(char[] ch, int start, int length) {
			String v = (new String(ch, start, length)).trim();
			if (v.length() < 1) {
				return;
			}
			if (folder != null) {
				folder.setName(v);
				folders.addElement(folder);
				TianShuAPI.logd(folder.toString());
				folder = null;
			}
		}

		public Vector getFolders() {
			return folders;
		}

		@Override
		public void startElement(String uri, String localName, String qName, Attributes attributes) {
			// localName holds the element name because the factory is namespace-aware; all six
			// attributes must parse as numbers.
			if ("folder".equals(localName)) {
				long id = Long.parseLong(attributes.getValue("id"));
				int rev = Integer.parseInt(attributes.getValue("rev"));
				long lm = Long.parseLong(attributes.getValue("last_modified"));
				long ct = Long.parseLong(attributes.getValue("create_time"));
				long size = Long.parseLong(attributes.getValue("size"));
				int fn = Integer.parseInt(attributes.getValue("file_num"));
				folder = new Folder(id, rev, lm, ct, null, size, fn);
			}
		}
	}

	static class RevisionHandler extends DefaultHandler {

		Folder folder;
		Vector results;
		/**
		 * Set by fdrev_list and copied into each later fdrev entry; null if an fdrev comes first.
		 */
		String folderName;

		public RevisionHandler(Vector out) {
			this.results = out;
		}

		// External entities are never loaded.
		@Override
		public InputSource resolveEntity(String publicId, String systemId) {
			return new InputSource(new StringReader(""));
		}

		@Override
		public void characters(char[] ch, int start, int length) {
			String v = (new String(ch, start, length)).trim();
			if (v.length() < 1) {
				return;
			}
			// An fdrev's text is its revision, e.g. text 7 yields a folder with revision 7,
			// appended to the caller's vector.
			if (folder != null) {
				int rev = Integer.parseInt(v);
				folder.setReversion(rev);
				results.add(folder);
				folder = null;
			}
		}

		@Override
		public void startElement(String uri, String localName, String qName, Attributes attributes) {
			if ("fdrev_list".equals(localName)) {
				folderName = attributes.getValue("name");
			} else if ("fdrev".equals(localName)) {
				folder = new Folder();
				long time = Long.parseLong(attributes.getValue("time"));
				folder.setLastModified(time);
				folder.setName(folderName);
			}
		}
	}
}
