/*
 * Metadata record for a synced file, with SAX parsers that build these records from two XML
 * listings. parseFiles reads file elements whose attributes give id, revision, times, size and MD5
 * and whose text is the file name. parseFileRev reads filev entries under a filev_list: time and
 * size come from attributes, the revision from the text and the name from the list's name
 * attribute. The full constructor takes times in seconds and stores them in milliseconds, while
 * setLastModified stores its argument unchanged, so parseFileRev records keep the raw time value.
 * Parser and I/O errors are printed, not thrown.
 */
package app.net;

import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * 同步用的文件属性类
 * 
 */
public class FileItem {
	// 状态
	public static final int STATUS_SYNC = 0;// 已经同步
	public static final int STATUS_ADD = 1;// 增加
	public static final int STATUS_DELETE = 2;// 删除
	public static final int STATUS_MODIFIED = 3;// 修改
	public static final int STATUS_UNKNOWN = -1;// 未知

	protected long id;// 文件id
	protected int reversion;// 当前版本号
	protected int status; // 文件状态
	protected long lastModified;// 最后修改时间（毫秒）
	protected String name;// 文件名称
	protected long createTime;// 创建时间（毫秒）
	protected String hash;// 哈希值
	protected long size;// 文件大小

	public FileItem() {
		// A revision of -1 means none is known yet; the status starts as synced.
		reversion = -1;
		status = STATUS_SYNC;
	}

	public FileItem(long id, int reversion, long lastModified, long createTime,
			String name, long size, String hash) {
		status = STATUS_SYNC;
		this.id = id;
		this.reversion = reversion;
		// Seconds become milliseconds, e.g. 1366185302 is stored as 1366185302000.
		this.lastModified = lastModified * 1000;
		this.name = name;
		this.createTime = createTime * 1000;
		this.size = size;
		this.hash = hash;

	}

	/**
	 * Returns the first parsed file, or null when parsing fails or finds no file element.
	 */
	public static FileItem parseFile(InputStream in) {
		try {
			Vector files = parseFiles(in);
			if (files == null || files.isEmpty()) {
				return null;
			}
			return (FileItem) files.firstElement();
		} catch (IndexOutOfBoundsException e) {
			e.printStackTrace();
			return null;
		}
	}

	/*
	 * <filev_list name="/gs.group.service/1.xml"> <filev time=\"1366185302\"
	 * size=\"478\">2</filev>
	 * 
	 * </filev_list>
	 */
	public static void parseFileRev(InputStream in, Vector files) {
		// Adds to the caller's vector instead of returning a new one; if parsing fails partway,
		// the entries read before the failure stay in it.
		SAXParserFactory factory = SAXParserFactory.newInstance();
		factory.setNamespaceAware(true);
		// do not resolve external entities where the parser supports turning them off
		try {
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		} catch (Exception ignored) {
		}
		SAXParser parser;
		try {
			parser = factory.newSAXParser();
			// A missing or non-numeric attribute or revision text throws NumberFormatException,
			// which is not among the caught types and so reaches the caller.
			parser.parse(in, new FileRevisionHandler(files));
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		} catch (SAXException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public static Vector parseFiles(InputStream in) {
		SAXParserFactory factory = SAXParserFactory.newInstance();
		factory.setNamespaceAware(true);
		// do not resolve external entities where the parser supports turning them off
		try {
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		} catch (Exception ignored) {
		}
		SAXParser parser;
		try {
			parser = factory.newSAXParser();
			FileEntryHandler handler = new FileEntryHandler();
			parser.parse(in, handler);
			// The handler's vector is returned even when empty; null comes back only after a
			// caught parser or I/O error.
			return handler.getFiles();
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		} catch (SAXException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * 获取创建时间
	 * 
	 * @return 返回创建时间，但单位为毫秒
	 */
	public long getCreateTime() {
		return createTime;
	}

	public String getHash() {
		return hash;
	}

	/**
	 * 获取文件id
	 */
	public long getId() {
		return id;
	}

	/**
	 * 获取最后修改时间
	 * 
	 * @return 返回最后修改时间，但单位为毫秒
	 */
	public long getLastModified() {
		return lastModified;
	}

	/**
	 * 获取文件名
	 */
	public String getName() {
		return name;
	}

	/**
	 * 获取文件版本号
	 */
	public int getReversion() {
		return reversion;
	}

	/**
	 * 获取文件大小
	 */
	public long getSize() {
		return size;
	}

	/**
	 * 获取文件状态
	 */
	public int getStatus() {
		return status;
	}

	/**
	 * 判断文件是否为目录
	 */
	public boolean isFolder() {
		// Always false for this class.
		return false;
	}

	public void setId(long id) {
		this.id = id;
	}

	public void setLastModified(long lastModified) {
		// Stored as given, without the seconds-to-milliseconds conversion the full constructor
		// does.
		this.lastModified = lastModified;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setReversion(int reversion) {
		this.reversion = reversion;
	}

	public void setSize(long size) {
		this.size = size;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	@Override
    public String toString() {
		StringBuffer buffer = new StringBuffer();
		buffer.append("name(").append(name).append(")\t").append("reversion(")
				.append(reversion).append(")\t").append("lastmodified(")
				.append(lastModified).append(")\t").append("createTime(")
				.append(createTime).append(")\t").append("size(").append(size)
				.append(")\t").append("id(").append(id).append(")");
		return buffer.toString();
	}

	static class FileEntryHandler extends DefaultHandler {

		Vector files;

		FileItem currentFile;

		public FileEntryHandler() {
			files = new Vector();
		}

		@Override
        public void characters(char[] ch, int start, int length)
				throws SAXException {
			// Text is trimmed, so the whitespace-only chunks between tags are skipped.
			String value = new String(ch, start, length).trim();
			if (value.length() < 1) {
				return;
			}

			// The first non-blank text chunk after a file start becomes the name and the record is
			// added. The record is then cleared, so later chunks are ignored, and a file element
			// with no text is never added.
			if (currentFile != null) {
				currentFile.setName(value);
				files.addElement(currentFile);
				currentFile = null;
			}

		}

		public Vector getFiles() {
			return files;
		}

		@Override
        public void startElement(String url, String localName, String qName,
				Attributes attributes) throws SAXException {
			// Only file elements are handled, matched by local name because the factory is
			// namespace-aware.
			if (!"file".equals(localName)) {
				return;
			}
			// A missing attribute gives null, which parseLong and parseInt reject with
			// NumberFormatException, as they do for non-numeric values.
			long id = Long.parseLong(attributes.getValue("id"));
			int rev = Integer.parseInt(attributes.getValue("rev"));
			long lastModified = Long.parseLong(attributes
					.getValue("last_modified"));
			long createTime = Long.parseLong(attributes.getValue("create_time"));
			long size = Long.parseLong(attributes.getValue("file_size"));
			String hash = attributes.getValue("MD5");
			// The name is left null here and filled in by characters when the element's text
			// arrives.
			currentFile = new FileItem(id, rev, lastModified, createTime, null,
					size, hash);
		}

	}

	static class FileRevisionHandler extends DefaultHandler {

		Vector files;

		FileItem currentFile;
		/**
		 * Set from the enclosing filev_list and copied into each later filev record.
		 */
		String folderName;

		public FileRevisionHandler(Vector files) {
			this.files = files;
		}

		@Override
        public void characters(char[] ch, int start, int length)
				throws SAXException {
			String value = new String(ch, start, length).trim();
			if (value.length() < 1) {
				return;
			}
			if (currentFile != null) {
				// The trimmed text must be an integer revision; any other text throws
				// NumberFormatException.
				int value2 = Integer.parseInt(value);
				currentFile.setReversion(value2);
				files.add(currentFile);
				currentFile = null;
			}

		}

		@Override
        public void startElement(String url, String localName, String qName,
				Attributes attributes) throws SAXException {
			if ("filev_list".equals(localName)) {
				folderName = attributes.getValue("name");
				return;
			}

			if (!"filev".equals(localName)) {
				return;
			}

			// Built with the no-arg constructor, so the id stays 0 and the revision stays -1 until
			// the text is read.
			currentFile = new FileItem();
			long lastModified = Long.parseLong(attributes.getValue("time"));
			long size = Long.parseLong(attributes.getValue("size"));
			currentFile.setLastModified(lastModified);
			currentFile.setSize(size);
			currentFile.setName(folderName);

		}

	}

}
