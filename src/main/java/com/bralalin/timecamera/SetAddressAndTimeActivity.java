/*
 * Lets the user pick a location and a date, then hands both back or on to CameraCaptureActivity.
 * onInitView loops a background video, fills the location from the intent or the last saved value,
 * and starts LoadLocalTimes to read a locale-specific JSON file of years off the UI thread. When
 * it finishes, handleTimes fills allTimes and the start indices from saved preferences or the JSON
 * defaults, and setupTimes builds the year, month and day wheels. Each wheel change goes through
 * onChanged, which rebuilds the day wheel if needed and recomputes selectedTime and
 * selectedTimeString. onClick validates, saves the wheel positions and the location, and sends the
 * result.
 */
package com.bralalin.timecamera;

import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.github.hiteshsondhi88.libffmpeg.FFmpeg;
import com.github.hiteshsondhi88.libffmpeg.FFmpegExecuteResponseHandler;
import com.github.hiteshsondhi88.libffmpeg.exceptions.FFmpegCommandAlreadyRunningException;
import com.bralalin.util.DensityUtils;
import com.bralalin.util.JsonUtils;
import com.bralalin.util.LocaleUtils;
import com.bralalin.util.TimeUtils;
import com.bralalin.view.CustomToast;
import com.bralalin.view.FullScreenVideoView;
import com.peltanix.data.UserAccount;

import java.util.Calendar;

import kankan.wheel.widget.OnWheelChangedListener;
import kankan.wheel.widget.WheelView;
import kankan.wheel.widget.adapters.ArrayWheelAdapter;
import kankan.wheel.widget.adapters.NumericWheelAdapter;

public class SetAddressAndTimeActivity extends BaseHttpActivity implements View.OnClickListener, OnWheelChangedListener {

	public final static String EXTRA_LOCATION = "location";

	public final static String EXTRA_TIMESTRING = "timestring";
	public final static String EXTRA_TIMESTAMP = "timestamp";
	public static final String EXTRA_TYPE = MyApplication.packageName + ".type";
	public final static int TYPE_ADD = 1;
	public final static int TYPE_EDIT = 2;
	public final static String EMPTY_DATE = "empty";
	public static final String EN_TIMES_CACHE = "en-times.json";
	public static final String CN_TIMES_CACHE = "cn-times.json";

	public static final String KEY_DAY_INDEX = "dayIndex";
	public static final String KEY_MONTH_INDEX = "monthIndex";
	public static final String KEY_YEAR_INDEX = "yearIndex";

	TextView timeTextView;
	EditText locationEditText;
	WheelView yearWheelView, monthWheelView, dayWheelView;
	/**
	 * Wheel start positions. Month and year are 0-based item indices; day is a 1-based day of
	 * month. handleTimes overwrites all three before any wheel is built.
	 */
	int initYearIndex = 0, initMonthIndex = 0, initDayIndex = 1;

	String selectedDate;
	/**
	 * Milliseconds of the chosen date: the year entry's "time" plus whole days into the year,
	 * without the time of day.
	 */
	long selectedTime;
	String selectedTimeString;
	/**
	 * Parsed year entries from the JSON "list". Each entry's "str" is its label, "time" its
	 * timestamp and "default" marks the preselected year.
	 */
	Object[] allTimes;

	@Override
	protected int getLayoutRes() {
		return R.layout.activity_set_address_and_time;
	}

	@Override
	protected void onInitView() {
		final FullScreenVideoView videoView = (FullScreenVideoView) findViewById(R.id.videoView);
		videoView.setVideoURI(Uri.parse("android.resource://" + getPackageName()
				+ "/" + R.raw.set_address_background_video));
		videoView.keepRatio(false);
		// Returning true marks the error as handled, so MediaPlayer shows no error dialog and the
		// failure is only logged.
		videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {

			@Override
			public boolean onError(MediaPlayer mp, int what, int extra) {
				Log.d("camera", "what:" + what + "extra:" + extra);
				return true;
			}
		});
		videoView.start();
		// The video is reloaded and restarted on each completion, so the background plays in a
		// loop.
		videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

			@Override
			public void onCompletion(MediaPlayer mp) {
				videoView.setVideoURI(Uri.parse("android.resource://"
						+ getPackageName() + "/"
						+ R.raw.set_address_background_video));
				videoView.start();
			}
		});
		findViewById(R.id.complete_btn).setOnClickListener(this);
		timeTextView = (TextView) findViewById(R.id.time_tv);
		timeTextView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				findViewById(R.id.time_layout).setVisibility(View.VISIBLE);
				hideSoftInput();
			}
		});
		locationEditText = (EditText) findViewById(R.id.address_et);
		locationEditText
				.setText(getIntent().getStringExtra(EXTRA_LOCATION) == null ? ""
						: getIntent().getStringExtra(EXTRA_LOCATION));
		// An empty intent extra falls back to the location saved under "video_location" by the
		// last successful onClick.
		if (TextUtils.isEmpty(locationEditText.getText())) {
			locationEditText
					.setText(UserAccount.getSharedPreferences().getString(
							"video_location", ""));
		}

		// The XML order of the three wheels is fixed, so the locale decides which wheel holds
		// which field. English shows month, day, year from wheelView0 to wheelView2; otherwise it
		// is year, month, day.
		if (LocaleUtils.getInstance().isEnglish()) {
			yearWheelView = (WheelView) findViewById(R.id.wheelView2);
			monthWheelView = (WheelView) findViewById(R.id.wheelView0);
			dayWheelView = (WheelView) findViewById(R.id.wheelView1);
		} else {
			yearWheelView = (WheelView) findViewById(R.id.wheelView0);
			monthWheelView = (WheelView) findViewById(R.id.wheelView1);
			dayWheelView = (WheelView) findViewById(R.id.wheelView2);
		}
		yearWheelView.addChangingListener(this);
		monthWheelView.addChangingListener(this);
		dayWheelView.addChangingListener(this);
		resizeWheelViews();
		// The wheels get no adapters here. Adapters are only attached in setupTimes after the file
		// has been read and parsed.
		new LoadLocalTimes().execute(LocaleUtils.getInstance().isEnglish() ? EN_TIMES_CACHE : CN_TIMES_CACHE);
	}
	
	void hideSoftInput(){
		// Uses the location field's window token, so the keyboard it opened closes when the date
		// picker appears.
		InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		if (imm.isActive()) {
			imm.hideSoftInputFromWindow(locationEditText.getWindowToken(), 0); 
		}
	}

	/**
	 * Expects a JSON object with a "list" array and a "default" object. Only "month" and
	 * "dayOfMonth" are read from "default"; the year comes from the list entries' own flag.
	 */
	void handleTimes(Object js) {
		Object timesArray = JsonUtils.getObject(js, "list");
		int originLength = JsonUtils.length(timesArray);
		allTimes = new Object[originLength];
		Object defaultObj = JsonUtils.getObject(js, "default");
		initMonthIndex = UserAccount.getSharedPreferences().getInt(
				KEY_MONTH_INDEX, -1);
		// -1 means "never saved", so a saved January (0) stays and only then the JSON default is
		// taken.
		if (initMonthIndex == -1) {
			initMonthIndex = JsonUtils.getInteger(defaultObj, "month", 0);
		}
		initDayIndex = UserAccount.getSharedPreferences().getInt(KEY_DAY_INDEX,
				0);
		// The same applies here: a saved day is at least 1, so 0 falls back to the JSON "dayOfMonth".
		if (initDayIndex == 0) {
			initDayIndex = JsonUtils.getInteger(defaultObj, "dayOfMonth", 1);
		}
		initYearIndex = UserAccount.getSharedPreferences().getInt(
				KEY_YEAR_INDEX, -1);
		for (int i = 0; i < originLength; i++) {
			allTimes[i] = JsonUtils.getObject(timesArray, i);
			// Only the first entry flagged default=1 is taken, and only when no year index was
			// saved.
			if (initYearIndex == -1
					&& JsonUtils.getInteger(allTimes[i], "default", 0) == 1) {
				initYearIndex = i;
			}
		}
	}

	void resizeWheelViews() {
		// The casts require each wheel's parent to be a LinearLayout. The year wheel gets double
		// width because its labels are longer.
		LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) yearWheelView
				.getLayoutParams();
		layoutParams.width = DensityUtils.dp2px(200);
		yearWheelView.setLayoutParams(layoutParams);

		layoutParams = (LinearLayout.LayoutParams) monthWheelView.getLayoutParams();
		layoutParams.width = DensityUtils.dp2px(100);
		monthWheelView.setLayoutParams(layoutParams);

		layoutParams = (LinearLayout.LayoutParams) dayWheelView.getLayoutParams();
		layoutParams.width = DensityUtils.dp2px(100);
		dayWheelView.setLayoutParams(layoutParams);
	}

	/**
	 * Builds the year wheel labels in allTimes order, so a wheel item index is also an index into
	 * allTimes. A missing "str" gives an empty label.
	 */
	String[] retrieveYears() {
		String[] years = new String[allTimes.length];
		for (int i = 0; i < years.length; i++) {
			years[i] = JsonUtils.getString(allTimes[i], "str", "");
		}
		return years;
	}

	void setupTimes() {
		ArrayWheelAdapter<String> yearAdapter = new ArrayWheelAdapter<String>(
				this, retrieveYears());
		yearAdapter.setTextSize(16);
		yearWheelView.setViewAdapter(yearAdapter);
		// If no saved index and no entry flagged default, initYearIndex is still -1 when this is
		// passed to the wheel.
		yearWheelView.setCurrentItem(initYearIndex);
		setupMonth();
		// The year's timestamp is only used for the leap-year check. The month is passed 1-based
		// because initMonthIndex is a 0-based wheel item.
		setupDay(JsonUtils.getLong(allTimes[yearWheelView.getCurrentItem()], "time", 0),
				initMonthIndex + 1);
		if (!TextUtils
				.isEmpty(getIntent().getStringExtra(EXTRA_TIMESTRING))) {
			// EMPTY_DATE in the extra means "no date yet": the hint is shown and
			// selectedTimeString stays empty, so paramsValid refuses until a wheel is moved.
			if(EMPTY_DATE.equals(getIntent().getStringExtra(EXTRA_TIMESTRING))){
				timeTextView.setTextColor(getResources().getColor(R.color.common_hint));
				timeTextView.setText(R.string.input_time_to_time_travel_to);
				selectedTimeString = "";
			}else{
				timeTextView.setTextColor(getResources().getColor(R.color.common_dark_gray));
				timeTextView.setText(getIntent().getStringExtra(EXTRA_TIMESTRING));
				selectedTimeString = timeTextView.getText().toString();
			}
			
		}
		// -1 is the "absent" default. When the extra is missing, selectedTime keeps whatever value
		// it has.
		if (getIntent().getLongExtra(EXTRA_TIMESTAMP, -1) != -1) {
			selectedTime = getIntent().getLongExtra(EXTRA_TIMESTAMP, -1);
		}

	}

	void setupMonth() {
		// Months come from LocaleUtils, and the cyclic wheel lets the user scroll from the last
		// month straight back to the first.
		ArrayWheelAdapter<String> monthAdapter = new ArrayWheelAdapter<String>(
				this, LocaleUtils.getInstance().getMonths());
		monthAdapter.setTextSize(16);
		monthWheelView.setViewAdapter(monthAdapter);
		monthWheelView.setCurrentItem(initMonthIndex);
		monthWheelView.setCyclic(true);
	}

	/**
	 * The month is 1-based. A month of 0 or less is taken from the timestamp's own "MM" field
	 * instead.
	 */
	void setupDay(long timestamp, int month) {
		int[] daysOfMonth = TimeUtils.DAYS_OF_MONTH;
		// The leap-year check uses the year entry's timestamp, so switching to a leap year gives
		// February its 29th day.
		if (TimeUtils.isLeapYear(timestamp)) {
			daysOfMonth = TimeUtils.DAYS_OF_LEAP_YEAR_MONTH;
		}
		if (month <= 0) {
			month = Integer.valueOf(TimeUtils.timestampToDateString(timestamp,
					"MM"));
		}
		// Days run from 1 to the month's length. For example, a month of 30 days with initDayIndex
		// 31 selects item min(31, 30) - 1 = 29, the 30th.
		NumericWheelAdapter dayAdapter = new NumericWheelAdapter(this, 1,
				daysOfMonth[month - 1]);
		dayAdapter.setTextSize(16);
		dayWheelView.setViewAdapter(dayAdapter);
		// initDayIndex is 1-based, matching the +1 applied when it is saved in onClick. A day past
		// the month's end becomes its last day.
		dayWheelView.setCurrentItem(Math.min(initDayIndex, daysOfMonth[month - 1]) - 1);
		dayWheelView.setCyclic(true);
	}

	/**
	 * Checks run in order, and only the first failure shows its toast: date chosen, location
	 * present, then location weight within location_character_limit.
	 */
	boolean paramsValid() {
		if (TextUtils.isEmpty(selectedTimeString)) {
			CustomToast.showToast(R.string.input_time_to_time_travel_to, false,
					false);
		} else if (TextUtils.isEmpty(locationEditText.getText())) {
			CustomToast.showToast(R.string.input_where_to_time_travel_to, false,
					false);
		} else if (countLocationCharacter() > getResources().getInteger(
				R.integer.location_character_limit)) {
			CustomToast.showToast(R.string.word_limit_tips, false, false);
		} else {
			return true;
		}
		return false;
	}

	/**
	 * Weighs the location text: each char below 0xFF counts 1 and any other counts 2. "Paris" plus
	 * two CJK characters gives 5 + 4 = 9.
	 */
	int countLocationCharacter() {
		int count = 0;
		if (TextUtils.isEmpty(locationEditText.getText()))
			return count;
		String txt = locationEditText.getText().toString();
		for (int i = 0; i < txt.length(); i++) {
			if (txt.charAt(i) < 0xFF) {
				count++;
			} else {
				count += 2;
			}
		}
		return count;
	}

	@Override
	public void onClick(View v) {
		if (paramsValid()) {
			Intent intent = new Intent();
			intent.putExtra(CameraCaptureActivity.EXTRA_LOCATION,
					locationEditText.getText().toString());
			// The day is stored 1-based so that a stored 0 can mean "never saved" in handleTimes.
			// Month and year are stored as raw wheel indices.
			UserAccount
					.getSharedPreferences()
					.edit()
					.putString("video_location",
							locationEditText.getText().toString())
					.putInt(KEY_YEAR_INDEX, yearWheelView.getCurrentItem())
					.putInt(KEY_MONTH_INDEX, monthWheelView.getCurrentItem())
					.putInt(KEY_DAY_INDEX, dayWheelView.getCurrentItem() + 1)
					.commit();

			// The current clock time is added to the chosen date. For example, at 13:05:30 that
			// adds 47,130,000 ms.
			intent.putExtra(CameraCaptureActivity.EXTRA_TIME, selectedTime
					+ millisSinceDayBegin());
			intent.putExtra(CameraCaptureActivity.EXTRA_DATE,
					selectedTimeString);
			// A missing type counts as TYPE_ADD, so the intent goes back to the caller as a
			// result. TYPE_EDIT instead opens CameraCaptureActivity with the same extras; this
			// screen closes in both cases.
			if (getIntent().getIntExtra(EXTRA_TYPE, TYPE_ADD) == TYPE_ADD) {
				setResult(RESULT_OK, intent);
			} else {
				// TYPE_EDIT
				intent.setClass(SetAddressAndTimeActivity.this,
						CameraCaptureActivity.class);
				startActivity(intent);
			}
			finish();
		}
	}

	/**
	 * Built only from hour, minute and second fields, so milliseconds are dropped. The result is 0
	 * through 86,399,000.
	 */
	long millisSinceDayBegin() {
		Calendar calendar = Calendar.getInstance();
		long time = calendar.get(Calendar.HOUR_OF_DAY) * 3600;
		time += calendar.get(Calendar.MINUTE) * 60;
		time += calendar.get(Calendar.SECOND);
		time *= 1000;
		return time;
	}

	/**
	 * Picks the leap or common day table from the year entry's timestamp; month and day are both
	 * 1-based.
	 */
	long millisSinceYearBegin(long yearInMillis, int month, int day) {
		if (TimeUtils.isLeapYear(yearInMillis)) {
			return millisSinceLeapYearBegin(month, day);
		} else {
			return millisSinceYearBegin(month, day);
		}
	}

	/**
	 * Turns days before the month, plus day - 1, into milliseconds. If the table entry for the
	 * month is d, then day 5 gives (d + 4) * 86,400,000.
	 */
	long millisSinceYearBegin(int month, int day) {
		return (TimeUtils.DAYS_SINCE_YEAR_BEGEN[month - 1] + day - 1) * 3600L
				* 24L * 1000L;
	}

	long millisSinceLeapYearBegin(int month, int day) {
		// from March on, a leap year has one extra day (Feb 29) behind it
		return month >= 2 + 1 ? millisSinceYearBegin(month, day + 1)
				: millisSinceYearBegin(month, day);
	}

	/**
	 * Reads the year, month and day wheels together, so it must run after every change, including
	 * the rebuild done in onChanged.
	 */
	void updateTimeText() {
		selectedTime = JsonUtils.getLong(
				allTimes[yearWheelView.getCurrentItem()], "time", 0);
		selectedTime += millisSinceYearBegin(selectedTime,
				monthWheelView.getCurrentItem() + 1,
				dayWheelView.getCurrentItem() + 1);
		selectedTimeString = JsonUtils.getString(
				allTimes[yearWheelView.getCurrentItem()], "str", "");
		if (LocaleUtils.getInstance().isEnglish()) {
			// English labels read "month day year-label". Otherwise the year label comes first,
			// followed by the month, the day and a suffix character.
			selectedDate = LocaleUtils.MONTHS_EN[monthWheelView
					.getCurrentItem()]
					+ " " + (dayWheelView.getCurrentItem() + 1);
			selectedTimeString = selectedDate + " " + selectedTimeString;
		} else {
			selectedDate = LocaleUtils.MONTHS_ZH[monthWheelView
					.getCurrentItem()] + (dayWheelView.getCurrentItem() + 1)
					+ "日";
			selectedTimeString += selectedDate;
		}

		timeTextView.setTextColor(getResources().getColor(
				R.color.common_dark_gray));
		timeTextView.setText(selectedTimeString);
	}

	@Override
	public void onChanged(WheelView wheel, int oldValue, int newValue) {
		// The number of days depends on the month and the leap year, so the day wheel is rebuilt
		// only when one of those two changes. Rebuilding keeps the chosen day, held in initDayIndex.
		if (wheel == dayWheelView) {
			initDayIndex = newValue + 1;
		}
		if (wheel == monthWheelView || wheel == yearWheelView) {
			setupDay(JsonUtils.getLong(
					allTimes[yearWheelView.getCurrentItem()], "time", 0),
					monthWheelView.getCurrentItem() + 1);
		}
		updateTimeText();
	}

	/**
	 * doInBackground reads and parses the cache file off the UI thread. onPostExecute runs
	 * handleTimes before setupTimes, because setupTimes reads allTimes and the start indices that
	 * handleTimes sets.
	 */
	class LoadLocalTimes extends AsyncTask<String, Void, Object> {

		@Override
		protected Object doInBackground(String... params) {
			Log.d("camera", "load local times:" + params[0]);
			return JsonUtils.Parse(MyApplication.instance.fileManager
					.readStringFromFile(params[0]));
		}

		@Override
		protected void onPostExecute(Object result) {
			handleTimes(result);
			setupTimes();
		}
	}

	class CropTask extends AsyncTask<Void, Integer, Void> {

		@Override
		protected Void doInBackground(Void... params) {
			FFmpeg fFmpeg = FFmpeg.getInstance(SetAddressAndTimeActivity.this);
			final long startTime = System.currentTimeMillis();
			String rootPath = MyApplication.TMP_DIR.getAbsolutePath() + "/";
			try {
				fFmpeg.execute(
						("-f lavfi -i color=c=white:s=1024x1024 -i "
								+ rootPath
								+ "combine-output.mp4 -filter_complex [0:v][1:v]overlay=shortest=1:x=0:y=0,format=yuv420p[out] -map [out] "
								+ rootPath + "crop.mp4").split(" "),
						new FFmpegExecuteResponseHandler() {

							@Override
							public void onStart() {
								Log.d("camera", "onStart");
							}

							@Override
							public void onSuccess(String message) {
								Log.d("camera", "onSuccess:" + message);
							}

							@Override
							public void onProgress(String message) {
								Log.d("camera", "onProgress:" + message);
							}

							@Override
							public void onFinish() {
								Log.d("camera",
										"onFinish:"
												+ (System.currentTimeMillis() - startTime));
							}

							@Override
							public void onFailure(String message) {
								Log.d("camera", "onFailure:" + message);
							}
						});
			} catch (FFmpegCommandAlreadyRunningException e) {
				e.printStackTrace();
			}
			return null;
		}

	}
}
