/*
 * Lays out and draws an image element. obtainSize hands sizing to LayoutEntry.layoutImg, and the
 * setters supply the local file path and matrix that onDraw uses. render only decides from the src
 * attribute whether anything is drawn, and it does not call super.render(). onDraw decodes the
 * file, transforms it and draws it at x,y.
 */
package com.milelio.ebook.render.container;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;

import com.milelio.ebook.logic.model.epub.EpubHtmlNode;
import com.milelio.ebook.render.LayoutEntry;
import com.milelio.ebook.render.SuperContainer;

/**
 * imgContainer直接继承SuperContainer的属性
 * 这里是<img>元素
 * @see 应该有很多图片进行实验
 * */
public class ImgContainer extends SuperContainer {
	
	private String path;   //本地路径
	private String url;    //如果在本地没有，则记录url
	private Matrix matrix; // 记录matrix
	/**
	 * Set only by render: true when src is non-null and non-empty. Because onDraw draws nothing
	 * while this is false, render must run before onDraw.
	 */
	private boolean needPaint;
	
	@Override
	public void obtainSize(EpubHtmlNode node) {
		LayoutEntry.layoutImg(node, this);
	}

	@Override
	public void onDraw(Canvas canvas) {
		if(needPaint){
			// The file is decoded on every draw. A missing or undecodable file gives null, and the
			// draw is skipped.
			Bitmap bitmap = BitmapFactory.decodeFile(path);	
			if(bitmap == null){
				return;
			}
			//again use matrix
			bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
			// Draws the copy that was transformed by the matrix, not the bitmap decoded from the
			// file.
			canvas.drawBitmap(bitmap,x,y,p);
		}
	}
	
	public void setPath(String path){
		this.path = path;
	}
	
	public void setMatrix(Matrix matrix){
		this.matrix = matrix;
	}
	
	public String getUrl(){
		return this.url;
	}

	@Override
	public void render() {
		p.setAntiAlias(true);
		p.setTextSize(14); 
		url = element.getSrc();
		if(url != null && !url.equals("")){
			needPaint = true;
		}
		else{
			needPaint = false;
		}
		super.renderColor();
		super.renderLineHeight();
	}
}
