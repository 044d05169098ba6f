/*
 * Listens on the port named by serverport in the DBWorkConfig bundle and accepts one connection at
 * a time on its run thread. Each socket gets a 2-second read timeout and a 2-second wait, and then
 * its first read is taken as the client ID. Identified sockets become started GprsClient threads
 * registered in ClientsMgr, and the rest are closed.
 */
package com.telvotra;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ResourceBundle;

public class runserver implements Runnable {  
	ServerSocket listenSocket;
	private int serverport;
	/**
	 * Static, so every instance shares it. stopsocket clears it and closes the listener so a
	 * blocked accept throws and the loop ends.
	 */
	public static boolean bRun;


	private class ClientInfo
	{
		public String id;
	}
	
	public runserver() {
		try {
			Delay(2000);
			ResourceBundle bundle = ResourceBundle.getBundle("com.telvotra.DBWorkConfig");
			// 配置文件中的服务器端口
			this.serverport = Integer.parseInt(bundle.getString("serverport"));
			System.out.println("在配置文件中的服务器端口是:" + this.serverport);
			listenSocket = new ServerSocket(this.serverport);
			System.out
					.println("服务器启动成功, 你可以先通过TCP&UDP测试工具连接上此服务器测试，看看能不能连接上并且收发数据");
		} catch (Exception e) {
			System.out.println(e);
		}
	}

	private void Delay(int i) {
		try {
			Thread.sleep(i);
		} catch (Exception e) {
		}
	}
	

	private ClientInfo ReceiveInfo(Socket s) {
		ClientInfo info = new ClientInfo();
		info.id = null;
		try {
			DataInputStream tin = new DataInputStream(s.getInputStream());
			byte[] recbuf = new byte[1024];
			int RecLen = tin.read(recbuf, 0, recbuf.length);
			// Math.max turns an end-of-stream result of -1 into an empty string. Anything under 3
			// characters, or a read that times out, leaves id null.
			String strTmp = new String(recbuf, 0, Math.max(RecLen, 0));
			if (strTmp.length() < 3) {
				System.out
						.println("没有收到标致此GPRS模块身份的数据，如果你不会配置请先于我们这边的技术支持联系");
			} else {
				info.id = strTmp;
			}
		} catch (IOException ex) {
			ex.printStackTrace();
		}
		return info;
	}

	public void run()
    {
		bRun = true;
        Socket s = null;
        while (bRun)
        {
			try
			{
				System.out.println("CGprsTcpServer,accept!!................");
				// 阻塞,直接有访问连上，然后将接口出来的句柄付给另外变量
				s = listenSocket.accept();
				s.setSoTimeout(2000);
			}
			catch (Exception ex)
			{
				// Any accept failure ends the server, including a null listener left by a failed
				// constructor.
				bRun = false;
				ex.printStackTrace();
				break;
			}
			try
			{
				// 延时2秒,然后开始接收数据
				Delay(2000);
				// 接收标识此GPRS模块身份的数据
				ClientInfo info = ReceiveInfo(s);
				GprsClient newClient = new GprsClient();
				if (info.id == null)
				{
					System.out.println("没有接收到数据标致身份...............");
					
					s.close();
				}
				else
				{
					System.out.println("此GPRS的ID为"+info.id.trim());
					newClient.setClientID(info.id);
					newClient.setSock(s);

					newClient.start();
					// 加入到管理中心
					ClientsMgr.getInstance().add(newClient);
				}
			}
			catch (Exception ex)
			{
				ex.printStackTrace();
			}
			Delay(1);
		}

		try {
			listenSocket.close();
		} catch (Exception e) {
		}
		System.out.println("CGprsTcpServer,end...............!!");
    }

	public void stopsocket()
	{
		runserver.bRun = false;
		try
		{
			listenSocket.close();
		}
		catch (Exception e)
		{
		}
	}
}
