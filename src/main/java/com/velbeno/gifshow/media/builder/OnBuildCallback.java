/*
 * Receives build progress as current and total counts, returning a boolean.
 */
package com.velbeno.gifshow.media.builder;

public interface OnBuildCallback {
	boolean onBuildProgress(FileBuilder builder, long current, long total);
}
