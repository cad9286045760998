/*
 * Parses an XML product list with SAX into a ProductList that holds a transaction id and Product
 * entries. parse builds a namespace-aware parser, turns off external entities where the parser
 * supports it, and feeds the stream to PlDefaultHandler. The handler remembers the local name of
 * the last opened element and appends text into the matching field of the list or of the current
 * Product.
 */
package com.pelrofen.tianshu;

import java.io.InputStream;
import java.util.ArrayList;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class ProductList {
	String trans_id;
	ArrayList<Product> list = new ArrayList<ProductList.Product>();

	public void addProduct(Product pro) {
		list.add(pro);
	}

	public ArrayList<Product> getProducts() {
		return list;
	}

	static class Product {
		String pid;
		String name;
		String description;
		String price;

		public String getPid() {
			return pid;
		}

		public String getName() {
			return name;
		}

		public String getDescription() {
			return description;
		}

		public String getPrice() {
			return price;
		}
	}

	public static ProductList parse(InputStream is) throws Exception {
		SAXParserFactory factory = SAXParserFactory.newInstance();
		// The handler matches on localName, which a SAX parser that is not namespace-aware may
		// leave empty.
		factory.setNamespaceAware(true);
		try {
			// do not resolve external entities
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		} catch (Exception e) {
			// feature not supported by this parser
		}
		SAXParser parser = factory.newSAXParser();
		ProductList list = new ProductList();
		PlDefaultHandler handler = new PlDefaultHandler(list);
		parser.parse(is, handler);
		return list;
	}

	static class PlDefaultHandler extends DefaultHandler {

		Product pro = null;
		String elem;
		ProductList list;

		public PlDefaultHandler(ProductList list) {
			this.list = list;
		}

		@Override
		public void characters(char[] ch, int start, int length)
				throws SAXException {
			// Each text chunk is appended to the field named by the element that was last opened.
			String value = new String(ch, start, length);
			// Text for pid, name, price or desc is expected only inside a product element, because
			// pro is created by startElement; trans_id text goes to the list itself.
			if (elem.equals("trans_id"))
				list.trans_id = join(list.trans_id, value);
			else if (elem.equals("pid"))
				pro.pid = join(pro.pid, value);
			else if (elem.equals("name"))
				pro.name = join(pro.name, value);
			else if (elem.equals("price"))
				pro.price = join(pro.price, value);
			else if (elem.equals("desc"))
				pro.description = join(pro.description, value);
		}

		/**
		 * SAX may split one text node across several characters calls, so the pieces are joined;
		 * for example "12" and then "3" give "123".
		 */
		private static String join(String old, String value) {
			return old == null ? value : old + value;
		}

		@Override
		public void endElement(String uri, String localName, String qName)
				throws SAXException {
			// A product is added only when its closing tag arrives, after all its fields have been
			// filled.
			if ("product".equals(localName))
				list.addProduct(pro);
			// text after a closed element belongs to no field
			elem = "";
		}

		@Override
		public void startElement(String uri, String localName, String qName,
				Attributes attributes) throws SAXException {
			elem = localName;
			if (elem.equals("product"))
				pro = new Product();
		}

	}
}
