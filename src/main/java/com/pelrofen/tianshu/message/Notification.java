/*
 * Holds a notification's title, body, button and display type, and can fill the title, body and
 * button fields from an XML stream. parse runs a namespace-aware SAX parser with the inner
 * NotifyInfoHandler, which writes straight into the enclosing object's fields as tags open and
 * close. Nothing is returned; callers read the result through the getters after parse completes.
 */
package com.pelrofen.tianshu.message;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class Notification {

	String title;
	String body;

	String button_id;
	String button_jump;
	String button_jump2;
	String button_label;
	/**
	 * Starts as TYPE_NOTI; parse never changes it, so only the six-argument constructor or
	 * setNotificationType sets another type.
	 */
	int msg_type = TYPE_NOTI;
	/**
	 * Stays -1 until setNotificationNum is called; neither constructor nor parse touches it.
	 */
	int notificationNum = -1;

	public static int TYPE_NOTI = 0;
	public static int TYPE_POP = 1;
	public static int TYPE_REGISTER = 2;
	public static int TYPE_AR = 3;

	public Notification() {
		;
	}

	/**
	 * button_jump2 is not set here, so getJumpBakUrl returns null for objects built this way.
	 */
	public Notification(String title, String body, String button_id,
			String button_jump, String button_label, int msg_type) {
		this.title = title;
		this.body = body;
		this.button_id = button_id;
		this.button_jump = button_jump;
		this.button_label = button_label;
		this.msg_type = msg_type;
	}

	public String getBody() {
		return body;
	}

	public String getButtonId() {
		return button_id;
	}

	public String getButtonLabel() {
		return button_label;
	}

	public String getJumpBakUrl() {
		return button_jump2;
	}

	public String getJumpUrl() {
		return button_jump;
	}

	public int getNotificationNum() {
		return notificationNum;
	}

	public int getNotificationType() {
		return msg_type;
	}

	public String getTitle() {
		return title;
	}

	/**
	 * Parses XML of the form
	 * <notification><title></title><body></body>
	 * <button id="" jump="" jump2="">label</button></notification>
	 */
	public void parse(InputStream qaiinfo) throws IOException,
			ParserConfigurationException, SAXException {
		SAXParserFactory factory = SAXParserFactory.newInstance();
		// The handler matches tags by localName, which the parser fills in only when the factory
		// is namespace-aware.
		factory.setNamespaceAware(true);
		SAXParser parser = factory.newSAXParser();
		NotifyInfoHandler handler = new NotifyInfoHandler();
		parser.parse(qaiinfo, handler);

	}

	public void setNotificationNum(int notificationNum) {
		this.notificationNum = notificationNum;
	}

	public void setNotificationType(int f) {
		msg_type = f;
	}

	class NotifyInfoHandler extends DefaultHandler {

		Notification noti;
		/**
		 * Holds the text seen since the most recent start tag, and is null after an end tag, so
		 * text between elements is not collected.
		 */
		StringBuffer value;

		@Override
		public void characters(char[] ch, int start, int length) {
			if (value != null) {
				for (int i = start; i < start + length; i++) {
					value.append(ch[i]);
				}
			}
		}

		@Override
		public void endElement(String uri, String localName, String qName) {
			// For <title>Hi</title>, startElement makes an empty buffer, characters appends "Hi",
			// and this branch sets title to "Hi".
			if ("title".equals(localName)) {
				Notification.this.title = value.toString();
			} else if ("body".equals(localName)) {
				Notification.this.body = value.toString();
			} else if ("button".equals(localName)) {
				// Unqualified, this writes the enclosing Notification's field, since the inner
				// class declares none of that name.
				button_label = value.toString();
			}

			// Clearing the buffer here means characters ignores any text until the next start tag
			// creates a new one.
			value = null;
		}

		// External entities are never loaded.
		@Override
		public InputSource resolveEntity(String publicId, String systemId)
				throws IOException, SAXException {
			return new InputSource(new StringReader(""));
		}

		@Override
		public void startElement(String uri, String localName, String qName,
				Attributes attributes) {
			value = new StringBuffer();

			if ("button".equals(localName)) {
				// Attributes.getValue returns null for an absent attribute, so a button without
				// jump2 leaves getJumpBakUrl returning null.
				button_id = attributes.getValue("id");
				button_jump = attributes.getValue("jump");
				button_jump2 = attributes.getValue("jump2");

			}
		}

	}

}
