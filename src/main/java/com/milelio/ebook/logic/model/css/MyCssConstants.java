/*
 * Parses CSS text into a table of selectors, each with the few properties this code supports, and
 * keeps it in one lazily created shared instance. parseCssString removes line breaks, @namespace
 * statements and comments, then splits the text into rule blocks at the braces. It drops any
 * selector that isSupportedSelector rejects and any property not listed in myCSSElementValues.
 * Each name is stored without a leading "." or "#", and a name seen again is merged by
 * updateParams. parseCSS separately scans a parsed HTML tree for a head element and for link
 * hrefs.
 */
package com.milelio.ebook.logic.model.css;

import com.milelio.ebook.util.HtmlParse;

import java.nio.MappedByteBuffer;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;

import org.htmlcleaner.TagNode;

public class MyCssConstants {

	private static MyCssConstants instance = null;
	/**
	 * Only these property names survive parsing; the constructor stores each one in
	 * myCSSElementTable with its array index.
	 */
	public String[] myCSSElementValues = {
		"font-size",
		"font-family",
		"color",
		"line-height",
		"text-align"
	};

	public MappedByteBuffer m_mbBuf = null;
	public long m_mbBufLen = 0;
	public byte[] leftNoteByte = "/*".getBytes();
	public byte[] rightNoteByte = "*/".getBytes();
	public byte[] namespaceByte = "@namespace".getBytes();
	public Hashtable<String, Hashtable<String, Hashtable<String, String>>> cssFileTable = new Hashtable<String, Hashtable<String, Hashtable<String, String>>>();
	/**
	 * Maps a selector name, without its leading "." or "#", to its supported properties; every
	 * parseCssString call rebuilds it from empty.
	 */
	public Hashtable<String, Hashtable<String, String>> selectorTable = new Hashtable<String, Hashtable<String, String>>();
	private String cssPath = "";
	private boolean gotLinkFlag = false;
	private boolean gotStyleFlag = false;
	public Hashtable myCSSElementTable = new Hashtable(30);

	private MyCssConstants() {
		for (int i = 0; i < myCSSElementValues.length; i++) {
			myCSSElementTable.put(myCSSElementValues[i], new Integer(i));
		}
	}

	/**
	 * The first call creates the instance and later calls return the same object, so all callers
	 * share selectorTable.
	 */
	public static MyCssConstants getInstance() {
		if (instance == null) {
			instance = new MyCssConstants();
		}
		return instance;
	}

	public String getCSSContent(){
		return "";
	}
	/**
	 * The lookup is exact and case-sensitive, so "Color" is not supported; the stored index is
	 * ignored.
	 */
	public boolean isSupportedElement(String elementName) {
		Integer i = (Integer) myCSSElementTable.get(elementName);
		if (i == null) {
			return false;
		}
		return true;
	}

	public void parseCSSFile(String cssPath) {
	}

	/**
	 * Example: ".a, .b { color: red; margin: 0 } #x{color:blue}" gives a and b the same map
	 * {color=red}, dropping margin, and gives x {color=blue}.
	 */
	public void parseCssString(String str) {
        selectorTable.clear();

		if (str.indexOf("\r") != -1) {
			str = str.replaceAll("\r", "");
		}
		if (str.indexOf("\n") != -1) {
			str = str.replaceAll("\n", "");
		}
		if (str.indexOf("\r\n") != -1) {
			str = str.replaceAll("\r\n", "");
		}
		str = doFilterOfNamespace(str);
		str = doFilterOfNotes(str);

		String[] cssParms1 = str.split("\\}");
		for (int i = 0; i < cssParms1.length; i++) {
			String tempContent = cssParms1[i];
			if (i == 0) {
				tempContent = doFilterOfNamespace(tempContent);
				tempContent = doFilterOfNotes(tempContent);
			} else {
				tempContent = doFilterOfNotes(tempContent);
			}
			String[] cssParms2 = tempContent.split("\\{");
			String selectorString = cssParms2[0].trim();

			if (isSupportedSelector(selectorString) == false)
				continue;
			// 没有属性块的片段（如末尾的空白）跳过
			if (cssParms2.length < 2)
				continue;
			String paramString = cssParms2[1].trim();

			String[] cssParms3 = paramString.split(";");
			Hashtable<String, String> paramHashtable = new Hashtable<String, String>();

			// Declarations are visited from last to first, so if a block sets a property twice,
			// the first one stays: "color:red;color:blue" keeps red.
			for (int j = cssParms3.length - 1; j >= 0; j--) {
				String elementString = cssParms3[j].trim();
				if (elementString.indexOf(":") != -1) {
					String[] cssParms4 = elementString.split(":");
					String elementName = cssParms4[0].trim();
					String elementValue = cssParms4.length > 1 ? cssParms4[1].trim() : "";

					if (isSupportedElement(elementName)) {
						paramHashtable.put(elementName, elementValue);
					}
				}
			}

			// A grouped selector puts one shared map under each of its parts. Parts that contain a
			// space are skipped, because isSupportedSelector lets spaces through only when there
			// is a comma.
			if (selectorString.indexOf(",") != -1) {
				String[] selectorParams = selectorString.split(",");
				for (int j = selectorParams.length - 1; j >= 0; j--) {
					String selectorName = selectorParams[j].trim();

					if (selectorName.indexOf(" ") != -1) {
						continue;
					} else {
                        selectorName = filterSelectorName(selectorName);

                        // A name that an earlier block already set gets a fresh merged copy, which
                        // leaves the map it shares with its old group unchanged.
                        if (selectorTable.containsKey(selectorName)) {
							Hashtable<String, String> tempHashtable = updateParams(
									selectorName, paramHashtable);
							selectorTable.remove(selectorName);
							selectorTable.put(selectorName, tempHashtable);
						} else {
							selectorTable.put(selectorName, paramHashtable);
						}
					}
				}
			} else {
                selectorString = filterSelectorName(selectorString);

                if (selectorString.indexOf(" ") == -1) {
					if (selectorTable.containsKey(selectorString)) {
						Hashtable<String, String> tempHashtable = updateParams(
								selectorString, paramHashtable);
						selectorTable.remove(selectorString);
						selectorTable.put(selectorString, tempHashtable);
					} else {
						selectorTable.put(selectorString, paramHashtable);
					}
				}
			}
		}
	}

    public String filterSelectorName(String selectorName) {
        if (selectorName.startsWith(".") || selectorName.startsWith("#")) {
            selectorName = selectorName.substring(1);
        }
        return selectorName;
    }

    /**
     * Copies the existing properties and lays the new ones over them, so a later block wins:
     * {color:red} merged with {color:blue} gives {color:blue}. selectorName must already be in
     * selectorTable.
     */
    public Hashtable<String, String> updateParams(String selectorName,
			Hashtable<String, String> paramHashtable) {
		Hashtable<String, String> tempHashtable = new Hashtable<String, String>();
		tempHashtable.putAll(selectorTable.get(selectorName));
		Enumeration<String> keys = paramHashtable.keys();
		while (keys.hasMoreElements()) {
			String key = keys.nextElement();
			String value = paramHashtable.get(key);
			tempHashtable.put(key, value);
		}
		return tempHashtable;
	}

	/**
	 * Rejects selectors with "*", ":", ">", "+" or "@", and any "." that is not the first
	 * character ("p.note" fails, ".note" passes). It also rejects a space without a comma, as in
	 * "div p".
	 */
	public boolean isSupportedSelector(String name) {

		boolean isSupported = true;
		if ((name.contains("*")) || (name.contains(":"))
				|| (name.contains(">")) || (name.contains("+")) ||
				(name.contains("@"))) {
			isSupported = false;
		} else if (name.contains(".") && (!name.startsWith("."))) {
			isSupported = false;
		} else if (!name.contains(",") && (name.contains(" "))) {
			isSupported = false;
		}
		return isSupported;
	}

	public String doFilterOfNamespace(String str) {
		int startIndex = 0;
		int endIndex = 0;

		while (true) {

			startIndex = str.indexOf("@namespace");
			if (startIndex == -1) {
				break;
			}
			endIndex = str.indexOf(";", startIndex) + 1;
			String source = str.substring(startIndex, endIndex);
			str = str.replace(source, "");
		}
		return str;
	}

	public String doFilterOfNotes(String str) {
		int startIndex = 0;
		int endIndex = 0;

		while (true) {
			startIndex = str.indexOf("/*");
			if (startIndex == -1) {
				break;
			}
			int closeIndex = str.indexOf("*/", startIndex + 2);
			endIndex = closeIndex == -1 ? str.length() : closeIndex + 2;
			String source = str.substring(startIndex, endIndex);
			str = str.replace(source, "");
		}
		return str;
	}

	/**
	 * Recurses into head and then stops. A link whose file name ("main.css" from
	 * "../css/main.css") is not yet a key in cssFileTable sets cssPath from its href and the
	 * document path.
	 */
	public void parseCSS(TagNode body, String path) {
		List child = body.getChildren();

		int size = child.size();
		for (int i = 0; i < size; i++) {
			Object node = child.get(i);

			if (node instanceof TagNode) {
				if ("head".equals(((TagNode) node).getName())) {
					parseCSS((TagNode) node, path);
					break;
				} else if ("link".equals(((TagNode) node).getName())) {
					String relPath = ((TagNode) node).getAttributeByName("href");
					if (relPath == null) {
						continue;
					}
					String cssName = relPath
							.substring(relPath.lastIndexOf("/") + 1);
					if (!cssFileTable.containsKey(cssName)) {
						cssPath = HtmlParse.transPath(relPath, path);
						gotLinkFlag = true;

						if (gotStyleFlag == true) {
							break;
						}
					}

				} else if ("style".equals(((TagNode) node).getName())) {
					TagNode contentNode = (TagNode) node;

					if (gotLinkFlag == true) {
						break;
					}
				}
			}
		}

	}

}
