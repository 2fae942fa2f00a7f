/*
 * Stand-in for the Wear wearable support library, which no reachable registry serves. It holds only
 * what this project and its host example call.
 */
package android.support.wearable.watchface;

import android.os.Bundle;
import android.os.SystemClock;
import android.service.wallpaper.WallpaperService;
import android.support.wearable.complications.ComplicationData;
import android.util.SparseIntArray;
import android.view.SurfaceHolder;

/**
 * A wallpaper service whose engine also learns the watch's ambient mode, properties, taps and
 * complication data.
 */
public abstract class WatchFaceService extends WallpaperService {
    public static final String PROPERTY_LOW_BIT_AMBIENT = "low_bit_ambient";
    public static final String PROPERTY_BURN_IN_PROTECTION = "burn_in_protection";
    public static final int INTERRUPTION_FILTER_NONE = 3;
    public static final int TAP_TYPE_TAP = 2;

    public class Engine extends WallpaperService.Engine {
        private SurfaceHolder surfaceHolder;
        private boolean visible;
        private boolean ambient;
        private WatchFaceStyle watchFaceStyle;
        /** Complication id to the system provider chosen for it. */
        private final SparseIntArray defaultProviders = new SparseIntArray();
        private int[] activeComplications = new int[0];

        @Override
        public void onCreate(SurfaceHolder holder) {
            super.onCreate(holder);
            surfaceHolder = holder;
        }

        @Override
        public SurfaceHolder getSurfaceHolder() {
            return surfaceHolder;
        }

        @Override
        public void onVisibilityChanged(boolean visible) {
            super.onVisibilityChanged(visible);
            this.visible = visible;
        }

        @Override
        public boolean isVisible() {
            return visible;
        }

        public void onAmbientModeChanged(boolean inAmbientMode) {
            ambient = inAmbientMode;
        }

        public boolean isInAmbientMode() {
            return ambient;
        }

        public void onPropertiesChanged(Bundle properties) {
        }

        public void onTimeTick() {
        }

        public void onInterruptionFilterChanged(int interruptionFilter) {
        }

        public void onTapCommand(int tapType, int x, int y, long eventTime) {
        }

        public void onComplicationDataUpdate(int complicationId, ComplicationData complicationData) {
        }

        public void setWatchFaceStyle(WatchFaceStyle watchFaceStyle) {
            this.watchFaceStyle = watchFaceStyle;
        }

        /**
         * The type is ignored here; the library passes it to the system along with the provider.
         */
        public void setDefaultSystemComplicationProvider(int complicationId, int systemProvider, int type) {
            defaultProviders.put(complicationId, systemProvider);
        }

        public void setActiveComplications(int... complicationIds) {
            activeComplications = complicationIds.clone();
        }

        /** The system's side: a tap on the screen reaches the face only if its style accepts taps. */
        public void dispatchTap(int x, int y) {
            // No such hook exists in the library, where the system delivers taps itself.
            if (watchFaceStyle != null && watchFaceStyle.getAcceptsTapEvents()) {
                onTapCommand(TAP_TYPE_TAP, x, y, SystemClock.uptimeMillis());
            }
        }

        /**
         * The system's side: hands a system provider's data to every active complication that has
         * it as its default provider.
         */
        public void sendSystemProviderData(int systemProvider, ComplicationData complicationData) {
            // Also a test hook absent from the library; data reaches only active ids mapped to
            // this provider.
            for (int complicationId : activeComplications) {
                if (defaultProviders.get(complicationId, -1) == systemProvider) {
                    onComplicationDataUpdate(complicationId, complicationData);
                }
            }
        }
    }
}
