/*
 * Checks ImageFilterHelper and VideoFrameWriter on Robolectric, where the GPUImage filters draw
 * nothing. The filter tests can therefore only check that the returned or shown image keeps the 40
 * by 20 source size.
 */
package jp.co.cyberagent.android.gpuimage.util;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.media.MediaFormat;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import com.bralalin.timecamera.MyApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaCodec;

import gpuimage.utils.VideoFrameWriter;

@RunWith(RobolectricTestRunner.class)
public class ImageFilterHelperTest {

    @Test
    public void filtersShowAndReturnAnImageOfTheSourceSize() {
        Bitmap src = Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888);
        Bitmap dots = ImageFilterHelper.getImageWithFilterDot(0.5f, src);
        assertEquals(40, dots.getWidth());
        assertEquals(20, dots.getHeight());

        ImageView view = new ImageView(MyApplication.instance);
        CustomFilterValue value = new CustomFilterValue();
        value.add(0.1f);
        value.add(1.2f);
        value.add(1.0f);
        // The bitmap this puts on the view is read back from its drawable.
        ImageFilterHelper.GLColorControl(src, view, value);
        Bitmap shown = ((BitmapDrawable) view.getDrawable()).getBitmap();
        assertEquals(40, shown.getWidth());
        assertEquals(20, shown.getHeight());
    }

    @Test
    public void frameWriterEncodesAFrameSentBeforeItsThreadStarts() throws Exception {
        int frameSize = 640 * 480 * 3 / 2;
        // A 640 by 480 YUV 4:2:0 frame is 640*480*3/2 = 460800 bytes, and the fake encoder copies
        // each one through unchanged.
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_VIDEO_AVC,
                new ShadowMediaCodec.CodecConfig(frameSize, frameSize, (in, out) -> out.put(in)));
        VideoFrameWriter writer = VideoFrameWriter.getInstance();
        // Starting at -1 tells a callback that never ran apart from one that reported 0 frames.
        final int[] written = {-1};
        writer.setCallback(count -> written[0] = count);
        writer.setSize(640, 480);
        writer.startRecord();
        // One int per pixel, sent before start(), so the writer must keep the frame until its
        // thread runs.
        writer.sendData(new int[640 * 480]);
        writer.start();
        writer.stopWriting();
        // Waits up to 20 seconds for the writer thread to end after stopWriting.
        writer.join(20000);
        assertEquals(1, written[0]);
        writer.release();
    }
}
