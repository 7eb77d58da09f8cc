/*
 * Host screen that loads an APK plugin from Config.libsDir when the file exists and lets five
 * buttons start activities inside it. onCreate tries init and loadPlugin once; any exception is
 * only printed, leaving the plugin unloaded. Each click runs the storage permission helper, looks
 * the plugin up by package name, and stops with a short toast when it is absent, so the buttons
 * open nothing until a load has succeeded.
 */
package com.dorlarex.control;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import com.didi.virtualapk.PluginManager;
import com.didi.virtualapk.internal.LoadedPlugin;
import com.dorlarex.util.Config;

import java.io.File;

public class MainActivity extends Activity implements View.OnClickListener {
    private   final static int REQUEST_MAP =100;
    private   Context context;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mainqqq);
        context=this;
        // Only this fixed file name is looked for; with no file present no load is attempted and
        // every click ends at the not-loaded toast.
        File target=new File(Config.libsDir,"gyplugin.apk");// 应用私有目录中下载的插件

        if(target.exists()) {
            try{
                // The manager is obtained with the application's base context rather than this
                // activity, the same context used for the lookup in onClick.
                PluginManager pluginManager = PluginManager.getInstance(PiccApplication.base);
                pluginManager.init();
                pluginManager.loadPlugin(target);
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
        findViewById(R.id.button).setOnClickListener(this);
        findViewById(R.id.button2).setOnClickListener(this);
        findViewById(R.id.button3).setOnClickListener(this);
        findViewById(R.id.button4).setOnClickListener(this);
        findViewById(R.id.button5).setOnClickListener(this);
    }


    @Override
    public void onClick(View v) {
        // Runs on every click, before the plugin check, so it happens even when the plugin turns
        // out to be missing.
        PermisionUtils.verifyStoragePermissions((Activity)context);
        // The lookup is by package name, which must match the package inside the loaded APK; the
        // same name is used as the target package in every Intent below.
        LoadedPlugin plugin = PluginManager.getInstance(PiccApplication.base).getLoadedPlugin("com.grandtech.giproducts.myapplication");
        if(plugin==null){
            Toast.makeText(PiccApplication.base,"plugin  not loaded",Toast.LENGTH_SHORT).show();
            return;
        }

        if(v.getId()==R.id.button) {
            Intent intent=new Intent();
            // The first button passes one JSON string under ParamIn and targets a different
            // activity class than the other four buttons.
            intent.putExtra("ParamIn","{\"areaCode\":\"131023100218\",\"areaName\":\"eweeee\",\"loginName\":\"eewww\",\"module\":\"验标\"}");
            intent.setClassName("com.grandtech.giproducts.myapplication","com.grandtech.standard.MainActivity");
        startActivity(intent);

        }

        if(v.getId()==R.id.button2) {
            Intent intent=new Intent();
            // Buttons two to five open the same AccessActivity and differ only in the module extra
            // they pass.
            intent.putExtra("module","续保");
            intent.setClassName("com.grandtech.giproducts.myapplication","com.grandtech.insurmobile.assess.ui.activity.AccessActivity");
            startActivity(intent);
        }

        if(v.getId()==R.id.button3) {
            Intent intent=new Intent();

            intent.putExtra("module","查勘");
            intent.setClassName("com.grandtech.giproducts.myapplication","com.grandtech.insurmobile.assess.ui.activity.AccessActivity");
            startActivity(intent);
        }

        if(v.getId()==R.id.button4) {
            Intent intent=new Intent();
            intent.putExtra("module","出单");
            intent.setClassName("com.grandtech.giproducts.myapplication","com.grandtech.insurmobile.assess.ui.activity.AccessActivity");
            startActivity(intent);
        }

        if(v.getId()==R.id.button5) {
            Intent intent=new Intent();
            intent.putExtra("module","设置");
            intent.setClassName("com.grandtech.giproducts.myapplication","com.grandtech.insurmobile.assess.ui.activity.AccessActivity");
            startActivity(intent);
        }



    }
}
