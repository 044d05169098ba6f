/*
 * Keeps one process-wide list of connected GprsClient threads, reached through getInstance. The
 * accept loop adds each identified client, clients remove themselves when they stop, and the
 * servlet reads the list to report on clients or send to them.
 */
package com.telvotra;

import java.util.Vector;

public class ClientsMgr extends Vector {

	private static ClientsMgr instance;

	
	private ClientsMgr()
	{
		
	}
	
	private void Delay(int i)
	{
		try {
			Thread.sleep(i);
		} catch (Exception e) {
		}	
	}
	
	/**
	 * Replaces any client with the same ID, compared ignoring case, by closing the old one first.
	 * For example, a reconnect as "abc" after "ABC" closes "ABC" and then appends the new entry.
	 */
	synchronized void add(GprsClient cli)
	{
		for (int i = 0; i < this.size(); i++)
		{
			GprsClient cltmp = (GprsClient) this.get(i);
			System.out.println("存在的ID " + cltmp.getClientID() + " 新的ID："+cli.getClientID());
			if (cltmp.getClientID().compareToIgnoreCase(cli.getClientID()) == 0)
			{
				cltmp.bRun = false;
				cltmp.closeClient();
				System.out.println("this will show after client close.....");
				break;
			}
		}
		super.add(cli);
	}
	
	synchronized void remove(String name)
	{
		for (int i = 0; i < this.size(); i++)
		{
			GprsClient cltmp = (GprsClient) this.get(i);
			if (cltmp.getClientID() == name)
			{
				System.out.println("删除信息");
				super.remove(i);
				break;
			}
		}
	}
	
	public GprsClient getClientByName(String name) {
		GprsClient cli = null;
		for (int i = 0; i < this.size(); i++) 
		{
			if (((GprsClient)this.get(i)).getClientID().compareToIgnoreCase(name) == 0)
			{
				cli = (GprsClient)this.get(i);
				break;
			}
		}
		return cli;
	}
	
	
	public static synchronized ClientsMgr getInstance()
	{
		if (instance == null)
		{
			instance = new ClientsMgr();
		}
	
		return instance;
	}
	
}
