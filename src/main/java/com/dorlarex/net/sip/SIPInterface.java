package com.dorlarex.net.sip;

/**
 * SIP数据接收接口
 */
public interface SIPInterface
{
	/**
	 * 处理完的数据包信息
	 * @param buffer 解析后的信息数组
	 * @param remoteip 远程IP
	 * @param remoteport 远程port
	 */
	public void packet(String[] buffer, String remoteip, int remoteport);
}
