/*
 * Serves one identified TCP connection on its own thread. setSock wraps the socket's streams, run
 * polls Rec every 100 ms and appends each chunk of received text to strRecData, and the Send
 * methods write commands out. Clearing bRun ends the loop; that happens on end of stream, a read
 * error or closeClient. The thread then closes the socket and asks ClientsMgr to drop it.
 */
package com.telvotra;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.net.SocketTimeoutException;

public class GprsClient extends Thread {
	private Socket sock;
	private String clientID = "";

	private String strRecData;

	public volatile boolean bRun = false;
	DataOutputStream outputStream;
	DataInputStream inputStream;

	public GprsClient() {
		bRun = true;
		strRecData = "";
		System.out.println("gprsclient create....");
	}

	public void run() {
		while (bRun) {
			Delay(100);
			Rec();
		}
		closeClient();
		ClientsMgr mgr = ClientsMgr.getInstance();
		mgr.remove(clientID);
	}

	private void Delay(int i) {
		try {
			Thread.sleep(i);
		} catch (Exception e) {
		}
	}

	public void closeClient() {
		this.bRun = false;
		// The caller blocks for these 4 seconds, including ClientsMgr.add, which calls this while
		// holding the list's lock.
		Delay(4000);
		try {
			this.sock.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		ClientsMgr mgr = ClientsMgr.getInstance();
		mgr.remove(clientID);
	}

	public boolean SendCmdString(String strCmd) {
		try {
			outputStream.writeBytes(strCmd);
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			closeClient();
			ClientsMgr.getInstance().remove(clientID);
			return false;
		}
	}

	public boolean SendCmdByte(byte[] bCmd, int iCmdLen) {
		try {
			outputStream.write(bCmd, 0, iCmdLen);
			return true;
		} catch (IOException e) {
			closeClient();
			ClientsMgr.getInstance().remove(clientID);
			return false;
		}
	}

	/**
	 * Reads at most 1024 bytes per call. A read timeout only skips this poll, while end of stream
	 * (-1) or any other I/O error stops the client.
	 */
	public boolean Rec() {
		int iRecLen = 0;
		byte[] bRec = new byte[1024];
		try {
			iRecLen = inputStream.read(bRec, 0, bRec.length);
			if (iRecLen < 0) {
				bRun = false;
				return false;
			}
			String strTmp = new String(bRec, 0, iRecLen);
			this.strRecData += strTmp;
			return true;
		} catch (SocketTimeoutException e) {
			return false;
		} catch (IOException e) {
			bRun = false;
			return false;
		}
	}

	public Socket getSock() {
		return sock;
	}

	public void setSock(Socket sock) {
		this.sock = sock;
		try {
			outputStream = new DataOutputStream(sock.getOutputStream());
			inputStream = new DataInputStream(sock.getInputStream());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public String getClientID() {
		return clientID;
	}

	public void setClientID(String clientID) {
		this.clientID = clientID;
	}

	public String getStrRecData() {
		return strRecData;
	}

	public void setStrRecData(String strRecData) {
		this.strRecData = strRecData;
	}

}
