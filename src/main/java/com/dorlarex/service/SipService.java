package com.dorlarex.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.IBinder;

import com.dorlarex.bean.MsgInfo;
import com.dorlarex.control.R;
import com.dorlarex.db.model.ClientDao;
import com.dorlarex.net.sip.SIPClient;
import com.dorlarex.net.sip.SIPClientInterface;
import com.dorlarex.util.BaiduUtil;
import com.dorlarex.util.Config;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.List;

/**
 * SIP登录服务：登录、心跳、接收消息与服务器命令，发送离线任务。
 * 状态通过 Config.P_* 广播通知界面。
 */
public class SipService extends Service implements SIPClientInterface {
	/** 心跳间隔（毫秒） */
	long heartTime = 60000;
	/** 登录失败后重试的间隔（毫秒） */
	long retryTime = 10000;
	/** 连续多少个心跳间隔无应答视为掉线 */
	private static final int HEART_LOST = 3;

	/**
	 * Volatile because the login thread, the heartbeat thread and the main thread all read it.
	 * Only the login loop assigns it.
	 */
	private volatile SIPClient sip;
	private ClientDao dao;
	private NotificationManager nm;
	/**
	 * Set on the main thread and read by the login and heartbeat threads.
	 */
	private volatile boolean stopped = false;
	/** 正在登录；登录中又有登录请求 */
	private boolean logining = false, again = false;
	/** 服务器拒绝登录（未找到、不接受），不再重试 */
	private volatile boolean refused = false;
	private Thread heart;
	private final BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Runs on the main thread. The resend work below gets its own thread because it
			// uploads and writes to the database.
			if (action.equals(Config.P_ReLogin)) {// 网络恢复
				if (sip == null || !sip.isRegistered())
					login();
			} else if (action.equals(Config.P_CreateUser)) {// 刚绑定员工号
				// Clearing the flag makes the login loop wait for a new registration under the new
				// id. Otherwise the old flag would end the loop after one pass.
				if (sip != null)
					sip.setRegistered(false);
				login();
			} else if (action.equals(Config.P_ReSendTask)) {
				final String uuid = intent.getStringExtra("uuid");
				new Thread() {
					public void run() {
						// A missing extra becomes "", so listPicture never gets null.
						sendTask(uuid == null ? "" : uuid);
					}
				}.start();
			}
		}
	};

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		dao = new ClientDao(this);
		nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		IntentFilter filter = new IntentFilter();
		filter.addAction(Config.P_ReLogin);
		filter.addAction(Config.P_CreateUser);
		filter.addAction(Config.P_ReSendTask);
		// The flag exists from API 33. Not exported limits the receiver to broadcasts sent by this
		// app.
		if (Build.VERSION.SDK_INT >= 33) {
			registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(receiver, filter);
		}
		heart = new Thread() {
			public void run() {
				heartLoop();
			}
		};
		heart.start();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (sip == null || !sip.isRegistered())
			login();
		// The intent is never read, so the null intent of a sticky restart needs no check.
		return START_STICKY;
	}

	@Override
	public void onDestroy() {
		// Set before the interrupt so the heartbeat loop stops and the login loop ends at its next
		// finish check.
		stopped = true;
		unregisterReceiver(receiver);
		heart.interrupt();
		if (sip != null)
			sip.uninit();
		super.onDestroy();
	}

	// ----------登录----------
	/** 请求登录；正在登录时，本次尝试之后再登录一次 */
	private synchronized void login() {
		// Set even when a loop is already running, so that loop makes one more pass after its
		// current attempt.
		again = true;
		if (logining || stopped)
			return;
		logining = true;
		new Thread() {
			public void run() {
				loginLoop();
			}
		}.start();
	}

	/** 本次尝试已有结果且没有新的登录请求（或服务已停止）时结束登录 */
	private synchronized boolean finish(boolean done) {
		// Reads as (done && !again) || stopped. An inconclusive attempt or a newer request keeps
		// the loop going.
		if (done && !again || stopped)
			logining = false;
		return !logining;
	}

	/** 选服务器并注册，直到注册成功、被拒绝或没有可用的服务器 */
	private void loginLoop() {
		int failtime = 0;
		while (true) {
			synchronized (this) {
				// Cleared under the lock, so a login() call after this point forces another pass.
				again = false;
				refused = false;
			}
			Config.checkNet();
			boolean done = true;
			// With no server address the pass counts as done, so the loop ends unless another
			// request came in.
			if (Config.remoteip.equals("")) {
				sendBroadcast(new Intent(Config.P_LoginFail));
			} else {
				Intent intent = new Intent(Config.P_Logining);
				intent.putExtra("failtime", failtime);
				sendBroadcast(intent);
				if (sip == null) {
					SIPClient client = new SIPClient();
					// If init fails, sip stays null and the next pass builds a new client.
					if (client.init(Config.remoteip, Config.remoteport, 0, this))
						sip = client;
				}
				if (sip != null) {
					String loginid = Config.getLoginid(this);
					if (loginid.equals(""))
						sip.Register("", "");
					else
						sip.Register(loginid, Config.getIMSI(this));
				}
				try {
					// Gives the register answer time to arrive through the callbacks before the
					// outcome is judged.
					Thread.sleep(retryTime);
				} catch (InterruptedException e) {
				}
				// Done only when refused or registered. After two failed passes, the next
				// P_Logining carries failtime 2.
				done = refused || (sip != null && sip.isRegistered());
			}
			failtime = done ? 0 : failtime + 1;
			if (finish(done))
				return;
		}
	}

	/** 注册后定时发心跳；几个间隔都无应答即视为掉线，重新登录 */
	private void heartLoop() {
		// Checked once per heartTime. onDestroy also interrupts the sleep, so the thread returns
		// at once.
		while (!stopped) {
			try {
				Thread.sleep(heartTime);
			} catch (InterruptedException e) {
				return;
			}
			// A single read of the volatile field, so the checks and the heartbeat below use the
			// same client.
			SIPClient client = sip;
			if (client == null || !client.isRegistered())
				continue;
			// The check runs every 60000 ms against a limit of 3 × 60000 = 180000 ms, so loss is
			// noticed 180 to 240 s after getSdate().
			if (System.currentTimeMillis() - client.getSdate().getTime() > HEART_LOST * heartTime) {
				// Cleared before login(), so the new loop does not end at once on the stale flag.
				client.setRegistered(false);
				sendBroadcast(new Intent(Config.P_SUNREGIST));
				login();
			} else {
				client.SendHeart(BaiduUtil.getJson());
			}
		}
	}

	// ----------离线任务----------
	/** 上传待传照片，发送已填好照片编号的任务，清理后通知界面 */
	private void sendTask(String uuid) {
		// Pictures go first, and tasks are read only after every picture has an upload result.
		List<HashMap> pics = dao.listPicture(uuid, true);
		for (HashMap pic : pics) {
			String json = Config.uploadImg(String.valueOf(pic.get("cp_date")), "2", (byte[]) pic.get("cp_pic"), "", "",
					String.valueOf(pic.get("cp_uuid")), String.valueOf(pic.get("cp_type")));
			String id = null;
			try {
				String data = new JSONObject(json).getString("data");
				if (data.startsWith("ok-")) {
					// The id is the text between "ok-" and the first "@,@". For example,
					// "ok-57@,@x" gives "57".
					id = data.substring(3).split("@,@")[0];
				}
			} catch (Exception e) {
				// A reply that is not JSON or has no data is only logged, and the picture stays
				// unsent.
				Config.writeLogcat("SipService", json);
			}
			// 未上传的照片放回待传，下次重发再传
			dao.updatePicture(String.valueOf(pic.get("cp_id")), id == null ? "0" : "1", id);
		}
		List<HashMap> tasks = dao.listTask();
		for (HashMap task : tasks) {
			// The ct_id column must come back as an Integer, or this cast throws.
			int ct_id = (Integer) task.get("ct_id");
			String json = Config.GetJson(null, (String) task.get("ct_content"));
			// An empty reply or "logout" gives state "0", and any other reply gives "1".
			if (json.equals("") || json.equals("logout")) {
				dao.updateTask(ct_id, "0");
			} else {
				dao.updateTask(ct_id, "1");
			}
		}
		// Runs after both loops. The broadcast lets listeners refresh the unsent count.
		dao.brushTask();
		sendBroadcast(new Intent(Config.P_SendTask));
	}

	// ----------SIPClientInterface----------
	@Override
	public void registered(String msg) {
		sendBroadcast(new Intent(Config.P_SREGIST));
	}

	@Override
	public void unauthorized(SIPClient sipClient, String msg) {
		// Makes the login loop stop after its current wait instead of retrying.
		refused = true;
		sendBroadcast(new Intent(Config.P_LoginError));
	}

	@Override
	public void methd(String cmd, String content) {
		Intent intent = null;
		// Only "-3" and "-1" count as refusals. Any other REGISTER content broadcasts nothing.
		if (cmd.equals("REGISTER")) {
			if (content.equals("-3")) {// 未找到：重新绑定
				refused = true;
				intent = new Intent(Config.P_ReBind);
			} else if (content.equals("-1")) {// 不接受：已绑定其他设备
				refused = true;
				intent = new Intent(Config.P_LoginError);
			}
		} else if (cmd.equals("tip")) {
			intent = new Intent(Config.P_TIP);
			intent.putExtra("sumpremium", content);
		} else if (cmd.equals("Reload")) {
			intent = new Intent(Config.P_Reload);
		} else if (cmd.equals("Exit")) {
			intent = new Intent(Config.P_Exit);
		} else if (cmd.equals("Bre")) {
			intent = new Intent(Config.P_Bre);
		} else if (cmd.equals("SendMedia")) {
			intent = new Intent(Config.P_SendMedia);
			intent.putExtra("url", content);
		} else if (cmd.equals("StopMedia")) {
			intent = new Intent(Config.P_StopMedia);
		} else if (cmd.equals("TakePicture")) {
			intent = new Intent(Config.P_TakePicture);
		} else if (cmd.equals("SendTask")) {
			intent = new Intent(Config.P_SendTask);
		}
		// Unknown commands are ignored.
		if (intent != null)
			sendBroadcast(intent);
	}

	/**
	 * 收到消息：消息体为 json {group, ct_id, taskid, msg}
	 */
	@Override
	public void GetMSG(String msg, String from) {
		try {
			JSONObject obj = new JSONObject(msg);
			// Missing group, ct_id and taskid default to "0", and a missing msg to "". A body that
			// is not JSON is only logged.
			MsgInfo info = new MsgInfo(obj.optString("group", "0"), from, Config.getLoginid(this),
					obj.optString("msg"), 0, obj.optString("ct_id", "0"), obj.optString("taskid", "0"));
			int cmId = dao.addMsg(info);
			Intent intent = new Intent(Config.P_SRECIVE);
			intent.putExtra("ct_id", info.getCt_id());
			intent.putExtra("taskid", info.getTaskid());
			sendBroadcast(intent);
			// Runs after the insert, so the notification can carry the new row id.
			notify(cmId, info.getCm_msg());
		} catch (Exception e) {
			Config.writeLogcat("SipService", msg);
		}
	}

	/** 通知栏提示，点开后打开主界面并显示该消息 */
	private void notify(int cmId, String msg) {
		// The package makes this action resolve only inside this app.
		Intent intent = new Intent(Config.WXEntry);
		intent.setPackage(getPackageName());
		intent.putExtra("cmId", cmId);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		// Request code 0 with UPDATE_CURRENT keeps one pending intent, so each new message
		// replaces the cmId of the previous one.
		PendingIntent pi = PendingIntent.getActivity(this, 0, intent,
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		Notification.Builder builder;
		if (Build.VERSION.SDK_INT >= 26) {
			nm.createNotificationChannel(new NotificationChannel("msg", getString(R.string.app_name),
					NotificationManager.IMPORTANCE_DEFAULT));
			builder = new Notification.Builder(this, "msg");
		} else {
			builder = new Notification.Builder(this);
		}
		builder.setSmallIcon(R.drawable.icon).setContentTitle(getString(R.string.app_name)).setContentText(msg)
				.setContentIntent(pi).setAutoCancel(true);
		// Fixed id 0, so only the latest message's notification is shown.
		nm.notify(0, builder.build());
	}

	/**
	 * The call callbacks below are empty. This service only handles registration, commands and
	 * messages.
	 */
	@Override
	public void fail(SIPClient sipClient, String msg) {
	}

	@Override
	public void bye(SIPClient sipClient, String callid) {
	}

	@Override
	public void ringing(SIPClient sipClient, String callid) {
	}

	@Override
	public void trying(SIPClient sipClient, String callid) {
	}

	@Override
	public void cancel(SIPClient sipClient, String callid, int i) {
	}

	@Override
	public void notify(SIPClient sipClient, String from, String msg) {
	}

	@Override
	public int invited(SIPClient sipClient, String from, String to, String callid, String sdp, int rtpport, int[] codecs) {
		return 0;
	}

	@Override
	public void badCodec(SIPClient sipClient, String callid) {
	}

	@Override
	public void referok(SIPClient sipClient, String callid) {
	}

	@Override
	public void ok(SIPClient sipClient, String callid, String remoteip, int remoteport, int[] codecs) {
	}
}
