package com.galroria.droidicious.api;

import android.util.Log;

import com.galroria.droidicious.date.ISO8601;
import com.galroria.droidicious.exceptions.DeliciousParseException;
import com.galroria.droidicious.model.Link;
import com.galroria.droidicious.model.Tag;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * This class allows XML parse operations, based on the delicious XML
 * responses;
 * 
 */
public class XMLParser {

	/**
	 * Get a NodeList from the XML content.
	 * @param content XML
	 * @param tag To choose a node list
	 * @return A NodeList
	 * @throws DeliciousParseException
	 */
	private static NodeList getNodeList(String content, String tag) throws DeliciousParseException {
		// The same error handling covers every public parse method: any failure is wrapped with
		// the raw content attached, so callers catch one exception type.
		ByteArrayInputStream is = new ByteArrayInputStream(content.getBytes());
		DocumentBuilderFactory domFactory = DocumentBuilderFactory.newInstance();
		// Refuse DTDs so a response cannot declare external entities
		try {
			domFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		} catch (ParserConfigurationException e) {
			// Feature not supported by this parser; keep its defaults
		}
		try {
			DocumentBuilder builder = domFactory.newDocumentBuilder();
			Document doc = builder.parse(is);
			// Matches elements of this name at any depth, in document order. When there are none,
			// the list is empty rather than null.
			return doc.getElementsByTagName(tag);
		} catch (ParserConfigurationException e) {
			Log.e("Droidicious", e.getMessage());
			throw new DeliciousParseException("Failed to parse delicious response", content, e);
		} catch (SAXException e) {
			Log.e("Droidicious", e.getMessage());
			throw new DeliciousParseException("Failed to parse delicious response", content, e);
		} catch (IOException e) {
			Log.e("Droidicious", e.getMessage());
			throw new DeliciousParseException("Failed to parse delicious response", content, e);
		}
	}

	/**
	 * Parse the Tags from the response content
	 * @param content XML
	 * @return A list with all tags
	 * @throws DeliciousParseException
	 */
	public static List<Tag> parseTags(String content) throws DeliciousParseException {
		ArrayList<Tag> tags = new ArrayList<Tag>();
		NodeList nodes = XMLParser.getNodeList(content, "tag");
		// Each tag element must carry both "tag" and "count". A missing one makes getNamedItem
		// return null, and the resulting NullPointerException is rethrown as a parse error. A
		// non-numeric count throws NumberFormatException, which is not caught here.
		try {
			for(int i = 0; i < nodes.getLength(); i++) {
				String name = nodes.item(i).getAttributes().getNamedItem("tag").getNodeValue();
				int count = Integer.valueOf(nodes.item(i).getAttributes().getNamedItem("count").getNodeValue());
				Tag tag = new Tag(name, count);
				tags.add(tag);
			}
		} catch (NullPointerException e) {
			throw new DeliciousParseException("Missing values from delicious response", content, e);
		}

		return tags;
	}

	/**
	 * Parse the Links from the response content confirming if has content to parse
	 * @param content XML
	 * @return A list with all links
	 * @throws DeliciousParseException
	 */
	public static List<Link> parseLinks(String content) throws DeliciousParseException {
		ArrayList<Link> links;
		NodeList posts = XMLParser.getNodeList(content, "posts");
		// Only a document with exactly one posts element is read. Zero or several posts elements
		// give an empty list, not an error.
		if (posts.getLength() != 1) {
			links = new ArrayList<Link>();
		} else {
			links = new ArrayList<Link>();
			// The content is parsed a second time here, and post elements are collected from
			// anywhere in the document.
			NodeList nodes = XMLParser.getNodeList(content, "post");
		
			try {
				for(int i = 0; i < nodes.getLength(); i++) {
					String hash = nodes.item(i).getAttributes().getNamedItem("hash").getNodeValue();
					String description = nodes.item(i).getAttributes().getNamedItem("description").getNodeValue();
					String href = nodes.item(i).getAttributes().getNamedItem("href").getNodeValue();
					String meta = nodes.item(i).getAttributes().getNamedItem("meta").getNodeValue();
					String tags = nodes.item(i).getAttributes().getNamedItem("tag").getNodeValue();
					String extended = nodes.item(i).getAttributes().getNamedItem("extended").getNodeValue();
					String time = nodes.item(i).getAttributes().getNamedItem("time").getNodeValue();
					String shared = nodes.item(i).getAttributes().getNamedItem("shared").getNodeValue();
				
					// All eight attributes are required per post. The trailing "" fills the ninth
					// constructor slot, which DatabaseSource fills from the tosave automatic
					// column.
					Link link = new Link(hash, description, href, meta, tags, extended, time, shared, "");
					links.add(link);
				}
			} catch (NullPointerException e) {
				throw new DeliciousParseException("Missing values from delicious response", content, e);
			}
		}

		return links;
	}

	/**
	 * Parse a partial parsing of a Links
	 * @param content XML
	 * @return A list with partial links
	 * @throws DeliciousParseException
	 */
	public static List<Link> parseMetas(String content) throws DeliciousParseException {
		ArrayList<Link> links = new ArrayList<Link>();
		NodeList nodes = XMLParser.getNodeList(content, "post");
		
		try {
			for(int i = 0; i < nodes.getLength(); i++) {
				// The url attribute is passed where the other parsers pass hash.
				String hash = nodes.item(i).getAttributes().getNamedItem("url").getNodeValue();
				String meta = nodes.item(i).getAttributes().getNamedItem("meta").getNodeValue();
				
				Link link = new Link(hash, meta);
				links.add(link);
			}
		} catch (NullPointerException e) {
			throw new DeliciousParseException("Missing values from delicious response", content, e);
		}

		return links;
	}

	/**
	 * Reads the attribute from the first matching node only. An empty list raises the parse error
	 * with a synthetic cause, because there is no underlying exception.
	 */
	public static String getAttribute(String content, String node, String attribute) throws DeliciousParseException {
		NodeList nodes = XMLParser.getNodeList(content, node);
		if (nodes.getLength() == 0) {
			throw new DeliciousParseException("Missing node " + node + "from delicious response!", content, new Exception("Empty node list"));
		}
		try {
			return nodes.item(0).getAttributes().getNamedItem(attribute).getNodeValue();
		} catch (NullPointerException e) {
			throw new DeliciousParseException("Missing values from delicious response", content, e);
		}
	}

	/**
	 * Parse the attributes values from a Link
	 * @param content XML link
	 * @return A Link parsed
	 * @throws DeliciousParseException
	 */
	public static Link parseLink(String content) throws DeliciousParseException {
		// Only the first post element is used; any later ones are ignored.
		NodeList nodes = XMLParser.getNodeList(content, "post");
		if (nodes.getLength() == 0) {
			throw new DeliciousParseException("Missing posts list from delicious response!", content, new Exception("Empty node list"));
		}
		try {
			String hash = nodes.item(0).getAttributes().getNamedItem("hash").getNodeValue();
			String description = nodes.item(0).getAttributes().getNamedItem("description").getNodeValue();
			String href = nodes.item(0).getAttributes().getNamedItem("href").getNodeValue();
			String meta = nodes.item(0).getAttributes().getNamedItem("meta").getNodeValue();
			String tags = nodes.item(0).getAttributes().getNamedItem("tag").getNodeValue();
			String extended = nodes.item(0).getAttributes().getNamedItem("extended").getNodeValue();
			String time = nodes.item(0).getAttributes().getNamedItem("time").getNodeValue();
			String shared = nodes.item(0).getAttributes().getNamedItem("shared").getNodeValue();
			
			return new Link(hash, description, href, meta, tags, extended, time, shared, "");
		} catch (NullPointerException e) {
			throw new DeliciousParseException("Missing values from delicious response", content, e);
		}
	}

	/**
	 * Parse a list of all suggested Tags
	 * @param content XML Tag
	 * @return All suggested tags
	 * @throws DeliciousParseException
	 */
	public static List<String> parseSuggested(String content) throws DeliciousParseException {
		// The result keeps document order. Every recommended element must have a tag attribute, or
		// the whole call fails.
		NodeList nodes = XMLParser.getNodeList(content, "recommended");
		ArrayList<String> tags = new ArrayList<String>();
		 
		try {
			for(int i = 0; i < nodes.getLength(); i++) {
				tags.add(nodes.item(i).getAttributes().getNamedItem("tag").getNodeValue());
			}
		} catch (NullPointerException e) {
			throw new DeliciousParseException("Missing values from delicious response", content, e);
		}

		return tags;
	}

	/**
	 * Gets the last update Tag from XML and parse to Time
	 * @param content XML
	 * @return The last update time
	 * @throws DeliciousParseException
	 * @throws ParseException
	 */
	public static long parseLastUpdate(String content) throws DeliciousParseException, ParseException {
		NodeList nodeList = XMLParser.getNodeList(content, "update");
		String lastUpdate;
		try {
			// There is no length check. An empty list returns null from item(0), so a missing
			// update element also ends in the NullPointerException path. A ParseException from
			// ISO8601 passes through unwrapped.
			lastUpdate = nodeList.item(0).getAttributes().getNamedItem("time").getNodeValue();
			return ISO8601.toTime(lastUpdate);
		} catch (NullPointerException e) {
			throw new DeliciousParseException("Missing values from delicious response", content, e);
		}
			
	}
}
