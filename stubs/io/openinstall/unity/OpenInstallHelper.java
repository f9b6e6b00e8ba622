// Plain stand-in for OpenInstall's Unity glue: it logs the wake-up link it is given.
package io.openinstall.unity;

import android.content.Intent;
import android.util.Log;

public class OpenInstallHelper {
    public static void getWakeUp(Intent intent) {
        Log.i("OpenInstall", "getWakeUp " + intent.getDataString());
    }
}
