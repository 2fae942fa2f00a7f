/*
 * Each test starts from setUp's fixed clock, zone, locale and fresh engine. It drives the engine
 * through WatchFaceHost with taps, complication data, sensor readings and mode changes. It then
 * compares pixels of the screen bitmap with pixels of the unscaled drawables (art), and reads the
 * engine's text views by reflection. Settings that taps change are read back from
 * SharedPreferences, and a second engine started on the same service must restore them. Where a
 * layer fills the face, a screen point divided by 1.25 gives its art point: OUTSIDE (60, 300)
 * becomes (48, 240).
 */
package com.garlalio.od5;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.support.wearable.complications.ComplicationData;
import android.support.wearable.complications.SystemProviders;
import android.support.wearable.watchface.CanvasWatchFaceService;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.time.Duration;
import java.time.LocalDateTime;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Drives MyWatchFace's own engine as WatchFaceHost does, on a 400 px surface (1.25 times the
 * 320 px art), at 15:00:00 UTC, and reads what each job produces.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MyWatchFaceTest {
    // Tap points on the 400 px surface: the shortcuts' centres, and a spot that no view covers.
    private static final int[] GOAL = {200, 46};
    private static final int[] HOUR_FORMAT = {200, 146};
    private static final int[] HANDS = {200, 254};
    private static final int[] GUIDE = {200, 354};
    private static final int[] OUTSIDE = {60, 300};

    private MyWatchFace face;
    private Sensor heartRateSensor;
    /**
     * Every frame the engine draws lands in this screen's bitmap; framesPosted counts them, so a
     * test can tell whether a step drew anything.
     */
    private WatchFaceHost.Screen screen;
    /**
     * The engine under test; newEngineRestoresTheSavedSettings replaces it to check what a new
     * engine reads back.
     */
    private CanvasWatchFaceService.Engine engine;

    @Before
    public void setUp() {
        // The zone must be set before setClock, which reads the local time in the default zone.
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        Locale.setDefault(Locale.US);
        WatchFaceHost.setClock(LocalDateTime.of(2026, 12, 15, 15, 0));
        face = Robolectric.setupService(MyWatchFace.class);
        // The sensor is added before startEngine, so that the engine created after it has a
        // heart-rate sensor to look up.
        heartRateSensor = WatchFaceHost.addHeartRateSensor(face);
        screen = new WatchFaceHost.Screen(400);
        engine = WatchFaceHost.startEngine(face, screen);
    }

    @Test
    public void interactiveFrameDrawsEveryLayerAndTheHands() {
        assertEquals(art(R.drawable.back_0, 48, 240), pixel(OUTSIDE));
        // The four corner points, (30, 30) to (370, 370), each scale down to an art corner such as
        // (24, 24) or (296, 296), one per overlay layer.
        assertEquals(art(R.drawable.lines, 24, 24), pixel(30, 30));
        assertEquals(art(R.drawable.circles, 296, 24), pixel(370, 30));
        assertEquals(art(R.drawable.outer_circle_icon, 24, 296), pixel(30, 370));
        assertEquals(art(R.drawable.index, 296, 296), pixel(370, 370));
        // 15:00:00: the hour hand points to 3, the minute and second hands to 12.
        assertEquals(art(R.drawable.hand_hour, 160, 120), pixel(215, 200));
        assertEquals(art(R.drawable.hand_minute, 160, 60), pixel(197, 80));
        assertEquals(art(R.drawable.hand_second, 160, 30), pixel(200, 40));
        // 6K is the goal before any tap; the goal tests step on from here.
        assertEquals("6K", text("textViewStepGoal"));
        assertEquals("DEC 15, TUE", text("textViewDate"));
    }

    @Test
    public void ambientFrameIsBlackWithoutSecondsAndReleasesTheHeartRateSensor() {
        // Once the permission is granted, one frame is enough to start the heart-rate listener,
        // which ambient mode must then drop.
        grantBodySensors();
        engine.invalidate();
        assertTrue(heartRateListened());

        ambient();
        assertFalse(heartRateListened());
        // In ambient the background and the second hand's spot (200, 40) turn black, while the
        // hour hand and the central dot stay.
        assertEquals(0xFF000000, pixel(OUTSIDE));
        assertEquals(0xFF000000, pixel(200, 40));
        assertEquals(art(R.drawable.hand_hour, 160, 120), pixel(215, 200));
        assertEquals(art(R.drawable.central_dot, 160, 160), pixel(200, 200));

        // Leaves ambient and switches to digital time, then checks that ambient shows the digital
        // hour and minute and no hour hand.
        engine.onAmbientModeChanged(false);
        tap(HANDS);
        ambient();
        assertEquals("15", text("textViewAmbientHour"));
        assertEquals("00", text("textViewAmbientMinute"));
        assertEquals(0xFF000000, pixel(215, 200));
    }

    @Test
    public void tapOutsideTheShortcutsChangesTheBackgroundAndWrapsAfterTheLast() {
        // The first tap stores index 1; fifteen more make sixteen taps in all, which the test
        // expects to bring the index back to 0.
        tap(OUTSIDE);
        assertEquals(art(R.drawable.back_1, 48, 240), pixel(OUTSIDE));
        assertEquals(1, preferences().getInt("INDEX_BACKGROUND", -1));
        for (int i = 0; i < 15; i++) {
            tap(OUTSIDE);
        }
        assertEquals(art(R.drawable.back_0, 48, 240), pixel(OUTSIDE));
        assertEquals(0, preferences().getInt("INDEX_BACKGROUND", -1));
    }

    @Test
    public void stepGoalShortcutStepsByTwoThousandAndWrapsAfterTwelve() {
        // 4500 steps against the 8K goal after one tap gives 4500 * 100 / 8000 = 56.25, shown as
        // 56.
        steps("4500");
        tap(GOAL);
        // tap() alone updates the goal text, as the later 12K check shows; the invalidate gives
        // the percentage and the goal image a fresh frame.
        engine.invalidate();
        assertEquals("8K", text("textViewStepGoal"));
        assertEquals("56", text("textViewStepPercentage"));
        assertEquals(8, goalImageThousands());
        tap(GOAL);
        tap(GOAL);
        assertEquals("12K", text("textViewStepGoal"));
        // A fourth tap goes past 12K and wraps to 2K; 4500 steps over a 2000 goal would be 225
        // percent, shown as 100.
        tap(GOAL);
        engine.invalidate();
        assertEquals("2K", text("textViewStepGoal"));
        assertEquals("100", text("textViewStepPercentage"));
        assertEquals(2, goalImageThousands());
        // The preference holds 2 for the 2K goal, and the shortcut taps have left the background
        // at back_0.
        assertEquals(2, preferences().getInt("INDEX_STEP_GOAL", -1));
        assertEquals(art(R.drawable.back_0, 48, 240), pixel(OUTSIDE));
    }

    @Test
    public void handsShortcutSwapsTheHandsForTheDigitalTime() {
        // MARKER_ANALOG_ARMS false records the digital mode; the hour hand's pixel is gone and the
        // hour and minute texts are filled.
        tap(HANDS);
        engine.invalidate();
        assertNotEquals(art(R.drawable.hand_hour, 160, 120), pixel(215, 200));
        assertEquals("15", text("textViewHour"));
        assertEquals("00", text("textViewMinute"));
        assertFalse(preferences().getBoolean("MARKER_ANALOG_ARMS", true));

        tap(HANDS);
        assertEquals(art(R.drawable.hand_hour, 160, 120), pixel(215, 200));
        // Back in analog mode the hour text is empty.
        assertEquals("", text("textViewHour"));
        assertTrue(preferences().getBoolean("MARKER_ANALOG_ARMS", false));
    }

    @Test
    public void hourFormatShortcutSwitchesBetween24HourAndAmPm() {
        // Digital mode comes first so that textViewHour shows an hour; in 24-hour mode the marker
        // reads 24, and 15:00 becomes 3 PM after the toggle.
        tap(HANDS);
        assertEquals("15", text("textViewHour"));
        assertEquals("24", text("textViewAMPMMarker"));
        tap(HOUR_FORMAT);
        assertEquals("3", text("textViewHour"));
        assertEquals("PM", text("textViewAMPMMarker"));
        assertFalse(preferences().getBoolean("MARKER_24HOUR_MODE", true));

        // Moves the clock to 03:00 the next day and draws two frames, after which 12-hour mode
        // shows 3 AM.
        WatchFaceHost.setClock(LocalDateTime.of(2026, 12, 16, 3, 0));
        engine.invalidate();
        engine.invalidate();
        assertEquals("3", text("textViewHour"));
        assertEquals("AM", text("textViewAMPMMarker"));
    }

    @Test
    public void guideShortcutShowsTheGuideAndTheNextTapOnlyHidesIt() {
        // Takes a face pixel before the guide covers it. After the guide is shown, a tap on GOAL
        // only hides it: the pixel comes back, the goal stays 6K and the background stays back_0.
        int faceUnderGuide = pixel(200, 330);
        tap(GUIDE);
        assertNotEquals(faceUnderGuide, pixel(200, 330));
        tap(GOAL);
        assertEquals(faceUnderGuide, pixel(200, 330));
        assertEquals("6K", text("textViewStepGoal"));
        assertEquals(art(R.drawable.back_0, 48, 240), pixel(OUTSIDE));
    }

    @Test
    public void batteryComplicationSetsTextAndBand() {
        // Worked example: 85 percent falls in the band of ten above 80, so the bar is band 90.
        battery("85%");
        assertEquals("85", text("textViewBattery"));
        assertEquals(90, barBand(15, R.drawable.battery_0, 10));
    }

    @Test
    public void batteryBandsAtTheirEdgesAndOutOfRangeKeepsTheImage() {
        // Each row is a percent and its expected band. A percent p from 1 to 99 gives floor(p /
        // 10) * 10 + 10, while 0 gives 0 and 100 gives 100. The 101 and -1 rows come after 50, so
        // they expect its band 60: values out of range leave the image unchanged.
        int[][] percentAndBand = {{0, 0}, {9, 10}, {10, 20}, {89, 90}, {90, 100}, {100, 100}, {50, 60}, {101, 60}, {-1, 60}};
        for (int[] row : percentAndBand) {
            battery(row[0] + "%");
            assertEquals("battery " + row[0], row[1], barBand(15, R.drawable.battery_0, 10));
        }
    }

    @Test
    public void stepComplicationSetsCountPercentageAndBand() {
        // Against the default 6000 goal, 4500 steps are exactly 75 percent, which falls in band
        // 80.
        steps("4500");
        engine.invalidate();
        assertEquals("4500", text("textViewStepCount"));
        assertEquals("75", text("textViewStepPercentage"));
        assertEquals(80, barBand(385, R.drawable.step_0, 305));
    }

    @Test
    public void stepPercentageTruncatesCapsAndPicksItsBand() {
        // The goal stays at 6000, so the percentage is steps * 100 / 6000 truncated: 540 gives 9
        // and 5999 gives 99.98, shown as 99. 9000 gives 150, capped at 100.
        String[][] stepsPercentAndBand = {{"0", "0", "0"}, {"540", "9", "10"}, {"600", "10", "20"},
                {"5340", "89", "90"}, {"5400", "90", "100"}, {"5999", "99", "100"}, {"9000", "100", "100"}};
        for (String[] row : stepsPercentAndBand) {
            steps(row[0]);
            engine.invalidate();
            assertEquals("steps " + row[0], row[1], text("textViewStepPercentage"));
            assertEquals("steps " + row[0], Integer.parseInt(row[2]), barBand(385, R.drawable.step_0, 305));
        }
    }

    @Test
    public void heartRateIsReadOnlyWhenPermittedAndShownInItsBand() {
        // Without BODY_SENSORS no listener is registered; after the grant a frame registers one,
        // and hiding the face unregisters it until it is shown again.
        engine.invalidate();
        assertFalse(heartRateListened());
        grantBodySensors();
        engine.invalidate();
        assertTrue(heartRateListened());
        engine.onVisibilityChanged(false);
        assertFalse(heartRateListened());
        engine.onVisibilityChanged(true);
        assertTrue(heartRateListened());

        // Readings, the text and image they give, and the text size in unscaled px.
        float[] readings = {79f, 80f, 99.9f, 100f, 119f, 120f};
        // 99.9 is shown as 99, so the reading is truncated. Readings below 80 use heart_rate_0, 80
        // to 119 use heart_rate_1, and 120 uses heart_rate_2; three digits drop the text size from
        // 18 to 16.
        String[] texts = {"79", "80", "99", "100", "119", "120"};
        int[] images = {R.drawable.heart_rate_0, R.drawable.heart_rate_1, R.drawable.heart_rate_1,
                R.drawable.heart_rate_1, R.drawable.heart_rate_1, R.drawable.heart_rate_2};
        float[] textSizes = {18f, 18f, 18f, 16f, 16f, 16f};
        for (int i = 0; i < readings.length; i++) {
            WatchFaceHost.sendHeartRate(face, heartRateSensor, readings[i]);
            engine.invalidate();
            assertEquals(texts[i], text("textViewHeartRate"));
            // The art point (145, 304) times 1.25 is (181.25, 380), the screen point read here.
            assertEquals(texts[i], art(images[i], 145, 304), pixel(181, 380));
            // Text sizes are compared after the 1.25 scale of the 400 px screen.
            assertEquals(textSizes[i] * 1.25f, textView("textViewHeartRate").getTextSize(), 0.01f);
        }
        // Destroying the engine must drop the sensor listener and leave no registered broadcast
        // receiver.
        engine.onDestroy();
        assertFalse(heartRateListened());
        assertTrue(shadowOf(face.getApplication()).getRegisteredReceivers().isEmpty());
    }

    @Test
    public void dateLineIsCentredWhenItFitsAndScrollsWhenItOverflows() {
        // 1 January 2027 is a Friday, and its short line fits, so it is centred by scrolling left
        // by half the spare width.
        WatchFaceHost.setClock(LocalDateTime.of(2027, 1, 1, 15, 0));
        engine.invalidate();
        TextView date = textView("textViewDate");
        assertEquals("JAN 1, FRI", date.getText().toString());
        float gap = date.getWidth() - date.getPaint().measureText("JAN 1, FRI");
        assertTrue(date.getScrollX() < 0);
        assertEquals(gap / 2, -date.getScrollX(), 1f);

        // The French date overflows: the frame after the change is still at scroll 0, the next at
        // 6, and it must come back to 0 in more than one and fewer than twenty further frames.
        Locale.setDefault(Locale.FRANCE);
        engine.invalidate();
        assertEquals(0, date.getScrollX());
        engine.invalidate();
        assertEquals(6, date.getScrollX());
        int frames = 0;
        while (date.getScrollX() != 0 && frames++ < 20) {
            engine.invalidate();
        }
        assertTrue(frames > 1 && frames < 20);
    }

    @Test
    public void newEngineRestoresTheSavedSettings() {
        // Changes every setting once (background 1, goal 8K, digital time, 12-hour), then destroys
        // the engine so that the new one can only know them from the preferences.
        tap(OUTSIDE);
        tap(GOAL);
        tap(HANDS);
        tap(HOUR_FORMAT);
        engine.onDestroy();

        engine = WatchFaceHost.startEngine(face, screen);
        engine.invalidate();
        assertEquals(art(R.drawable.back_1, 48, 240), pixel(OUTSIDE));
        assertEquals("8K", text("textViewStepGoal"));
        assertEquals("3", text("textViewHour"));
        assertEquals("PM", text("textViewAMPMMarker"));
        assertNotEquals(art(R.drawable.hand_hour, 160, 120), pixel(215, 200));
    }

    @Test
    public void timerDrawsOnlyWhileVisibleAndInteractiveAndFollowsTheZone() {
        // Three seconds of main looper time must post at least three frames while the face is
        // visible and interactive.
        int frames = screen.framesPosted;
        WatchFaceHost.runMainLooper(Duration.ofSeconds(3));
        assertTrue(screen.framesPosted >= frames + 3);

        // 15:00 UTC is 18:00 in Moscow: the hour hand turns to 6.
        assertNotEquals(art(R.drawable.hand_hour, 160, 120), pixel(200, 250));
        // The broadcast is queued on the main looper; running it with zero duration delivers it
        // and redraws in the new zone, moving the hour hand to 6, below the centre at (200, 250).
        TimeZone.setDefault(TimeZone.getTimeZone("Europe/Moscow"));
        face.sendBroadcast(new Intent(Intent.ACTION_TIMEZONE_CHANGED));
        WatchFaceHost.runMainLooper(Duration.ZERO);
        assertEquals(art(R.drawable.hand_hour, 160, 120), pixel(200, 250));

        // In ambient, and again while hidden, the timer must post no frame at all over three
        // seconds.
        engine.onAmbientModeChanged(true);
        frames = screen.framesPosted;
        WatchFaceHost.runMainLooper(Duration.ofSeconds(3));
        assertEquals(frames, screen.framesPosted);

        engine.onAmbientModeChanged(false);
        engine.onVisibilityChanged(false);
        frames = screen.framesPosted;
        WatchFaceHost.runMainLooper(Duration.ofSeconds(3));
        assertEquals(frames, screen.framesPosted);
    }

    @Test
    public void tapsOnAShortcutEdgeAndOnPlainViews() {
        // GOAL's centre is x 200: x 166 still hits the shortcut (6K to 8K), while x 165 misses it
        // and changes the background instead.
        tap(166, 46);
        assertEquals("8K", text("textViewStepGoal"));
        tap(165, 46);
        assertEquals("8K", text("textViewStepGoal"));
        assertEquals(1, preferences().getInt("INDEX_BACKGROUND", -1));
        // The battery text is no shortcut: the tap falls through to the background.
        tap(10, 215);
        // The tap on the battery text makes the second background change, so the index goes from 1
        // to 2.
        assertEquals(2, preferences().getInt("INDEX_BACKGROUND", -1));
    }

    @Test
    public void complicationDataWithoutShortTextOnlyRedraws() {
        // Data with a null short text must still cause exactly one frame while keeping the last
        // battery text, 50.
        battery("50%");
        int frames = screen.framesPosted;
        engine.sendSystemProviderData(SystemProviders.WATCH_BATTERY, new ComplicationData(null));
        assertEquals(frames + 1, screen.framesPosted);
        assertEquals("50", text("textViewBattery"));
    }

    private void tap(int[] point) {
        tap(point[0], point[1]);
    }

    private void tap(int x, int y) {
        // dispatchTap reaches the face only if its watch face style accepts taps.
        engine.dispatchTap(x, y);
    }

    private void ambient() {
        // A mode change followed by a tick, the way the watch enters ambient; the ambient checks
        // read the frame after both.
        engine.onAmbientModeChanged(true);
        engine.onTimeTick();
    }

    private void battery(String text) {
        engine.sendSystemProviderData(SystemProviders.WATCH_BATTERY, WatchFaceHost.shortText(text));
    }

    private void steps(String text) {
        engine.sendSystemProviderData(SystemProviders.STEP_COUNT, WatchFaceHost.shortText(text));
    }

    private void grantBodySensors() {
        shadowOf(face.getApplication()).grantPermissions(Manifest.permission.BODY_SENSORS);
    }

    private boolean heartRateListened() {
        // The engine itself is the sensor listener, so its registration is checked for the
        // heart-rate sensor.
        return WatchFaceHost.sensors(face).hasListener((SensorEventListener) engine, heartRateSensor);
    }

    private SharedPreferences preferences() {
        // The preferences file is named by the app_id string, the same file the engine saves its
        // settings to.
        return face.getSharedPreferences(face.getString(R.string.app_id), Context.MODE_PRIVATE);
    }

    private int pixel(int[] point) {
        return pixel(point[0], point[1]);
    }

    private int pixel(int x, int y) {
        return screen.bitmap.getPixel(x, y);
    }

    /** A pixel of the unscaled art. */
    private int art(int drawable, int x, int y) {
        return BitmapFactory.decodeResource(face.getResources(), drawable).getPixel(x, y);
    }

    /**
     * The band (0 to 100) of the battery or step bar drawn in column x: its art grows 1 px per
     * percent from 6 px, up from y 158.
     */
    private int barBand(int x, int band0Drawable, int artX) {
        // The band-0 colour is read from art row 155 inside the bar, and rows are counted up from
        // screen y 195 while they match. The +2 adds back the rows below 195, since the bar's
        // foot, art y 158, lies at about 197.5 on screen. Example: band 90 is 96 art px, about 120
        // screen px, and (120 + 2) / 1.25 - 6 = 91.6 rounds to 90.
        int colour = art(band0Drawable, artX, 155);
        int length = 0;
        while (pixel(x, 195 - length) == colour) {
            length++;
        }
        return Math.round(((length + 2) / 1.25f - 6) / 10f) * 10;
    }

    /** The goal the goal image shows: its bar is 4 px per thousand steps wide from x 188. */
    private int goalImageThousands() {
        // The colour comes from screen (240, 12) inside the bar, and the count starts at x 237, 2
        // px in from 188 * 1.25 = 235. Each thousand is 4 * 1.25 = 5 screen px, so for 8K: 40 px,
        // about 38 counted, and (38 + 2) / 5 = 8.
        int colour = pixel(240, 12);
        int width = 0;
        while (pixel(237 + width, 12) == colour) {
            width++;
        }
        return Math.round((width + 2) / 5f);
    }

    private TextView textView(String field) {
        try {
            // The views are private fields of the engine class; a failed lookup becomes an
            // AssertionError, so a renamed field fails the test instead of passing.
            java.lang.reflect.Field view = engine.getClass().getDeclaredField(field);
            view.setAccessible(true);
            return (TextView) view.get(engine);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private String text(String field) {
        return textView(field).getText().toString();
    }
}
