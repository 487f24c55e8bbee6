/*
 * Applies GPUImage filters to bitmaps off-screen and either returns the filtered bitmap or shows
 * it in an ImageView. Every method takes the same steps: build a filter or filter group, give the
 * source to a new renderer, attach that renderer to a PixelBuffer the size of the source, read the
 * bitmap and destroy the buffer. The pixellate, threshold, dot and old-school effects each come in
 * a set form and a get form built from the same filter. A new renderer and buffer are made for
 * each call, so no state passes from one call to the next.
 */
package jp.co.cyberagent.android.gpuimage.util;

import android.graphics.Bitmap;
import android.graphics.PointF;
import android.util.Log;
import android.widget.ImageView;

import java.util.ArrayList;

import jp.co.cyberagent.android.gpuimage.GPUImageColorControl;
import jp.co.cyberagent.android.gpuimage.GPUImageFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageFilterGroup;
import jp.co.cyberagent.android.gpuimage.GPUImageLuminanceThresholdFilter;
import jp.co.cyberagent.android.gpuimage.GPUImagePixellateFilter;
import jp.co.cyberagent.android.gpuimage.GPUImagePolkaDotFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageRenderer;
import jp.co.cyberagent.android.gpuimage.GPUImageSepiaFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageVignetteFilter;
import jp.co.cyberagent.android.gpuimage.PixelBuffer;

public class ImageFilterHelper {

    /**
     * Renders src off-screen through a color-control filter at the source size and shows the
     * result. The filter receives its arguments in the order saturation, contrast, brightness.
     * Like every method here, it destroys the off-screen buffer, and the GL context that holds
     * the renderer's work, once the bitmap is read.
     */
    public static void GLColorControl(Bitmap src, ImageView imageView, float contrast, float saturation, float brightness) {
        // 调色：饱和度、对比度、亮度
        ArrayList<GPUImageFilter> filters = new ArrayList<GPUImageFilter>();
        filters.add(new GPUImageColorControl(saturation, contrast, brightness));
        GPUImageFilterGroup filterGroup = new GPUImageFilterGroup(filters);

        Log.d("ImageFilterHelper", "saturation: " + saturation + "contrast: " + contrast + "brightness: " + brightness);

        GPUImageRenderer renderer = new GPUImageRenderer(filterGroup);

        renderer.setImageBitmap(src, false);
        // Sizing the buffer to src keeps the output at the source's dimensions.
        PixelBuffer pixelBuffer = new PixelBuffer(src.getWidth(), src.getHeight());
        pixelBuffer.setRenderer(renderer);
        Bitmap filtered = pixelBuffer.getBitmap();
        // getBitmap must come before destroy, because destroy releases the buffer that the pixels
        // are read from.
        pixelBuffer.destroy();
        // Everything runs on the calling thread, so methods that set an ImageView must be called
        // on the UI thread.
        imageView.setImageBitmap(filtered);

    }


    /**
     * Reads contrast from index 1, saturation from index 2 and brightness from index 0, and passes
     * them in the parameter order of the method above, which reorders them for the filter.
     */
    public static void GLColorControl(Bitmap src, ImageView imageView, CustomFilterValue color) {
        GLColorControl(src, imageView, color.getContrast(), color.getSaturation(), color.getBrightness());

    }

    /**
     * 像素化
     */
    public static void setImageBitmapWithFilter8Bit(float value, Bitmap src, ImageView imageView) {

        // The second argument is the height-to-width ratio: a 1080-wide, 1920-high bitmap gives
        // 1920/1080 ≈ 1.78. The 1.0f keeps the division in float, because integer division would
        // give 1.
        GPUImageRenderer renderer =new GPUImageRenderer(new GPUImagePixellateFilter(value, 1.0f * src.getHeight() / src.getWidth()));
        renderer.setImageBitmap(src, false);
        PixelBuffer pixelBuffer = new PixelBuffer(src.getWidth(), src.getHeight());
        pixelBuffer.setRenderer(renderer);
        Bitmap filtered = pixelBuffer.getBitmap();
        pixelBuffer.destroy();
        imageView.setImageBitmap(filtered);

    }

    /**
     * 像素化
     */
    public static Bitmap getImageBitmapWithFilter8Bit(float value, Bitmap src) {
        // Builds the same pixellate filter as the set form but gives the bitmap back to the caller
        // instead of showing it.
        GPUImageRenderer renderer =new GPUImageRenderer(new GPUImagePixellateFilter(value, 1.0f * src.getHeight() / src.getWidth()));
        renderer.setImageBitmap(src, false);
        PixelBuffer pixelBuffer = new PixelBuffer(src.getWidth(), src.getHeight());
        pixelBuffer.setRenderer(renderer);
        Bitmap filtered = pixelBuffer.getBitmap();
        pixelBuffer.destroy();
        return filtered;
    }

    /**
     * 黑白阈值
     */
    public static void setImageBitmapWithFilterBW(float value, Bitmap src, ImageView imageView) {
        // value goes straight to the filter as its luminance threshold; VideoFrameWriter's default
        // passes 0.2.
        GPUImageRenderer renderer =new GPUImageRenderer(new GPUImageLuminanceThresholdFilter(value));
        renderer.setImageBitmap(src, false);
        PixelBuffer pixelBuffer = new PixelBuffer(src.getWidth(), src.getHeight());
        pixelBuffer.setRenderer(renderer);
        Bitmap filtered = pixelBuffer.getBitmap();
        pixelBuffer.destroy();
        imageView.setImageBitmap(filtered);

    }


    /**
     * 黑白阈值
     */
    public static Bitmap getImageWithFilterBW(float value, Bitmap src) {
        GPUImageRenderer renderer =new GPUImageRenderer(new GPUImageLuminanceThresholdFilter(value));
        renderer.setImageBitmap(src, false);
        PixelBuffer pixelBuffer = new PixelBuffer(src.getWidth(), src.getHeight());
        pixelBuffer.setRenderer(renderer);
        Bitmap filtered = pixelBuffer.getBitmap();
        pixelBuffer.destroy();
        return filtered;
    }

    /**
     * 圆点
     */
    public static void setImageBitmapWithFilterDot(float value, Bitmap src, ImageView imageView) {
        // 0.9 is a fixed first argument, value is the second and the height-to-width ratio is the
        // third, so only the second setting comes from the caller.
        GPUImageRenderer renderer =new GPUImageRenderer(new GPUImagePolkaDotFilter(0.9f, value, 1.0f * src.getHeight() / src.getWidth()));
        renderer.setImageBitmap(src, false);
        PixelBuffer pixelBuffer = new PixelBuffer(src.getWidth(), src.getHeight());
        pixelBuffer.setRenderer(renderer);
        Bitmap filtered = pixelBuffer.getBitmap();
        pixelBuffer.destroy();
        imageView.setImageBitmap(filtered);

    }

    /**
     * 圆点
     */
    public static Bitmap getImageWithFilterDot(float value, Bitmap src) {
        GPUImageRenderer renderer =new GPUImageRenderer(new GPUImagePolkaDotFilter(0.9f, value, 1.0f * src.getHeight() / src.getWidth()));
        renderer.setImageBitmap(src, false);
        PixelBuffer pixelBuffer = new PixelBuffer(src.getWidth(), src.getHeight());
        pixelBuffer.setRenderer(renderer);
        Bitmap filtered = pixelBuffer.getBitmap();
        pixelBuffer.destroy();
        return filtered;
    }

    public static void setImageBitmapWithFilterOldSchool(Bitmap src, ImageView imageView) {
        ArrayList<GPUImageFilter> filters = new ArrayList<GPUImageFilter>();
        filters.add(new GPUImageSepiaFilter());// 暖色调
        GPUImageVignetteFilter vignetteFilter = new GPUImageVignetteFilter();
        // The center is in normalized coordinates, so (0.5, 0.5) puts the vignette at the middle
        // of the image whatever its size.
        vignetteFilter.setVignetteCenter(new PointF(0.5f, 0.5f));
        filters.add(vignetteFilter);// 加一个晕映效果
        // The group runs its filters in list order, so sepia is applied before the vignette.
        GPUImageFilterGroup filterGroup = new GPUImageFilterGroup(filters);

        GPUImageRenderer renderer = new GPUImageRenderer(filterGroup);
        renderer.setImageBitmap(src, false);
        PixelBuffer pixelBuffer = new PixelBuffer(src.getWidth(), src.getHeight());
        pixelBuffer.setRenderer(renderer);
        Bitmap filtered = pixelBuffer.getBitmap();
        pixelBuffer.destroy();
        imageView.setImageBitmap(filtered);

    }

    /**
     * Builds the same sepia and vignette group as setImageBitmapWithFilterOldSchool and returns
     * the result instead of showing it.
     */
    public static Bitmap getImageWithFilterOldSchool(Bitmap src) {
        ArrayList<GPUImageFilter> filters = new ArrayList<GPUImageFilter>();
        filters.add(new GPUImageSepiaFilter());// 暖色调
        GPUImageVignetteFilter vignetteFilter = new GPUImageVignetteFilter();
        vignetteFilter.setVignetteCenter(new PointF(0.5f, 0.5f));
        filters.add(vignetteFilter);// 加一个晕映效果
        GPUImageFilterGroup filterGroup = new GPUImageFilterGroup(filters);

        GPUImageRenderer renderer = new GPUImageRenderer(filterGroup);
        renderer.setImageBitmap(src, false);
        PixelBuffer pixelBuffer = new PixelBuffer(src.getWidth(), src.getHeight());
        pixelBuffer.setRenderer(renderer);
        Bitmap filtered = pixelBuffer.getBitmap();
        pixelBuffer.destroy();
        return filtered;
    }
}
