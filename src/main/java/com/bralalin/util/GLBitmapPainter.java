/*
 * Draws one bitmap as a GL texture into a pixel rectangle of the view, optionally bent by a pull
 * shader. Callers on any thread pass a bitmap and target Rect to setImageBitmap, which only queues
 * the upload. draw, run on the GL thread, builds the program and vertex buffers once, runs the
 * oldest queued task, then renders texture slot 0. The load replaces slot 0 and rewrites the
 * position buffer from the Rect, so updateViewSize must set the view size before a queued load
 * runs.
 */
package com.bralalin.util;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.opengl.GLES20;
import android.opengl.GLUtils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.LinkedList;
import java.util.Queue;

public class GLBitmapPainter {
	  private static final String VERTEX_SHADER =
	      "attribute vec4 a_position;\n" +
	      "attribute vec2 a_texcoord;\n" +
	      "varying vec2 v_texcoord;\n" +
	      "void main() {\n" +
	      "  gl_Position = a_position;\n" +
	      "  v_texcoord = a_texcoord;\n" +
	      "}\n";
	  private static final String FRAGMENT_SHADER =
	      "precision mediump float;\n" +
	      "uniform sampler2D tex_sampler;\n" +
	      "varying vec2 v_texcoord;\n" +
	      "void main() {\n" +
	      "  gl_FragColor = texture2D(tex_sampler, v_texcoord);\n" +
	      "}\n";
	  /**
	   * For each of 8 bands, t and p bound a range of texture y and s is a slope. The x lookup
	   * shifts by a triangle that rises from t to the midpoint and falls back by p, and the first
	   * matching band wins. With t=0.2, p=0.6, s=0.5, mid is 0.4, so y=0.3 and y=0.5 sample x-0.05
	   * while y=0.4 samples x-0.1.
	   */
	  public static final String FRAGMENT_SHADER_PULL_EFFECT =
		      "precision mediump float;\n" +
		      "uniform sampler2D tex_sampler;\n" +
		      "varying vec2 v_texcoord;\n" +
		      "uniform vec3 pull[8];\n" +
		      "void main() {\n" +
		      "  vec2 tmp = v_texcoord;\n" +
		      "  const int len = 8;" +
		      "  float mid; \n" +
		      "  vec3 item;" +
		      "  for (int i=0; i < len; i ++){\n" +
		      "  item = pull[i];\n" +
		      "  mid = (item.p+item.t)/2.0;\n" +
		      "  if (v_texcoord.y > item.t && v_texcoord.y <= mid){\n" +
		      "  tmp = vec2(v_texcoord.x-(v_texcoord.y-item.t)*item.s,v_texcoord.y);\n" +
		      "  break;\n" +
		      "}" +
		      "  if (v_texcoord.y > mid && v_texcoord.y <= item.p){\n" +
		      "  tmp = vec2(v_texcoord.x-(item.p-v_texcoord.y)*item.s,v_texcoord.y);" +
		      "  break;\n" +
		      "}}\n" +
		      "  gl_FragColor = texture2D(tex_sampler, tmp);\n" +
		      "  \n" +
		      "}\n";

	  private static final int FLOAT_SIZE_BYTES = 4;
	  /**
	   * Paired with POS_VERTICES in strip order, screen bottom-left gets texture (0,1), which
	   * flips v so the bitmap's top row, uploaded at t=0, lands at the top.
	   */
	  private static final float[] TEX_VERTICES = {
	      0.0f, 1.0f, 1.0f, 1.0f, 0.0f, 0.0f, 1.0f, 0.0f
	  };

	  private static final float[] POS_VERTICES = {
	      -1.0f, -1.0f, 1.0f, -1.0f, -1.0f, 1.0f, 1.0f, 1.0f
	   };

	  private int[] mTextures = new int[10];
	  private int mProgram;
	  private int mTexSamplerHandle;
	  private int mTexCoordHandle;
	  private int mPosCoordHandle;
	  private int mViewWidth;
	  private int mViewHeight;

	  private FloatBuffer mTexVertices;
	  private FloatBuffer mPosVertices;
	  private boolean initialized = false;

	  private final Queue<Runnable> mRunOnDraw;
	  boolean usePullEffect = true;
	  
	public GLBitmapPainter(boolean usePullEffect) {
		this.usePullEffect = usePullEffect;
		mRunOnDraw = new LinkedList<Runnable>();
	}
	public GLBitmapPainter() {
		this(true);
	}
	int pullEffectHandle = 0;
	/**
	 * Must run on the thread that owns the GL context; the initialized flag makes every later call
	 * return at once.
	 */
	public  void init() {
		if(!initialized)
		{
			initialized = true;
			mProgram = GLToolbox.createProgram(VERTEX_SHADER, usePullEffect?FRAGMENT_SHADER_PULL_EFFECT:FRAGMENT_SHADER);
		    mTexSamplerHandle = GLES20.glGetUniformLocation(mProgram, "tex_sampler");
		    mTexCoordHandle = GLES20.glGetAttribLocation(mProgram, "a_texcoord");
		    mPosCoordHandle = GLES20.glGetAttribLocation(mProgram, "a_position");
		    pullEffectHandle = GLES20.glGetUniformLocation(mProgram,"pull");
		    mTexVertices = ByteBuffer.allocateDirect(TEX_VERTICES.length * FLOAT_SIZE_BYTES)
		        .order(ByteOrder.nativeOrder()).asFloatBuffer();
		    mTexVertices.put(TEX_VERTICES).position(0);
		    mPosVertices = ByteBuffer.allocateDirect(POS_VERTICES.length * FLOAT_SIZE_BYTES)
		            .order(ByteOrder.nativeOrder()).asFloatBuffer();
		    mPosVertices.put(POS_VERTICES).position(0);
		}

	  }

	  public void tearDown() {
	    GLES20.glDeleteProgram(mProgram);
	    GLES20.glDeleteTextures(1, mTextures, 0);
	  }

	  public void updateViewSize(int viewWidth, int viewHeight) {
	    mViewWidth = viewWidth;
	    mViewHeight = viewHeight;
	  }

	  public void renderTexture(int texId) {
	    GLES20.glUseProgram(mProgram);
	    GLToolbox.checkGlError("glUseProgram");
	    GLES20.glEnable(GLES20.GL_BLEND);
	    GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);
	    GLES20.glVertexAttribPointer(mTexCoordHandle, 2, GLES20.GL_FLOAT, false, 0, mTexVertices);
	    GLES20.glEnableVertexAttribArray(mTexCoordHandle);
	    GLES20.glVertexAttribPointer(mPosCoordHandle, 2, GLES20.GL_FLOAT, false, 0, mPosVertices);
	    GLES20.glEnableVertexAttribArray(mPosCoordHandle);
	    GLToolbox.checkGlError("vertex attribute setup");
	    if(usePullEffect){
	    	// Uploads as many vec3 entries as the pool's size() reports; pull entries past that
	    	// count keep their earlier values, and an all-zero entry matches nothing since y
	    	// cannot be above 0 and at most 0.
	    	GLES20.glUniform3fv(pullEffectHandle, PullEffectPool.getInstance().size(),FloatBuffer.wrap(PullEffectPool.getInstance().to3fvArrays()));
	    }
	    GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
	    GLToolbox.checkGlError("glActiveTexture");
	    GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texId);
	    GLToolbox.checkGlError("glBindTexture");
	    GLES20.glUniform1i(mTexSamplerHandle, 0);
	    GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
	    GLES20.glUseProgram(0);
	  }
	  Rect dstRect;
	  /**
	   * Maps dstRect from view pixels to clip space, where both axes span -1..1 and y points up.
	   * For a 1000x800 view and Rect(250,200,750,600) the scales are 0.002 and 0.0025, the left
	   * and bottom edges give corner (-0.5,-0.5), and the quad is 1.0 by 1.0, reaching (0.5,0.5).
	   * A zero view size makes the scales infinite.
	   */
	  void computeImagePosition() {

		  float pointXSize = (2.0f / mViewWidth);
		  float pointYSize = (2.0f / mViewHeight);
		  float width = pointXSize * (dstRect.right - dstRect.left);
		  float height = pointYSize * (dstRect.bottom - dstRect.top);
		  float pointX = dstRect.left;
		  float pointY = dstRect.bottom;

		  pointX -= mViewWidth / 2;
		  pointY = mViewHeight / 2 - pointY;

		  pointX *= pointXSize;
		  pointY *= pointYSize;

		  float[] points = new float[] { pointX, pointY,
				  pointX + width, pointY,
				  pointX, pointY + height,
				  pointX + width, pointY + height };

		  mPosVertices.put(points).position(0);
	  }
	 
	  public void draw()
	  {
		  // Order matters: init creates mPosVertices, which the queued load then overwrites
		  // through computeImagePosition, so the render in this same frame already uses the new
		  // texture and quad.
		  init();
		  runAll();
		  renderTexture(mTextures[0]);
	  }
	  
	  public void setImageBitmap(final Bitmap bmp,final Rect rect)
	  {
		  runOnDraw(new Runnable() {
				@Override
				public void run() {
					loadTexture(bmp, rect);
				}
			});
		  	
	  }
	  
	  private void loadTexture(Bitmap bmp, Rect rect) {
		  dstRect = rect;
		  // Each load deletes the texture of the last load and generates a new texture name into
		  // slot 0.
		  GLES20.glDeleteTextures(1, mTextures, 0);
		  GLES20.glGenTextures(1, mTextures, 0);
		  computeImagePosition();
		  GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mTextures[0]);
		  GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bmp, 0);
          GLToolbox.initTexParams();
	  }
	  public void runOnDraw(final Runnable runnable) {
			synchronized (mRunOnDraw) {
				mRunOnDraw.add(runnable);
			}
		}
	  
	  // 每次绘制只执行一个排队的任务
	  public void runAll() {
			// The lock stays held while the task runs, so a runOnDraw call from another thread
			// waits until the texture upload finishes.
			synchronized (mRunOnDraw) {
				if (!mRunOnDraw.isEmpty()) {
					mRunOnDraw.poll().run();
				}
			}
		}
}
