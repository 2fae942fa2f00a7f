/*
 * Stand-in for the Wear wearable support library, which no reachable registry serves. It holds only
 * what this project and its host example call.
 */
package android.support.wearable.complications;

import android.content.Context;

/** A complication's text; plain text reads the same at any time. */
public class ComplicationText {
    private final CharSequence text;

    private ComplicationText(CharSequence text) {
        this.text = text;
    }

    public static ComplicationText plainText(CharSequence text) {
        return new ComplicationText(text);
    }

    public CharSequence getText(Context context, long dateTimeMillis) {
        return text;
    }
}
