/*
 * Compiles and links GLES 2 shader programs, checks the GL error flag and sets default parameters
 * on 2D textures. createProgram builds each shader through loadShader, links them, then deletes
 * the shader objects, so callers hold only the program handle.
 */
package com.bralalin.util;

import android.opengl.GLES20;
import android.util.Log;

/**
 * GLES 2 helpers; each must run on a thread with a current GL context.
 */
public class GLToolbox {
	private static final String TAG = "GLToolbox";

	/**
	 * Compiles and links the two shaders; 0, with a log, when that fails.
	 */
	public static int createProgram(String vertexSource, String fragmentSource) {
		int vertexShader = loadShader(GLES20.GL_VERTEX_SHADER, vertexSource);
		if (vertexShader == 0) {
			return 0;
		}
		int fragmentShader = loadShader(GLES20.GL_FRAGMENT_SHADER, fragmentSource);
		if (fragmentShader == 0) {
			// The vertex shader is deleted here because no program will own it.
			GLES20.glDeleteShader(vertexShader);
			return 0;
		}
		int program = GLES20.glCreateProgram();
		if (program != 0) {
			GLES20.glAttachShader(program, vertexShader);
			GLES20.glAttachShader(program, fragmentShader);
			GLES20.glLinkProgram(program);
			int[] linkStatus = new int[1];
			GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, linkStatus, 0);
			if (linkStatus[0] != GLES20.GL_TRUE) {
				Log.e(TAG, "Could not link program: " + GLES20.glGetProgramInfoLog(program));
				GLES20.glDeleteProgram(program);
				program = 0;
			}
		}
		// Deleting attached shaders only marks them; the program keeps them until it is deleted.
		// On a failed link they are freed along with it.
		GLES20.glDeleteShader(vertexShader);
		GLES20.glDeleteShader(fragmentShader);
		return program;
	}

	private static int loadShader(int shaderType, String source) {
		// Returns 0 when the shader cannot be created or does not compile; in the compile case the
		// info log gives the reason.
		int shader = GLES20.glCreateShader(shaderType);
		if (shader != 0) {
			GLES20.glShaderSource(shader, source);
			GLES20.glCompileShader(shader);
			int[] compiled = new int[1];
			GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, compiled, 0);
			if (compiled[0] == 0) {
				Log.e(TAG, "Could not compile shader " + shaderType + ": " + GLES20.glGetShaderInfoLog(shader));
				GLES20.glDeleteShader(shader);
				shader = 0;
			}
		}
		return shader;
	}

	/**
	 * Throws when glGetError reports an error after op.
	 */
	public static void checkGlError(String op) {
		// Reads a single error flag, so only one of several queued errors is reported.
		int error = GLES20.glGetError();
		if (error != GLES20.GL_NO_ERROR) {
			throw new RuntimeException(op + ": glError " + error);
		}
	}

	/**
	 * Linear filtering and clamp-to-edge on the bound 2D texture.
	 */
	public static void initTexParams() {
		// Applies to whichever GL_TEXTURE_2D is bound on the active unit, so the texture must be
		// bound first.
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
	}
}
