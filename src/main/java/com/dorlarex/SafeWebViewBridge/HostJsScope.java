/*
 * Static entry points that each take the hosting WebView first and use its Context to show toasts
 * and dialogs, return device or session values, or turn a JSON request into an Intent for a
 * screen. Most launch and host-activity calls first check that the Context is an Activity and
 * otherwise silently do nothing. Several then cast that Context to WXEntryActivity to reach task,
 * location, picture and library state held there. Calls that carry a "success" value send only the
 * part after "fun_" on to the launched screen, and JSON parse failures are reported through alert.
 */
package com.dorlarex.SafeWebViewBridge;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Environment;
import android.webkit.WebView;
import android.widget.Toast;

import com.didi.virtualapk.PluginManager;
import com.dorlarex.control.MapActivity;
import com.dorlarex.control.PMediaActivity;
import com.dorlarex.control.PhotoActivity;
import com.dorlarex.control.PiccApplication;
import com.dorlarex.control.ScanActivity;
import com.dorlarex.control.wxapi.WXEntryActivity;
import com.dorlarex.util.BaiduUtil;
import com.dorlarex.util.Config;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class HostJsScope {

    /**
     * Request code shared by every startActivityForResult launch here (video, scan, photo, map),
     * so results from these screens cannot be told apart by request code alone.
     */
    private final static int REQUSET = 1;

    /**
     * Sends the whole task to the background without finishing the activity, the same as moveBack;
     * goBack is the one that finishes it.
     */
    public static void quit(WebView webView) {
        if(webView.getContext() instanceof Activity) {
            ((Activity)webView.getContext()).moveTaskToBack(true);
        }
    }

    public static void showToast(WebView webView,String text){
        Toast.makeText(webView.getContext(), text, Toast.LENGTH_SHORT).show();
    }

    /**
     * isShowLong is passed straight through as the Toast duration, so 0 gives Toast.LENGTH_SHORT
     * and 1 gives Toast.LENGTH_LONG.
     */
    public static void toast(WebView webView,String text,int isShowLong){
        Toast.makeText(webView.getContext(), text, isShowLong).show();
    }

    /**
     * Shows the milliseconds elapsed since the caller's timestamp l; for example, l equal to now
     * minus 250 shows "250".
     */
    public static void testLossTime(WebView webView,long l){
        alert(webView,String.valueOf(System.currentTimeMillis()-l));
    }


    /**
     * Modal message box: because it is not cancelable, back or an outside tap cannot close it,
     * only the OK button.
     */
    public static void alert(WebView webView, String text) {
        AlertDialog.Builder builder = new AlertDialog.Builder(webView
                .getContext());
        DialogInterface.OnClickListener onclick = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        };

        builder.setMessage(text);
        builder.setPositiveButton(android.R.string.ok, onclick);
        builder.setCancelable(false);
        builder.create();
        builder.show();
    }
    /**
     * The int and boolean overloads convert the value to text and reuse the String version.
     */
    public static void alert(WebView webView, int text) {
        alert(webView,String.valueOf(text));
    }

    public static void alert(WebView webView, boolean text) {
        alert(webView,String.valueOf(text));
    }

    /**
     * Returns the value cached in Config and ignores the WebView.
     */
    public static String getIMSI(WebView webView) {
        return Config.imsi;
    }

    public static int getOsSdk(WebView webView) {
        return  Build.VERSION.SDK_INT;
    }

    public static String getVersion(WebView webView) {
        String vName="";
        if(webView.getContext() instanceof Activity) {
            vName= ((WXEntryActivity)webView.getContext()).getVersion();
        }
        return  vName ;
    }

    /**
     * Sends a broadcast with the Config.P_ReBind action; whichever receiver handles that action
     * does the actual logout work.
     */
    public static void logout(WebView webView) {
        webView.getContext().sendBroadcast(new Intent(Config.P_ReBind));
    }

    public static void goBack(WebView webView) {
        if(webView.getContext() instanceof Activity) {
            ((Activity)webView.getContext()).finish();
        }
    }
    public static void moveBack(WebView webView) {
        if(webView.getContext() instanceof Activity) {
            ((Activity)webView.getContext()).moveTaskToBack(true);
        }
    }

    /**
     * Reports only the first key the iterator yields, formatted as "key: value"; {"a":"b"} gives
     * "a: b", and an empty object returns null.
     */
    public static String passJson2Java(WebView webView, JSONObject jo){
        Iterator<String> it = jo.keys();
        String res = null;
        if (it.hasNext()){
            try {
                String keyW = it.next();
                res = keyW+": "+jo.getString(keyW);
            }catch (JSONException je){
                alert(webView, je.getMessage());
            }
        }
        return res;
    }

    /**
     * Plain holder whose public fields are the values retJavaObject hands back.
     */
    public static class RetJavaObj{
        public int intField;
        public String strField;
        public boolean boolField;
    }

    public static JSONObject retBackPassJson(WebView webView,JSONObject jsonObject){
        return jsonObject;
    }
    public static int overloadMethod(WebView webView, int b){
        return b;
    }
    public static String overloadMethod(WebView webView,String a){
        return a;
    }

    /**
     * Always returns a one-element list holding a fixed sample object (1, "mine str", true).
     */
    public static List<RetJavaObj> retJavaObject(WebView webView){
        RetJavaObj obj = new RetJavaObj();
        obj.intField = 1;
        obj.strField = "mine str";
        obj.boolField = true;
        List<RetJavaObj> rets = new ArrayList<>();
        rets.add(obj);
        return rets;
    }

    public static long passLongType(WebView webView,long b){
        return b;
    }

    /**
     * "name" is optional, but "success" is required and must contain "fun_"; only the text after
     * it, e.g. "12" from "fun_12", is passed to the player screen.
     */
    public static void showvideo(WebView webView, JSONObject jo) {
        if(webView.getContext() instanceof Activity){
            try {
                Intent intent = new Intent(webView.getContext(), PMediaActivity.class);
                if (jo.has("name")) {
                    intent.putExtra("name", jo.getString("name"));
                }
                String code = jo.getString("success");
                intent.putExtra("success", code.split("fun_")[1]);
                ((Activity)webView.getContext()).startActivityForResult(intent, REQUSET);
            } catch (JSONException e) {
                alert(webView, e.getMessage());
            }
        }
    }

    /**
     * "safe" defaults to false when absent; "success" is handled the same way as in showvideo.
     */
    public static void QrCode(WebView webView, JSONObject jo) {
        if(webView.getContext() instanceof Activity){

            try {
                boolean safe = false;
                if (jo.has("safe")) {
                    safe = jo.getBoolean("safe");
                }
                String code = jo.getString("success");
                String success = code.split("fun_")[1];
                Intent intent = new Intent(webView.getContext(), ScanActivity.class);
                intent.putExtra("safe", safe);
                intent.putExtra("success", success);

                ((Activity)webView.getContext()).startActivityForResult(intent, REQUSET);
            } catch (JSONException e) {
                alert(webView,e.getMessage() );
            }
        }
    }

    /**
     * "single" and "success" are required and throw JSONException when missing; the other keys are
     * optional and default to false or an empty string.
     */
    public static void uploadPicture(WebView webView, JSONObject jo) {
        if(webView.getContext() instanceof Activity){

            try {
                boolean single = jo.getBoolean("single");
                boolean safe = false;
                String ocr = "";
                String gText = "";
                String uuid = "";
                String type = "";
                if (jo.has("safe")) {
                    safe = jo.getBoolean("safe");
                }
                if (jo.has("ocr")) {
                    ocr = jo.getString("ocr");
                    // An ocr value of "0" is treated the same as no OCR and sent as an empty
                    // string.
                    if (ocr.equals("0")) {
                        ocr = "";
                    }
                }
                if (jo.has("watermark")) {
                    gText = jo.getString("watermark");
                }
                if (jo.has("uuid")) {
                    uuid = jo.getString("uuid");
                }
                if (jo.has("type")) {
                    type = jo.getString("type");
                }
                String code = jo.getString("success");
                String success = code.split("fun_")[1];

                Intent intent = new Intent(webView.getContext(), PhotoActivity.class);
                intent.putExtra("ocr", ocr);
                intent.putExtra("safe", safe);
                intent.putExtra("single", single);
                intent.putExtra("success", success);
                intent.putExtra("watermark", gText);
                intent.putExtra("uuid", uuid);
                intent.putExtra("type", type);
                ((Activity) webView.getContext()).startActivityForResult(intent, REQUSET);
            } catch (JSONException e) {
                alert(webView, e.getMessage());
            }
        }

    }

    /**
     * Same as the three-argument form with an empty o_uuid.
     */
    public static String initTask(WebView webView, String ct_id) {
        return initTask(webView,ct_id,"");
    }

    /**
     * Returns the uuid produced by the host activity, or "" when the Context is not an Activity.
     */
    public static String initTask(WebView webView, String ct_id, String o_uuid) {
        String uuid = "";
        if(webView.getContext() instanceof Activity) {
            uuid= ((WXEntryActivity)webView.getContext()).initCur(ct_id,o_uuid);
        }
        return uuid;
    }
    public static void SaveTask(WebView webView, String uuid, String content) {
        if(webView.getContext() instanceof Activity) {
            ((WXEntryActivity)webView.getContext()).SaveCur(uuid,content);
        }
    }

    public static void SendTask(WebView webView, String uuid) {
        if(webView.getContext() instanceof Activity) {
            ((WXEntryActivity)webView.getContext()).SendCur(uuid);
        }
    }

    /**
     * Starts a screen in an external plugin package, and only when the plugin manager reports that
     * package as loaded; otherwise it shows a toast and launches nothing.
     */
    public static void OpenGY(WebView webView, JSONObject jo) {
        if(webView.getContext() instanceof Activity){
            try {
                if(PluginManager.getInstance(PiccApplication.base)
                        .getLoadedPlugin("com.grandtech.giproducts.myapplication")==null) {
                    Toast.makeText(PiccApplication.base, "plugin "+" not loaded", Toast.LENGTH_SHORT).show();
                }else{
                    // Defaults used when the request omits a key: this fixed module name, empty
                    // login and area fields, type "1" and id "0".
                    String module="验标";
                    String loginName = "";
                    String areaCode = "";
                    String areaName = "";
                    String type = "1";
                    String cu_id = "0";
                    if (jo.has("module")) {
                        module = jo.getString("module");
                    }
                    if (jo.has("loginName")) {
                        loginName = jo.getString("loginName");
                    }
                    if (jo.has("areaCode")) {
                        areaCode = jo.getString("areaCode");
                    }

                    if (jo.has("areaName")) {
                        areaName = jo.getString("areaName");
                    }
                    if (jo.has("type")) {
                        type = jo.getString("type");
                    }
                    if (jo.has("cu_id")) {
                        cu_id = jo.getString("cu_id");
                    }
                    Intent intent = new Intent();
                    // All chosen values are packed into one JSON string under the "ParamIn" extra,
                    // with cu_id renamed to "id".
                    JSONObject paramIn = new JSONObject();
                    paramIn.put("areaCode", areaCode);
                    paramIn.put("areaName", areaName);
                    paramIn.put("loginName", loginName);
                    paramIn.put("module", module);
                    paramIn.put("id", cu_id);
                    intent.putExtra("ParamIn", paramIn.toString());
                    // Type "1" opens the plugin's standard main screen; any other value opens its
                    // login main screen.
                    if(type.equals("1")) {
                        intent.setClassName("com.grandtech.giproducts.myapplication","com.grandtech.standard.MainActivity");
                    }else{
                        intent.setClassName("com.grandtech.giproducts.myapplication","com.grandtech.assi.ui.login.MainActivity");
                    }
                    ((Activity)webView.getContext()).startActivity(intent);
                }
            } catch (JSONException e) {
                alert(webView, e.getMessage());
            }
        }
    }

    /**
     * Every key is optional and copied as a same-named extra only when present; "success" is
     * reduced to its part after "fun_".
     */
    public static void initMap(WebView webView, JSONObject jo) {
        if(webView.getContext() instanceof Activity) {
            try {
                Intent intent = new Intent(webView.getContext(), MapActivity.class);
                if (jo.has("taskid")) {
                    intent.putExtra("taskid", jo.getString("taskid"));
                }
                if (jo.has("address")) {
                    intent.putExtra("address", jo.getString("address"));
                }
                if (jo.has("dispatchUrl")) {
                    intent.putExtra("dispatchUrl", jo.getString("dispatchUrl"));
                }
                if (jo.has("arriveUrl")) {
                    intent.putExtra("arriveUrl", jo.getString("arriveUrl"));
                }
                if (jo.has("pathSaveUrl")) {
                    intent.putExtra("pathSaveUrl", jo.getString("pathSaveUrl"));
                }
                if (jo.has("getPathUrl")) {
                    intent.putExtra("getPathUrl", jo.getString("getPathUrl"));
                }
                if (jo.has("customer")) {
                    intent.putExtra("customer", jo.getString("customer"));
                }
                if (jo.has("phone")) {
                    intent.putExtra("phone", jo.getString("phone"));
                }
                if (jo.has("success")) {
                    String code = jo.getString("success");
                    String success = code.split("fun_")[1];
                    intent.putExtra("success", success);
                }
                ((Activity)webView.getContext()).startActivityForResult(intent, REQUSET);
            } catch (JSONException e) {
                alert(webView, e.getMessage());
            }
        }
    }

    /**
     * json lists libraries as "name,title" pairs separated by ";", for example "a,A;b,B"; each
     * pair must contain a comma, or reading arr[1] throws.
     */
    public static void loadLib(WebView webView, String json) {
        if(webView.getContext() instanceof Activity) {
            // OpenCV requested: fetch its missing data files in the background
            if (json.indexOf("libopencv_java3") >= 0) {
                Thread thread = new Thread() {
                    @Override
                    public void run() {
                        // Names that contain "_" after the first character go in the "etc"
                        // subfolder, so province_mapping lands in ai/etc and the two xml files in
                        // ai.
                        String[] libs = {"svm.xml", "ann.xml", "province_mapping"};
                        String baseUrl = "upload/cufiles/11/1781/";
                        File dir = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/ai");
                        // mkdir creates one level only, so ai is made before ai/etc.
                        if (!dir.isDirectory()) {
                            dir.mkdir();
                        }
                        File etc_dir = new File(dir, "etc");
                        if (!etc_dir.isDirectory()) {
                            etc_dir.mkdir();
                        }
                        for (int i = 0; i < libs.length; i++) {
                            File soFile = new File(libs[i].indexOf("_") > 0 ? etc_dir : dir, libs[i]);
                            // Only files that are not already on disk are downloaded, so repeated
                            // calls skip what earlier calls fetched.
                            if (!soFile.isFile()) {
                                Config.downFile(baseUrl + libs[i], null,
                                        (libs[i].indexOf("_") > 0 ? etc_dir : dir).getAbsolutePath(), libs[i], "", null, 3);
                            }
                        }

                    }
                };
                thread.start();
            }
            // The list is built and handed over at once without waiting for the download thread,
            // so the files may still be arriving when LoadLib runs.
            List<HashMap<String,String>> list = new ArrayList<>();
            String[] array = json.split(";");
            for(int i=0;i<array.length;i++){
                String[] arr = array[i].split(",");
                HashMap<String,String> map = new HashMap<>();
                map.put("name",arr[0]);
                map.put("title",arr[1]);
                list.add(map);
            }
            ((WXEntryActivity)webView.getContext()).LoadLib(list);
        }
    }

    public static void startLocation(WebView webView) {
        if(webView.getContext() instanceof Activity) {
            // Starts location tracking on the host's Application; getLocation later reads the JSON
            // the host activity keeps.
            BaiduUtil.initLocation(((WXEntryActivity)webView.getContext()).getApplication());
        }
    }


    public static String getLocation(WebView webView) {
        String json = "";
        if(webView.getContext() instanceof Activity) {
           json = ((WXEntryActivity)webView.getContext()).getLocationJson();
        }
        return json;
    }


    /**
     * Both "uuid" and "type" are required; on a parse error the trace is printed, an alert is
     * shown and "" is returned.
     */
    public static String getPictures(WebView webView, JSONObject jo) {
        String json = "";
        if(webView.getContext() instanceof Activity) {
            try {
                String uuid=jo.getString("uuid");
                String type=jo.getString("type");
                json = ((WXEntryActivity)webView.getContext()).getPicListJson(uuid,type);
            } catch (JSONException e) {
                e.printStackTrace();
                alert(webView, e.getMessage());
            }
        }
        return json;
    }

    /**
     * The text after "fun_" is parsed as an int, so "fun_7" gives 7; non-numeric text throws
     * NumberFormatException, which the JSONException handler does not catch.
     */
    public static void pajax(WebView webView, JSONObject jo) {
        if(webView.getContext() instanceof Activity) {
            try {
                String url=jo.getString("url");
                String success = jo.getString("success");
                String succ = success.split("fun_")[1];
                ((WXEntryActivity)webView.getContext()).makeTask(url,Integer.parseInt(succ));
            } catch (JSONException e) {
                alert(webView,e.getMessage() );
            }
        }
    }

    public static void loaded(WebView webView) {
        if(webView.getContext() instanceof Activity) {
            ((WXEntryActivity)webView.getContext()).updateUnread();
        }
    }


    /**
     * Sends s straight back through the supplied callback; if the callback throws
     * JsCallbackException, its message appears in an alert instead.
     */
    public static void callreturn(WebView webView, String s,JsCallback jsCallback) {
        try {
            jsCallback.apply(s);
        }catch (JsCallbackException je){
            alert(webView, je.getMessage());
        }
    }
}
