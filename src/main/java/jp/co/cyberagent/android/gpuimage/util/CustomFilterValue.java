/*
 * Treats a float list as brightness, contrast and saturation at indexes 0, 1 and 2. Each getter
 * logs an error when fewer than three values are held but still reads its index.
 */
package jp.co.cyberagent.android.gpuimage.util;

import android.util.Log;

import java.util.ArrayList;

public class CustomFilterValue extends ArrayList<Float> {


    /**
     * 调亮度，色彩饱和度，对比度
     */
    private static final long serialVersionUID = -7682991481390376322L;


    private void validate() {
        if (size() < 3) {
            Log.e("test", "invalid CustomFilterValue");
        }
    }

    public float getBrightness() {
        validate();
        return get(0).floatValue();
    }

    public float getContrast() {
        validate();
        return get(1).floatValue();
    }

    public float getSaturation() {
        validate();
        return get(2).floatValue();
    }
}
