/*
 * Sends and receives UDP datagrams over one DatagramChannel, and runs a background thread that
 * interleaves timer checks with reads. Start records the default remote address and launches run.
 * The five-argument Start first takes the local port, the channel and the public address values
 * from Ports. Each pass of run calls the inherited CheckTimerExpiry and uses its result as the
 * wait timeout. It then hands each received datagram to the notifier's HandleMessage and any I/O
 * error to HandleFailure.
 */
package com.gartero.dUtil.network;

import com.gartero.dUtil.utils.Dlog;

import java.io.IOException;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.net.SocketException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.channels.DatagramChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.util.Iterator;
import java.util.Set;

public class UdpSockTimer extends SockTimer implements Runnable {
    private Thread thread;
    private boolean mStopped;
    /**
     * May be null until Bind opens one or the five-argument Start takes one from Ports; until then
     * run only sleeps.
     */
    private DatagramChannel channel;	
    /**
     * Default destination of Send(String), set by Start and replaceable through ResetRemoteAddr.
     */
    private InetSocketAddress m_remoteAddr;
    private int m_natType;

    /**
     * Capacity of the single receive buffer; DatagramChannel.receive silently drops whatever part
     * of a longer datagram does not fit.
     */
    public static final int UDP_ETH_MAX_SIZE = 8192;

    public UdpSockTimer(SockTimerNotifier rs, DatagramChannel channel) {
        super(rs);
        thread = null;
        mStopped = false;
        this.channel = channel;
    }

    public void Start(String remoteHost, int remotePort) {
        m_remoteAddr = new InetSocketAddress(remoteHost, remotePort);
        thread = new Thread(this);
        thread.start();
    }

    /**
     * Replaces any channel given to the constructor with the one from Ports.Prepare, and fills the
     * address fields before the thread starts.
     */
    public void Start(String remoteHost, int remotePort, String intf, String stunIP, int stunPort) {
        m_IP = intf;
        Ports p = new Ports(stunIP, stunPort);
        m_port = p.Get(intf, true);
        this.channel = p.Prepare();
        m_publicIP = p.IP();
        m_publicPort = p.Port();
        m_natType = p.Type();

        Start(remoteHost, remotePort);
    }

    public void ResetRemoteAddr(InetSocketAddress remote) {
        m_remoteAddr = remote;
    }

    /**
     * Blocks until the select or sleep in progress in run returns and the loop sees the flag.
     */
    public void Stop() {
        mStopped = true;
        try {
            if (thread != null) thread.join();
        }
        catch (InterruptedException e) {
        }
    }

    public boolean Send(byte[] buffer, int len, String remoteHost, short remotePort) {
        InetSocketAddress sin = new InetSocketAddress(remoteHost, remotePort);
        return Send(sin, buffer, len);
    }    

    /**
     * True only when all len bytes went out; a non-blocking channel may send 0 bytes when no
     * buffer space is free, which also yields false. I/O errors are logged, not thrown.
     */
    public boolean Send(InetSocketAddress remote, byte[] buffer, int len) {
        boolean brc = false;

        try {
            ByteBuffer buff = ByteBuffer.wrap(buffer, 0, len);
            int sent = channel.send(buff, remote);
            if (sent == len) brc = true;
        } catch (IOException ioe) {
            Dlog.log("Error in Send call: " + ioe.getMessage());
        }
        return brc;
    }

    /**
     * Encodes with the platform default charset.
     */
    public boolean Send(String msg) {
        byte[] msgbytes = msg.getBytes();
        return Send(m_remoteAddr, msgbytes, msgbytes.length);
    }

    public boolean Bind(String intf, int port) {
        
        if (channel == null) {
            try {
                channel = DatagramChannel.open();
            } catch (IOException ioe) {
                Dlog.log("Error in Bind call: " + ioe.getMessage());
                return false;
            }
        }
        
        m_IP = intf; 
        m_port = port;

        NetStat nstat = new NetStat(m_IP);
        nstat.Init();
        // m_port takes whatever FindFreePort returns, which can differ from the requested port.
        m_port = nstat.FindFreePort(m_port, false);
        
        InetSocketAddress sin;
        // A null or empty interface binds to the wildcard address on that port.
        if (intf != null && intf.length() != 0)
            sin = new InetSocketAddress(intf, m_port);
        else
            sin = new InetSocketAddress(m_port); 
        
        DatagramSocket socket = channel.socket();

        boolean brc = true;
        Dlog.log("Binding to "+sin.getHostName()+":"+m_port);
        try {
            socket.bind(sin);
        } catch (SocketException se) {
            Dlog.log("Error binding socket: " + se.getMessage());
            brc = false;
        }

        return brc;
    }
    
    @Override
    public boolean IsStopped() {
        return mStopped;
    }

    @Override
    public void run() {
    	Thread.currentThread().setPriority(Thread.MAX_PRIORITY);
        ByteBuffer packet = ByteBuffer.allocate(UDP_ETH_MAX_SIZE);
        Selector selector = null;

        try {
            selector = Selector.open();
        } catch (IOException ioe) {
            Dlog.log("UdpSockTimer: Exception: " + ioe.getMessage());
            if (m_rs != null) m_rs.HandleFailure();
        }

        boolean setupdone = false;

        while (IsStopped() != true) {       
            // Runs first on every pass; its result bounds the select or sleep below, in
            // milliseconds as both calls take it.
            int tv_usec = CheckTimerExpiry();
            if (IsStopped() == true) 
                break;
            
            try {
                // Done once, lazily, because the channel may only appear after the thread starts;
                // a channel must be non-blocking before it can be registered.
                if (setupdone == false && channel != null) {
                    channel.configureBlocking(false);
                    channel.register(selector, SelectionKey.OP_READ);
                    setupdone = true;
                }
            } catch (IOException ioe) {
                Dlog.log("UdpSockTimer: Exception: " + ioe.getMessage());
                if (m_rs != null) m_rs.HandleFailure();
            }                
            
            if (channel != null) { 
            	try {

                    // A timeout of 0 makes select block until a datagram arrives.
                    selector.select(tv_usec);
                    Set<SelectionKey> keys = selector.selectedKeys();
                    Iterator<SelectionKey> i = keys.iterator();

                    while (i.hasNext()) {
                        SelectionKey key = i.next();
                        // The selector never clears its selected-key set itself, so without this
                        // removal the key would be reported again on the next pass.
                        i.remove();

                        if (key.isReadable()) {
                            ((Buffer) packet).clear();
                            // Clearing resets position and limit so each datagram is written from
                            // index 0; flip then sets the limit to the bytes received.
                            SocketAddress source = ((DatagramChannel)key.channel()).receive(packet);
                            ((Buffer) packet).flip();
                            int limit = packet.limit();
                            // A fresh array lets the handler keep the data while the shared buffer
                            // is reused.
                            byte[] msg = new byte[limit];
                            packet.get(msg);
                            if (m_rs != null) m_rs.HandleMessage(msg, limit, (InetSocketAddress)source);
                        }
                    }
                }
                catch (IOException ioe) {
                    Dlog.log("UdpSockTimer: Exception "+ioe.getMessage());
                    if (m_rs != null) m_rs.HandleFailure();
                }
            } else {            	
                try {
                    Thread.sleep(tv_usec);
                } catch (InterruptedException e) {
                }
                if (IsStopped() == true) break;
            }
        }
        
        Dlog.log("Exiting the sock timer thread.");
        
    }

    public int getNatType() {
        return m_natType;
    }
}
