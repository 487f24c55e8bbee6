/*
 * Applies the same band-based pull distortion as the painter's shader, but as a GPUImage filter
 * whose bands run across x and shift the sampled y. onInit looks up the pull uniform once the
 * program is built. updateAngle queues an upload of the PullEffectPool entries, read inside the
 * task, so each upload reflects the pool when the task runs, not when it was queued.
 */
package com.bralalin.util;

import android.opengl.GLES20;

import java.nio.FloatBuffer;

import jp.co.cyberagent.android.gpuimage.GPUImageFilter;

public class GPUImagePullEffectFilter extends GPUImageFilter {
	private static final String VERTEX_SHADER =
	        "attribute vec4 position;\n" +
	        "attribute vec4 inputTextureCoordinate;\n" +
	        "varying vec2 textureCoordinate;\n" +
	        "void main() {\n" +
	        "  gl_Position = position;\n" +
	        "  textureCoordinate = inputTextureCoordinate.xy;\n" +
	        "}\n";
	/**
	 * Same triangle offset as the painter's shader, with the axes swapped: for t=0.2, p=0.6,
	 * s=0.5, a fragment at x=0.3 samples y+0.05 and one at x=0.4 samples y+0.1.
	 */
	public static final String FRAGMENT_SHADER =
	        "precision mediump float;\n" +
	        "uniform sampler2D inputImageTexture;\n" +
	        "varying highp vec2 textureCoordinate;\n" +
	        "uniform vec3 pull[8];\n" +
	        "void main() {\n" +
	        "  vec2 tmp = textureCoordinate;\n" +
	        "  const int len = 8;" +
	        "  float mid; \n" +
	        "  vec3 item;" +
	        "  for (int i=0; i < len; i ++){\n" +
	        "  item = pull[i];\n" +
	        "  mid = (item.p+item.t)/2.0;\n" +
	        "  if (textureCoordinate.x > item.t && textureCoordinate.x <= mid){\n" +
	        "  tmp = vec2(textureCoordinate.x,textureCoordinate.y+(textureCoordinate.x-item.t)*item.s);\n" +
	        "  break;\n" +
	        "}" +
	        "  if (textureCoordinate.x > mid && textureCoordinate.x <= item.p){\n" +
	        "  tmp = vec2(textureCoordinate.x,textureCoordinate.y+(item.p-textureCoordinate.x)*item.s);" +
	        "  break;\n" +
	        "}}\n" +
	        "  gl_FragColor = texture2D(inputImageTexture, tmp);\n" +
	        "  \n" +
	        "}\n";
	public GPUImagePullEffectFilter() {
		super(VERTEX_SHADER,FRAGMENT_SHADER);
	}
	int pullEffectHandle = 0;
	
	@Override
	public void onInit() {
		super.onInit();
		pullEffectHandle = GLES20.glGetUniformLocation(getProgram(),"pull");
	}
	
	public void updateAngle()
	{
		runOnDraw(new Runnable() {
			@Override
			public void run() {
				GLES20.glUniform3fv(pullEffectHandle, PullEffectPool.getInstance().size(),FloatBuffer.wrap(PullEffectPool.getInstance().to3fvArrays()));
			}
		});
	}
}
