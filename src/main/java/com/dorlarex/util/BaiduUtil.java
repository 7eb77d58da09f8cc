package com.dorlarex.util;

import android.app.Application;

import com.baidu.location.BDAbstractLocationListener;
import com.baidu.location.BDLocation;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 后台定位：initLocation 之后 mBDLocation 保持为最新位置
 */
public class BaiduUtil {
	/**
	 * Written on the location callback and read by getJson without locking.
	 */
	public static BDLocation mBDLocation;
	private static LocationClient mLocationClient;

	public static void initLocation(Application app) {
		// The client is built once. Later calls only call start() again.
		if (mLocationClient == null) {
			mLocationClient = new LocationClient(app);
			mLocationClient.registerLocationListener(new BDAbstractLocationListener() {
				@Override
				public void onReceiveLocation(BDLocation location) {
					mBDLocation = location;
				}
			});
			LocationClientOption option = new LocationClientOption();
			option.setOpenGps(true);
			// Baidu bd09ll coordinates, a fix every 5000 ms, address included.
			option.setCoorType("bd09ll");
			option.setScanSpan(5000);
			option.setIsNeedAddress(true);
			mLocationClient.setLocOption(option);
		}
		mLocationClient.start();
	}

	/**
	 * 最新位置的 json：latitude、longitude、address，尚未定位时均为空
	 */
	public static String getJson() {
		JSONObject json = new JSONObject();
		// Read once, so latitude, longitude and address all come from the same fix.
		BDLocation location = mBDLocation;
		try {
			// Values are strings. Before the first fix the result is
			// {"latitude":"","longitude":"","address":""}.
			json.put("latitude", location == null ? "" : String.valueOf(location.getLatitude()));
			json.put("longitude", location == null ? "" : String.valueOf(location.getLongitude()));
			json.put("address", location == null || location.getAddrStr() == null ? "" : location.getAddrStr());
		} catch (JSONException e) {
			Config.writeLogcat("BaiduUtil", e.getMessage());
		}
		return json.toString();
	}
}
