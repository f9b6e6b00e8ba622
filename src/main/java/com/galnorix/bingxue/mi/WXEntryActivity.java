/*
 * Hosts the Unity player and bridges it to Android and several SDKs. onCreate builds the
 * UnityPlayer, initialises the Xiaomi game center SDK and asks for the record-audio permission.
 * The lifecycle, memory, configuration, focus and input overrides forward to mUnityPlayer, which
 * is null until onCreate has run. Public methods taking a String act as entry points: clipboard
 * access, Qsu setup and ports, emulator checks, screenshots, Xiaomi login and exit, and signal and
 * battery monitoring. Several send results back through UnitySendMessage to "CustomManager".
 * StartSignOrBattery sets telep, listener and isOpenListener; onPause and onResume read them to
 * stop and restart signal callbacks.
 */
package com.galnorix.bingxue.mi;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;

import com.Qsu;
import com.fm.openinstall.OpenInstall;
import com.unity3d.player.IUnityPlayerLifecycleEvents;
import com.unity3d.player.UnityPlayer;
import com.xiaomi.gamecenter.sdk.MiCommplatform;
import com.xiaomi.gamecenter.sdk.OnExitListner;
import com.xiaomi.gamecenter.sdk.OnInitProcessListener;
import com.xiaomi.gamecenter.sdk.OnLoginProcessListener;
import com.xiaomi.gamecenter.sdk.entry.MiAccountInfo;
import com.xiaomi.gamecenter.sdk.entry.MiAppInfo;

import io.openinstall.unity.OpenInstallHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

public class WXEntryActivity extends Activity implements IUnityPlayerLifecycleEvents {
    protected UnityPlayer mUnityPlayer;
    TelephonyManager telep;
    MyPhoneStateListener listener = null;
    MiAppInfo appInfo = null;
   /**
    * Becomes true only after StartSignOrBattery. Until then telep and listener are null, so
    * onPause and onResume must skip them.
    */
   boolean   isOpenListener = false;

    /**
     * Set in onPause and cleared in onResume; isApplicationInBackground returns it.
     */
    protected boolean pausingState = false;
    private boolean IsGetToken = false;
    /**
     * Returns the command line unchanged. onCreate routes the "unity" intent extra through it
     * before the player is built.
     */
    protected String updateUnityCommandLineArguments(String cmdLine){return cmdLine;}
    public boolean isApplicationInBackground(){
        return pausingState;
    }
    @Override
    public void onUnityPlayerUnloaded() {
        // When Unity unloads, the task is sent to the back rather than finished, so the activity
        // stays alive.
        moveTaskToBack(true);
    }

    @Override
    public void onUnityPlayerQuitted() {
        // A Unity quit ends the whole process at once.
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    public void onThreadHandler(Message msg){
    }

    @Override protected void onNewIntent(Intent intent)
    {
        // Replace the current intent with the one caught here so the latest one is available.
        setIntent(intent);
             // The new intent goes to OpenInstall for wake-up handling before Unity receives it.
             OpenInstallHelper.getWakeUp(intent);
        mUnityPlayer.newIntent(intent);
    }
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Permission results also go to OpenInstall, including the record-audio request made in
        // GetRecordAudio.
        OpenInstall.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
    @Override protected void onDestroy ()
    {
        mUnityPlayer.destroy();
        super.onDestroy();
    }
    @Override protected void onPause()
    {

        super.onPause();
        mUnityPlayer.pause();
        pausingState = true;
        // LISTEN_NONE stops signal callbacks while paused; onResume registers the same listener
        // again.
        if (isOpenListener)
          telep.listen(listener,PhoneStateListener.LISTEN_NONE);
    }
    @Override protected void onResume()
    {

        super.onResume();
        mUnityPlayer.resume();
        pausingState = false;

        if (isOpenListener)
        telep.listen(listener,PhoneStateListener.LISTEN_SIGNAL_STRENGTHS);
    }
    @Override public void onLowMemory()
    {
        super.onLowMemory();
        mUnityPlayer.lowMemory();
    }
    @Override public void onTrimMemory(int level)
    {
        super.onTrimMemory(level);
        // Only the critical running level is forwarded; milder trim levels are ignored.
        if (level == TRIM_MEMORY_RUNNING_CRITICAL)
        {
            mUnityPlayer.lowMemory();
        }
    }
    @Override public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
        mUnityPlayer.configurationChanged(newConfig);
    }
    @Override public void onWindowFocusChanged(boolean hasFocus)
    {
        super.onWindowFocusChanged(hasFocus);
        mUnityPlayer.windowFocusChanged(hasFocus);
    }
    @Override public boolean dispatchKeyEvent(KeyEvent event)
    {
        // Only ACTION_MULTIPLE events are injected here. Other keys go through normal dispatch and
        // reach onKeyDown or onKeyUp, which inject them.
        if (event.getAction() == KeyEvent.ACTION_MULTIPLE)
            return mUnityPlayer.injectEvent(event);
        return super.dispatchKeyEvent(event);
    }

    @Override public boolean onKeyUp(int keyCode, KeyEvent event)
    {
        return mUnityPlayer.injectEvent(event);
    }
    @Override public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        return mUnityPlayer.injectEvent(event);
    }
    @Override public boolean onTouchEvent(MotionEvent event)
    {
        return mUnityPlayer.injectEvent(event);
    }
    @Override public boolean onGenericMotionEvent(MotionEvent event)
    {
        return mUnityPlayer.injectEvent(event);
    }




    /**
     * Calls Qsu.Log before Qsu.Initialize; the static SetCardNumber1 makes only the Initialize
     * call.
     */
    public  void SetCardNumber(String num)
    {
        Qsu.Log();
        Qsu.Initialize(num);
        Log.e("Unity", ">> 初始化超级盾成功 Number > " +num);
    }

    public static  void SetCardNumber1(String num)
    {
        Qsu.Initialize(num);
        Log.e("Unity", ">> 初始化超级盾成功 Number1 >    00000" );
    }


    public int GetQsuSecurityPort(String                 Host,int                  port)
    {
                Log.e("Unity", ">> GetQsuSecurityPort Number > " + "已经向unity发送消息   ");
        // CreateSisle returns a local port, which is returned to the caller as an int.
        int localPort= Qsu.CreateSisle(Host,port);
        Log.e("Unity", ">> GetQsuSecurityPort Number > " + Integer.toString(localPort));
        Log.e("Unity", ">> GetQsuSecurityPort Number > " + "已经向unity发送消息   ");
        return  localPort;
    }

    public String GetQsuSecurityBackPort(String  host, int port)
    {
        int localPort = Qsu.CreateSisle(host,port);

        Log.e("Unity", ">> GetQsuSecurityPort Number > " + Integer.toString(localPort));
        Log.e("Unity", ">> GetQsuSecurityPort Number > " + "已经向unity发送消息   ");
        // Same call as GetQsuSecurityPort, but the port comes back as text, so 12345 becomes
        // "12345".
        return Integer.toString(localPort);
    }
    public void copyText(String pText) {
        try {
            ClipboardManager cmb = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
			ClipData clip = null;
			clip = ClipData.newPlainText("HY",pText);
			cmb.setPrimaryClip(clip); 

            // The success callback is sent only when setting the clip did not throw. On an
            // exception the error is logged and no callback is sent.
            sendToUnity("CopyTextCallback", "success");
        } catch (Exception e) {
            Log.e("Unity", ">> copyText exception > " + e.toString());
        }
    }

    public void getCopyText(String pTag) {
        try {
            ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
            ClipData clip = clipboard.getPrimaryClip();
            // An empty clipboard or a clip without text throws here. The catch then replies with
            // empty text, so every call gets a GetCopyTextCallback. For tag "a" and text "hi" the
            // reply is {tag="a"; text="hi";}.
            ClipData.Item item = clip.getItemAt(0);
            sendToUnity("GetCopyTextCallback", "{tag=\"" + pTag + "\"; text=\"" + item.getText().toString() + "\";}");
        } catch (Exception e) {
			Log.e("Unity", ">> getCopyText exception > " + e.toString());
			sendToUnity("GetCopyTextCallback", "{tag=\"" +pTag +"\"; text=\"\";}");
        }
    }
   /**
    * Returns true when the device reports no default light sensor.
    */
   public static Boolean notHasLightSensorManager(Context context) {
        SensorManager sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        Sensor lightSensor = sensorManager.getDefaultSensor(Sensor.TYPE_LIGHT);
        if (lightSensor == null) {
            return true;
        } else {
            return false;
        }
    }
    public boolean  isEmulator()
    {
        boolean result =false;
        String Product =Build.PRODUCT;
         // The product name counts as an emulator when it equals "sdk" or contains "_sdk" or
         // "sdk_".
         result = Product != null && (Product.equals("sdk") || Product.contains("_sdk") || Product.contains("sdk_"));
        if (!result) {
            // The sensor checks run only if the name check failed. A missing light sensor, or else
            // a missing proximity sensor, also gives true.
            SensorManager sensorManager = (SensorManager) getApplicationContext().getSystemService(Context.SENSOR_SERVICE);
            Sensor sensor = sensorManager.getDefaultSensor(Sensor.TYPE_LIGHT);
            result =  sensor==null;
            if (!result) {
                Sensor proximity = sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
                result =  proximity==null;
            }

        }
        Log.d("Unity","isEmulator : " + result);
        return  result;
    }
    public void GetOnUserAgreed(String s)
    {

        Log.e("MI_SDK", "调用了SDK用户隐私告知     " +s);
        // Passes this activity as the SDK's user-consent call; the argument s is only logged.
        MiCommplatform.getInstance().onUserAgreed(this);
        Log.e("MI_SDK", "调用了SDK用户隐私告知  完成    "+s);
    }

    public void  SavePng(String a )
    {
        View tempView = getWindow().getDecorView();  //获取一个 window 级别的 View
        tempView.setDrawingCacheEnabled(true);//允许当前窗口保存缓存信息，这样可以返回这个缓存信息。 getDrawingCache 获取当前窗口的缓存图像
        tempView.buildDrawingCache();
        Bitmap bitmap = tempView.getDrawingCache();//获取缓存图像
        // Each call writes to the same file name inside the directory from getDCIM.
        String saveFile =getDCIM()+"账号密码.jpg";
     try{
            File file = new File(saveFile);
            if(!file.exists()){
                file.createNewFile();
            }
            // FileOutputStream truncates an existing file, so each call replaces the previous
            // image.
            FileOutputStream fos = new FileOutputStream(file);
            try {
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos); // save to jpg
                fos.flush();
            } finally {
                // Closing in finally releases the stream even if compress throws. Any exception
                // from these steps is printed and not rethrown.
                fos.close();
            }
        }catch(Exception e){
            e.printStackTrace();
        }
    }
    /**
     * Prefers an existing lowercase "/dcim/" directory, otherwise uses "/DCIM/" and creates it if
     * missing. The path ends with a slash, so a file name can be appended directly. The result
     * stays "" when external storage isn't mounted or the directory can't be made.
     */
    public static String  getDCIM(){
        String path = "";
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())){//判断是放有sd卡
            String lowerPath = Environment.getExternalStorageDirectory().getPath() + "/dcim/";
            File file = new File(lowerPath);
            if (file.exists()) {
                path = lowerPath;
            } else {
                String upperPath = Environment.getExternalStorageDirectory().getPath() + "/DCIM/";
                File upperFile = new File(upperPath);
                if (upperFile.exists() || upperFile.mkdirs()) {
                    path = upperPath;
                }
            }
        }
        return path;
    }

    public static void LoginMi()
    {

        Log.e("MI_SDK", "调用了SDK登录方法");
        // Static, so it reaches the activity through UnityPlayer.currentActivity; the SDK login is
        // started on the UI thread.
        UnityPlayer.currentActivity.runOnUiThread(new Runnable(){
            @Override
            public void run() {
                MiCommplatform.getInstance().miLogin(UnityPlayer.currentActivity, new OnLoginProcessListener() {
                    @Override
                    public void finishLoginProcess(int code, MiAccountInfo arg1) {
                        switch(code){
                            case -18006:

                                break;
                            case -102:

                                break;
                            case -12:

                                break;
                            case 0:

                                // Only code 0 sends "uid^sessionId" to LoginMIBack. Every other
                                // code, listed or default, sends nothing.
                                UnityPlayer.UnitySendMessage("CustomManager", "LoginMIBack",arg1.getUid()+"^"+arg1.getSessionId());

                                break;
                            default:

                                break;
                        }

                    }
                });
            }

        });
    }

    public  void  StartSignOrBattery(String s)
    {

        // A listener from an earlier call is unregistered first, so repeated calls never leave two
        // listeners registered.
        if (isOpenListener)
            telep.listen(listener,PhoneStateListener.LISTEN_NONE);
        listener = new MyPhoneStateListener();
        // Registering a null receiver for a sticky broadcast returns the current battery intent
        // without registering anything.
        Intent batteryStatus = registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
//注册手机信号强度监听，随着信号强度可以反复获得信号强度
        cm.getActiveNetworkInfo();
        // Must come before listen, because the listener's callback reads the battery intent,
        // context and WifiManager set here.
        listener.SetPower(batteryStatus,this);
        telep = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        telep.listen(listener,PhoneStateListener.LISTEN_SIGNAL_STRENGTHS);


        // Set only after registration succeeds, so the pause and resume handlers act on a
        // registered listener.
        isOpenListener = true;
    }

    private void GetRecordAudio()
    {
        String[] permiss = new String[1];
        permiss[0] ="android.permission.RECORD_AUDIO";
//检验是否获得了权限（AndroidMainfest.xml中是否添加了相关权限）
        if(ActivityCompat.checkSelfPermission(this, permiss[0])!= PackageManager.PERMISSION_GRANTED){
            // Asked only when the permission is missing, with request code 1. The answer arrives
            // in onRequestPermissionsResult.
            ActivityCompat.requestPermissions(this, permiss,1);
//未获得权限，申请录音权限
        }
    }

    public  void ExitGameByMi(String s)
    {
            MiCommplatform.getInstance().miAppExit(this , new OnExitListner() {
            @Override
            public void onExit(int code) {
                // Only exit code 10001 kills the process; any other code leaves the app running.
                if(code == 10001){
                    android.os.Process.killProcess(android.os.Process.myPid());
                }
            }
        });
    }

    private void sendToUnity(String pMethodName, String pValue) {
        // Every callback sent through this helper targets the Unity object "CustomManager".
        UnityPlayer.UnitySendMessage("CustomManager", pMethodName, pValue);
    }
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        Log.e("Unity", ">> Activity Create");
        // Android requires window features to be requested before content is set, so this runs
        // before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        String cmdLine = updateUnityCommandLineArguments(getIntent().getStringExtra("unity"));
        // The possibly changed command line is written back into the intent for the UnityPlayer
        // created next to read.
        getIntent().putExtra("unity", cmdLine);
        // The activity is passed both as context and as the lifecycle listener, so Unity calls
        // onUnityPlayerUnloaded and onUnityPlayerQuitted here.
        mUnityPlayer = new UnityPlayer(this,this);
        setContentView(mUnityPlayer);
        mUnityPlayer.requestFocus();
        Log.e("MI_SDK"  ,  "准备初始化 ");

        appInfo = new MiAppInfo();
        Log.e("MI_SDK"  ,  "设置appID ");
        appInfo.setAppId("YOUR_MI_APP_ID");
        Log.e("MI_SDK"  ,  "设置appKey ");
        appInfo.setAppKey("YOUR_MI_APP_KEY");

        // The init listener only logs, and nothing waits for it before the permission request
        // below.
        MiCommplatform.Init(this, appInfo ,new OnInitProcessListener() {
            @Override
            public void finishInitProcess(List<String> arg0, int arg1) {
                Log.e("MI_SDK"   , "Init success: 初始化成功 ");

            }
            @Override
            public void onMiSplashEnd() {
                Log.e("MI_SDK"   , "显示闪屏 ");
            }
        });

        Log.e("MI_SDK"     , "调用完成99999999  开始调用录音授权");
        GetRecordAudio();
    }

}
