/*
 * Parses a CSS file into a list of CSSStyle rules. Each line is trimmed and joined, block comments
 * are located and cut out, and the remaining text is split into selector-and-declaration blocks.
 * Comment positions are kept in static vectors shared by all calls; they are filled while reading
 * and cleared after obtainCSS and again in the finally block of parse. The result is null if the
 * file does not exist or reading fails.
 */
package com.milelio.ebook.util;

import com.milelio.ebook.logic.model.css.CSSStyle;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

public class CssUtil {

	private static Vector<Integer> start = new Vector<>();
	
	private static Vector<Integer> end = new Vector<>();
	
	private static Vector<String> comment = new Vector<>();
	
	public static List<CSSStyle> parse(File file) {
		List<CSSStyle> css = null;
		if (file.exists()) {
            try (InputStream is = new FileInputStream(file)) {
            	StringBuffer sb = new StringBuffer();
            	BufferedReader br = new BufferedReader(new InputStreamReader(is), 8192);
            	String line = null;
            	int i = 0;
            	while ((line = br.readLine()) != null) {
            		line = line.trim();
            		sb.append(line);
            		
            		//check comment
            		getComment(line, i, sb);
            		// i counts trimmed lengths because only trimmed lines are appended, which
            		// keeps it equal to the next line's offset in sb.
            		i += line.length();
            	}
            	is.close();
            	css = obtainCSS(sb.toString());
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				start.clear();
				end.clear();
				comment.clear();
			}
		}
		return css;
	}
	
	private static void getComment(String s, int index, StringBuffer sb) {
		char[] temp = s.toCharArray();
		int len = temp.length;
		for (int i=0; i<len-1; i++) {
			if (temp[i] == '/' && temp[i + 1] == '*') {
				start.add(i + index);
			} else if(temp[i] == '*' && temp[i + 1] == '/'){
				end.add(index + i + 1);
				
				int start = CssUtil.start.lastElement();
				String content = sb.toString();
				comment.add(content.substring(start, index + i + 2));
			}
		}
	}
	
	private static List<CSSStyle> obtainCSS(String data) {
		data = removeComment(data);
		start.clear();
		end.clear();
		comment.clear();
		return getCSS(data);
	}

	private static String removeComment(String data) {
		for (String s : comment) {
			data = data.replace(s, "");
		}
		return data;
	}
	
	/**
	 * A selector is the lower-cased text between the previous '}' (or the start) and '{'. For
	 * example, "A{color:red}b{x:1}" yields the styles "a" and "b".
	 */
	private static List<CSSStyle> getCSS(String data) {
		List<CSSStyle> list = new ArrayList<>();
		char[] temp = data.toCharArray();
		int size = temp.length;
		boolean isFirst = true;
		CSSStyle style = null;
		int startIndex = 0, endIndex = 0;
		for (int i=0; i<size; i++) {
			if (temp[i] == '{') {
				startIndex = i;
				if (isFirst) {
					isFirst = false;
					String name = data.substring(0, i).toLowerCase().trim();
					style = new CSSStyle(name);
				} else {
					String name = data.substring(endIndex + 1, i).toLowerCase().trim();
					style = new CSSStyle(name);
				}
			} else if (temp[i] == '}') {
				endIndex = i;
				String attr = data.substring(startIndex + 1, endIndex);
				initAttr(style, attr);
				list.add(style);
			}
		}
		return list;
	}

	private static void initAttr(CSSStyle style, String data) {
		String[] attrs = data.split(";");
		for (int i=0,size=attrs.length; i<size; i++) {
			if (attrs[i].contains(":")) {
				String[] content = attrs[i].split(":", 2);
				style.addValue(content[0].toLowerCase().trim(), content[1].trim());
			}
		}
	}
}
