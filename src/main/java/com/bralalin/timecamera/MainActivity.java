/*
 * This activity is a launcher that passes straight through. When its view is set up it resets
 * LocaleUtils, asks the FFmpeg wrapper to load its binary, opens the camera capture screen and
 * closes itself. Its nested AsyncTasks run media jobs on files with fixed names in the "jizha"
 * folder on external storage. One task concatenates clips with FFmpeg, one joins video and audio
 * tracks with mp4parser, one stamps a frame counter on each decoded frame and encodes the frames
 * again, and one builds an MP4 from a clip and its audio. The tasks pass work along only through
 * those files: CombineMp4Task writes combine-output.mp4, and RetrieveEachFrameTask reads it.
 */
package com.bralalin.timecamera;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.Log;
import android.widget.Toast;

import com.coremedia.iso.boxes.Container;
import com.github.hiteshsondhi88.libffmpeg.FFmpeg;
import com.github.hiteshsondhi88.libffmpeg.FFmpegExecuteResponseHandler;
import com.github.hiteshsondhi88.libffmpeg.FFmpegLoadBinaryResponseHandler;
import com.github.hiteshsondhi88.libffmpeg.exceptions.FFmpegCommandAlreadyRunningException;
import com.github.hiteshsondhi88.libffmpeg.exceptions.FFmpegNotSupportedException;
import com.googlecode.mp4parser.authoring.Movie;
import com.googlecode.mp4parser.authoring.Track;
import com.googlecode.mp4parser.authoring.builder.DefaultMp4Builder;
import com.googlecode.mp4parser.authoring.container.mp4.MovieCreator;
import com.googlecode.mp4parser.authoring.tracks.AppendTrack;
import com.googlecode.mp4parser.authoring.tracks.CroppedTrack;
import com.bralalin.util.LocaleUtils;
import com.velbeno.gifshow.media.MediaDecoder;
import com.velbeno.gifshow.media.MediaUtility;
import com.velbeno.gifshow.media.builder.MP4Builder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.LinkedList;
import java.util.Locale;

public class MainActivity extends BaseHttpActivity {
	/**
	 * Every Log call in this file uses this tag.
	 */
	public static final String TAG = "camera";
	@Override
	protected int getLayoutRes() {
		return R.layout.activity_main;
	}
	@Override
	protected void onInitView() {
		LocaleUtils.release();
		LocaleUtils.getInstance();
		FFmpeg ffmpeg = FFmpeg.getInstance(this);
		try {
            // The load handler only logs on finish and on success. A failed load is not reported,
            // and a device that is not supported only prints the exception.
            ffmpeg.loadBinary(new FFmpegLoadBinaryResponseHandler() {

                @Override
                public void onStart() {}

                @Override
                public void onFinish() {
                    Log.d(TAG,"load success");
                }

                @Override
                public void onSuccess() {
                	Log.d(TAG,"load success");
                }

                @Override
                public void onFailure() {}
            });
        } catch (FFmpegNotSupportedException e) {
            e.printStackTrace();
        }
		// The camera screen starts right after loadBinary returns, without waiting for its
		// callbacks. Calling finish keeps this activity out of the back stack.
		startCameraActivity();
		finish();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}


	class ProcessTask extends AsyncTask<Void, Integer, Long>{

		@Override
		protected Long doInBackground(Void... params) {
			// The external storage File is joined to the folder name as text, and the trailing
			// slash lets file names be appended directly.
			String rootPath = Environment.getExternalStorageDirectory()+"/jizha/";
			final String[] split = new String[3];
			for(int i = 0; i < split.length; i++){
				// With the indexes 0 to 2 this gives ".../jizha/0.mp4", ".../jizha/1.mp4" and
				// ".../jizha/2.mp4".
				split[i] = rootPath+String.format(Locale.getDefault(),"%d.mp4",i);
			}
			long startTime = System.currentTimeMillis();
			try {
                FFmpeg ffmpeg = FFmpeg.getInstance(MainActivity.this);
                // The three paths are joined with "|" into one concat input, and both streams are
                // copied without re-encoding into black.mp4. The argument array comes from
                // splitting on single spaces, so no path may contain a space.
                String cmd = "-i concat:"+split[0]+"|"+split[1]+"|"+split[2]+" -acodec copy -vcodec copy -f mp4 "+rootPath+"black.mp4";
                ffmpeg.execute(cmd.split(" "), new FFmpegExecuteResponseHandler(){

                    @Override
                    public void onStart() {
                        Log.d(TAG,"onStart");
                    }

                    @Override
                    public void onFinish() {
                        // startTime is read from the enclosing doInBackground, so this logs the
                        // milliseconds since the task began.
                        Log.d(TAG,"onFinish:"+(System.currentTimeMillis()-startTime));
                    }

                    @Override
                    public void onSuccess(String message) {
                        Log.d(TAG,"onSuccess:"+message);
                    }

                    @Override
                    public void onProgress(String message) {
                        Log.d(TAG,"onProgress:"+message);
                    }

                    @Override
                    public void onFailure(String message) {
                        Log.d(TAG,"onFailure:"+message);

                    }
                });
            } catch (FFmpegCommandAlreadyRunningException e) {
                Log.d(TAG,"e:"+e.getMessage());
                e.printStackTrace();
            }
			// The value is the time until execute returned, and onPostExecute shows it in a toast.
			return System.currentTimeMillis()-startTime;
		}

		@Override
		protected void onPostExecute(Long aLong) {
			Toast.makeText(MainActivity.this, "total cost:"+aLong, Toast.LENGTH_SHORT).show();
		}
	}

	public void startHomeActivity(){
		Intent intent = new Intent(this, HomeActivity.class);
		startActivity(intent);
	}
	public void startCameraActivity(){
		Intent intent = new Intent(this, CameraCaptureActivity.class);
		startActivity(intent);
	}

	void process(){
	}

	class ClipVideoTask extends AsyncTask<String, Integer, Integer>{

		@Override
		protected Integer doInBackground(String... params) {
			return null;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	class CombineMp4Task extends AsyncTask<Integer, Integer, Long>{

		@Override
		protected Long doInBackground(Integer... params) {
			String rootPath = Environment.getExternalStorageDirectory()+"/jizha/";
			long startTime = System.currentTimeMillis();
			Movie output = null;
			try {
				// The output Movie is opened from 0.mp4 so it keeps that file's movie-level
				// settings, and its tracks are then emptied. If opening fails, a blank Movie is
				// used instead.
				output = MovieCreator.build(rootPath+"0.mp4");
				output.setTracks(new LinkedList<Track>());
			} catch (Exception e) {
				e.printStackTrace();
				output = new Movie();
			}
			// Both arrays have two slots, so only files 0 and 1 and their audio0 and audio1 files
			// are joined.
			Track[] videos = new Track[2];
			Track[] audios = new Track[2];
			for(int i = 0; i < videos.length; i++){
				try {
					Movie video = MovieCreator.build(rootPath+i+".mp4");
					Movie audio = MovieCreator.build(rootPath+"audio"+i+".mp4");
					// Track 0 of each file is taken as the video or audio track. If a file fails
					// to load, its array slot stays null and the join leaves it out.
					videos[i] = video.getTracks().get(0);
					audios[i] = audio.getTracks().get(0);
                    // The cropped track keeps the samples from params[0] to the end. For example,
                    // params[0] = 11 on 500 samples keeps samples 11 to 499, which is 489 samples.
                    // params must hold at least one value.
                    audios[i] = new CroppedTrack(audios[i], params[0], audios[i].getSamples().size());
					Log.d(TAG,i+"samples:"+videos[i].getSamples().size()+":"+audios[i].getSamples().size());
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			
			try {
				// The video tracks are appended end to end in index order and added first, and the
				// audio is added second, so the output has a video track followed by an audio
				// track.
				output.addTrack(new AppendTrack(BaseShareActivity.loadedTracks(videos)));
				AppendTrack audio = new AppendTrack(BaseShareActivity.loadedTracks(audios));
				output.addTrack(audio);
				Container out = new DefaultMp4Builder().build(output);
				// try-with-resources closes the stream even when writing the container throws.
				try (FileOutputStream fos = new FileOutputStream(new File(String.format(rootPath+"combine-output.mp4")))) {
					out.writeContainer(fos.getChannel());
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
			// IOException is caught above, so the elapsed time is logged and returned even when
			// the build fails.
			long cost = System.currentTimeMillis() - startTime;
			Log.d(TAG,"cost:"+cost);
			return cost;
		}

		/**
		 * Rebuilds index.mp4 from its own video track plus audioN.mp4 without its first 11
		 * samples, and writes the result back to the same path. It is written beside it first,
		 * as the tracks read their samples from index.mp4 while it is written.
		 */
		public void muxVideoAndAudio(int index){
			String rootPath = Environment.getExternalStorageDirectory()+"/jizha/";
			try {
				Movie output = MovieCreator.build(rootPath+index+".mp4");
				output.setTracks(new LinkedList<Track>());
				// The video and audio tracks come from their own Movie objects, separate from the
				// output Movie whose tracks were cleared.
				Movie video = MovieCreator.build(rootPath+index+".mp4");
				Movie audio = MovieCreator.build(rootPath+"audio"+index+".mp4");
				output.addTrack(video.getTracks().get(0));
				output.addTrack(new CroppedTrack(audio.getTracks().get(0), 11, audio.getTracks().get(0).getSamples().size()));
				Container out = new DefaultMp4Builder().build(output);
				File muxed = new File(rootPath+index+".muxed.mp4");
				try (FileOutputStream fos = new FileOutputStream(muxed)) {
					out.writeContainer(fos.getChannel());
				}
				muxed.renameTo(new File(rootPath+index+".mp4"));
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	class RetrieveEachFrameTask extends AsyncTask<Integer, Integer, Long>{

		@Override
		protected Long doInBackground(Integer... params) {
			String rootPath = Environment.getExternalStorageDirectory()+"/jizha/";
			try {
				long startTime = System.currentTimeMillis();
				// The bitmap is 576 wide and 1024 high in RGB_565. The same 576 and 1024 are given
				// to the builder and to every addVideo call, so the pixel data and the declared
				// size agree.
				MediaDecoder decoder = new MediaDecoder(new File(rootPath+"combine-output.mp4"), 1024, 50);
				Bitmap bmp = Bitmap.createBitmap(576, 1024, Bitmap.Config.RGB_565);
				int i = 0;
				MP4Builder builder = new MP4Builder(new File(rootPath+"handled.mp4"), "comment", 576, 1024, 50);
				Log.d(TAG,"start decode, duration:"+decoder.getDuration());
				Paint paint = new Paint();
				paint.setTextSize(50);
				paint.setColor(Color.RED);
				// The loop runs while nextBitmap returns true and reuses the same bitmap on each
				// pass.
				while(decoder.nextBitmap(bmp, true)){
					Canvas canvas = new Canvas(bmp);
					// The counter i starts at 0, so the first frame reads "Frame:0". The text is
					// drawn in red at size 50 with its baseline at (100, 100).
					canvas.drawText("Frame:"+i, 100, 100, paint);
					// A new buffer is allocated for each frame. For 576 × 1024 pixels at 2 bytes
					// each in RGB_565, that is 1,179,648 bytes.
					ByteBuffer buffer = ByteBuffer.allocate(bmp.getByteCount());
					bmp.copyPixelsToBuffer(buffer);
					builder.addVideo(buffer.array(),bmp.getByteCount(), MediaUtility.PIX_FMT_RGB565, 576, 1024, 0, false);
					++i;
				}
				// finish runs only after the last frame has been added. The frame count and the
				// elapsed milliseconds are then logged together.
				builder.finish();
				Log.d(TAG,i+":"+(System.currentTimeMillis() - startTime));
			} catch (IOException e) {
				e.printStackTrace();
			}
			// The result is always 0, whether the work succeeded or not.
			return 0L;
		}
	}
	class BuildMP4Task extends AsyncTask<Integer, Integer, Long>{

		@Override
		protected Long doInBackground(Integer... params) {
			String rootPath = Environment.getExternalStorageDirectory()+"/jizha/";
			try {
				// Builds yx.mp4 from 0.mp4 and audio0.mp4, using the same 576, 1024 and 50 as the
				// frame task. A failure is logged with its message.
				MP4Builder builder = new MP4Builder(new File(rootPath+"yx.mp4"), "comment", 576, 1024, 50);
				builder.addFile(new File(rootPath+0+".mp4"), true, false, false, 0, 7000);
				builder.addFile(new File(rootPath+"audio"+0+".mp4"), false, true, false, 0, 7000);
				builder.finish();
			} catch (IOException e) {
				Log.d(TAG,"build failed:"+e.getMessage());
				e.printStackTrace();
			}
			return 0L;
		}
	}
}
