/*
 * Turns vCard text, bytes or a stream into a list of VCardEntry objects. parse first runs the 2.1
 * parser. On a VCardVersionException it rewinds the marked stream and retries with the 3.0 parser,
 * then with the 4.0 one. Each parser feeds a VCardEntryConstructor, whose MultiCardHandler gathers
 * the finished entries. Caught parse errors are printed rather than thrown, and a list is returned
 * instead.
 */
package com.pelrofen.vcard;

import com.pelrofen.vcard.exception.VCardException;
import com.pelrofen.vcard.exception.VCardVersionException;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

public class VCard {
	
	/**
	 * Collects each entry in the order the constructor reports it; parse returns this list.
	 */
	static class MultiCardHandler implements VCardEntryHandler {
		ArrayList<VCardEntry> entries = new ArrayList<VCardEntry>();
		
		@Override
		public void onStart() {
		}

		@Override
		public void onEnd() {
		}

		@Override
		public void onEntryCreated(VCardEntry entry) {
			entries.add(entry);
		}
	}
	
	static public ArrayList<VCardEntry> parse(String vCardContent) {
		return parse(vCardContent.getBytes());
	}
	
	static public ArrayList<VCardEntry> parse(byte[] vCardContent) {
		return parse(new ByteArrayInputStream(vCardContent));
	}
	
	static public ArrayList<VCardEntry> parse(byte[] vCardContent, int offset, int length) {
		return parse(new ByteArrayInputStream(vCardContent, offset, length));
	}

	static public ArrayList<VCardEntry> parse(InputStream is) {
		// The retries below rewind with reset(): a stream without mark support is buffered first.
		if (!is.markSupported()) {
			is = new BufferedInputStream(is);
		}
		// A limit of Integer.MAX_VALUE keeps the whole input rewindable, however long it is.
		is.mark(Integer.MAX_VALUE);
		VCardParser parser = new VCardParser_V21();
		VCardEntryConstructor constructor = new VCardEntryConstructor();
		MultiCardHandler h = new MultiCardHandler();
		// One constructor and handler are shared by every attempt below.
		constructor.addEntryHandler(h);
		try {
			parser.parse(is, constructor);
		} catch (IOException e) {
			e.printStackTrace();
		} catch (VCardVersionException e) {
			// retry as vCard 3.0
			parser = new VCardParser_V30();
			try {
				// Rewinds to the mark set above, so the next parser rereads from the start.
				is.reset();
				parser.parse(is, constructor);
			} catch (IOException e1) {
				e1.printStackTrace();
			} catch (VCardVersionException e1) {
				// retry as vCard 4.0
				parser = new VCardParser_V40();
				try {
					is.reset();
					parser.parse(is, constructor);
				} catch (IOException e2) {
					e2.printStackTrace();
				} catch (VCardException e2) {
					e2.printStackTrace();
				}
			} catch (VCardException e1) {
				e1.printStackTrace();
			}
		} catch (VCardException e) {
			// A non-version error on the first attempt returns only the constructor's last entry,
			// or an empty list if there is none.
			e.printStackTrace();
			VCardEntry vCardEntry = constructor.getLastEntry();
			ArrayList<VCardEntry> entry = new ArrayList<VCardEntry>();
			if (vCardEntry != null) {
				entry.add(vCardEntry);
			}
			return entry;
		}
		// Reached on success, or after a retry's error was printed; returns whatever the handler
		// collected.
		return h.entries;
	}
	
	static public VCardEntry parseOneCard(byte[] vCardContent) {
		ArrayList<VCardEntry> list = parse(new ByteArrayInputStream(vCardContent));
		// An empty list, including one left by a failed parse, yields null.
		if (list.size() > 0) {
			return list.get(0);
		}
		return null;
	}
	
	/**
	 * set log level. set 0 means disable log.
	 * @param loglevle default is 5
	 */
	public static  void setLoglevle(int loglevle) {
		Log.setLoglevel(loglevle);
	}
}
