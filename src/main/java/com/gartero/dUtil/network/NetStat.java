/*
 * Builds a snapshot of local UDP ports in use from the kernel's /proc/net/udp table, then answers
 * free-port queries against it. Call Init before IsFreePort or FindFreePort; until then the map is
 * empty and every port looks free. The stored IP is only returned and does not filter the ports
 * read.
 */
package com.gartero.dUtil.network;

import com.gartero.dUtil.utils.Dlog;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * A simple helper class to return free ports for binding
 * @internal
 *
 */
public class NetStat
{
	private final static String PATH_PROCNET_UDP = "/proc/net/udp";
	
	private Map<Integer, Boolean> m_Ports;
	private String m_IP;
	
	public NetStat(String ip)
	{
		m_IP = ip;
		m_Ports = new HashMap<Integer, Boolean>();
	}
	
	public void Init()
	{
		// Clearing drops ports released since the previous snapshot.
		m_Ports.clear();
		BufferedReader in=null;
		boolean first = true;
        try
		{
        	in = new BufferedReader(new FileReader(PATH_PROCNET_UDP));
			String str;
			while((str = in.readLine()) != null) 
			{
				if(first) //first line contains title only
				{
					first = false;
					continue;
				}
				str = str.trim();
				// Each row is whitespace-separated; the second field is the local address as
				// hexIP:hexPort.
				String[] parts = str.split("\\p{Space}+");
				if(parts.length >= 10)
				{
					String localAddress = parts[1];
					String[] temp = localAddress.split(":");
		            if (temp.length >= 2)
		            {
		                try
		                {
		                	// Ports are hex, so "3A98" parses to 15000.
		                	int localPort = Integer.parseInt(temp[1], 16);
		                	m_Ports.put(new Integer(localPort), true);
		                }
		                catch (NumberFormatException nfe)
		                {
		                	Dlog.log("Init() " + nfe.getMessage());
		                }
		            }
				}
			}
		
		}
		catch(IOException ex )
		{
			// The map keeps any rows read before the error, so unread ports look free.
			Dlog.log("Error reading() " + PATH_PROCNET_UDP + ex.getMessage());
		}
		finally
	    {
			if(in != null)
				try
				{
					in.close();
				}
				catch(IOException ioe)
				{
					Dlog.log("Exception in NetStat-Init: " +  ioe.getMessage());
				}
		}
		
	}
	
	public boolean IsFreePort(int port)
	{
		return !m_Ports.containsKey(new Integer(port));
	}
	
	public int FindFreePort(int port, boolean even)
	{
		// With even set and port 15002, this checks 15002, 15004, and so on up to 15200.
		for(int i=0;i<100;i++) //check max of 100 ports
		{
			if(IsFreePort(port))
				return port;
			
			if(even)
				port = port + 2;//next even number after port
			else
				++port;
		}
		
		// Zero means no free port was found in the scanned range.
		return 0;
	}
	
	public String getIP() { return m_IP; }
}
