/*
 * Builds a box mesh whose front and back faces carry two screenshot textures and whose four sides
 * are drawn flat black. The constructor fills two direct buffers once. loadGLTexture must run
 * before draw so that both texture names exist and hold their images. draw issues six four-vertex
 * strips and leaves texturing enabled and the colour white for whatever the caller draws next.
 */
package com.milelio.ebook.util.rotation;

import android.graphics.Bitmap;
import android.opengl.GLUtils;

import com.milelio.ebook.logic.LogicFace;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.opengles.GL10;

/**
 * 书城与书架切换时旋转的立方体。正面贴书城截图(0度)，背面贴书架截图(180度)，四个侧面为黑色。
 */
public class BookCube {
	private FloatBuffer vertexBuffer;
	private FloatBuffer textureBuffer;
	private int[] textures = new int[2];

	/**
	 * @param size 半高
	 * @param width 绘制区域宽，与height一起决定正面的宽高比
	 * @param height 绘制区域高
	 * @param depth 厚度
	 */
	public BookCube(float size, int width, int height, float depth) {
		// Half-width follows the area's aspect ratio: size 1 with a 480 by 800 area gives x = 0.6,
		// so the front face is 1.2 wide and 2 high.
		float x = size * width / height;
		float y = size;
		float z = depth / 2;
		// 每个面两个三角形(三角带)，逆时针为正面
		float[] vertices = {
				// 正面 z=+z
				-x, -y, z, x, -y, z, -x, y, z, x, y, z,
				// 背面 z=-z，从背后看为逆时针
				x, -y, -z, -x, -y, -z, x, y, -z, -x, y, -z,
				// 左面
				-x, -y, -z, -x, -y, z, -x, y, -z, -x, y, z,
				// 右面
				x, -y, z, x, -y, -z, x, y, z, x, y, -z,
				// 上面
				-x, y, z, x, y, z, -x, y, -z, x, y, -z,
				// 下面
				-x, -y, -z, x, -y, -z, -x, -y, z, x, -y, z };
		// Six faces times four vertices times two coordinates. Every face maps the whole image,
		// with v flipped so that the bitmap's top row lands on the top vertices.
		float[] texture = new float[6 * 8];
		for (int i = 0; i < 6; i++) {
			// 纹理坐标左下、右下、左上、右上(位图的y向下)
			texture[i * 8] = 0f;
			texture[i * 8 + 1] = 1f;
			texture[i * 8 + 2] = 1f;
			texture[i * 8 + 3] = 1f;
			texture[i * 8 + 4] = 0f;
			texture[i * 8 + 5] = 0f;
			texture[i * 8 + 6] = 1f;
			texture[i * 8 + 7] = 0f;
		}
		vertexBuffer = toBuffer(vertices);
		textureBuffer = toBuffer(texture);
	}

	private FloatBuffer toBuffer(float[] values) {
		// Four bytes per float, in direct memory and native byte order, as the GL pointer calls
		// read them.
		ByteBuffer bb = ByteBuffer.allocateDirect(values.length * 4);
		bb.order(ByteOrder.nativeOrder());
		FloatBuffer fb = bb.asFloatBuffer();
		fb.put(values);
		// Rewinds after the put so GL reads from the first value.
		fb.position(0);
		return fb;
	}

	/**
	 * 用LogicFace.store_Cover和shelf_Cover生成两个纹理
	 */
	public void loadGLTexture(GL10 gl) {
		// Texture 0 gets the store image and texture 1 the shelf image, which is the order draw
		// binds them in.
		gl.glGenTextures(2, textures, 0);
		Bitmap[] bitmaps = { LogicFace.store_Cover, LogicFace.shelf_Cover };
		for (int i = 0; i < 2; i++) {
			gl.glBindTexture(GL10.GL_TEXTURE_2D, textures[i]);
			gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR);
			gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);
			gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_S, GL10.GL_CLAMP_TO_EDGE);
			gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_T, GL10.GL_CLAMP_TO_EDGE);
			// Uploads the bitmap into the texture bound just above, so both covers must be loaded
			// before this call.
			GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, bitmaps[i], 0);
		}
	}

	/**
	 * 调用者已启用顶点数组、纹理坐标数组和面剔除
	 */
	public void draw(GL10 gl) {
		// Counter-clockwise winding marks front faces, so with the caller's culling only faces
		// turned toward the viewer are drawn.
		gl.glFrontFace(GL10.GL_CCW);
		gl.glVertexPointer(3, GL10.GL_FLOAT, 0, vertexBuffer);
		gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, textureBuffer);
		// 正面、背面贴图
		gl.glColor4f(1f, 1f, 1f, 1f);
		gl.glBindTexture(GL10.GL_TEXTURE_2D, textures[0]);
		// Vertices 0 to 3 form the front face and 4 to 7 the back face.
		gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, 4);
		gl.glBindTexture(GL10.GL_TEXTURE_2D, textures[1]);
		gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 4, 4);
		// 侧面不贴图
		gl.glDisable(GL10.GL_TEXTURE_2D);
		gl.glColor4f(0f, 0f, 0f, 1f);
		// Face i starts at vertex i*4; faces 2 to 5 are left, right, top and bottom.
		for (int i = 2; i < 6; i++) {
			gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, i * 4, 4);
		}
		gl.glEnable(GL10.GL_TEXTURE_2D);
		gl.glColor4f(1f, 1f, 1f, 1f);
	}
}
