/*
 * Encodes filtered camera frames into an MP4 on a worker thread that is fed by a queue. Producers
 * call sendData with arrays of color ints, and these are queued only while recording is on, that
 * is, from startRecord until pause or stopWriting. The run loop takes each array, builds an
 * RGB_565 bitmap at the size given by setSize, renders it through the filter and adds it to the
 * encoder. stopWriting queues an empty array, which ends the loop and reports the frame count to
 * the callback. One shared instance comes from getInstance, and its encoder opens at construction.
 */
package gpuimage.utils;

import android.graphics.Bitmap;
import android.os.Environment;
import android.util.Log;

import com.bralalin.timecamera.MyApplication;
import com.velbeno.gifshow.media.builder.Mp4MediaCodecBuilder;

import java.io.File;
import java.io.IOException;
import java.util.Locale;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingDeque;

import jp.co.cyberagent.android.gpuimage.GPUImageFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageLuminanceThresholdFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageRenderer;
import jp.co.cyberagent.android.gpuimage.PixelBuffer;

public class VideoFrameWriter extends Thread{
    Callback callback;
    /**
     * Reset to zero each time run starts, and it also numbers the frame path built in saveBitmap.
     */
    private int frameCount;

    public void setFilter(GPUImageFilter filter) {
        this.filter = filter;
    }

    /** The filter of each frame, a 0.2 luminance threshold until setFilter gives another. */
    GPUImageFilter filter = new GPUImageLuminanceThresholdFilter(0.2f);
    public void setCallback(Callback callback){
        this.callback = callback;
    }


    public interface Callback{
        void onComplete(int count);
    }

    /**
     * Volatile because startRecord, pause and stopWriting may run on a different thread from the
     * one calling sendData.
     */
    private volatile boolean isRecording = false;
    /**
     * Set true when run starts and false only when the end marker is taken.
     */
    private volatile boolean isProcessing = true;//it will be true if it have not exit

    @Override
    public void run() {
        // The queue is made with the writer, so frames sent before the thread starts wait in it.
        frameCount = 0;
        int[] temp = null;
        isProcessing = true;
        while (true) {
            try {

                Log.d("camera", "waiting...");
                temp = blockingQueue.take();
                Log.d("camera", "got...");
            } catch (InterruptedException e) {
                e.printStackTrace();
                Log.d("camera", "error:"+e.getMessage());
            }
            if (temp != null) {
                if (temp.length!=0) {
                    saveBitmap(temp);
                }else{
                    // an empty array marks the end of the stream
                    isProcessing = false;
                    if(callback!=null){
                        callback.onComplete(frameCount);
                    }
                    Log.d("camera", "stop writing, frame count:"+frameCount);
                    return;
                }
            }
        }
    }

    public boolean isProcessing() {
        return isProcessing;
    }

    public void startRecord() {
        this.isRecording = true;
    }


    public void pause() {
        this.isRecording = false;
    }

    BlockingQueue<int[]> blockingQueue = new LinkedBlockingDeque<>();

    Mp4MediaCodecBuilder mp4MediaCodecBuilder;

    private VideoFrameWriter() {

        try {
            // The encoder is created once per instance and targets coder.mp4 under
            // MyApplication.TMP_DIR. An IOException is only logged.
            mp4MediaCodecBuilder = new Mp4MediaCodecBuilder(new File(MyApplication.TMP_DIR, "coder.mp4"), null, "no comment", 640, 480, 5);
            Log.d("camera", "code create");
        } catch (IOException e) {
            Log.d("camera", "code error:"+e.getMessage());
            e.printStackTrace();
        }
    }


    void saveBitmap(int[] data) {
        // Frames are dropped until setSize has supplied positive dimensions, and only the frames
        // handed to the encoder count toward frameCount.
        if(width>0&&height>0){
            File root = Environment
                    .getExternalStorageDirectory();
            File filePath = new File(root, "/jizha/" + String.format(Locale.getDefault(), "%04d.jpg", frameCount));
            try {
                // data must hold width×height colors in rows of width; a 640×480 frame needs
                // 307,200 ints, and a shorter array makes createBitmap throw.
                Bitmap bitmap = Bitmap.createBitmap(data, width, height, Bitmap.Config.RGB_565);
                Bitmap filtered = getFilteredBitmap(bitmap);
                mp4MediaCodecBuilder.addVideo(filtered);
                frameCount++;
            } catch (IOException e) {
                Log.d("camera", "error " + e.getMessage());
                e.printStackTrace();
            }
        }
    }


    Bitmap getFilteredBitmap(Bitmap bitmap) {

        // Each frame builds a new renderer and off-screen buffer with the filter, and destroys the
        // buffer once the bitmap is read.
        GPUImageRenderer renderer = new GPUImageRenderer(filter);
        Bitmap bitmap1 = bitmap;

        renderer.setImageBitmap(bitmap1, false);
        // The buffer takes the source's size, so the encoded frame has the same dimensions as the
        // bitmap built from data.
        PixelBuffer pixelBuffer = new PixelBuffer(bitmap1.getWidth(), bitmap1.getHeight());
        pixelBuffer.setRenderer(renderer);
        bitmap1 = pixelBuffer.getBitmap();
        pixelBuffer.destroy();
        return bitmap1;
    }


    private int height;
    private int width;

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    /**
     * These must match the layout of the arrays given to sendData, because createBitmap reads them
     * as rows of width colors.
     */
    public void setSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    /**
     * Adds the end marker even while paused, because it bypasses sendData's check. The queue is
     * first in, first out, so frames queued earlier are still encoded before the loop ends.
     */
    public void stopWriting() {
        blockingQueue.add(new int[0]);
        isRecording = false;
    }

    /**
     * Frames that arrive while not recording are dropped. The deque is created without a capacity,
     * so queued frames are limited only by its default bound.
     */
    public void sendData(int[] data) {
        if (isRecording) {
            blockingQueue.add(data);
        }
    }


    private static VideoFrameWriter instance;

    /**
     * Creates the shared writer on the first call and returns that same writer until release
     * clears it.
     */
    public static VideoFrameWriter getInstance() {

        if (instance == null)
            instance = new VideoFrameWriter();
        return instance;
    }

    /**
     * Clears only the static reference, so the next getInstance builds a new writer with a fresh
     * queue and encoder. This writer's thread and encoder are left as they are.
     */
    public void release(){
        instance = null;
    }
}
