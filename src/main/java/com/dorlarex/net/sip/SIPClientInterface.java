package com.dorlarex.net.sip;

/**
 * 一个SIP管理类中可能接口回调方法
 */
public interface SIPClientInterface
{
	/**
	 * 注册上后的回调信息
	 * @param msg 注册ID
	 */
	public void registered(String msg);
	/**
	 * 重复登录错误的回调信息
	 * @param sipClient SIP管理类实例
	 * @param msg 错误信息
	 */
	public void unauthorized(SIPClient sipClient, String msg);
	/**
	 * 其它错误的回调信息
	 * @param sipClient SIP管理类实例
	 * @param msg 错误信息
	 */
	public void fail(SIPClient sipClient, String msg);

	public void bye(SIPClient sipClient, String callid);

	public void ringing(SIPClient sipClient, String callid);

	public void trying(SIPClient sipClient, String callid);

	public void cancel(SIPClient sipClient, String callid, int i);

	public void notify(SIPClient sipClient, String from,String msg);

	public int invited(SIPClient sipClient, String from, String to, String callid, String sdp, int rtpport, int[] codecs);

	public void badCodec(SIPClient sipClient, String callid);

	public void referok(SIPClient sipClient, String callid);

	public void ok(SIPClient sipClient, String callid, String remoteip, int remoteport, int[] codecs);
	/**
	 * 获取信息的回调
	 * @param cmd 处理过得数据
	 * @param content 服务器返回的内容
	 */
	public void methd(String cmd, String content);
	/**
	 * 收到消息的回调
	 * @param msg 消息内容
	 * @param from 发送者
	 */
	public void GetMSG(String msg, String from);
}
