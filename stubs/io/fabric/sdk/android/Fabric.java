// Stand-in for the crash-reporting SDK's entry point: its server cannot be reached here, so
// starting it does nothing.
package io.fabric.sdk.android;

import android.content.Context;

public class Fabric {
    public static void with(Context context, Object... kits) {
    }
}
