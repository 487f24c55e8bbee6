/*
 * Reads one frame, or the duration, of a video at a path or URL with MediaMetadataRetriever. It
 * returns null or -1 when the source cannot be opened or read, and each call creates and releases
 * its own retriever.
 */
package com.bralalin.util;

import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;

public class VideoUtils {
	public static Bitmap getVideoFrame(String url)  { 
  
	    MediaMetadataRetriever retriever = new MediaMetadataRetriever(); 
	    Bitmap bitmap = null;
	    try 
	    { 
	      retriever.setDataSource(url);
	      // With no argument, the retriever returns a frame from any time position it chooses.
	      bitmap = retriever.getFrameAtTime(); 
	    } 
	    catch(IllegalArgumentException ex) 
	    { 
	    } 
	    catch (RuntimeException ex) 
	    { 
	    } 
	    finally 
	    { 
	      try 
	      { 
	        retriever.release(); 
	      } 
	      catch (Exception ex) 
	      { 
	      } 
	    } 
	    
	    return bitmap; 
	  }
	
	public static long getVideoDuration(String url) {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever(); 
	    long result = -1;
	    try {
			retriever.setDataSource(url);
			// Duration metadata is in milliseconds. A missing value makes Long.valueOf throw
			// NumberFormatException, a RuntimeException, so the result stays -1.
			result = Long.valueOf(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
		} catch (IllegalArgumentException e) {
			
		} catch (RuntimeException e) {
			
		} finally {
			try {
				retriever.release();
			} catch (Exception e) {
				
			}
		}
		
		return result;
	}
}
