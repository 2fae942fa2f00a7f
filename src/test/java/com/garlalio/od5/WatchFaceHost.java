/*
 * Its static helpers are shared by the other tests, and its run test plays a scripted session from
 * system properties. run sets the clock before building the service, the sensor and the engine, in
 * that order, then answers the permission request and feeds battery and step data. It saves a
 * frame after the first draw, after each tap, after three seconds of main looper time (after an
 * optional zone change), in ambient, and after a restart. Screen is the only link between engine
 * and files: every drawn frame lands in its bitmap, which save writes as PNG.
 */
package com.garlalio.od5;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.support.wearable.complications.ComplicationData;
import android.support.wearable.complications.ComplicationText;
import android.support.wearable.complications.SystemProviders;
import android.support.wearable.watchface.CanvasWatchFaceService;
import android.view.Surface;
import android.view.SurfaceHolder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.SensorBuilder;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSensorManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.time.Duration;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.Arrays;
import java.util.TimeZone;

/**
 * Does the watch's part for MyWatchFace under Robolectric: makes the service and its engine, hands
 * it a surface, the user's answer to the permission request, complication data, a heart-rate
 * reading and taps, and writes the frames to target/face/. Started by
 * {@code mvn -q test -Dtest=WatchFaceHost}, with the inputs that the README lists.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WatchFaceHost {
    /** The watch's screen: a square surface whose frames land in a bitmap. */
    static class Screen implements SurfaceHolder {
        final Bitmap bitmap;
        int framesPosted;

        Screen(int size) {
            bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        }

        int size() {
            return bitmap.getWidth();
        }

        @Override
        public Canvas lockCanvas() {
            // Each frame draws over the last in the same bitmap; nothing clears it in between.
            return new Canvas(bitmap);
        }

        @Override
        public Canvas lockCanvas(Rect dirty) {
            return lockCanvas();
        }

        @Override
        public void unlockCanvasAndPost(Canvas canvas) {
            // Only counts the post; tests compare framesPosted before and after a step to see
            // whether it drew.
            framesPosted++;
        }

        @Override
        public Rect getSurfaceFrame() {
            // CanvasWatchFaceService.invalidate passes this as the draw bounds, so onDraw always
            // gets the whole square.
            return new Rect(0, 0, size(), size());
        }

        @Override
        public void addCallback(Callback callback) {
        }

        @Override
        public void removeCallback(Callback callback) {
        }

        @Override
        public boolean isCreating() {
            return false;
        }

        @Override
        public void setType(int type) {
        }

        @Override
        public void setFixedSize(int width, int height) {
        }

        @Override
        public void setSizeFromLayout() {
        }

        @Override
        public void setFormat(int format) {
        }

        @Override
        public void setKeepScreenOn(boolean screenOn) {
        }

        @Override
        public Surface getSurface() {
            return null;
        }
    }

    static ShadowSensorManager sensors(Context context) {
        return shadowOf((SensorManager) context.getSystemService(Context.SENSOR_SERVICE));
    }

    /** The watch's heart-rate sensor, added to the sensor manager before an engine is made. */
    static Sensor addHeartRateSensor(Context context) {
        Sensor sensor = SensorBuilder.newBuilder().setType(Sensor.TYPE_HEART_RATE).build();
        // Registered with the context's shadow sensor manager, which sendHeartRate later delivers
        // readings through.
        sensors(context).addSensor(sensor);
        return sensor;
    }

    static void sendHeartRate(Context context, Sensor sensor, float beatsPerMinute) {
        // The event reaches every listener registered for the sensor, with the reading as its only
        // value.
        sensors(context).sendSensorEventToListeners(SensorEventBuilder.newBuilder(sensor, new float[]{beatsPerMinute}).build());
    }

    /** Makes an engine as the system does when the face is shown, up to its first visible frame. */
    static CanvasWatchFaceService.Engine startEngine(MyWatchFace face, Screen screen) {
        CanvasWatchFaceService.Engine engine = (CanvasWatchFaceService.Engine) face.onCreateEngine();
        // Order matters: onCreate stores the holder that invalidate draws on, and until
        // onSurfaceChanged marks a surface, invalidate draws nothing.
        engine.onCreate(screen);
        engine.onPropertiesChanged(new Bundle());
        engine.onSurfaceChanged(screen, PixelFormat.RGBA_8888, screen.size(), screen.size());
        // Visibility comes last, so the engine sees a surface before it becomes visible.
        engine.onVisibilityChanged(true);
        return engine;
    }

    /**
     * Opens RequestPermissionActivity from the intent that the engine started and gives the user's
     * answer; a grant also grants the permission to the app.
     */
    static void answerPermissionRequest(MyWatchFace face, boolean granted) {
        // Fails if the engine started no activity, since the intent would then be null.
        Intent request = shadowOf(face).getNextStartedActivity();
        RequestPermissionActivity activity =
                Robolectric.buildActivity(RequestPermissionActivity.class, request).setup().get();
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        if (granted) {
            // The grant goes in before onRequestPermissionsResult, so the app already holds it
            // when the activity hears the answer.
            shadowOf(face.getApplication()).grantPermissions(asked.requestedPermissions);
        }
        // One result per requested permission, all equal to the given answer.
        int[] results = new int[asked.requestedPermissions.length];
        Arrays.fill(results, granted ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, results);
    }

    static ComplicationData shortText(String text) {
        return new ComplicationData(ComplicationText.plainText(text));
    }

    static void setClock(LocalDateTime localTime) {
        // The local time is read in the current default zone, so callers set the zone first; 15:00
        // in UTC becomes 15:00Z.
        SystemClock.setCurrentTimeMillis(localTime.atZone(ZoneId.systemDefault()).toInstant().toEpochMilli());
    }

    static void runMainLooper(Duration duration) {
        // Advances the main looper's clock by the duration and runs every task that falls due,
        // including the face's timer and queued broadcasts; with zero it only runs what is due
        // now.
        shadowOf(Looper.getMainLooper()).idleFor(duration);
    }

    @Test
    public void run() throws IOException {
        ShadowLog.stream = System.out;
        String time = System.getProperty("face.time");
        // Without face.time the real current time is used, so the frames differ from run to run.
        setClock(time != null ? LocalDateTime.parse(time) : LocalDateTime.now());
        Screen screen = new Screen(Integer.parseInt(System.getProperty("face.size", "400")));
        File frames = new File("target/face");
        frames.mkdirs();

        MyWatchFace face = Robolectric.setupService(MyWatchFace.class);
        Sensor heartRateSensor = addHeartRateSensor(face);
        CanvasWatchFaceService.Engine engine = startEngine(face, screen);
        // Any value but "denied", the property's absence included, grants the permission.
        answerPermissionRequest(face, !"denied".equals(System.getProperty("face.permission", "granted")));
        engine.sendSystemProviderData(SystemProviders.WATCH_BATTERY, shortText(System.getProperty("face.battery", "100%")));
        engine.sendSystemProviderData(SystemProviders.STEP_COUNT, shortText(System.getProperty("face.steps", "0")));
        engine.invalidate();
        save(screen, new File(frames, "first.png"));

        // The reading comes after first.png is saved, so that frame shows none.
        sendHeartRate(face, heartRateSensor, Float.parseFloat(System.getProperty("face.heartRate", "72")));
        // Taps are "x,y" pairs split on whitespace or ';'. Empty pieces are skipped, yet they
        // still use up a number: "1,2; 3,4" splits into "1,2", "" and "3,4", and writes tap-1.png
        // and tap-3.png.
        String[] taps = System.getProperty("face.taps", "").trim().split("\\s+|;");
        for (int i = 0; i < taps.length; i++) {
            if (taps[i].isEmpty()) {
                continue;
            }
            String[] point = taps[i].split(",");
            engine.dispatchTap(Integer.parseInt(point[0].trim()), Integer.parseInt(point[1].trim()));
            // Each tap is followed by a redraw, so each file shows the tap's effect.
            engine.invalidate();
            save(screen, new File(frames, "tap-" + (i + 1) + ".png"));
        }

        String zone = System.getProperty("face.zone");
        if (zone != null) {
            // The broadcast is only queued here; the runMainLooper call below delivers it.
            TimeZone.setDefault(TimeZone.getTimeZone(zone));
            face.sendBroadcast(new Intent(Intent.ACTION_TIMEZONE_CHANGED));
        }
        runMainLooper(Duration.ofSeconds(3));
        save(screen, new File(frames, "interactive.png"));

        // Entering ambient is a mode change followed by a tick, as in MyWatchFaceTest.
        engine.onAmbientModeChanged(true);
        engine.onTimeTick();
        save(screen, new File(frames, "ambient.png"));

        engine.onDestroy();
        // The new engine draws on the same screen, so restarted.png shows what it restored from
        // the saved preferences.
        startEngine(face, screen).invalidate();
        save(screen, new File(frames, "restarted.png"));
        System.out.println("Frames written to " + frames.getPath());
    }

    private static void save(Screen screen, File file) throws IOException {
        try (OutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality argument of 100 has no effect.
            screen.bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
