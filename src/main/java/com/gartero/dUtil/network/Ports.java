package com.gartero.dUtil.network;

import com.gartero.dUtil.os.Lock;
import com.gartero.dUtil.utils.Dlog;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.nio.channels.DatagramChannel;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Class which handles port binding for network sockets. Also runs the STUN protocol
 * to check NAT type and other details. Finally it crates a single UDP socket which
 * the library uses to sends/receives data
 * @internal
 *
 */
public class Ports {
	public static final int APP_PORT_BASE = 15000;
	public static final int APP_PORT_LIMIT = 24000;
	/**
	 * s_lastPort is static and shared by all instances, while s_portLock is per instance.
	 */
	private static int s_lastPort = APP_PORT_BASE;
	private List<FDs> mFDs;
	private Lock s_portLock;
	private String m_StunIp;
	private int m_StunPort;

	private boolean m_Hairpin = false;
	private boolean m_PreservePort = false;
	private String  m_NatIP = "0.0.0.0";
	private int m_NatPort = -1;
	private int m_NatType = Nat.StunTypeUnknown;
	private Stun m_Stun = null;
	
	public int Type() { return m_NatType; }
	public String IP() { return m_NatIP; }
	public int Port() { return m_NatPort;}
	public boolean Hairpin() { return m_Hairpin; }
	public boolean Preserves() { return m_PreservePort; }

	/**
	 * Constructor.
	 * @param stunip The STUN ip address
	 * @param stunPort The STUN port to be used
	 */
	public Ports(String stunip, int stunPort)
	{
		m_StunIp = stunip;
		m_StunPort = stunPort;
		mFDs = new ArrayList<FDs>();
		s_portLock = new Lock();
	}
	
	/**
	 * Method to return free ports. Note that if STUN CHECK is to be performed,
	 * a second port is required
	 * @param ip IP address
	 * @param check_stun true, if the port to be given will be used for STUN also
	 * @return -1 , If a socket could not be opened or bound
	 */
	public int Get(String ip, boolean check_stun)
	{
		FDs FD = new FDs();
		int port = -1;
		NetStat nstat = new NetStat(ip);

		try
		{
			// Channels are opened before a port is chosen; if opening fails, -1 is returned.
			FD.Fd1 = DatagramChannel.open();
			if(check_stun) {
				FD.Fd2 = DatagramChannel.open();
			}
			else
				FD.Fd2 = null;
		}
		catch(IOException e)
		{
			return port;
		}
		//see if this port is free...
		nstat.Init();

        s_portLock.Acquire();
        // s_lastPort is always the base or an earlier result, both even, so primary ports are
        // even: the first call tries 15002, 15004, and so on.
        int portToUse = nstat.FindFreePort(s_lastPort + 2, true);
        if (portToUse != 0)
        {
            // Past the limit, the next call restarts at 15002, but this call still uses the port
            // above the limit.
            if (portToUse > APP_PORT_LIMIT)
                s_lastPort = APP_PORT_BASE;
            else
                s_lastPort = portToUse;
        }
        s_portLock.Release();

		// If no free port was found, portToUse is 0 and the OS picks an ephemeral port, read back
		// below.
		InetSocketAddress servAddr1 = new InetSocketAddress(ip,portToUse);
		try {
			// The port can still be taken between Init and bind by another socket; the failure
			// returns -1.
			FD.Fd1.socket().bind(servAddr1);
		} catch (SocketException e) {
			try {
				if(FD.Fd1!= null)
					FD.Fd1.close();
			} catch (IOException ioe) {
				Dlog.log("Exception in Ports Get(): " + ioe.getMessage());
			}
			return -1;
		}
		
		if (portToUse == 0)
		{
			port = FD.Fd1.socket().getLocalPort();
		}
		else
		{
			port = portToUse;
		}

		if (check_stun)
		{
			nstat.Init();

			// The STUN port is the first free port from port+1 in steps of 2, so it is odd, e.g.
			// 15003 next to 15002. If none is free, 0 lets the OS choose.
			portToUse = nstat.FindFreePort(port + 1, true);
			InetSocketAddress servAddr2 = new InetSocketAddress(ip,portToUse);
			try {
				FD.Fd2.socket().bind(servAddr2);
			} catch (SocketException e) {
				try {
					if(FD.Fd2 !=null)
						FD.Fd2.close();
				} catch (IOException e1) {
				}
				return -1;
			}
		}
		// Only fully bound entries are tracked; Prepare hands out Fd1 of the last one.
		mFDs.add(FD);
		if (check_stun)
		{
			// An empty STUN address falls back to the built-in default.
			m_Stun = new Stun((m_StunIp.length()==0) ? "203.0.113.4" : m_StunIp, m_StunPort);
			m_Stun.CheckNAT(FD.Fd1, FD.Fd2, ip, port);
			m_NatType = m_Stun.Type();
            m_Hairpin = m_Stun.Hairpin();
            m_PreservePort = m_Stun.Preserves();
            m_NatIP = m_Stun.IP();
            m_NatPort = m_Stun.Port();

			Dlog.log("NatType " + m_NatType);
			Dlog.log("Hairpin " + m_Hairpin);
			Dlog.log("PreservePort " + m_PreservePort);
			Dlog.log("NatIP " + m_NatIP);
			Dlog.log("NatPort " + m_NatPort);

            if(m_NatIP.equals("0.0.0.0"))
            {
            	m_NatIP = ip;
            	m_NatPort = port;
            }
		}
		return port;
	}

	/**
	 * Function to hand over the data channel; the channel is detached from the STUN holders
	 * @return the primary channel of the last prepared port, or null if none
	 */
	public DatagramChannel Prepare() {
		// Fd1 is cleared in every entry and only the last is returned, so a second call returns
		// null until Get runs again. Fd2 channels stay in mFDs.
		DatagramChannel Fd = null;
		Iterator<FDs> iter = mFDs.iterator();
		while(iter.hasNext())
		{
			FDs temp = iter.next();
			Fd = temp.Fd1;
			temp.Fd1 = null;
		}
		return Fd;
	}
}
