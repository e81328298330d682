package com.milelio.ebook.util;

import com.milelio.ebook.logic.FusionCode;
import com.milelio.ebook.logic.Navigate;
import com.milelio.ebook.logic.model.css.MyCssConstants;
import com.milelio.ebook.logic.model.html.HTMLElement;
import com.milelio.ebook.logic.model.html.HtmlConstants;
import com.milelio.ebook.logic.model.html.MyHtmlConstans;
import com.milelio.ebook.render.SuperContainer;
import com.milelio.ebook.render.component.TextComponent;
import com.milelio.ebook.render.container.BasicContainer;
import com.milelio.ebook.render.container.BrContainer;
import com.milelio.ebook.render.container.FormContainer;
import com.milelio.ebook.render.container.HrContainer;
import com.milelio.ebook.render.container.HyperContainer;
import com.milelio.ebook.render.container.ImgContainer;
import com.milelio.ebook.render.container.InputContainer;
import com.milelio.ebook.render.container.ListContainer;
import com.milelio.ebook.render.container.ListItemContainer;
import com.milelio.ebook.render.container.MarqueeContainer;
import com.milelio.ebook.render.container.OptionContainer;
import com.milelio.ebook.render.container.SelectContainer;
import com.milelio.ebook.render.container.TextAreaContainer;
import com.milelio.ebook.service.database.FileHelper;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;

import org.htmlcleaner.ContentNode;
import org.htmlcleaner.HtmlCleaner;
import org.htmlcleaner.TagNode;

/**
 * html、css解析
 */
public class HtmlParse {
	private static String css_path = null;
	private static String currentHtmlName=null;
	private static int tagPCount=-1;
	/**
	 * @param htmlPath
	 *            html路径
	 * @return 根元素,解析失败时返回null
	 * @throws Exception
	 * @throws Error
	 */
	public static HTMLElement parse(String htmlPath,final Navigate nav,boolean isLocal) throws Exception, Error {
		HTMLElement root = null;
		try {
			css_path = null;
			HtmlCleaner cleaner = new HtmlCleaner();
			final TagNode total;
			if(isLocal){
			   total = cleaner.clean(FileHelper.readFile(htmlPath));
			}else{
				total = cleaner.clean(DES.decryptDES(FileHelper.readFile(htmlPath), MyEncode.a2()));
			}
			if (total != null) {
				// 1 为根元素的标签类型
				root = new HTMLElement(1, total);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} catch (OutOfMemoryError e) {
			e.printStackTrace();
			throw new OutOfMemoryError();
		}
		return root;
	}

	/**
	 * @param root
	 *            解析的跟元素
	 * @param container
	 *            根容器
	 * @throws Exception
	 * @def 将整个html解析成HTMLElement树,并为每个元素实例化对应的容器(通过type(tagID))
	 */
	public static void loadPageFromElement(HTMLElement root, final SuperContainer container) throws Exception {
		final TagNode body = root.getNode();
		init(body, root, container);
	}

	/**
	 * 
	 * @param isLocal
	 * @param total
	 * @param path
	 * @param number
	 * @throws Exception
	 */
	public static StringBuffer simpleLoadPageFromElement( boolean isLocal,TagNode total,String path,int number) throws Exception {
		StringBuffer sb = new StringBuffer();
		currentHtmlName = String.valueOf(number);
		tagPCount = -1;
		final TagNode body = total;
		return init(body, path, sb,isLocal,0);
	}

	/**
	 * 
	 * @param body
	 *            根
	 * @param url
	 *            当前html路径
	 * @param sb
	 *            输出缓冲
	 * @param isLocal
	 * @param parentPosition
	 *            body在其父节点中的位置
	 * @throws Exception
	 */
	private static StringBuffer init(final TagNode body,final String url,StringBuffer sb,boolean isLocal,int parentPosition) throws Exception {
		TagNode parentNode = body;
		final java.util.List child = body.getChildren();
		TagNode tempParentNode = null;
		final int size = child.size();
		boolean appendFlag = false;
		for (int i = 0; i < size; i++) {
			appendFlag = false;
			Object node = child.get(i);
			if (node instanceof TagNode) {
				TagNode temp = (TagNode) node;
				if(MyHtmlConstans.getInstance().isSupportedNode(temp.getName())){
					if("img".equals(temp.getName())){
					    String src = temp.getAttributeByName("src");
					    String path = transPath(src,url);
					    if("p".equals(parentNode.getName())&&i!=0){
				    		sb.append("\n");
				    	}
				    	sb.append("\b");
					    sb.append(path);
					    sb.append("\b");
					    sb.append("\n");
					    continue;
					}else if("head".equals(temp.getName())||"br".equals(temp.getName())){
						continue;
					}
				}
				if(MyHtmlConstans.getInstance().isNeedCalNode(((TagNode) node).getName())){
					tagPCount++;
				}
				init(temp,url,sb,isLocal,i);
			} else if(node instanceof ContentNode){
				String value = ((ContentNode) node).getContent().toString().trim();
                if(i==0&&MyHtmlConstans.getInstance().isNeedCalNode(parentNode.getName())){
                	tempParentNode = parentNode;
                	appendFlag = true;
                }else if(i==0&&parentPosition==0&&MyHtmlConstans.getInstance().isNeedCalNode(parentNode.getParent().getName())){
                	tempParentNode = parentNode.getParent();
                	appendFlag = true;
                }
                if(appendFlag){//如果是p,div开头的第一个节点
                    Hashtable<String, String> tempElementHashtable = null;
                	if(tempParentNode.hasAttribute("class")){
                		tempElementHashtable = getElementHashtable(tempParentNode.getAttributeByName("class"));
                	}else if(tempParentNode.hasAttribute("id")){
                		tempElementHashtable = getElementHashtable(tempParentNode.getAttributeByName("id"));
                	}else{
                		tempElementHashtable = getElementHashtable(tempParentNode.getName());
                	}
                	sb.append(currentHtmlName).append(":");
                	sb.append(tagPCount==-1?0:tagPCount).append(":");
                	sb.append((tempElementHashtable!=null)&&(tempElementHashtable.get("font-size")!=null)?tempElementHashtable.get("font-size"):" ").append(":");
                	sb.append((tempElementHashtable!=null)&&(tempElementHashtable.get("font-family")!=null)?tempElementHashtable.get("font-family"):" ").append(":");
                	sb.append(((tempElementHashtable!=null)&&(tempElementHashtable.get("color")!=null))?(("#000".equals(tempElementHashtable.get("color")))?"#000000":tempElementHashtable.get("color")):" ").append(":");
                	sb.append((tempElementHashtable!=null)&&(tempElementHashtable.get("line-height")!=null)?tempElementHashtable.get("line-height"):" ").append(":");
                	sb.append((tempElementHashtable!=null)&&(tempElementHashtable.get("text-align")!=null)?tempElementHashtable.get("text-align"):" ");
                	final TagNode spanNode = tempParentNode.findElementByName("span", false);
        			if(spanNode!=null){
        				if(tempElementHashtable!=null){
        					tempElementHashtable.clear();
        				}
        				if(spanNode.hasAttribute("class")){
                    		tempElementHashtable = getElementHashtable(spanNode.getAttributeByName("class"));
                    	}else if(spanNode.hasAttribute("id")){
                    		tempElementHashtable = getElementHashtable(spanNode.getAttributeByName("id"));
                    	}else{
                    		tempElementHashtable = getElementHashtable(spanNode.getName());
                    	}
        				if(tempElementHashtable!=null){
        					ArrayList<TagNode>childrenListInParent = (ArrayList)spanNode.getParent().getChildren();
        					int start = 0,end = 0;
        					Object tempNodeInParent = null;
        					for(int j=0;j<childrenListInParent.size();j++){
        						tempNodeInParent = childrenListInParent.get(j);
        						if(tempNodeInParent instanceof ContentNode){
        							start+=((ContentNode) tempNodeInParent).getContent().toString().length();
        						}else if(tempNodeInParent instanceof TagNode){
        							if("span".equals(((TagNode) tempNodeInParent).getName())){
        								end = start+((TagNode) tempNodeInParent).getText().toString().length();
        								break;
        							}
        						}
        					}
        					sb.append(":");
        					sb.append(start).append(":");
        					sb.append(end).append(":");
        					sb.append(((tempElementHashtable!=null)&&(tempElementHashtable.get("color")!=null))?(("#000".equals(tempElementHashtable.get("color")))?"#000000":tempElementHashtable.get("color")):" ").append(":");
        					sb.append((tempElementHashtable!=null)&&(tempElementHashtable.get("font-family")!=null)?tempElementHashtable.get("font-family"):" ");
        				}
        			}
                	sb.append("\u0007");
                	if(tempElementHashtable!=null){
    					tempElementHashtable.clear();
    				}
                }
				if(!"".equals(value)){
					sb.append(value.replaceAll("&lt;", "<").replaceAll("&gt;", ">").replaceAll("\n", ""));
				}
				if((i==(size-1))&&MyHtmlConstans.getInstance().isNeedCalNode(parentNode.getName())||
						((i==(size-1))&&parentPosition==parentNode.getParent().getChildren().size()-1&&
						MyHtmlConstans.getInstance().isNeedCalNode(parentNode.getParent().getName()))){
					sb.append("\n");
		    	}
			}
		}
		return sb;
	}

	/**
	 * 将元素的属性和赋值得到
	 * @param attributeName 元素属性名
	 * @return 该属性对应的样式表
	 */
	public static Hashtable<String,String>getElementHashtable(String attributeName){
		Hashtable<String, String>tempHashtable = new Hashtable<String, String>();
		Hashtable<String, String>nextHashtable = new Hashtable<String, String>();
		if(!"".equals(attributeName.trim())&&attributeName.indexOf(" ")==-1){
			if(MyCssConstants.getInstance().selectorTable.get(attributeName)!=null){
				tempHashtable.putAll(MyCssConstants.getInstance().selectorTable.get(attributeName));
			}else{
				if(MyCssConstants.getInstance().selectorTable.get("p")!=null){
					tempHashtable.putAll(MyCssConstants.getInstance().selectorTable.get("p"));
				}
			}
		}else if(!"".equals(attributeName.trim())&&attributeName.indexOf(" ")!=-1){
			String[]nameList = attributeName.split(" ");
			if(MyCssConstants.getInstance().selectorTable.get(nameList[0])!=null){
				tempHashtable.putAll(MyCssConstants.getInstance().selectorTable.get(nameList[0]));
			}
			for(int i =1;i<nameList.length;i++){
				if(MyCssConstants.getInstance().selectorTable.get(nameList[i])!=null){
					nextHashtable.putAll(MyCssConstants.getInstance().selectorTable.get(nameList[i]));
				}
				tempHashtable = updateParams(tempHashtable,nextHashtable);
				nextHashtable.clear();
			}
		}
		return tempHashtable;
	}
	
	/**
	 * 更新元素属性
	 * @param tempHashtable 
	 * @param paramHashtable
	 * @return 新的元素
	 */
	public static Hashtable<String, String> updateParams(Hashtable<String, String>tempHashtable,Hashtable<String, String>paramHashtable){
		Enumeration<String> keys = paramHashtable.keys();
		String key = null;
		while(keys.hasMoreElements()){
			key = keys.nextElement();
			tempHashtable.put(key, paramHashtable.get(key));
		}
		return tempHashtable;
	}
	
	/**
	 * 通过上级图片路径推导出树内的本地路径
	 * @param path
	 * @param result
	 * @return String
	 */
	public static String transPath(String path,String result){
		if (path.contains("..")) {
			String temp[] = path.split("/");
			int m = 1;
			for (int i = 0; i < temp.length; i++) {
				if (temp[i].equals("..")) {
					m++;
				} 
			}
			String data[] = result.split("/");
			int splitIndex = data.length - (m+1);
			if(splitIndex>=0){
				StringBuffer sb = new StringBuffer();
				for (int j = 0; j <= splitIndex; j++) {
					sb.append(data[j] + "/");
				}
				String s = path.replaceAll("\\.\\./", "");
				sb.append(s);
				return sb.toString();
			}
			return null;
		} else {
			return getPath(path, result);
		}
	}
	
	 /**
	  * 通过上级图片路径推导出相对本地路径
	  * @param path
	  * @param result
	  * @return String
	  */
	 private static String getPath(String path,String result){
		 String root = result.substring(0,result.lastIndexOf("/")+1);
		 return root+path;
	 }
	
	/**
	 * 
	 * @param body
	 *            根
	 * @param root
	 *            解析的根元素
	 * @param container
	 *            跟容器
	 * @throws Exception
	 */
	private static void init(final TagNode body, final HTMLElement root, final SuperContainer container) throws Exception {
		final java.util.List child = body.getChildren();
		final int size = child.size();
		HTMLElement componennt = null;
		for (int i = 0; i < size; i++) {
			Object node = child.get(i);
			if (node instanceof TagNode) {
				TagNode temp = (TagNode) node;
				if (componennt != null) {
					root.addChild(componennt);
					final TextComponent txt = new TextComponent(componennt.getText().trim());
					txt.setElement(componennt);
					container.add(txt);
					componennt = null;
				}
				final int tag = HtmlConstants.getIntValue(temp.getName().toLowerCase());
				final HTMLElement tagElement = new HTMLElement(tag, temp);
				// 将css_path传入元素中
				tagElement.setPath(css_path);
				root.addChild(tagElement);
				Class tagClass = obtainTagClass(tag);
				if (tagClass == null) {
					if (tag != HtmlConstants.STYLE && tag != HtmlConstants.SCRIPT) {
						init(temp, tagElement, container);
					}
					continue;
				}
				final SuperContainer sc = (SuperContainer) tagClass.newInstance();
				sc.setElement(tagElement);
				container.add(sc);// 之前的根容器调用添加子容器
				init(temp, tagElement, sc);
			} else if (node instanceof ContentNode) {
				String value = ((ContentNode) node).getContent().toString().trim();

				if (!value.equals("") && !value.equals(FusionCode.UN_KNOWN)) {
					if (componennt == null) {
						componennt = new HTMLElement();
					}
					componennt.setText(value);
					if (size == 1) {
						root.addChild(componennt);
						TextComponent txt = new TextComponent(componennt.getText().trim());
						txt.setElement(componennt);
						container.add(txt);
						componennt = null;
					}
				}

			}

		}
		if (componennt != null) {
			root.addChild(componennt);
			final TextComponent txt = new TextComponent(componennt.getText().trim());
			txt.setElement(componennt);
			container.add(txt);
		}

	}

	/**
	 * 根据标签类型获取对应的容器类
	 * @param tag
	 * @return 容器类,不支持的标签返回null
	 */
	private static Class obtainTagClass(int tag) {
		Class c = null;
		switch (tag) {
		case 3:
		case 4:
		case 5:
		case 6:
		case 7:
		case 8:
		case 9:
		case 12:
		case 13:
		case 14:
		case 15:
		case 16:
		case 17:
		case 18:
		case 19:
		case 20:
		case 22:
		case 25:
		case 32:
		case 35:
		case 41:
		case 55:
		case 81:
		case 82:
		case 84:
		case 93:
			c = BasicContainer.class;
			break;
		case 10:// BR
			c = BrContainer.class;
			break;
		case 11:// HR
			c = HrContainer.class;
			break;
		case 42:// A
			c = HyperContainer.class;
			break;
		case 48:// FORM
			c = FormContainer.class;
			break;
		case 49:
		case 51:
			c = InputContainer.class;
			break;
		case 50:// TEXTAREA
			c = TextAreaContainer.class;
			break;
		case 52:// SELECT
			c = SelectContainer.class;
			break;
		case 54:// OPTION
			c = OptionContainer.class;
			break;
		case 59:
		case 60:
			c = ListContainer.class;
			break;
		case 61:
		case 64:
		case 65:
			c = ListItemContainer.class;
			break;
		case 67:// IMG
			c = ImgContainer.class;
			break;
		case 94:// MARQUEE
			c = MarqueeContainer.class;
			break;
		default:
			break;
		}
		return c;
	}

}
