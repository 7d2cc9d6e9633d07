// Stand-in for the Cocos2d-x engine's Cocos2dxHelper: only what the plug-ins call. The engine's
// GL thread is the main looper here.
package org.cocos2dx.lib;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

public class Cocos2dxHelper {
    private static Activity activity;

    public static void init(Activity activity) {
        Cocos2dxHelper.activity = activity;
    }

    public static String getCocos2dxWritablePath() {
        return activity.getFilesDir().getAbsolutePath();
    }

    public static void runOnGLInnerThread(Runnable runnable, boolean immediately) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
