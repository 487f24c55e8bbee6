/*
 * Simulates a launcher start under Robolectric and records what the user would see. MainActivity
 * is built with a launcher intent, and the activity it asks to start is then built by hand,
 * because Robolectric only records a started intent. The main looper is idled so that posted work
 * runs before the labels are read and the window is drawn. giveDevice is shared with
 * CameraCaptureActivityTest.
 */
package com.bralalin.timecamera;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.Camera;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Starts the app as a launcher does, with Robolectric playing the device: external storage
 * mounted, a back and a front camera. Prints the screen that shows and saves it as
 * target/app-start.png. Run: mvn -q test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    /**
     * Uses each facing constant as the camera id, so the back camera is id 0 and the front camera
     * is id 1.
     */
    static void giveDevice() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        for (int facing : new int[]{Camera.CameraInfo.CAMERA_FACING_BACK, Camera.CameraInfo.CAMERA_FACING_FRONT}) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            info.facing = facing;
            ShadowCamera.addCameraInfo(facing, info);
        }
    }

    @Test
    public void start() throws Exception {
        giveDevice();
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(MyApplication.instance, MainActivity.class);
        // setup() takes the activity through create, start and resume.
        Activity main = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        Intent next = shadowOf(main).getNextStartedActivity();
        // Builds whichever screen MainActivity chose; the printed class name shows which one it
        // was.
        Activity screen = Robolectric.buildActivity(CameraCaptureActivity.class, next).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        System.out.println("screen: " + screen.getClass().getSimpleName());
        System.out.println("date: " + ((TextView) screen.findViewById(R.id.date_tv)).getText());
        System.out.println("time: " + ((TextView) screen.findViewById(R.id.time_tv)).getText());

        View decor = screen.getWindow().getDecorView();
        // The decor view has already been laid out by setup, so its width and height give the size
        // of the screenshot.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        File png = new File("target", "app-start.png");
        // The path is relative to the working directory, so the target folder must exist;
        // try-with-resources closes the stream.
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("saved: " + png.getAbsolutePath());
    }
}
