// Plain stand-in for the Xiaomi game-centre SDK (a sign-in service): the exit-dialog callback.
package com.xiaomi.gamecenter.sdk;

public interface OnExitListner {
    void onExit(int code);
}
