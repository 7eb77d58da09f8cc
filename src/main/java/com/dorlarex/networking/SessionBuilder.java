package com.dorlarex.networking;

import android.content.Context;
import android.view.SurfaceView;

import com.dorlarex.streaming.video.VideoQuality;

/**
 * 推送会话的设置（单例）：界面设置，RTSPServer 开始推送时读取
 */
public class SessionBuilder {
	/**
	 * Created eagerly and shared by every caller, so a value set by one screen stays until another
	 * call overwrites it.
	 */
	private static final SessionBuilder instance = new SessionBuilder();

	private Context context;
	private int audioEncoder;
	private int videoEncoder;
	private VideoQuality videoQuality;
	private SurfaceView surfaceView;
	private boolean useTcp;
	private String moveName;

	public static SessionBuilder getInstance() {
		return instance;
	}

	/**
	 * Setters check nothing and return this so calls can be chained; fields never set keep null, 0
	 * or false.
	 */
	public SessionBuilder setContext(Context context) {
		this.context = context;
		return this;
	}

	public SessionBuilder setAudioEncoder(int audioEncoder) {
		this.audioEncoder = audioEncoder;
		return this;
	}

	public SessionBuilder setVideoEncoder(int videoEncoder) {
		this.videoEncoder = videoEncoder;
		return this;
	}

	public SessionBuilder setVideoQuality(VideoQuality videoQuality) {
		this.videoQuality = videoQuality;
		return this;
	}

	public SessionBuilder setSurfaceView(SurfaceView surfaceView) {
		this.surfaceView = surfaceView;
		return this;
	}

	public SessionBuilder setUseTcp(boolean useTcp) {
		this.useTcp = useTcp;
		return this;
	}

	public SessionBuilder setMoveName(String moveName) {
		this.moveName = moveName;
		return this;
	}

	public VideoQuality getVideoQuality() {
		return videoQuality;
	}

	public SurfaceView getSurfaceView() {
		return surfaceView;
	}

	public boolean isUseTcp() {
		return useTcp;
	}

	public String getMoveName() {
		return moveName;
	}
}
