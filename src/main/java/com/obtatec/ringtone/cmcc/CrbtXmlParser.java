/*
 * Parses an XML string with SAX and copies the text of each element whose name is in key into map
 * under that name. Empty or null content is skipped. On a SAXException, map keeps whatever was
 * collected before the error.
 */
package com.obtatec.ringtone.cmcc;

import android.util.Xml;

import java.util.HashMap;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * 该类主要用于解析CMCC Music API 返回结果
 */
public class CrbtXmlParser {
	public void parseXml(HashMap<String, String> map, String[] key,
			String content) {
		if (!"".equals(content) && null != content) {
			DefaultHandler handler = new ContentHandler(key, map);
			try {
				Xml.parse(content, handler);
			} catch (SAXException e) {
				e.printStackTrace();
			}
		}
	}

	class ContentHandler extends DefaultHandler {
		private String mKey;
		private HashMap<String, String> mMap;
		String[] mDstArray;

		ContentHandler(String[] dst, HashMap<String, String> map) {
			mDstArray = dst;
			mMap = map;
		}

		@Override
		public void startElement(String uri, String localName, String qName,
				Attributes attributes) throws SAXException {
			mKey = localName;
		}

		@Override
		public void endElement(String uri, String localName, String qName)
				throws SAXException {
			// Text after an end tag, such as the whitespace of formatted XML, belongs to no key.
			mKey = null;
		}

		@Override
		public void characters(char[] ch, int start, int length)
				throws SAXException {
			if (mKey != null) {
				String content = String.copyValueOf(ch, start, length);
				/*
				 * 如果需要获取的项中包含该字段，就加入mMap中
				 */
				boolean found = false;
				for (String key : mDstArray) {
					if (key.equals(mKey)) {
						found = true;
						break;
					}
				}
				if (found) {
					// Text may arrive in several chunks, and a later element with the same name
					// also lands here, so text is appended. For example, chunks "00" and "0000" of
					// one resCode give "000000".
					if (mMap.containsKey(mKey)) {
						StringBuilder sb = new StringBuilder(mMap.get(mKey));
						sb.append(content);
						mMap.put(mKey, sb.toString());
					} else {
						mMap.put(mKey, content);
					}
				}
			}
		}

		@Override
		public void endDocument() throws SAXException {
			// Drops the map reference at document end, so each handler serves a single parse;
			// parseXml creates a new one on every call.
			mMap = null;
		}
	}

}
