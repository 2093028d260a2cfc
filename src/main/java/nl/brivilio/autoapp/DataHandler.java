/*
 * Turns a SAX parse of an XML feed into a list of string maps, one per element named tagForItem,
 * which must be set before parsing. tagTree mirrors the path of open elements. When an element
 * closes, its trimmed text goes, according to its tag, into an open list, into the dealer JSON
 * object, or into the open item's map. A resultCount attribute on an objects element adds its own
 * one-key map to the list, ahead of the items that follow.
 */
package nl.brivilio.autoapp;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class DataHandler extends DefaultHandler {

	protected String tagForItem;

	/**
	 * Stack of open local names; index 0 is the root, so indexes 1 and 2 identify an object/dealer
	 * path.
	 */
	private ArrayList<String> tagTree;
	private HashMap<String,Object> object;
	private ArrayList<HashMap<String,Object>> objectList;
	private ArrayList<String> arrayList = null;
	/**
	 * Text of the element that is currently open; it is reset at each start tag, so a parent
	 * closing after its children holds only the text since its last child began.
	 */
	private String currentChars;

	public ArrayList<HashMap<String,Object>> getObjectList() {
		return objectList;
	}

	@Override
	public void startDocument() throws SAXException {
		objectList = new ArrayList<HashMap<String,Object>>();
		tagTree = new ArrayList<String>();
	}

	@Override
	public void endDocument() throws SAXException {

	}

	@Override
	public void startElement(String namespaceURI, String localName,
							 String qName, Attributes atts) throws SAXException {
		tagTree.add(localName);
		currentChars = "";

		if (localName.equals("objects") && (atts != null)) {
			String resultCount = atts.getValue("resultCount");
			if (resultCount != null) {
				object = new HashMap<String, Object>();
				object.put("resultCount", resultCount);
				objectList.add(object);
				object = null;
			}
		}

		// A list tag opens a fresh list that collects the text of each child element until the
		// list tag closes. A dealer tag stores an empty JSONObject in the current item, so it
		// needs an item to be open.
		if (localName.equals(tagForItem)) {
			object = new HashMap<String, Object>();
		} else if (localName.equals("images") || localName.equals("models") || localName.equals("customers")
			|| localName.equals("prijsForDisplayArray") || localName.equals("labelForDisplayArray") || localName.equals("titleForDisplayArray")
			|| localName.equals("extraLabelForDisplayArray")) {
			arrayList = new ArrayList<String>();
		} else if (localName.equals("dealer")) {
			JSONObject dict = new JSONObject();
			object.put(localName, dict);
		}
	}

	@Override
	public void endElement(String namespaceURI, String localName, String qName)
		throws SAXException {

		// Branch order matters: list tags are handled before the dealer path, and while arrayList
		// is open it takes every other closing element's text before item fields are considered.
		if (localName.equals("dealer")) {
			// do nothing
		} else if (localName.equals("images") || localName.equals("models") || localName.equals("customers")
			|| localName.equals("prijsForDisplayArray") || localName.equals("labelForDisplayArray") || localName.equals("titleForDisplayArray")
			|| localName.equals("extraLabelForDisplayArray")) {
			if (object != null) {
				object.put(localName, arrayList);
				arrayList = null;
			}
		} else if ((tagTree.size() >= 3) && tagTree.get(1).equals("object") && tagTree.get(2).equals("dealer")) {
			// children of <dealer> are collected into the JSON object stored under their parent tag
			String dictKey = tagTree.get(tagTree.size() - 2);
			// dictKey is the parent tag, which is dealer for its direct children, whose JSONObject
			// was stored when the dealer tag started.
			JSONObject dict = (JSONObject) object.get(dictKey);
			try {
				dict.put(localName, currentChars.trim());
			} catch (JSONException e) {
				e.printStackTrace();
			}
			object.put(dictKey, dict);
		} else {
			if (arrayList != null) {
				arrayList.add(currentChars.trim());
			} else if (localName.equals(tagForItem)) {
				objectList.add(object);
				// A closed item takes no more keys, e.g. from the container's closing tag.
				object = null;
			} else {
				if ((object != null) && (currentChars != null)) {
					object.put(localName, currentChars.trim());
				}
			}
		}

		// The element is popped last, so the checks above still see the closing element on the
		// stack.
		tagTree.remove(tagTree.size() - 1);
	}

	@Override
	public void characters(char[] ch, int start, int length) {
		String chars = new String(ch, start, length);
		// SAX may split one text run over several calls, so the pieces are appended rather than
		// assigned.
		currentChars += chars;
	}

}
