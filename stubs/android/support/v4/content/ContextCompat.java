/*
 * Stand-in for the support library's ContextCompat: no served support library has
 * startForegroundService, so this small replacement holds only that member and hands it on to
 * Context.startForegroundService, or to Context.startService before Oreo.
 */
package android.support.v4.content;

import android.content.Context;
import android.content.Intent;
import android.os.Build;

public class ContextCompat {
    public static void startForegroundService(Context context, Intent intent) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            context.startForegroundService(intent);
        else
            context.startService(intent);
    }
}
