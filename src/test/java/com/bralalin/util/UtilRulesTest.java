/*
 * Robolectric tests of the util helpers: JsonUtils parsing, getters and setters; the TimeUtils and
 * LocaleUtils date rules in English and Chinese; FileHelper; NotificationUtils; MyApplication's
 * clipboard and activity finishing; and the pull-effect shaders and PullEffectPool. Each test
 * calls a helper and asserts on the values it returns or on Robolectric shadows of system
 * services. tearDown restores the US locale and LocaleUtils, since englishAndChineseDates leaves
 * the locale in Chinese. The shader test runs the machine's glslangValidator through TestUtil.run,
 * which fails the test on a nonzero exit.
 */
package com.bralalin.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.ClipboardManager;
import android.content.Context;
import android.net.Uri;

import com.bralalin.timecamera.HomeActivity;
import com.bralalin.timecamera.MainActivity;
import com.bralalin.timecamera.MyApplication;
import com.bralalin.timecamera.TestUtil;
import com.bralalin.util.file.FileHelper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class UtilRulesTest {

    @After
    public void tearDown() {
        Locale.setDefault(Locale.US);
        LocaleUtils.release();
    }

    @Test
    public void jsonParsingAndTypedGetters() {
        // The same text parses to equal values from a String and from its bytes; a cut-off
        // document or a null string gives null.
        Object json = JsonUtils.Parse("{\"i\":1,\"big\":4294967301,\"d\":-2.9,\"s\":\"12\",\"t\":true,\"a\":[1,2]}");
        assertEquals(json, JsonUtils.Parse("{\"i\":1,\"big\":4294967301,\"d\":-2.9,\"s\":\"12\",\"t\":true,\"a\":[1,2]}".getBytes()));
        assertNull(JsonUtils.Parse("{\"i\":"));
        assertNull(JsonUtils.Parse((String) null));
        // Counts the six top-level keys.
        assertEquals(6, JsonUtils.length(json));
        assertEquals(1, JsonUtils.getInteger(json, "i", 0));
        assertEquals(7, JsonUtils.getInteger(json, "missing", 7));
        // 4294967301 is 2^32 + 5, so getInteger keeps the low 32 bits and gives 5, while getLong
        // keeps the full value.
        assertEquals(5, JsonUtils.getInteger(json, "big", 0));
        assertEquals(4294967301L, JsonUtils.getLong(json, "big", 0));
        // Numbers convert across types: -2.9 truncates toward zero to -2, the string "12" parses
        // to 12, and true reads as 1.
        assertEquals(-2, JsonUtils.getInteger(json, "d", 0));
        assertEquals(12, JsonUtils.getLong(json, "s", 0));
        assertEquals(1, JsonUtils.getInteger(json, "t", 0));
        assertEquals(-2.9, JsonUtils.getDouble(json, "d", 0), 1e-9);
        // getString does not convert: a number under the key gives the default.
        assertEquals("def", JsonUtils.getString(json, "i", "def"));
        assertEquals("12", JsonUtils.getString(json, "s", null));
        assertEquals(JsonUtils.TYPE_JSON, JsonUtils.getType(json, "a"));
        // A boolean reports TYPE_INTEGER, which fits getInteger reading true as 1.
        assertEquals(JsonUtils.TYPE_INTEGER, JsonUtils.getType(json, "t"));
        assertEquals(JsonUtils.TYPE_FLOAT, JsonUtils.getType(json, "d"));
        assertEquals(JsonUtils.TYPE_STRING, JsonUtils.getType(json, "s"));
        assertEquals(JsonUtils.TYPE_UNKNOW, JsonUtils.getType(json, "missing"));
        Object array = JsonUtils.getObject(json, "a");
        assertEquals(2, JsonUtils.getInteger(array, 1, 0));
        // An index past the end gives the default: 5 on a two-element array gives 9.
        assertEquals(9, JsonUtils.getInteger(array, 5, 9));
        // Index 6 is one past the six keys and gives null; key order is not fixed, so index 0 is
        // only checked to be one of them.
        assertNull(JsonUtils.GetKeyAtIndex(json, 6));
        assertTrue(Arrays.asList("i", "big", "d", "s", "t", "a").contains(JsonUtils.GetKeyAtIndex(json, 0)));
        // Encode then Parse gives back an equal value.
        assertEquals(json, JsonUtils.Parse(JsonUtils.Encode(json)));
    }

    @Test
    public void jsonBytesParseOnSeveralThreadsAtOnce() throws Exception {
        // Non-ASCII text in UTF-8, so multi-byte characters go through the byte parser.
        final byte[] bytes = "{\"str\":\"一九九一年\",\"list\":[1,2,3]}".getBytes("UTF-8");
        final Object expected = JsonUtils.Parse(new String(bytes, "UTF-8"));
        // Four threads each parse the same bytes 5000 times; any result unequal to the
        // single-threaded parse fails, which catches state shared between calls on the byte path.
        java.util.concurrent.ExecutorService pool = java.util.concurrent.Executors.newFixedThreadPool(4);
        List<java.util.concurrent.Future<Boolean>> results = new java.util.ArrayList<>();
        for (int t = 0; t < 4; t++) {
            results.add(pool.submit(() -> {
                for (int i = 0; i < 5000; i++) {
                    if (!expected.equals(JsonUtils.Parse(bytes))) {
                        return false;
                    }
                }
                return true;
            }));
        }
        for (java.util.concurrent.Future<Boolean> result : results) {
            assertTrue(result.get());
        }
        pool.shutdown();
    }

    @Test
    public void jsonSettersRemovalInsertAndAddAll() {
        Object array = JsonUtils.New(true);
        JsonUtils.add(1, array);
        JsonUtils.add("x", array);
        JsonUtils.insert(array, "first", 0);
        JsonUtils.insert(array, "last", 3);
        // Insert at 0 and at the current size (3) both place the value; index 9 is past the end
        // and nothing is added.
        JsonUtils.insert(array, "ignored", 9);
        assertEquals("[\"first\",1,\"x\",\"last\"]", JsonUtils.Encode(array));
        JsonUtils.setInteger(array, 1, 5);
        JsonUtils.setInteger(array, 9, 5);
        // Trace from ["first",1,"x","last"]: setInteger at 1 gives 5, index 9 is ignored, a null
        // setString leaves "x" in place, and remove at 0 drops "first".
        JsonUtils.setString(array, 2, null);
        JsonUtils.remove(array, 0);
        JsonUtils.remove(array, 9);
        assertEquals("[5,\"x\",\"last\"]", JsonUtils.Encode(array));

        Object copy = JsonUtils.New(true);
        JsonUtils.addAll(array, copy);
        // Adding an object's contents to an array adds nothing, so copy encodes exactly like
        // array.
        JsonUtils.addAll(JsonUtils.Parse("{\"k\":1}"), copy);
        assertEquals(JsonUtils.Encode(array), JsonUtils.Encode(copy));

        Object object = JsonUtils.New(false);
        JsonUtils.setLong(object, "l", 3L);
        JsonUtils.setString(object, "s", "v");
        JsonUtils.setObject(object, "o", array);
        assertEquals(3, JsonUtils.length(object));
        JsonUtils.setString(object, "s", null);
        JsonUtils.setObject(object, "o", null);
        JsonUtils.remove(object, "l");
        // On an object, a null string or object removes the key, unlike the array's null setString
        // above; with l removed too, 3 keys drop to 0.
        assertEquals(0, JsonUtils.length(object));
    }

    @Test
    public void timeRules() {
        // Century rule: 2000 divides by 400 and is leap, while 1900 divides only by 100 and is
        // not.
        assertTrue(TimeUtils.isLeapYear(2000) && TimeUtils.isLeapYear(2024));
        assertFalse(TimeUtils.isLeapYear(1900) || TimeUtils.isLeapYear(2023));
        long date = TimeUtils.dateStringToTimestamp("2024-03-05 21:30", "yyyy-MM-dd HH:mm");
        // Also takes a timestamp and judges the year it falls in.
        assertTrue(TimeUtils.isLeapYear(date));
        assertEquals("2024-03-05", TimeUtils.timestampToDateString(date, "yyyy-MM-dd"));
        // An unparsable string gives 0 instead of throwing.
        assertEquals(0, TimeUtils.dateStringToTimestamp("someday", "yyyy-MM-dd"));
        // A zero time gives fixed text instead of a formatted year.
        assertEquals("至今", TimeUtils.timeRangeToDateString(0, "yyyy"));
        assertEquals("星期二", TimeUtils.getWeekOfDate(date));
        // The 21:30 timestamp is after noon.
        assertFalse(TimeUtils.isAM(date));
        // Three whole days back, 3*24*3600*1000 ms, gives 3.
        assertEquals(3, TimeUtils.calcDaysFromNow(System.currentTimeMillis() - 3 * 24 * 3600 * 1000L));

        // The first call for a key gives false and the second gives true; thisVersionHasDoneThis
        // follows the same pattern.
        assertFalse(TimeUtils.todayHasDoneThis("share"));
        assertTrue(TimeUtils.todayHasDoneThis("share"));
        assertFalse(TimeUtils.thisVersionHasDoneThis("guide"));
        assertTrue(TimeUtils.thisVersionHasDoneThis("guide"));
    }

    @Test
    public void englishAndChineseDates() {
        long morning = TimeUtils.dateStringToTimestamp("2024-03-05 09:07", "yyyy-MM-dd HH:mm");
        long evening = TimeUtils.dateStringToTimestamp("2024-03-05 21:30", "yyyy-MM-dd HH:mm");
        Locale.setDefault(Locale.US);
        LocaleUtils en = LocaleUtils.getInstance();
        assertEquals("MAR. 05 2024", en.timestampToDate(morning));
        // English times put the marker first and use a 12-hour, unpadded hour: 09:07 gives AM 9:07
        // and 21:30 gives PM 9:30.
        assertEquals("AM 9:07", en.timestampToTime(morning));
        assertEquals("PM 9:30", en.timestampToTime(evening));
        Locale.setDefault(Locale.TAIWAN);
        // The same instance follows the default locale at each call: Taiwan counts as English here
        // and mainland China as Chinese.
        assertTrue(en.isEnglish());
        Locale.setDefault(Locale.CHINA);
        assertTrue(en.isChinese());
        assertEquals("2024年3月5日", en.timestampToDate(morning));
        assertEquals("上午 9:07", en.timestampToTime(morning));
        assertEquals("下午 9:30", en.timestampToTime(evening));
        // getMonths is zero-based, so index 2 is the third month.
        assertEquals("3月", en.getMonths()[2]);
    }

    @Test
    public void fileHelperWritesReadsRenamesAndDeletes() throws Exception {
        FileHelper files = new FileHelper("TimeCamTest", "cache");
        files.writeTo("a.txt", "first text".getBytes());
        // The second write replaces the first rather than appending, so the file holds "second", 6
        // bytes.
        files.writeTo("a.txt", "second".getBytes());
        assertTrue(files.exsits("a.txt"));
        assertEquals("second", new String(files.readAsInputStream("a.txt").readAllBytes()));
        files.rename("a.txt", "b.txt");
        assertFalse(files.exsits("a.txt"));
        assertEquals(6, files.readAsFile("b.txt").length());
        files.delete("b.txt");
        assertFalse(files.exsits("b.txt"));
        // Includes an empty file and a one-byte file; deleteAll removes both and leaves the
        // directory in place, since list() returns an empty array rather than null.
        files.writeTo("c.txt", new byte[0]);
        files.writeTo("d.txt", new byte[1]);
        files.deleteAll();
        assertEquals(0, new File(files.getDirPath()).list().length);
    }

    @Test
    public void notificationsArePostedAndCancelled() {
        Context context = MyApplication.instance;
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationUtils.showStatusNotification(context, 5, "Exporting 10%");
        Notification status = shadowOf(manager).getNotification(5);
        assertEquals("Exporting 10%", status.tickerText.toString());
        // A status notification carries its text as ticker and has no content intent.
        assertNull(status.contentIntent);
        Uri data = Uri.parse("timecamera://film");
        NotificationUtils.showNotification(context, 6, "Saved", data);
        // showNotification's content intent opens MainActivity with the given Uri as data.
        android.content.Intent open = shadowOf(shadowOf(manager).getNotification(6).contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(data, open.getData());
        NotificationUtils.cancelNotification(context, 5);
        assertNull(shadowOf(manager).getNotification(5));
        // Cancelling id 5 leaves only id 6.
        assertEquals(1, shadowOf(manager).size());
        NotificationUtils.cancelAllNotification(context);
        assertEquals(0, shadowOf(manager).size());
    }

    @Test
    public void applicationCopiesTextAndFinishesItsActivities() {
        MyApplication.copyText("MAR. 05 2024");
        ClipboardManager clipboard = (ClipboardManager) MyApplication.instance.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("MAR. 05 2024", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        ActivityController<HomeActivity> first = Robolectric.buildActivity(HomeActivity.class).setup();
        ActivityController<HomeActivity> second = Robolectric.buildActivity(HomeActivity.class).setup();
        first.pause().stop().destroy();
        MyApplication.instance.finishAll();
        // The first is destroyed before finishAll, and only the still-live second ends up
        // finishing.
        assertFalse(first.get().isFinishing());
        assertTrue(second.get().isFinishing());
    }

    @Test
    public void pullEffectShadersCompileForOpenGlEs2() throws Exception {
        for (String shader : new String[]{GPUImagePullEffectFilter.FRAGMENT_SHADER, GLBitmapPainter.FRAGMENT_SHADER_PULL_EFFECT,
                PullEffectPool.FRAGMENT_SHADER}) {
            File file = File.createTempFile("pull", ".frag");
            // The "#version 100" header targets GLSL ES 1.00 (OpenGL ES 2.0), and "-S frag"
            // validates each source as a fragment shader.
            java.nio.file.Files.write(file.toPath(), ("#version 100\n" + shader).getBytes());
            TestUtil.run("glslangValidator", "-S", "frag", file.getPath());
        }
    }

    @Test
    public void pullEffectsCycleThroughTheirGradient() {
        PullEffectPool pool = new PullEffectPool(5, 10);
        assertEquals(8, pool.size());
        float[] values = pool.to3fvArrays();
        // Three floats per effect, so 8 effects give 24 values.
        assertEquals(24, values.length);
        for (int i = 0; i < values.length; i += 3) {
            // The first float of each triple is 0.5/tan(angle), at 89 degrees for every effect at
            // the start; its sign is not checked.
            assertEquals(0.5 / Math.tan(Math.toRadians(89)), Math.abs(values[i]), 1e-5);
            float width = values[i + 2] - values[i + 1];
            // The second and third floats bound a band: it starts in [0, 1) and is 0.01 to 0.03
            // wide.
            assertTrue(values[i + 1] >= 0 && values[i + 1] < 1 && width >= 0.01f && width <= 0.03f);
        }
        for (int step = 0; step < 3; step++) {
            pool.updateGradient();
        }
        // After three updates the first effect is at 20 degrees.
        assertEquals(0.5 / Math.tan(Math.toRadians(20)), Math.abs(pool.to3fvArrays()[0]), 1e-5);
        // done after three steps: the effect starts again from 89 degrees
        pool.updateGradient();
        // Fits a 23-degree step: 89 - 3*23 = 20, and after the restart 89 - 23 = 66.
        assertEquals(0.5 / Math.tan(Math.toRadians(66)), Math.abs(pool.to3fvArrays()[0]), 1e-5);
    }
}
