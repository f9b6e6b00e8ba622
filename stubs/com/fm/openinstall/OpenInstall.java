// Plain stand-in for the OpenInstall attribution SDK, a remote service: it logs what it is given.
package com.fm.openinstall;

import android.util.Log;

import java.util.Arrays;

public class OpenInstall {
    public static void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        Log.i("OpenInstall", "onRequestPermissionsResult " + requestCode + " "
                + Arrays.toString(permissions) + " " + Arrays.toString(grantResults));
    }
}
