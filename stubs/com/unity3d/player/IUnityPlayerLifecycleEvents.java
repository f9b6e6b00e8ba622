// Plain stand-in for the Unity engine's lifecycle callback interface; the real one ships with Unity.
package com.unity3d.player;

public interface IUnityPlayerLifecycleEvents {
    void onUnityPlayerUnloaded();

    void onUnityPlayerQuitted();
}
