/*
 * Binds an employee number to the device, by password or by an SMS login code, and then opens
 * LoginActivity. The tvOther label decides the mode, and SMS mode also shows the code button.
 * Button clicks start worker threads that post a form string to the server through Config.GetJson
 * and read the reply's "data" field. That field is "ok" on success; otherwise the number after the
 * dash becomes a message code. proHandler handles those codes on the main thread, showing alerts,
 * starting the 60-second countdown or saving the employee number. onDestroy unregisters the SMS
 * observer and cancels the countdown.
 */
package com.dorlarex.control;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.text.InputType;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.dorlarex.util.Config;
import com.dorlarex.util.Crypter;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 绑定界面
 * 
 */
public class SetUserActivity extends Activity {

	/**
	 * Holds the activity itself; onCreate and onDestroy use it to reach the content resolver.
	 */
	private Context mContext;

	private EditText idText;
	private EditText pwdText;
	/**
	 * Filled by the SMS observer; the SMS-code bind compares it with pwdText to set vsame.
	 */
	private EditText hidText;
	
	private TextView tvOther;
	private Button tvCode;
	
	//当前输入的员工号，绑定成功时保存
	private String loginid = "";
	
	// 绑定成功跳转至登录页
	private static final int BIND_SUCCESS = 1;
	// 绑定失败
	private static final int BIND_FAILED = 2;
	// 密码错误
	private static final int WRONG_CREDENTIAL =3 ;
	//开启登录码倒计时成功
	private static final int COUNTDOWN_START = 10;
	//发送登录码失败
	private static final int SMS_SEND_FAILED = 30;
	//员工号错误
	private static final int WRONG_EMPLOYEE_ID = 4;
	//不允许使用默认密码绑定手机
	private static final int DEFAULT_PASSWORD_FORBIDDEN = 5;
	//短信登录不可用
	private static final int SMS_LOGIN_UNAVAILABLE = 20;
	//员工号未填写
	private static final int EMPLOYEE_ID_REQUIRED = 6;
	
	/* 自动填写短信内容 */
	private SMSContentObserver mObserver;
	/* 登录码倒计时，离开页面时取消 */
	private CountDownTimer mTimer;
	private static final String TAG = "SetUserActivity";

	// 子线程发送消息，主线程执行
	private final Handler proHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Login replies are dispatched by their raw dash number, so those numbers must match
			// codes 1 to 6. SMS-code request replies are multiplied by ten first, so "-2" becomes
			// 20 and "-3" becomes 30. Any value without a case falls to default and shows nothing.
			switch (msg.what) {
			// 绑定成功
			case BIND_SUCCESS:
				// 发送广播
				sendBroadcast(new Intent(Config.P_CreateUser));
				// 保存员工号至本地
				Config.resetLoginid(SetUserActivity.this, loginid);
				// 跳转到登录页
				startActivity(new Intent(SetUserActivity.this,
						LoginActivity.class));
				finish();
				break;
			// 绑定失败
			case BIND_FAILED:
				showToast("绑定失败，请联系管理员!");
				break;
			
			// Password mode is active while the label offers the SMS option, so the same server
			// code gets a different alert in each mode.
			case WRONG_CREDENTIAL:
				if(tvOther.getText().toString().equals("用短信登录码登录 >"))
					showToast("密码错误,请重新输入!");
				else
					showToast("登录码错误,请重新输入!");
				break;
				
			case WRONG_EMPLOYEE_ID:	
				showToast("员工号错误,请重新输入!");
				break;
				
			case DEFAULT_PASSWORD_FORBIDDEN:
				showToast("不允许使用默认密码绑定手机,请先在运营决策平台修改密码!");
				break;
			
			case EMPLOYEE_ID_REQUIRED:
				showToast("请输入员工号!");
				break;
				
			case COUNTDOWN_START:
				tvCode.setEnabled(false);
				tvCode.setText("60秒");
				// Runs for 60 seconds with a 1-second tick, and the button stays disabled until
				// onFinish. The field is kept so onDestroy can cancel it.
				mTimer = new CountDownTimer(60 * 1000, 1000) {

					@Override
					public void onTick(long millisUntilFinished) {
						// Integer division truncates, so 59,400 ms left shows as "59秒".
						int remainTime = (int) (millisUntilFinished / 1000);
						tvCode.setText(remainTime + "秒");
					}

					@Override
					public void onFinish() {
						tvCode.setText("获取登录码");
						tvCode.setEnabled(true);
					}
				};
				mTimer.start();
				break;
			
			case SMS_LOGIN_UNAVAILABLE:
				showToast("无法使用登录码登录!");	
				// Re-enables the button so the user can request a code again after a failure.
				tvCode.setEnabled(true);
				break;
				
			case SMS_SEND_FAILED:
				showToast("登录码发送失败，请联系管理员!");	
				tvCode.setEnabled(true);
				break;
				default:	
				break;
			}
		};
	};
	
	//弹出提示
	private void showToast(String message){
		// Every message, including the 'please enter employee number' prompt, appears as a dialog
		// with the error title and an OK button.
		Config.showAlert(SetUserActivity.this,
				R.string.error,
				message,
				getString(R.string.btn_ok),
				R.drawable.icon);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContext = this;

		setContentView(R.layout.setuser_activity);
		idText = (EditText) findViewById(R.id.loginid);
		pwdText = (EditText) findViewById(R.id.pwd);
		hidText = (EditText) findViewById(R.id.hid);
		
		tvOther = (TextView) findViewById(R.id.tvOther);
		tvCode = (Button) findViewById(R.id.tvCode);
		
		/* 自动填写短信内容 */
		mObserver = new SMSContentObserver(this, new Handler(), pwdText,hidText);  
		mContext.getContentResolver().registerContentObserver(Uri  
		        .parse("content://sms/"), true, mObserver);
		
		// One listener serves tvCode, tvReset and tvSave and dispatches on the view id.
		OnClickListener mOnClickListener = new OnClickListener() {
			@Override
			public void onClick(View v) {
				switch (v.getId()) {
				case R.id.tvCode:
					new Thread() {
						@Override
						public void run() {
							try {
								String params;//将请求发送给服务器
								// loginid is written here on a worker thread; the BIND_SUCCESS
								// case reads it later to save it.
								loginid = idText.getText().toString();
								if(loginid.equals("")){
									//员工号为空
									proHandler.sendEmptyMessage(EMPLOYEE_ID_REQUIRED);
								} else {
									params = "loginid=%s";
									JSONObject jSonObject = new JSONObject(
											Config.GetJson(String.format(params,loginid), "core/doSmsCodeUser.do"));
									// A reply without "data" throws JSONException, which is
									// reported as SMS_SEND_FAILED.
									String result = jSonObject.getString("data");
									//请求发送失败
									if(!result.equals("ok"))
										//send to proHandler
										proHandler.sendEmptyMessage(10*Integer.parseInt(result.split("-")[1]));		
									else{
										proHandler.sendEmptyMessage(COUNTDOWN_START);
									}
								}
							} catch (JSONException e) {
								Config.writeLogcat(TAG, "转换JSON失败");
								proHandler.sendEmptyMessage(SMS_SEND_FAILED);
							}
						};
					}.start();
					break;	
				case R.id.tvReset:
					// Leaves the screen without binding.
					Config.active = -2;
					SetUserActivity.this.finish();
					break;			
				case R.id.tvSave:
					new Thread(){
						@Override
						public void run() {
							// The same empty check as the code request runs before either bind
							// mode.
							loginid = idText.getText().toString();
							String params;//将请求发送给服务器
							if(loginid.equals("")){
								//员工号为空
								proHandler.sendEmptyMessage(EMPLOYEE_ID_REQUIRED);
							} else if(tvOther.getText().toString().equals("用短信登录码登录 >")){//密码登录
								params = "loginid=%s&pwd=%s&imei=%s&imsi=%s";
								try {
									// In password mode the typed password is passed through
									// Crypter.doMD5 and sent together with Config.imei and
									// Config.imsi.
									JSONObject jSonObject = new JSONObject(
											Config.GetJson(String.format(params,loginid,
													Crypter.doMD5(pwdText.getText().toString()),
													Config.imei,Config.imsi),"core/doLoginUser.do"));
									String result = jSonObject.getString("data");
									//绑定失败
									if(!result.equals("ok"))
										proHandler.sendEmptyMessage(Integer.parseInt(result.split("-")[1]));
									else{
										proHandler.sendEmptyMessage(BIND_SUCCESS);
									}
								} catch (JSONException e) {
									Config.writeLogcat(TAG, "转换JSON失败");
									proHandler.sendEmptyMessage(BIND_FAILED);
								}
							} else {//短信登录码登录
								params = "loginid=%s&vcode=%s&imei=%s&imsi=%s&vsame=%s";
								try {
									// vsame tells the server whether the typed code matches the
									// one the observer put in hidText. For example, "1234" in both
									// fields sends vsame=1.
									String vsame = "0";
									if(pwdText.getText().toString().equals(hidText.getText().toString()))
										vsame = "1";
									// Unlike the password, the login code is sent as typed,
									// without hashing.
									params = String.format(params,loginid,pwdText.getText().toString(),
											Config.imei,Config.imsi,vsame);
									JSONObject jSonObject = new JSONObject(
											Config.GetJson(params,"core/doLoginUser.do"));
									String result = jSonObject.getString("data");
									//绑定失败
									if(!result.equals("ok"))
										proHandler.sendEmptyMessage(Integer.parseInt(result.split("-")[1]));
									else{
										proHandler.sendEmptyMessage(BIND_SUCCESS);
									}
								} catch (JSONException e) {
									// A malformed reply is reported as BIND_FAILED, the generic
									// alert.
									Config.writeLogcat(TAG, "转换JSON失败");
									proHandler.sendEmptyMessage(BIND_FAILED);
								}
							}
						}
					}.start();
					break;
				}
			}
		};
		
		tvOther.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				TextView tv = (TextView)v;
				// Clears the field on each switch so a password is never sent as a code, and a
				// code never as a password.
				pwdText.setText("");
				if(!tv.getText().toString().equals("用短信登录码登录 >")){
					tv.setText("用短信登录码登录 >");
					pwdText.setHint("请输入密码");
					tvCode.setVisibility(View.GONE);
					// Password mode masks the input and hides the code button; code mode shows the
					// input in plain text.
					pwdText.setInputType(InputType.TYPE_CLASS_TEXT|
							InputType.TYPE_TEXT_VARIATION_PASSWORD);//视图隐藏输入
				}else{
					tv.setText("用密码登录 >");
					pwdText.setHint("请输入登录码");	
					tvCode.setVisibility(View.VISIBLE);
					pwdText.setInputType(InputType.TYPE_CLASS_TEXT|
							InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);//可见输入
				}
			}
		});
		Button buttonSave = (Button) findViewById(R.id.tvSave);
		buttonSave.setOnClickListener(mOnClickListener);
		
		tvCode.setOnClickListener(mOnClickListener);
		findViewById(R.id.tvReset).setOnClickListener(mOnClickListener);
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	public void onDestroy() {
	    super.onDestroy();
	    // Unregistering stops the observer from writing into fields of a destroyed screen.
	    // Cancelling the timer stops ticks from touching tvCode.
	    mContext.getContentResolver().unregisterContentObserver(mObserver); 
	    if(mTimer!=null)mTimer.cancel();
	}
}
