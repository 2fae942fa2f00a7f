/*
 * Requests the permissions named in its launching intent, logs whether each was granted, then
 * closes itself.
 */
package com.garlalio.od5;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.util.Log;

import androidx.core.app.ActivityCompat;

public class RequestPermissionActivity extends Activity {

    /**
     * Never assigned, so it stays 0 and is only the fallback request code.
     */
    private static int PERMISSIONS_CODE;

    String[] mPermissions;
    int mRequestCode;

    /**
     * 권한 요청 결과를 로그로 남기고 액티비티를 종료한다.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        // Results for another request code are not logged, but the activity still finishes.
        if (requestCode == mRequestCode) {
            for (int i = 0; i < permissions.length; i++) {
                String permission = permissions[i];
                int grantResult = grantResults[i];

                String permitResult = grantResult == PackageManager.PERMISSION_GRANTED ? "granted" : "revoked";
                Log.i("PermissionRequestActivity", permission + " " + permitResult);
            }
        }
        finish();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Permissions arrive as one semicolon-separated string, e.g. "A;B" gives two entries. This
        // runs on every start, not just creation.
        mPermissions = getIntent().getStringExtra("KEY_PERMISSIONS").split(";");
        mRequestCode = getIntent().getIntExtra("KEY_REQUEST_CODE", PERMISSIONS_CODE);
        ActivityCompat.requestPermissions(this, mPermissions, mRequestCode);
    }
}
