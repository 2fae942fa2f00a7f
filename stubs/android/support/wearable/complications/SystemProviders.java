/*
 * Stand-in for the Wear wearable support library, which no reachable registry serves. It holds only
 * what this project and its host example call.
 */
package android.support.wearable.complications;

/** Ids of the system's complication providers. */
public class SystemProviders {
    public static final int WATCH_BATTERY = 1;
    public static final int STEP_COUNT = 4;
}
