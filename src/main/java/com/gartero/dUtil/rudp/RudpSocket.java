/*
 * Implements a reliable, ordered byte stream over a UDP DatagramChannel, with handshake,
 * acknowledgements, retransmission and flow and congestion control. Blocking callers in Connect,
 * Allow, Send, Read and Flush park on Condition objects. The socket timer thread calls
 * HandleMessage and HandleTimer, which update shared state under m_sockLock and wake those
 * callers. Each outgoing packet is an optional relay header, then an optional 16-byte RTP-style
 * header, then a 16-byte RUDP header with send position, ack position, uid and a word that packs
 * window, padding and packet type, then the payload. The expected order is Create, optionally
 * Bind(port), SetHeader or SetPunchAddr, then Connect or Allow.
 */
package com.gartero.dUtil.rudp;

import com.gartero.dUtil.crypt.Blowfish;
import com.gartero.dUtil.network.SockTimer;
import com.gartero.dUtil.network.SockTimerNotifier;
import com.gartero.dUtil.network.UdpSockTimer;
import com.gartero.dUtil.network.Util;
import com.gartero.dUtil.os.Condition;
import com.gartero.dUtil.os.Lock;
import com.gartero.dUtil.utils.Dlog;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.nio.channels.DatagramChannel;

public class RudpSocket extends SockTimerNotifier {

	public static final int RUDP_DATA = 0x0;
	public static final int RUDP_CONNECT = 0x1;
	public static final int RUDP_ACCEPT = 0x2;
	public static final int RUDP_CLOSE = 0x3;
	public static final int RUDP_PUNCH = 0x4;

	public static final int RS_CLOSED = 0x0;
	public static final int RS_CREATED = 0x1;
	public static final int RS_CONNECTING = 0x2;
	public static final int RS_ACCEPTING = 0x3;
	public static final int RS_CONNECTED = 0x4;

	public static final int TIMEOUT_BACKOFF = 2;
	public static final int TIMEOUT_VAR_FACTOR = 3;
	public static final int RTT_CHANGE_FACTOR = 8;
	public static final int RTTVAR_CHANGE_FACTOR = 4;
	public static final int CONGESTION_BACKOFF = 2;
	public static final int WINDOW_INCREASE_FACTOR = 8;

	public static final int CONNECT_TIMEOUT = 500000;
	public static final int PUNCH_TIMEOUT = 10000000;
	public static final int INITIAL_PUNCH_TIMEOUT = 100000;
	public static final int STARTING_SEND_TIMEOUT = 100000;
	public static final int MAX_CONNECT_RETRIES = 20;
	public static final int MAX_SEND_RETRIES = 5;
	public static final int ACK_DELAY = 25000;

	public static final int RUDP_MIN_TIMEOUT = 40000;
	public static final int RUDP_MAX_TIMEOUT = 16000000;
	public static final int RUDP_ETH_MAX_SIZE = 1440;

	public static int RUDP_HEADER_SIZE = 16;
	public static int RTP_HEADER_SIZE = 16;
	public static int MAX_PACKET_SIZE = 1400;

	/**
	 * Shared by all sockets and set once by the first constructor, so packet timestamps are
	 * offsets from that instant.
	 */
	private static long g_startUsec = -1L;

	private int m_status;
	private int m_rtt;
	private int m_rttVar;

	private int m_connectTimer;
	private int m_ackWaitTimer;
	boolean m_gracefulClose;

	private boolean m_rtpReqd;
	private DatagramChannel m_sock;
	private String m_addr;
	private int m_port;

	private boolean m_punchDiffAddr;
	InetSocketAddress m_punchAddr;

	private boolean m_readWaiting;
	private boolean m_writeWaiting;
	private boolean m_flushWaiting;
	private boolean m_connectWaiting;

	private Condition m_readAvailable = new Condition();
	private Condition m_writeAvailable = new Condition();
	private Condition m_connectDone = new Condition();
	private Condition m_flushDone = new Condition();

	private UdpSockTimer m_sockTimer;
	private RudpNotifier m_notifier;
	private Object m_notifierData;

	private RudpBuffer m_sendBuf;
	private RudpBuffer m_recvBuf;

	private int m_bufSize;

	private RelayHdrSupport m_header = new RelayHdrSupport();

	private int m_uid;
	private int m_remoteUid;
	InetSocketAddress m_remote;

	private Lock m_sockLock = new Lock();

	private Blowfish m_crypt;

	private boolean m_inCongestion;
	/**
	 * Counts segments, not bytes: it grows by one per acknowledging packet and is halved on a
	 * timeout, and it limits how many unacked segments may be in flight.
	 */
	private int m_congestionWindow;
	/**
	 * Absolute stream position (ack position plus advertised window) up to which the peer can take
	 * data; the usable space is this minus the send position.
	 */
	private int m_remoteWindow;
	private int m_connectsSent;
	private boolean m_blocking;

	/**
	 * Sequence number written into the RTP-style header; it is incremented for every packet built,
	 * including control packets.
	 */
	private int m_seqNo;
	private int m_punchTimer;

	private byte m_pktType;

	/**
	 * An empty key leaves m_crypt null. A null notifierData makes StatusChange callbacks receive
	 * this socket. The starting RTT of 100 is in the same unit as the timer delays.
	 */
	public RudpSocket(int uid, int remoteUid, String key, RudpNotifier notifier, Object notifierData, String localAddr, int bufferSize) {

		m_notifier = notifier;
		m_notifierData = notifierData;

		if (m_notifierData == null)
			m_notifierData = this;

		m_uid = uid;
		m_remoteUid = remoteUid;
		m_seqNo = 0;

		if (key.length() != 0)
			m_crypt = new Blowfish(key);
		else
			m_crypt = null;

		m_rtt = 100;
		m_rttVar = 0;

		m_sock = null;
		m_addr = localAddr;
		m_port = 0;

		m_sendBuf = new RudpBuffer(bufferSize);
		m_recvBuf = new RudpBuffer(bufferSize);

		m_bufSize = bufferSize;

		m_congestionWindow = 1;
		m_inCongestion = false;

		m_ackWaitTimer = -1;
		m_connectTimer = -1;

		m_readWaiting = false;
		m_writeWaiting = false;
		m_flushWaiting = false;
		m_connectWaiting = false;
		m_blocking = true;

		m_sockTimer = null;

		m_status = RS_CLOSED;

		m_header.Valid = false;
		m_punchDiffAddr = false;
		m_rtpReqd = true;
		m_gracefulClose = false;

		if (g_startUsec == -1) {
			g_startUsec = SockTimer.GetTimeNow();
		}
	}

	/**
	 * len must not exceed the capacity of m_header.Header. Once Valid is set, CheckSender stops
	 * matching the source address and checks only the uid.
	 */
	public void SetHeader(byte[] header, int len) {
		System.arraycopy(header, 0, m_header.Header, 0, len);
		m_header.Len = len;
		m_header.Valid = true;
	}

	/**
	 * Calling this again after success returns true without opening another channel. On failure
	 * the status stays RS_CLOSED.
	 */
	public boolean Create() {
		if (m_sockTimer != null) {
			return true;
		} else {
			try {
				m_sock = DatagramChannel.open();
			} catch (Exception e) {
				m_status = RS_CLOSED;
				Dlog.log("Error creating socket: " + e.getMessage());
				return false;
			}

			m_sockTimer = new UdpSockTimer(this, m_sock);
			m_status = RS_CREATED;
			return true;
		}
	}

	/**
	 * Returns false when the socket was already closed, though it may still stop the timer.
	 * stopTimer is false on paths that run inside timer callbacks (HandleFailure, HandleTimer,
	 * HandleMessage).
	 */
	public boolean Close(boolean stopTimer) {
		m_sockLock.Acquire();

		if (m_status == RS_CLOSED) {
			m_sockLock.Release();
			if (stopTimer && m_sockTimer != null)
				m_sockTimer.Stop(); // still running after a close from the remote side or a failure
			return false;
		}

		Dlog.log("RudpSocket: Close: Sending Close to the remote side.");
		// A close notice is sent only on an established connection. It goes out once and is not
		// retransmitted.
		if (m_status == RS_CONNECTED) {
			SendSpecial(RUDP_CLOSE, true);
		}

		Dlog.log("RudpSocket: Close: Closing the socket.");
		try {
			m_sock.close();
		} catch (IOException e) {
		}

		// The lock is dropped while stopping the timer because the timer's callbacks acquire the
		// same lock, then it is taken back for the status update.
		if (stopTimer) {
			m_gracefulClose = true;
			m_sockLock.Release();

			if (m_sockTimer != null) {
				m_sockTimer.Stop();
			}

			m_sockLock.Acquire();
		}

		m_status = RS_CLOSED;
		if (m_notifier != null) {
			m_notifier.StatusChange(m_notifierData, RS_CLOSED);
		}

		// Every blocked caller is woken; each one rechecks m_status and returns failure because it
		// is no longer RS_CONNECTED.
		if (m_readWaiting) {
			m_readWaiting = false;
			m_readAvailable.Signal();
		}
		if (m_writeWaiting) {
			m_writeWaiting = false;
			m_writeAvailable.Signal();
		}
		if (m_flushWaiting) {
			m_flushWaiting = false;
			m_flushDone.Signal();
		}
		if (m_connectWaiting) {
			m_connectWaiting = false;
			m_connectDone.Signal();
		}

		m_sockLock.Release();
		return true;
	}

	/**
	 * Uses the port recorded by Bind(int), or 0 when none was given. It also sizes the OS receive
	 * buffer to match the RUDP buffer.
	 */
	public boolean Bind() {
		if (m_sockTimer.Bind(m_addr, m_port) == false) {
			return false;
		}

		try {
			m_sock.socket().setReceiveBufferSize(m_bufSize);
		} catch (SocketException e) {
			return false;
		}

		return true;
	}

	/**
	 * Only records the port; the real bind happens in Bind() during Connect or Allow.
	 */
	public boolean Bind(int port) {
		m_port = port;
		return true;
	}

	/**
	 * m_punchDiffAddr is set even when resolution fails, so later punch packets go to this address
	 * either way. The return value only reports whether it resolved.
	 */
	public boolean SetPunchAddr(String punchAddr, int punchPort) {
		boolean resolved;
		m_punchDiffAddr = false;
		m_punchAddr = new InetSocketAddress(punchAddr, punchPort);
		m_punchDiffAddr = true;
		if (m_punchAddr.isUnresolved()) {
			resolved = false;
		} else {
			resolved = true;
		}
		return resolved;
	}

	/**
	 * Requires RS_CREATED. It starts a 500-unit connect retry timer and a 100-unit punch timer
	 * (INITIAL_PUNCH_TIMEOUT / 1000). In blocking mode it waits until HandleMessage gets an accept
	 * or Close gives up after MAX_CONNECT_RETRIES.
	 */
	public boolean Connect(String address, int port) {
		if (m_status != RS_CREATED) {
			return false;
		}
		m_remote = new InetSocketAddress(address, port);
		if (m_remote.isUnresolved()) {
			return false;
		}

		m_sockTimer.Start(address, port);
		Bind();

		m_sockLock.Acquire();

		// Registered before the first connect is sent, so HandleTimer can resend it if no accept
		// arrives.
		m_connectTimer = m_sockTimer.RegisterTimer(500, false);
		m_connectsSent = 1;
		Dlog.log("RudpSocket: Connect: Sending RUDP_CONNECT");
		if (!SendSpecial(RUDP_CONNECT, true)) {
			m_sockLock.Release();
			return false;
		}

		m_punchTimer = m_sockTimer.RegisterTimer(100, false);
		m_status = RS_CONNECTING;

		if (m_notifier != null) {
			m_notifier.StatusChange(m_notifierData, RS_CONNECTING);
		}

		if (m_blocking) {
			m_connectDone.Reset();
			m_connectWaiting = true;

			m_sockLock.Release();

			m_connectDone.Wait(Condition.INFINITE);

			return m_status == RS_CONNECTED;
		} else {
			m_sockLock.Release();
			return true;
		}
	}

	/**
	 * Passive side of the handshake: it punches toward the peer, enters RS_ACCEPTING and waits for
	 * RUDP_CONNECT. Unlike Connect, it has no retry limit, so in blocking mode only a connect or a
	 * Close ends the wait.
	 */
	public boolean Allow(String clientIP, int clientPort) {
		if (m_status != RS_CREATED) {
			return false;
		}

		m_remote = new InetSocketAddress(clientIP, clientPort);

		if (m_remote.isUnresolved()) {
			return false;
		}

		m_sockTimer.Start(clientIP, clientPort);
		Bind();

		m_sockLock.Acquire();

		SendSpecial(RUDP_PUNCH, true);
		m_punchTimer = m_sockTimer.RegisterTimer(100, false);

		m_status = RS_ACCEPTING;

		if (m_notifier != null) {
			m_notifier.StatusChange(m_notifierData, RS_ACCEPTING);
		}

		if (m_blocking) {
			m_connectDone.Reset();
			m_connectWaiting = true;

			m_sockLock.Release();

			m_connectDone.Wait(Condition.INFINITE);

			return m_status == RS_CONNECTED;
		} else {
			m_sockLock.Release();
			return true;
		}
	}

	/**
	 * Builds a header-only control packet; the send position field is 0. With RUDP_HEADER_SIZE 16,
	 * 16 % 8 is 0, so pad is 0. Example: window 4096 and RUDP_CLOSE (3) give windowSpecial 4096<<8
	 * | 3 = 1048579, and with the 16-byte RTP header len = 16 + 16 + 0 = 32.
	 */
	public boolean SendSpecial(int special, boolean ackCheck) {
		int pad = 0;
		long usec = SockTimer.GetTimeNow();
		int msec = (int) (usec - g_startUsec);

		byte[] packet;

		packet = new byte[RUDP_ETH_MAX_SIZE];

		int encryptOffset = SetupRawHeader(packet, msec);

		int index = encryptOffset;

		index = Util.packInt(index, packet, 0);
		// Every packet reports how far we have received and how much room is left, so control
		// packets also act as acknowledgements.
		int ackByte = m_recvBuf.SetAckPosn();
		index = Util.packInt(index, packet, ackByte);
		index = Util.packInt(index, packet, m_uid);
		int window = m_recvBuf.GetRemainingSpace();
		if ((RUDP_HEADER_SIZE % 8) != 0)
			pad = 8 - (RUDP_HEADER_SIZE % 8);
		int windowSpecial = (window << 8) | (pad << 4) | special;
		Util.packInt(index, packet, windowSpecial);

		int len = RUDP_HEADER_SIZE + encryptOffset + pad;

		Dlog.log("RudpSocket: SendSpecial: Sending special pkt " + special + " of length " + len + " to " + m_remote.getAddress().getHostAddress() + ":" + m_remote.getPort() + " at time " + msec + ". Acknowledges " + ackByte);

		if (special == RUDP_PUNCH && m_punchDiffAddr == true) {
			if (!m_sockTimer.Send(m_punchAddr, packet, len)) {
				return false;
			}
		} else {
			if (!m_sockTimer.Send(m_remote, packet, len)) {
				return false;
			}
		}

		// Clears a pending delayed-ack timer because this packet already carried the ack. The
		// ack-timer path passes ackCheck false and clears the id itself afterwards.
		if (m_ackWaitTimer != -1 && ackCheck == true) {
			m_sockTimer.UnregisterTimer(m_ackWaitTimer);
			m_ackWaitTimer = -1;
		}

		return true;
	}

	@Override
	public void HandleFailure() {

		Dlog.log("Received an underlying network error. Closing and returning.");
		Close(false);
	}

	/**
	 * Precondition: the caller holds m_sockLock. The lock is released while waiting so the timer
	 * thread can deliver data, and it is held again on return.
	 */
	public void ReadWait() {
		m_readAvailable.Reset();
		m_readWaiting = true;
		m_sockLock.Release();
		m_readAvailable.Wait(Condition.INFINITE);
		m_sockLock.Acquire();
	}

	/**
	 * Same lock contract as ReadWait; it is woken by an ack that frees send space, or by Close.
	 */
	public void WriteWait() {
		m_writeAvailable.Reset();
		m_writeWaiting = true;
		m_sockLock.Release();
		m_writeAvailable.Wait(Condition.INFINITE);
		m_sockLock.Acquire();
	}

	/**
	 * Waits until every written byte is acknowledged, or the socket closes. Returns true only if
	 * the connection is still up afterwards.
	 */
	public boolean Flush() {
		m_sockLock.Acquire();
		if (m_sendBuf.Empty()) {
			m_sockLock.Release();
		} else {
			m_flushDone.Reset();
			m_flushWaiting = true;
			m_sockLock.Release();
			m_flushDone.Wait(Condition.INFINITE);
		}
		return m_status == RS_CONNECTED;
	}

	/**
	 * Without a relay header, the host must match the connected peer, and a differing port is
	 * adopted and pushed to the timer as the new destination. With a relay header only the uid is
	 * compared.
	 */
	public boolean CheckSender(InetSocketAddress remote, RudpHeader pkt) {

		if (m_header.Valid) {
			if (pkt.uid != m_remoteUid) {
				return false;
			}
		} else {
			if (!remote.getAddress().getHostAddress().equals(m_remote.getAddress().getHostAddress()) || (pkt.uid != m_remoteUid)) {
				return false;
			}

			if (remote.getPort() != m_remote.getPort()) {
				m_remote = new InetSocketAddress(m_remote.getAddress(), remote.getPort());
			}
			m_sockTimer.ResetRemoteAddr(m_remote);
		}

		return true;
	}

	/**
	 * Retransmit delay is RTT plus three times its variance, clamped to 40 to 16000 units.
	 * Example: m_rtt 100 and m_rttVar 10 give 130; m_rtt 20 and m_rttVar 0 give 40.
	 */
	public int GetTimeout() {
		int timeout = m_rtt + m_rttVar * TIMEOUT_VAR_FACTOR;
		if (timeout > RUDP_MAX_TIMEOUT / 1000) {
			timeout = RUDP_MAX_TIMEOUT / 1000;
		} else if (timeout < RUDP_MIN_TIMEOUT / 1000) {
			timeout = RUDP_MIN_TIMEOUT / 1000;
		}
		return timeout;
	}

	/**
	 * Smoothed estimate: RTT moves 1/8 of the way and variance 1/4 of the way toward each sample.
	 * Example: m_rtt 100, sample 180, m_rttVar 0 gives diff 80, m_rtt 110 and m_rttVar (80 - 0) /
	 * 4 = 20. HandleMessage calls it only for segments sent once, so a retransmitted segment never
	 * yields an ambiguous sample.
	 */
	public void RecomputeRTT(RudpSegment segment) {
		long currUsec = SockTimer.GetTimeNow();

		long currRtt = currUsec - segment.sentUsec;
		long rttDiff = currRtt - m_rtt;

		m_rtt += (int) (rttDiff / RTT_CHANGE_FACTOR);
		if (rttDiff < 0)
			rttDiff = -rttDiff;

		long change = (int) (rttDiff - m_rttVar) / RTTVAR_CHANGE_FACTOR;
		m_rttVar += (int) change;

		Dlog.log("RudpSocket: RecomputeRTT: Curr RTT Var: " + (rttDiff) + " New RTT: " + m_rtt + ", New RTT Var:" + m_rttVar);

	}

	/**
	 * Returns the number of bytes buffered, which may be fewer than bufflen. It returns 0 for an
	 * empty write and -1 when not connected or when sending fails. It blocks while the send buffer
	 * is full.
	 */
	public long Send(byte[] buff, int bufflen) {

		if (m_status != RS_CONNECTED) {
			return -1;
		}

		if (bufflen == 0) {
			return 0;
		}

		m_sockLock.Acquire();

		int ret = m_sendBuf.Write(buff, bufflen);

		while (ret == 0) {
			WriteWait();
			if (m_status != RS_CONNECTED) {
				m_sockLock.Release();
				return -1;
			}

			ret = m_sendBuf.Write(buff, bufflen);
		}

		// If older unsent bytes were already queued, sending is left to HandleMessage, which
		// transmits as acks open the windows; only a write that is the whole backlog starts
		// transmission here.
		if (m_sendBuf.GetBytesToSend() != ret) {
			m_sockLock.Release();
			return ret;
		}

		int remoteWindow = m_remoteWindow - m_sendBuf.GetSendPosn();
		int unackedsegments = m_sendBuf.GetUnackedSegments();

		Dlog.log("RudpSocket: Congestionwindow: " + m_congestionWindow + " and unackedSegments: " + unackedsegments + " and bytes to send " + ret);

		// Example: ret 3000, remote window 5000, congestion window 3 and no unacked segments send
		// segments of 1400, 1400 and 200 bytes.
		int maxSendBytes = (ret < remoteWindow) ? ret : remoteWindow;

		while (m_congestionWindow > unackedsegments && maxSendBytes > 0) {
			int size = (MAX_PACKET_SIZE < maxSendBytes) ? MAX_PACKET_SIZE : maxSendBytes;
			RudpSegment segment = m_sendBuf.GetNewData(size);

			if (segment == null) {
				break;
			}

			if (!SendSegment(segment, GetTimeout())) {
				m_sockLock.Release();
				return -1;
			}
			unackedsegments++;
			maxSendBytes -= size;
		}
		m_sockLock.Release();
		return ret;
	}

	/**
	 * Returns the offset where the RUDP header starts: the relay header length plus 16 if the
	 * RTP-style header is on. The first 16 bits hold version 2 in the top two bits (0x8000) plus
	 * the low 7 bits of m_pktType. Both the ssrc and csrc words carry m_uid.
	 */
	public int SetupRawHeader(byte[] packet, int msec) {
		int len = 0;

		if (m_header.Valid) {
			len += m_header.Len;
			System.arraycopy(m_header.Header, 0, packet, 0, len);
		}

		if (m_rtpReqd) {
			int index = len;

			len += RTP_HEADER_SIZE;

			int version = 2;
			int padding = 0;
			int extension = 0;
			int csrcCount = 0;
			int marker = 0;
			int pBit = (padding & 0x1) << 13;
			int xBit = (extension & 0x1) << 12;
			int cc = (csrcCount & 0xf) << 8;
			int m = (marker & 0x1) << 7;

			int rtpFlags = ((version & 0x3) << 14) + pBit + xBit + cc + m + (m_pktType & 0x7F);

			index = Util.packShort(index, packet, rtpFlags);
			index = Util.packShort(index, packet, m_seqNo);
			m_seqNo = m_seqNo + 1;
			index = Util.packInt(index, packet, msec);
			index = Util.packInt(index, packet, m_uid);
			Util.packInt(index, packet, m_uid);
		}
		return len;
	}

	/**
	 * Blocks until at least one byte is available and returns up to bufflen bytes, or -1 once the
	 * connection is not up.
	 */
	public long Read(byte[] buff, int bufflen) {
		if (m_status != RS_CONNECTED) {
			return -1;
		}

		m_sockLock.Acquire();

		int ret = m_recvBuf.Read(buff, bufflen);

		while (ret == 0) {
			ReadWait();

			if (m_status != RS_CONNECTED) {
				m_sockLock.Release();
				return -1;
			}

			ret = m_recvBuf.Read(buff, bufflen);
		}

		// Reading frees receive space, so a delayed ack (25 units, ACK_DELAY / 1000) is scheduled
		// to advertise the larger window unless one is already pending.
		if (m_ackWaitTimer == -1) {
			Dlog.log("RudpSocket: Read: Registering an ack wait timer for 25 usecs");
			m_ackWaitTimer = m_sockTimer.RegisterTimer(25, false);
		}

		m_sockLock.Release();
		return ret;
	}

	/**
	 * Loops over Read until exactly bufflen bytes are copied into buff. It returns false on
	 * closure or on any exception, including a buff shorter than bufflen.
	 */
	public boolean ReadExact(byte[] buff, int bufflen) {
		int read;
		try {
			if (buff.length < bufflen) {
				System.out.println("*****Passed-in buffer not sufficient for reading*****");
			}
			if (m_status != RS_CONNECTED) {
				return false;
			}
			read = 0;
	
			byte[] tempbuf = new byte[bufflen];
	
			while (read != bufflen) {
	
				int cur = (int) Read(tempbuf, bufflen - read);
	
				if (cur == -1) {
					return false;
				}
	
				System.arraycopy(tempbuf, 0, buff, read, cur);
				read += cur;
			}
		} catch (Exception e) {
			Dlog.log("DtsClient: RUDP  Exception - "+e);
			Dlog.error("RudpSocket", e);
			return false;
		}

		return true;
	}

	public int GetAvailableBytes() {
		m_sockLock.Acquire();
		int availablebytes = m_recvBuf.GetAvailableBytes();
		m_sockLock.Release();
		return availablebytes;
	}

	public int GetUnackedBytes() {
		m_sockLock.Acquire();
		int unackedbytes = m_sendBuf.GetUnackedBytes();
		m_sockLock.Release();
		return unackedbytes;
	}

	public int GetUnsentBytes() {
		m_sockLock.Acquire();
		int unsentbytes = m_sendBuf.GetBytesToSend();
		m_sockLock.Release();
		return unsentbytes;
	}

	/**
	 * Dispatches by timer id: delayed ack, connect retry, punch keepalive, or otherwise a data
	 * segment's retransmit timer looked up in the send buffer. Each branch releases the lock
	 * itself.
	 */
	@Override
	public void HandleTimer(int tid) {
		m_sockLock.Acquire();
		if (tid == m_ackWaitTimer) {
			Dlog.log("RudpSocket: HandleTimer: Ack wait timer expired. Sending an empty data segment.\n");
			if (m_status != RS_CONNECTED) {
				m_sockLock.Release();
				return;
			}
			SendSpecial(RUDP_DATA, false);
			m_ackWaitTimer = -1;
			m_sockLock.Release();
		} else if (tid == m_connectTimer) {
			long usec = SockTimer.GetTimeNow();
			Dlog.log("RudpSocket: HandleTimer: Connect timer expired at: " + usec);
			if (m_status != RS_CONNECTING) {
				m_sockLock.Release();
				return;
			}

			/* retransmit connect */
			if (m_connectsSent >= MAX_CONNECT_RETRIES) {
				Dlog.log("RudpSocket: HandleTimer: Too many retries for the connect, to close the socket.\n");
				Close(false);
			} else {
				m_connectTimer = m_sockTimer.RegisterTimer(CONNECT_TIMEOUT / 1000, false);
				m_connectsSent++;
				SendSpecial(RUDP_CONNECT, true);
			}
			m_sockLock.Release();
		} else if (tid == m_punchTimer) {
			Dlog.log("RudpSocket: HandleTimer: Punch timer expired.\n");
			// The punch timer re-arms itself every 10000 units (PUNCH_TIMEOUT / 1000) for as long
			// as the timer runs, whatever the connection state.
			m_punchTimer = m_sockTimer.RegisterTimer(PUNCH_TIMEOUT / 1000, false);
			SendSpecial(RUDP_PUNCH, false);
			m_sockLock.Release();
		} else {
			if (m_status != RS_CONNECTED) {
				m_sockLock.Release();
				return;
			}
			RudpSegment segment = m_sendBuf.GetSegment(tid);

			if (segment == null) {
				m_sockLock.Release();
				return;
			}

			Dlog.log("RudpSocket: HandleTimer: Timer expired for data at " + m_sendBuf.GetPosn(segment.start) + " of size " + segment.size);

			if (!m_inCongestion) {
				m_inCongestion = true;
			}

			// Backoff runs once per loss round. If the previous segment has already been retried
			// one more time than this one, it was already backed off in this round. Otherwise RTT
			// doubles, capped at 16000, and the window halves rounding up: 5 becomes 3 and 1 stays
			// 1.
			RudpSegment prev = m_sendBuf.GetSegmentAt(m_sendBuf.GetPosn(segment.start) - 1);
			if (prev == null || prev.noOfTries != (segment.noOfTries + 1)) {
				/* adjust rtt and window */
				m_rtt *= TIMEOUT_BACKOFF;
				m_congestionWindow = (m_congestionWindow + 1) / 2;

				if (m_rtt > RUDP_MAX_TIMEOUT / 1000) {
					m_rtt = RUDP_MAX_TIMEOUT / 1000;
				}
			}

			Dlog.log("Remote Window Posn: " + m_remoteWindow + "Remote Window: " + (m_remoteWindow - m_sendBuf.GetSendPosn()) + ". Congestion Window: " + m_congestionWindow + ". Ack Pending: " + m_sendBuf.GetUnackedBytes() + " RTT: " + m_rtt + ". RTT Var: " + m_rttVar);

			// Gives up only when both the retry count has reached 5 and the backed-off RTT sits at
			// the maximum; until then the segment is resent with a new timer.
			if (segment.noOfTries >= MAX_SEND_RETRIES && m_rtt >= RUDP_MAX_TIMEOUT / 1000) {
				Dlog.log("Too many retries for the segment.");
				Close(false);
			} else {
				SendSegment(segment, GetTimeout());
			}
			m_sockLock.Release();
		}
	}

	/**
	 * A timeout of -1 sends without arming a retransmit timer. Padding rounds the RUDP header plus
	 * payload up to a multiple of 8. Example: 100 payload bytes give 116, pad 4, so len = 16 + 16
	 * + 100 + 4 = 136. A zero-size segment keeps send position 0 and no padding.
	 */
	public boolean SendSegment(RudpSegment segment, int timeout) {
		int sendByteIndex;
		int windowSpecial;
		int len;
		int pad = 0;
		int sendByte = 0;

		if (timeout != -1) {
			segment.timerId = m_sockTimer.RegisterTimer(timeout, false);
		}

		byte[] packet = new byte[RUDP_ETH_MAX_SIZE + m_header.Len];
		long usec = SockTimer.GetTimeNow();
		int msec = (int) (usec - g_startUsec);

		int encryptOffset = SetupRawHeader(packet, msec);

		int index = encryptOffset;

		sendByteIndex = index;
		index = Util.packInt(index, packet, 0);
		int ackByte = m_recvBuf.SetAckPosn();
		index = Util.packInt(index, packet, ackByte);
		index = Util.packInt(index, packet, m_uid);
		int window = m_recvBuf.GetRemainingSpace();

		len = RUDP_HEADER_SIZE + encryptOffset;

		if (segment.size != 0) {
			sendByte = m_sendBuf.GetPosn(segment.start);
			Util.packInt(sendByteIndex, packet, sendByte);
			byte[] tempbuff = new byte[segment.size];
			m_sendBuf.CopyData(tempbuff, segment.start, segment.size);
			System.arraycopy(tempbuff, 0, packet, RUDP_HEADER_SIZE + encryptOffset, segment.size);
			len = RUDP_HEADER_SIZE + encryptOffset + segment.size;
			if (((len - encryptOffset) % 8) != 0)
				pad = 8 - ((len - encryptOffset) % 8);
			len = len + pad;
		}
		windowSpecial = (window << 8) | (pad << 4);
		Util.packInt(index, packet, windowSpecial);

		Dlog.log(new StringBuilder("RudpSocket: SendSegment: Sending data at ").append(sendByte).append(" ").append(segment.size).append("of ").append(msec).append(" bytes to ").append(m_remote.getAddress().getHostAddress()).append(":").append(m_remote.getPort()).append(". Retry ").append(segment.noOfTries).append("Acknowledges ").append(ackByte).toString());

		if (!m_sockTimer.Send(m_remote, packet, len)) {
			return false;
		}

		// Try count and send time are updated only after a successful send; RecomputeRTT and the
		// backoff rule in HandleTimer depend on them.
		segment.noOfTries++;
		segment.sentUsec = usec;

		// Any data packet carries the current ack, so a pending delayed ack is no longer needed.
		if (m_ackWaitTimer != -1) {
			m_sockTimer.UnregisterTimer(m_ackWaitTimer);
			m_ackWaitTimer = -1;
		}

		return true;
	}

	/**
	 * Returns true when a packet is dropped by validation and false after it is processed. With
	 * the RTP-style header on, the RTP fields occupy bytes 0 to 15 and the RUDP header bytes 16 to
	 * 31. The total length must be at least 32 and a multiple of 8.
	 */
	@Override
	public boolean HandleMessage(byte[] packet, int len, InetSocketAddress source) {
		m_sockLock.Acquire();
		int special;
		boolean ackReqd;
		RtpHeader rtpHdr = new RtpHeader();
		RudpHeader rudpHdr = new RudpHeader();
		int rudpHdrIndex = 0;

		if ((len < RUDP_HEADER_SIZE + (m_rtpReqd ? RTP_HEADER_SIZE : 0)) || (len % 8) != 0) {
			Dlog.log(new StringBuilder("RudpSocket: HandleMessage: Received invalid packet of size ").append(len).append(" bytes.").toString());
			m_sockLock.Release();
			return true;
		}

		if (m_rtpReqd) {
			rtpHdr.rtpFlags = Util.readShort(0, packet);
			rtpHdr.seqNumber = Util.readShort(2, packet);
			rtpHdr.timestamp = Util.readInt(4, packet);
			rtpHdr.ssrc = Util.readInt(8, packet);
			rtpHdr.csrc = Util.readInt(12, packet);
			len -= RTP_HEADER_SIZE;
			rudpHdrIndex += RTP_HEADER_SIZE;
			rudpHdr.sendByte = Util.readInt(16, packet);
			rudpHdr.ackByte = Util.readInt(20, packet);
			rudpHdr.uid = Util.readInt(24, packet);
			rudpHdr.windowSpecial = Util.readInt(28, packet);
		} else {
			rudpHdr.sendByte = Util.readInt(0, packet);
			rudpHdr.ackByte = Util.readInt(4, packet);
			rudpHdr.uid = Util.readInt(8, packet);
			rudpHdr.windowSpecial = Util.readInt(12, packet);
		}

		if (!CheckSender(source, rudpHdr)) {
			Dlog.log("RudpSocket: HandleMessage: Invalid Sender " + source.getAddress().getHostAddress() + "with UID " + rudpHdr.uid);
			m_sockLock.Release();
			return true;
		}

		ackReqd = false;
		// Decodes the word packed by SendSpecial and SendSegment: the window is above bit 8, the
		// pad is in bits 4 to 7 and the packet type is in bits 0 to 3.
		int window = rudpHdr.windowSpecial >> 8;
		int pad = (rudpHdr.windowSpecial >> 4) & 0xf;
		special = rudpHdr.windowSpecial & 0xf;
		if (pad >= 8 || len - pad < RUDP_HEADER_SIZE) {
			Dlog.log(new StringBuilder("RudpSocket: HandleMessage: Received packet with invalid padding ").append(pad).append(" for length ").append(len).toString());
			m_sockLock.Release();
			return true;
		}
		len -= pad;
		Dlog.log(new StringBuilder("RudpSocket: HandleMessage: Received packet of type ").append(special).append(" of length").append(len).append(" bytes from ").append(source.getAddress().getHostAddress()).append(":").append(source.getPort()).toString());

		switch (special) {
			case RUDP_DATA:
				if (m_status != RS_CONNECTED) {
					m_sockLock.Release();
					return true;
				}

				int ackPosn = m_sendBuf.GetAckPosn();
				int ackBytes = rudpHdr.ackByte - ackPosn;
				// Rejects acks for bytes never sent. Example: ack position 1000 and send position
				// 800 would acknowledge unsent data.
				if (ackBytes > 0 && rudpHdr.ackByte > m_sendBuf.GetSendPosn()) {
					Dlog.log("RudpSocket: HandleMessage: Ack posn " + rudpHdr.ackByte + " beyond send posn " + m_sendBuf.GetSendPosn());
					m_sockLock.Release();
					return true;
				}
				Dlog.log(new StringBuilder("RudpSocket: HandleMessage: Data packet with ack posn ").append(rudpHdr.ackByte).append(" sendByte: ").append(rudpHdr.sendByte).append(" and window ").append(window).append(". Acknowledges ").append(ackBytes).append(" bytes").toString());

				m_remoteWindow = rudpHdr.ackByte + window;

				if (ackBytes > 0) {
					m_inCongestion = false;
					m_congestionWindow++;

					// Walks the acknowledged segments in order, cancelling their retransmit
					// timers. If any position lacks a segment the whole packet is dropped before
					// the buffer start moves.
					while (ackPosn < rudpHdr.ackByte) {
						/* record rtt */
						RudpSegment ackseg = m_sendBuf.GetSegmentAt(ackPosn);
						if (ackseg == null || ackseg.size <= 0) {
							Dlog.log("RudpSocket: HandleMessage: No segment at ack posn " + ackPosn);
							m_sockLock.Release();
							return true;
						}
						if (ackseg.noOfTries == 1) {
							Dlog.log("RudpSocket: HandleMessage: Recomputing RTT for segment at " + ackseg.start + " of size " + ackseg.size + " sent at " + (ackseg.sentUsec - g_startUsec));
							RecomputeRTT(ackseg);
						}

						if (ackseg.timerId != -1) {
							m_sockTimer.UnregisterTimer(ackseg.timerId);
						}

						ackPosn += ackseg.size;
					}

					m_sendBuf.MoveStartPosn(rudpHdr.ackByte);
					Dlog.log("RudpSocket: HandleMessage: Timer count: " + m_sockTimer.GetTimerCount());

					if (m_writeWaiting) {
						m_writeWaiting = false;
						m_writeAvailable.Signal();
					}

					if (m_flushWaiting && m_sendBuf.Empty()) {
						m_flushWaiting = false;
						m_flushDone.Signal();
					}
				}

				Dlog.log("RudpSocket: HandleMessage: Remote Window Posn: " + m_remoteWindow + " Remote Window: " + (m_remoteWindow - m_sendBuf.GetSendPosn()) + ". Congestion Window: " + m_congestionWindow + ". Ack Pending: " + m_sendBuf.GetUnackedBytes() + ".RTT:" + m_rtt + ". RTT Var: " + m_rttVar);

				// Payload follows the RUDP header; PutNewData places it by the sender's stream
				// position. A reader is woken only when PutNewData returns non-null.
				if (len > RUDP_HEADER_SIZE) {
					ackReqd = true;

					byte[] temp = new byte[len - RUDP_HEADER_SIZE];

					System.arraycopy(packet, RUDP_HEADER_SIZE + rudpHdrIndex, temp, 0, len - RUDP_HEADER_SIZE);
					if (m_recvBuf.PutNewData(temp, rudpHdr.sendByte, len - RUDP_HEADER_SIZE) != null) {
						if (m_readWaiting) {
							m_readWaiting = false;
							m_readAvailable.Signal();
						}
					}
				}

				// Acks may have opened the windows, so queued bytes are sent here. Each data
				// segment also carries our ack, which clears ackReqd.
				if (m_sendBuf.GetBytesToSend() != 0) {
					int remoteWindow = m_remoteWindow - m_sendBuf.GetSendPosn();
					int unackedsegments = m_sendBuf.GetUnackedSegments();
					while (m_congestionWindow > unackedsegments && remoteWindow > 0) {

						int size = (RudpSocket.MAX_PACKET_SIZE < remoteWindow) ? RudpSocket.MAX_PACKET_SIZE : remoteWindow;
						Dlog.log(new StringBuilder("RudpSocket: Congestionwindow: ").append(m_congestionWindow).append(" and unackedSegments: ").append(unackedsegments).append(" bytes: ").append(size).toString());
						RudpSegment segment = m_sendBuf.GetNewData(size);

						if (segment == null) {
							break;
						}

						if (!SendSegment(segment, GetTimeout())) {
							m_sockLock.Release();
							return true;
						}
						ackReqd = false;
						unackedsegments++;
						remoteWindow -= size;
					}
				}

				// Data was received but nothing was sent back, so an ack is delayed by 25 units in
				// case outgoing data can carry it.
				if (ackReqd && m_ackWaitTimer == -1) {
					Dlog.log("RudpSocket: HandleMessage: Registering an ack wait timer for 25 usecs.");
					m_ackWaitTimer = m_sockTimer.RegisterTimer(ACK_DELAY / 1000, false);
				}
				break;
			case RUDP_CONNECT:
				// A connect is accepted while RS_ACCEPTING, or again while connected before the
				// receive start position has moved from 0. In that second case it is answered with
				// another accept.
				if ((m_status != RS_ACCEPTING) && ((m_status != RS_CONNECTED) || (m_recvBuf.GetStartPosn() != 0))) {
					m_sockLock.Release();
					return true;
				}
				/* 'accept' part of a new connection */
				Dlog.log("RudpSocket: HandleMessage: Received an incoming connect.");
				m_status = RS_CONNECTED;
				if (m_notifier != null) {
					m_notifier.StatusChange(m_notifierData, RS_CONNECTED);
				}

				if (m_connectWaiting) {
					m_connectWaiting = false;
					m_connectDone.Signal();
				}
				m_remoteWindow = window;
				SendSpecial(RUDP_ACCEPT, true);
				break;
			case RUDP_ACCEPT:
				if (m_status != RS_CONNECTING) {
					m_sockLock.Release();
					return true;
				}

				Dlog.log("RudpSocket: HandleMessage: Received an incoming accept.");
				m_status = RS_CONNECTED;
				if (m_notifier != null) {
					m_notifier.StatusChange(m_notifierData, RS_CONNECTED);
				}
				if (m_connectWaiting) {
					m_connectWaiting = false;
					m_connectDone.Signal();
				}

				m_remoteWindow = window;
				// The accept ends connect retries. The punch timer stays registered.
				m_sockTimer.UnregisterTimer(m_connectTimer);
				m_connectTimer = -1;
				break;
			case RUDP_CLOSE:
				Dlog.log("RudpSocket: HandleMessage: Received an incoming close.");
				m_gracefulClose = true;
				Close(false);
				break;
			case RUDP_PUNCH:
			default:
		}

		m_sockLock.Release();
		return false;
	}

	/**
	 * Repeats Send until all bufflen bytes are buffered, copying the unsent tail each round. It
	 * returns false as soon as Send reports -1.
	 */
	public boolean SendExact(byte[] buff, long bufflen) {
		if (m_status != RS_CONNECTED) {
			return false;
		}

		int sent = 0;

		while (sent != bufflen) {
			byte[] temp = new byte[(int) (bufflen - sent)];
			System.arraycopy(buff, sent, temp, 0, (int) (bufflen - sent));

			int cur = (int) Send(temp, (int) (bufflen - sent));

			if (cur == -1) {
				return false;
			}

			sent += cur;
		}

		return true;
	}

	/**
	 * True after a locally requested Close with stopTimer, or after the peer sent RUDP_CLOSE.
	 * Failures and retry exhaustion leave it false.
	 */
	public boolean GracefullyClosed() {
		return m_gracefulClose;
	}
}
