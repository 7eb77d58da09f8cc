package com.dorlarex.net.sip;

/**
 * 用于描述进行的SIP调用的结构。
 */
public class CallDetails
{
	/** SIP cseq */
	public int cseq = 0;
	/** SIP过期时间（秒） */
	public int expires = 0;
	/** 代理列表（用于传出邀请） */
	public String[] vialist;
	/** SIP状态信息（错误消息等）的文本描述 */
	public String msg = "";
	/** SIP URI用于邀请对方 */
	public String uri;
	/** SIP Contact 头 */
	public String contact;
	/** SIP“To字段”，用于记录本地和远程电话号码 */
	public String[] to;
	/** SIP“From字段”，用于记录本地和远程电话号码 */
	public String[] from;
	/** SIP id */
	public String callid;
	/** SIP 客户端id */
	public String branch;
	/** SIP tag */
	public String tag;
	/** RTP和RTCP 要使用的本地端口号 */
	public int localrtpport;
	public int o1;
	public int o2;
	/** 对方的域和用户名 */
	public String remotehost;
	/** 对方的 RTP 接收地址 */
	public String remoteip;
	/** 对方的 RTP 接收端口 */
	public int remoteport = 0;
	/** 音频压缩，如G722 */
	public int[] codecs;
	/** 本地 SDP offer/answer.(the local SDP to use for the call.) */
	public String sdp;
	/** 指示本地用户是否已终止通话 */
	public boolean terminated;
	/** 指示通话当前是否处于保留状态 */
	public boolean onhold;
	/** 指示本地用户是否保持呼叫 */
	public boolean holding;
	/**
	 * Profile连接的行编号
	 */
	public int line=-1;
}
