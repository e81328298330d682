/*
 * Holds one paragraph or image slice of a page together with the text style parsed from its CSS
 * parameters, and draws it. The constructor reads size, colour, line height and alignment from
 * cssParam. When an inner styled range is given, it splits the text into NodeParams runs in
 * spanList. drawText then paints those runs, or the whole content when there are none, adding the
 * letter spacing computed by calculateSpaceOfWords.
 */
package com.milelio.ebook.logic.model;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import com.milelio.ebook.logic.FusionCode;
import com.milelio.ebook.logic.LogicFace;
import com.milelio.ebook.logic.setting.SettingManager;
import com.milelio.ebook.ui.bookview.BookPageFactory;

import java.util.ArrayList;

/**
 * 翻页拆分实体类
 */
public class PageFactoryNode {
	/** 1为文本，2为图片 */
	public int type;
	/** 段落内容 */
	public String content;
	/** 如果是图片，则有图片路径 */
	public String htmlName;
	/** 折叠段落数 */
	public int tagPCount;
	/** 为段落长度 */
	public int pSize;

	public int start;

	public int end;
	public String comment;// 评论id (Book对应id)

	public int selectType; // 选中状态 (1为选中，0为不选中)

	// 经过加工,所用的文字参数
	public int font_size = -1;
	public String font_family = "";
	public String color = "";
	public int line_height = -1;
	public Paint.Align text_align = Paint.Align.LEFT;
	// 对齐方式(0:左 1:中 2:右)
	public int aliginType = 0;

	// save nodeParams
	private ArrayList<NodeParams> spanList = new ArrayList<NodeParams>();

	/**
	 * 构造器 进行word的属性存储
	 */
	public PageFactoryNode(int type, String content, String htmlName, int tagPCount, int pSize, int start, int end, String comment,
			String[] cssParam) {
		this.type = type;
		this.content = content;
		this.htmlName = htmlName;
		this.tagPCount = tagPCount;
		this.pSize = pSize;
		this.start = start; // 段落实际开始位置
		this.end = end; // 段落实际结束位置
		// Image nodes and empty text keep the defaults: size and line height -1, no colour, left
		// alignment and no runs. Otherwise pixel sizes are scaled by LogicFace.density, so 16px at
		// density 2 gives 32.
		if (cssParam == null || "".equals(content)) { // 图片数据
			return;
		}

		// 大小
		font_size = (int) ((cssParam.length > 2 && cssParam[2] != null && cssParam[2].endsWith("px")) ? Float.parseFloat(cssParam[2].replace("px",
				"")) * LogicFace.density : -1.0F);
		// 颜色
		color = (cssParam.length > 4 && cssParam[4] != null && cssParam[4].startsWith("#")) ? fullHexColor(cssParam[4]) : "";
		// 行距
		line_height = (int) ((cssParam.length > 5 && cssParam[5] != null && cssParam[5].endsWith("px")) ? Float.parseFloat(cssParam[5].replace(
				"px", "")) * LogicFace.density : -1.0F);
		// 水平位置
		if (cssParam.length > 6 && cssParam[6] != null) {
			if ("left".equals(cssParam[6])) {
				text_align = Paint.Align.LEFT;
				aliginType = 0;
			} else if ("center".equals(cssParam[6])) {
				text_align = Paint.Align.CENTER;
				aliginType = 1;
			} else if ("right".equals(cssParam[6])) {
				text_align = Paint.Align.RIGHT;
				aliginType = 2;
			} else {
				text_align = Paint.Align.LEFT;
				aliginType = 0;
			}
		} else {
			text_align = Paint.Align.LEFT;
			aliginType = 0;
		}

		// 位置
		int pstart = pSize;
		// The paragraph covers pSize up to pSize plus its length, and the inner range in
		// cssParam[7] and [8] is compared against these bounds.
		int pend = pstart + content.length();

		// Without indices 7 to 10 no runs are built and drawText paints content whole; indices 7
		// and 8 must be decimal integers or parseInt throws.
		if (cssParam.length < 11) {
			return;
		}

		int father_start = Integer.parseInt(cssParam[7]);
		int father_end = Integer.parseInt(cssParam[8]);
		int rule1 = 0;
		int rule2 = 0;
		int rule3 = 0;
		int rule4 = 0;
		// Inner range lies inside the paragraph: rule1 becomes 2 on an exact match, 3 when it ends
		// at pend, 4 when it starts at pstart, and stays 1 when strictly inside. Example: pSize
		// 10, content abcdef and range 12 to 14 give rule1 = 1 and runs ab, cd, ef.
		if (father_start >= pstart && father_start <= pend && father_end >= pstart && father_end <= pend) {// 规则1
			rule1 = 1;

			if (father_start == pstart && father_end == pend) { // 全:children1='这是 一段'
				// parent='这是 一段'
				rule1 = 2;
			} else if (father_start > pstart && father_end == pend) { // 前:children='这是
				// 原'
				// parent='这是 一段'
				rule1 = 3;
			} else if ((father_start == pstart) && (father_end < pend)) { // 后:children='内一段'
				// parent='这是 一段'
				rule1 = 4;
			}
		} else if (father_start >= pstart && father_start <= pend && (father_end < pstart || father_end > pend)) { // 规则2
			// Starts inside but ends outside, so the styled run covers the rest of the paragraph.
			rule2 = 1;
		} else if (father_start >= pstart && father_start <= pend || father_end < pstart || father_end > pend) {
			if (father_start < pstart && father_end > pend) { // 规则4
				rule4 = 1;
			}
		} else { // 规则3
			// father_start lies outside and father_end inside, so the styled run is the
			// paragraph's head.
			rule3 = 1;
		}

		String fontcolor, fontfamily;
		// 颜色
		fontcolor = (cssParam[9] != null && cssParam[9].startsWith("#")) ? fullHexColor(cssParam[9]) : "";
		// 字体族
		fontfamily = cssParam[10];

		// Offsets become relative to content so they can be passed to substring.
		father_start = father_start - pstart; // 计算开始的位置
		father_end = father_end - pstart;

		if (rule1 == 1) {
			spanList.add(new NodeParams(content.substring(0, father_start), font_family, color));
			spanList.add(new NodeParams(content.substring(father_start, father_end), fontfamily, fontcolor));
			spanList.add(new NodeParams(content.substring(father_end), font_family, color));
		} else if (rule1 == 2) {
			spanList.add(new NodeParams(content, fontfamily, fontcolor));
		} else if (rule1 == 3) {
			spanList.add(new NodeParams(content.substring(0, father_start), font_family, color));
			spanList.add(new NodeParams(content.substring(father_start), fontfamily, fontcolor));
		} else if (rule1 == 4) {
			spanList.add(new NodeParams(content.substring(0, father_end), fontfamily, fontcolor));
			spanList.add(new NodeParams(content.substring(father_end), font_family, color));
		} else if (rule2 == 1) {
			spanList.add(new NodeParams(content.substring(0, father_start), font_family, color));
			spanList.add(new NodeParams(content.substring(father_start), fontfamily, fontcolor));
		} else if (rule3 == 1) {
			spanList.add(new NodeParams(content.substring(0, father_end), fontfamily, fontcolor));
			spanList.add(new NodeParams(content.substring(father_end), font_family, color));
		} else if (rule4 == 1) {
			spanList.add(new NodeParams(content, fontfamily, fontcolor));
		}
	}

	public float spaceOfWords = 0.0f;

	/**
	 * The gap between characters is widened only when content plus one ideographic space would
	 * overflow the visible width, which justifies a nearly full line: 290 px of text in 300 px
	 * over 11 characters gives 1 px per gap.
	 */
	public void calculateSpaceOfWords(Paint paint) {
		if ("".equals(content)) {
			return;
		}
		spaceOfWords = 0.0f;
		String temp = content + "\u3000";
		if (paint.measureText(temp) > BookPageFactory.mVisibleWidth) {
			spaceOfWords = (BookPageFactory.mVisibleWidth - paint.measureText(content)) / (content.length() - 1);
		}
	}

	public void drawText(Canvas c, float x, float y, Paint paint, int color, boolean isNight) {
		// Spacing is recomputed for the paint passed in on each call.
		calculateSpaceOfWords(paint);

		if (spanList != null && spanList.size() > 0) {
			for (int i = 0; i < spanList.size(); i++) {
				NodeParams temParams = spanList.get(i);

				// In night mode, run colours are ignored: the night text colour is used, or the
				// light one when background setting 4 is selected.
				if (isNight) {
					paint.setColor(FusionCode.TEXT_COLOR_NIGHT);

					if (SettingManager.getInstance().settingNode.bg == 4) {
						paint.setColor(FusionCode.TEXT_COLOR_LIGHT);
					}
				} else {
					paint.setColor("".equals(temParams.fontColor) ? color : Color.parseColor(temParams.fontColor));
				}
				// Left alignment draws one character at a time so the justified spacing can be
				// added; centred and right-aligned runs are drawn whole.
				if (aliginType == 0) {
					for (int j = 0; j < temParams.content.length(); j++) {
						c.drawText(temParams.content.substring(j, j + 1), x, y, paint);
						x += paint.measureText(temParams.content.substring(j, j + 1)) + spaceOfWords;
					}
				} else {
					c.drawText(temParams.content, x, y, paint);
					x += paint.measureText(temParams.content);
				}

			}
		} else {
			// Without runs, the paint colour is left as the caller set it.
			if (aliginType == 0) {
				for (int i = 0; i < content.length(); i++) {
					c.drawText(content.substring(i, i + 1), x + spaceOfWords * i, y, paint);
					x += paint.measureText(content.substring(i, i + 1));
				}
			} else {
				c.drawText(content, x, y, paint);
			}
		}

	}

	/** Expands the three-digit form "#abc" to "#aabbcc", which Color.parseColor accepts. */
	private static String fullHexColor(String value) {
		// Other lengths, such as #aabbcc, are returned unchanged.
		if (value.length() == 4) {
			value = "#" + value.charAt(1) + value.charAt(1) + value.charAt(2) + value.charAt(2) + value.charAt(3) + value.charAt(3);
		}
		return value;
	}
}
