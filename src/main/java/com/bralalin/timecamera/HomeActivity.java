/*
 * Builds the home screen: a few preset time-travel scenes plus a custom entry, with each preset
 * button carrying its location, date text and timestamp as view tags. Most timestamps keep today's
 * month and day under another year, and the locale chooses between two sets of presets for two of
 * the buttons. A shared touch listener swaps the header image to a pressed look once a press
 * outlasts the tap timeout. Any click opens SetAddressAndTimeActivity with the tagged values (none
 * for the custom button) and closes this screen.
 */
package com.bralalin.timecamera;

import android.content.Intent;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.bralalin.util.LocaleUtils;
import com.bralalin.util.TimeUtils;

import java.util.Calendar;

public class HomeActivity extends BaseActivity implements View.OnClickListener {

    ImageView topImageView;

    @Override
    protected int getLayoutRes() {
        return R.layout.activity_home;
    }

    @Override
    protected void onInitView() {
        View weddingButton = findViewById(R.id.wedding_btn);
        View marsButton = findViewById(R.id.mars_btn);
        View obamaButton = findViewById(R.id.obama_btn);
        View hpButton = findViewById(R.id.hp_btn);

        weddingButton.setOnClickListener(this);
        marsButton.setOnClickListener(this);
        obamaButton.setOnClickListener(this);
        hpButton.setOnClickListener(this);
        findViewById(R.id.custom_btn).setOnClickListener(this);

        // On down, the pressed image is posted to appear after the tap timeout; on up or cancel,
        // that post is removed and the normal image is restored.
        View.OnTouchListener onTouchListener = new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                int action = event.getAction();
                if (action == MotionEvent.ACTION_DOWN) {
                    topImageView.postDelayed(checkPressedRunnable, ViewConfiguration.getTapTimeout());
                } else if (action == MotionEvent.ACTION_CANCEL || action == MotionEvent.ACTION_UP) {
                    topImageView.removeCallbacks(checkPressedRunnable);
                    topImageView.setImageResource(R.drawable.home_top);
                }
                // Returning false leaves the event to the button, so clicks still reach onClick.
                return false;
            }
        };
        weddingButton.setOnTouchListener(onTouchListener);
        marsButton.setOnTouchListener(onTouchListener);
        obamaButton.setOnTouchListener(onTouchListener);
        hpButton.setOnTouchListener(onTouchListener);
        findViewById(R.id.custom_btn).setOnTouchListener(onTouchListener);

        // A timestamp of 0 and the date text "empty" are passed on as they are.
        weddingButton.setTag(R.id.tag_time, 0l);
        weddingButton.setTag(R.id.tag_date, "empty");
        weddingButton.setTag(R.id.tag_location, getResources().getString(R.string.my_parent_wedding));

        marsButton.setTag(R.id.tag_time, timeTravelByYear("2116"));
        marsButton.setTag(R.id.tag_date, LocaleUtils.getInstance().timestampToDate((long) marsButton.getTag(R.id.tag_time)));
        marsButton.setTag(R.id.tag_location, getResources().getString(R.string.acidalia_planitia));

        if (LocaleUtils.getInstance().isChinese()) {
            Calendar calendar = Calendar.getInstance();
            int month = calendar.get(Calendar.MONTH);
            int day = calendar.get(Calendar.DAY_OF_MONTH);
            // ERA 0 is the era before year 1 in GregorianCalendar, so the year 330 set next is
            // counted before the common era, on today's month and day.
            calendar.set(Calendar.ERA, 0);
            calendar.set(330, month, day);
            obamaButton.setTag(R.id.tag_time, calendar.getTimeInMillis());
            ((Button) obamaButton).setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.home_item_size));
            // Fixed text here rather than text formatted from the timestamp.
            obamaButton.setTag(R.id.tag_date, "公元前330年");
            hpButton.setTag(R.id.tag_time, timeTravelByYear("1984"));
            ((Button) hpButton).setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.home_item_size));
            hpButton.setTag(R.id.tag_date, LocaleUtils.getInstance().timestampToDate((long) hpButton.getTag(R.id.tag_time)));
        } else {
            obamaButton.setTag(R.id.tag_time, timeTravelByYear("1980"));
            obamaButton.setTag(R.id.tag_date, LocaleUtils.getInstance().timestampToDate((long) obamaButton.getTag(R.id.tag_time)));
            hpButton.setTag(R.id.tag_time, timeTravelByDate("1991-09-01"));
            hpButton.setTag(R.id.tag_date, LocaleUtils.getInstance().timestampToDate((long) hpButton.getTag(R.id.tag_time)));
        }
        obamaButton.setTag(R.id.tag_location, getResources().getString(R.string.columbia_university));
        hpButton.setTag(R.id.tag_location, getResources().getString(R.string.harry_potter_platform));

        topImageView = (ImageView) findViewById(R.id.home_top_img);
        adjustTopImage();
    }

    /**
     * Keeps today's month and day under the given year. For example, on 03-15, "2116" becomes
     * "2116-03-15", which is then parsed.
     */
    long timeTravelByYear(String year) {
        return TimeUtils.dateStringToTimestamp(year + "-" + TimeUtils.timestampToDateString(System.currentTimeMillis(), "MM-dd"), "yyyy-MM-dd");
    }

    long timeTravelByDate(String date) {
        return TimeUtils.dateStringToTimestamp(date, "yyyy-MM-dd");
    }

    void adjustTopImage() {
        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) topImageView.getLayoutParams();
        lp.width = MyApplication.screenWidth;
        // Keeps the image at 750:642. For example, a width of 1080 gives 1080*642/750 = 924 after
        // integer division.
        lp.height = lp.width * 642 / 750;
        topImageView.setLayoutParams(lp);
    }

    @Override
    public void onClick(View v) {
        Intent intent = new Intent(this, SetAddressAndTimeActivity.class);
        intent.putExtra(SetAddressAndTimeActivity.EXTRA_TYPE, 2);
        // The custom button sends only the type, so the next screen starts with no location or
        // time.
        if (v.getId() != R.id.custom_btn) {
            intent.putExtra("location", (String) v.getTag(R.id.tag_location));
            intent.putExtra("timestring", (String) v.getTag(R.id.tag_date));
            intent.putExtra("timestamp", (Long) v.getTag(R.id.tag_time));
        }

        startActivity(intent);
        // Home closes once the next screen starts.
        finish();
    }

    /**
     * Posted from ACTION_DOWN; it runs only if up or cancel has not removed it first.
     */
    Runnable checkPressedRunnable  = new Runnable() {
        @Override
        public void run() {
            topImageView.setImageResource(R.drawable.home_top_pressed);
        }
    };

}
