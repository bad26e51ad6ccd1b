/*
 * Hosts the Flutter UI and connects Android intents to it through a static MethodChannelPlugin.
 * configureFlutterEngine creates the plugin and binds its channel, and handleShareIntent receives
 * the launch intent shortly after that; intents that arrive while the activity is running go
 * through onNewIntent to handleNewIntent. Shared files are resolved to paths on BackgroundExecutor
 * and sent back as events on the UI thread. Deep links and the callback bundle become an initial
 * route string at launch, or an event once running. The activity also forwards activity and
 * permission results to the plugin, requests exemption from battery optimization, and prefers the
 * fastest display mode.
 */
package com.cyberia.app.android;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.provider.Settings;
import android.util.Log;
import android.view.Display;
import android.view.Window;
import android.view.WindowManager;

import androidx.annotation.NonNull;

import com.tencent.ocr.sdk.common.OcrSDKKit;
import com.umeng.analytics.MobclickAgent;
import com.cyberia.app.android.filecategory.FileCategoryPlugin;

import plugin.BackgroundExecutor;
import cyberia.flutter.plugin.MethodChannelPlugin;

import io.flutter.embedding.android.FlutterActivity;
import io.flutter.embedding.engine.FlutterEngine;

import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import json.JsonSerializer;

public class MainActivity extends FlutterActivity {
    /**
     * Static so that dispatchIntent and the background forward tasks can reach it. It is assigned
     * in configureFlutterEngine and set to null in onDestroy.
     */
    public static MethodChannelPlugin channelPlugin;
    public String pendingRoute = "";
    public static final  String SCHEME = "cyberia",HOST = "wss",INIT_INFO_PREFIX = "initInfo_", KEY_METHOD_NAME = "method_name",
            KEY_METHOD_PAGE = "method_page",KEY_METHOD_DATA = "method_data";
    /**
     * REQUEST_IGNORE_BATTERY is the request code that onActivityResult matches to report
     * keep_alive_result.
     */
    public static final int PORT = 443,REQUEST_IGNORE_BATTERY = 1000;
    public static final  String METHOD_CHANNEL_NAME = "MethodChannelPlugin";


    /**
     * Creates the shared plugin, lets super register the engine's plugins, then binds the channel
     * and the file-category plugin to the same binary messenger.
     */
    @Override
    public void configureFlutterEngine(@NonNull FlutterEngine flutterEngine) {
        channelPlugin = new MethodChannelPlugin(this);
        super.configureFlutterEngine(flutterEngine);//最重要一行，注册插件
        channelPlugin.setupChannel(flutterEngine.getDartExecutor().getBinaryMessenger(), METHOD_CHANNEL_NAME);//初始化channel
        // The instance is not stored; it only receives this activity and the messenger.
        new FileCategoryPlugin(this ,flutterEngine.getDartExecutor().getBinaryMessenger());
        // The launch intent is forwarded 500 ms later on the main thread, after the channel is set
        // up, unless the activity is destroyed by then. Shares that arrive later come through
        // onNewIntent instead.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!isDestroyed()) dispatchIntent(MainActivity.this,getIntent());
            }
        },500);
    }

    /**
     * Static entry used by the delayed launch dispatch; it only calls handleShareIntent on the
     * given activity.
     */
    public static void dispatchIntent(MainActivity mainActivity,Intent intent){
        mainActivity.handleShareIntent(intent);
    }

    /**
     * The route comes from the launch intent. It is an empty string unless the intent is a
     * matching deep link or carries the callback bundle.
     */
    @NonNull
    @Override
    public String getInitialRoute() {
        return buildInitialRoute(getIntent());
    }
    /**
     * Only ACTION_SEND and ACTION_SEND_MULTIPLE act here. The wait dialog is shown on the calling
     * thread before path resolution moves to the background executor. At launch, deep links are
     * handled by getInitialRoute instead.
     */
    public final void handleShareIntent(Intent intent){
        String action = intent.getAction();
        Log.i("OpenApp", "action:" + action);
        if (Intent.ACTION_SEND.equals(action) ||
                Intent.ACTION_SEND_MULTIPLE.equals(action)) {
            channelPlugin.sendEvent("showWaitDialog", true);
            BackgroundExecutor.executor.execute(() -> forwardSharedFiles(intent));
        }
    }
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    /**
     * Runs on the background executor, so every event is posted with runOnUiThread, through the
     * plugin taken at the start, as onDestroy may clear channelPlugin meanwhile. The wait
     * dialog is hidden even when no paths come back. open_local_archive wins over add_cloud_disk
     * and sends only the first path.
     */
    public final void forwardSharedFiles(Intent intent) {
        MethodChannelPlugin channelPlugin = MainActivity.channelPlugin;
        if (channelPlugin == null) return;
        List<String> sharedFilePaths = channelPlugin.getSharedFilePaths(intent);
        runOnUiThread(() -> channelPlugin.sendEvent("showWaitDialog", false));
        if (sharedFilePaths != null && sharedFilePaths.size() > 0) {
            // ShareArchiveActivity and ShareCloudDiskActivity set these extras. When both are
            // false, the intent is a plain share.
            boolean openLocalArchive = intent.getBooleanExtra("open_local_archive",false),
                    addCloudDisk = intent.getBooleanExtra("add_cloud_disk", false);
            if(openLocalArchive)//分享压缩包,打开本地归档
                runOnUiThread(() -> channelPlugin.sendEvent("open_local_archive", sharedFilePaths.get(0)));
            else if(addCloudDisk)//分享云盘
                runOnUiThread(() -> channelPlugin.sendEvent("add_cloud_disk", sharedFilePaths));
            else//普通文件分享
                runOnUiThread(() -> channelPlugin.sendEvent("new_android_share", sharedFilePaths));
        }
    }

    /**
     * Follows the same steps and sends the same events as forwardSharedFiles, for share intents
     * that arrive through handleNewIntent.
     */
    public final void forwardNewIntentFiles(Intent intent) {
        MethodChannelPlugin channelPlugin = MainActivity.channelPlugin;
        if (channelPlugin == null) return;
        List<String> sharedFilePaths = channelPlugin.getSharedFilePaths(intent);
        runOnUiThread(() -> channelPlugin.sendEvent("showWaitDialog", false));
        if (sharedFilePaths != null && sharedFilePaths.size() > 0) {
            boolean openLocalArchive = intent.getBooleanExtra("open_local_archive",false),
                    addCloudDisk = intent.getBooleanExtra("add_cloud_disk", false);
            if(openLocalArchive)//分享压缩包,打开本地归档
                runOnUiThread(() -> channelPlugin.sendEvent("open_local_archive", sharedFilePaths.get(0)));
            else  if(addCloudDisk)//分享云盘
                runOnUiThread(() -> channelPlugin.sendEvent("add_cloud_disk", sharedFilePaths));
            else//普通文件分享
                runOnUiThread(() -> channelPlugin.sendEvent("new_android_share", sharedFilePaths));
        }
    }


    /**
     * Used when the activity already exists and receives a new intent. super runs first, then the
     * intent is routed to the running Flutter UI as events.
     */
    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        handleNewIntent(intent);

    }

    /**
     * Only REQUEST_IGNORE_BATTERY with RESULT_OK or RESULT_CANCELED sends keep_alive_result, true
     * or false respectively. Every result, including that one, is then passed to the plugin and to
     * super.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        if (resultCode == RESULT_OK) {
            if (requestCode == REQUEST_IGNORE_BATTERY) {
                channelPlugin.sendEvent("keep_alive_result",true);
                Log.e("flutter","发送电池优化忽略结果！");
            }
        }
        else if (resultCode == RESULT_CANCELED)
        {
            if (requestCode == REQUEST_IGNORE_BATTERY)
            {
                channelPlugin.sendEvent("keep_alive_result",false);
            }
        }

        channelPlugin.onActivityResult(requestCode, resultCode, data);

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * If PowerManager is null or the check throws, disabled stays false and the system prompt is
     * still requested. The user's answer returns through onActivityResult under
     * REQUEST_IGNORE_BATTERY.
     */
    public void requestIgnoreBatteryOptimization() {
        boolean disabled = false;
        try {
            PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
            if (powerManager != null) {
                disabled = powerManager.isIgnoringBatteryOptimizations(this.getPackageName());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (!disabled) {
            try {
                Intent intent = new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
                intent.setData(Uri.parse("package:" + this.getPackageName()));
                // If starting the settings screen throws, the exception is only printed, so no
                // keep_alive_result follows.
                this.startActivityForResult(intent, REQUEST_IGNORE_BATTERY);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 设置帧率
     */
    public final void setHighestRefreshRate() {
        // Any exception is swallowed and the window's display mode stays as it was.
        try {
            Display.Mode []supportedModes = getWindowManager().getDefaultDisplay().getSupportedModes();
            // Sorts by refresh rate, highest first, so supportedModes[0] is the fastest mode, e.g.
            // 120 Hz ahead of 60 Hz.
            Arrays.sort(supportedModes, new Comparator<Display.Mode>()
            {
                @Override
                public int compare(Display.Mode o1, Display.Mode o2)
                {
                    if (o1.getRefreshRate() - o2.getRefreshRate() > 0)
                    {
                        return -1;
                    }
                    else
                    {
                        return 1;
                    }
                }
            });
            WindowManager.LayoutParams params = getWindow().getAttributes();
            // Sets a preference on the window attributes; it takes effect only after setAttributes
            // writes them back.
            params.preferredDisplayModeId = supportedModes[0].getModeId();
            getWindow().setAttributes(params);
        } catch (Exception e) {

        }

    }



    /**
     * setHighestRefreshRate can run before super.onCreate because the activity's window already
     * exists once the activity is attached.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        setHighestRefreshRate();

        super.onCreate(savedInstanceState);

        Window w = getWindow();
        // Makes the status bar transparent after super.onCreate.
        w.setStatusBarColor(Color.TRANSPARENT);
    }

    /**
     * Clearing the static plugin makes forward tasks that start afterwards return early. The OCR
     * SDK is released before super.onDestroy.
     */
    @Override
    public void onDestroy() {

        Log.e("flutter", "onDestroy：");

        channelPlugin = null;

        //释放OCR识别SDK
        OcrSDKKit.getInstance().release();

        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The plugin gets the permission result after the embedding has handled it in super.
        channelPlugin.onRequestPermissionsResult(requestCode,permissions,grantResults);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Pairs with the analytics onPause call below so each visible period is reported.
        MobclickAgent.onResume(this);

    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    public final String buildInitialRoute(Intent intent){
        String action = intent.getAction();
        JsonSerializer jsonSerializer = new JsonSerializer();
        // An action equal to the package name plus ".FlutterActivity" marks the callback path.
        // With that action, the URI is never examined.
        if ((this.getPackageName()+".FlutterActivity").equals(action)) {
            // Without the bundle, this path falls through to the empty route.
            if(intent.getExtras()!=null&&intent.getBundleExtra("KEY_FLUWX_REQUEST_INFO_BUNDLE")!=null){//wxApi回调
                Bundle b = intent.getBundleExtra("KEY_FLUWX_REQUEST_INFO_BUNDLE");
                Map<String,String> params = new HashMap<>();
                params.put(KEY_METHOD_PAGE,"home");//page
                params.put(KEY_METHOD_NAME,"applets_open_app");//methodName
                params.put(KEY_METHOD_DATA,b.getString("_wxappextendobject_extInfo"));
                return INIT_INFO_PREFIX+jsonSerializer.toJson(params);
            }
        } else {
            Uri uri = intent.getData();
            if (uri != null) {
                String schemeUrl = uri.toString();
                Log.i("OpenApp", "schemeUrl:" + schemeUrl);
                String scheme = uri.getScheme();
                String host = uri.getHost();
                int port = uri.getPort();
                Log.i("OpenApp", "scheme:" + scheme);
                Log.i("OpenApp", "host:" + host);
                Log.i("OpenApp", "port:" + port);
                Log.i("OpenApp", "page:" + uri.getQueryParameter("page"));
                if (SCHEME.equals(scheme) && HOST.equals(host) && PORT == port) {
                    Log.i("OpenApp", "go:" + uri.getQueryParameter("page"));
                    Map<String, String> params = new HashMap<>();
                    params.put("page", uri.getQueryParameter("page"));
                    params.put("id", uri.getQueryParameter("id"));
                    Map<String,String> paramsinit = new HashMap<>();
                    paramsinit.put(KEY_METHOD_PAGE,"home");//page
                    paramsinit.put(KEY_METHOD_NAME,"web_open_app");//methodName
                    paramsinit.put(KEY_METHOD_DATA,jsonSerializer.toJson(params));
                    return INIT_INFO_PREFIX+jsonSerializer.toJson(paramsinit);
                }
            }
        }
        // getInitialRoute passes this empty string through unchanged.
        return "";
    }

    /**
     * Covers the same cases as buildInitialRoute, plus shares, but sends events directly instead
     * of building a route. The callback sends the raw extInfo string, and the deep link sends the
     * params map without JSON encoding.
     */
    public final void handleNewIntent(Intent intent){
        String action = intent.getAction();
        Log.i("OpenApp", "action:" + action);
        if (Intent.ACTION_SEND.equals(action) ||
                Intent.ACTION_SEND_MULTIPLE.equals(action)) {
            channelPlugin.sendEvent("showWaitDialog", true);
            BackgroundExecutor.executor.execute(() -> forwardNewIntentFiles(intent));
        }else if ((this.getPackageName()+".FlutterActivity").equals(action)) {
            if (intent.getExtras() != null && intent.getBundleExtra("KEY_FLUWX_REQUEST_INFO_BUNDLE") != null) {//wxApi回调，直接发送消息
                Bundle b = intent.getBundleExtra("KEY_FLUWX_REQUEST_INFO_BUNDLE");
                String extInfo = b.getString("_wxappextendobject_extInfo");
                channelPlugin.sendEvent("applets_open_app", extInfo);
            }
        } else {
            Uri uri = intent.getData();
            if (uri != null) {
                String schemeUrl = uri.toString();
                Log.i("OpenApp", "schemeUrl:" + schemeUrl);
                String scheme = uri.getScheme();
                String host = uri.getHost();
                int port = uri.getPort();
                Log.i("OpenApp", "scheme:" + scheme);
                Log.i("OpenApp", "host:" + host);
                Log.i("OpenApp", "port:" + port);
                Log.i("OpenApp", "page:" + uri.getQueryParameter("page"));
                if (SCHEME.equals(scheme) && HOST.equals(host) && PORT == port) {
                    Log.i("OpenApp", "go:" + uri.getQueryParameter("page"));
                    Map<String, String> params = new HashMap<>();
                    params.put("page", uri.getQueryParameter("page"));
                    params.put("id", uri.getQueryParameter("id"));
                    channelPlugin.sendEvent("web_open_app", params);
                }
            }
        }
    }
}
