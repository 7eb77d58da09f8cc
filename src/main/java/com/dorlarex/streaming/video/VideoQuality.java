package com.dorlarex.streaming.video;

/**
 * 视频参数：分辨率、帧率、码率(bit/s)与画面旋转角度
 */
public class VideoQuality {
	/**
	 * All fields are final, so changing quality means making a new instance.
	 */
	public final int resX;
	public final int resY;
	public final int framerate;
	public final int bitrate;
	public final int orientation;

	public VideoQuality(int resX, int resY, int framerate, int bitrate, int orientation) {
		this.resX = resX;
		this.resY = resY;
		this.framerate = framerate;
		this.bitrate = bitrate;
		this.orientation = orientation;
	}
}
