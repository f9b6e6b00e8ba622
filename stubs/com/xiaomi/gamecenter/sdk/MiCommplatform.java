// Plain stand-in for the Xiaomi game-centre SDK, a sign-in service that is not rebuilt here. There
// is no server: a login after the player's consent gets a uid and session id made up for it, and
// the exit dialog answers that the player confirmed.
package com.xiaomi.gamecenter.sdk;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.xiaomi.gamecenter.sdk.entry.MiAccountInfo;
import com.xiaomi.gamecenter.sdk.entry.MiAppInfo;

import java.util.ArrayList;
import java.util.UUID;

public class MiCommplatform {
    private static MiCommplatform instance = new MiCommplatform();
    private MiAppInfo appInfo;
    private boolean userAgreed;

    public static void Init(Context context, MiAppInfo appInfo, OnInitProcessListener listener) {
        instance = new MiCommplatform();
        instance.appInfo = appInfo;
        Log.i("MiCommplatform", "Init " + appInfo);
        listener.finishInitProcess(new ArrayList<String>(), 0);
        listener.onMiSplashEnd();
    }

    public static MiCommplatform getInstance() { return instance; }

    public void onUserAgreed(Activity activity) {
        userAgreed = true;
        Log.i("MiCommplatform", "onUserAgreed");
    }

    public void miLogin(Activity activity, OnLoginProcessListener listener) {
        if (!userAgreed) {
            listener.finishLoginProcess(-102, null);
            return;
        }
        String uid = Long.toString(UUID.randomUUID().getMostSignificantBits() & Long.MAX_VALUE);
        listener.finishLoginProcess(0, new MiAccountInfo(uid, UUID.randomUUID().toString()));
    }

    public void miAppExit(Activity activity, OnExitListner listener) {
        Log.i("MiCommplatform", "miAppExit");
        listener.onExit(10001);
    }
}
