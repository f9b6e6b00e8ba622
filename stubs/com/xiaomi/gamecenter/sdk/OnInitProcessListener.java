// Plain stand-in for the Xiaomi game-centre SDK (a sign-in service): the init callback.
package com.xiaomi.gamecenter.sdk;

import java.util.List;

public interface OnInitProcessListener {
    void finishInitProcess(List<String> loginMethods, int gameConfig);

    void onMiSplashEnd();
}
