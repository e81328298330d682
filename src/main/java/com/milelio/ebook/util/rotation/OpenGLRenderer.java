/*
 * Renders the flip cube on a GLSurfaceView. onSurfaceChanged builds the BookCube and the
 * projection for the surface size. onDrawFrame draws the cube rotated about the Y axis by
 * EBookAnimation.angle and moves that angle one degree per frame. Once the angle leaves 0–180, it
 * posts TO_STORE or TO_SHELF to the handler from registHandler, which must be set before frames
 * run.
 */
package com.milelio.ebook.util.rotation;

import android.opengl.GLSurfaceView;
import android.os.Handler;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class OpenGLRenderer implements GLSurfaceView.Renderer {
	BookCube square;
	/**
	 * Distance the cube is pushed from the eye, which keeps it between the near plane (1) and far
	 * plane (10) set by glFrustumf.
	 */
	private float deep = 4f;
	private Handler handler;

	public void onSurfaceCreated(GL10 gl, EGLConfig config) {
		// 关闭抗抖动
		gl.glDisable(GL10.GL_DITHER);
		// 设置清除颜色缓存后的颜色值
		gl.glClearColor(0.0f, 0.0f, 0.0f, 1.0f);
		// 启用阴影平滑
		gl.glShadeModel(GL10.GL_SMOOTH);
		// 最快的透视修正
		gl.glHint(GL10.GL_PERSPECTIVE_CORRECTION_HINT, GL10.GL_FASTEST);
	}

	public void onDrawFrame(GL10 gl) {
		gl.glDisable(GL10.GL_DITHER);
		// 清除屏幕和深度缓存
		gl.glClear(GL10.GL_COLOR_BUFFER_BIT | GL10.GL_DEPTH_BUFFER_BIT);

		// 选择模型观察矩阵
		gl.glMatrixMode(GL10.GL_MODELVIEW);
		// 重置当前的模型观察矩阵
		gl.glLoadIdentity();

		// 移动深度
		gl.glTranslatef(0, 0, -deep);
		// 绕y轴旋转
		gl.glRotatef(EBookAnimation.angle, 0, 1.0f, 0);

		// 启用顶点坐标数组
		gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);

		// 启用纹理坐标数组
		gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);

		// 启用面剔除
		gl.glEnable(GL10.GL_CULL_FACE);

		// 绘制立方体
		square.draw(gl);

		// Starting at 180, the angle drops below 0 after 181 frames, at -1. From then on TO_STORE
		// is sent on every frame while reverse stays true. The forward case does the same past
		// 180.
		if (EBookAnimation.reverse) {
			EBookAnimation.angle -= 1;
			if (EBookAnimation.angle < 0) {
				handler.sendEmptyMessage(EBookAnimation.TO_STORE);
			}
		} else {
			EBookAnimation.angle += 1;
			if (EBookAnimation.angle > 180) {
				handler.sendEmptyMessage(EBookAnimation.TO_SHELF);
			}
		}

		// 禁用顶点数组
		gl.glDisableClientState(GL10.GL_VERTEX_ARRAY);

		// 禁用纹理数组
		gl.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);

		// 禁用面剔除
		gl.glDisable(GL10.GL_CULL_FACE);
	}

	public void onSurfaceChanged(GL10 gl, int width, int height) {
		//绘制立方体
		//width和height是绘制区域的宽高
		square = new BookCube(1.0f, width, height, 0.3f);
		// Textures are loaded here because the GL context is live, and a new cube is made on every
		// size change.
		square.loadGLTexture(gl);		
		//启用2D纹理映射
		gl.glEnable(GL10.GL_TEXTURE_2D);
		//设置OpenGL屏幕
		gl.glViewport(0, 0, width, height);
		//设置长宽比
		float ratio = (float) width / height;
		//设置投影矩阵
		gl.glMatrixMode(GL10.GL_PROJECTION);
		//重置投影矩阵
		gl.glLoadIdentity();
		//设置视角大小
		gl.glFrustumf(-ratio, ratio, -1, 1, 1, 10);
	}
	
	public void registHandler(Handler handler){
		this.handler = handler;
	}
}
