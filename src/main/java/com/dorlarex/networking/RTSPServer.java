package com.dorlarex.networking;

import android.hardware.Camera;
import android.view.SurfaceView;

import com.dorlarex.streaming.video.VideoQuality;
import com.dorlarex.util.Config;

import java.io.BufferedReader;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 向流媒体服务器(Config.remoteip:Config.dssport)推送摄像头视频：start() 按 SessionBuilder 的设置
 * 以 OPTIONS、ANNOUNCE(SDP)、SETUP、RECORD 建立会话，推送中通知消息 1；stop() 以 TEARDOWN
 * 结束会话，通知消息 0。出错时通知 onError，错误码为服务器回复的状态码，连接不上或摄像头打不开时为 -1。
 * 编码器是设备：摄像头的预览帧代替编码后的帧，按帧率打包成 RTP 发送。
 */
public class RTSPServer {
	public interface CallbackListener {
		void onError(RTSPServer server, Exception e, int error);

		void onMessage(RTSPServer server, int message);
	}

	private static final int PACKET = 1400;

	private final List<CallbackListener> listeners = new CopyOnWriteArrayList<CallbackListener>();
	private volatile Camera camera;
	private volatile byte[] frame;
	private Socket socket;
	private BufferedReader reader;
	private OutputStream out;
	private DatagramSocket udp;
	private InetSocketAddress udpTarget;
	private Thread pusher;
	private String url;
	private String session;
	private int cseq;

	public void addCallbackListener(CallbackListener listener) {
		listeners.add(listener);
	}

	/**
	 * start and stop are synchronized against each other. Failures are reported only through
	 * onError.
	 */
	public synchronized void start() {
		SessionBuilder builder = SessionBuilder.getInstance();
		final VideoQuality quality = builder.getVideoQuality();
		try {
			// The camera is opened first, so frames already exist when pushing begins.
			openCamera(quality, builder.getSurfaceView());
			url = "rtsp://" + Config.remoteip + ":" + Config.dssport + "/" + builder.getMoveName();
			socket = new Socket();
			socket.connect(new InetSocketAddress(Config.remoteip, Config.dssport), 5000);
			// The read timeout makes request() fail rather than wait forever on a silent server.
			socket.setSoTimeout(10000);
			reader = new BufferedReader(new InputStreamReader(socket.getInputStream(), "UTF-8"));
			out = socket.getOutputStream();
			request("OPTIONS", url, "", null);
			request("ANNOUNCE", url, "Content-Type: application/sdp\r\n", sdp(builder.getMoveName(), quality));
			// In TCP mode RTP goes interleaved on channel 0 of the RTSP connection, and push
			// writes channel 0.
			String transport = "RTP/AVP/TCP;unicast;interleaved=0-1";
			if (!builder.isUseTcp()) {
				udp = new DatagramSocket();
				// The UDP ports requested are the local port p and p+1.
				transport = "RTP/AVP/UDP;unicast;client_port=" + udp.getLocalPort() + "-" + (udp.getLocalPort() + 1);
			}
			Map<String, String> reply = request("SETUP", url + "/trackID=0", "Transport: " + transport + ";mode=record\r\n", null);
			if (reply.get("session") != null) {
				// Parameters are dropped, so "1234;timeout=60" becomes "1234". Every later request
				// carries this value.
				session = reply.get("session").split(";")[0];
			}
			if (udp != null) {
				// A missing Transport header becomes "null", fails the match and raises an
				// IOException.
				Matcher m = Pattern.compile("server_port=(\\d+)").matcher(String.valueOf(reply.get("transport")));
				if (!m.find()) {
					throw new IOException("SETUP: no server_port");
				}
				udpTarget = new InetSocketAddress(Config.remoteip, Integer.parseInt(m.group(1)));
			}
			request("RECORD", url, "Range: npt=0.000-\r\n", null);
			pusher = new Thread("RTSPServer") {
				public void run() {
					push(quality);
				}
			};
			// Pushing begins only after RECORD has returned 200.
			pusher.start();
			message(1);
		} catch (RtspException e) {
			error(e, e.status);
		} catch (Exception e) {
			error(e, -1);
		}
	}

	public synchronized void stop() {
		if (pusher != null) {
			// The interrupt ends the pusher's sleep, and joining it first ensures it never writes
			// to a closed camera or socket.
			pusher.interrupt();
			try {
				pusher.join();
			} catch (InterruptedException e) {
				// The interrupt flag is restored for the caller.
				Thread.currentThread().interrupt();
			}
			pusher = null;
		}
		closeCamera();
		if (socket != null) {
			try {
				if (session != null) {
					// TEARDOWN is sent only once a session exists. Its failure is logged, and the
					// socket is still closed.
					request("TEARDOWN", url, "", null);
				}
			} catch (IOException e) {
				Config.writeLogcat("RTSPServer", e.getMessage());
			}
			try {
				socket.close();
			} catch (IOException e) {
				Config.writeLogcat("RTSPServer", e.getMessage());
			}
			socket = null;
			session = null;
		}
		if (udp != null) {
			udp.close();
			udp = null;
		}
		// Message 0 is sent even if start never succeeded.
		message(0);
	}

	/**
	 * 用推送中的摄像头拍照；拍照后预览停止，重新开始预览以继续推送
	 */
	public void takePicture(Camera.ShutterCallback shutter, final Camera.PictureCallback jpeg) {
		Camera c = camera;
		if (c != null) {
			c.takePicture(shutter, null, new Camera.PictureCallback() {
				public void onPictureTaken(byte[] data, Camera cam) {
					// Taking a picture stops the preview, so it is restarted before the JPEG is
					// handed on, keeping frames flowing to the stream.
					cam.startPreview();
					jpeg.onPictureTaken(data, cam);
				}
			});
		}
	}

	private void openCamera(VideoQuality quality, SurfaceView surfaceView) throws IOException {
		camera = Camera.open();
		Camera.Parameters parameters = camera.getParameters();
		parameters.setPreviewSize(quality.resX, quality.resY);
		parameters.setPreviewFrameRate(quality.framerate);
		// A preview size or frame rate the device rejects makes this throw, and start reports -1.
		camera.setParameters(parameters);
		camera.setDisplayOrientation(quality.orientation);
		camera.setPreviewDisplay(surfaceView.getHolder());
		camera.setPreviewCallback(new Camera.PreviewCallback() {
			public void onPreviewFrame(byte[] data, Camera c) {
				// Only the newest frame is kept; frames arriving faster than push sends them are
				// dropped.
				frame = data;
			}
		});
		camera.startPreview();
	}

	private void closeCamera() {
		Camera c = camera;
		// camera is cleared first, so takePicture sees null while the camera is being released.
		camera = null;
		if (c != null) {
			c.setPreviewCallback(null);
			c.stopPreview();
			c.release();
		}
	}

	private String sdp(String name, VideoQuality quality) {
		return "v=0\r\n"
				+ "o=- 0 0 IN IP4 " + socket.getLocalAddress().getHostAddress() + "\r\n"
				+ "s=" + name + "\r\n"
				+ "c=IN IP4 " + Config.remoteip + "\r\n"
				+ "t=0 0\r\n"
				+ "m=video 0 RTP/AVP 96\r\n"
				+ "b=AS:" + quality.bitrate / 1000 + "\r\n"
				+ "a=rtpmap:96 H264/90000\r\n"
				+ "a=framerate:" + quality.framerate + "\r\n"
				+ "a=framesize:96 " + quality.resX + "-" + quality.resY + "\r\n"
				+ "a=control:trackID=0\r\n";
	}

	// 按帧率发送最新的预览帧，每帧分成若干 RTP 包，最后一包带 marker
	private void push(VideoQuality quality) {
		int seq = 0;
		// The SSRC is fixed for the life of this object.
		int ssrc = hashCode();
		long begin = System.currentTimeMillis();
		try {
			while (!Thread.interrupted()) {
				// The frame is cleared so it is sent only once. A tick with no new frame sends
				// nothing.
				byte[] f = frame;
				frame = null;
				// RTP uses a 90 kHz clock, so 2 s gives 180000. The int cast wraps like a 32-bit
				// RTP timestamp.
				int timestamp = (int) ((System.currentTimeMillis() - begin) * 90);
				for (int off = 0; f != null && off < f.length; off += PACKET) {
					int len = Math.min(PACKET, f.length - off);
					ByteBuffer p = ByteBuffer.allocate(16 + len);
					// The interleave header is '$', channel 0 and the RTP length, so a 1400-byte
					// chunk gives 1412 in a 1416-byte buffer.
					p.put((byte) '$').put((byte) 0).putShort((short) (12 + len));
					// 0x80 means version 2. The marker bit is set only on a frame's last chunk,
					// and seq wraps at 65536 like the 16-bit field.
					p.put((byte) 0x80).put((byte) ((off + len == f.length ? 0x80 : 0) | 96)).putShort((short) seq++);
					p.putInt(timestamp).putInt(ssrc).put(f, off, len);
					if (udp != null) {
						// UDP sends from offset 4, skipping the interleave header.
						udp.send(new DatagramPacket(p.array(), 4, 12 + len, udpTarget));
					} else {
						// Requests write to the same stream under this lock.
						synchronized (out) {
							out.write(p.array());
						}
					}
				}
				// framerate must be at least 1; 15 fps sleeps 66 ms.
				Thread.sleep(1000 / quality.framerate);
			}
		} catch (InterruptedException e) {
			// stop()
		} catch (IOException e) {
			error(e, -1);
		}
	}

	private Map<String, String> request(String method, String uri, String headers, String body) throws IOException {
		// CSeq increases across every request on this connection.
		StringBuilder sb = new StringBuilder(method + " " + uri + " RTSP/1.0\r\nCSeq: " + (++cseq) + "\r\n");
		if (session != null) {
			sb.append("Session: ").append(session).append("\r\n");
		}
		sb.append(headers);
		byte[] content = body == null ? new byte[0] : body.getBytes("UTF-8");
		if (body != null) {
			sb.append("Content-Length: ").append(content.length).append("\r\n");
		}
		sb.append("\r\n");
		synchronized (out) {
			out.write(sb.toString().getBytes("UTF-8"));
			out.write(content);
			out.flush();
		}
		String status = reader.readLine();
		if (status == null) {
			throw new EOFException(method + ": no reply");
		}
		Map<String, String> reply = new HashMap<String, String>();
		String line;
		while ((line = reader.readLine()) != null && line.length() > 0) {
			int colon = line.indexOf(':');
			if (colon > 0) {
				reply.put(line.substring(0, colon).trim().toLowerCase(), line.substring(colon + 1).trim());
			}
		}
		if (reply.get("content-length") != null) {
			// The reply body is skipped so the next reply starts at a status line.
			reader.skip(Integer.parseInt(reply.get("content-length")));
		}
		String[] parts = status.split(" ", 3);
		// A missing or non-numeric code counts as -1. Any code other than 200 throws, carrying
		// that code to onError.
		int code = parts.length > 1 && parts[1].matches("\\d+") ? Integer.parseInt(parts[1]) : -1;
		if (code != 200) {
			throw new RtspException(method + ": " + status, code);
		}
		return reply;
	}

	private void message(int message) {
		// Listeners run on the calling thread, which is the pusher thread for push errors. The
		// copy-on-write list allows adding listeners during a notification.
		for (CallbackListener listener : listeners) {
			listener.onMessage(this, message);
		}
	}

	private void error(Exception e, int error) {
		for (CallbackListener listener : listeners) {
			listener.onError(this, e, error);
		}
	}

	private static class RtspException extends IOException {
		final int status;

		RtspException(String message, int status) {
			super(message);
			this.status = status;
		}
	}
}
