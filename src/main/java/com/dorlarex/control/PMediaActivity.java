/*
 * Runs a screen that streams camera and audio through an RTSP server while playing a remote media
 * URL with LibVLC. onCreate configures the shared SessionBuilder singleton, wires the controls and
 * registers a permission-guarded receiver whose broadcasts start or pause playback or trigger a
 * snapshot. onResume starts the server on a background thread and onPause stops it. Server status
 * codes arrive in onMessage and reach the UI thread through the handler. Toggling the slip button
 * swaps the quality and sets restart, so the next stop notification starts a fresh server.
 */
package com.dorlarex.control;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.dorlarex.networking.RTSPServer;
import com.dorlarex.networking.SessionBuilder;
import com.dorlarex.streaming.video.VideoQuality;
import com.dorlarex.util.Config;
import com.dorlarex.util.OnChangedListener;
import com.dorlarex.util.SlipButton;

import java.lang.ref.WeakReference;

import org.videolan.libvlc.LibVLC;
import org.videolan.libvlc.LibVlcException;
import org.videolan.vlc.Util;

public class PMediaActivity extends Activity implements RTSPServer.CallbackListener {
	private final static String TAG = "PMediaActivity";
	private final int audioEncoder = 3;
	private final int videoEncoder = 2;
	/**
	 * Initial quality, the same values the slip button restores when switched off; the two states
	 * differ only in the fourth argument, 400000 versus 900000.
	 */
	private VideoQuality videoQuality = new VideoQuality(352, 288, 30, 400000, 0);
	private RTSPServer rtspserver;
	private Context context;

	private TextView ipView;
	private SurfaceView mSurfaceView;
	private SlipButton  slipButton;
	private LibVLC mLibVLC;
	private Button btncapture;
	private String mWebCallBack;
	private final BroadcastReceiver StateReceiver = new StatServiceBroadcast();
	private final Handler mHandler = new VideoPlayerHandler(this);
	
	/**
	 * Set by the slip button so the next stop code (0) restarts the server instead of showing the
	 * stopped text; stopVideo clears it once used.
	 */
	private boolean restart=false;
	/**
	 * Defaults to the current call id, and an intent extra "name" overrides it; it names the
	 * stream, keys photo uploads and is returned on back.
	 */
	private String sdpname = Config.callid;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(R.layout.media);
		context = getApplicationContext();
		mSurfaceView = (SurfaceView) findViewById(R.id.surface_camera);
		ipView = (TextView) findViewById(R.id.ipView);
		Intent intent = getIntent();
		if (intent.hasExtra("name")) sdpname = intent.getStringExtra("name");
		mWebCallBack = intent.getStringExtra("success");
		SessionBuilder.getInstance()
				.setContext(getApplicationContext())
				.setAudioEncoder(audioEncoder).setVideoEncoder(videoEncoder)
				.setVideoQuality(videoQuality).setSurfaceView(mSurfaceView)
				.setUseTcp(true).setMoveName(sdpname);
		
		// If LibVLC fails to load, onCreate returns before wiring the controls or registering the
		// receiver, which is why onDestroy checks mLibVLC before unregistering.
		try {
			mLibVLC = Util.getLibVlcInstance();
		} catch (LibVlcException e) {
			Config.writeLogcat(TAG,e.getMessage());
			return;
		}
		slipButton = (SlipButton)findViewById(R.id.slipButton);
		slipButton.IsOpen = false;
		slipButton.SetOnChangedListener(new OnChangedListener() {
			public void OnChanged(boolean CheckState) {
				if(CheckState){
					videoQuality = new VideoQuality(352, 288, 30, 900000, 0);
				}else{
					videoQuality = new VideoQuality(352, 288, 30, 400000, 0);
				}
				// The new quality takes effect only after a restart: stopServers runs, a stop code
				// 0 later reaches stopVideo, which sees restart and calls startServers.
				SessionBuilder.getInstance().setVideoQuality(videoQuality);
				restart = true;
				if(rtspserver!=null){
					ipView.setText("正在切换视频设置");
					stopServers();
				}
			}
		});
		btncapture = (Button)findViewById(R.id.btn_capture);
		btncapture.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (rtspserver != null) {
					rtspserver.takePicture(mSC, mPC);
				}
			}
		});
		
		IntentFilter filter = new IntentFilter();
		filter.addAction(Config.P_SendMedia);
		filter.addAction(Config.P_StopMedia);
		filter.addAction(Config.P_TakePicture);
		// 只接收持有本应用签名权限者（本应用的 SipService）发来的命令
		registerReceiver(StateReceiver, filter, Config.P_MediaPermission, null);
	}
	
	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onStop(){
		super.onStop();
	}

	public void onResume() {		
		super.onResume();
		startServers();				
	}
	@Override
	public void onPause() {
		super.onPause();
		stopServers();
	}
	
	public void onDestroy() {
		super.onDestroy();
		if(mLibVLC!=null){// 播放器未载入时 onCreate 未注册接收器
			unregisterReceiver(StateReceiver);
			mLibVLC.stop();
		}
	}
	
	public void onBackPressed(){
		// Hands back the launch "name" and "success" extras, tagged with this activity's TAG, as
		// an OK result.
		Intent intent = new Intent();
		intent.putExtra("TAG", TAG);
		intent.putExtra("name", sdpname);
		intent.putExtra("success", mWebCallBack);
		setResult(RESULT_OK, intent);
		super.onBackPressed();
	}
	
	private synchronized void startServers() {
		// Without a call id only a toast is shown and no server is created or started.
		if(Config.callid == null || Config.callid.equals("")){
			Toast msg = Toast.makeText(context, "未连接服务器",Toast.LENGTH_SHORT);
			msg.setGravity(Gravity.CENTER, 0, 0);
		    msg.show();
			return;
		}
		if (rtspserver == null){
			rtspserver = new RTSPServer();
			rtspserver.addCallbackListener(this);
		}
		// Held in a final local so the thread starts this instance even if stopServers clears the
		// field meanwhile; start runs off the UI thread.
		final RTSPServer server = rtspserver;
		new Thread(){
			public void run(){
				server.start();
			}
		}.start();
    }
	
	private synchronized void stopServers() {
		final RTSPServer server = rtspserver;
		if (server != null) {
			rtspserver = null;// 之后的 startServers 另建推送，不再用这个正在停止的
			new Thread(){
				public void run(){
					server.stop();
				}
			}.start();
		}
    }

	/**
	 * Any server error is handled by dropping and stopping the current server; the next onResume
	 * builds a new one.
	 */
	public void onError(RTSPServer server, Exception e, int error) {
		stopServers();
    }

	public void onMessage(RTSPServer server, int message) {
		// Called from the server's side; the handler moves the code to the main thread, where 0
		// maps to stopVideo, 1 to startVideo, and other codes are ignored.
		mHandler.sendEmptyMessage(message);
    }
	
	public void stopVideo(){
		if(restart){
			restart = false;
			startServers();
		}else{
			ipView.setText("停止推送");
		}
	}
	
	public void startVideo(){
		ipView.setText("正在推送视频");			
	}
	
	static class VideoPlayerHandler extends Handler {
		/**
		 * Weak reference, so queued messages do not keep a finished activity alive.
		 */
		WeakReference<PMediaActivity> mActivity;
		VideoPlayerHandler(PMediaActivity activity) {
			mActivity = new WeakReference<PMediaActivity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			PMediaActivity theActivity = mActivity.get();
			switch (msg.what) {				
			case 0:
				theActivity.stopVideo();
				break;
			case 1: 
				theActivity.startVideo();
				break;
			}
		}
	}
	
	public class StatServiceBroadcast extends BroadcastReceiver {
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if(action.equals(Config.P_SendMedia)){
				try{
					// Waits half a second before handing the "url" extra to LibVLC; any exception
					// is only logged.
					Thread.sleep(500);
					mLibVLC.readMedia(intent.getStringExtra("url"), false);
				}catch(Exception e){
					Config.writeLogcat(TAG,e.getMessage());
				}
			}else if(action.equals(Config.P_StopMedia)){
				// Pausing runs on a new thread, and only pauses when something is playing.
				new Thread(){
					public void run(){						
						Log.e(TAG, mLibVLC.isPlaying()+"");
						if(mLibVLC!=null && mLibVLC.isPlaying()){
							mLibVLC.pause();
						}						
					}
				}.start();
			}else if(action.equals(Config.P_TakePicture)){
				if (rtspserver != null) {
					rtspserver.takePicture(mSC, mPC);
				}
			}
		}
	}
	// 空快门回调
	private final Camera.ShutterCallback mSC = new Camera.ShutterCallback() {
		public void onShutter() {

		}
	};
	// 抓拍的照片上传
	private final Camera.PictureCallback mPC = new Camera.PictureCallback() {
		// Null picture data is ignored; otherwise the bytes are uploaded under the stream name on
		// a background thread, so the camera callback returns at once.
		public void onPictureTaken(final byte[] data, Camera camera) {
			if (data != null) {
				new Thread() {
					public void run() {
						Config.uploadImg(sdpname, "1", data, "", "", "",
								"");
					}
				}.start();
			}
		}
	};

}
