/*
 * Downloads and loads native libraries and plugin APKs kept under Config.libsDir. DownLibs checks
 * each listed name, reports files already present, starts downloads for the rest and counts both
 * in the static has. loadLibs loads one file by suffix as a native library, a VirtualAPK plugin or
 * a dex APK. Both go through isInLibsDir, so names that resolve outside that directory are skipped
 * or rejected.
 */
package com.dorlarex.util;

import android.os.Build;
import android.os.Handler;

import com.didi.virtualapk.PluginManager;
import com.dorlarex.control.PiccApplication;

import dalvik.system.DexClassLoader;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.List;

public class LibUtil {
    /**
     * Reset by each DownLibs call and incremented once per entry found or queued; entries rejected
     * by isInLibsDir are not counted.
     */
    public static int has=0;
    
    public static void DownLibs(List<HashMap<String,String>> liblist,Handler proHandler){
    	has=0;
    	String baseUrl="doFileAPK.do?keys=/upload/cufiles/11/1781/";
		String cpuinfo=Build.CPU_ABI;
		// Any other ABI, such as x86, falls back to armeabi-v7a.
		if(!cpuinfo.equals("armeabi-v7a")&&!cpuinfo.equals("armeabi")&&!cpuinfo.equals("arm64-v8a")){
			cpuinfo="armeabi-v7a";
		}
		if(!Config.libsDir.isDirectory()){
			// mkdir creates only the last level, so the parent of libsDir must already exist.
			Config.libsDir.mkdir();
		}

		for(int i=0;i<liblist.size();i++){
			HashMap<String,String> data=liblist.get(i);
			File soFile=new File(Config.libsDir,data.get("name"));
			if(!isInLibsDir(soFile)){
				continue;
			}
			if(soFile.isFile()){
				has++;
				Config.msg(1, 100, data.get("name"), data.get("title"),0,proHandler );
			}else{
				// .so 按CPU架构分目录存放，.apk 不分
				String url=baseUrl+(data.get("name").endsWith(".apk")?"":(cpuinfo+"/"))+data.get("name");
				String path=Config.libsDir.getAbsolutePath();
				// Example: libx.so on arm64-v8a fetches baseUrl + arm64-v8a/libx.so, while app.apk
				// fetches baseUrl + app.apk.
				Config.downFile(url,null,path,data.get("name"),data.get("title"),proHandler,3);
				has++;
			}
		}
		
		// Sent once after every entry has been handled.
		Config.msg(1, 0, "", "结束", 0, proHandler);
    }
    
	public static void loadLibs(File dexOpt,ClassLoader classloader,String soName){
        File soFile=new File(Config.libsDir, soName);
        try {
        	if(!isInLibsDir(soFile)){
        		throw new IllegalArgumentException("Invalid library name: " + soName);
        	}
        	if(soName.endsWith(".so")){
        		System.load(soFile.getAbsolutePath());
        	}else if(soName.endsWith("plugin.apk")){
        		// A missing plugin file is skipped without error, while a missing .so makes
        		// System.load throw.
        		if(soFile.exists()){
        			PluginManager.getInstance(PiccApplication.base).init();
                	PluginManager pm = PluginManager.getInstance(PiccApplication.base);
        			pm.loadPlugin(soFile);
        		}
        	}else if(soName.endsWith(".apk")){			
                String libPath = soFile.getAbsolutePath();
                // The new loader takes the app loader's old parent as its own, so lookups then go
                // old parent, this APK, then the app's own classes.
                DexClassLoader dexClassLoader = new DexClassLoader(libPath, dexOpt.getAbsolutePath(),
                		Config.libsDir.getAbsolutePath(), classloader.getParent());
                // 把新的 DexClassLoader 插入为当前类加载器的父加载器
            	Field parent = ClassLoader.class.getDeclaredField("parent");
                parent.setAccessible(true);
                parent.set(classloader, dexClassLoader);
        	}
        } catch (Exception e) {
        	// Checked exceptions and the invalid-name case all reach callers as RuntimeException.
        	throw new RuntimeException(e);
        }
	}

	private static boolean isInLibsDir(File file) {
		try {
			String base = Config.libsDir.getCanonicalPath();
			String target = file.getCanonicalPath();
			// Canonical paths resolve .. and symbolic links; appending the separator rejects the
			// directory itself and siblings such as libs2 that share its prefix. An IOException
			// counts as outside.
			return target.startsWith(base + File.separator);
		} catch (IOException e) {
			return false;
		}
	}
}
