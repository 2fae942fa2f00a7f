/*
 * Stand-in for the Wear wearable support library, which no reachable registry serves. It holds only
 * what this project and its host example call.
 */
package android.support.wearable.complications;

/** Data that a complication provider sends to a watch face. */
public class ComplicationData {
    public static final int TYPE_SHORT_TEXT = 3;

    private final ComplicationText shortText;

    /** shortText may be null, for data that has none. */
    public ComplicationData(ComplicationText shortText) {
        // Unlike the library's typed Builder, this stores only text.
        this.shortText = shortText;
    }

    public ComplicationText getShortText() {
        return shortText;
    }
}
