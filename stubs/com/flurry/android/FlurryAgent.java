/*
 * Plain stand-in for the Flurry analytics service: the one call the app makes, which here sends
 * nothing anywhere.
 */
package com.flurry.android;

import android.content.Context;

public final class FlurryAgent {
    private FlurryAgent() {
    }

    public static void init(Context context, String apiKey) {
    }
}
