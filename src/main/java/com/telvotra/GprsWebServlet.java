/*
 * Exposes the GPRS clients over HTTP; init starts the TCP accept loop on its own thread and
 * destroy stops it. A POST with sendData "get" returns a JSON object with clientCount and, per
 * client, its ID and all text received so far. A POST with "send" writes text_to_send to every
 * client and reports sendSuccess, and any other value yields an empty body.
 */
package com.telvotra;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Enumeration;
import java.util.HashMap;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONObject;

public class GprsWebServlet extends HttpServlet {

	private runserver server;

	public void init() throws ServletException
	{
		server = new runserver();
		new Thread(server).start();
	}

	public void destroy()
	{
		server.stopsocket();
	}
	
	public void doGet(HttpServletRequest request, HttpServletResponse response)
	throws IOException, ServletException
	{
		PrintWriter out = response.getWriter();
		out.print("<HTML><HEAD><TITLE>SDFSDF</TITLE></HEAD><BODY>SDFJLDKSFJDS</BYDY></HTML>");
		out.close();
	}
	
	public void doPost(HttpServletRequest request, HttpServletResponse response)
	throws IOException, ServletException
	{
		System.out.println("print paramter name and value......");
		
		for (Enumeration<String> enumeration = request.getParameterNames(); enumeration.hasMoreElements();)
		{
			String elem = enumeration.nextElement();
			System.out.println(elem);
			String valString = request.getParameter(elem);
			System.out.println(valString);
		}
		
		JSONObject jObject = null;
		HashMap<String, Object> retArr = new HashMap<String, Object>();
		// Stays false when text_to_send is missing or no client is connected, since the send loop
		// then never runs.
		boolean bSendAllSuccess = false;
		// command 命令
		String strCmd = request.getParameter("sendData");
		if (strCmd == null)
		{
			strCmd = "";
		}
		if (strCmd.compareToIgnoreCase("get") == 0)
		{
			ClientsMgr clientsMgr = ClientsMgr.getInstance();
			// Works on a snapshot array, so the loop does not index the live list.
			Object[] clients = clientsMgr.toArray();
			int iCount = clients.length;
			retArr.put("clientCount", iCount);
			JSONArray jArray = null;
			// jArray stays null when there are no clients, so the "clients" entry is put with a
			// null value.
			if (iCount > 0)
			{
				jArray = new JSONArray();
			}
			for (int i = 0; i < iCount; i++)
			{
				GprsClient client = (GprsClient)clients[i];
				HashMap<String, Object> clientInfo = new HashMap<String, Object>();
				clientInfo.put("id",client.getClientID());
				clientInfo.put("recstring", client.getStrRecData());
				JSONObject clientJObj = new JSONObject(clientInfo);
				jArray.put(clientJObj);
			}
			retArr.put("clients",jArray);
			jObject = new JSONObject(retArr);
			System.out.println(jObject.toString());
		}
		else if(strCmd.compareToIgnoreCase("send") == 0)
		{
			String strValue = request.getParameter("text_to_send");
			ClientsMgr clientsMgr = ClientsMgr.getInstance();
			Object[] clients = clientsMgr.toArray();
			int iCount = clients.length;
			// Stops at the first failed write, so later clients get nothing. With three clients
			// and the second failing, the third is skipped and sendSuccess is false.
			for (int i = 0; strValue != null && i < iCount; i++)
			{
				// 向所有的客户端发送命令，失败则停止
				GprsClient client = (GprsClient)clients[i];
				bSendAllSuccess = client.SendCmdString(strValue);
				if (!bSendAllSuccess)
				{
					break;
				}
			}
			retArr.put("sendSuccess", bSendAllSuccess);
			jObject = new JSONObject(retArr);
			System.out.println(jObject.toString());
		}
		else
		{
			System.out.println("发送过来的命令不支持");
		}
		// response
		PrintWriter out = response.getWriter();
		if (jObject != null)
		{
			out.print(jObject.toString());
		}
		out.close();
	}
}
