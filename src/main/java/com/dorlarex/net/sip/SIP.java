package com.dorlarex.net.sip;

import com.dorlarex.util.Config;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * SIP的基础类：UDP收发（GBK编码）与报文解析。
 * 收到的每个数据包按行拆分后交给 SIPInterface.packet：请求行/状态行、各个头、空行，
 * 空行之后的内容整体作为最后一个元素（SIPClient 写的九个头时即第11行）。
 */
public abstract class SIP
{
	private static final String CHARSET = "GBK";
	private DatagramSocket socket;
	private final Random rand = new Random();

	/**
	 * 打开本地UDP端口，启动接收线程。
	 * 
	 * @param localport 本地端口（0为任意端口）
	 * @param iface 接收数据包的接口
	 * @return 如果成功，则为true
	 */
	protected boolean init(int localport, final SIPInterface iface)
	{
		try
		{
			// The socket is opened before the thread starts, so a bind failure returns false and
			// no thread is started.
			final DatagramSocket ds = new DatagramSocket(localport);
			socket = ds;
			Thread worker = new Thread("SIP-" + localport)
			{
				public void run()
				{
					// One buffer is reused for every packet; each packet is decoded before the
					// next receive. Longer datagrams are truncated to the buffer.
					byte[] buf = new byte[65536];
					while (!ds.isClosed())
					{
						try
						{
							DatagramPacket dp = new DatagramPacket(buf, buf.length);
							ds.receive(dp);
							String text = new String(dp.getData(), 0, dp.getLength(), CHARSET);
							// packet() runs on this receiver thread, one datagram at a time.
							iface.packet(lines(text), dp.getAddress().getHostAddress(), dp.getPort());
						} catch (Exception e)
						{
							// Once uninit closes the socket, receive throws and the loop ends
							// without logging.
							if (!ds.isClosed())
								Config.writeLogcat("SIP", String.valueOf(e));
						}
					}
				}
			};
			// As a daemon, the thread does not keep the process alive.
			worker.setDaemon(true);
			worker.start();
			return true;
		} catch (Exception e)
		{
			Config.writeLogcat("SIP", e.getMessage());
			return false;
		}
	}

	/**
	 * 关闭UDP端口。
	 */
	public void uninit()
	{
		if (socket != null)
		{
			socket.close();
			socket = null;
		}
	}

	/**
	 * 发送一个SIP报文（GBK编码）。
	 */
	protected boolean send(String ip, int port, String text)
	{
		try
		{
			byte[] data = text.getBytes(CHARSET);
			// Before init or after uninit the socket is null; the resulting exception is logged
			// and false is returned.
			socket.send(new DatagramPacket(data, data.length, InetAddress.getByName(ip), port));
			return true;
		} catch (Exception e)
		{
			Config.writeLogcat("SIP", String.valueOf(e));
			return false;
		}
	}

	/**
	 * 按行拆分报文，空行之后的内容（报文体）整体作为最后一个元素。
	 */
	protected static String[] lines(String text)
	{
		// "A\r\nB: x\r\n\r\nbody" gives {"A", "B: x", "", "body"}. Without a blank line, all lines
		// are returned, including a trailing "".
		int end = text.indexOf("\r\n\r\n");
		if (end < 0)
		{
			return text.split("\r\n", -1);
		}
		List<String> list = new ArrayList<String>();
		for (String line : text.substring(0, end).split("\r\n", -1))
		{
			list.add(line);
		}
		list.add("");
		list.add(text.substring(end + 4));
		return list.toArray(new String[0]);
	}

	/**
	 * 响应的状态码，如“SIP/2.0 200 OK”为200；请求为-1。
	 */
	protected int getResponseType(String[] packet)
	{
		String[] parts = packet[0].split(" ");
		// A request line such as "INVITE sip:... SIP/2.0" returns -1.
		if (!parts[0].equalsIgnoreCase("SIP/2.0") || parts.length < 2)
		{
			return -1;
		}
		try
		{
			return Integer.parseInt(parts[1]);
		} catch (NumberFormatException e)
		{
			return -1;
		}
	}

	/**
	 * Cseq 头中的方法名，如“Cseq: 1 REGISTER”为REGISTER。
	 */
	protected String getcseqcmd(String[] packet)
	{
		String cseq = getHeader("Cseq:", packet);
		if (cseq == null)
		{
			return "";
		}
		String[] parts = cseq.split(" ");
		// "1 REGISTER" gives "REGISTER".
		return parts[parts.length - 1];
	}

	/**
	 * 查找头（不区分大小写），返回去掉首尾空格的值，没有时为null。
	 * 
	 * @param name 头名称，含冒号，如“To:”
	 */
	protected String getHeader(String name, String[] packet)
	{
		// Scanning starts after the start line and stops at the first empty line, so body text is
		// never taken as a header. The colon in name keeps "To:" from matching "Top:".
		for (int i = 1; i < packet.length && packet[i].length() > 0; i++)
		{
			if (packet[i].regionMatches(true, 0, name, 0, name.length()))
			{
				return packet[i].substring(name.length()).trim();
			}
		}
		return null;
	}

	/**
	 * 拼接To/From的值：{名称, 用户, 主机:端口, 其它...} 成为 "名称" &lt;sip:用户@主机:端口&gt;;其它...
	 */
	protected String join(String[] x)
	{
		StringBuilder sb = new StringBuilder();
		// {"A", "100", "host:5060", "tag=x"} gives "A" <sip:100@host:5060>;tag=x.
		sb.append('"').append(x[0]).append("\" <sip:").append(x[1]).append('@').append(x[2]).append('>');
		for (int i = 3; i < x.length; i++)
		{
			sb.append(';').append(x[i]);
		}
		return sb.toString();
	}

	/**
	 * join 的逆操作：返回 {名称, 用户, 主机:端口, 其它...}。
	 */
	protected String[] split(String x)
	{
		List<String> parts = new ArrayList<String>();
		int q = x.indexOf('"', 1);
		int lt = x.indexOf("<sip:");
		int at = x.indexOf('@', lt);
		int gt = x.indexOf('>', lt);
		// Without a leading quote the name is "". The value must contain "<sip:", "@" and ">",
		// otherwise substring throws.
		parts.add(x.startsWith("\"") && q > 0 ? x.substring(1, q) : "");
		parts.add(x.substring(lt + 5, at));
		parts.add(x.substring(at + 1, gt));
		for (String p : x.substring(gt + 1).split(";"))
		{
			if (p.length() > 0)
				parts.add(p);
		}
		return parts.toArray(new String[0]);
	}

	/**
	 * 生成一个新的 branch。
	 */
	protected String GetBranch()
	{
		// SIP branch values must start with the fixed z9hG4bK prefix. The random int and nanoTime
		// keep each branch distinct.
		return String.format("z9hG4bK%x%x", rand.nextInt(), System.nanoTime());
	}

	/**
	 * 用于SIP的本地IP地址。
	 */
	public abstract String getlocalhost();
}
