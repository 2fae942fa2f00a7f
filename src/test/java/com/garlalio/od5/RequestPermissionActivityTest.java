/*
 * Checks RequestPermissionActivity as a new MyWatchFace engine starts it. The activity asks for
 * BODY_SENSORS with request code 0. For that code it logs the answer, granted or revoked, under
 * the PermissionRequestActivity tag, and it finishes whatever code the result carries. Each
 * activity is built from the very intent the engine issued, so the tests also prove that starting
 * an engine sends that intent.
 */
package com.garlalio.od5;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RequestPermissionActivityTest {

    /** Opens the activity from the intent that a new watch face engine starts. */
    private RequestPermissionActivity openFromWatchFace() {
        MyWatchFace face = Robolectric.setupService(MyWatchFace.class);
        WatchFaceHost.startEngine(face, new WatchFaceHost.Screen(400));
        // startEngine leaves the activity intent queued in the service's shadow, where
        // getNextStartedActivity takes it.
        Intent request = shadowOf(face).getNextStartedActivity();
        return Robolectric.buildActivity(RequestPermissionActivity.class, request).setup().get();
    }

    @Test
    public void asksForBodySensorsLogsTheAnswerAndFinishes() {
        RequestPermissionActivity activity = openFromWatchFace();
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(new String[]{Manifest.permission.BODY_SENSORS}, asked.requestedPermissions);
        assertEquals(0, asked.requestCode);

        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(Manifest.permission.BODY_SENSORS + " revoked",
                ShadowLog.getLogsForTag("PermissionRequestActivity").get(0).msg);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void logsAGrantAndFinishesWithoutLoggingOnAnotherRequestCode() {
        RequestPermissionActivity activity = openFromWatchFace();
        String[] permissions = {Manifest.permission.BODY_SENSORS};
        // Code 7 is not the 0 that the activity asked with, so nothing is logged, yet the activity
        // still finishes.
        activity.onRequestPermissionsResult(7, permissions, new int[]{PackageManager.PERMISSION_GRANTED});
        assertTrue(ShadowLog.getLogsForTag("PermissionRequestActivity").isEmpty());
        assertTrue(activity.isFinishing());

        // A second face and activity, because the first activity is already finishing.
        activity = openFromWatchFace();
        activity.onRequestPermissionsResult(0, permissions, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(Manifest.permission.BODY_SENSORS + " granted",
                ShadowLog.getLogsForTag("PermissionRequestActivity").get(0).msg);
    }
}
