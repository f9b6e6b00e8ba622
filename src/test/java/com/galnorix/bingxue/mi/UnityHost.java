/*
 * Launches WXEntryActivity once and runs every entry of the calls property against that one
 * instance in order, so state left by one call, such as clipboard text, is seen by the next.
 */
package com.galnorix.bingxue.mi;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Method;

/**
 * The start: plays the host's part. Android (Robolectric) launches the activity, then each
 * ';'-separated call "method arg..." in -Dcalls is invoked by name, as Unity's AndroidJavaObject.Call
 * does. Run: mvn -q test -Dtest=UnityHost -Dcalls='copyText hi;getCopyText a'
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHost {
    @Test
    public void run() throws Exception {
        // Set before the launch so log lines written during onCreate also reach the console.
        ShadowLog.stream = System.out;
        WXEntryActivity activity = Robolectric.buildActivity(WXEntryActivity.class).create().start().resume().get();
        for (String call : System.getProperty("calls", "").split(";")) {
            String[] words = call.trim().split(" ");
            // Skips empty entries: an unset property gives one empty entry, and ";;" or a trailing
            // ";" give more.
            if (words[0].isEmpty()) {
                continue;
            }
            for (Method method : WXEntryActivity.class.getMethods()) {
                Class<?>[] types = method.getParameterTypes();
                if (method.getName().equals(words[0]) && types.length == words.length - 1) {
                    Object[] args = new Object[types.length];
                    for (int i = 0; i < args.length; i++) {
                        String word = words[i + 1];
                        // Only int, Context and String parameters can be filled; a non-numeric
                        // word for an int throws NumberFormatException.
                        args[i] = types[i] == int.class ? Integer.valueOf(word) : types[i] == Context.class ? activity : word;
                    }
                    System.out.println(call.trim() + " -> " + method.invoke(activity, args));
                }
            }
        }
    }
}
