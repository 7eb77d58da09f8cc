/*
 * Hosts a WebView shell whose page is driven from native code. The first resume loads a bundled
 * asset page, then either checks for an update or starts SipService, and a later resume loads the
 * remote index page with a CallId header. Requests for custom URLs (img:, .js files, local.msg,
 * local.task) are answered from ClientDao or the assets, and sms:, tel: and weixin: links are
 * turned into intents or WeChat shares. A broadcast receiver and the proHandler messages posted by
 * background threads turn service events into javascript: calls on the page. The static
 * Config.active value, set here and in the lifecycle methods, decides what each onResume does.
 */
package com.dorlarex.control.wxapi;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.http.SslError;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.FileProvider;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.ConsoleMessage;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.dorlarex.SafeWebViewBridge.HostJsScope;
import com.dorlarex.SafeWebViewBridge.JsCallback;
import com.dorlarex.SafeWebViewBridge.JsCallbackException;
import com.dorlarex.SafeWebViewBridge.PiccChromeClient;
import com.dorlarex.bean.MsgInfo;
import com.dorlarex.control.LoginActivity;
import com.dorlarex.control.R;
import com.dorlarex.db.model.ClientDao;
import com.dorlarex.handler.WXEntryEventHandler;
import com.dorlarex.service.SipService;
import com.dorlarex.util.AntiEmulator;
import com.dorlarex.util.BaiduUtil;
import com.dorlarex.util.BitmapUtil;
import com.dorlarex.util.Config;
import com.dorlarex.util.GTime;
import com.dorlarex.util.JSonUtil;
import com.dorlarex.util.LibUtil;
import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXMediaMessage;
import com.tencent.mm.sdk.modelmsg.WXWebpageObject;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class WXEntryActivity extends Activity implements IWXAPIEventHandler {
    /**
     * Log tag shared by every Log.e call in this activity.
     */
    private static final String TAG = "PAClintActivity";
    /**
     * The one WebView that every javascript: call, JsCallback and intercepted request goes
     * through; initWeb assigns it before init registers the receiver that uses it.
     */
    private WebView webview;
    /**
     * Created only in init when an IMSI is present, so it stays null otherwise; onNewIntent checks
     * for that before forwarding intents.
     */
    private IWXAPI wxapi;
    /**
     * Built in init only on the IMSI branch; startMe starts the service from it.
     */
    private Intent sipservice;
    private Context mContext;

    /**
     * Shared by DownDialog and LoadLib, so it holds whichever progress dialog was built last;
     * onDestroy dismisses it.
     */
    public Dialog ProgressBarDialog;
    /**
     * Points at the bar inside the progress layout of the dialog built most recently.
     */
    public ProgressBar updateProgress;
    /**
     * Target of the APK download in DownDialog and the file install looks for.
     */
    private final String saveFileName = Config.savePath + "/UpdatePicc.apk";
    /**
     * Request code that onActivityResult accepts; results carrying any other code are ignored.
     */
    private static final int REQUSET = 1;

    private Dialog noticeDialog;
    /**
     * Built during field initialisation with this activity as its context, so it already exists
     * when onCreate calls redoTask.
     */
    private ClientDao dao = new ClientDao(this);
    private NotificationManager nm;
    /**
     * Registered in init and unregistered in onDestroy.
     */
    private final BroadcastReceiver StateReceiver = new StatServiceBroadcast();
    /**
     * Stays empty until CheckUpdate finds a newer server version, then holds the server's msSfwdir
     * value.
     */
    public String apkdir = "";
    /**
     * Default update text; CheckUpdate replaces it with the server remark when a newer version
     * exists.
     */
    private String updateMsg = "有最新的软件包哦，亲快下载吧~";
    /**
     * Extra request headers for the index page: initWeb clears the map and index puts CallId into
     * it before loadUrl.
     */
    private final Map<String, String> headers = new HashMap<String, String>();
    /**
     * Background threads post their results here (CHECK_OVER, PROGRESS_UPDATE, DOWN_OVER, JS_BACK,
     * BACK_TASK) instead of touching views themselves.
     */
    public final Handler proHandler = new WXEntryEventHandler(this);
    /**
     * When true, index appends "wx" to the index URL.
     */
    private boolean test = false;//测试用开关

    /**
     * The title feature must be requested before setContentView. The order below matters: pending
     * tasks are redone first, initWeb creates the WebView, and only then does init register the
     * receiver whose handlers call into it.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // 隐藏标题栏
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        mContext = this;
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.act_main);

        dao.redoTask();
        initWeb();
        init();

        // When the battery check reports emulator-like values, the warning is uploaded on a new
        // thread because network calls are not allowed on the main thread; checkNet runs first so
        // a server is chosen before the upload.
        if (isAdopt(mContext)) {
            new Thread() {// 选定服务器后上传，网络不在主线程
                public void run() {
                    Config.checkNet();
                    Config.uploadImg(GTime.getTime(3), "3", "警告：模拟器".getBytes(), "", "", "", "");
                }
            }.start();
            // Set at once on the main thread, without waiting for the upload thread.
            Config.waterStr = "使用模拟器";
        }
    }

    /**
     * Reads the sticky ACTION_BATTERY_CHANGED intent by registering a null receiver, which returns
     * the last broadcast without subscribing. Missing extras default to 99999, which matches
     * neither case. Returns true only for voltage 0 with temperature 0, or voltage 10000 with
     * temperature 0. For example, a phone reporting voltage 4123 and temperature 285 gives false.
     */
    public static boolean isAdopt(Context context) {
        IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        Intent batteryStatus = context.registerReceiver(null, ifilter);
        int voltage = batteryStatus.getIntExtra(BatteryManager.EXTRA_VOLTAGE, 99999);
        int temperature = batteryStatus.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, 99999);
        if (voltage == 0 && temperature == 0) {
            return true;
        } else if (voltage == 10000 && temperature == 0) {
            return true;
        } else
            return false;
    }

    /**
     * Runs as a state machine on Config.active: -2 finishes, -3 (set by init when no IMSI) leaves
     * the error alert alone, and the first resume bootstraps. After that, -1 sends the task to the
     * back, 0 opens LoginActivity and 1 reloads the index; any other value, such as 2 from
     * onActivityResult, does nothing. Since onActivityResult runs before onResume, a return from
     * PhotoActivity sets 2 after onStop's 0, and this resume then stays idle.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (Config.active == -2) {
            finish();
        } else if (Config.active == -3) {

        } else if (!Config.inited) {
            // The flag is set before the work so that later resumes take the final branch instead
            // of bootstrapping again.
            Config.inited = true;
            // The bundled asset page is shown first; onPageFinished skips pageReady for
            // android_asset URLs, so this page never gets that call.
            onGlobalLayout();

            //检测网络

            ConnectivityManager connMgr = (ConnectivityManager)
                    getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
            // With a connection the update check runs first, and its CHECK_OVER message continues
            // the flow through proHandler; without one, SipService starts directly.
            if (networkInfo != null && networkInfo.isConnected()) {
                CheckUpdate();
            } else {
                startMe();
            }

        } else {
            if (Config.active == -1) {
                moveTaskToBack(true);
            } else if (Config.active == 0) {
                Intent intent = new Intent(mContext, LoginActivity.class);
                startActivity(intent);
            } else if (Config.active == 1) {
                index(true);
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * 获取json数据
     */
    public String getLocationJson() {
        // Returns the location JSON that BaiduUtil holds, unchanged, so the page can read it.
        return BaiduUtil.getJson();
    }

    /**
     * 取照片列表数据
     */
    public String getPicListJson(String uuid, String type) {
        // Serialises the dao's picture rows for the given uuid and type with JSonUtil.ObjToJson,
        // passing an empty second argument.
        List<HashMap> list = dao.listPicture(uuid, type);
        return JSonUtil.ObjToJson(list, "");
    }

    /**
     * Answers a pending page request: JsCallback targets the "piccjs" bridge with the callback id
     * success, and failures are only printed.
     */
    public void doJsCallback(int success, String msg) {
        try {
            JsCallback callback = new JsCallback(webview, "piccjs", success);
            callback.apply(msg);
        } catch (JsCallbackException e) {
            e.printStackTrace();
        }
    }

    public void makeTask(final String url, final int success) {
        new Thread() {
            @Override
            public void run() {
                String turl = url;
                if (turl.indexOf("%40pic_") > 0) {
                    turl = dao.brushTask(turl);
                }
                if (turl.indexOf("%40pic_") > 0) {
                    dao.addTask(turl);
                    Config.JS_CALLBACK_MSG(WXEntryEventHandler.JS_BACK, success, "-2", proHandler);
                    Config.JS_CALLBACK_MSG(WXEntryEventHandler.BACK_TASK, success, "", proHandler);
                } else {
                    String json = Config.GetJson(null, turl);
                    if (json.equals("") || json.equals("logout")) {
                        dao.addTask(turl);
                        Config.JS_CALLBACK_MSG(WXEntryEventHandler.JS_BACK, success, "-1", proHandler);
                        Config.JS_CALLBACK_MSG(WXEntryEventHandler.BACK_TASK, success, "", proHandler);
                    } else {
                        Config.JS_CALLBACK_MSG(WXEntryEventHandler.JS_BACK, success, "1", proHandler);
                    }
                }
            }
        }.start();
    }

    //----------服务连接----------
    private void init() {
        // Subscribes to the service actions handled in StatServiceBroadcast plus the system
        // connectivity change.
        IntentFilter myIntentFilter = new IntentFilter();
        myIntentFilter.addAction(Config.P_SRECIVE);
        myIntentFilter.addAction(Config.P_Read);
        myIntentFilter.addAction(Config.P_SREGIST);
        myIntentFilter.addAction(Config.P_SUNREGIST);
        myIntentFilter.addAction(Config.P_LoginFail);
        myIntentFilter.addAction(Config.P_Logining);
        myIntentFilter.addAction(Config.P_ReBind);
        myIntentFilter.addAction(Config.P_LoginError);
        myIntentFilter.addAction(Config.P_Exit);
        myIntentFilter.addAction(Config.P_Bre);
        myIntentFilter.addAction(Config.P_Reload);
        myIntentFilter.addAction(Config.P_TIP);
        myIntentFilter.addAction(Config.P_SendTask);
        myIntentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        registerReceiver(StateReceiver, myIntentFilter);

        // IMEI and IMSI are stored in Config statics for use outside this activity.
        Config.imei = Config.getIMEI(mContext);
        Config.imsi = Config.getIMSI(mContext);
        // Without an IMSI the activity stops here: active -3 makes onResume do nothing, and
        // sipservice and wxapi remain null.
        if (Config.imsi == null || Config.imsi.equals("")) {
            Config.active = -3;
            Config.showAlert(this, R.string.error, R.string.errcode_imsi,
                    getString(R.string.btn_ok), R.drawable.icon);
        } else {
            sipservice = new Intent(mContext, SipService.class);
            //注册微信
            wxapi = WXAPIFactory.createWXAPI(this, Config.APP_ID);
            wxapi.registerApp(Config.APP_ID);
            wxapi.handleIntent(this.getIntent(), this);
        }

    }
    // ----------webview处理----------

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void initWeb() {
        /*
         * 加载webview
         */
        webview = (WebView) findViewById(R.id.webView);
        // JavaScript and script-opened windows are enabled because the page drives the app through
        // the piccjs bridge.
        WebSettings ws = webview.getSettings();
        ws.setRenderPriority(WebSettings.RenderPriority.HIGH);
        ws.setCacheMode(WebSettings.LOAD_DEFAULT);
        ws.setJavaScriptEnabled(true);
        ws.setJavaScriptCanOpenWindowsAutomatically(true);
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // On Lollipop and later, http resources are refused inside https pages; the method
                // does not exist on earlier releases, so it is guarded.
                ws.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
            }
        } catch (Exception e) {
        }

        // Cached pages and WebView databases are removed on each creation, so the page is always
        // fetched again.
        clearWebViewCache();
        headers.clear();

        webview.setWebViewClient(new WebViewClient() {
                                     @Override
                                     public void onReceivedSslError(WebView view, SslErrorHandler handler,
                                                                    SslError error) {
                                         // Any certificate error cancels the load instead of
                                         // proceeding.
                                         handler.cancel();
                                     }

                                     @SuppressWarnings("deprecation")
                                     @Override
                                     public WebResourceResponse shouldInterceptRequest(
                                             WebView view, String url) {
                                         // Never set to true, so the last else-if branch is taken
                                         // whenever no earlier pattern matches.
                                         boolean intercept = false;
                                         //加载程序内图片
                                         WebResourceResponse resp = null;
                                         // Below Honeycomb this returns null, and the WebView
                                         // loads every URL itself.
                                         if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
                                             // "img:" URLs are served from local data; a bare
                                             // "img:" of length 4 is answered with null.
                                             if (url.startsWith("img:")) {
                                                 //-----加载缓存图片----
                                                 if (url.length() > 4) {
                                                     byte[] imgdata = new byte[0];
                                                     // "img:db:<key>" reads the stored picture bytes from
                                                     // the dao; any other "img:" suffix is a file path
                                                     // compressed by BitmapUtil with quality 60.
                                                     if (url.startsWith("img:db:")) {
                                                         Map<String, Object> map = dao.getPicture(url.substring("img:db:".length()), true);
                                                         imgdata = (byte[]) map.get("data");
                                                     } else {
                                                         imgdata = BitmapUtil.compressImage(url.substring(4), 60, "", 0);
                                                     }
                                                     // With no bytes the response stays null, so the
                                                     // WebView falls back to a normal load of the URL.
                                                     if (imgdata != null)
                                                         resp = new WebResourceResponse("image/jpg", "UTF-8", new ByteArrayInputStream(imgdata));
                                                 }
                                             } else if (url.endsWith(".js")) {//获取本地js
                                                 // The path after "/app/" is mapped into the bundled
                                                 // www folder; for example, ".../app/js/main.js"
                                                 // becomes "www/js/main.js". A missing asset leaves
                                                 // the response null.
                                                 String filename = "www/" + url.substring(url.indexOf("/app/") + 5);
                                                 AssetManager am = getResources().getAssets();
                                                 try {
                                                     resp = new WebResourceResponse("text/javascript", "UTF-8", am.open(filename));
                                                 } catch (IOException e) {
                                                 }
                                             } else if (url.indexOf("local.msg") > 0) {//获取本地消息
                                                 // Unread messages are served as a script body so the
                                                 // page can load them as a script URL; the marker
                                                 // must not be at position 0 because indexOf > 0 is
                                                 // required.
                                                 String json = dao.listMsg("0", "-1");
                                                 resp = new WebResourceResponse("text/javascript", "UTF-8", new ByteArrayInputStream(json.getBytes()));
                                             } else if (url.indexOf("local.task") > 0) {//获取本地任务
                                                 // Same mechanism for the local task list, built by
                                                 // dao.TaskJson.
                                                 String json = dao.TaskJson();
                                                 resp = new WebResourceResponse("text/javascript", "UTF-8", new ByteArrayInputStream(json.getBytes()));
                                             } else if (!intercept) {
                                                 resp = super.shouldInterceptRequest(view, url);
                                             }
                                         }
                                         return resp;
                                     }

                                     @Override
                                     public boolean shouldOverrideUrlLoading(WebView view, String url) {
                                         // Returning true tells the WebView the URL is handled, so
                                         // every scheme not listed below (and upload:) is
                                         // swallowed. sms: puts the number after the prefix into
                                         // the "address" extra of an SMS compose intent, and tel:
                                         // opens the dialer.
                                         if (url.startsWith("sms:")) {
                                             // 短信智能块
                                             Intent sendIntent = new Intent(Intent.ACTION_VIEW);
                                             sendIntent.putExtra("address", url.replace("sms:", ""));
                                             sendIntent.setType("vnd.android-dir/mms-sms");
                                             startActivity(sendIntent);
                                         } else if (url.startsWith("tel:")) {
                                             // 直接拨号
                                             Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                                             startActivity(intent);
                                         } else if (url.startsWith("http:") || url.startsWith("https:")) {
                                             // Before API 26, http(s) links are loaded explicitly
                                             // and true is returned; from 26 on, false lets the
                                             // WebView load them itself.
                                             if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {// API 26 及以上交给 WebView 自行加载
                                                 view.loadUrl(url);
                                             } else {
                                                 return false;
                                             }
                                         } else if (url.startsWith("upload:")) {
                                         } else if (url.startsWith("weixin:")) {
                                             try {
                                                 // The 7 characters of "weixin:" are dropped, and the
                                                 // rest is URL-decoded JSON needing type, title,
                                                 // content and url; a missing key throws
                                                 // JSONException, which is logged, and nothing is
                                                 // shared. The one-argument decode uses the platform
                                                 // default charset.
                                                 JSONObject jsonObj = new JSONObject(URLDecoder.decode(url.substring(7)));
                                                 int type = jsonObj.getInt("type");
                                                 String title = jsonObj.getString("title");
                                                 String content = jsonObj.getString("content");
                                                 String url_str = jsonObj.getString("url");
                                                 wechatShare(type, title, content, url_str);
                                             } catch (JSONException e) {
                                                 Log.e(TAG, e.getMessage());
                                             }
                                         }
                                         return true;
                                     }

                                     @Override
                                     public void onPageFinished(WebView view, String url) {//加载完毕
                                         // pageReady(1) is sent only to pages not served from
                                         // android_asset, that is the remote pages.
                                         if (url.indexOf("android_asset") < 0)
                                             view.loadUrl("javascript:pageReady(1)");
                                         super.onPageFinished(view, url);
                                     }

                                     @Override
                                     public void onPageStarted(WebView view, String url, Bitmap favicon) {//页面开始加载
                                         super.onPageStarted(view, url, favicon);
                                     }

                                     @Override
                                     public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {//页面加载出错
                                         super.onReceivedError(view, request, error);
                                     }
                                 }

        );

        // Installs the Chrome client with the bridge name "piccjs" and HostJsScope; JsCallback
        // targets this same name.
        webview.setWebChromeClient(new CustomChromeClient("piccjs", HostJsScope.class));
        // Removes the JavaScript interfaces named here, which some older WebView builds register
        // on their own.
        webview.removeJavascriptInterface("accessibility");
        webview.removeJavascriptInterface("accessibilityTraversal");
        webview.removeJavascriptInterface("searchBoxJavaBridge_");
    }

    /**
     * Deletes the legacy WebView databases, then each entry directly inside the cache directory
     * and the directory itself. File.delete does not recurse, so subdirectories that hold files
     * survive.
     */
    private void clearWebViewCache() {
        try {
            deleteDatabase("webview.db");
            deleteDatabase("webviewCache.db");
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
        }
        //WebView 缓存文件
        File appCacheDir = this.getCacheDir();
        if (appCacheDir != null && appCacheDir.exists() && appCacheDir.isDirectory()) {
            for (File file : appCacheDir.listFiles()) {
                file.delete();
            }
            appCacheDir.delete();
        }
    }

    public void startMe() {
        // Starts SipService from the intent built in init.
        startService(sipservice);
    }

    /**
     * Runs on the main thread and turns service broadcasts into page calls or navigation. When
     * connectivity returns on mobile or Wi-Fi, it rebroadcasts P_ReLogin so the service logs in
     * again.
     */
    public class StatServiceBroadcast extends BroadcastReceiver {// 监听是否有新消息到来或是sip状态
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
                ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo mobNetInfo = manager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
                NetworkInfo wifiNetInfo = manager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
                if (mobNetInfo.isConnected() || wifiNetInfo.isConnected()) {
                    sendBroadcast(new Intent(Config.P_ReLogin));
                }
            } else if (action.equals(Config.P_SRECIVE)) {
                // ct_id "0" only refreshes the counters; any other ct_id opens that message, with
                // both extras converted by jsArg. For example, ct_id "12" and taskid "abc" give
                // picc.msgShow(12,"abc").
                if (intent.getStringExtra("ct_id").equals("0")) {
                    updateUnread();
                } else {
                    String js_str = "javascript:picc.msgShow("
                            + jsArg(intent.getStringExtra("ct_id")) + ","
                            + jsArg(intent.getStringExtra("taskid")) + ");";
                    webview.loadUrl(js_str);
                }
            } else if (action.equals(Config.P_Read)) {
                // Counters are refreshed only while Config.active is 1.
                if (Config.active == 1) {
                    updateUnread();
                }
            } else if (action.equals(Config.P_SREGIST)) {
                // A file: URL means the bundled asset page is still showing, so registration moves
                // on to LoginActivity; the resend of pending tasks with an empty uuid is broadcast
                // in every case.
                if (webview.getUrl().startsWith("file:")) {
                    String js_str = "javascript:showmsg('登录成功，开始加载首页');";
                    webview.loadUrl(js_str);
                    Intent taskIntent = new Intent(context, LoginActivity.class);
                    startActivity(taskIntent);
                }
                Intent re_intent = new Intent(Config.P_ReSendTask);
                re_intent.putExtra("uuid", "");
                sendBroadcast(re_intent);
            } else if (action.equals(Config.P_SUNREGIST)) {

            } else if (action.equals(Config.P_LoginFail)) {//登录失败
                // Local mode is entered only when Config.remoteip is empty; it shows the bundled
                // local page filled with task HTML.
                if (Config.remoteip.equals("")) {
                    Config.localMode = true;
                    onLocalLayout();
                }
            } else if (action.equals(Config.P_Logining)) {
                int failtime = intent.getIntExtra("failtime", 0);
                // A positive failtime shows the failure count; 0, also the default when the extra
                // is absent, shows the start message.
                if (failtime > 0) {
                    String js_str = "javascript:showmsg('登录失败" + failtime + "次');";
                    webview.loadUrl(js_str);
                } else {
                    String js_str = "javascript:showmsg('开始登录');";
                    webview.loadUrl(js_str);
                }
            } else if (action.equals(Config.P_ReBind)) {
                // The stored login id is cleared before the user is sent back to LoginActivity.
                Config.resetLoginid(context, "");
                Intent taskIntent = new Intent(context, LoginActivity.class);
                startActivity(taskIntent);
            } else if (action.equals(Config.P_LoginError)) {
                Config.resetLoginid(context, "");
                Config.showAlert(WXEntryActivity.this, R.string.error, R.string.errcode_loginerror,
                        WXEntryActivity.this.getString(R.string.btn_ok), R.drawable.icon);
            } else if (action.equals(Config.P_Exit)) {
                finish();
            } else if (action.equals(Config.P_Bre)) {
                // With false, moveTaskToBack acts only when this activity is the root of its task.
                moveTaskToBack(false);
            } else if (action.equals(Config.P_Reload)) {
                webview.loadUrl("javascript:picc.reload();");
            } else if (action.equals(Config.P_TIP)) {
                webview.loadUrl("javascript:picc.tip(" + jsArg(intent.getStringExtra("sumpremium")) + ");");
            } else if (action.equals(Config.P_SendTask)) {
                // Requests the task list callback with success id 1 through the handler.
                Config.JS_CALLBACK_MSG(WXEntryEventHandler.BACK_TASK, 1, "", proHandler);
            }
        }
    }

    /**
     * Turns an intent extra into a JavaScript literal for the javascript: strings built above.
     * null becomes null and a blank value becomes an empty string. A value that parses as a number
     * or boolean keeps that form, and anything else is quoted with JSON escaping. For example
     * "12.50" gives 12.5, "true" gives true, and abc gives "abc" in quotes.
     */
    private static String jsArg(String value) {
        if (value == null) {
            return "null";
        }
        if (value.trim().length() == 0) {
            return "";
        }
        try {
            Object parsed = new JSONTokener(value).nextValue();
            if (parsed instanceof Number) {
                return JSONObject.numberToString((Number) parsed);
            }
            if (parsed instanceof Boolean) {
                return parsed.toString();
            }
        } catch (JSONException e) {
        }
        return JSONObject.quote(value);
    }

    /**
     * The next three methods pass straight through to the dao methods of the same names.
     */
    public String initCur(String ct_id, String uuid) {
        return dao.GetCur(ct_id, uuid);
    }

    public void SaveCur(String uuid, String json) {
        dao.SaveCur(uuid, json);
    }

    public void SendCur(String uuid) {
        dao.SendCur(uuid);
    }

    /**
     * Both counts are written straight into the script calls as the dao returns them.
     */
    public void updateUnread() {
        webview.loadUrl("javascript:picc.unread(" + dao.getUnread() + ");");
        webview.loadUrl("javascript:picc.unreadTask(" + dao.getUnreadTask() + ");");
    }

    // ----------Destroy----------
    @Override
    protected void onDestroy() {
        // Open dialogs are dismissed so they do not outlive the activity's window, and the
        // receiver from init is unregistered.
        if (ProgressBarDialog != null) {
            ProgressBarDialog.dismiss();
        }
        if (noticeDialog != null) {
            noticeDialog.dismiss();
        }
        unregisterReceiver(StateReceiver);
        if (nm != null) {
            nm.cancel(0);
        }
        super.onDestroy();
    }

    // ----------检测新版本----------
    public void CheckUpdate() {
        // Runs on a worker thread. It compares the installed versionName with the server's
        // msSfwver, sending the fixed client version "2.3" in the request. apkdir and updateMsg
        // are set only when the strings differ and the server value is larger as a float; for
        // example, installed "2.3" and server "2.4" set them. CHECK_OVER is posted whether or not
        // a newer version was found, so the handler always gets to continue.
        new Thread() {
            @SuppressWarnings("deprecation")
            public void run() {
                try {
                    Config.checkNet();
                    PackageManager pm = getPackageManager();
                    PackageInfo packageInfo = pm.getPackageInfo(getPackageName(), 0);
                    String vName = packageInfo.versionName;

                    String params = "msCltsys=%s&msCltfac=%s&msCltver=%s";
                    String json = Config.GetJson(String.format(params, "android", "", "2.3"), "doGetAPK.do");
                    try {
                        JSONObject jsonObj = new JSONObject(json);
                        JSONObject retObj = jsonObj.getJSONObject("data");
                        String svName = retObj.getString("msSfwver");
                        if (!svName.equals(vName)) {
                            if (Float.parseFloat(svName) > Float.parseFloat(vName)) {
                                apkdir = retObj.getString("msSfwdir");
                                updateMsg = retObj.getString("msRemark");
                            }
                        }
                    } catch (JSONException e) {
                        Log.e(TAG, e.getMessage());
                    }
                } catch (PackageManager.NameNotFoundException e) {
                    Log.e(TAG, e.getMessage());
                }
                // Posted after the try blocks, so a JSON or package lookup failure still reaches
                // the handler, with apkdir left unchanged.
                Config.msg(WXEntryEventHandler.CHECK_OVER, 0, "", "", 0, proHandler);
            }
        }.start();
    }

    // ----------下载软件提示----------
    @SuppressWarnings("deprecation")
    private void DownDialog(final String dir) {
        // Shows a progress dialog, then downloads the APK on a worker thread by POSTing
        // keys=<dir>&type=1 to doDownAPK.do and streaming the reply to saveFileName.
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setTitle("软件版本更新");
        LayoutInflater layoutInflater = LayoutInflater.from(mContext);
        View v = layoutInflater.inflate(R.layout.progress, null);
        updateProgress = (ProgressBar) v.findViewById(R.id.progress);
        builder.setView(v);// 设置下载进度对话框
        ProgressBarDialog = builder.create();
        ProgressBarDialog.show();
        // 下载文件
        new Thread() {
            public void run() {
                try {
                    String param = "keys=" + dir + "&type=1";
                    byte[] data = param.getBytes();
                    String apkUrl = Config.getWebUrl("doDownAPK.do");
                    URL url = new URL(apkUrl);
                    // 打开连接
                    HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                    // 防止文件内容被压缩
                    conn.setRequestProperty("Accept-Encoding", "identity");
                    conn.setDoOutput(true);
                    conn.setUseCaches(false);
                    conn.setRequestMethod("POST");
                    conn.setRequestProperty("Connection", "Keep-Alive");
                    conn.getOutputStream().write(data);
                    // 获得总长度
                    int length = conn.getContentLength();
                    // 创建输入流
                    InputStream is = conn.getInputStream();
                    File file = new File(Config.savePath);
                    // mkdir creates only the last path segment.
                    if (!file.exists()) {
                        // 判断文件目录是否存在
                        file.mkdir();
                    }
                    File ApkFile = new File(saveFileName);
                    FileOutputStream fos = new FileOutputStream(ApkFile);
                    int count = 0;
                    byte[] buf = new byte[1024];
                    while (true) {
                        int numread = is.read(buf);
                        count += Math.max(numread, 0);
                        // Progress is posted after every read; the long multiplication avoids int
                        // overflow on large files. For example, 512000 bytes of 2048000 gives 25.
                        // A read of -1 adds 0 to the count.
                        Config.msg(WXEntryEventHandler.PROGRESS_UPDATE, (int) (count * 100L / length), "", "", 0, proHandler);// 更新进度
                        // The end of the stream (read returning -1) posts DOWN_OVER before the
                        // loop exits; an IOException only logs, so DOWN_OVER is never posted.
                        if (numread <= 0) {
                            // 下载完成通知安装
                            Config.msg(WXEntryEventHandler.DOWN_OVER, 0, "", "", 0, proHandler);
                            break;
                        }
                        fos.write(buf, 0, numread);
                    }
                    fos.close();
                    is.close();
                } catch (MalformedURLException e) {
                    Log.e(TAG, e.getMessage());
                } catch (IOException e) {
                    Log.e(TAG, e.getMessage());
                }
            }
        }.start();
    }

    // ----------检测新版本----------
    public void showNoticeDialog(final String dir) {
        // "下载" dismisses and starts the download, while "以后再说" dismisses and starts SipService
        // instead; the message is updateMsg as CheckUpdate left it.
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setTitle("软件版本更新");
        builder.setMessage(updateMsg);
        builder.setPositiveButton("下载", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                DownDialog(dir);
            }
        });
        builder.setNegativeButton("以后再说", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                startMe();
            }
        });
        noticeDialog = builder.create();
        noticeDialog.show();
    }

    // ----------执行安装----------
    public void install() {
        // Returns silently when no APK has been downloaded.
        File apkfile = new File(this.saveFileName);
        if (!apkfile.exists()) {
            return;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {//通过FileProvider创建一个content类型的Uri
            Uri apkUri = FileProvider.getUriForFile(mContext, "com.dorlarex.fileProvider", apkfile);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.setDataAndType(apkUri, "application/vnd.android.package-archive");
        } else {
            intent.setDataAndType(Uri.fromFile(apkfile), "application/vnd.android.package-archive");
        }
        mContext.startActivity(intent);
    }

    /**
     * Adds title, progress and console handling on top of PiccChromeClient; the alert and prompt
     * overrides only delegate to it.
     */
    public class CustomChromeClient extends PiccChromeClient {
        public CustomChromeClient(String injectedName, Class<HostJsScope> injectedCls) {
            super(injectedName, injectedCls);
        }

        @Override
        public void onReceivedTitle(WebView view, String title) {
            // The page title becomes the activity title.
            setTitle(title);
            super.onReceivedTitle(view, title);
        }

        @Override
        public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
            return super.onJsAlert(view, url, message, result);
        }

        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            // Scales the WebView's 0–100 progress to the window's 0–10000 range; for example, 45
            // becomes 4500.
            getWindow().setFeatureInt(Window.FEATURE_PROGRESS, newProgress * 100);
            super.onProgressChanged(view, newProgress);
        }

        @Override
        public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, JsPromptResult result) {
            return super.onJsPrompt(view, url, message, defaultValue, result);
        }

        @Override
        public boolean onConsoleMessage(ConsoleMessage cm) {
            // Only ERROR-level console messages are logged; others just go to the superclass.
            switch (cm.messageLevel()) {
                case ERROR:
                    Log.e(TAG, cm.message());
                    break;
            }
            return super.onConsoleMessage(cm);
        }
    }

    /**
     * Uses the same progress dialog fields as DownDialog, then hands the library list and
     * proHandler to LibUtil.DownLibs on a worker thread.
     */
    public void LoadLib(final List<HashMap<String, String>> list) {
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setTitle("加载插件");
        LayoutInflater layoutInflater = LayoutInflater.from(mContext);
        View v = layoutInflater.inflate(R.layout.progress, null);
        updateProgress = (ProgressBar) v.findViewById(R.id.progress);
        builder.setView(v);// 设置下载进度对话框
        ProgressBarDialog = builder.create();
        ProgressBarDialog.show();

        new Thread() {
            public void run() {
                LibUtil.DownLibs(list, proHandler);
            }
        }.start();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only results with code REQUSET and RESULT_OK are handled, dispatched on the "TAG" extra
        // the child activity sets. Setting active to 2 makes the onResume that follows do nothing.
        if (requestCode == REQUSET) {
            if (resultCode == RESULT_OK) {
                String tag = data.getStringExtra("TAG");
                if (tag.equals("PMediaActivity")) {
                    Config.active = 2;
                    String success = data.getStringExtra("success");
                    String name = data.getStringExtra("name");
                    JsCallback callback = new JsCallback(webview, "piccjs",
                            Integer.parseInt(success));
                    try {
                        // The name is inserted into a single-quoted JavaScript object literal, not
                        // strict JSON.
                        callback.apply("{name:'" + name + "'}");
                    } catch (JsCallbackException e) {
                        Log.e(TAG, e.getMessage());
                    }
                } else if (tag.equals("LoginActivity")) {
                    // A return from LoginActivity runs the same network-dependent start as the
                    // first onResume.
                    ConnectivityManager connMgr = (ConnectivityManager)
                            getSystemService(Context.CONNECTIVITY_SERVICE);
                    NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
                    if (networkInfo != null && networkInfo.isConnected()) {
                        CheckUpdate();
                    } else {
                        startMe();
                    }
                } else if (tag.equals("PhotoActivity")) {
                    Config.active = 2;
                    if (data.hasExtra("ids")) {// 拍照上传
                        updateUnread();
                        String ids = data.getStringExtra("ids");
                        String urls = data.getStringExtra("urls");
                        String success = data.getStringExtra("success");
                        String ocrStr = data.getStringExtra("ocr");
                        JsCallback callback = new JsCallback(webview, "piccjs",
                                Integer.parseInt(success));
                        try {
                            // OCR text is added only for a single id with non-empty OCR. For
                            // example, ids "a,b" split into 2 and leave it out, while "a" with OCR
                            // "x" adds ,ocr:"x".
                            String json = "{ids:'" + ids + "',urls:'" + urls + "'"
                                    + ((ids.split(",").length <= 1 && !ocrStr.equals("")) ? (",ocr:" + JSONObject.quote(ocrStr)) : "")
                                    + "}";
                            callback.apply(json);
                        } catch (JsCallbackException e) {
                            Log.e(TAG, e.getMessage());
                        }
                        // Ids that refer to local pictures ("@pic_") trigger a resend of pending
                        // tasks for that uuid.
                        if (ids.indexOf("@pic_") >= 0) {
                            Intent re_intent = new Intent(Config.P_ReSendTask);
                            re_intent.putExtra("uuid", data.getStringExtra("uuid"));
                            sendBroadcast(re_intent);
                        }
                    } else if (data.hasExtra("uuid")) {
                        // Without ids but with a uuid, the page opens its menu for using offline
                        // photos of that uuid.
                        webview.loadUrl("javascript:picc.showfun(-1, '', '离线照片使用', 'picc.picmenu', true, null, null, '" + data.getStringExtra("uuid") + "');");
                    }
                } else if (tag.equals("ScanActivity")) {
                    Config.active = 2;
                    if (data.hasExtra("content")) {
                        String content = data.getStringExtra("content");
                        String success = data.getStringExtra("success");
                        JsCallback callback = new JsCallback(webview, "piccjs",
                                Integer.parseInt(success));
                        try {
                            // The scanned text is quoted as a JSON string, so any characters in it
                            // stay inside the literal.
                            String json = "{content:" + JSONObject.quote(content) + "}";
                            callback.apply(json);
                        } catch (JsCallbackException e) {
                            Log.e(TAG, e.getMessage());
                        }
                    }
                } else if (tag.equals("MapActivity")) {
                    Config.active = 2;
                    if (data.hasExtra("success")) {
                        String success = data.getStringExtra("success");
                        String json = data.getStringExtra("json");
                        JsCallback callback = new JsCallback(webview, "piccjs",
                                Integer.parseInt(success));
                        try {
                            // The map result is passed on as the child activity supplied it.
                            callback.apply(json);
                        } catch (JsCallbackException e) {
                            Log.e(TAG, e.getMessage());
                        }
                    }
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Back is handed to the page's own navigation, so the hardware back button never finishes
        // the activity itself.
        webview.loadUrl("javascript:picc.backpage();");
    }

    /**
     * The branches are checked in order. A virtual machine triggers the upload of
     * AntiEmulator.info. Otherwise a "cmId" extra from a notification opens that message and is
     * then removed, so a later resume does not reopen it. Otherwise the index is loaded with the
     * CallId header when the page is about:blank, when first is false or when the current URL is
     * not http (the bundled file page, for example). In the remaining case, pending tasks are
     * re-sent.
     */
    public void index(boolean first) {
        Intent intent = getIntent();
        if (AntiEmulator.isVm(mContext)) {
            Config.uploadImg("isVm", "3", AntiEmulator.info.getBytes(), "", "", "", "");
        } else if (intent.hasExtra("cmId")) {//通知栏点开
            int cmId = intent.getIntExtra("cmId", 0);
            MsgInfo info = dao.getMsg(cmId, R.layout.list_say_he_item);
            String js_str = "javascript:picc.msgShow("
                    + info.getCt_id() + ","
                    + info.getTaskid() + ");";
            webview.loadUrl(js_str);
            intent.removeExtra("cmId");
        } else if ((webview.getUrl() != null && webview.getUrl().equals("about:blank"))
                || !first
                || (webview.getUrl() != null && !webview.getUrl().startsWith("http"))) {
            headers.put("CallId", Config.callid);
            String url = Config.getWebUrl(Config.index_url);
            if (test) url += "wx";
            webview.loadUrl(url, headers);
        } else {
            Intent re_intent = new Intent(Config.P_ReSendTask);
            re_intent.putExtra("uuid", "");
            sendBroadcast(re_intent);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replacing the stored intent lets index see a new "cmId" on the next resume.
        setIntent(intent);
        if (wxapi != null) {// 微信的回复
            wxapi.handleIntent(intent, this);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    private void onGlobalLayout() {
        // The bundled start page that onResume loads before login.
        webview.loadUrl("file:///android_asset/www/index.html");
    }

    private void onLocalLayout() {
        // Reads www/local.html whole into memory, replaces the {$data} placeholder with the dao's
        // task HTML and loads it with the asset base URL so relative links resolve; on IOException
        // the current page stays.
        String js_str = "javascript:showmsg('登录超时，加载本地功能');";
        webview.loadUrl(js_str);
        AssetManager assets = getResources().getAssets();
        try {// 读取html模板
            InputStream input = assets.open("www/local.html");
            int len = input.available();
            byte[] buffer = new byte[len];
            input.read(buffer);
            input.close();
            String html = new String(buffer, "UTF-8");
            webview.loadDataWithBaseURL("file:///android_asset/www", html.replace("{$data}", dao.TaskHtml()), "text/html", "UTF-8", null);
        } catch (IOException e) {
        }
    }

    /**
     * Shares a web page link through WeChat with the app icon as thumbnail. The timestamp gives
     * the request its transaction id, and flag 0 sends it to a chat while any other value posts to
     * the timeline.
     */
    private void wechatShare(int flag, String title, String content, String url) {
        WXWebpageObject webpage = new WXWebpageObject();
        webpage.webpageUrl = url;
        WXMediaMessage msg = new WXMediaMessage(webpage);
        msg.title = title;
        msg.description = content;
        Bitmap thumb = BitmapFactory.decodeResource(getResources(), R.drawable.icon);
        msg.setThumbImage(thumb);

        SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.transaction = String.valueOf(System.currentTimeMillis());
        req.message = msg;
        req.scene = flag == 0 ? SendMessageToWX.Req.WXSceneSession : SendMessageToWX.Req.WXSceneTimeline;
        wxapi.sendReq(req);
    }

    @Override
    public void onReq(BaseReq arg0) {
    }

    @Override
    public void onResp(BaseResp resp) {
        // Maps the WeChat result code to a message resource and shows it as a toast; codes other
        // than the three listed show the unknown text.
        int result = 0;
        switch (resp.errCode) {
            case BaseResp.ErrCode.ERR_OK:
                result = R.string.errcode_success;
                break;
            case BaseResp.ErrCode.ERR_USER_CANCEL:
                result = R.string.errcode_cancel;
                break;
            case BaseResp.ErrCode.ERR_AUTH_DENIED:
                result = R.string.errcode_deny;
                break;
            default:
                result = R.string.errcode_unknown;
                break;
        }
        Toast.makeText(mContext, result, Toast.LENGTH_LONG).show();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Resets active to 0 on each stop. Unless onActivityResult sets another value first, the
        // next onResume therefore opens LoginActivity.
        Config.active = 0;
    }
    //----------------------------

    /**
     * 获取版本信息
     *
     * @return
     */
    public String getVersion() {
        // Returns versionName followed by Config.APP_Build; it is empty if the package lookup
        // fails.
        String vName = "";
        try {
            PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            vName = packageInfo.versionName + ",编译日期：" + Config.APP_Build;
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, e.getMessage());
        }
        return vName;
    }
    //----------------------------
}
