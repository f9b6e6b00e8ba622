// Plain stand-in for the Unity engine's player view; the real one ships with Unity. It runs no
// game: each call is written to the log, and so is each message sent to the Unity side.
package com.unity3d.player;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.FrameLayout;

public class UnityPlayer extends FrameLayout {
    public static Activity currentActivity;

    /**
     * The events argument is ignored, so this stub never calls onUnityPlayerUnloaded or
     * onUnityPlayerQuitted, unlike Unity's player, which calls them when it unloads or quits.
     */
    public UnityPlayer(Context context, IUnityPlayerLifecycleEvents events) {
        super(context);
        currentActivity = (Activity) context;
        setFocusable(true);
        setFocusableInTouchMode(true);
    }

    public static void UnitySendMessage(String gameObject, String method, String message) {
        Log.i("UnitySendMessage", gameObject + "." + method + ": " + message);
    }

    private static void called(String what) {
        Log.i("UnityPlayer", what);
    }

    public void newIntent(Intent intent) { called("newIntent " + intent.getDataString()); }

    public void destroy() { called("destroy"); }

    public void pause() { called("pause"); }

    public void resume() { called("resume"); }

    public void lowMemory() { called("lowMemory"); }

    public void configurationChanged(Configuration config) { called("configurationChanged"); }

    public void windowFocusChanged(boolean hasFocus) { called("windowFocusChanged " + hasFocus); }

    public boolean injectEvent(KeyEvent event) {
        called("injectEvent " + event);
        return true;
    }

    public boolean injectEvent(MotionEvent event) {
        called("injectEvent " + event);
        return true;
    }
}
