/*
 * Drives GprsWebServlet end to end. One servlet serves the whole class, real sockets act as
 * modules on the configured port, and mocked requests send the sendData commands, whose JSON
 * answers are compared as exact strings. ClientsMgr is a shared singleton and the expected lists
 * depend on count and order, so every test starts and ends with no sockets and an empty manager.
 * Module changes show up in the get answer only after a delay, so tests poll that answer rather
 * than assert it once.
 */
package com.telvotra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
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
import java.util.concurrent.CountDownLatch;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class GprsWebServletTest {

	/**
	 * Static, so init and destroy run once and every test shares the same server.
	 */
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

	/**
	 * Runs both before and after each test, so a failed test cannot leave modules listed for the
	 * next one.
	 */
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

	/**
	 * Params are name, value pairs, and an odd count throws on the last name. Any method other
	 * than GET goes to doPost.
	 */
	private String call(String method, String... params) throws Exception
	{
		Map<String, String> values = new HashMap<String, String>();
		for (int i = 0; i < params.length; i += 2)
		{
			values.put(params[i], params[i + 1]);
		}
		HttpServletRequest request = mock(HttpServletRequest.class);
		// The enumeration is built once, so a request's parameter names can be walked only once.
		when(request.getParameterNames()).thenReturn(Collections.enumeration(values.keySet()));
		// Unknown names answer null, as for a request without that parameter.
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
		// The 15 s timeout makes a read fail instead of hanging when the server never answers.
		s.setSoTimeout(15000);
		modules.add(s);
		// With an empty id nothing is written, which is what the silent-module case relies on.
		s.getOutputStream().write(id.getBytes("UTF-8"));
		return s;
	}

	// polls sendData=get until it gives this answer, written with ' for "
	private void waitForGet(String expected) throws Exception
	{
		// For example, {'clientCount':0} becomes {"clientCount":0}.
		expected = expected.replace('\'', '"');
		String answer = null;
		// Sleep is the update step, giving 100 ms between polls. The loop ends on a match or after
		// 15 s, and the assert then shows the last answer.
		for (long end = System.currentTimeMillis() + 15000; System.currentTimeMillis() < end && !expected.equals(answer); Thread.sleep(100))
		{
			answer = call("POST", "sendData", "get");
		}
		assertEquals(expected, answer);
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
		waitForGet("{'clientCount':0}");
		Socket module = connect("MOD1");
		waitForGet("{'clientCount':1,'clients':[{'id':'MOD1','recstring':''}]}");
		module.getOutputStream().write("hello".getBytes("UTF-8"));
		waitForGet("{'clientCount':1,'clients':[{'id':'MOD1','recstring':'hello'}]}");
		// a module that closes or resets its connection leaves the list
		Socket reset = connect("MOD2");
		waitForGet("{'clientCount':2,'clients':[{'id':'MOD1','recstring':'hello'},{'id':'MOD2','recstring':''}]}");
		module.close();
		// Linger 0 makes close send a reset instead of a normal close.
		reset.setSoLinger(true, 0);
		reset.close();
		waitForGet("{'clientCount':0}");
		// a module that sends no ID is closed and not listed
		Socket silent = connect("");
		// -1 means the server closed the connection from its side.
		assertEquals(-1, silent.getInputStream().read());
		waitForGet("{'clientCount':0}");
	}

	@Test
	public void modulesThatLeaveTogetherAllLeaveTheList() throws Exception
	{
		ClientsMgr mgr = ClientsMgr.getInstance();
		// The latch releases 50 removals at once in each round, so any lost removal leaves size
		// above 0.
		for (int round = 0; round < 10; round++)
		{
			CountDownLatch go = new CountDownLatch(1);
			List<Thread> leaving = new ArrayList<Thread>();
			for (int i = 0; i < 50; i++)
			{
				GprsClient client = new GprsClient();
				client.setClientID("M" + i);
				mgr.addElement(client);
				Thread t = new Thread(() -> {
					try { go.await(); } catch (InterruptedException e) { }
					mgr.remove(client.getClientID());
				});
				t.start();
				leaving.add(t);
			}
			go.countDown();
			for (Thread t : leaving)
			{
				t.join();
			}
			assertEquals(0, mgr.size());
		}
	}

	@Test
	public void sendReachesEveryModule() throws Exception
	{
		// With no module listed, send reports false.
		assertEquals("{\"sendSuccess\":false}", call("POST", "sendData", "send", "text_to_send", "X"));
		Socket first = connect("MOD1");
		Socket second = connect("MOD2");
		waitForGet("{'clientCount':2,'clients':[{'id':'MOD1','recstring':''},{'id':'MOD2','recstring':''}]}");
		assertEquals("{\"sendSuccess\":true}", call("POST", "sendData", "send", "text_to_send", "open"));
		// Reading exactly four bytes from each socket shows that both modules got the whole text.
		assertEquals("open", read(first, 4));
		assertEquals("open", read(second, 4));
		// a send without text sends nothing and keeps every module
		assertEquals("{\"sendSuccess\":false}", call("POST", "sendData", "send"));
		waitForGet("{'clientCount':2,'clients':[{'id':'MOD1','recstring':''},{'id':'MOD2','recstring':''}]}");
	}

	@Test
	public void reconnectWithSameIdReplacesOldModule() throws Exception
	{
		Socket old = connect("MOD1");
		waitForGet("{'clientCount':1,'clients':[{'id':'MOD1','recstring':''}]}");
		// An id that differs only by case replaces the listed module, and the old socket is
		// closed.
		connect("mod1");
		waitForGet("{'clientCount':1,'clients':[{'id':'mod1','recstring':''}]}");
		assertEquals(-1, old.getInputStream().read());
	}

	@Test
	public void unsupportedCommandGetsEmptyBodyAndGetGetsPage() throws Exception
	{
		assertEquals("", call("POST", "sendData", "other"));
		assertEquals("", call("POST"));
		assertEquals("<HTML><HEAD><TITLE>SDFSDF</TITLE></HEAD><BODY>SDFJLDKSFJDS</BYDY></HTML>", call("GET"));
	}

	@Test
	public void sendCmdByteSendsTheCommandBytes() throws Exception
	{
		Socket module = connect("MOD1");
		waitForGet("{'clientCount':1,'clients':[{'id':'MOD1','recstring':''}]}");
		// Index 0 is the only module, as the wait above confirmed.
		GprsClient client = (GprsClient) ClientsMgr.getInstance().get(0);
		// A zero byte and 0xFF check that bytes pass through unchanged rather than as text.
		assertTrue(client.SendCmdByte(new byte[] { 'A', 0, (byte) 0xFF, 'B' }, 4));
		assertEquals("A\0\u00FFB", read(module, 4));
	}

	@Test
	public void getClientByNameFindsAnEqualId() throws Exception
	{
		connect("MOD1");
		waitForGet("{'clientCount':1,'clients':[{'id':'MOD1','recstring':''}]}");
		ClientsMgr mgr = ClientsMgr.getInstance();
		// new String gives a distinct object, so the lookup must match by equals and not by
		// identity.
		assertSame(mgr.get(0), mgr.getClientByName(new String("MOD1")));
		assertNull(mgr.getClientByName("MOD9"));
	}
}
