/*
 * Reports the device's network signal and battery level to the Unity object "CustomManager" each
 * time the telephony signal strength changes. SetPower stores a battery-status intent, a context
 * and a WifiManager. onSignalStrengthsChanged reads all three, so SetPower must run before the
 * listener is registered. The message goes to the Unity method "ShowSigna". It is either
 * "Wifi^<abs RSSI>^<battery>" or "Mobile^<level>^<battery>".
 */
package com.galnorix.bingxue.mi;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

public class MyPhoneStateListener extends PhoneStateListener {
    public static final String MOBILE = "MOBILE";
    boolean  isPowerSet = false;
    /**
     * Holds the ACTION_BATTERY_CHANGED intent passed to SetPower; the battery level is read from
     * its EXTRA_LEVEL extra.
     */
    Intent batteryStatus = null;
    Context context = null;

    WifiManager wifiManager = null;

    /**
     * Must run before the listener is registered, because the callback reads batteryStatus,
     * context and wifiManager.
     */
    public void SetPower(Intent batteryStatus,Context context)
    {
        this.batteryStatus = batteryStatus;
        isPowerSet = true;
        this.context = context;
        // Fetched once from the given context so that each callback reuses it.
        wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
    }
    public static final String WIFI = "WIFI";
    public static final String MOBILE_CMNET = "CMNET";
    public static final String MOBILE_CMWAP = "CMWAP";

    @Override
    public void onSignalStrengthsChanged(SignalStrength signalStrength) {
        super.onSignalStrengthsChanged(signalStrength);
        // Falls back to 0 when the intent has no level extra.
        int batteryLevel = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null result (no active network) or any non-Wi-Fi type takes the mobile branch.
        NetworkInfo ni = cm.getActiveNetworkInfo();
        //判断网络信号类型

        if (ni != null && ni.getType() == ConnectivityManager.TYPE_WIFI)
        {
            // RSSI is a negative dBm value, so Math.abs turns -65 into "65". A smaller number here
            // means a stronger Wi-Fi signal.
            String wifiStrength = Integer.toString(Math.abs(wifiManager.getConnectionInfo().getRssi()));
            UnityPlayer.UnitySendMessage("CustomManager", "ShowSigna","Wifi^"+wifiStrength+"^"+Integer.toString(batteryLevel));
            Log.e("SDKManager", "onSignalStrengthsChanged: "+"Wif信号获取回传 " );

        }

        else
        {
            //移动网络信号强度
            signalStrength.getCdmaDbm();
            // getLevel gives a coarse bucket from 0 to 4. For example, level 3 with battery 80
            // sends "Mobile^3^80".
            int level= signalStrength.getLevel();
            UnityPlayer.UnitySendMessage("CustomManager", "ShowSigna","Mobile^"+Integer.toString(level)+"^"+Integer.toString(batteryLevel));
            Log.e("SDKManager", "onSignalStrengthsChanged: "+"移动网络信号获取回传 " );
        }
    }

}
