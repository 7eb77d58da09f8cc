/*
 * Holds process-wide settings and helpers for one backend web service: picking a reachable server,
 * building request URLs, HTTP GET and POST, multipart upload, file download with progress reports,
 * device identifiers, a stored login id, an append-only log file and alert dialogs. checkNet
 * probes the ips entries and sets remoteip, which getWebUrl turns into every request URL unless
 * weburl is set. GetJson returns an empty string while remoteip is still empty. Downloads report
 * progress through msg to a Handler, and local file names pass through resolveInDir so they stay
 * inside their directory. All state is in static mutable fields, and only checkNet is
 * synchronized.
 */
package com.dorlarex.util;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.telephony.TelephonyManager;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.Socket;
import java.net.URL;
import java.net.UnknownHostException;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Date;
import java.util.UUID;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;

public class Config {

	public final static String APP_ID = "YOUR_WECHAT_APP_ID";
	public final static String APP_Build = "2020-12-16 11:00";
	public final static String SLEEP_INTENT = "org.videolan.vlc.SleepIntent";
	/**
	 * Read by showAlert when its button is clicked: if the value is -3 at that moment, confirming
	 * any alert broadcasts P_Exit.
	 */
	public static int active = 0;
	// 初始化是否完成
	public static boolean inited = false;
	private static final String TAG = "PAClintConfig";
	/**
	 * When non-null, it is sent as the CallId request header by GetJson and uploadImg; downFile
	 * and downimg do not send it.
	 */
	public static String callid;

	// 首页
	public static String index_url = "";

	/**
	 * Directory of the log written by writeLogcat; while it is empty the log path becomes
	 * "/piccclient.log" at the filesystem root.
	 */
	public static String cacheDir = "";
	public static File libsDir;

	// 服务地址
	public static String[] ips = { "203.0.113.1", "203.0.113.2", "203.0.113.3" };
	/**
	 * Stays empty until checkNet finds a reachable entry of ips; GetJson makes no request while it
	 * is empty.
	 */
	public static String remoteip = "";
	public static int remoteport = 5002;
	public static int dssport = 5006;
	/**
	 * Optional path segment that getWebUrl inserts between the port and the request path.
	 */
	private static String webnode = "";
	/**
	 * Used both as the probe port in checkNet, where it is parsed as an int, and as the port in
	 * URLs built by getWebUrl.
	 */
	private static String webport = "5004";
	private static final String CHARSET = "utf-8"; // 设置编码

	/**
	 * Time of the last successful probe; null means none yet, which makes the next checkNet probe
	 * at once.
	 */
	private static Date sdate;

	/**
	 * When non-empty, getWebUrl uses it in place of host, port and node.
	 */
	public static String weburl = "";// 服务器Url
	public static String talkid = "";// 调度编号
	public static String savePath = Environment.getExternalStorageDirectory().getPath();
	public static String imei = "";
	public static String imsi = "";

	/**
	 * Computed once at class load from savePath, so later changes to savePath do not move it.
	 */
	public static String imgPath = savePath + "/pic/";

	public static String P_SendTask = "com.dorlarex.service.SipService.SendTask";
	public static String P_ReSendTask = "com.dorlarex.service.SipService.ReSendTask";
	public static String P_TakePicture = "com.dorlarex.control.PMediaActivity.TakePicture";
	// PMediaActivity 只接收持有此签名权限者发来的推送命令
	public static String P_MediaPermission = "com.dorlarex.control.permission.MEDIA";

	public static String P_SendMedia = "com.dorlarex.service.SipService.SendMedia";
	public static String P_StopMedia = "com.dorlarex.service.SipService.StopMedia";

	public static String P_LoginError = "com.dorlarex.service.SipService.LoginError";
	public static String P_Heart = "com.dorlarex.service.SipService.Heart";
	public static String P_ReBind = "com.dorlarex.service.SipService.ReBind";
	public static String P_ReLogin = "com.dorlarex.service.SipService.ReLogin";
	public static String P_ReadMsg = "com.dorlarex.service.SipService.ReadMsg";

	public static String P_Reload = "com.dorlarex.service.SipService.Reload";

	public static String P_SRECIVE = "com.dorlarex.service.SipService.ReciveMsg";
	public static String P_TIP = "com.dorlarex.service.SipService.TIPMSG";
	public static String P_SREGIST = "com.dorlarex.service.SipService.REGISTERED";
	public static String P_SUNREGIST = "com.dorlarex.service.SipService.UNREGISTERED";
	public static String P_LoginFail = "com.dorlarex.service.SipService.LoginFail";
	public static String P_Logining = "com.dorlarex.service.SipService.Logining";
	public static String P_CreateUser = "com.dorlarex.service.SipService.CreateUser";
	public static String P_SendMsg = "com.dorlarex.control.MsgActivity.SendMsg";
	public static String P_Read = "com.dorlarex.control.MsgActivity.ReadMsg";
	public static String P_Exit = "com.dorlarex.control.wxapi.WXEntryActivity.Exit";
	public static String P_Bre = "com.dorlarex.control.wxapi.WXEntryActivity.Bre";
	public static String WXEntry = "com.dorlarex.control.WXEntry";

	public static String waterStr = "";
	public static boolean localMode = false;

	/**
	 * Returns the response lines of the request for meth joined with no separators, because
	 * readLine strips line endings. It returns an empty string when no server is selected or on
	 * any exception, which is only printed.
	 */
	public static String GetJson(String data, String meth) {
		StringBuilder str = new StringBuilder();
		if (Config.remoteip.length() > 0) {
			String address = getWebUrl(meth);
			String result = "";
			HttpURLConnection conn = null;
			try {
				URL url = new URL(address);
				// This branch runs only when weburl is set to an https address, since getWebUrl
				// otherwise builds http URLs.
				if (address.startsWith("https")) {
					// These calls change the defaults for every later HttpsURLConnection in the
					// process, not just this one.
					HttpsURLConnection.setDefaultHostnameVerifier(DO_NOT_VERIFY);
					HttpsURLConnection.setDefaultSSLSocketFactory(getSSLContext().getSocketFactory());
					conn = (HttpsURLConnection) url.openConnection();
				} else {
					conn = (HttpURLConnection) url.openConnection();
				}
				conn.setRequestMethod("GET");
				conn.setConnectTimeout(8000);
				conn.setReadTimeout(8000);
				if (callid != null) {
					conn.setRequestProperty("CallId", callid);
				}
				if (data != null) {
					conn.setDoOutput(true);
					// getBytes uses the platform default charset, not CHARSET.
					byte[] contents = data.getBytes();
					conn.getOutputStream().write(contents, 0, contents.length);
					conn.getOutputStream().flush();
					conn.getOutputStream().close();
				}
				InputStream is = conn.getInputStream();
				BufferedReader reader = new BufferedReader(new InputStreamReader(is));
				while ((result = reader.readLine()) != null) {
					str.append(result);
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (conn != null)
					conn.disconnect();
			}
		}
		return str.toString();
	}

	// 最多每60秒检测一次，选用第一个可连接的服务地址
	public synchronized static void checkNet() {
		// Starting at 150 makes the first call, when sdate is null, pass the 60-second check and
		// probe.
		long lt = 150;
		if (sdate != null) {
			// Integer division: 60.9 seconds gives 60, which does not exceed 60, so a new probe
			// waits until at least 61 whole seconds have passed.
			lt = (new Date().getTime() - sdate.getTime()) / 1000;
		}
		if (lt > 60) {
			// Tries entries in order with a 1000 ms connect timeout each, so three unreachable
			// hosts take about three seconds. If none connects, remoteip and sdate stay unchanged
			// and the next call probes again.
			for (int i = 0; i < Config.ips.length; i++) {
				try (Socket socket = new Socket()) {
					socket.connect(new InetSocketAddress(Config.ips[i], Integer.parseInt(webport)), 1000);
					Config.remoteip = Config.ips[i];
					sdate = new Date();
					return;
				} catch (UnknownHostException e) {
				} catch (IOException e) {
				}
			}
		}
	}

	/**
	 * Resolves url inside imgPath and returns null after logging if the name escapes it. A missing
	 * file is downloaded on the calling thread first. The result is still null if the file remains
	 * missing or BitmapFactory cannot decode it.
	 */
	public static Bitmap getLoacalBitmap(String url) {
		File f;
		try {
			f = resolveInDir(imgPath, url);
		} catch (IOException e) {
			Config.writeLogcat("LoacalBitmap", e.getMessage());
			return null;
		}
		if (!f.exists()) {
			downimg(url);
		}
		Bitmap bitmap = null;
		try (FileInputStream fis = new FileInputStream(f)) {
			bitmap = BitmapFactory.decodeStream(fis);
		} catch (IOException e) {
			Config.writeLogcat("LoacalBitmap", e.getMessage());
			bitmap = null;
		}
		return bitmap; 
	}

	public static String uploadImg(String imagename, String uploadtype, byte[] data2, String watermark, String ocrType,
			String uuid, String imgType) {
		// The watermark bytes are appended after the image bytes in the same part, for example
		// 1000 image bytes plus a 5-byte mark give a 1005-byte payload.
		if (watermark != null && watermark.length() > 0) {
			byte[] markBytes = watermark.getBytes();
			byte[] bindata = new byte[data2.length + markBytes.length];
			System.arraycopy(data2, 0, bindata, 0, data2.length);
			System.arraycopy(markBytes, 0, bindata, data2.length, markBytes.length);
			data2 = bindata;
		}
		String PREFIX = "--";
		String LINE_END = "\r\n";
		// A random UUID boundary is used because the binary payload is written unescaped and must
		// not contain the delimiter.
		String BOUNDARY = UUID.randomUUID().toString();
		try {
			String CONTENT_TYPE = "multipart/form-data";
			// The parameters are concatenated into the query without URL encoding.
			String baseurl = getWebUrl("core/doUploadFile.do?uploadtype=" + uploadtype + "&ocrType=" + ocrType
					+ "&imgType=" + imgType + "&uuid=" + uuid);
			URL url = new URL(baseurl);
			HttpURLConnection conn;
			if (baseurl.startsWith("https")) {
				HttpsURLConnection.setDefaultHostnameVerifier(DO_NOT_VERIFY);
				HttpsURLConnection.setDefaultSSLSocketFactory(getSSLContext().getSocketFactory());
				conn = (HttpsURLConnection) url.openConnection();
			} else {
				conn = (HttpURLConnection) url.openConnection();
			}
			conn.setDoInput(true);
			conn.setDoOutput(true);
			conn.setUseCaches(false);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Charset", CHARSET);
			conn.setRequestProperty("connection", "keep-alive");
			conn.setRequestProperty("Content-Type", CONTENT_TYPE + ";boundary=" + BOUNDARY);
			if (callid != null) {
				conn.setRequestProperty("CallId", callid);
			}
			DataOutputStream dos = new DataOutputStream(conn.getOutputStream());
			StringBuffer sb = new StringBuffer();
			sb.append(PREFIX); // Boundary
			sb.append(BOUNDARY);
			sb.append(LINE_END);
			sb.append("Content-Disposition: form-data; name=\"file\"; filename=\"" + imagename + "\"" + LINE_END);
			sb.append("Content-Type: application/octet-stream; charset=" + CHARSET + LINE_END);
			sb.append(LINE_END);
			dos.write(sb.toString().getBytes());
			dos.write(data2);
			dos.write(LINE_END.getBytes());
			// The closing delimiter is the boundary with "--" before and after it, which ends the
			// single file part.
			byte[] end_data = (PREFIX + BOUNDARY + PREFIX + LINE_END).getBytes();
			dos.write(end_data);
			dos.flush();
			// Only status 200 returns the body; any other status, or any exception, logs under
			// "UploadImg" and returns an empty string.
			int res = conn.getResponseCode();
			if (res == 200) {
				InputStream input = conn.getInputStream();
				BufferedReader in = new BufferedReader(new InputStreamReader(input, CHARSET));
				StringBuffer buffer = new StringBuffer();
				String line = "";
				while ((line = in.readLine()) != null) {
					buffer.append(line);
				}
				return buffer.toString();
			}
			Config.writeLogcat("UploadImg", "");
		} catch (Exception e) {
			Config.writeLogcat("UploadImg", e.getMessage());
		}
		return "";
	}

	public static void downFile(final String urlStr, final byte[] data2, final String path, final String filename,
			final String title, final Handler proHandler, int failtime) {
		// Refreshes remoteip first so the URL below points at a reachable server.
		checkNet();
		try {
			// Resolved before any network work, so a name that escapes path fails at once. It
			// still goes through the retries below, with the same result each time.
			File target = resolveInDir(path, filename);
			String webadd = getWebUrl(urlStr);
			// indexOf greater than 0 means "keys=" appears somewhere after the start of the URL;
			// only then is the file name sent as jsonStr.
			if (webadd.indexOf("keys=") > 0) {
				webadd += "&jsonStr=" + filename;
			}
			URL url = new URL(webadd);
			HttpURLConnection conn;
			if (webadd.startsWith("https")) {
				HttpsURLConnection.setDefaultHostnameVerifier(DO_NOT_VERIFY);
				HttpsURLConnection.setDefaultSSLSocketFactory(getSSLContext().getSocketFactory());
				conn = (HttpsURLConnection) url.openConnection();
			} else {
				conn = (HttpURLConnection) url.openConnection();
			}
			conn.setRequestProperty("Accept-Encoding", "identity");
			conn.setDoOutput(true);
			conn.setUseCaches(false);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Connection", "Keep-Alive");
			conn.setConnectTimeout(9999999);
			if (data2 != null) {
				conn.getOutputStream().write(data2);
			}
			int count = 0;
			int less = 0;
			// Taken from the Content-Length header; the first progress message, with 0 percent,
			// carries this total.
			int length = conn.getContentLength();
			if (proHandler != null) {
				msg(1, 0, filename, title, length, proHandler);
			}
			InputStream is = conn.getInputStream();
			// mkdir creates only the last directory level, so the parent of path must already
			// exist.
			File file1 = new File(path);
			if (!file1.exists()) {
				file1.mkdir();
			}
			FileOutputStream fos = new FileOutputStream(target);
			byte[] buf = new byte[1024];
			while (true) {
				int numread = is.read(buf);
				// read returns -1 at end of stream, which ends the loop.
				if (numread <= 0) {
					break;
				} else {
					fos.write(buf, 0, numread);
					if (proHandler != null) {
						count += numread;
						// Percent of bytes received, for example 1024 of 10000 bytes gives 10,
						// which is at least 2 above the last report of 0, so it is sent.
						int now = (int) (count * 100.0f / length);
						// 进度变化不足2%时不通知
						if ((now - less) < 2 && now != 100) {
							continue;
						}
						less = now;
						msg(1, now, filename, title, length, proHandler);
					}
				}
			}
			fos.close();
			is.close();
		} catch (Exception e) {
			e.printStackTrace();
			// Retries by recursion with one attempt fewer, so failtime 2 allows up to three
			// attempts in all. Each attempt starts over and rewrites the target file from the
			// beginning.
			if (failtime > 0) {
				failtime--;
				downFile(urlStr, data2, path, filename, title, proHandler, failtime);
			}
		}
	}

	/**
	 * Fetches an image into imgPath, using the part of the name before the first dot as mf_id;
	 * "abc.jpg" gives mf_id=abc, and a name with no dot is used whole. Errors are only printed, so
	 * the caller sees a missing file.
	 */
	private static void downimg(String cuHead) {
		 
		try {
			File ImgFile = resolveInDir(imgPath, cuHead);
			String[] aa = cuHead.split("\\.");
			String data = "mf_id=" + aa[0] + "&type=1";
			byte[] data2 = data.getBytes();
			String apkUrl = getWebUrl("core/doViewUserFile.do");
			URL url = new URL(apkUrl);
			HttpURLConnection conn = (HttpURLConnection) url.openConnection();
			conn.setDoOutput(true);
			conn.setUseCaches(false);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Connection", "Keep-Alive");
			conn.getOutputStream().write(data2);
			// getInputStream throws on an error status before the FileOutputStream is created, so
			// no partial file is left in that case.
			InputStream is = conn.getInputStream();
			File file1 = new File(imgPath);
			if (!file1.exists()) {
				file1.mkdir();
			}
			FileOutputStream fos = new FileOutputStream(ImgFile);
			byte[] buf = new byte[1024];
			while (true) {
				int numread = is.read(buf);
				if (numread <= 0) {
					break;
				} else {
					fos.write(buf, 0, numread);
				}
			}
			fos.close();
			is.close();
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns an empty string when READ_PHONE_STATE is not granted or on any exception. On API 29
	 * and later it returns the ANDROID_ID setting instead of the device ID.
	 */
	public static String getIMEI(Context cont) {
		String im = "";
		try {
			TelephonyManager tm = (TelephonyManager) cont.getSystemService(Context.TELEPHONY_SERVICE);
			if (ActivityCompat.checkSelfPermission(cont,
					Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
			} else {
				if (android.os.Build.VERSION.SDK_INT >= 29) {
					im = Settings.System.getString(cont.getContentResolver(), Settings.Secure.ANDROID_ID);
				} else {
					im = tm.getDeviceId();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return im;
	}

	/**
	 * Same permission and API 29 rules as getIMEI, so on API 29 and later both methods return the
	 * same ANDROID_ID value.
	 */
	public static String getIMSI(Context cont) {
		String im = "";
		try {
			TelephonyManager tm = (TelephonyManager) cont.getSystemService(Context.TELEPHONY_SERVICE);
			if (ActivityCompat.checkSelfPermission(cont,
					Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
			} else {
				if (android.os.Build.VERSION.SDK_INT >= 29) {
					im = Settings.System.getString(cont.getContentResolver(), Settings.Secure.ANDROID_ID);
				} else {
					im = tm.getSubscriberId();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return im;
	}

	/**
	 * Stored in a private preferences file named after this class's full name; commit writes it
	 * synchronously before returning.
	 */
	public static void resetLoginid(Context ctt, String loginid) {
		SharedPreferences settings = ctt.getSharedPreferences(Config.class.getName(), Context.MODE_PRIVATE);
		SharedPreferences.Editor myeditor = settings.edit();
		myeditor.putString("loginid", loginid);
		myeditor.commit();
	}

	public static boolean isLoginidEmpty(Context ctt) {
		return StringUtil.isEmpty(getLoginid(ctt));
	}

	/**
	 * Returns an empty string when no login id has been stored.
	 */
	public static String getLoginid(Context ctt) {
		SharedPreferences settings = ctt.getSharedPreferences(Config.class.getName(), Context.MODE_PRIVATE);
		return settings.getString("loginid", "");
	}

	/**
	 * Opens the file in append mode on every call and writes one "title: msg" line; a null msg is
	 * written as the text "null".
	 */
	public static void writeLogcat(String title, String msg) {
		String filename = Config.cacheDir + "/piccclient.log";
		OutputStreamWriter writer;
		try {
			writer = new OutputStreamWriter(new FileOutputStream(filename, true));
			BufferedWriter bw = new BufferedWriter(writer);
			bw.write(title + ": " + msg);
			bw.newLine();
			bw.close();
			writer.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Resolves the title resource id and delegates to the String overload.
	 */
	public static void showAlert(final Context context, int tid, String msg, String confirmStr, int icon) {
		showAlert(context, context.getString(tid), msg, confirmStr, icon);
	}

	public static void showAlert(final Context context, int tid, int mid, String confirmStr, int icon) {
		showAlert(context, context.getString(tid), context.getString(mid), confirmStr, icon);
	}

	/**
	 * The button is always shown. Whether a click broadcasts P_Exit depends on the value of active
	 * at click time, not when the dialog was shown.
	 */
	public static void showAlert(final Context context, String title, String message, String confirmStr, int icon) {
		new AlertDialog.Builder(context).setIcon(icon).setTitle(title).setMessage(message)
				.setPositiveButton(confirmStr, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface arg0, int arg1) {
						if (active == -3) {
							Intent intent = new Intent(Config.P_Exit);
							context.sendBroadcast(intent);
						}
					}
				}).show();
	}

	public static String getWebUrl(String url) {
		String baseUrl = "";
		if (weburl.equals("")) {
			baseUrl = "http://" + remoteip + ":" + webport + "/" + (webnode.equals("") ? "" : webnode + "/") + url;
		} else {
			baseUrl = weburl + "/" + url;
		}
		return baseUrl;
	}

	/**
	 * Both paths are canonicalised, so ".." segments and symbolic links are resolved before
	 * comparing. The target must start with the base plus a separator, which rejects "../x", a
	 * sibling such as "/dx" for base "/d", and an empty name that resolves to the base itself.
	 */
	private static File resolveInDir(String dir, String name) throws IOException {
		File base = new File(dir + "/").getCanonicalFile();
		File target = new File(dir + "/" + name).getCanonicalFile();
		String prefix = base.getPath().endsWith(File.separator) ? base.getPath() : base.getPath() + File.separator;
		if (!target.getPath().startsWith(prefix)) {
			throw new IOException("Invalid file name: " + name);
		}
		return target;
	}

	/**
	 * Captured during class initialisation, before any method here replaces the default verifier,
	 * so DO_NOT_VERIFY delegates to the platform verifier rather than to itself.
	 */
	private static final HostnameVerifier DEFAULT_VERIFIER = HttpsURLConnection.getDefaultHostnameVerifier();

	/**
	 * HostnameVerifier, delegates to the platform default verifier
	 */
	static final HostnameVerifier DO_NOT_VERIFY = new HostnameVerifier() {
		public boolean verify(String hostname, SSLSession session) {
			return DEFAULT_VERIFIER.verify(hostname, session);
		}
	};

	/**
	 * Builds a new TLS context on every call, and each request installs its socket factory as the
	 * process-wide default.
	 */
	private static SSLContext getSSLContext() throws KeyManagementException, NoSuchAlgorithmException {
		SSLContext sc = SSLContext.getInstance("TLS");
		// null trust managers: use the system trust store
		sc.init(null, null, new SecureRandom());
		return sc;
	}

	// 通过Handler发送数据给调用界面
	public static void msg(int eventid, int progress, String file, String title, int totle, Handler proHandler) {
		if (proHandler != null) {
			Bundle bundle = new Bundle();
			Message msg = Message.obtain();
			bundle.putInt("event", eventid);
			bundle.putString("name", file);
			bundle.putString("title", title);
			bundle.putInt("progress", progress);
			bundle.putInt("total", totle);
			msg.setData(bundle);
			proHandler.sendMessage(msg);
		}
	}

	// 通过Handler发送数据给调用界面
	public static void JS_CALLBACK_MSG(int eventid, int success, String result, Handler proHandler) {
		if (proHandler != null) {
			Bundle bundle = new Bundle();
			Message msg = Message.obtain();
			bundle.putInt("event", eventid);
			bundle.putInt("success", success);
			bundle.putString("result", result);
			msg.setData(bundle);
			proHandler.sendMessage(msg);
		}
	}

	/**
	 * Returns one stack frame per line; the exception message and any cause are not included.
	 */
	public static String getStackMsg(Exception e) {

		StringBuffer sb = new StringBuffer();
		StackTraceElement[] stackArray = e.getStackTrace();
		for (int i = 0; i < stackArray.length; i++) {
			StackTraceElement element = stackArray[i];
			sb.append(element.toString() + "\n");
		}
		return sb.toString();
	}
}
