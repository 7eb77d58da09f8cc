package com.dorlarex.net.sip;

import com.dorlarex.util.Config;

import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.util.Date;
import java.util.Random;

/**
 * SIPClient是整个SIP的管理类、SIP协议交互，都通过该类实现。
 * 初始化操作，需要注册登录，否则SIP服务器不知道给那个IP和端口推送消息
 */
public class SIPClient extends SIP implements SIPInterface
{
	/**本机IP*/
	private String localhost;
	/** SIP在本地呼叫的用户名 */
	private String localuser;
	/** SIP 服务器地址 */
	private String remotehost;
	/** SIP 服务器IP */
	private String remoteip;
	/** SIP 端口 */
	public int remoteport;
	/** 我们 SIPClient的端口使用 这里是本地 */
	private int localport;
	/** 我们的SIP callid使用 */
	private String regcallid;
	/** 是否注册 */
	private boolean registered;
	/** Our interface */
	private SIPClientInterface iface;
	private Date sdate;
	private final String remoteuser="pandroid";
	private final Random r = new Random();

	/**
	 * 使用默认参数初始化类
	 */
	public SIPClient()
	{
		super();
		localhost="127.0.0.1";
	}

	/**
	 * 用于根据收到的SIP响应进行适当的操作。
	 * 
	 * @param packet 包的详细信息
	 * @param remoteip 远程SIP服务的IP
	 * @param remoteport 远程SIP服务的端口
	 */
	@Override
	public void packet(String[] packet, String remoteip, int remoteport)
	{
		int resp = getResponseType(packet);
		String cmd = getcseqcmd(packet);
		String pk="";
		switch (resp)
		{
			case 180: // 振铃
				pk=packet[11];
				if (cmd.equals("Ringing"))
				{
					break;
				}else if(cmd.equals("MSG")){
					pk=pk.replace("\r\n","");
					iface.GetMSG(pk, split(getHeader("From:", packet))[0]);
				}
				else
					iface.methd(cmd,pk);
				break;
			case 200: // 确定
				if (cmd.equals("REGISTER"))
				{
					if(!isRegistered()){
						String cu_loginid=split(getHeader("To:", packet))[0];
						Config.callid=regcallid;
						setRegistered(true);
						iface.registered(cu_loginid);
						if(packet[11].startsWith("http")){
							Config.weburl=packet[11];
						} else
							iface.methd("tip",packet[11]);
					} else {
						sdate=new Date();
						iface.methd(cmd,"");
					}
				}
				else if (cmd.equals("OK")){
				}
				break;
			case 302:// 移动(临时)
				if(cmd.equals("INVITE")){
				} else if (cmd.equals("REGISTER"))
				{
					iface.methd(cmd,"0");
				}
				break;
			case 404:// 未找到
				if (cmd.equals("REGISTER"))
					iface.methd(cmd,"-3");
				break;
			case 406://不接受
				if (cmd.equals("REGISTER"))
					iface.methd(cmd,"-1");
				break;
			case 408: // 请求超时.(发的地址错了)
				if (cmd.equals("REGISTER"))
					iface.methd(cmd,"-2");
				break;
			case 486:// 繁忙
				if (cmd.equals("REGISTER"))
				{
					iface.unauthorized(this,"RELOGIN_ERROR");
				}
				break;
		}
	}

	/**
	 * 使用远程地址和端口、本地端口初始化。
	 * 
	 * @param remotehost 远程SIP服务的地址
	 * @param remoteport 远程SIP服务的端口
	 * @param localport 要使用的本地SIP端口
	 * @param iface 要传递的界面
	 * @return 如果成功，则为true
	 */
	public boolean init(String remotehost, int remoteport, int localport,
			SIPClientInterface iface)
	{
		this.iface = iface;
		this.localport = localport;
		this.remoteport = remoteport;
		this.remotehost = remotehost;

		try
		{
			if (super.init(localport,this))
			{
				this.remoteip = InetAddress.getByName(remotehost).getHostAddress();
				return true;
			}else
			{
				return false;
			}
		} catch (Exception e)
		{
			Config.writeLogcat("SIP",e.getMessage());
			return false;
		}
	}

	/**
	 * 释放SIP客户端。
	 */
	@Override
	public void uninit()
	{
		super.uninit();
	}

	/**
	 * 写入方法，注册到服务器上
	 * 用户名和密码都为空时 forwards 为0
	 */
	public boolean Register(String username, String pwd)
	{
		int forwards=33;
		if (regcallid == null || regcallid.equals(""))
		{
			regcallid=CreateCallid();
		}
		if(username.equals("")&&pwd.equals("")){
			forwards=0;
		}
		CallDetails cd = new CallDetails();
		localuser=username;
		cd.uri = "sip:" + remoteuser + "@" + remotehost + ":" + remoteport;
		cd.to = new String[] { "you", remoteuser, remotehost + ":" + remoteport};
		cd.from = new String[] { "I", localuser, this.getlocalhost() + ":" + localport};
		cd.tag = pwd;
		cd.contact = "<sip:" + localuser + "@" + this.getlocalhost() + ":" + localport + ">";
		cd.callid = regcallid;
		cd.branch = GetBranch(); // New branch
		cd.cseq++;
		return issue(cd, "REGISTER", forwards,null, true);
	}

	/**
	 * 写入方法，向服务器发送心跳信息
	 */
	public boolean SendHeart(String location)
	{
		CallDetails cd = new CallDetails();
		cd.uri = "sip:" + remoteuser + "@" + remotehost + ":" + remoteport;
		cd.to = new String[] { "you", remoteuser, remotehost + ":" + remoteport, ":" };
		cd.from = new String[] { "I", localuser, this.getlocalhost() + ":" + localport, ":" };
		cd.contact = "<sip:" + localuser + "@" + this.getlocalhost() + ":" + localport + ">";
		cd.callid = regcallid;
		cd.branch = GetBranch(); // New branch
		cd.cseq++;
		return issue(cd, "REGISTER", 33,location, false);
	}

	/**
	 * 写入方法,向服务器发送命令
	 */
	public boolean SendRequestServer(String type,String msg)
	{
		CallDetails cd = new CallDetails();
		cd.uri = "sip:" + remoteuser + "@" + remotehost + ":" + remoteport;
		cd.to = new String[] { "you","",remotehost + ":" + remoteport, ":" };
		cd.from = new String[] { localuser,"",this.getlocalhost() + ":" + localport, ":" };
		cd.contact = "<sip:" + localuser + "@" + this.getlocalhost() + ":" + localport + ">";
		cd.callid = regcallid;
		cd.branch = GetBranch(); // New branch
		cd.cseq++;
		return issue(cd, type, 33,msg, false);
	}
	
	/**
	 * Send MSG
	 */
	public boolean SendMsg(String cuId,String from,String msg)
	{
		CallDetails cd = new CallDetails();
		cd.uri = "sip:" + remoteuser + "@" + remotehost + ":" + remoteport;
		cd.to = new String[] { cuId,cuId, remotehost + ":" + remoteport, ":" };
		cd.from = new String[] { from,"", this.getlocalhost() + ":" + localport, ":" };
		cd.contact = "<sip:" + localuser + "@" + this.getlocalhost() + ":" + localport + ">";
		cd.callid = regcallid;
		cd.branch = GetBranch(); // New branch
		cd.cseq++;
		return issue(cd, "MSG", 33,msg, false);
	}

	/**
	 * 发出请求的内部方法。
	 * 
	 * @param cd 与请求相关的细节
	 * @param cmd 要发出的命令
	 * @param forwards 转发参数（未使用）
	 * @param msg 要包含的消息
	 * @param sdp 是否包含sdp
	 * @return 如果是真的，则成功
	 */
	private boolean issue(CallDetails cd, String cmd, int forwards,
			String msg, boolean sdp)
	{
		StringBuffer req = new StringBuffer();
		req.append(cmd + " " + cd.uri + " SIP/2.0").append("\r\n");
		req.append("Via: SIP/2.0/udp ").append(this.getlocalhost()).append(":").append(localport).append("\r\n");
		req.append("Max-Forwards: 70").append("\r\n");
		req.append("Contact: ").append(cd.contact).append("\r\n");
		req.append("To: ").append(join(cd.to)).append("\r\n");
		req.append("From: ").append(join(cd.from)).append(";tag=").append((cd.tag == null ? "" : "" + cd.tag)).append("\r\n");
		req.append("Call-ID: ").append(cd.callid).append("\r\n");
		req.append("Cseq: ").append(cd.cseq).append(" ").append(cmd).append("\r\n");
		req.append("Content-Type: application/txt").append("\r\n");
		
		if (cd.sdp != null && sdp)
		{
			req.append("Content-Length: ").append(cd.sdp.length()).append("\r\n\r\n");
			req.append(cd.sdp);
		}
		else if(msg != null){
			try
			{
				req.append("Content-Length: " + msg.getBytes("GBK").length + "\r\n\r\n");
				req.append(msg);
			} catch (UnsupportedEncodingException e)
			{
				Config.writeLogcat("SIP",e.getMessage());
			}
		}else
			req.append("Content-Length: 0\r\n\r\n");

		if (cd.remoteip != null && cd.remoteport != 0)
		{
			return send(cd.remoteip, cd.remoteport, req.toString());
		}
		else
		{
			return send(remoteip, remoteport, req.toString());
		}
		
	}

	/**
	 * 内部关联路由 生成一个新的呼叫ID。
	 * 
	 * @return ID 用作SIP::callid或SIP::branch
	 */
	protected String CreateCallid()
	{
		return String.format("%x%x", r.nextInt(), System.currentTimeMillis());
	}

	/**
	 * 是否注册
	 * 
	 * @return 如果当前是，则为true
	 */
	public boolean isRegistered()
	{
		return registered;
	}

	/**
	 * 设置注册状态，注册时记录注册时间.
	 * 
	 * @param registered 是否注册
	 */
	public void setRegistered(boolean registered)
	{
		if(registered)
			sdate=new Date();
		this.registered = registered;
	}

	/**
	 * 获取注册ID
	 * @return 用于注册的呼叫ID
	 */
	public String getRegcallid()
	{
		return regcallid;
	}

	/**
	 * 设置注册ID
	 * @param regcallid 用于注册的呼叫ID
	 */
	public void setRegcallid(String regcallid)
	{
		this.regcallid = regcallid;
	}

	/**
	 * 获取用于SIP的本地IP地址
	 * 
	 * @return 当前要使用的地址
	 */
	@Override
	public String getlocalhost()
	{
		return localhost;
	}

	/**
	 * 设置用于SIP的本地IP地址
	 * 
	 * @param localhost 要使用的本地IP地址
	 */
	public void setLocalhost(String localhost)
	{
		this.localhost = localhost;
	}

	/**
	 * Gets the Register send date.
	 * 
	 * @return the Register send date
	 */
	public Date getSdate()
	{
		return sdate;
	}

	/**
	 * Sets the Register send date.
	 * 
	 * @param sdate the new Register send date
	 */
	public void setSdate(Date sdate)
	{
		this.sdate = sdate;
	}
}
