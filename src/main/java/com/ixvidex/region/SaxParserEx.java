package com.ixvidex.region;

import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * A namespace-aware SAX reader that hands each element to a SaxParserExInterface. endElement
 * passes the text of the element, trimmed, in place of the qualified name, so a reader of simple
 * {@code <name>value</name>} files gets the value where the element ends.
 */
public class SaxParserEx {
	private final SaxParserExInterface callback;

	public SaxParserEx(SaxParserExInterface callback) {
		this.callback = callback;
	}

	/**
	 * Reads the whole document; a malformed document or a missing parser is reported as an
	 * IOException. The stream is left open.
	 */
	public void Parse(InputStream in) throws IOException {
		try {
			SAXParserFactory factory = SAXParserFactory.newInstance();
			factory.setNamespaceAware(true);
			factory.newSAXParser().parse(in, new Handler());
		} catch (ParserConfigurationException e) {
			throw new IOException(e.getMessage());
		} catch (SAXException e) {
			throw new IOException(e.getMessage());
		}
	}

	private class Handler extends DefaultHandler {
		private final StringBuilder text = new StringBuilder();

		@Override
		public void startElement(String uri, String localName, String qName,
				Attributes attributes) throws SAXException {
			text.setLength(0);
			callback.startElement(uri, localName, qName, attributes);
		}

		@Override
		public void endElement(String uri, String localName, String qName) throws SAXException {
			callback.endElement(uri, localName, text.toString().trim());
			text.setLength(0);
		}

		@Override
		public void characters(char[] ch, int start, int length) throws SAXException {
			text.append(ch, start, length);
			callback.characters(ch, start, length);
		}
	}

	public static interface SaxParserExInterface {
		void startElement(String uri, String localName, String qName, Attributes attributes);

		void endElement(String uri, String localName, String sText);

		void characters(char[] ch, int start, int length);
	}
}
