/*
 * Tests the home screen's Mars preset and the address and time picker. items reads a wheel's
 * private adapter to count its entries, and picker builds the picker with the given intent and
 * waits until its time data has loaded in the background. The tests check the preset's intent
 * extras, how the day wheel follows the chosen year and month, and how complete validates the form
 * and either starts the camera or returns a result. The saved preferences from one picker are read
 * back by the next one in the same test.
 */
package com.bralalin.timecamera;

import static com.bralalin.timecamera.TestUtil.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.EditText;
import android.widget.TextView;

import com.bralalin.util.LocaleUtils;
import com.bralalin.util.TimeUtils;
import com.peltanix.data.UserAccount;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import kankan.wheel.widget.WheelView;
import kankan.wheel.widget.adapters.AbstractWheelTextAdapter;

@RunWith(RobolectricTestRunner.class)
public class HomeAndPickerTest {

    static int items(WheelView wheel) {
        // WheelView does not expose its adapter, so the field is read by reflection.
        return ReflectionHelpers.<AbstractWheelTextAdapter>getField(wheel, "adapter").getItemsCount();
    }

    SetAddressAndTimeActivity picker(Intent intent) throws Exception {
        final SetAddressAndTimeActivity activity = Robolectric.buildActivity(SetAddressAndTimeActivity.class,
                intent.setClass(MyApplication.instance, SetAddressAndTimeActivity.class)).setup().get();
        // allTimes is filled asynchronously; reading the wheels before then would see empty
        // adapters.
        waitFor(() -> activity.allTimes != null);
        return activity;
    }

    @Test
    public void marsPresetOpensThePicker() {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        home.findViewById(R.id.mars_btn).performClick();
        Intent intent = shadowOf(home).getNextStartedActivity();
        assertEquals(SetAddressAndTimeActivity.class.getName(), intent.getComponent().getClassName());
        // The preset opens the picker with type 2, the same type the picker tests below use for
        // starting the camera.
        assertEquals(2, intent.getIntExtra(SetAddressAndTimeActivity.EXTRA_TYPE, 0));
        assertEquals(home.getString(R.string.acidalia_planitia), intent.getStringExtra("location"));
        long timestamp = intent.getLongExtra("timestamp", 0);
        // The preset keeps today's month and day but moves the year to 2116.
        assertEquals("2116", TimeUtils.timestampToDateString(timestamp, "yyyy"));
        assertEquals(TimeUtils.timestampToDateString(System.currentTimeMillis(), "MM-dd"),
                TimeUtils.timestampToDateString(timestamp, "MM-dd"));
        assertEquals(LocaleUtils.getInstance().timestampToDate(timestamp), intent.getStringExtra("timestring"));
        // Home finishes after starting the picker, so it is not left on the back stack.
        assertTrue(home.isFinishing());
    }

    @Test
    public void wheelsFillFromTheYearsAndFollowTheMonth() throws Exception {
        SetAddressAndTimeActivity activity = picker(new Intent());
        assertEquals(4, items(activity.yearWheelView));
        assertEquals(12, items(activity.monthWheelView));
        // the default of en-times.json: 1 September 1991
        assertEquals(2, activity.yearWheelView.getCurrentItem());
        // Indexes are zero-based: year index 2 is 1991 and month index 8 is September, which has
        // 30 days.
        assertEquals(8, activity.monthWheelView.getCurrentItem());
        assertEquals(30, items(activity.dayWheelView));
        TextView time = (TextView) activity.findViewById(R.id.time_tv);
        assertEquals("SEP. 1 1991", time.getText().toString());

        activity.monthWheelView.setCurrentItem(1);
        // February of 1991, which is not a leap year, has 28 days.
        assertEquals(28, items(activity.dayWheelView));
        assertEquals("FEB. 1 1991", time.getText().toString());
        // the chosen day stays while the year and month turn
        activity.dayWheelView.setCurrentItem(14);
        activity.yearWheelView.setCurrentItem(1);
        // Year index 1 is 1984, a leap year, so February gets 29 days; then January gives 31, and
        // day index 14 is shown as day 15.
        assertEquals(29, items(activity.dayWheelView));
        activity.monthWheelView.setCurrentItem(0);
        assertEquals(31, items(activity.dayWheelView));
        assertEquals("JAN. 15 1984", time.getText().toString());
    }

    @Test
    public void completeChecksTheFormThenSavesAndGoesOn() throws Exception {
        SetAddressAndTimeActivity wedding = picker(new Intent().putExtra(SetAddressAndTimeActivity.EXTRA_TYPE, 2)
                .putExtra("location", "Home").putExtra("timestring", "empty").putExtra("timestamp", 0L));
        wedding.findViewById(R.id.complete_btn).performClick();
        // With the timestring "empty" and a zero timestamp, complete asks for a time before
        // anything else.
        assertEquals(wedding.getString(R.string.input_time_to_time_travel_to), ShadowToast.getTextOfLatestToast());

        SetAddressAndTimeActivity activity = picker(new Intent().putExtra(SetAddressAndTimeActivity.EXTRA_TYPE, 2));
        EditText address = (EditText) activity.findViewById(R.id.address_et);
        address.setText("");
        activity.findViewById(R.id.complete_btn).performClick();
        // An empty address is refused before the length check runs.
        assertEquals(activity.getString(R.string.input_where_to_time_travel_to), ShadowToast.getTextOfLatestToast());
        address.setText("火星阿西达里亚平原的北边的一个很远的地方啊");
        activity.findViewById(R.id.complete_btn).performClick();
        // An address longer than the limit gets its own message.
        assertEquals(activity.getString(R.string.word_limit_tips), ShadowToast.getTextOfLatestToast());

        address.setText("Mars");
        activity.findViewById(R.id.complete_btn).performClick();
        SharedPreferences prefs = UserAccount.getSharedPreferences();
        assertEquals("Mars", prefs.getString("video_location", null));
        assertEquals(2, prefs.getInt(SetAddressAndTimeActivity.KEY_YEAR_INDEX, -1));
        assertEquals(8, prefs.getInt(SetAddressAndTimeActivity.KEY_MONTH_INDEX, -1));
        // The saved year and month indexes match the wheels' defaults; the day index is stored as
        // 1.
        assertEquals(1, prefs.getInt(SetAddressAndTimeActivity.KEY_DAY_INDEX, -1));
        Intent camera = shadowOf(activity).getNextStartedActivity();
        assertEquals(CameraCaptureActivity.class.getName(), camera.getComponent().getClassName());
        assertEquals("Mars", camera.getStringExtra(CameraCaptureActivity.EXTRA_LOCATION));
        // The camera receives the entered location and the date exactly as the label shows it.
        assertEquals("SEP. 1 1991", camera.getStringExtra(CameraCaptureActivity.EXTRA_DATE));
        assertTrue(activity.isFinishing());

        SetAddressAndTimeActivity add = picker(new Intent().putExtra(SetAddressAndTimeActivity.EXTRA_TYPE, 1));
        // Type 1 fills the address from the value the previous picker saved.
        assertEquals("Mars", ((EditText) add.findViewById(R.id.address_et)).getText().toString());
        add.findViewById(R.id.complete_btn).performClick();
        // Type 1 returns its choice as an activity result instead of opening the camera.
        assertEquals(Activity.RESULT_OK, shadowOf(add).getResultCode());
        assertEquals("SEP. 1 1991", shadowOf(add).getResultIntent().getStringExtra(CameraCaptureActivity.EXTRA_DATE));
        assertTrue(add.isFinishing());
    }
}
