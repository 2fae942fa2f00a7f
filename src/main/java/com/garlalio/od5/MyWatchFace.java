/*
 * Runs a canvas watch face that layers full-size bitmaps and hand-drawn TextViews, and shows only
 * the time in ambient mode. The Engine loads saved choices and source bitmaps in onCreate, then
 * rescales every bitmap and view to the surface in onSurfaceChanged. After that, onDraw paints
 * each frame. A handler redraws once per second while the face is visible and interactive, and the
 * framework's onTimeTick redraws in ambient. The battery and step complications, the heart rate
 * listener and taps all update shared fields that the next onDraw reads. Taps also cycle the
 * background and step goal and toggle hands, hour format and a guide overlay, and
 * SharedPreferences persists these choices.
 */
package com.garlalio.od5;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.wearable.complications.ComplicationData;
import android.support.wearable.complications.SystemProviders;
import android.support.wearable.watchface.CanvasWatchFaceService;
import android.support.wearable.watchface.WatchFaceService;
import android.support.wearable.watchface.WatchFaceStyle;
import android.util.TypedValue;
import android.view.SurfaceHolder;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.res.ResourcesCompat;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

/**
 * Watch face with bitmap hands, an optional digital time display and step, battery and heart rate
 * indicators. In ambient mode only the time is drawn.
 */
public class MyWatchFace extends CanvasWatchFaceService {

    /*
     * Update rate in milliseconds for interactive mode. We update once a second since seconds are
     * displayed in interactive mode.
     */
    private static final long INTERACTIVE_UPDATE_RATE_MS = TimeUnit.SECONDS.toMillis(1);

    /**
     * Handler message id for updating the time periodically in interactive mode.
     */
    private static final int MSG_UPDATE_TIME = 0;

    /**
     * Returns a new Engine; the framework then drives all drawing, tapping, sensor and
     * complication callbacks through that object.
     */
    @Override
    public Engine onCreateEngine() {
        return new Engine();
    }

    /**
     * Forwards handler messages to the engine but holds it only through a WeakReference, so a
     * queued tick does not keep a discarded engine reachable; once the engine has been collected,
     * incoming messages are ignored.
     */
    private static class EngineHandler extends Handler {
        private final WeakReference<Engine> mWeakReference;

        public EngineHandler(Engine reference) {
            mWeakReference = new WeakReference<Engine>(reference);
        }

        @Override
        public void handleMessage(Message msg) {
            Engine engine = mWeakReference.get();
            if (engine != null) {
                // Only MSG_UPDATE_TIME does anything; any other message code falls through the
                // switch with no effect.
                switch (msg.what) {
                    case MSG_UPDATE_TIME:
                        engine.handleUpdateTimeMessage();
                        break;
                }
            }
        }
    }

    /**
     * Holds all drawing state: the decoded bitmaps, two RelativeLayouts of TextViews that are
     * measured and drawn onto the face canvas by hand, the persisted user choices and the latest
     * battery, step and heart rate values. It also acts as the heart rate SensorEventListener.
     */
    private class Engine extends CanvasWatchFaceService.Engine implements SensorEventListener {
        private static final float HOUR_STROKE_WIDTH = 5f;
        private static final float MINUTE_STROKE_WIDTH = 3f;
        private static final float SECOND_TICK_STROKE_WIDTH = 2f;

        private static final float CENTER_GAP_AND_CIRCLE_RADIUS = 4f;
        private static final int SHADOW_RADIUS = 6;
        /**
         * Stores the background index, step goal and the hands and 24-hour toggles; editor is
         * fetched again before each write and committed straight away.
         */
        SharedPreferences sharedPref;
        SharedPreferences.Editor editor;

        //SENSOR
        SensorManager mSensorManager;
        /**
         * Filled once in initializeSensors; used as the target of every register and unregister
         * call.
         */
        Sensor mHeartRateSensor;
        /**
         * Guards both registerBodySensors and unregisterBodySensors; set true whenever the sensor
         * lookup finishes without throwing.
         */
        boolean isHeartRateSensorAvailable = false;
        /**
         * Kept at 0 or 1: 1 after registerBodySensors has registered the listener, 0 after
         * unregisterBodySensors, so registering on every interactive frame adds the listener only
         * once.
         */
        int hrRegistrationCounter = 0;


        /**
         * Handler to update the time once a second in interactive mode.
         */
        private final Handler mUpdateTimeHandler = new EngineHandler(this);

        /**
         * Receiver to listen to time zone changes.
         */
        private final BroadcastReceiver mTimeZoneReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Re-reads the default zone so the next draw, triggered by invalidate, shows local
                // time in the new zone.
                mCalendar.setTimeZone(TimeZone.getDefault());
                invalidate();
            }
        };

        //BITMAP
        private Bitmap backgroundBitmap;
        /**
         * Overlay layers drawn at (0,0) over the background on each interactive frame; decoded at
         * source size and replaced by surface-sized copies in onSurfaceChanged, so they must stay
         * the same size as the background to line up.
         */
        private Bitmap linesBitmap;
        private Bitmap circlesBitmap;
        private Bitmap outerCircleIconBitmap;
        private Bitmap indexBitmap;
        /**
         * These four indicator bitmaps are swapped at run time by the sensor, complication and
         * step methods, each decoding a fresh image and scaling it again.
         */
        private Bitmap stepPerBitmap;
        private Bitmap batteryBitmap;
        private Bitmap heartRateBitmap;
        private Bitmap centralDotBitmap;
        private Bitmap stepGoalBitmap;
        private Bitmap guideBitmap;
        /**
         * The hand bitmaps are drawn with only a rotation about the face center and no
         * translation, so each is laid out in full-face coordinates with its pivot at the center.
         */
        private Bitmap secondBitmap;
        private Bitmap hourBitmap;
        private Bitmap minuteBitmap;

        private Paint mBackgroundPaint;

        //WATCH FACE
        private Paint mSecondPaint;
        private Paint mHourPaint;
        private Paint mMinutePaint;
        private Paint mTickAndCirclePaint;

        /**
         * Set to the current time at the start of each onDraw; hands, digital time and date all
         * read from it.
         */
        private Calendar mCalendar;
        private float mSecondHandLength;
        private float sMinuteHandLength;
        private float sHourHandLength;
        /**
         * Ratio of surface width to the unscaled background width, applied to bitmaps, layout
         * params and text sizes. Example: a 390 px surface with a 320 px background gives 1.21875.
         */
        private float scaleFactor;

        /**
         * Both read from framework properties in onPropertiesChanged; they select the first
         * ambient branch in onDraw and decide whether onSurfaceChanged builds the grayscale
         * background.
         */
        private boolean mLowBitAmbient;
        private boolean mBurnInProtection;
        /**
         * Updated in onAmbientModeChanged; picks the onDraw branch and stops the one-second timer
         * through shouldTimerBeRunning.
         */
        private boolean mAmbient;


        /**
         * True only between registerReceiver and unregisterReceiver, which lets both be called
         * repeatedly without double registration or unregistering a receiver that was never
         * registered.
         */
        private boolean mRegisteredTimeZoneReceiver = false;

        //CounterArrayImages
        private int counterBackImages = 0;
        /**
         * Step goal in thousands of steps: 6 means 6000. Taps move it through 2, 4, 6, 8, 10 and
         * 12, then wrap back to 2.
         */
        private int counterStepGoal = 6;
        /**
         * Each array maps an index to a drawable; the battery and step arrays go from 0% to 100%
         * in 10% steps at indexes 0 to 10.
         */
        private int[] arrayBackImages;
        private int[] arrayStepPerImages;
        private int[] arrayBatteryImages;
        private int[] arrayHeartRateImages;
        private int[] arrayStepGoalImages;

        //COLOR
        private int mWatchHandColor;
        private int mWatchHandHighlightColor;
        private int mWatchHandShadowColor;

        //Graphics Values
        private float mCenterX;
        private float mCenterY;
        private Bitmap mBackgroundBitmap;
        private Bitmap mGrayBackgroundBitmap;

        // Complication Data
        int stepCount = 0;
        /**
         * Percent of the step goal reached, capped at 100 by updateStepPercentage;
         * loadStepIndicator uses it to choose the ring image.
         */
        int stepPercentage = 0;
        /**
         * Ids passed to setDefaultSystemComplicationProvider and compared in
         * onComplicationDataUpdate to tell the battery text from the step text.
         */
        private static final int COMPLICATION_ID_BATTERY = 0;
        private static final int COMPLICATION_ID_STEP_COUNT = 1;
        private final int[] COMPLICATION_IDS = {COMPLICATION_ID_BATTERY, COMPLICATION_ID_STEP_COUNT};

        //Digital View
        private TextView textViewStepPercentage;
        private TextView textViewStepCount;
        private TextView textViewStepGoal;
        private TextView textViewBattery;
        private TextView textViewHeartRate;
        private TextView textViewDate;
        private String dateString;
        private TextView textViewShortcutWatchHands;
        private TextView textViewHour;
        private TextView textViewAMPMMarker;
        private TextView textViewMinute;
        private TextView textViewSecond;
        private TextView textViewShortcutGuide;
        private TextView textViewWatchFaceModel;
        private TextView textViewAmbientHour;
        private TextView textViewAmbientMinute;
        private TextView textViewShortcutHourFormat;
        private TextView textViewShortcutStepGoal;
        /**
         * Interactive-mode views; the layout is not added to a window here, so
         * drawInformationLayout measures, lays it out and draws it onto the canvas itself.
         */
        private RelativeLayout informationLayout;
        /**
         * Holds just the ambient hour and minute views, drawn by drawAmbientInformationLayout.
         */
        private RelativeLayout ambientInformationLayout;
        /**
         * Rebuilt from the current time on each interactive frame by slideTextViewDate.
         */
        private Date_Manager date_manager;
        private Typeface fontDigital;

        //Digital Text TAGs
        private static final String TAG_STEP_PERCENTAGE = "TAG_STEP_PERCENTAGE";
        private static final String TAG_HEART_RATE = "TAG_HEART_RATE";
        private static final String TAG_HOUR = "TAG_HOUR";
        private static final String TAG_AMPM_MARKER = "TAG_AMPM_MARKER";
        private static final String TAG_MINUTE = "TAG_MINUTE";
        private static final String TAG_MINUTE_AMBIENT = "TAG_MINUTE_AMBIENT";
        private static final String TAG_HOUR_AMBIENT = "TAG_HOUR_AMBIENT";
        private static final String TAG_MODEL_NAME = "TAG_MODEL_NAME";
        private static final String TAG_SECOND = "TAG_SECOND";

        /**
         * onTapCommand compares view tags with these four shortcut tags to decide what a tap does;
         * a hit on a view with any other tag changes the background instead.
         */
        private static final String TAG_SHORTCUT_HOUR_FORMAT = "TAG_SHORTCUT_HOUR_FORMAT";
        private static final String TAG_SHORTCUT_HANDS = "TAG_SHORTCUT_HANDS";
        private static final String TAG_SHORTCUT_STEP_GOAL = "TAG_SHORTCUT_STEP_GOAL";
        private static final String TAG_SHORTCUT_GUIDE = "TAG_SHORTCUT_GUIDE";
        private static final String TAG_STEP_GOAL = "TAG_STEP_GOAL";
        private static final String TAG_DATE = "TAG_DATE";
        private static final String TAG_BATTERY = "TAG_BATTERY";

        //Shared Preferences
        private static final String INDEX_BACKGROUND = "INDEX_BACKGROUND";
        /**
         * Keys for the four persisted preferences; loadSharedPreferences reads them and the tap
         * handlers write them.
         */
        private static final String INDEX_STEP_GOAL = "INDEX_STEP_GOAL";
        private static final String MARKER_ANALOG_ARMS = "MARKER_ANALOG_ARMS";
        private static final String MARKER_24HOUR_MODE = "MARKER_24HOUR_MODE";

        //Other
        private int incrementStepGoal = 2;

        /**
         * With incrementStepGoal (2), the goal steps 2, 4, ... up to this value, and a tap at
         * exactly this value wraps the goal back to the increment.
         */
        private int maxValueStepGoal = 12;
        /**
         * Date view width minus the measured width of the date text, in px; a negative value means
         * the text overflows and must be scrolled.
         */
        private float differenceBtwViewAndText;
        /**
         * Overflow saved at the start of a scroll pass; the pass ends once the scroll offset
         * reaches its absolute value.
         */
        private float differenceBtwViewAndTextCounter;

        //Boolean Managers
        private boolean isWatchHandsVisible = true;
        /**
         * True: analog hands are drawn and the digital time fields are blanked. False: no hands,
         * and the digital hour, minute, second and AM/PM are shown.
         */
        private boolean isHourin24Mode = true;
        /**
         * While true the guide bitmap is drawn on top, and the next tap only hides it.
         */
        private boolean isWatchGuideVisible = false;
        private boolean isWeatherDefinitionMarqueeStart = true;
        /**
         * True from the start of a date scroll pass until the offset passes the overflow; it is
         * also cleared whenever the text fits again.
         */
        private boolean isDifferenceBtwViewAndTextExhausted = false;
        /**
         * Current horizontal scroll of the date view in px during a pass, advanced by 6 on each
         * interactive frame.
         */
        private int scrollCounter = 0;

        /**
         * Setup order matters: the font must exist before the text views use it; preferences load
         * before initializeBackground, which picks the first background by the saved index; and
         * before initializeTextViews, which writes the saved step goal. The layouts must exist
         * before views are added to them.
         */
        @Override
        public void onCreate(SurfaceHolder holder) {
            super.onCreate(holder);

            //Watch Face Style
            setWatchFaceStyle(new WatchFaceStyle.Builder(MyWatchFace.this)
                    .setAcceptsTapEvents(true)
                    .build());


            //Calendar mCalendar
            mCalendar = Calendar.getInstance();

            //Font

            fontDigital = ResourcesCompat.getFont(getApplicationContext(), R.font.medium);

            //Shared Preference
            Context context = getApplicationContext();
            // Private preferences file named by the app_id string resource.
            sharedPref = context.getSharedPreferences(
                    getString(R.string.app_id), Context.MODE_PRIVATE);

            // Starts the permission activity but does not wait for it; BODY_SENSORS is checked
            // again on every register and unregister call, so heart rate readings begin on the
            // first interactive frame after it is granted.
            requestPermissions(Manifest.permission.BODY_SENSORS + ";");
            initializeSensors();

            // Preferences are read before any bitmap or view is built, because those steps read
            // counterBackImages and counterStepGoal.
            loadSharedPreferences();
            initializeBackground();
            initializeWatchHands();
            initializeComplications();
            initializeLayout();
            initializeTextViews();
            initializeAmbientTextViews();

        }

        /**
         * Passes the permission list as one semicolon-terminated string under KEY_PERMISSIONS.
         * FLAG_ACTIVITY_NEW_TASK is needed because the activity is started from a service context
         * rather than an activity.
         */
        private void requestPermissions(String permissions) {
            Intent requestPermissionIntent = new Intent(getBaseContext(), RequestPermissionActivity.class);
            requestPermissionIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            requestPermissionIntent.putExtra("KEY_PERMISSIONS", permissions);
            startActivity(requestPermissionIntent);
        }

        /**
         * Sets isHeartRateSensorAvailable to true whenever the service and sensor lookups finish
         * without throwing, and to false if either throws.
         */
        private void initializeSensors() {
            try {
                mSensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
                mHeartRateSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_HEART_RATE);
                isHeartRateSensorAvailable = true;
            } catch (Exception e) {
                isHeartRateSensorAvailable = false;
            }
        }

        private void loadSharedPreferences() {
            // Defaults: background 0, step goal 6 (6000 steps), hands shown, 24-hour mode. The
            // stored background index is used directly on the 16-entry arrayBackImages, and
            // changeBackgroundImages only ever saves 0 to 15.
            counterBackImages = sharedPref.getInt(INDEX_BACKGROUND, 0);
            counterStepGoal = sharedPref.getInt(INDEX_STEP_GOAL, 6);
            isWatchHandsVisible = sharedPref.getBoolean(MARKER_ANALOG_ARMS, true);
            isHourin24Mode = sharedPref.getBoolean(MARKER_24HOUR_MODE, true);
        }

        private void initializeBackground() {
            arrayBackImages = new int[]{R.drawable.back_0,
                    R.drawable.back_1,
                    R.drawable.back_2,
                    R.drawable.back_3,
                    R.drawable.back_4,
                    R.drawable.back_5,
                    R.drawable.back_6,
                    R.drawable.back_7,
                    R.drawable.back_8,
                    R.drawable.back_9,
                    R.drawable.back_10,
                    R.drawable.back_11,
                    R.drawable.back_12,
                    R.drawable.back_13,
                    R.drawable.back_14,
                    R.drawable.back_15};


            mBackgroundPaint = new Paint();
            // The first background comes from the saved index, so the face reopens with the last
            // chosen background.
            backgroundBitmap = BitmapFactory.decodeResource(getResources(), arrayBackImages[counterBackImages]);
            linesBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.lines);
            circlesBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.circles);
            outerCircleIconBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.outer_circle_icon);
            indexBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.index);

            arrayStepPerImages = new int[]{R.drawable.step_0,
                    R.drawable.step_10,
                    R.drawable.step_20,
                    R.drawable.step_30,
                    R.drawable.step_40,
                    R.drawable.step_50,
                    R.drawable.step_60,
                    R.drawable.step_70,
                    R.drawable.step_80,
                    R.drawable.step_90,
                    R.drawable.step_100};
            // Indicators start on fixed images (step ring full, battery full, lowest heart band,
            // 2K goal) until the first data arrives or the first interactive frame replaces them.
            stepPerBitmap = BitmapFactory.decodeResource(getResources(), arrayStepPerImages[arrayStepPerImages.length - 1]);

            arrayBatteryImages = new int[]{R.drawable.battery_0,
                    R.drawable.battery_10,
                    R.drawable.battery_20,
                    R.drawable.battery_30,
                    R.drawable.battery_40,
                    R.drawable.battery_50,
                    R.drawable.battery_60,
                    R.drawable.battery_70,
                    R.drawable.battery_80,
                    R.drawable.battery_90,
                    R.drawable.battery_100};
            batteryBitmap = BitmapFactory.decodeResource(getResources(), arrayBatteryImages[arrayBatteryImages.length - 1]);

            arrayHeartRateImages = new int[]{R.drawable.heart_rate_0,
                    R.drawable.heart_rate_1,
                    R.drawable.heart_rate_2};
            heartRateBitmap = BitmapFactory.decodeResource(getResources(), arrayHeartRateImages[0]);

            arrayStepGoalImages = new int[]{R.drawable.step_goal_2k,
                    R.drawable.step_goal_4k,
                    R.drawable.step_goal_6k,
                    R.drawable.step_goal_8k,
                    R.drawable.step_goal_10k,
                    R.drawable.step_goal_12k};
            // Replaced on each interactive frame by loadStepGoalIndicator, which decodes the image
            // matching counterStepGoal.
            stepGoalBitmap = BitmapFactory.decodeResource(getResources(), arrayStepGoalImages[0]);

            centralDotBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.central_dot);
            guideBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.guide);

        }

        /**
         * Source-size hands; onSurfaceChanged replaces them with scaled copies before the first
         * draw that uses them.
         */
        private void initializeWatchHands() {
            hourBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.hand_hour);
            minuteBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.hand_minute);
            secondBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.hand_second);
        }

        /**
         * Both complications ask for short text: battery text is parsed as a number followed by
         * one character, and step text as a plain integer, in onComplicationDataUpdate.
         */
        private void initializeComplications() {
            setDefaultSystemComplicationProvider(COMPLICATION_ID_BATTERY,
                    SystemProviders.WATCH_BATTERY,
                    ComplicationData.TYPE_SHORT_TEXT);

            setDefaultSystemComplicationProvider(COMPLICATION_ID_STEP_COUNT,
                    SystemProviders.STEP_COUNT,
                    ComplicationData.TYPE_SHORT_TEXT);

            // Only complication ids listed here receive onComplicationDataUpdate callbacks.
            setActiveComplications(COMPLICATION_IDS);
        }

        private void initializeLayout() {
            // Views are built with the application context because no activity exists inside the
            // watch face service.
            informationLayout = new RelativeLayout(getApplicationContext());
            ambientInformationLayout = new RelativeLayout(getApplicationContext());
        }

        /**
         * Sizes, margins and text sizes here are unscaled px that generateScaledViews later
         * multiplies by scaleFactor. Each view's id equals its child index (0 to 14), and
         * generateScaledViews depends on this match.
         */
        private void initializeTextViews() {

            textViewStepPercentage = new TextView(getApplicationContext());
            // The id matches the addView index below; both must change together or
            // generateScaledViews will scale the wrong view or fail to find one.
            textViewStepPercentage.setId(0);
            textViewStepPercentage.setTag(TAG_STEP_PERCENTAGE);
            textViewStepPercentage.setTextColor(Color.WHITE);
            textViewStepPercentage.setBackgroundColor(Color.TRANSPARENT);
            textViewStepPercentage.setText("100");
            textViewStepPercentage.setTextSize(TypedValue.COMPLEX_UNIT_PX, 16);
            textViewStepPercentage.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
            textViewStepPercentage.setLines(1);
            textViewStepPercentage.setTypeface(fontDigital);
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(26, 20);
            layoutParams.leftMargin = 294;
            layoutParams.topMargin = 162;
            textViewStepPercentage.setLayoutParams(layoutParams);
            informationLayout.addView(textViewStepPercentage, 0);


            textViewStepCount = new TextView(getApplicationContext());
            textViewStepCount.setId(1);
            textViewStepCount.setTag(TAG_STEP_PERCENTAGE);
            textViewStepCount.setTextColor(Color.WHITE);
            textViewStepCount.setBackgroundColor(Color.TRANSPARENT);
            textViewStepCount.setText("22222");
            textViewStepCount.setTextSize(TypedValue.COMPLEX_UNIT_PX, 15);
            textViewStepCount.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
            textViewStepCount.setLines(1);
            textViewStepCount.setTypeface(fontDigital);
            RelativeLayout.LayoutParams layoutParams1 = new RelativeLayout.LayoutParams(50, 20);
            layoutParams1.leftMargin = 146;
            layoutParams1.topMargin = 38;
            textViewStepCount.setLayoutParams(layoutParams1);
            informationLayout.addView(textViewStepCount, 1);

            textViewStepGoal = new TextView(getApplicationContext());
            textViewStepGoal.setId(2);
            textViewStepGoal.setTag(TAG_STEP_GOAL);
            textViewStepGoal.setTextColor(Color.WHITE);
            textViewStepGoal.setBackgroundColor(Color.TRANSPARENT);
            // Shows the goal in thousands, e.g. counterStepGoal 6 gives "6K"; onTapCommand
            // rewrites it with the same format.
            textViewStepGoal.setText(String.format("%d%s", counterStepGoal, "K"));
            textViewStepGoal.setTextSize(TypedValue.COMPLEX_UNIT_PX, 18);
            textViewStepGoal.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
            textViewStepGoal.setLines(1);
            textViewStepGoal.setTypeface(fontDigital);
            RelativeLayout.LayoutParams layoutParams2 = new RelativeLayout.LayoutParams(30, 20);
            layoutParams2.leftMargin = 153;
            layoutParams2.topMargin = 0;
            textViewStepGoal.setLayoutParams(layoutParams2);
            informationLayout.addView(textViewStepGoal, 2);


            textViewBattery = new TextView(getApplicationContext());
            textViewBattery.setId(3);
            textViewBattery.setTag(TAG_BATTERY);
            textViewBattery.setTextColor(Color.WHITE);
            textViewBattery.setBackgroundColor(Color.TRANSPARENT);
            textViewBattery.setText("100");
            textViewBattery.setTextSize(TypedValue.COMPLEX_UNIT_PX, 18);
            textViewBattery.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
            textViewBattery.setLines(1);
            textViewBattery.setTypeface(fontDigital);
            RelativeLayout.LayoutParams layoutParams3 = new RelativeLayout.LayoutParams(27, 20);
            layoutParams3.leftMargin = 0;
            layoutParams3.topMargin = 162;
            textViewBattery.setLayoutParams(layoutParams3);
            informationLayout.addView(textViewBattery, 3);


            textViewHeartRate = new TextView(getApplicationContext());
            textViewHeartRate.setId(4);
            textViewHeartRate.setTag(TAG_HEART_RATE);
            textViewHeartRate.setTextColor(Color.WHITE);
            textViewHeartRate.setBackgroundColor(Color.TRANSPARENT);
            textViewHeartRate.setText("88");
            textViewHeartRate.setTextSize(TypedValue.COMPLEX_UNIT_PX, 18);
            textViewHeartRate.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
            textViewHeartRate.setLines(1);
            textViewHeartRate.setTypeface(fontDigital);
            RelativeLayout.LayoutParams layoutParams4 = new RelativeLayout.LayoutParams(30, 20);
            layoutParams4.leftMargin = 156;
            layoutParams4.topMargin = 294;
            textViewHeartRate.setLayoutParams(layoutParams4);
            informationLayout.addView(textViewHeartRate, 4);

            textViewDate = new TextView(getApplicationContext());
            textViewDate.setId(5);
            textViewDate.setTag(TAG_DATE);
            textViewDate.setTextColor(Color.WHITE);
            textViewDate.setBackgroundColor(Color.TRANSPARENT);
            textViewDate.setText("--");
            textViewDate.setTextSize(TypedValue.COMPLEX_UNIT_PX, 13);
            // Single line, so a long date overflows sideways and slideTextViewDate can center or
            // scroll it; no text alignment is set because that centering is done by scrolling.
            textViewDate.setSingleLine(true);
            textViewDate.setTypeface(fontDigital);
            RelativeLayout.LayoutParams layoutParams5 = new RelativeLayout.LayoutParams(86, 20);
            layoutParams5.leftMargin = 117;
            layoutParams5.topMargin = 259;
            textViewDate.setLayoutParams(layoutParams5);
            informationLayout.addView(textViewDate, 5);

            // Shortcut views carry no text and a transparent background, so they draw nothing;
            // they exist as 54x54 hit areas that onTapCommand tests.
            textViewShortcutWatchHands = new TextView(getApplicationContext());
            textViewShortcutWatchHands.setId(6);
            textViewShortcutWatchHands.setTag(TAG_SHORTCUT_HANDS);
            textViewShortcutWatchHands.setBackgroundColor(Color.TRANSPARENT);
            RelativeLayout.LayoutParams layoutParams6 = new RelativeLayout.LayoutParams(54, 54);
            layoutParams6.leftMargin = 133;
            layoutParams6.topMargin = 176;
            textViewShortcutWatchHands.setLayoutParams(layoutParams6);
            informationLayout.addView(textViewShortcutWatchHands, 6);


            textViewHour = new TextView(getApplicationContext());
            textViewHour.setId(7);
            textViewHour.setTag(TAG_HOUR);
            textViewHour.setTextColor(Color.WHITE);
            textViewHour.setBackgroundColor(Color.TRANSPARENT);
            textViewHour.setText("--");
            textViewHour.setTextSize(TypedValue.COMPLEX_UNIT_PX, 60);
            // Hour is right-aligned in 30..130 and minute left-aligned in 190..290, so the digits
            // meet around the central column that holds the AM/PM and second views.
            textViewHour.setTextAlignment(View.TEXT_ALIGNMENT_TEXT_END);
            textViewHour.setLines(1);
            textViewHour.setTypeface(fontDigital);
            RelativeLayout.LayoutParams layoutParams7 = new RelativeLayout.LayoutParams(100, 100);
            layoutParams7.leftMargin = 30;
            layoutParams7.topMargin = 114;
            textViewHour.setLayoutParams(layoutParams7);
            informationLayout.addView(textViewHour, 7);


            // This hour-format shortcut (133..187 by 90..144) overlaps the AM/PM marker; it has
            // the lower child index, so onTapCommand reaches it first and the marker does not
            // block the toggle.
            textViewShortcutHourFormat = new TextView(getApplicationContext());
            textViewShortcutHourFormat.setId(8);
            textViewShortcutHourFormat.setTag(TAG_SHORTCUT_HOUR_FORMAT);
            textViewShortcutHourFormat.setBackgroundColor(Color.TRANSPARENT);
            RelativeLayout.LayoutParams layoutParams8 = new RelativeLayout.LayoutParams(54, 54);
            layoutParams8.leftMargin = 133;
            layoutParams8.topMargin = 90;
            textViewShortcutHourFormat.setLayoutParams(layoutParams8);
            informationLayout.addView(textViewShortcutHourFormat, 8);


            textViewAMPMMarker = new TextView(getApplicationContext());
            textViewAMPMMarker.setId(9);
            textViewAMPMMarker.setTag(TAG_AMPM_MARKER);
            textViewAMPMMarker.setTextColor(Color.WHITE);
            textViewAMPMMarker.setBackgroundColor(Color.TRANSPARENT);
            // Placeholder text; loadDigitalHour sets "24", "AM", "PM" or blank once the
            // interactive face is drawn.
            textViewAMPMMarker.setText("24");
            textViewAMPMMarker.setTextSize(TypedValue.COMPLEX_UNIT_PX, 18);
            textViewAMPMMarker.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
            textViewAMPMMarker.setLines(1);
            textViewAMPMMarker.setTypeface(fontDigital);
            RelativeLayout.LayoutParams layoutParams9 = new RelativeLayout.LayoutParams(50, 50);
            layoutParams9.leftMargin = 135;
            layoutParams9.topMargin = 107;
            textViewAMPMMarker.setLayoutParams(layoutParams9);
            informationLayout.addView(textViewAMPMMarker, 9);


            textViewMinute = new TextView(getApplicationContext());
            textViewMinute.setId(10);
            textViewMinute.setTag(TAG_MINUTE);
            textViewMinute.setTextColor(Color.WHITE);
            textViewMinute.setBackgroundColor(Color.TRANSPARENT);
            textViewMinute.setText("--");
            textViewMinute.setTextSize(TypedValue.COMPLEX_UNIT_PX, 60);
            textViewMinute.setTextAlignment(View.TEXT_ALIGNMENT_TEXT_START);
            textViewMinute.setLines(1);
            textViewMinute.setTypeface(fontDigital);
            RelativeLayout.LayoutParams layoutParams10 = new RelativeLayout.LayoutParams(100, 100);
            layoutParams10.leftMargin = 190;
            layoutParams10.topMargin = 114;
            textViewMinute.setLayoutParams(layoutParams10);
            informationLayout.addView(textViewMinute, 10);


            textViewSecond = new TextView(getApplicationContext());
            textViewSecond.setId(11);
            textViewSecond.setTag(TAG_SECOND);
            textViewSecond.setTextColor(Color.WHITE);
            textViewSecond.setBackgroundColor(Color.TRANSPARENT);
            textViewSecond.setText("24");
            textViewSecond.setTextSize(TypedValue.COMPLEX_UNIT_PX, 18);
            textViewSecond.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
            textViewSecond.setLines(1);
            textViewSecond.setTypeface(fontDigital);
            RelativeLayout.LayoutParams layoutParams11 = new RelativeLayout.LayoutParams(50, 50);
            layoutParams11.leftMargin = 135;
            layoutParams11.topMargin = 189;
            textViewSecond.setLayoutParams(layoutParams11);
            informationLayout.addView(textViewSecond, 11);


            textViewShortcutGuide = new TextView(getApplicationContext());
            textViewShortcutGuide.setId(12);
            textViewShortcutGuide.setTag(TAG_SHORTCUT_GUIDE);
            textViewShortcutGuide.setBackgroundColor(Color.TRANSPARENT);
            RelativeLayout.LayoutParams layoutParams12 = new RelativeLayout.LayoutParams(54, 54);
            layoutParams12.leftMargin = 133;
            layoutParams12.topMargin = 256;
            textViewShortcutGuide.setLayoutParams(layoutParams12);
            informationLayout.addView(textViewShortcutGuide, 12);


            // Overlaps the step goal text (153..183 by 0..20); a tap at (160,15) at scale 1 first
            // hits the step goal text, which is not a shortcut, then reaches this shortcut and
            // advances the goal.
            textViewShortcutStepGoal = new TextView(getApplicationContext());
            textViewShortcutStepGoal.setId(13);
            textViewShortcutStepGoal.setTag(TAG_SHORTCUT_STEP_GOAL);
            textViewShortcutStepGoal.setBackgroundColor(Color.TRANSPARENT);
            RelativeLayout.LayoutParams layoutParams13 = new RelativeLayout.LayoutParams(54, 54);
            layoutParams13.leftMargin = 133;
            layoutParams13.topMargin = 10;
            textViewShortcutStepGoal.setLayoutParams(layoutParams13);
            informationLayout.addView(textViewShortcutStepGoal, 13);

            textViewWatchFaceModel = new TextView(getApplicationContext());
            textViewWatchFaceModel.setId(14);
            textViewWatchFaceModel.setTag(TAG_MODEL_NAME);
            textViewWatchFaceModel.setTextColor(Color.WHITE);
            textViewWatchFaceModel.setBackgroundColor(Color.TRANSPARENT);
            textViewWatchFaceModel.setText("OD5");
            textViewWatchFaceModel.setTextSize(TypedValue.COMPLEX_UNIT_PX, 13);
            textViewWatchFaceModel.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
            textViewWatchFaceModel.setLines(1);
            textViewWatchFaceModel.setTypeface(fontDigital);
            RelativeLayout.LayoutParams layoutParams14 = new RelativeLayout.LayoutParams(86, 20);
            layoutParams14.leftMargin = 117;
            layoutParams14.topMargin = 232;
            textViewWatchFaceModel.setLayoutParams(layoutParams14);
            informationLayout.addView(textViewWatchFaceModel, 14);
        }

        /**
         * Ambient ids 0 and 1 match their indexes in ambientInformationLayout, so
         * generateScaledViews works for this layout too; positions copy the interactive hour and
         * minute.
         */
        private void initializeAmbientTextViews() {

            textViewAmbientHour = new TextView(getApplicationContext());
            textViewAmbientHour.setId(0);
            textViewAmbientHour.setTag(TAG_HOUR_AMBIENT);
            textViewAmbientHour.setTextColor(Color.WHITE);
            textViewAmbientHour.setBackgroundColor(Color.TRANSPARENT);
            textViewAmbientHour.setText("--");
            textViewAmbientHour.setTextSize(TypedValue.COMPLEX_UNIT_PX, 60);
            textViewAmbientHour.setTextAlignment(View.TEXT_ALIGNMENT_TEXT_END);
            textViewAmbientHour.setLines(1);
            textViewAmbientHour.setTypeface(fontDigital);
            RelativeLayout.LayoutParams layoutParams1 = new RelativeLayout.LayoutParams(100, 100);
            layoutParams1.leftMargin = 30;
            layoutParams1.topMargin = 114;
            textViewAmbientHour.setLayoutParams(layoutParams1);
            ambientInformationLayout.addView(textViewAmbientHour, 0);


            textViewAmbientMinute = new TextView(getApplicationContext());
            textViewAmbientMinute.setId(1);
            textViewAmbientMinute.setTag(TAG_MINUTE_AMBIENT);
            textViewAmbientMinute.setTextColor(Color.WHITE);
            textViewAmbientMinute.setBackgroundColor(Color.TRANSPARENT);
            textViewAmbientMinute.setText("--");
            textViewAmbientMinute.setTextSize(TypedValue.COMPLEX_UNIT_PX, 60);
            textViewAmbientMinute.setTextAlignment(View.TEXT_ALIGNMENT_TEXT_START);
            textViewAmbientMinute.setLines(1);
            textViewAmbientMinute.setTypeface(fontDigital);
            RelativeLayout.LayoutParams layoutParams2 = new RelativeLayout.LayoutParams(100, 100);
            layoutParams2.leftMargin = 190;
            layoutParams2.topMargin = 114;
            textViewAmbientMinute.setLayoutParams(layoutParams2);
            ambientInformationLayout.addView(textViewAmbientMinute, 1);
        }

        /**
         * Pending ticks are removed first so no queued message calls invalidate on an engine being
         * torn down; then the receiver and heart rate listener are released.
         */
        @Override
        public void onDestroy() {
            mUpdateTimeHandler.removeMessages(MSG_UPDATE_TIME);
            unregisterReceiver();
            unregisterBodySensors();
            super.onDestroy();
        }

        @Override
        public void onPropertiesChanged(Bundle properties) {
            super.onPropertiesChanged(properties);
            // Framework-reported screen traits; both default to false when missing from the
            // bundle.
            mLowBitAmbient = properties.getBoolean(
                    WatchFaceService.PROPERTY_LOW_BIT_AMBIENT, false);
            mBurnInProtection = properties.getBoolean(
                    WatchFaceService.PROPERTY_BURN_IN_PROTECTION, false);
        }

        @Override
        public void onTimeTick() {
            // Called by the framework about once a minute, which is the only redraw source in
            // ambient mode because the one-second timer is stopped there.
            super.onTimeTick();
            invalidate();
        }

        @Override
        public void onAmbientModeChanged(boolean inAmbientMode) {
            super.onAmbientModeChanged(inAmbientMode);
            mAmbient = inAmbientMode;

            // Runs after mAmbient is updated, because shouldTimerBeRunning reads it to decide
            // whether to restart the one-second ticks.
            updateTimer();
        }

        @Override
        public void onInterruptionFilterChanged(int interruptionFilter) {
            super.onInterruptionFilterChanged(interruptionFilter);
            // Mute means the interruption filter is NONE; a redraw is asked for only when the
            // state actually changes.
            boolean inMuteMode = (interruptionFilter == WatchFaceService.INTERRUPTION_FILTER_NONE);

            if (mMuteMode != inMuteMode) {
                mMuteMode = inMuteMode;
                invalidate();
            }

        }

        private boolean mMuteMode;

        @Override
        public void onSurfaceChanged(SurfaceHolder holder, int format, int width, int height) {

            super.onSurfaceChanged(holder, format, width, height);
            // Must run before backgroundBitmap is replaced by its scaled copy, since the ratio
            // uses the unscaled width. Once scaled to the surface width, a later call with the
            // same width gives a ratio of about 1.
            scaleFactor = (float) width / backgroundBitmap.getWidth();
            // Center of the surface, used as the pivot for every hand rotation.
            mCenterX = width / 2f;
            mCenterY = height / 2f;

            backgroundBitmap = generateScaledBitmap(backgroundBitmap);
            hourBitmap = generateScaledBitmap(hourBitmap);
            minuteBitmap = generateScaledBitmap(minuteBitmap);
            secondBitmap = generateScaledBitmap(secondBitmap);
            linesBitmap = generateScaledBitmap(linesBitmap);
            circlesBitmap = generateScaledBitmap(circlesBitmap);
            outerCircleIconBitmap = generateScaledBitmap(outerCircleIconBitmap);
            indexBitmap = generateScaledBitmap(indexBitmap);
            stepPerBitmap = generateScaledBitmap(stepPerBitmap);
            batteryBitmap = generateScaledBitmap(batteryBitmap);
            heartRateBitmap = generateScaledBitmap(heartRateBitmap);
            centralDotBitmap = generateScaledBitmap(centralDotBitmap);
            stepGoalBitmap = generateScaledBitmap(stepGoalBitmap);
            guideBitmap = generateScaledBitmap(guideBitmap);

            // Scales the margins, sizes and text of both layouts by the same scaleFactor as the
            // bitmaps so text stays aligned with the artwork.
            generateScaledViews(informationLayout);
            generateScaledViews(ambientInformationLayout);


            if (!mBurnInProtection && !mLowBitAmbient) {
                initGrayBackgroundBitmap();
            }
        }

        /**
         * Both dimensions are multiplied and truncated to int with filtering on; e.g. 45 px at
         * 1.21875 gives 54.84, which becomes 54.
         */
        private Bitmap generateScaledBitmap(Bitmap inputBitmap) {
            return Bitmap.createScaledBitmap(inputBitmap, (int) (inputBitmap.getWidth() * scaleFactor), (int) (inputBitmap.getHeight() * scaleFactor), true);
        }

        /**
         * Looks each child up by id i rather than by position, relying on ids equal to indexes. A
         * fresh LayoutParams is built from rounded scaled values, and the view is removed and
         * re-added at the same index to apply it. Example at 1.21875: top margin 162 becomes
         * round(197.44) = 197.
         */
        private void generateScaledViews(RelativeLayout relativeLayout) {
            View currentView;
            for (int i = 0; i < relativeLayout.getChildCount(); i++) {
                currentView = relativeLayout.findViewById(i);
                RelativeLayout.LayoutParams currentLayoutParams = (RelativeLayout.LayoutParams) currentView.getLayoutParams();
                RelativeLayout.LayoutParams newLayoutParams = new RelativeLayout.LayoutParams(Math.round(currentLayoutParams.width * scaleFactor), Math.round(currentLayoutParams.height * scaleFactor));
                newLayoutParams.leftMargin = Math.round(currentLayoutParams.leftMargin * scaleFactor);
                newLayoutParams.topMargin = Math.round(currentLayoutParams.topMargin * scaleFactor);
                currentView.setLayoutParams(newLayoutParams);

                if (currentView instanceof TextView) {
                    TextView currentTextView = (TextView) currentView;
                    // getTextSize returns px, so this keeps units: 18 px becomes 21.94 px at
                    // 1.21875.
                    currentTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, currentTextView.getTextSize() * scaleFactor);
                }

                relativeLayout.removeViewAt(i);
                relativeLayout.addView(currentView, i);
            }
        }

        private void initGrayBackgroundBitmap() {
            mGrayBackgroundBitmap = Bitmap.createBitmap(
                    backgroundBitmap.getWidth(),
                    backgroundBitmap.getHeight(),
                    Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(mGrayBackgroundBitmap);
            Paint grayPaint = new Paint();
            ColorMatrix colorMatrix = new ColorMatrix();
            colorMatrix.setSaturation(0f);
            ColorMatrixColorFilter filter = new ColorMatrixColorFilter(colorMatrix);
            grayPaint.setColorFilter(filter);
            canvas.drawBitmap(backgroundBitmap, 0, 0, grayPaint);
        }


        /**
         * Only TAP_TYPE_TAP changes state, while invalidate runs for every tap command type. Views
         * are hit-tested in child order against their scaled margins; the first shortcut hit acts
         * and stops the loop. A tap that hits no shortcut advances the background.
         */
        @Override
        public void onTapCommand(int tapType, int x, int y, long eventTime) {
            if (tapType == WatchFaceService.TAP_TYPE_TAP) {
                if (!isWatchGuideVisible) {
                    boolean changeBackground = true;
                    for (int i = 0; i < informationLayout.getChildCount(); i++) {
                        View currentView = informationLayout.getChildAt(i);
                        RelativeLayout.LayoutParams currentParams = (RelativeLayout.LayoutParams) currentView.getLayoutParams();
                        // Edges are inclusive, and the params are the scaled ones from
                        // generateScaledViews, so the test happens in surface pixels.
                        if (x >= currentParams.leftMargin && x <= currentParams.leftMargin + currentParams.width && y >= currentParams.topMargin && y <= currentParams.topMargin + currentParams.height) {
                            changeBackground = false;
                            if (currentView.getTag() != null && currentView.getTag().toString().equals(TAG_SHORTCUT_STEP_GOAL)) {
                                // Cycles the goal: 6 becomes 8, and 12 (the maximum) wraps to 2.
                                if (counterStepGoal != maxValueStepGoal) {
                                    counterStepGoal += incrementStepGoal;
                                } else {
                                    counterStepGoal = incrementStepGoal;
                                }
                                textViewStepGoal.setText(String.format("%d%s", counterStepGoal, "K"));
                                // Recomputes the percent against the new goal so the ring and text
                                // change on the same tap.
                                updateStepPercentage();
                                editor = sharedPref.edit();
                                editor.putInt(INDEX_STEP_GOAL, counterStepGoal);
                                // commit writes synchronously, so the new value is stored before
                                // the tap returns.
                                editor.commit();
                            } else if (currentView.getTag() != null && currentView.getTag().toString().equals(TAG_SHORTCUT_HANDS)) {
                                isWatchHandsVisible = !isWatchHandsVisible;
                                editor = sharedPref.edit();
                                editor.putBoolean(MARKER_ANALOG_ARMS, isWatchHandsVisible);
                                editor.commit();
                                // Refreshes the digital fields at once, blanking them when hands
                                // were just turned on.
                                loadDigitalHour();
                            } else if (currentView.getTag() != null && currentView.getTag().toString().equals(TAG_SHORTCUT_HOUR_FORMAT)) {
                                isHourin24Mode = !isHourin24Mode;
                                editor = sharedPref.edit();
                                editor.putBoolean(MARKER_24HOUR_MODE, isHourin24Mode);
                                editor.commit();
                                loadDigitalHour();
                            } else if (currentView.getTag() != null && currentView.getTag().toString().equals(TAG_SHORTCUT_GUIDE)) {
                                isWatchGuideVisible = true;
                            } else {
                                changeBackground = true;
                                continue;
                            }
                            // Stops after the first shortcut so one tap does only one action even
                            // where shortcut areas overlap.
                            break;
                        }
                    }

                    if (changeBackground) {
                        changeBackgroundImages();
                    }
                } else {
                    // While the guide is shown, any tap only hides it; no shortcut or background
                    // change happens.
                    isWatchGuideVisible = false;
                }
            }
            invalidate();
        }

        /**
         * Advances the background index, wrapping from 15 to 0. It decodes the source image fresh
         * and scales it, because the stored bitmap is already surface-sized, then saves the new
         * index.
         */
        private void changeBackgroundImages() {
            if (counterBackImages == arrayBackImages.length - 1) {
                counterBackImages = 0;
            } else {
                counterBackImages++;
            }
            backgroundBitmap = BitmapFactory.decodeResource(getResources(), arrayBackImages[counterBackImages]);
            backgroundBitmap = generateScaledBitmap(backgroundBitmap);
            editor = sharedPref.edit();
            editor.putInt(INDEX_BACKGROUND, counterBackImages);
            editor.commit();
        }

        /**
         * Three branches: the two ambient ones draw the same thing and release the heart rate
         * listener; the interactive one draws every layer and registers it again.
         */
        @Override
        public void onDraw(Canvas canvas, Rect bounds) {
            long now = System.currentTimeMillis();
            mCalendar.setTimeInMillis(now);

            if (mAmbient && (mLowBitAmbient || mBurnInProtection)) {
                unregisterBodySensors();

                // Ambient frames draw black, the hour and minute hands (drawWatchHands skips the
                // second hand when mAmbient is set), the ambient digital time and the central dot
                // over the hands.
                canvas.drawColor(Color.BLACK);
                drawWatchHands(canvas);
                loadAmbientDigitalHour();
                canvas.drawBitmap(centralDotBitmap, 0, 0, mBackgroundPaint);
                drawAmbientInformationLayout(canvas);
            } else if (mAmbient) {
                unregisterBodySensors();

                canvas.drawColor(Color.BLACK);
                drawWatchHands(canvas);
                loadAmbientDigitalHour();
                canvas.drawBitmap(centralDotBitmap, 0, 0, mBackgroundPaint);
                drawAmbientInformationLayout(canvas);
            } else {
                // Interactive layer order, bottom to top: background, lines, circles, outer icons,
                // index, battery, heart rate, central dot, step goal, step ring, then the text
                // layout, hands and guide.
                canvas.drawBitmap(backgroundBitmap, 0, 0, mBackgroundPaint);
                canvas.drawBitmap(linesBitmap, 0, 0, mBackgroundPaint);
                canvas.drawBitmap(circlesBitmap, 0, 0, mBackgroundPaint);
                canvas.drawBitmap(outerCircleIconBitmap, 0, 0, mBackgroundPaint);
                canvas.drawBitmap(indexBitmap, 0, 0, mBackgroundPaint);
                canvas.drawBitmap(batteryBitmap, 0, 0, mBackgroundPaint);
                canvas.drawBitmap(heartRateBitmap, 0, 0, mBackgroundPaint);
                canvas.drawBitmap(centralDotBitmap, 0, 0, mBackgroundPaint);
                canvas.drawBitmap(stepGoalBitmap, 0, 0, mBackgroundPaint);
                canvas.drawBitmap(stepPerBitmap, 0, 0, mBackgroundPaint);
                // Lays out textViewDate before slideTextViewDate reads its width. The step images,
                // date text and digital time set after this point are drawn on the next frame,
                // because their layers were already painted above.
                drawInformationLayout(canvas);
                loadStepIndicator(canvas);
                loadStepGoalIndicator(canvas);
                slideTextViewDate();
                drawWatchHands(canvas);
                loadDigitalHour();
                // Drawn last so the guide covers every other layer.
                if (isWatchGuideVisible) {
                    canvas.drawBitmap(guideBitmap, 0, 0, mBackgroundPaint);
                }

                // Called on every interactive frame; hrRegistrationCounter makes only the first
                // call after an unregister register the listener.
                registerBodySensors();
            }

        }

        /**
         * Lays the layout out over the whole canvas; each child then draws at its own scaled
         * margin and size.
         */
        private void drawInformationLayout(Canvas canvas) {
            informationLayout.measure(canvas.getWidth(), canvas.getHeight());
            informationLayout.layout(0, 0, canvas.getWidth(), canvas.getHeight());
            informationLayout.draw(canvas);
        }

        private void drawAmbientInformationLayout(Canvas canvas) {
            ambientInformationLayout.measure(canvas.getWidth(), canvas.getHeight());
            ambientInformationLayout.layout(0, 0, canvas.getWidth(), canvas.getHeight());
            ambientInformationLayout.draw(canvas);
        }

        /**
         * Worked example at 10:30:15.5: hour 10*30 + 30/2 = 315°, minute 30*6 = 180°, second
         * 15.5*6 = 93°. The minute hand moves in whole-minute steps and the hour hand in
         * half-degree steps per minute.
         */
        private void drawWatchHands(Canvas canvas) {
            if (isWatchHandsVisible) {
                final float seconds =
                        (mCalendar.get(Calendar.SECOND) + mCalendar.get(Calendar.MILLISECOND) / 1000f);
                final float secondsRotation = seconds * 6f;
                final float minutesRotation = mCalendar.get(Calendar.MINUTE) * 6f;
                final float hourHandOffset = mCalendar.get(Calendar.MINUTE) / 2f;
                // Calendar.HOUR is 0 to 11, so noon and midnight both start at 0°.
                final float hoursRotation = (mCalendar.get(Calendar.HOUR) * 30) + hourHandOffset;
                Matrix matrix = new Matrix();
                matrix.setRotate(hoursRotation, mCenterX, mCenterY);
                canvas.drawBitmap(hourBitmap, matrix, null);

                matrix = new Matrix();
                matrix.setRotate(minutesRotation, mCenterX, mCenterY);
                canvas.drawBitmap(minuteBitmap, matrix, null);

                // The second hand is skipped in ambient, matching the stopped one-second timer
                // there.
                if (!mAmbient) {
                    matrix = new Matrix();
                    matrix.setRotate(secondsRotation, mCenterX, mCenterY);
                    canvas.drawBitmap(secondBitmap, matrix, null);
                }
            }
        }

        /**
         * Fills the digital time only when hands are hidden, otherwise blanks it. Example at 13:05
         * in 24-hour mode: "13", "05", marker "24"; in 12-hour mode: "1", "05", "PM".
         */
        private void loadDigitalHour() {
            if (!isWatchHandsVisible) {
                if (isHourin24Mode) {
                    textViewHour.setText(new SimpleDateFormat("HH").format(mCalendar.getTime()));
                    textViewAMPMMarker.setText("24");
                } else {
                    textViewHour.setText(new SimpleDateFormat("h").format(mCalendar.getTime()));
                    if (mCalendar.get(Calendar.AM_PM) == Calendar.AM) {
                        textViewAMPMMarker.setText("AM");
                    } else {
                        textViewAMPMMarker.setText("PM");
                    }
                }
                textViewMinute.setText(String.format("%02d", mCalendar.get(Calendar.MINUTE)));
                // Seconds are left unchanged in ambient, since the face only redraws once a minute
                // there.
                if (!isInAmbientMode()) {
                    // Whole seconds, 0 to 59, like the minute. Example: 12.3 s shows 12.
                    textViewSecond.setText(String.valueOf(mCalendar.get(Calendar.SECOND)));
                }
            } else {
                textViewHour.setText("");
                textViewMinute.setText("");
                textViewSecond.setText("");
                textViewAMPMMarker.setText("");
            }
        }


        /**
         * Ambient version of loadDigitalHour: hour and zero-padded minute only, with no AM/PM or
         * seconds, blanked while hands are shown.
         */
        private void loadAmbientDigitalHour() {
            if (!isWatchHandsVisible) {
                if (isHourin24Mode) {
                    textViewAmbientHour.setText(new SimpleDateFormat("HH").format(mCalendar.getTime()));
                } else {
                    textViewAmbientHour.setText(new SimpleDateFormat("h").format(mCalendar.getTime()));
                }
                textViewAmbientMinute.setText(String.format("%02d", mCalendar.get(Calendar.MINUTE)));
            } else {
                textViewAmbientHour.setText("");
                textViewAmbientMinute.setText("");
            }
        }

        @Override
        public void onVisibilityChanged(boolean visible) {
            super.onVisibilityChanged(visible);

            if (visible) {
                // Registers the time zone receiver only while visible; registerReceiver checks its
                // flag first, so repeated visibility events are harmless.
                registerReceiver();
                /* Update time zone in case it changed while we weren't visible. */
                mCalendar.setTimeZone(TimeZone.getDefault());
                invalidate();
            } else {
                unregisterReceiver();
                // Releases the heart rate listener when hidden; the next interactive frame
                // registers it again.
                unregisterBodySensors();
            }

            /* Check and trigger whether or not timer should be running (only in active mode). */
            updateTimer();
        }

        private void registerReceiver() {
            // Skips a second registration of the same receiver.
            if (mRegisteredTimeZoneReceiver) {
                return;
            }
            mRegisteredTimeZoneReceiver = true;
            IntentFilter filter = new IntentFilter(Intent.ACTION_TIMEZONE_CHANGED);
            MyWatchFace.this.registerReceiver(mTimeZoneReceiver, filter);
        }

        private void unregisterReceiver() {
            // Returns early when not registered, because unregistering an unregistered receiver
            // throws IllegalArgumentException.
            if (!mRegisteredTimeZoneReceiver) {
                return;
            }
            mRegisteredTimeZoneReceiver = false;
            MyWatchFace.this.unregisterReceiver(mTimeZoneReceiver);
        }

        /**
         * Starts/stops the {@link #mUpdateTimeHandler} timer based on the state of the watch face.
         */
        private void updateTimer() {
            // Clears any queued tick first, so calling this twice never leaves two tick chains
            // running at once.
            mUpdateTimeHandler.removeMessages(MSG_UPDATE_TIME);
            if (shouldTimerBeRunning()) {
                mUpdateTimeHandler.sendEmptyMessage(MSG_UPDATE_TIME);
            }
        }

        /**
         * Returns whether the {@link #mUpdateTimeHandler} timer should be running. The timer should
         * only run when we're visible and in interactive (non-ambient) mode.
         */
        private boolean shouldTimerBeRunning() {
            // True only when the face is visible and not in ambient mode.
            return isVisible() && !mAmbient;
        }

        /**
         * Handle updating the time periodically in interactive mode.
         */
        private void handleUpdateTimeMessage() {
            // Schedules the next tick on the next whole second: at a time of ...250 ms, 1000 - 250
            // gives a 750 ms delay, so redraws stay aligned to second boundaries.
            invalidate();
            if (shouldTimerBeRunning()) {
                long timeMs = System.currentTimeMillis();
                long delayMs = INTERACTIVE_UPDATE_RATE_MS
                        - (timeMs % INTERACTIVE_UPDATE_RATE_MS);
                mUpdateTimeHandler.sendEmptyMessageDelayed(MSG_UPDATE_TIME, delayMs);
            }
        }

        //SENSORS

        private void registerBodySensors() {
            // Needs both the availability flag and a granted BODY_SENSORS permission; the counter
            // check then keeps repeated calls from registering again.
            if (isHeartRateSensorAvailable && checkPermission(Manifest.permission.BODY_SENSORS)) {
                if (hrRegistrationCounter == 0) {
                    hrRegistrationCounter++;
                    mSensorManager.registerListener(this, mHeartRateSensor, SensorManager.SENSOR_DELAY_NORMAL);
                }
            }
        }

        /**
         * Runs on every ambient frame, on hiding and on destroy, and does nothing without the
         * permission.
         */
        private void unregisterBodySensors() {
            if (isHeartRateSensorAvailable && checkPermission(Manifest.permission.BODY_SENSORS)) {
                // Called on every ambient frame and when the face is hidden or destroyed. Resetting
                // the counter lets the next interactive frame register the listener again.
                hrRegistrationCounter = 0;
                mSensorManager.unregisterListener(this, mHeartRateSensor);
            }
        }

        /**
         * True only when the permission is currently granted to the application context.
         */
        private boolean checkPermission(String permission) {
            int permissionCheck = ActivityCompat.checkSelfPermission(getApplicationContext(), permission);
            if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
                return false;
            } else {
                return true;
            }
        }

        @Override
        public void onSensorChanged(SensorEvent sensorEvent) {

            // Heart rate bands: up to 79 uses image 0; 80 to 99 uses image 1; 100 to 119 uses
            // image 1 with a 16 px base font so three digits fit; 120 and above uses image 2 at 16
            // px. Example: 105 gives image 1 and text size 16 * scaleFactor.
            if (sensorEvent.sensor.getType() == Sensor.TYPE_HEART_RATE) {
                // The reading is truncated, not rounded: 72.6 shows "72".
                textViewHeartRate.setText("" + (int) sensorEvent.values[0]);
                int heartRate = (int) (sensorEvent.values[0]);
                if (heartRate <= 79) {
                    heartRateBitmap = BitmapFactory.decodeResource(getResources(), arrayHeartRateImages[0]);
                    textViewHeartRate.setTextSize(TypedValue.COMPLEX_UNIT_PX, 18f * scaleFactor);
                } else if (heartRate > 79 && heartRate < 100) {
                    heartRateBitmap = BitmapFactory.decodeResource(getResources(), arrayHeartRateImages[1]);
                    textViewHeartRate.setTextSize(TypedValue.COMPLEX_UNIT_PX, 18f * scaleFactor);
                } else if (heartRate >= 100 && heartRate <= 119) {
                    heartRateBitmap = BitmapFactory.decodeResource(getResources(), arrayHeartRateImages[1]);
                    textViewHeartRate.setTextSize(TypedValue.COMPLEX_UNIT_PX, 16f * scaleFactor);
                } else {
                    heartRateBitmap = BitmapFactory.decodeResource(getResources(), arrayHeartRateImages[2]);
                    textViewHeartRate.setTextSize(TypedValue.COMPLEX_UNIT_PX, 16f * scaleFactor);
                }
            }
            // The decoded image is at source size, so it is scaled to the surface before the next
            // draw.
            heartRateBitmap = generateScaledBitmap(heartRateBitmap);

        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {

        }

        @Override
        public void onComplicationDataUpdate(
                int complicationId, ComplicationData complicationData) {

            // Only short text is handled; without it nothing is parsed, but the face still
            // redraws.
            if (complicationData.getShortText() != null) {

                if (complicationId == COMPLICATION_ID_BATTERY) {
                    // Short text can vary with time, so it is resolved for the current moment.
                    CharSequence shortText = complicationData.getShortText().getText(MyWatchFace.this.getBaseContext(), System.currentTimeMillis());

                    // Drop the trailing character (percent sign) before parsing
                    int batteryCount = Integer.parseInt(shortText.subSequence(0, shortText.length() - 1).toString());
                    textViewBattery.setText(String.valueOf(batteryCount));
                    // At 100 the font drops to 16 px base so three digits fit the 27 px wide view.
                    if (batteryCount == 100) {
                        textViewBattery.setTextSize(TypedValue.COMPLEX_UNIT_PX, 16f * scaleFactor);
                    } else {
                        textViewBattery.setTextSize(TypedValue.COMPLEX_UNIT_PX, 18f * scaleFactor);
                    }

                    //BATTERY IMAGES
                    if (batteryCount >= 90 && batteryCount <= 100) {
                        batteryBitmap = BitmapFactory.decodeResource(getResources(), arrayBatteryImages[10]);
                    } else if (batteryCount >= 80 && batteryCount < 90) {
                        batteryBitmap = BitmapFactory.decodeResource(getResources(), arrayBatteryImages[9]);
                    } else if (batteryCount >= 70 && batteryCount < 80) {
                        batteryBitmap = BitmapFactory.decodeResource(getResources(), arrayBatteryImages[8]);
                    } else if (batteryCount >= 60 && batteryCount < 70) {
                        batteryBitmap = BitmapFactory.decodeResource(getResources(), arrayBatteryImages[7]);
                    } else if (batteryCount >= 50 && batteryCount < 60) {
                        batteryBitmap = BitmapFactory.decodeResource(getResources(), arrayBatteryImages[6]);
                    } else if (batteryCount >= 40 && batteryCount < 50) {
                        batteryBitmap = BitmapFactory.decodeResource(getResources(), arrayBatteryImages[5]);
                    } else if (batteryCount >= 30 && batteryCount < 40) {
                        batteryBitmap = BitmapFactory.decodeResource(getResources(), arrayBatteryImages[4]);
                    } else if (batteryCount >= 20 && batteryCount < 30) {
                        batteryBitmap = BitmapFactory.decodeResource(getResources(), arrayBatteryImages[3]);
                    } else if (batteryCount >= 10 && batteryCount < 20) {
                        batteryBitmap = BitmapFactory.decodeResource(getResources(), arrayBatteryImages[2]);
                    } else if (batteryCount > 0 && batteryCount < 10) {
                        batteryBitmap = BitmapFactory.decodeResource(getResources(), arrayBatteryImages[1]);
                    } else if (batteryCount == 0) {
                        batteryBitmap = BitmapFactory.decodeResource(getResources(), arrayBatteryImages[0]);
                    }
                    // A new image is decoded only for values 0 to 100, so scaling runs only then;
                    // outside that range the previous scaled bitmap stays.
                    if (batteryCount >= 0 && batteryCount <= 100) {
                        batteryBitmap = generateScaledBitmap(batteryBitmap);
                    }
                }

                if (complicationId == COMPLICATION_ID_STEP_COUNT) {
                    CharSequence shortText = complicationData.getShortText().getText(MyWatchFace.this.getBaseContext(), System.currentTimeMillis());
                    // The step text must be a plain integer; any other form makes parseInt throw
                    // NumberFormatException.
                    stepCount = Integer.parseInt(shortText.toString());
                    textViewStepCount.setText(String.valueOf(stepCount));
                    updateStepPercentage();
                }

            }
            invalidate();
        }


        private void updateStepPercentage() {
            // All integer arithmetic, so fractions are dropped before Math.round sees them: 3000
            // steps at goal 6 gives 300000 / 6000 = 50, and 5999 steps gives 99.
            stepPercentage = Math.round((stepCount * 100) / (counterStepGoal * 1000));
            // Caps at 100 and uses the smaller 16 px base font for three digits; below 100 the
            // font is 18 px.
            if (stepPercentage > 100 || stepPercentage == 100) {
                stepPercentage = 100;
                textViewStepPercentage.setTextSize(TypedValue.COMPLEX_UNIT_PX, 16f * scaleFactor);
            } else {
                textViewStepPercentage.setTextSize(TypedValue.COMPLEX_UNIT_PX, 18f * scaleFactor);
            }
            textViewStepPercentage.setText(String.valueOf(stepPercentage));
        }

        /**
         * Ten-point bands map to images 0 to 10 as in the battery code: 57 gives index 6, and 0
         * gives index 0. The image is decoded and rescaled on every interactive frame.
         */
        private void loadStepIndicator(Canvas canvas) {
            if (stepPercentage >= 90 && stepPercentage <= 100) {
                stepPerBitmap = BitmapFactory.decodeResource(getResources(), arrayStepPerImages[10]);
            } else if (stepPercentage >= 80 && stepPercentage < 90) {
                stepPerBitmap = BitmapFactory.decodeResource(getResources(), arrayStepPerImages[9]);
            } else if (stepPercentage >= 70 && stepPercentage < 80) {
                stepPerBitmap = BitmapFactory.decodeResource(getResources(), arrayStepPerImages[8]);
            } else if (stepPercentage >= 60 && stepPercentage < 70) {
                stepPerBitmap = BitmapFactory.decodeResource(getResources(), arrayStepPerImages[7]);
            } else if (stepPercentage >= 50 && stepPercentage < 60) {
                stepPerBitmap = BitmapFactory.decodeResource(getResources(), arrayStepPerImages[6]);
            } else if (stepPercentage >= 40 && stepPercentage < 50) {
                stepPerBitmap = BitmapFactory.decodeResource(getResources(), arrayStepPerImages[5]);
            } else if (stepPercentage >= 30 && stepPercentage < 40) {
                stepPerBitmap = BitmapFactory.decodeResource(getResources(), arrayStepPerImages[4]);
            } else if (stepPercentage >= 20 && stepPercentage < 30) {
                stepPerBitmap = BitmapFactory.decodeResource(getResources(), arrayStepPerImages[3]);
            } else if (stepPercentage >= 10 && stepPercentage < 20) {
                stepPerBitmap = BitmapFactory.decodeResource(getResources(), arrayStepPerImages[2]);
            } else if (stepPercentage > 0 && stepPercentage < 10) {
                stepPerBitmap = BitmapFactory.decodeResource(getResources(), arrayStepPerImages[1]);
            } else if (stepPercentage == 0) {
                stepPerBitmap = BitmapFactory.decodeResource(getResources(), arrayStepPerImages[0]);
            }
            stepPerBitmap = generateScaledBitmap(stepPerBitmap);
        }

        /**
         * Goal 2 maps to image 0, 4 to 1, 6 to 2, 8 to 3, 10 to 4; any other value, including 12,
         * uses image 5.
         */
        private void loadStepGoalIndicator(Canvas canvas) {
            if (counterStepGoal == 2) {
                stepGoalBitmap = BitmapFactory.decodeResource(getResources(), arrayStepGoalImages[0]);
            } else if (counterStepGoal == 4) {
                stepGoalBitmap = BitmapFactory.decodeResource(getResources(), arrayStepGoalImages[1]);
            } else if (counterStepGoal == 6) {
                stepGoalBitmap = BitmapFactory.decodeResource(getResources(), arrayStepGoalImages[2]);
            } else if (counterStepGoal == 8) {
                stepGoalBitmap = BitmapFactory.decodeResource(getResources(), arrayStepGoalImages[3]);
            } else if (counterStepGoal == 10) {
                stepGoalBitmap = BitmapFactory.decodeResource(getResources(), arrayStepGoalImages[4]);
            } else {
                stepGoalBitmap = BitmapFactory.decodeResource(getResources(), arrayStepGoalImages[5]);
            }
            stepGoalBitmap = generateScaledBitmap(stepGoalBitmap);
        }

        // Centers the date text, or scrolls it step by step when it is wider than its view
        private void slideTextViewDate() {
            // Builds text in the form "<short month> <day>, <short weekday>" from Date_Manager,
            // upper-cased.
            date_manager = new Date_Manager(mCalendar.getTime());
            dateString = String.format("%s %d%s%s",
                    date_manager.getShortMonth(),
                    date_manager.getDay(),
                    ", ",
                    date_manager.getShortDay()
            ).toUpperCase();
            textViewDate.setText(dateString);

            // getWidth is valid here only because drawInformationLayout laid the view out earlier
            // in the same frame.
            differenceBtwViewAndText = textViewDate.getWidth() - textViewDate.getPaint().measureText(dateString);


            if (differenceBtwViewAndText >= 0) {
                // When the text fits, scrolling by minus half the spare width centers it: a 104 px
                // view with 80 px text gives scrollTo(-12).
                textViewDate.scrollTo((int) (differenceBtwViewAndText * -1 / 2), 0);
                isDifferenceBtwViewAndTextExhausted = false;
            } else {

                // Trace for 20 px of overflow: the pass starts at -6, and the frames then scroll
                // to 0, 6, 12, 18 and 24. On the next frame 24 is not below 20, so the pass ends
                // with the text held at 24. The frame after that starts a new pass at 0.
                if (!isDifferenceBtwViewAndTextExhausted) {
                    differenceBtwViewAndTextCounter = differenceBtwViewAndText;
                    scrollCounter = -6;
                    isDifferenceBtwViewAndTextExhausted = true;
                }

                if (scrollCounter < differenceBtwViewAndTextCounter * -1) {
                    scrollCounter += 6;
                    textViewDate.scrollTo(scrollCounter, 0);
                } else {
                    isDifferenceBtwViewAndTextExhausted = false;
                }
            }
        }
    }
}
