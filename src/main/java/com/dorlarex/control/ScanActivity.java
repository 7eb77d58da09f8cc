package com.dorlarex.control;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Bundle;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.dorlarex.db.model.ClientDao;
import com.dorlarex.util.BaiduUtil;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.io.IOException;
import java.util.List;

/**
 * 摄像头界面：takePicture 时拍照并存入本地照片（cp_type 为 "location:"+当前地址），
 * 返回 cp_id 和照片字节；否则从预览帧中识别二维码，返回 content 和 success
 */
public class ScanActivity extends Activity implements SurfaceHolder.Callback,
		Camera.PreviewCallback, Camera.PictureCallback {
	private static final String TAG = "ScanActivity";
	private Camera mCamera;
	private Camera.Size mPreviewSize;
	private SurfaceHolder mHolder;
	private boolean mTakePicture;
	private String mWebCallBack;
	private String uuid;
	private ClientDao dao;
	private final QRCodeReader mReader = new QRCodeReader();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.scan);
		Intent intent = getIntent();
		// In picture mode the button takes a photo, and preview frames are not scanned.
		mTakePicture = intent.getBooleanExtra("takePicture", false);
		mWebCallBack = intent.getStringExtra("success");
		uuid = intent.getStringExtra("uuid");
		dao = new ClientDao(this);
		SurfaceView preview = (SurfaceView) findViewById(R.id.scan_preview);
		preview.getHolder().addCallback(this);
		Button take = (Button) findViewById(R.id.btn_take);
		if (mTakePicture) {
			take.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					if (mCamera != null) {
						// The button is disabled so a second tap cannot call takePicture
						// mid-capture. It is not re-enabled, since onPictureTaken finishes the
						// activity.
						view.setEnabled(false);
						mCamera.takePicture(null, null, ScanActivity.this);
					}
				}
			});
		} else {
			take.setVisibility(View.GONE);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		try {
			// The camera is opened here and released in onPause, so it is free while this activity
			// is in the background.
			mCamera = Camera.open();
		} catch (RuntimeException e) {
			Log.e(TAG, "" + e.getMessage());
			Toast.makeText(this, "无法打开摄像头", Toast.LENGTH_SHORT).show();
			finish();
			return;
		}
		Camera.Parameters parameters = mCamera.getParameters();
		List<String> focusModes = parameters.getSupportedFocusModes();
		// Continuous focus is set only when supported, because an unsupported mode makes
		// setParameters throw.
		if (focusModes != null && focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
			parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
			mCamera.setParameters(parameters);
		}
		// The preview size is read once, and onPreviewFrame assumes every frame has this size.
		mPreviewSize = parameters.getPreviewSize();
		// 扫码时每一帧预览都送去识别
		if (!mTakePicture) {
			mCamera.setPreviewCallback(this);
		}
		// Preview starts from whichever of onResume and surfaceCreated runs second, since it needs
		// both the camera and the surface.
		if (mHolder != null) {
			startPreview();
		}
	}

	@Override
	protected void onPause() {
		if (mCamera != null) {
			// The callback is cleared before release, so no frame is delivered for a released
			// camera.
			mCamera.setPreviewCallback(null);
			mCamera.stopPreview();
			mCamera.release();
			mCamera = null;
		}
		super.onPause();
	}

	private void startPreview() {
		try {
			mCamera.setPreviewDisplay(mHolder);
			mCamera.startPreview();
		} catch (IOException e) {
			Log.e(TAG, "" + e.getMessage());
		}
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		mHolder = holder;
		if (mCamera != null) {
			startPreview();
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		// Only the holder is dropped here; the camera is stopped in onPause.
		mHolder = null;
	}

	/**
	 * 预览帧（NV21，前面是亮度）中找二维码，找到即返回其文本
	 */
	@Override
	public void onPreviewFrame(byte[] data, Camera camera) {
		// Only the first width × height bytes are read, which is the luminance plane. There is no
		// crop and no horizontal flip.
		PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, mPreviewSize.width,
				mPreviewSize.height, 0, 0, mPreviewSize.width, mPreviewSize.height, false);
		try {
			Result result = mReader.decode(new BinaryBitmap(new HybridBinarizer(source)));
			Intent intent = new Intent();
			intent.putExtra("TAG", TAG);
			intent.putExtra("content", result.getText());
			// The caller's "success" value is returned unchanged so it can route the result.
			intent.putExtra("success", mWebCallBack);
			setResult(RESULT_OK, intent);
			finish();
		} catch (ReaderException e) {
			// 这一帧没有可读的二维码，等下一帧
		} finally {
			// The reader is reset after every frame, hit or miss, so no state carries over to the
			// next frame.
			mReader.reset();
		}
	}

	/**
	 * 拍好的照片带上当前地址存入本地，返回 cp_id 和照片字节
	 */
	@Override
	public void onPictureTaken(byte[] data, Camera camera) {
		// The type is "location:" alone when no address is known.
		String type = "location:";
		if (BaiduUtil.mBDLocation != null && BaiduUtil.mBDLocation.getAddrStr() != null) {
			type += BaiduUtil.mBDLocation.getAddrStr();
		}
		long cp_id = dao.addPicture(data, uuid, type);
		Intent intent = new Intent();
		intent.putExtra("TAG", TAG);
		intent.putExtra("cp_id", String.valueOf(cp_id));
		intent.putExtra("data", data);
		setResult(RESULT_OK, intent);
		finish();
	}
}
