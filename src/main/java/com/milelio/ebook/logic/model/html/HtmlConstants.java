/*
 * Defines integer codes for HTML tag names and hash tables that map between names and codes. It
 * also holds two name sets: the elements currently handled and the elements that cause a line
 * break. Static initializers fill the three tables in declaration order when the class loads, so
 * they are ready before any static method runs. getIntValue maps a name to its code and getTagName
 * maps a code back to a name. Both rely on each code being equal to the name's position in
 * htmlValueTable.
 */
package com.milelio.ebook.logic.model.html;

import java.util.Hashtable;

/*
 * HTML Element类型标签
 */

@SuppressWarnings({ "unchecked", "rawtypes" })
public class HtmlConstants {
	// Each code must equal the index of its name in htmlValueTable. A new tag needs a constant and
	// a name added at the same position, or the lookups in both directions drift apart.
	public static final int	TEXT = 0x00;
	public static final int HTML = 0x01;
	public static final int BODY = 0x02;
	public static final int H1 = 0x03;
	public static final int H2 = 0x04;
	public static final int H3 = 0x05;
	public static final int H4 = 0x06;
	public static final int H5 = 0x07;
	public static final int H6 = 0x08;
	public static final int P = 0x09;//段落标签
	public static final int BR = 0x0a;//换行标签
	public static final int HR = 0x0b;
	public static final int B = 0x0c; // Bold
	public static final int FONT = 0x0d; // Font standard
	public static final int I = 0x0e; // Italic
	public static final int EM = 0x0f; // Emphasize
	public static final int BIG = 0x10; // Large Text
	public static final int STRONG = 0x11; // Emphasize
	public static final int SMALL = 0x12; // Small Text
	public static final int SUP = 0x13; // Superscript
	public static final int SUB = 0x14; // Subscript
	public static final int BDO = 0x15; // Bi Directional Overide
	public static final int U = 0x16; // Underline
	public static final int PRE = 0x17; // Preformated
	public static final int CODE = 0x18; // Code example
	public static final int TT = 0x19; // Fixed Width
	public static final int KBD = 0x1a; // Keyboard Display
	public static final int VAR = 0x1b; // Variable
	public static final int DFN = 0x1c; // Definition
	public static final int SAMP = 0x1d; // Sample
	public static final int XMP = 0x1e; // Example
	public static final int ACRONYM = 0x1f;
	public static final int ABBR = 0x20; // Abbreviation
	public static final int ADDRESS = 0x21; // Address: Used to insert the
											// address of
	// the document creator
	public static final int BLOCKQUOTE = 0x22; // Blockquote
	public static final int CENTER = 0x23; // Center (align)
	public static final int Q = 0x24; // Short quote
	public static final int CITE = 0x25; // Citation
	public static final int INS = 0x26; // Insert
	public static final int DEL = 0x27; // Delete
	public static final int S = 0x28; // CrossOver
	public static final int STRIKE = 0x29;
	public static final int A = 0x2a; // Anchor Tag
	public static final int LINK = 0x2b;
	public static final int FRAME = 0x2c;
	public static final int FRAMESET = 0x2d;
	public static final int NOFRAMES = 0x2e;
	public static final int IFRAME = 0x2f;
	public static final int FORM = 0x30; // Form
	public static final int INPUT = 0x31; // Input
	public static final int TEXTAREA = 0x32; // Textarea
	public static final int BUTTON = 0x33; // Button
	public static final int SELECT = 0x34; // Select
	public static final int OPTGROUP = 0x35; // OptGroup
	public static final int OPTION = 0x36; // Option
	public static final int LABEL = 0x37; // Label
	public static final int FIELDSET = 0x38; // FieldSet
	public static final int LEGEND = 0x39; // Legend
	public static final int ISINDEX = 0x3a; // IsIndex
	public static final int UL = 0x3b; // List
	public static final int OL = 0x3c;
	public static final int LI = 0x3d;
	public static final int DIR = 0x3e;
	public static final int DL = 0x3f;
	public static final int DT = 0x40;
	public static final int DD = 0x41;
	public static final int MENU = 0x42;
	public static final int IMG = 0x43; // Image
	public static final int MAP = 0x44; // Map
	public static final int AREA = 0x45; // Area
	
	public static final int TABLE = 0x46; // Table
	public static final int CAPTION = 0x47; // Caption
	public static final int TH = 0x48; // Table Header
	public static final int TR = 0x49; // Table Row
	public static final int TD = 0x4a; // Table Cell
	public static final int THEAD = 0x4b; // Table Head
	public static final int TBODY = 0x4c; // Table Body
	public static final int TFOOT = 0x4d; // Table Footer
	public static final int COL = 0x4e; // Table Column
	public static final int COLGROUP = 0x4f; // Table Column Groups
	
	public static final int STYLE = 0x50;
	public static final int DIV = 0x51;
	public static final int SPAN = 0x52;
	public static final int HEAD = 0x53; // Head
	public static final int TITLE = 0x54; // Title
	public static final int META = 0x55; // Meta
	public static final int BASE = 0x56; // Base
	public static final int BASEFONT = 0x57;
	public static final int SCRIPT = 0x58;
	public static final int NOSCRIPT = 0x59;
	public static final int APPLET = 0x5a;
	public static final int OBJECT = 0x5b;
	public static final int PARAM = 0x5c;
	public static final int BLINK = 0x5d;
	// MARQUEE is the last code, so htmlValueTable holds 95 names and the codes run from 0 to 94.
	public static final int MARQUEE = 0x5e;
	
	//标签名字数组
	public static String[] htmlValueTable = { "text","html","body","h1","h2","h3","h4","h5","h6","p","br","hr","b","font","i","em","big"
		,"strong","small","sup","sub","bdo","u","pre","code","tt"
		,"kbd","var","dfn","samp","xmp","acronym","abbr","address","blockquote","center","q","cite","ins","del","s","strike"
		,"a","link","frame","frameset","noframes","iframe","form","input","textarea","button","select","optgroup","option","label"
		,"fieldset","legend","isindex","ul","ol","li","dir","dl","dt","dd","menu","img","map","area"
		   ,"table","caption","th","tr","td","thead","tbody","tfoot","col","colgroup"
		   ,"style","div","span","head","title","meta","base","basefont","script","noscript","applet","object","param","blink","marquee" };
	
	//目前支持的HTML元素
	public static String[] myHtmlValueTable = { "div","meta","br","h1","h2","h3","h4","h5","h6","img","span","head","title","body","html","p" };
	// 哈希表 按标签有对应的值
	public static Hashtable valueTable = new Hashtable(100);
	
	// Each name maps to its index, which is its tag code: "img" maps to IMG.
	static
	{
		for (int i = 0; i < htmlValueTable.length; i++)
		{
			// Keys are stored in lowercase and Hashtable compares them exactly.
			valueTable.put(htmlValueTable[i], new Integer(i));
		}
	}
	//目前支持的HTML标签
	public static Hashtable myValueTable = new Hashtable(30);
	
	static	
	{
		// The values stored here are positions in myHtmlValueTable, not tag codes, so "img" maps
		// to 9 rather than IMG; isSupportedNode only tests whether a key is present.
		for(int i = myHtmlValueTable.length - 1; i >= 0;)
		{
			// The decrement comes first, so the body uses i + 1 as the current index: with 16
			// names, the passes store indexes 15 down to 0 and the loop stops once i reaches -1.
			i--;
			myValueTable.put(myHtmlValueTable[i + 1], new Integer(i + 1));
		}
	}
	//支持导致换行的标签
	public static Hashtable changeLineValueTable;
	//导致换行的标签名字
	public static String[] changeLineNodes = { "br","h1","h2","h3","h4","h5","h6","p" };

	static 
	{
		changeLineValueTable = new Hashtable(20);
		for (int i = changeLineNodes.length - 1; i >= 0;)
		{
			i--;
			// Same reverse pattern as above: "br" is stored with 0 and "p" with 7, and callers
			// only test whether a key is present.
			changeLineValueTable.put(changeLineNodes[i + 1], new Integer(i + 1));
		}
	}

	/**
	 * 获取标签值
	 */
	public static int getIntValue(String s)
	{
		// Returns -1 for an unknown name.
		Integer i = (Integer) valueTable.get(s);
		// The lookup is case-sensitive, so "IMG" also yields -1.
		return i != null ? i.intValue() : -1;
	}
	
	public static String getTagName(int tag)
	{
		// Codes outside 0 to 94, including the -1 that getIntValue returns, throw
		// ArrayIndexOutOfBoundsException.
		return htmlValueTable[tag];
	}
	
	//判断一个节点是否支持
	public static boolean isSupportedNode(String nodeName)
	{
		// Matching is exact and case-sensitive; only the sixteen names in myHtmlValueTable return
		// true.
		Integer i = (Integer)myValueTable.get(nodeName);
		return i != null;
	}
	
	//判断节点是否会导致换行
	public static boolean isChangeLineNode(String nodeName)
	{
		// Only the eight names in changeLineNodes return true, matched exactly.
		Integer i = (Integer)changeLineValueTable.get(nodeName);
		return i != null;
	}

}
