/*
 * Robolectric tests of the custom views, built on a plain Activity and drawn with native graphics,
 * so pixels can be read back. They measure FullScreenVideoView, set and tap NavigationBar's sides,
 * show CustomToast toasts, drag CropVideoWindowView's edges with synthetic touch events, and draw
 * LinedVideoFrameView's frames into a bitmap.
 */
package com.bralalin.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bralalin.timecamera.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ViewsTest {
    /**
     * JUnit 4 makes a new instance for each test, so each test gets its own activity.
     */
    final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    @Test
    public void videoViewMeasuredWithoutAWidthKeepsItsHeight() {
        FullScreenVideoView video = new FullScreenVideoView(activity);
        // An UNSPECIFIED width of 0 and an exact height of 300 measure as 0x300: the view keeps
        // the height and does not derive a width from it.
        video.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY));
        assertEquals(0, video.getMeasuredWidth());
        assertEquals(300, video.getMeasuredHeight());
    }

    @Test
    public void navigationBarSidesAndClicks() {
        NavigationBar bar = new NavigationBar(activity);
        bar.setLeftText("Back");
        assertEquals(View.VISIBLE, bar.findViewById(R.id.left_tv).getVisibility());
        assertEquals(View.GONE, bar.findViewById(R.id.left_img).getVisibility());
        // On each side the last call wins: an image hides that side's text, and text hides the
        // image.
        bar.setLeftImage(R.drawable.ic_launcher);
        assertEquals(View.GONE, bar.findViewById(R.id.left_tv).getVisibility());
        assertEquals(View.VISIBLE, bar.findViewById(R.id.left_img).getVisibility());
        bar.setCenterImage(R.drawable.ic_launcher);
        bar.setCenterText(R.string.app_name);
        assertEquals(View.GONE, bar.findViewById(R.id.center_img).getVisibility());
        assertEquals(activity.getString(R.string.app_name), bar.getCenterTextView().getText().toString());
        bar.setRightText("Next");
        bar.setRightImage(R.drawable.ic_launcher);
        assertEquals(View.GONE, bar.findViewById(R.id.right_tv).getVisibility());

        final StringBuilder clicks = new StringBuilder();
        bar.setOnNavigationBarClickListener(new NavigationBar.OnNavigationBarClickListener() {
            public void onRightClick(View view) {
                clicks.append('R');
            }

            public void onLeftClick(View view) {
                clicks.append('L');
            }

            public void onCenterClick(View view) {
                clicks.append('C');
            }
        });
        // Both views of a side fire its callback; performClick ignores visibility, so the hidden
        // views count too, giving LLCCRR.
        for (int id : new int[]{R.id.left_tv, R.id.left_img, R.id.center_tv, R.id.center_img, R.id.right_tv, R.id.right_img}) {
            bar.findViewById(id).performClick();
        }
        assertEquals("LLCCRR", clicks.toString());
    }

    @Test
    public void toastsShowTheMessageWithTheirIcon() {
        CustomToast.showToast(R.string.saved, true, false);
        assertEquals(activity.getString(R.string.saved), ShadowToast.getTextOfLatestToast());
        Toast toast = ShadowToast.getLatestToast();
        // With these flags showToast gives a short toast whose layout has two children, the
        // message in the second.
        assertEquals(Toast.LENGTH_SHORT, toast.getDuration());
        LinearLayout layout = (LinearLayout) toast.getView();
        assertEquals(2, layout.getChildCount());
        assertEquals(activity.getString(R.string.saved), ((TextView) layout.getChildAt(1)).getText().toString());

        CustomToast.showToastBlack("Failed", false, true);
        assertEquals("Failed", ShadowToast.getTextOfLatestToast());
        // showToastBlack with these flags gives a long toast.
        assertEquals(Toast.LENGTH_LONG, ShadowToast.getLatestToast().getDuration());
    }

    static void touch(View view, int action, float x) {
        long now = SystemClock.uptimeMillis();
        // A one-pointer event at height 10 with equal down and event times, so only x and the
        // action vary.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, 10, 0));
    }

    @Test
    public void cropWindowKeepsItsDragLimits() {
        CropVideoWindowView crop = new CropVideoWindowView(activity);
        // A 300 px wide view; setEndPosition(500) below is clamped to this width.
        crop.layout(0, 0, 300, 50);
        final float[] ratios = new float[2];
        crop.setOnWindowDragListener((view, start, end) -> {
            ratios[0] = start;
            ratios[1] = end;
        });
        // The window spans 0 to 100 px, already at the 100 px maximum.
        crop.setMaxWindowWidth(100);
        crop.setStartPosition(0);
        crop.setEndPosition(100);

        // at the max width the end cannot grow
        touch(crop, MotionEvent.ACTION_DOWN, 100);
        touch(crop, MotionEvent.ACTION_MOVE, 150);
        assertEquals(100, crop.endPosition);
        // it can shrink, down to the min width, and not further
        touch(crop, MotionEvent.ACTION_MOVE, 70);
        assertEquals(70, crop.endPosition);
        touch(crop, MotionEvent.ACTION_MOVE, 30);
        assertEquals(30, crop.endPosition);
        touch(crop, MotionEvent.ACTION_MOVE, 10);
        // 30 px is the narrowest end from start 0, so the move to 10 is ignored.
        assertEquals(30, crop.endPosition);
        // The listener gets the end as a fraction of the view width: 30 / 300 = 0.1.
        assertEquals(0.1f, ratios[1], 0.001f);

        // the start edge does not go below 0, and a touch between the edges moves nothing
        touch(crop, MotionEvent.ACTION_DOWN, 0);
        touch(crop, MotionEvent.ACTION_MOVE, -20);
        assertEquals(0, crop.startPosition);
        touch(crop, MotionEvent.ACTION_DOWN, 200);
        touch(crop, MotionEvent.ACTION_MOVE, 250);
        assertEquals(0, crop.startPosition);
        assertEquals(30, crop.endPosition);

        crop.setEndPosition(500);
        // Clamped to the 300 px view width.
        assertEquals(300, crop.endPosition);
    }

    @Test
    public void framesLineUpInARow() {
        LinedVideoFrameView strip = new LinedVideoFrameView(activity);
        // A 40 px strip; three 10 px frames fill the first 30 px.
        strip.layout(0, 0, 40, 10);
        int[] colors = {Color.RED, Color.GREEN, Color.BLUE};
        for (int color : colors) {
            Bitmap frame = Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888);
            frame.eraseColor(color);
            strip.addFrame(frame);
        }
        Bitmap drawn = Bitmap.createBitmap(40, 10, Bitmap.Config.ARGB_8888);
        strip.draw(new Canvas(drawn));
        for (int i = 0; i < colors.length; i++) {
            // Sampling each frame's centre, x = i*10 + 5, finds its colour in the order added.
            assertEquals(colors[i], drawn.getPixel(i * 10 + 5, 5));
        }
        // The fourth slot stays transparent (0), since only three frames were added.
        assertTrue(drawn.getPixel(35, 5) == 0);
    }
}
