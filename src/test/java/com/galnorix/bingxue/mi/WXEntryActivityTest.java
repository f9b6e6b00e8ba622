package com.galnorix.bingxue.mi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Environment;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.CellSignalStrengthLteBuilder;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.shadows.SignalStrengthBuilder;

import java.io.File;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class WXEntryActivityTest {
    /**
     * Not yet created: a test must call launch() before driving pause, resume, newIntent or
     * destroy through it.
     */
    private final ActivityController<WXEntryActivity> controller = Robolectric.buildActivity(WXEntryActivity.class);

    private WXEntryActivity launch() {
        return controller.setup().get();
    }

    /**
     * Messages only, in logged order; Robolectric clears ShadowLog between tests, so a list holds
     * only the current test's lines.
     */
    private static List<String> logs(String tag) {
        return ShadowLog.getLogsForTag(tag).stream().map(log -> log.msg).collect(Collectors.toList());
    }

    /** What reached Unity's "CustomManager" object, as "method: value". */
    private static List<String> sent() {
        return logs("UnitySendMessage").stream().map(m -> m.substring("CustomManager.".length())).collect(Collectors.toList());
    }

    /**
     * Public and static so Robolectric can instantiate it; it shows the activity writing the
     * hook's result back into the "unity" extra, "-x" becoming "-x -batch".
     */
    public static class CommandLineHost extends WXEntryActivity {
        @Override
        protected String updateUnityCommandLineArguments(String cmdLine) {
            return cmdLine + " -batch";
        }
    }

    @Test
    public void launchHostsUnityInitsMiAndAsksForAudioOnlyWhenNotGranted() {
        Intent intent = new Intent().putExtra("unity", "-x");
        CommandLineHost activity = Robolectric.buildActivity(CommandLineHost.class, intent).setup().get();
        ViewGroup content = activity.findViewById(android.R.id.content);
        assertSame(activity.mUnityPlayer, content.getChildAt(0));
        assertTrue(activity.mUnityPlayer.hasFocus());
        assertEquals("-x -batch", activity.getIntent().getStringExtra("unity"));
        assertEquals(List.of("Init appId=YOUR_MI_APP_ID appKey=YOUR_MI_APP_KEY"), logs("MiCommplatform"));
        // Request code 1 with audio as the only permission, since a fresh Robolectric application
        // has none granted.
        assertEquals(1, shadowOf(activity).getLastRequestedPermission().requestCode);
        assertEquals(List.of(Manifest.permission.RECORD_AUDIO),
                List.of(shadowOf(activity).getLastRequestedPermission().requestedPermissions));

        // After the grant, a second launch through the test's controller requests nothing.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        assertNull(shadowOf(launch()).getLastRequestedPermission());
    }

    @Test
    public void lifecycleReachesUnityAndOnlyCriticalTrimCountsAsLowMemory() {
        WXEntryActivity activity = launch();
        controller.pause();
        assertTrue(activity.isApplicationInBackground());
        controller.resume();
        assertFalse(activity.isApplicationInBackground());
        activity.onLowMemory();
        // RUNNING_LOW adds no line and RUNNING_CRITICAL adds one, hence two lowMemory entries for
        // these three memory calls.
        activity.onTrimMemory(WXEntryActivity.TRIM_MEMORY_RUNNING_LOW);
        activity.onTrimMemory(WXEntryActivity.TRIM_MEMORY_RUNNING_CRITICAL);
        // A copy of the current configuration differs in nothing, so Robolectric calls
        // onConfigurationChanged instead of recreating the activity, which would add more
        // lifecycle lines.
        controller.configurationChange(new Configuration(activity.getResources().getConfiguration()));
        controller.windowFocusChanged(false);
        controller.destroy();
        assertEquals(List.of("resume", "pause", "resume", "lowMemory", "lowMemory", "configurationChanged",
                "windowFocusChanged false", "destroy"), logs("UnityPlayer"));
    }

    @Test
    public void inputIsInjectedOnceAndOnlyMultipleKeysBypassSuper() {
        WXEntryActivity activity = launch();
        assertTrue(activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A)));
        assertTrue(activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_A)));
        activity.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        MotionEvent hover = MotionEvent.obtain(0, 0, MotionEvent.ACTION_HOVER_MOVE, 1, 1, 0);
        hover.setSource(InputDevice.SOURCE_MOUSE);
        activity.dispatchGenericMotionEvent(hover);
        // Through super, a view that takes the key keeps it from Unity; ACTION_MULTIPLE skips the view.
        List<Integer> viewKeys = new ArrayList<>();
        // The listener returns true because List.add does, so the view consumes each key it gets;
        // it gets keys only because the player view holds focus.
        activity.mUnityPlayer.setOnKeyListener((view, code, event) -> viewKeys.add(event.getAction()));
        assertTrue(activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A)));
        // This constructor builds an ACTION_MULTIPLE event carrying the characters "ab".
        assertTrue(activity.dispatchKeyEvent(new KeyEvent(0, "ab", 0, 0)));
        assertEquals(List.of(KeyEvent.ACTION_DOWN), viewKeys);
        // Reduces "injectEvent KeyEvent { action=ACTION_DOWN, ..." to "KeyEvent ACTION_DOWN"; the
        // second ACTION_DOWN, taken by the listener, never appears.
        List<String> injected = logs("UnityPlayer").stream().filter(m -> m.startsWith("injectEvent"))
                .map(m -> m.replaceAll("^injectEvent (\\w+) \\{ action=(\\w+).*", "$1 $2")).collect(Collectors.toList());
        assertEquals(List.of("KeyEvent ACTION_DOWN", "KeyEvent ACTION_UP", "MotionEvent ACTION_DOWN",
                "MotionEvent ACTION_HOVER_MOVE", "KeyEvent ACTION_MULTIPLE"), injected);
    }

    @Test
    public void newIntentBecomesCurrentAndReachesOpenInstallAndUnity() {
        WXEntryActivity activity = launch();
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("bingxue://room?id=7"));
        controller.newIntent(link);
        assertSame(link, activity.getIntent());
        // getWakeUp is the only OpenInstall line, so the launch itself made no OpenInstall call.
        assertEquals(List.of("getWakeUp bingxue://room?id=7"), logs("OpenInstall"));
        assertTrue(logs("UnityPlayer").contains("newIntent bingxue://room?id=7"));
    }

    @Test
    public void permissionAnswerReachesOpenInstall() {
        launch().onRequestPermissionsResult(1, new String[] {Manifest.permission.RECORD_AUDIO}, new int[] {0});
        assertEquals(List.of("onRequestPermissionsResult 1 [android.permission.RECORD_AUDIO] [0]"), logs("OpenInstall"));
    }

    @Test
    public void unityUnloadMovesTaskBackAndQuitKillsProcess() {
        WXEntryActivity activity = launch();
        // Robolectric records Process.killProcess calls instead of ending the test JVM, which is
        // what wasKilled reads; unload alone leaves the pid unkilled.
        activity.onUnityPlayerUnloaded();
        assertTrue(shadowOf(activity).isTaskMovedToBack());
        assertFalse(ShadowProcess.wasKilled(android.os.Process.myPid()));
        activity.onUnityPlayerQuitted();
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
    }

    @Test
    public void onlyTheInstanceCardNumberTurnsShieldLogOn() {
        WXEntryActivity.SetCardNumber1("1001");
        assertEquals(List.of(), logs("Qsu"));
        // The instance setter's line shows it turns Qsu logging on before Initialize, since lines
        // written while logging is off are dropped.
        launch().SetCardNumber("1002");
        assertEquals(List.of("Initialize 1002"), logs("Qsu"));
    }

    @Test
    public void shieldPortTunnelsToTheServer() throws Exception {
        // Port 0 picks a free port; the thread accepts one connection and echoes its bytes until
        // end of stream.
        try (ServerSocket echo = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            Thread server = new Thread(() -> {
                try (Socket peer = echo.accept()) {
                    peer.getInputStream().transferTo(peer.getOutputStream());
                } catch (Exception ignored) {
                }
            });
            server.start();
            WXEntryActivity activity = launch();
            WXEntryActivity.SetCardNumber1("1001");
            int port = activity.GetQsuSecurityPort("127.0.0.1", echo.getLocalPort());
            // Only a positive number is required, and nothing connects to it, so the echo's single
            // accept goes to the client below.
            assertTrue(Integer.parseInt(activity.GetQsuSecurityBackPort("127.0.0.1", echo.getLocalPort())) > 0);
            try (Socket client = new Socket(InetAddress.getLoopbackAddress(), port)) {
                client.setSoTimeout(5000);
                client.getOutputStream().write("ping".getBytes(StandardCharsets.UTF_8));
                // Ending the output lets the echo's transferTo finish: the tunnel forwards the end
                // of stream, the echo closes, and that end reaches the client, so readAllBytes
                // returns "ping". The timeout turns a stuck tunnel into a failure.
                client.shutdownOutput();
                InputStream in = client.getInputStream();
                assertEquals("ping", new String(in.readAllBytes(), StandardCharsets.UTF_8));
            }
            server.join(5000);
        }
    }

    @Test
    public void copyTextFillsClipboardAndConfirms() {
        WXEntryActivity activity = launch();
        activity.copyText("hi");
        ClipData clip = activity.getSystemService(ClipboardManager.class).getPrimaryClip();
        assertEquals("HY", clip.getDescription().getLabel());
        assertEquals("hi", clip.getItemAt(0).getText());
        assertEquals(List.of("CopyTextCallback: success"), sent());
    }

    @Test
    public void getCopyTextAnswersWithTheTagAlsoWhenClipboardIsEmpty() {
        WXEntryActivity activity = launch();
        ClipboardManager clipboard = activity.getSystemService(ClipboardManager.class);
        clipboard.setPrimaryClip(ClipData.newPlainText("x", "hi"));
        activity.getCopyText("a");
        // An emptied clipboard still yields a callback with the same tag and an empty text value.
        clipboard.clearPrimaryClip();
        activity.getCopyText("a");
        assertEquals(List.of("GetCopyTextCallback: {tag=\"a\"; text=\"hi\";}",
                "GetCopyTextCallback: {tag=\"a\"; text=\"\";}"), sent());
    }

    @Test
    public void emulatorCheckNeedsSdkProductOrMissingSensor() {
        WXEntryActivity activity = launch();
        SensorManager sensors = activity.getSystemService(SensorManager.class);
        // Robolectric starts with no sensors, so the light check reports missing until one is
        // added.
        assertTrue(WXEntryActivity.notHasLightSensorManager(activity));
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_LIGHT));
        assertFalse(WXEntryActivity.notHasLightSensorManager(activity));
        // A light sensor alone still counts as an emulator; a proximity sensor clears it, and the
        // product sdk sets it again whatever sensors exist.
        assertTrue(activity.isEmulator());
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_PROXIMITY));
        assertFalse(activity.isEmulator());
        ShadowBuild.setProduct("sdk");
        assertTrue(activity.isEmulator());
    }

    @Test
    public void miLoginSendsAccountOnlyAfterConsent() {
        WXEntryActivity activity = launch();
        WXEntryActivity.LoginMi();
        assertEquals(List.of(), sent());
        activity.GetOnUserAgreed("");
        WXEntryActivity.LoginMi();
        assertEquals(1, sent().size());
        assertTrue(sent().get(0).matches("LoginMIBack: \\d+\\^[0-9a-f-]+"));
    }

    @Test
    public void miExitKillsTheProcessOnConfirm() {
        launch().ExitGameByMi("");
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
    }

    @Test
    public void signalReportsFollowNetworkAndStopWhilePaused() {
        WXEntryActivity activity = launch();
        // Every report below ends with this battery level, 80.
        activity.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 80));
        ConnectivityManager cm = activity.getSystemService(ConnectivityManager.class);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        WifiInfo wifi = ShadowWifiInfo.newInstance();
        shadowOf(wifi).setRssi(-55);
        shadowOf(activity.getSystemService(WifiManager.class)).setConnectionInfo(wifi);
        SignalStrength signal = SignalStrengthBuilder.newBuilder().setCellSignalStrengths(
                Collections.singletonList(CellSignalStrengthLteBuilder.newBuilder().setRsrp(-80).build())).build();
        TelephonyManager telephony = activity.getSystemService(TelephonyManager.class);

        // After this call, two signal changes while resumed and one while paused leave exactly two
        // reports, so a paused change sends nothing.
        activity.StartSignOrBattery("");
        shadowOf(telephony).setSignalStrength(signal);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
        shadowOf(telephony).setSignalStrength(signal);
        controller.pause();
        shadowOf(telephony).setSignalStrength(signal);
        // Wi-Fi RSSI -55 shows as 55; the mobile figure is 4 though the LTE RSRP is -80, so it is
        // a level rather than the dBm value.
        assertEquals(List.of("ShowSigna: Wifi^55^80", "ShowSigna: Mobile^4^80"), sent());
        controller.resume();
        shadowOf(telephony).setSignalStrength(signal);
        assertEquals("ShowSigna: Mobile^4^80", sent().get(sent().size() - 1));
        assertTrue(sent().size() > 2);
        // With no active network the report still says Mobile.
        shadowOf(cm).setActiveNetworkInfo(null);
        int before = sent().size();
        shadowOf(telephony).setSignalStrength(signal);
        assertEquals(List.of("ShowSigna: Mobile^4^80"), sent().subList(before, sent().size()));
    }

    @Test
    public void savePngWritesTheWindowIntoDcim() {
        WXEntryActivity activity = launch();
        // Mounted first, as Robolectric starts each test with external storage unmounted, which
        // the DCIM test below also shows.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        activity.SavePng("");
        File picture = new File(Environment.getExternalStorageDirectory(), "DCIM/账号密码.jpg");
        assertTrue(picture.length() > 0);
    }

    @Test
    public void dcimPrefersLowercaseAndIsEmptyWhenUnmounted() {
        assertEquals("", WXEntryActivity.getDCIM());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        File lower = new File(Environment.getExternalStorageDirectory(), "dcim");
        assertTrue(lower.mkdirs());
        // With only a lowercase dcim folder present, that folder is returned with a trailing '/'.
        assertEquals(lower.getPath() + "/", WXEntryActivity.getDCIM());
    }
}
