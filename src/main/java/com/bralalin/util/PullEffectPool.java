/*
 * Drives a distortion of external-texture frames. Eight PullEffect objects each describe a narrow
 * vertical band in which the fragment shader shifts texture y coordinates. Each frame,
 * updateGradient advances every effect and restarts finished ones at a new random band.
 * to3fvArrays then packs them into the 24 floats of the pull[8] uniform.
 */
package com.bralalin.util;

import java.util.ArrayList;
import java.util.Random;

public class PullEffectPool {
	static PullEffectPool instance;
	ArrayList<PullEffect> pullEffects;
	
	public static PullEffect createPullEffect() {
		return new PullEffect();
	}
	
	public static PullEffectPool getInstance() {
		if (instance==null) {
			instance = new PullEffectPool(5, 10);
		}
		return instance;
	}
	
	public PullEffectPool(int initialBase, int maxUpperSize) {
		pullEffects = new ArrayList<PullEffect>();
		
		// Eight effects are created because the fragment shader declares pull[8] and loops to 8;
		// any other count would misalign the uniform.
		pullEffects.add(new PullEffect());
		pullEffects.add(new PullEffect());
		pullEffects.add(new PullEffect());
		pullEffects.add(new PullEffect());
		pullEffects.add(new PullEffect());
		pullEffects.add(new PullEffect());
		pullEffects.add(new PullEffect());
		pullEffects.add(new PullEffect());
	}
	
	public int size() {
		return pullEffects.size();
	}
	
	// Flattens all effects into the vec3 array uniform used by the fragment shader
	public float[] to3fvArrays() {
		int len = pullEffects.size();
		float[] result = new float[len*3];
		
		for (int i=0;i<len;i++) {
			// Each effect fills three consecutive slots, which the shader reads as (s, t, p) =
			// (factor, start, end).
			System.arraycopy(pullEffects.get(i).to3fv(), 0, result, i*3, 3);
		}
		
		return result;
	}
	
	public void updateGradient() {
		for (PullEffect pullEffect: pullEffects) {
			// Resetting before advancing gives each effect a three-step cycle of angles 66, 43 and
			// 20 degrees, then back to 66 at a fresh band.
			if (pullEffect.isDone()) {
				pullEffect.reset();
			}
			pullEffect.updateGradient();
		}
	}
	
	public static class PullEffect {
		int angle;
		float startPosition;
		float endPosition;
		int direction;
		Random random = new Random();
		
		int updateCount = 0;
		
		public PullEffect() {
			angle = 89;
			direction = 1;
			updateCount = 0;
			
			reset();
		}
		
		public void updateGradient() {
			if (updateCount>2) {
				angle += 23;
			} else {
				angle -= 23;
			}
			updateCount ++;
		}
		
		public float getFactor() {
			// The slope is 0.5/tan(angle), signed by direction: about 0.22 at 66°, 0.54 at 43° and
			// 1.37 at 20°.
			return direction*(0.5f)/(float)Math.tan(Math.toRadians(angle));
		}
		
		public boolean isDone() {
			return updateCount>2;
		}
		
		public void reset() {
			angle = 89;
			startPosition = random.nextFloat();;
			// The band is 0.01 to just under 0.03 of the texture width wide; its end can pass 1.0
			// when start is near 1.
			endPosition = startPosition + 0.01f + random.nextFloat()/50;
			direction = random.nextInt(2)==0 ? -1 : 1;
			updateCount = 0;
		}
		
		public float[] to3fv() {
			return new float[] {getFactor(), startPosition, endPosition};
		}
		
	}
	
	public static final String VERTEX_SHADER =
			"attribute vec4 aPosition;\n"
			+ "attribute vec2 aTextureCoord;\n"
			+ "varying vec2 vTextureCoord;\n"
			+ "void main() {\n"
			+ "  gl_Position = aPosition;\n"
			+ "  vTextureCoord = aTextureCoord;\n"
			+ "}\n";
    /**
     * For x in (t, p], y is shifted by the distance to the nearer band edge times s, peaking at
     * mid, and break makes the first matching effect win. The colour is then multiplied by
     * colorMatrix and pulled toward 0.5 at 60% contrast.
     */
    public static final String FRAGMENT_SHADER =
            "#extension GL_OES_EGL_image_external : require\n"
            + "precision mediump float;\n"			
            + "uniform samplerExternalOES sTexture;\n"
            + "varying vec2 vTextureCoord;\n"
            + "uniform vec3 pull[8];\n"
            + "uniform lowp mat4 colorMatrix;\n"
            + "void main() {\n"
            + "  vec2 tmp = vTextureCoord;\n"
            + "  const int len = 8; "
            + " float mid; \n"
            + "  vec3 item;"
            + "  for (int i=0; i < len; i ++){\n"
            + "  item = pull[i];\n"
            + "  mid = (item.p+item.t)/2.0;\n"
            + "  if (vTextureCoord.x > item.t && vTextureCoord.x <= mid){\n"
            + "  tmp = vec2(vTextureCoord.x,vTextureCoord.y+(vTextureCoord.x-item.t)*item.s);\n"
            + "  break;\n"
            + "}"
            + "  if (vTextureCoord.x > mid && vTextureCoord.x <= item.p){\n"
            + "  tmp = vec2(vTextureCoord.x,vTextureCoord.y+(item.p-vTextureCoord.x)*item.s);"
            + "  break;\n"
            + "}}\n"
			+ "  vec4 tmpColor = texture2D(sTexture, tmp);\n"
			+ "  \n"
			+ "  vec4 outColor = tmpColor*colorMatrix;\n"
			+ "  \n"
			+ "  gl_FragColor = vec4(((outColor.rgb - vec3(0.5)) * 0.6 + vec3(0.5)), outColor.w);\n"
            + "}\n";
}
