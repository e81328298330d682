/*
 * Opens an unpacked EPUB directory and fills an EpubBook from it. The mimetype file must read
 * exactly application/epub+zip, and META-INF/container.xml gives the OPF path. The OPF supplies
 * the metadata, manifest, spine and guide, and the NCX it names supplies a nested table of
 * contents. When isLocal is false, each of these files is read as text and decrypted through DES
 * before parsing; otherwise it is opened directly. Most parse failures are printed and swallowed,
 * which leaves that part of the book empty.
 */
package com.milelio.ebook.util;

import com.milelio.ebook.logic.model.epub.EpubBook;
import com.milelio.ebook.logic.model.epub.EpubManifes;
import com.milelio.ebook.logic.model.epub.Metadata;
import com.milelio.ebook.logic.model.epub.Spine;
import com.milelio.ebook.logic.model.epub.TOCReference;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.FactoryConfigurationError;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class EpubUtil {

	/**
	 * Any external entity or DTD that the XML refers to resolves to empty text, so parsing loads
	 * no other files or URLs.
	 */
	private static final EntityResolver NO_EXTERNAL_ENTITIES = new EntityResolver() {
		public InputSource resolveEntity(String publicId, String systemId) {
			return new InputSource(new StringReader(""));
		}
	};

	/**
	 * path must end with a separator because file names are appended to it directly. The result is
	 * null when the mimetype check fails, and a book with nothing parsed when no OPF path is
	 * found. For example, path "/b/", OPF "OEBPS/content.opf" and NCX "toc.ncx" give root
	 * "/b/OEBPS/" and NCX file "/b/OEBPS/toc.ncx".
	 */
	public static EpubBook open(String path, boolean isLocal) throws Exception {
		EpubBook book = new EpubBook();
		if(!checkMimeType(path + "mimetype", isLocal)) {
			book = null;
		} else {
			String opf = getPackageResourceHref(path, isLocal);
			if (opf != null && !opf.equals("")) {
				// An OPF path with no '/' gives lastIndexOf -1, plus 1 is 0, so root equals path.
				book.setRoot(path + opf.substring(0, opf.lastIndexOf("/") + 1));
				opf = path + opf;

				parseOPF(opf, book, isLocal);

				// The NCX name is read from the book after parseOPF has filled it, so this step
				// must follow that call. The name is resolved against the OPF's own directory.
				String ncx = book.getNcx();
				if (ncx != null) {
					opf = opf.substring(0, opf.lastIndexOf("/") + 1) + ncx;
					parseTOC(opf, book, isLocal);
				}
			}
		}
		return book;
	}
	
	// 判断伪扩展名
	private static boolean checkMimeType(String path, boolean isLocal) throws Exception {
		String content;
		if (isLocal) {
			content = Util.readTextFile(path).trim();
		} else {
			content = DES.decryptDES(Util.readTextFile(path).trim(), MyEncode.a2());
		}
		// Trimming removes surrounding whitespace such as a trailing newline; the comparison is
		// then exact and case-sensitive.
		return content.equals("application/epub+zip");
	}
	
	// 从 META-INF/container.xml 读取第一个 rootfile 的 OPF 路径
	private static String getPackageResourceHref(String path, boolean isLocal) throws Exception {
		// Only direct children of the root are scanned. The first rootfile inside a rootfiles
		// element ends the search and returns its full-path, or null if that attribute is absent.
		// A rootfiles element without a rootfile lets the scan continue to later siblings. Parse
		// and I/O errors are printed and give null.
		String s = null;
		InputStream is = null;
		try {
	        DocumentBuilderFactory domfac=DocumentBuilderFactory.newInstance();
	        DocumentBuilder dombuilder=domfac.newDocumentBuilder();
	        dombuilder.setEntityResolver(NO_EXTERNAL_ENTITIES);
			// A remote file is read as text and decrypted into a stream, while a local file is
			// opened as it is.
			if (isLocal) {
				is = new FileInputStream(path + "META-INF/container.xml");
			} else {
				is = DES.decryptDESToInputStream(Util.readTextFile(path + "META-INF/container.xml"), MyEncode.a2());
			}
	        Document doc = dombuilder.parse(is);
	        Element root = doc.getDocumentElement();
	        for(Node node = root.getFirstChild(); node != null; node = node.getNextSibling()) {
	        	if (node.getNodeType() == Node.ELEMENT_NODE && node.getNodeName().equals("rootfiles")) {
	    			for (Node temp = node.getFirstChild(); temp != null; temp = temp.getNextSibling()) {
	    				if (temp.getNodeType() == Node.ELEMENT_NODE) {
	    					if (temp.getNodeName().equals("rootfile")) {
		    					Node attr = temp.getAttributes().getNamedItem("full-path");
		    					if(attr != null) {
		    						s = attr.getNodeValue();
		    					}
		    					return s;
	    					}
	    				}
	    			}
	        	}
	        }
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (FactoryConfigurationError e) {
			e.printStackTrace();
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		} catch (SAXException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				if (is != null) {
					is.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return s;
	}
	
	/**
	 * Sections are handled as they appear among the root's direct children, so their order in the
	 * file does not matter, and a repeated section is read and set again. A malformed OPF
	 * (SAXException) is rethrown so that open fails, while a missing file or other I/O error is
	 * only printed.
	 */
	private static void parseOPF(String path, EpubBook book, boolean isLocal) throws Exception {
		InputStream is = null;
		try {
	        DocumentBuilderFactory domfac=DocumentBuilderFactory.newInstance();
	        DocumentBuilder dombuilder=domfac.newDocumentBuilder();
	        dombuilder.setEntityResolver(NO_EXTERNAL_ENTITIES);
			if (isLocal) {
				is = new FileInputStream(path);
			} else {
				is = DES.decryptDESToInputStream(Util.readTextFile(path), MyEncode.a2());
			}
	        Document doc = dombuilder.parse(is);
	        Element root = doc.getDocumentElement();
	        for(Node node = root.getFirstChild(); node != null; node = node.getNextSibling()) {
	        	if (node.getNodeType() == Node.ELEMENT_NODE && node.getNodeName().equals("metadata")) {
	        		readMetaData(node, book);
	        	}
	        	if (node.getNodeType() == Node.ELEMENT_NODE && node.getNodeName().equals("manifest")) {
	        		readManifest(node, book);
	        	}
	        	if (node.getNodeType() == Node.ELEMENT_NODE && node.getNodeName().equals("spine")) {
	        		readSpine(node, book);
	        	}
	        	if (node.getNodeType() == Node.ELEMENT_NODE && node.getNodeName().equals("guide")) {
	        		readGuide(node, book);
	        	}
	        }
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (FactoryConfigurationError e) {
			e.printStackTrace();
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		} catch (SAXException e) {
			e.printStackTrace();
			throw e;
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				if (is != null) {
					is.close();
				}
			} catch(IOException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Element names are matched literally with their prefix, for example dc:title, so other
	 * prefixes are not recognised. When an element repeats, such as several dc:creator entries,
	 * the last one wins.
	 */
	private static void readMetaData(Node node, EpubBook book) {
		Metadata meta = new Metadata();
		for (Node temp = node.getFirstChild(); temp != null; temp = temp.getNextSibling()) {
			if (temp.getNodeType() == Node.ELEMENT_NODE && temp.getNodeName().equals("dc:title")) {
				meta.title = Util.getNodeValue(temp);
			}
			if (temp.getNodeType() == Node.ELEMENT_NODE && temp.getNodeName().equals("dc:date")) {
				NamedNodeMap attr = temp.getAttributes();
				if (attr == null) {
					meta.date_create = Util.getNodeValue(temp);
				} else {
					// When attributes are present, only an opf:event of creation or publication
					// selects a date field, and other dates are dropped.
					Node n = attr.getNamedItem("opf:event");
					if (n != null) {
						String str = n.getNodeValue();
						if (str.equals("creation")) {
							meta.date_create = Util.getNodeValue(temp);
						}
						if (str.equals("publication")) {
							meta.date_publish = Util.getNodeValue(temp);
						}
					}
				}
			}
			if (temp.getNodeType() == Node.ELEMENT_NODE && temp.getNodeName().equals("dc:contributor")) {
				meta.contributor = Util.getNodeValue(temp);
			}
			if (temp.getNodeType() == Node.ELEMENT_NODE && temp.getNodeName().equals("dc:creator")) {
				meta.creator = Util.getNodeValue(temp);
			}
			if (temp.getNodeType() == Node.ELEMENT_NODE && temp.getNodeName().equals("dc:type")) {
				meta.type = Util.getNodeValue(temp);
			}
			if (temp.getNodeType() == Node.ELEMENT_NODE && temp.getNodeName().equals("dc:description")) {
				meta.description = Util.getNodeValue(temp);
			}
			if (temp.getNodeType() == Node.ELEMENT_NODE && temp.getNodeName().equals("dc:publisher")) {
				meta.publisher = Util.getNodeValue(temp);
			}
			if (temp.getNodeType() == Node.ELEMENT_NODE && temp.getNodeName().equals("dc:language")) {
				meta.language = Util.getNodeValue(temp);
			}
			if (temp.getNodeType() == Node.ELEMENT_NODE && temp.getNodeName().equals("dc:isbn")) {
				meta.isbn = Util.getNodeValue(temp);
			}
			if (temp.getNodeType() == Node.ELEMENT_NODE && temp.getNodeName().equals("meta")) {
				NamedNodeMap attr = temp.getAttributes();
				// Any meta whose name contains "cover", for example "cover" or "cover-image",
				// supplies its content as coverImg, and the last such meta wins.
				if (attr != null && attr.getNamedItem("name") != null && attr.getNamedItem("name").getNodeValue().indexOf("cover") != -1) {
					Node content = attr.getNamedItem("content");
					if(content != null) {
						meta.coverImg = content.getNodeValue();
					}
				}
			}
		}
		book.setMetadata(meta);
	}
	
	/**
	 * The toc attribute is the manifest id of the NCX under the EPUB standard. Each element
	 * child's idref is appended in document order, which gives the reading order.
	 */
	private static void readSpine(Node node, EpubBook book) {
		Spine spine = new Spine();
		NamedNodeMap attr = node.getAttributes();
		if (attr != null && attr.getNamedItem("toc") != null) {
			String toc = attr.getNamedItem("toc").getNodeValue();
			spine.toc = toc;
		}
		NodeList list = node.getChildNodes();
		for (int i=0,size=list.getLength(); i<size; i++) {
			Node temp = list.item(i);
			if (temp.getNodeType() == Node.ELEMENT_NODE) {
				String idref = temp.getAttributes().getNamedItem("idref").getNodeValue();
				spine.datas.add(idref);
			}
		}
		book.setSpine(spine);
	}
	
	/**
	 * Only the first reference of type toc is kept, and its href is stored exactly as written.
	 */
	private static void readGuide(Node node, EpubBook book) {
		NodeList list = node.getChildNodes();
		for (int i=0,size=list.getLength(); i<size; i++) {
			Node temp = list.item(i);
			if (temp.getNodeType() == Node.ELEMENT_NODE) {
				String type = temp.getAttributes().getNamedItem("type").getNodeValue();
				if (type != null && type.equals("toc")) {
					book.guide_Path = temp.getAttributes().getNamedItem("href").getNodeValue();
					break;
				}
			}
		}
	}
	
	/**
	 * Each entry maps an id to its href and media-type joined by ';', for example "c1" to
	 * "text/c1.xhtml;application/xhtml+xml". The value is split on ';' to recover both parts.
	 */
	private static void readManifest(Node node, EpubBook book) {
		EpubManifes man = new EpubManifes();
		NodeList list = node.getChildNodes();
		for (int i=0,size=list.getLength(); i<size; i++) {
			Node temp = list.item(i);
			if (temp.getNodeType() == Node.ELEMENT_NODE) {
				String id = temp.getAttributes().getNamedItem("id").getNodeValue();
				String value = temp.getAttributes().getNamedItem("href").getNodeValue();
				String type = temp.getAttributes().getNamedItem("media-type").getNodeValue();
				man.datas.put(id, value + ";" + type);
			}
		}
		book.setManifest(man);
	}
	
	/**
	 * Only the first navMap anywhere below the root is used, and each of its element children
	 * becomes one top-level TOCReference in document order. Unlike parseOPF, a SAXException here
	 * is only printed, so a malformed NCX leaves the contents empty while open still returns the
	 * book.
	 */
	private static void parseTOC(String path, EpubBook book, boolean isLocal) throws Exception {
		InputStream is = null;
		try {
	        DocumentBuilderFactory domfac=DocumentBuilderFactory.newInstance();
	        DocumentBuilder dombuilder=domfac.newDocumentBuilder();
	        dombuilder.setEntityResolver(NO_EXTERNAL_ENTITIES);
			if (isLocal) {
				is = new FileInputStream(path);
			} else {
				is = DES.decryptDESToInputStream(Util.readTextFile(path), MyEncode.a2());
			}
	        Document doc = dombuilder.parse(is);
	        Element root = doc.getDocumentElement();
	        NodeList list = root.getElementsByTagName("navMap");
	        if (list.getLength() > 0) {
	        	Node node = list.item(0);
	        	NodeList points = node.getChildNodes();
	        	for (int i=0,size=points.getLength(); i<size; i++) {
	        		Node temp = points.item(i);
	        		if (temp.getNodeType() == Node.ELEMENT_NODE) {
	        			TOCReference toc = new TOCReference();
	        			parseNavPoint(temp, toc);
	        			book.addTocs(toc);
	        		}
	        	}
	        }
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (FactoryConfigurationError e) {
			e.printStackTrace();
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		} catch (SAXException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				if (is != null) {
					is.close();
				}
			} catch(IOException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Fills toc from one navPoint and recurses into nested navPoint children, attaching each one
	 * as a child so the tree mirrors the NCX nesting. Absent attributes leave the fields
	 * unchanged. A non-numeric data-* value throws NumberFormatException, which parseTOC does not
	 * catch, so it reaches the caller of open.
	 */
	private static void parseNavPoint(Node node, TOCReference toc) {
		NodeList points = node.getChildNodes();
		for(int i=0,size=points.getLength(); i<size; i++) {
			Node temp = points.item(i);
			if(temp.getNodeType() == Node.ELEMENT_NODE) {
				if(temp.getNodeName().equals("navLabel")) {
					NodeList names = temp.getChildNodes();
					for(int j=0,len=names.getLength(); j<len; j++) {
						Node name_node = names.item(j);
						// If navLabel holds several text elements, the last one sets the name.
						if(name_node.getNodeType() == Node.ELEMENT_NODE && name_node.getNodeName().equals("text")) {
							String name = Util.getNodeValue(name_node);
							toc.name = name;
						}
					}
				}
				if(temp.getNodeName().equals("content")) {
					String src = temp.getAttributes().getNamedItem("src").getNodeValue();
					toc.url = src;
					if (temp.getAttributes().getNamedItem("data-free") != null) {
						String tempFlag = temp.getAttributes().getNamedItem("data-free").getNodeValue();
						// data-free is inverted: "0" gives freeFlag 1, while any other number such
						// as "1", or an empty value, gives 0.
						toc.freeFlag = "".equals(tempFlag) ? 0 : Integer.parseInt(tempFlag) == 0 ? 1 : 0;
					}
					if (temp.getAttributes().getNamedItem("data-type") != null) {
						String tempFlag = temp.getAttributes().getNamedItem("data-type").getNodeValue();
						// An empty data-type defaults to 2 and an empty data-chapter to 0;
						// otherwise the parsed number is used.
						toc.type = "".equals(tempFlag) ? 2 : Integer.parseInt(tempFlag);
					}
					if (temp.getAttributes().getNamedItem("data-chapter") != null) {
						String tempFlag = temp.getAttributes().getNamedItem("data-chapter").getNodeValue();
						toc.chapterId = "".equals(tempFlag) ? 0 : Integer.parseInt(tempFlag);
					}
				}
				if(temp.getNodeName().equals("navPoint")) {
					TOCReference child = new TOCReference();
					parseNavPoint(temp, child);
					toc.addChildren(child);
				}
			}
		}
	}
}
