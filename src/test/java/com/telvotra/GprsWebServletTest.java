package com.telvotra;

import static org.junit.Assert.assertEquals;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import java.io.DataInputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class GprsWebServletTest {

	private static GprsWebServlet servlet;
	private final List<Socket> modules = new ArrayList<Socket>();

	@BeforeClass
	public static void startServer() throws Exception
	{
		servlet = new GprsWebServlet();
		servlet.init();
	}

	@AfterClass
	public static void stopServer()
	{
		servlet.destroy();
	}

	@Before
	@After
	public void forgetModules() throws Exception
	{
		for (Socket s : modules)
		{
			s.close();
		}
		modules.clear();
		ClientsMgr.getInstance().clear();
	}

	private String call(String method, String... params) throws Exception
	{
		Map<String, String> values = new HashMap<String, String>();
		for (int i = 0; i < params.length; i += 2)
		{
			values.put(params[i], params[i + 1]);
		}
		HttpServletRequest request = mock(HttpServletRequest.class);
		when(request.getParameterNames()).thenReturn(Collections.enumeration(values.keySet()));
		when(request.getParameter(anyString())).thenAnswer(inv -> values.get(inv.getArgument(0)));
		HttpServletResponse response = mock(HttpServletResponse.class);
		StringWriter body = new StringWriter();
		when(response.getWriter()).thenReturn(new PrintWriter(body));
		if (method.equals("GET"))
		{
			servlet.doGet(request, response);
		}
		else
		{
			servlet.doPost(request, response);
		}
		return body.toString();
	}

	// a module stand-in: connects to serverport and sends its ID at once
	private Socket connect(String id) throws Exception
	{
		int port = Integer.parseInt(ResourceBundle.getBundle("com.telvotra.DBWorkConfig").getString("serverport"));
		Socket s = new Socket("localhost", port);
		s.setSoTimeout(15000);
		modules.add(s);
		s.getOutputStream().write(id.getBytes("UTF-8"));
		return s;
	}

	// polls sendData=get until the list holds these IDs and received strings, in order
	private JSONArray waitForClients(String... idAndRec) throws Exception
	{
		String expected = "";
		for (int i = 0; i < idAndRec.length; i += 2)
		{
			expected += idAndRec[i] + "=" + idAndRec[i + 1] + ";";
		}
		String seen = null;
		for (long end = System.currentTimeMillis() + 15000; System.currentTimeMillis() < end; Thread.sleep(100))
		{
			JSONObject answer = new JSONObject(call("POST", "sendData", "get"));
			JSONArray clients = answer.optJSONArray("clients");
			seen = "";
			for (int i = 0; clients != null && i < clients.length(); i++)
			{
				seen += clients.getJSONObject(i).getString("id") + "=" + clients.getJSONObject(i).getString("recstring") + ";";
			}
			if (seen.equals(expected))
			{
				assertEquals(idAndRec.length / 2, answer.getInt("clientCount"));
				return clients;
			}
		}
		assertEquals(expected, seen);
		return null;
	}

	private String read(Socket s, int len) throws Exception
	{
		byte[] buf = new byte[len];
		new DataInputStream(s.getInputStream()).readFully(buf);
		return new String(buf, "ISO-8859-1");
	}

	@Test
	public void getListsConnectedModulesWithWhatTheySent() throws Exception
	{
		assertEquals("{\"clientCount\":0}", call("POST", "sendData", "get"));
		Socket module = connect("MOD1");
		waitForClients("MOD1", "");
		module.getOutputStream().write("hello".getBytes("UTF-8"));
		waitForClients("MOD1", "hello");
	}

	@Test
	public void sendReachesEveryModule() throws Exception
	{
		assertEquals("{\"sendSuccess\":false}", call("POST", "sendData", "send", "text_to_send", "X"));
		Socket first = connect("MOD1");
		waitForClients("MOD1", "");
		Socket second = connect("MOD2");
		waitForClients("MOD1", "", "MOD2", "");
		assertEquals("{\"sendSuccess\":true}", call("POST", "sendData", "send", "text_to_send", "open"));
		assertEquals("open", read(first, 4));
		assertEquals("open", read(second, 4));
	}

	@Test
	public void reconnectWithSameIdReplacesOldModule() throws Exception
	{
		Socket old = connect("MOD1");
		waitForClients("MOD1", "");
		connect("mod1");
		waitForClients("mod1", "");
		assertEquals(-1, old.getInputStream().read());
	}

	@Test
	public void unsupportedCommandGetsEmptyBodyAndGetGetsPage() throws Exception
	{
		assertEquals("", call("POST", "sendData", "other"));
		assertEquals("", call("POST"));
		assertEquals("<HTML><HEAD><TITLE>SDFSDF</TITLE></HEAD><BODY>SDFJLDKSFJDS</BYDY></HTML>", call("GET"));
	}
}
