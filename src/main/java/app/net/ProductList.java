/*
 * Parses an XML product listing into a transaction id and a list of products, using a SAX handler
 * that remembers the name of the element last opened. Text goes to a field chosen by that name. A
 * product start creates a new Product, and the matching end adds it to the list. parse passes
 * parser and I/O errors to its caller instead of catching them.
 */
package app.net;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class ProductList {
	String transId;
	/**
	 * Raw ArrayList; getProducts returns this same list, so callers see and can change the stored
	 * products.
	 */
	ArrayList products = new ArrayList();

	/*
	 * <?xml version="1.0" encoding="utf-8"?> <product_list> <trans_id> </trans_id> <product> <pid>000003ma</pid> <name>name1</name> <price>price1</price>
	 * <desc><![CDATA[haha]]></desc> </product> <product> <pid>000003ma</pid> <name>name1</name> <price>price1</price> <desc><![CDATA[haha]]></desc>
	 * </product> </product_list>
	 */

	public static ProductList parse(InputStream in) throws IOException,
			ParserConfigurationException, SAXException {
		SAXParserFactory factory = SAXParserFactory.newInstance();
		factory.setNamespaceAware(true);
		// do not resolve external entities where the parser supports turning them off
		try {
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		} catch (Exception ignored) {
		}
		SAXParser parser = factory.newSAXParser();
		ProductList pl = new ProductList();
		parser.parse(in, new ProductListHandler(pl));
		return pl;
	}

	public void addProduct(Product item) {
		products.add(item);
	}

	public ArrayList<Product> getProducts() {
		return products;
	}

	static class ProductListHandler extends DefaultHandler {

		ProductList result;
		Product currentProduct = null;
		String currentTag;

		public ProductListHandler(ProductList result) {
			super();
			this.result = result;
		}

		@Override
        public void characters(char[] ch, int start, int length)
				throws SAXException {
			// Each call appends to the field, so a text node split across several calls is kept
			// whole.
			String text = new String(ch, start, length);
			// Text under element names not listed here is dropped, as is text after a closing tag
			// where currentTag is ""; this discards the whitespace between elements inside a
			// product.
			if (currentTag.equals("trans_id")) {
				result.transId = join(result.transId, text);
			} else if (currentTag.equals("pid")) {
				// The product fields need an open product element; matching text outside one would
				// meet a null currentProduct and throw NullPointerException.
				currentProduct.pid = join(currentProduct.pid, text);
			} else if (currentTag.equals("name")) {
				currentProduct.name = join(currentProduct.name, text);
			} else if (currentTag.equals("price")) {
				currentProduct.price = join(currentProduct.price, text);
			} else if (currentTag.equals("desc")) {
				currentProduct.description = join(currentProduct.description, text);
			}
		}

		private static String join(String old, String text) {
			// Joins split text, e.g. "nam" followed by "e1" gives "name1".
			return old == null ? text : old + text;
		}

		@Override
        public void endElement(String uri, String localName, String qName)
				throws SAXException {
			if (localName.equals("product")) {
				// Adds the object created at the matching start; a field whose element never
				// appeared stays null.
				result.addProduct(currentProduct);
			}
			// text after a closing tag belongs to no field
			currentTag = "";

		}

		@Override
        public void startElement(String uri, String localName, String qName,
				Attributes attributes) throws SAXException {
			// Set before the product check so that text directly inside any element is routed by
			// that element's name.
			currentTag = localName;
			if (localName.equals("product")) {
				currentProduct = new Product();
			}
		}

	}

	/**
	 * Each field stays null when its element is absent, and the desc text has its CDATA markers
	 * removed by the parser.
	 */
	static class Product {

		String pid;
		String name;
		String price;
		String description;

		public String getDescription() {
			return description;
		}

		public String getName() {
			return name;
		}

		public String getPid() {
			return pid;
		}

		public String getPrice() {
			return price;
		}

	}

}
