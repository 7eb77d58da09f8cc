package com.dorlarex.control;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.location.BDAbstractLocationListener;
import com.baidu.location.BDLocation;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.baidu.mapapi.SDKInitializer;
import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BitmapDescriptor;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.MapStatus;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.map.MyLocationConfiguration;
import com.baidu.mapapi.map.MyLocationData;
import com.baidu.mapapi.map.OverlayOptions;
import com.baidu.mapapi.map.PolylineOptions;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.overlayutil.DrivingRouteOverlay;
import com.baidu.mapapi.search.core.SearchResult;
import com.baidu.mapapi.search.geocode.GeoCodeOption;
import com.baidu.mapapi.search.geocode.GeoCodeResult;
import com.baidu.mapapi.search.geocode.GeoCoder;
import com.baidu.mapapi.search.geocode.OnGetGeoCoderResultListener;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeOption;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeResult;
import com.baidu.mapapi.search.route.BikingRouteResult;
import com.baidu.mapapi.search.route.DrivingRouteLine;
import com.baidu.mapapi.search.route.DrivingRoutePlanOption;
import com.baidu.mapapi.search.route.DrivingRouteResult;
import com.baidu.mapapi.search.route.IndoorRouteResult;
import com.baidu.mapapi.search.route.MassTransitRouteResult;
import com.baidu.mapapi.search.route.OnGetRoutePlanResultListener;
import com.baidu.mapapi.search.route.PlanNode;
import com.baidu.mapapi.search.route.RoutePlanSearch;
import com.baidu.mapapi.search.route.TransitRouteResult;
import com.baidu.mapapi.search.route.WalkingRouteResult;
import com.dorlarex.handler.MapEntryEventHandler;
import com.dorlarex.util.Config;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class MapActivity extends Activity implements SensorEventListener {
    private static final String TAG = "MapActivity";
    private Context context;
    private Dialog msgDialog;
    
    private MapView mMapView;
    private BaiduMap mBaiduMap;
    private ImageView btn_back;

    private String mWebCallBack;
    
    // 定位相关
    private LocationClient mLocClient = new LocationClient(this);
    private boolean isFirstLoc = true; // 是否首次定位
    private MyLocationListenner myListener = new MyLocationListenner();
    private MyLocationConfiguration.LocationMode mCurrentMode;
    private BitmapDescriptor mCurrentMarker;
    
    private SensorManager mSensorManager;
    private float lastX = 0.0f;
    private float mCurrentX = 0.0f;

    private static final int accuracyCircleFillColor = 0xAAFFFF88;
    private static final int accuracyCircleStrokeColor = 0xAA00FF00;
    private boolean useDefaultIcon = true;

    public final Handler mapHandler = new MapEntryEventHandler(this);

    private String pathSaveUrl = "";
    private volatile boolean running = true;
    private float zoom = 18.0f;

    private String m_address ="";
    private EditText text_address = null;
    private LatLng ll;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context =this;
        SDKInitializer.initialize(getApplication());
        setContentView(R.layout.web_map);
        mSensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        
        // 地图初始化
        mMapView = (MapView) findViewById(R.id.mmap);
        mBaiduMap = mMapView.getMap();
        mBaiduMap.setMapType(BaiduMap.MAP_TYPE_NORMAL);
        mBaiduMap.setTrafficEnabled(true);

        mMapView.showZoomControls(false);

        Intent intent = getIntent();

        btn_back = (ImageView)findViewById(R.id.btn_back);
        if(intent.hasExtra("success")) {
            mWebCallBack = intent.getStringExtra("success");
        }
        btn_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                backpage();
            }
        });

        mBaiduMap.setOnMapStatusChangeListener(new BaiduMap.OnMapStatusChangeListener() {
            public void onMapStatusChangeStart(MapStatus mapStatus,int i) {

            }
            public void onMapStatusChangeStart(MapStatus mapStatus) {
            }
            public void onMapStatusChangeFinish(MapStatus mapStatus) {
                // The user's zoom is kept for drawLine's redraws.
                zoom = mapStatus.zoom;
                // Re-geocodes only once ll is set and both latitude and longitude of the new
                // centre differ from it; a pan along a single axis keeps ll unchanged.
                if(ll != null && ll.latitude != mapStatus.target.latitude && ll.longitude != mapStatus.target.longitude) {
                    ll = mapStatus.target;

                    // A new GeoCoder is made per finished gesture; its reverse result fills
                    // m_address, which the dispatch request later sends.
                    GeoCoder mSearch = GeoCoder.newInstance();
                    mSearch.setOnGetGeoCodeResultListener(geocoderListener);
                    mSearch.reverseGeoCode(new ReverseGeoCodeOption().location(ll));
                }
            }
            public void onMapStatusChange(MapStatus mapStatus) {
            }
        });

        if(intent.hasExtra("dispatchUrl")) {
            findViewById(R.id.map_dispatch_form).setVisibility(View.VISIBLE);
            findViewById(R.id.map_center_marker).setVisibility(View.VISIBLE);
            final String address = intent.getStringExtra("address");
            final GeoCoder mSearch = GeoCoder.newInstance();
            mSearch.setOnGetGeoCodeResultListener(geocoderListener);
            mSearch.geocode(new GeoCodeOption().address(address).city(city(address)));
            text_address = (EditText)findViewById(R.id.text_address);
            LinearLayout map_dispatch = (LinearLayout) findViewById(R.id.map_dispatch);
            TextView btn_reset = (TextView)findViewById(R.id.btn_reset);
            TextView btn_location = (TextView)findViewById(R.id.btn_location);
            btn_reset.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    text_address.setText(address);
                    mSearch.geocode(new GeoCodeOption().address(address).city(city(address)));
                }
            });
            btn_location.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mSearch.geocode(new GeoCodeOption().address(text_address.getText().toString()).city(city(text_address.getText().toString())));
                }
            });

            map_dispatch.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(ll == null) {// 地址尚未定位
                        Toast.makeText(MapActivity.this, "抱歉，定位失败", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    new Thread(){
                        @Override
                        public void run() {
                            // Runs off the main thread because Config.GetJson does a network call;
                            // ll was set by a geocode result before the tap.
                            String json = Config.GetJson(null, intent.getStringExtra("dispatchUrl").replace("{$lat}",String.valueOf(ll.latitude)).replace("{$lng}",String.valueOf(ll.longitude)).replace("{$address}",m_address));

                            // An empty response sends nothing; a reply without a "list" array is
                            // only logged.
                            if(!json.equals("")) {
                                try {
                                    JSONObject jsonObj = new JSONObject(json);
                                    Bundle bundle = new Bundle();
                                    Message msg = Message.obtain();
                                    // The event carries the size of "list" as "count".
                                    bundle.putInt("event",MapEntryEventHandler.DISPATCH_OVER);
                                    bundle.putInt("count",jsonObj.getJSONArray("list").length());
                                    msg.setData(bundle);
                                    mapHandler.sendMessage(msg);
                                } catch (JSONException e) {
                                    Log.e(TAG,e.getMessage());
                                }
                            }
                        }
                    }.start();
                }
            });

            text_address.setText(address);
        } else if(intent.hasExtra("arriveUrl")) {
            pathSaveUrl = intent.getStringExtra("pathSaveUrl");
           findViewById(R.id.map_goto_form).setVisibility(View.VISIBLE);
           LinearLayout map_phone = (LinearLayout) findViewById(R.id.map_phone);
           map_phone.setOnClickListener(new View.OnClickListener() {
               @Override
               public void onClick(View v) {
                   Intent p_intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + intent.getStringExtra("phone")));
                   startActivity(p_intent);
               }
           });
           TextView btn_arrive = (TextView)findViewById(R.id.btn_arrive);
           TextView txt_address = (TextView)findViewById(R.id.txt_address);
           TextView txt_cutomer = (TextView)findViewById(R.id.txt_cutomer);
           txt_address.setText(intent.getStringExtra("address"));
           txt_cutomer.setText(intent.getStringExtra("customer"));

           btn_arrive.setOnClickListener(new View.OnClickListener() {
               @Override
               public void onClick(View v) {
                   new Thread(){
                       @Override
                       public void run() {
                           // The result is set and the activity finished from this worker thread
                           // once the request returns, whatever the response holds.
                           String json = Config.GetJson(null, intent.getStringExtra("arriveUrl"));
                           // This local intent hides the captured launch intent for the rest of
                           // run().
                           Intent intent = new Intent();
                           intent.putExtra("TAG","MapActivity");
                           intent.putExtra("json",json);
                           // The "success" callback name is returned only when the launch intent
                           // carried one.
                           if(mWebCallBack != null) {
                               intent.putExtra("success",mWebCallBack);
                           }
                           setResult(RESULT_OK,intent);
                           finish();
                       }
                   }.start();

               }
           });

           // 开启定位图层
           mBaiduMap.setMyLocationEnabled(true);

           // 定位初始化
           mCurrentMode = MyLocationConfiguration.LocationMode.FOLLOWING;
           // Set once without and then again with the accuracy circle colours; the second call is
           // the one that stays in effect.
           mBaiduMap.setMyLocationConfiguration(new MyLocationConfiguration(
                   mCurrentMode, true, mCurrentMarker));
           MapStatus.Builder builder = new MapStatus.Builder();
           // Resets the tilt to flat before the first location fix moves the camera.
           builder.overlook(0);
           mBaiduMap.animateMapStatus(MapStatusUpdateFactory.newMapStatus(builder.build()));
           mBaiduMap.setMyLocationConfiguration(new MyLocationConfiguration(
                   mCurrentMode, true, mCurrentMarker,
                   accuracyCircleFillColor, accuracyCircleStrokeColor));
           // Replaces the client built at field setup, so the listener is registered on this
           // instance and onDestroy stops this one.
           mLocClient = new LocationClient(this);
           mLocClient.registerLocationListener(myListener);
           LocationClientOption option = new LocationClientOption();
           option.setOpenGps(true);// 打开gps
           option.setCoorType("bd09ll"); // 设置坐标类型
           // Requests a fix every 1000 ms in bd09ll coordinates, the system the map draws in.
           option.setScanSpan(1000);
           mLocClient.setLocOption(option);
           mLocClient.start();
       } else if(intent.hasExtra("getPathUrl")){
           new Thread(){
               @Override
               public void run() {
                   // Polls every 10 s until onDestroy clears running; a reply without a path
                   // (a JSON error) is logged and the round still waits its 10 s.
                   while(running) {
                       String json = Config.GetJson(null, intent.getStringExtra("getPathUrl"));
                       try {
                           if(!json.equals("")) {
                               // Only the first entry of "list" is used; "or_path" holds the route
                               // and pp_lat/pp_lng the current point.
                               JSONObject lanObj = new JSONObject(json).getJSONArray("list").getJSONObject(0);
                               Bundle bundle = new Bundle();
                               Message msg = Message.obtain();
                               bundle.putInt("event",MapEntryEventHandler.DRAW_LINE);
                               // The event hands "line" and "cur" to the handler, which is expected
                               // to call drawLine on the main thread.
                               bundle.putString("line",lanObj.getString("or_path"));
                               bundle.putString("cur",lanObj.getString("pp_lat")+","+lanObj.getString("pp_lng"));
                               msg.setData(bundle);
                               mapHandler.sendMessage(msg);
                           }
                       } catch (JSONException e) {
                           Log.e(TAG,e.getMessage());
                       }
                       try {
                           Thread.sleep(10000);
                       } catch (InterruptedException e) {
                           Log.e(TAG,e.getMessage());
                       }
                   }
               }
           }.start();
       }
    }

    @Override
    protected void onPause() {
        // MapView的生命周期与Activity同步，当activity挂起时需调用MapView.onPause()
        mMapView.onPause();
        super.onPause();
    }

    @Override
    protected void onResume() {
        // MapView的生命周期与Activity同步，当activity恢复时需调用MapView.onResume()
        mMapView.onResume();
        super.onResume();
        // Orientation readings come only while resumed; onStop unregisters them.
        mSensorManager.registerListener(this,mSensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION),SensorManager.SENSOR_DELAY_UI);
    }

    @Override
    protected void onStop() {
        mSensorManager.unregisterListener(this);
        super.onStop();
    }
    @Override
    public void onBackPressed() {
        backpage();
    }

    @Override
    protected void onDestroy() {
        // Map and location objects are released after super.onDestroy; running is cleared last, so
        // the polling thread stops after its current sleep.
        super.onDestroy();
        // 退出时销毁定位
        mLocClient.unRegisterLocationListener(myListener);
        mLocClient.stop();

        // 关闭定位图层
        mBaiduMap.setMyLocationEnabled(false);
        mBaiduMap.clear();
        // MapView的生命周期与Activity同步，当activity销毁时需调用MapView.destroy()
        mMapView.onDestroy();
        mMapView = null;
        running = false;

    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }

    @Override
    public void onSensorChanged(SensorEvent event) {

        // Keeps a new heading only when it moved more than 1 degree from the previous reading,
        // e.g. 90.4 to 91.0 is ignored, 90.0 to 91.5 is kept.
        if(event.sensor.getType() == Sensor.TYPE_ORIENTATION){
            float x = event.values[SensorManager.DATA_X];
            if(Math.abs(x-lastX)>1.0){
                mCurrentX = x;
            }
            lastX = x;
        }
    }

    /**
     * Receives each fix from mLocClient and shows it with the current heading; only the first fix
     * moves the camera and starts the driving search.
     */
    public class MyLocationListenner extends BDAbstractLocationListener {
        @Override
        public void onReceiveLocation(BDLocation location) {
            MyLocationData locData = new MyLocationData.Builder()
            .accuracy(location.getRadius())
                            // 此处设置开发者获取到的方向信息，顺时针0-360
            .direction(mCurrentX).latitude(location.getLatitude())
            .longitude(location.getLongitude()).build();
            mBaiduMap.setMyLocationData(locData);
            // Clearing the flag first keeps route planning to one search per activity, even though
            // fixes arrive every second.
            if (isFirstLoc) {
                isFirstLoc = false;
                LatLng ll = new LatLng(location.getLatitude(),
                        location.getLongitude());
                MapStatus.Builder builder = new MapStatus.Builder();
                builder.target(ll).zoom(18.0f);
                mBaiduMap.animateMapStatus(MapStatusUpdateFactory.newMapStatus(builder.build()));

                //路线规划
                RoutePlanSearch mSearch = RoutePlanSearch.newInstance();
                mSearch.setOnGetRoutePlanResultListener(routePlanListener);
                Intent intent = getIntent();
                String address = intent.getStringExtra("address");
                mSearch.drivingSearch((new DrivingRoutePlanOption())
                        .from(PlanNode.withLocation(ll))
                        .to(PlanNode.withCityNameAndPlaceName(city(address), address)));
            }
        }
    }

    /**
     * Draws the chosen driving route with this app's start and end icons; with useDefaultIcon
     * false the overlay gets null markers.
     */
    private class MyDrivingRouteOverlay extends DrivingRouteOverlay {

        public MyDrivingRouteOverlay(BaiduMap baiduMap) {
            super(baiduMap);
        }

        @Override
        public BitmapDescriptor getStartMarker() {
            if (useDefaultIcon) {
                return BitmapDescriptorFactory.fromResource(R.drawable.icon_st);
            }
            return null;
        }

        @Override
        public BitmapDescriptor getTerminalMarker() {
            if (useDefaultIcon) {
                return BitmapDescriptorFactory.fromResource(R.drawable.icon_en);
            }
            return null;
        }
    }

    //路线规划结果回调
    OnGetRoutePlanResultListener routePlanListener = new OnGetRoutePlanResultListener() {
        public void onGetWalkingRouteResult(WalkingRouteResult result) {}

        public void onGetTransitRouteResult(TransitRouteResult result) {}

        public void onGetMassTransitRouteResult(MassTransitRouteResult result) {}

        public void onGetDrivingRouteResult(DrivingRouteResult result) {
            if (result == null || result.error != SearchResult.ERRORNO.NO_ERROR) {
                Toast.makeText(MapActivity.this, "抱歉，路线规划失败",
                        Toast.LENGTH_SHORT).show();
            }
            // No result or an ambiguous address stops here after the toast; other errors fall
            // through and draw nothing.
            if (result == null || result.error == SearchResult.ERRORNO.AMBIGUOUS_ROURE_ADDR) {
                return;
            }
            if (result.error == SearchResult.ERRORNO.NO_ERROR) {
                // Only the first proposed route is drawn and uploaded.
                if (result.getRouteLines().size() >= 1) {
                    DrivingRouteOverlay overlay = new MyDrivingRouteOverlay(mBaiduMap);
                    mBaiduMap.setOnMarkerClickListener(overlay);
                    overlay.setData(result.getRouteLines().get(0));
                    overlay.addToMap();

                    List<DrivingRouteLine.DrivingStep> steps = result.getRouteLines().get(0).getAllStep();
                    // Builds "lat,lng;lat,lng;..." over every waypoint of every step, with ";"
                    // before each point except the very first, e.g. two steps with one point each
                    // give "31.1,121.2;31.3,121.4".
                    String pathStr = "";
                    for(int j = 0 ;j < steps.size() ; j ++) {
                        List<LatLng> points = steps.get(j).getWayPoints();
                        for(int i =0 ; i<points.size(); i ++) {
                            if(i > 0 || j > 0) {
                                pathStr += ";";
                            }
                            LatLng latlng = points.get(i);
                            pathStr += latlng.latitude + "," +latlng.longitude;
                        }
                    }
                    // pathSaveUrl stays empty unless the arriveUrl launch supplied "pathSaveUrl";
                    // the "{$path}" placeholder is replaced in the stored field, so a second
                    // result would find no placeholder left.
                    pathSaveUrl = pathSaveUrl.replace("{$path}",pathStr);
                    new Thread(){
                        @Override
                        public  void run() {
                            // The upload's response is ignored.
                            Config.GetJson(null,pathSaveUrl);
                        };
                    }.start();



                }else {
                    Log.d("route result", "结果数<0");
                }

            }
        }

        public void onGetIndoorRouteResult(IndoorRouteResult result) {}

        public void onGetBikingRouteResult(BikingRouteResult result) {}

    };
    OnGetGeoCoderResultListener geocoderListener = new OnGetGeoCoderResultListener() {

        public void onGetGeoCodeResult(GeoCodeResult result) {
            if (result == null || result.error != SearchResult.ERRORNO.NO_ERROR) {
                Toast.makeText(MapActivity.this, "抱歉，定位失败",
                        Toast.LENGTH_SHORT).show();
            } else {

                // Sets ll, which the dispatch button and the pan listener both depend on; until
                // the first success ll stays null.
                ll = result.getLocation();
                MapStatus.Builder builder = new MapStatus.Builder();
                builder.target(ll).zoom(18.0f);
                // Jumps without animation so the centre marker sits on the geocoded point at once.
                mBaiduMap.setMapStatus(MapStatusUpdateFactory.newMapStatus(builder.build()));

            }
        }

        @Override
        public void onGetReverseGeoCodeResult(ReverseGeoCodeResult result) {
            if (result != null && result.error == SearchResult.ERRORNO.NO_ERROR) {
                // text_address is set only in dispatch mode, so elsewhere only m_address is
                // updated.
                m_address= result.getAddress();
                if(text_address != null) {
                    text_address.setText(m_address);
                }
            }

        }
    };
    /**
     * Clears all overlays, then draws the path as a red polyline with start and end markers and
     * centres on cur at the last user zoom; each point must be "lat,lng".
     */
    public void drawLine(String pathStr,String cur) {
            mBaiduMap.clear();
            List<LatLng> points = new ArrayList<LatLng>();
            String[] ps = pathStr.split(";");
            for (int i = 0; i < ps.length; i++) {
                LatLng t_ll = new LatLng(Double.parseDouble(ps[i].split(",")[0]), Double.parseDouble(ps[i].split(",")[1]));
                // The first point gets the start icon and the last the end icon; a single-point
                // path gets only the start icon.
                if(i == 0) {
                    OverlayOptions option = new MarkerOptions().position(t_ll).icon(BitmapDescriptorFactory.fromResource(R.drawable.icon_st)).zIndex(9);
                    mBaiduMap.addOverlay(option);
                }else if(i+1 == ps.length) {
                    OverlayOptions option = new MarkerOptions().position(t_ll).icon(BitmapDescriptorFactory.fromResource(R.drawable.icon_en)).zIndex(9);
                    mBaiduMap.addOverlay(option);
                }
                points.add(t_ll);
            }
            OverlayOptions ooPolyline = new PolylineOptions().width(10)
                    .color(0xAAFF0000).points(points);
            mBaiduMap.addOverlay(ooPolyline);

        // The current position marker is added after the camera move, so it is drawn on top of the
        // route.
        LatLng t_ll = new LatLng(Double.parseDouble(cur.split(",")[0]), Double.parseDouble(cur.split(",")[1]));
        MapStatus.Builder builder = new MapStatus.Builder();
        builder.target(t_ll).zoom(this.zoom);
        mBaiduMap.setMapStatus(MapStatusUpdateFactory.newMapStatus(builder.build()));
        OverlayOptions option_cur = new MarkerOptions().position(t_ll).icon(BitmapDescriptorFactory.fromResource(R.drawable.icon_geo)).zIndex(9).anchor(0.1f,0.1f);
        mBaiduMap.addOverlay(option_cur);

    }

    /**
     * The city of an address: the part before its first "市", or "" when it has none.
     */
    private static String city(String address) {
        return address == null || address.indexOf("市") < 0 ? "" : address.substring(0, address.indexOf("市"));
    }

    /**
     * Closing the dialog with its button also finishes the activity.
     */
    public void showMsgDialog(String msg) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle("提示");
        builder.setMessage(msg);
        builder.setPositiveButton("确定",new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                finish();
            }
        });
        msgDialog = builder.create();
        msgDialog.show();
    }

    /**
     * Always returns RESULT_OK with TAG "MapActivity", both from the back button and from the
     * system back key.
     */
    private void backpage() {

        Intent intent = new Intent();
        intent.putExtra("TAG", "MapActivity");
        setResult(RESULT_OK,intent);

        if(mWebCallBack != null) {
            intent.putExtra("success",mWebCallBack);
        }
        finish();
    }
}
