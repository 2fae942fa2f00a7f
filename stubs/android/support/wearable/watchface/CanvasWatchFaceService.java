/*
 * Stand-in for the Wear wearable support library, which no reachable registry serves. It holds only
 * what this project and its host example call.
 */
package android.support.wearable.watchface;

import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.SurfaceHolder;

/** A watch face service whose engine draws each frame on a canvas of the surface. */
public abstract class CanvasWatchFaceService extends WatchFaceService {

    public class Engine extends WatchFaceService.Engine {
        private boolean hasSurface;

        @Override
        public void onSurfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            super.onSurfaceChanged(holder, format, width, height);
            hasSurface = true;
        }

        @Override
        public void onDestroy() {
            hasSurface = false;
            super.onDestroy();
        }

        public void onDraw(Canvas canvas, Rect bounds) {
        }

        /** Draws a frame at once, once a surface exists. */
        public void invalidate() {
            // Draws at once on the caller's thread, whereas the library's invalidate only
            // schedules a redraw.
            if (!hasSurface) {
                return;
            }
            SurfaceHolder holder = getSurfaceHolder();
            Canvas canvas = holder.lockCanvas();
            if (canvas == null) {
                return;
            }
            try {
                onDraw(canvas, holder.getSurfaceFrame());
            } finally {
                holder.unlockCanvasAndPost(canvas);
            }
        }
    }
}
