/*
 * Classifies the NAT or firewall in front of two UDP channels by exchanging STUN binding requests
 * with one server. CheckNAT polls both channels with a selector and sends numbered tests through
 * the public Send, which builds a request with a random 16-byte id whose first byte carries the
 * test number and encodes it into a byte buffer. Each reply is read, decoded by ParseMessage into
 * a StunMessage and routed back to its test by that first id byte. The results are kept in
 * instance fields and exposed by the accessors once CheckNAT returns. Static helpers convert
 * between dotted strings and ints that hold the first octet in the high byte.
 */
package com.gartero.dUtil.network;

import com.gartero.dUtil.utils.Dlog;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.channels.DatagramChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Random;
import java.util.Set;

public class Stun {
	
	/**
	 * Size of every buffer that is encoded into or received into.
	 */
	public static final int STUN_MAX_MESSAGE_SIZE = 2048;
	
	public static final int IPv4Family = 1;

	/**
	 * Attribute type codes, written as each attribute's first 16-bit word and matched in
	 * ParseMessage.
	 */
	private static final int MappedAddress = 0x0001;
	private static final int ResponseAddress = 0x0002;
	private static final int ChangeRequest = 0x0003;
	private static final int SourceAddress = 0x0004;
	private static final int ChangedAddress = 0x0005;
	private static final int MessageIntegrity = 0x0008;
	private static final int ErrorCode = 0x0009;
	private static final int UnknownAttribute = 0x000a;
	private static final int ReflectedFrom = 0x000b;
	private static final int XorMappedAddress =  0x0020;
	private static final int XorOnly = 0x0021;
	private static final int ServerName = 0x0022;
	private static final int SecondaryAddress =  0x0050;
	
	/**
	 * Capacity of the string and error-reason arrays; a parsed string must be shorter than this.
	 */
	public static final int STUN_MAX_STRING = 256;
	public static final int STUN_MAX_UNKNOWN_ATTRIBUTES = 8;
	
	private static final int BindRequestMsg = 0x0001;

	/**
	 * Shared by all instances and supplies the four random words of every transaction id.
	 */
	private static Random rand = new SecureRandom();
	
	/**
	 * Bits OR-ed into the change-request word: test 2 sets 0x4, test 3 sets 0x2.
	 */
	private static int ChangeIpFlag = 0x4;
	private static int ChangePortFlag = 0x2;
	
	/**
	 * Stays Nat.StunTypeUnknown until CheckNAT ends, when it holds the final classification or a
	 * failure.
	 */
	private int m_Type;
	public int Type() { return m_Type; }
	
	private String m_IP;
	public String IP() { return m_IP; }
	
	/**
	 * Mapped port from test 1, or -1 when test 1 never answered.
	 */
	private int m_Port;
	public int Port() { return m_Port; }
	
	/**
	 * Set only when a datagram whose first id byte is 11 is received.
	 */
	private boolean m_Hairpin;
	public boolean Hairpin() { return m_Hairpin; }
	
	/**
	 * True when the mapped port in test 1 equals the localport passed to CheckNAT.
	 */
	private boolean m_PreservePort;
	public boolean Preserves() { return m_PreservePort; }
	
	/**
	 * Target of tests 1, 2 and 3, and the starting target of test 10.
	 */
	private String m_StunIP;
	private int m_StunPort;
	
	/**
	 * Only stores the server and defaults; nothing is sent until CheckNAT runs.
	 */
	public Stun(String stunip, int stunport) {
		m_StunIP = stunip;
		m_StunPort = stunport;
		m_Hairpin = false;
		m_PreservePort = false;
		m_IP = "0.0.0.0";
		m_Port = -1;
		m_Type = Nat.StunTypeUnknown;
	}
	
	/**
	 * Writes the two bytes from Util.convertShort at index and returns the index just past them,
	 * so calls can be chained.
	 */
	private int encode16(byte[] buf, int data, int index) {
		byte[] temp = Util.convertShort(data);
		buf[index++] = temp[0];
		buf[index++] = temp[1];
		return index;
	}
	
	/**
	 * Same as encode16, but writes the four bytes from Util.convertInt.
	 */
	private int encode32(byte[] buf, int data, int index) {
		byte[] temp = Util.convertInt(data);
		buf[index++] = temp[0];
		buf[index++] = temp[1];
		buf[index++] = temp[2];
		buf[index++] = temp[3];
		return index;
	}
	private int encode(byte[] buf, byte[] data, int length, int index) {
		System.arraycopy(data, 0, buf, index, length);
		return index + length;
	}
	/**
	 * Writes 12 bytes: type, a length word of 8, pad, family, port and address; starting at index
	 * 20 it returns 32.
	 */
	private int encodeAtrAddress4(byte[] ptr, int type, StunAtrAddress4 atr, int index ) {
		int curr = index;
		curr = encode16(ptr, type, curr);
		curr = encode16(ptr, 8, curr);
		ptr[curr++] = atr.pad;
		ptr[curr++] = IPv4Family;
		curr = encode16(ptr, atr.ipv4.port, curr);
		curr = encode32(ptr, atr.ipv4.addr, curr);
		return curr;
	}
	/**
	 * Writes 8 bytes: type, a length word of 4, then the 32-bit flag word.
	 */
	private int encodeAtrChangeRequest(byte[] ptr, int atr, int index) {
		int curr = index;
		curr = encode16(ptr, ChangeRequest, curr);
		curr = encode16(ptr, 4, curr);
		curr = encode32(ptr, atr, curr);
		return curr;
	}
	/**
	 * Writes the type, a length word, the pad word, class and number bytes, then sizeReason bytes
	 * of reason.
	 */
	private int encodeAtrError(byte[] ptr, StunAtrError atr, int index) {
		int curr = index;
		curr = encode16(ptr, ErrorCode, curr);
		curr = encode16(ptr, atr.sizeReason+6, curr);
		curr = encode16(ptr, atr.pad, curr);
		ptr[curr++] = atr.errorClass;
		ptr[curr++] = atr.number;
		curr = encode(ptr, atr.reason, atr.sizeReason, curr);
		return curr;
	}
	/**
	 * Writes the type, a length word of numAttributes*2+2, then the first numAttributes entries of
	 * attrType as 16-bit words.
	 */
	private int encodeAtrUnknown(byte[] ptr, StunAtrUnknown atr, int index) {
		int curr = index;
		curr = encode16(ptr, UnknownAttribute, curr);
		curr = encode16(ptr, atr.numAttributes * 2 + 2, curr);
		for ( int i = 0; i < atr.numAttributes; i++ ) {
			curr = encode16(ptr, atr.attrType[i], curr);
		}
		return curr;
	}
	/**
	 * Writes only the 16-bit type code and no length or value.
	 */
	private int encodeXorOnly(byte[] ptr, int index) {
		int curr = index;
		curr = encode16(ptr, XorOnly, curr);
		return curr;
	}
	/**
	 * Writes the type, sizeValue as the length word, then the first sizeValue bytes of value.
	 */
	private int encodeAtrString(byte[] buf, int type, StunAtrString atr, int index) {
		int curr = index;
		curr = encode16(buf, type, curr);
		curr = encode16(buf, atr.sizeValue, curr);
		curr = encode(buf, atr.value, atr.sizeValue, curr);
		return curr;
	}

	/**
	 * Writes the type word, a placeholder length and the 16-byte id, then each attribute whose
	 * flag is set in a fixed order, and finally patches the length; returns the number of bytes
	 * written from index.
	 */
	private int Encode(StunMessage msg, byte[] ptr, int bufLen, int index) {
		int curr = index;
		curr = encode16(ptr, msg.msgHdr.msgType, curr);

		// The attributes' total size is only known at the end, so the length word's position is
		// kept for patching.
		int lengthp = curr;
		curr = encode16(ptr, 0, curr); // fill in later
		curr = encode(ptr, msg.msgHdr.id, msg.msgHdr.id.length, curr);
		if (msg.hasMappedAddress) {
			curr = encodeAtrAddress4( ptr, MappedAddress, msg.mappedAddress, curr);
		}
		
		if (msg.hasResponseAddress) {
			curr = encodeAtrAddress4( ptr, ResponseAddress, msg.responseAddress, curr);			
		}
		
		if (msg.hasChangeRequest) {
			curr = encodeAtrChangeRequest( ptr, msg.changeRequest, curr);
		}
				
		if (msg.hasSourceAddress) {
			curr = encodeAtrAddress4( ptr, SourceAddress, msg.sourceAddress, curr);
		}
		
		if (msg.hasChangedAddress) {
			curr = encodeAtrAddress4( ptr, ChangedAddress, msg.changedAddress, curr);
		}
		
		if (msg.hasErrorCode) {
			curr = encodeAtrError( ptr, msg.errorCode, curr);
		}
		
		if (msg.hasUnknownAttributes) {
			curr = encodeAtrUnknown( ptr, msg.unknownAttributes, curr);
		}
		
		if (msg.hasReflectedFrom) {
			curr = encodeAtrAddress4( ptr, ReflectedFrom, msg.reflectedFrom, curr);
		}
		
		if (msg.hasXorMappedAddress) {
			curr = encodeAtrAddress4( ptr, XorMappedAddress, msg.xorMappedAddress, curr);
		}
		
		if (msg.xorOnly) {
			curr = encodeXorOnly( ptr, curr);
		}
			
		if (msg.hasServerName) {
			curr = encodeAtrString( ptr, ServerName, msg.serverName, curr);
		}
			
		if (msg.hasSecondaryAddress) {
			curr = encodeAtrAddress4( ptr, SecondaryAddress, msg.secondaryAddress, curr);
		}
		
		// The length excludes the 20-byte header: a request carrying only a change request ends 28
		// bytes after index, so 8 is written and 28 returned.
		encode16(ptr, curr - index - StunMsgHdr.size(), lengthp);

		return curr - index;
	}
	/**
	 * Converts the packed address to a dotted string and sends the first len bytes as one
	 * datagram; IOException is logged and gives false.
	 */
	private boolean Send(DatagramChannel fd, byte[] data, int len, int dest_ip, int dest_port) {
		String ipaddr = intToDottedStr(dest_ip);
		InetSocketAddress remote = new InetSocketAddress(ipaddr, dest_port);
				
		boolean ok = true;
		try {
			ByteBuffer buff = ByteBuffer.wrap(data, 0, len);
			int sent = fd.send(buff, remote);
			// A non-blocking DatagramChannel returns 0 when the datagram could not be queued,
			// which counts as failure here.
			if (sent <= 0) ok = false;
		} catch (IOException ioe) {
			Dlog.log("Error in Send() call: "+ioe.getMessage());
			ok = false;
		}
		 
		return ok;
	}
	/**
	 * Sets the bind request type, fills the id with four random ints and forces a change-request
	 * attribute onto every request.
	 */
	private void Build(StunMessage msg, boolean changePort, boolean changeIp, int id) {
		msg.msgHdr.msgType = BindRequestMsg;
		for (int r=0; r<16; r+=4) {
		    int i = random();
		    byte[] temp = Util.convertInt(i);
		    msg.msgHdr.id[r+0] = temp[0];
		    msg.msgHdr.id[r+1] = temp[1];
		    msg.msgHdr.id[r+2] = temp[2];
		    msg.msgHdr.id[r+3] = temp[3];
		}
		
		// With id 0 the first byte stays random; otherwise its low byte is what CheckNAT matches
		// replies against, e.g. test 10 puts 10 there.
		if ( id != 0) {
			msg.msgHdr.id[0] = (byte)(id & 0xff);
		}
		
		msg.hasChangeRequest = true;

		// Example: changeIp alone gives 0x4, both flags give 0x6, neither gives 0.
		msg.changeRequest = (changeIp ? ChangeIpFlag : 0) | 
			                  (changePort ? ChangePortFlag : 0);		    	
	}
	
	private int random() {
		return rand.nextInt();
	}
	
	/**
	 * Maps the test number to change flags (2 and 4 request a changed IP, 3 a changed port, 1, 10,
	 * 11 and any other number neither), then builds, encodes into a fresh buffer and sends to
	 * addr:port.
	 */
	public void Send(DatagramChannel fd, int addr, int port, int testNum) {
		boolean changePort = false;
		boolean changeIP = false;
		StunAddress4 dest = new StunAddress4();
		dest.addr = addr;
		dest.port = port;
		
		switch (testNum) {
		case 1:
		case 10:
		case 11:
			break;
		case 2:
			changeIP = true;
			break;
		case 3:
			changePort = true;
			break;
		case 4:
			changeIP = true;
			break;
		default:
			break;
		}
		
		StunMessage req = new StunMessage();
		Build(req, changePort, changeIP, testNum);
		byte[] buf = new byte[STUN_MAX_MESSAGE_SIZE];
		int len = Encode(req, buf, STUN_MAX_MESSAGE_SIZE, 0);
		Send(fd, buf, len, dest.addr, dest.port);
	}
	
	/**
	 * Waits for readiness, puts each readable channel in fds and returns the selected-key set,
	 * which the caller must clear; null on IOException, which CheckNAT treats as failure.
	 */
	private Set<SelectionKey> Select(DatagramChannel fd1, DatagramChannel fd2, List<DatagramChannel> fds, int count, Selector selector) {
		fds.clear();
		
		// count is 0 on the first pass and right after test 1's reply resets it, so those rounds
		// time out almost at once and the sends go out without the 500 ms wait.
		long timeout = (count == 0) ? 1 : 500;  // select break timeout
		
		try {
			selector.select(timeout);	
		} catch (IOException e) {		
			Dlog.log("Stun-Select: Exception: " + e.getMessage());
			return null;
		}
		// select only adds to this set and never removes keys, so CheckNAT empties it after every
		// call.
		Set<SelectionKey> keys = selector.selectedKeys();
	    Iterator<SelectionKey> i = keys.iterator();
	    	 
	    while(i.hasNext()) {
	       SelectionKey key = i.next();  // channel
	       if (key.isReadable()) {
	    	   fds.add((DatagramChannel)key.channel());
	       }
	    }
	      
	    return keys;
	} 
	
	/**
	 * Rejects input shorter than the 20-byte header or whose length word doesn't match the
	 * remaining bytes, then walks type-length-value attributes, filling msg and setting its flags;
	 * on any failure it returns false and leaves what was already filled.
	 */
	private boolean ParseMessage(byte[] buf, int bufLen, StunMessage msg) {
		if (bufLen < StunMsgHdr.size()) {
			return false;
		}
		int index = 0;

		byte[] shortWord = new byte[2];
		shortWord[0] = buf[index++]; shortWord[1] = buf[index++];
		int type = Util.convertToShort(shortWord);

		shortWord[0] = buf[index++]; shortWord[1] = buf[index++];
		int len = Util.convertToShort(shortWord);

		// A 28-byte datagram passes only with a length word of 8.
		if((len != bufLen - StunMsgHdr.size())	) {
			return false;
		}

		// The id is copied before any attribute is checked, so a reply whose attributes fail still
		// carries its test number.
		System.arraycopy(buf, index, msg.msgHdr.id, 0, 16);
		index += 16;
		
		int size = len;
		msg.msgHdr.msgLength = len;
		msg.msgHdr.msgType = type;
		
		// size counts the attribute bytes not yet read; each attribute needs a 4-byte type and
		// length first.
		while ( size > 0 ) {
			if ( size < 4 ) {
				return false;
			}
			int atrType  = Util.convertToShort(new byte[]{buf[index++], buf[index++]});
			int atrLen  = Util.convertToShort(new byte[]{buf[index++], buf[index++]});
					
			size -= 4;
			// A value longer than the bytes left fails the parse instead of reading past the
			// message.
			if ( atrLen < 0 || atrLen > size ) {
				return false;
			}

			switch (atrType) {
			case MappedAddress:
				msg.hasMappedAddress = true;
				if ( !stunParseAtrAddress( buf, atrLen, msg.mappedAddress, index) ) {
					return false;
				}
				break;

			case ResponseAddress:
				msg.hasResponseAddress = true;
				if ( !stunParseAtrAddress( buf,  atrLen, msg.responseAddress, index) ) {
					return false;
				}
				break;

			case ChangeRequest:
				msg.hasChangeRequest = true;
				if ( atrLen < 4 ) {
					return false;
				}
				// Reads the word without moving index; the step after the switch skips the value.
				msg.changeRequest = Util.convertToInt(new byte[]{buf[index], buf[index + 1], buf[index + 2], buf[index + 3]});
				break;

			case SourceAddress:
				msg.hasSourceAddress = true;
				if ( !stunParseAtrAddress( buf, atrLen, msg.sourceAddress, index ) ) {
					return false;
				}
				break;

			case ChangedAddress:
				msg.hasChangedAddress = true;
				if ( !stunParseAtrAddress( buf, atrLen, msg.changedAddress, index ) ) {
					return false;
				}
				break;

			case MessageIntegrity:
				msg.hasMessageIntegrity = true;
				if ( !stunParseAtrIntegrity( buf, atrLen, msg.messageIntegrity, index ) ) {
					return false;
				}
				break;

			case ErrorCode:
				msg.hasErrorCode = true;
				if ( !stunParseAtrError( buf, atrLen, msg.errorCode, index ) ) {
					return false;
				}
				break;

			case UnknownAttribute:
				msg.hasUnknownAttributes = true;
				if (  !stunParseAtrUnknown( buf, atrLen, msg.unknownAttributes ) ) {
					return false;
				}
				break;

			case ReflectedFrom:
				msg.hasReflectedFrom = true;
				if ( !stunParseAtrAddress( buf, atrLen, msg.reflectedFrom, index ) ) {
					return false;
				}
				break;

			case XorMappedAddress:
			case 0x8020:
				msg.hasXorMappedAddress = true;
				if ( !stunParseAtrAddress( buf, atrLen, msg.xorMappedAddress, index ) ) {
					return false;
				}
				break;

			case XorOnly:
				// The flag is set and no value is read.
				msg.xorOnly = true;
				break;

			case ServerName:
			case 0x8022:
				msg.hasServerName = true;
				if ( !stunParseAtrString( buf, atrLen, msg.serverName, index) ) {
					return false;
				}
				break;

			case SecondaryAddress:
				msg.hasSecondaryAddress = true;
				if ( !stunParseAtrAddress( buf,atrLen, msg.secondaryAddress, index ) ) {
					return false;
				}
				break;
			default:
				// unknown mandatory attributes fail the parse, optional ones are skipped
				if ( atrType <= 0x7fff) {
					return false;
				}
				break;
			}
			// Each branch reads from its own copy of index, so this step moves past the value: an
			// 8-byte address advances index by 8 and shrinks size by 8.
			index += atrLen;
			size -= atrLen;
		}

		return true;
	}
	
	/**
	 * Needs exactly 8 bytes: pad, family, 16-bit port, 32-bit address; pad and family are stored
	 * even when the family is not IPv4 and false is returned.
	 */
	private boolean stunParseAtrAddress(byte[] body, int hdrLen, StunAtrAddress4 result, int index ) {
		if ( hdrLen != 8 ) {
			return false;
		}
		byte pad = body[index++];
		byte family = body[index++];

		result.pad = pad;
		result.family = family;
		if (family == IPv4Family) {
			int port = Util.convertToShort(new byte[]{body[index++], body[index++]});
			int addr = Util.convertToInt(new byte[]{body[index++], body[index++], body[index++], body[index++]});
			result.ipv4.addr = addr;
			result.ipv4.port = port;
			return true;
		} else {
			// only IPv4 is supported
			return false;
		}
	}
	
	/**
	 * The length must be below 256 and a multiple of 4: 12 passes, 10 and 256 fail.
	 */
	private boolean stunParseAtrString( byte[] body, int hdrLen, StunAtrString result, int index) {
		if ( hdrLen >= STUN_MAX_STRING ) {
			return false;
		}
		if ( hdrLen % 4 != 0 ) {
			return false;
		}

		result.sizeValue = hdrLen;
		System.arraycopy(body, index, result.value, 0, hdrLen);
	
		return true;
	}
	
	/**
	 * The first 4 bytes are the pad word, class and number; the rest is the reason, so hdrLen 20
	 * gives sizeReason 16.
	 */
	private boolean stunParseAtrError( byte[] body, int hdrLen, StunAtrError result, int index) {
		if ( hdrLen >= 262 ) {
			return false;
		}
		if ( hdrLen < 4 || hdrLen - 4 > result.reason.length ) {
			return false;
		}
		result.pad = Util.convertToShort(new byte[]{body[index++],body[index++]});
		result.errorClass = body[index++];
		result.number = body[index++];
		result.sizeReason = hdrLen - 4;
		System.arraycopy(body, index, result.reason, 0, result.sizeReason);
	
		return true;
	}
	
	/**
	 * Needs exactly 20 bytes, which fill the 20-byte integrity array.
	 */
	private boolean stunParseAtrIntegrity(byte[] body, int hdrLen, byte[] result, int index) {
		if ( hdrLen != 20 ) {
			return false;
		}
		System.arraycopy(body,index, result,0,hdrLen);
		return true;
	}	
	
	private boolean stunParseAtrUnknown(byte[] body, int hdrLen, StunAtrUnknown result) { 
		return true;
	}	
	
	// Runs the STUN tests on both channels and stores the detected NAT type, mapped address and port
	public void CheckNAT(DatagramChannel fd1, DatagramChannel fd2, String local_ip, int localport) {
						
		// Each flag records whether its test has answered; mappedIpSame starts true, so if test 10
		// never answers the mapping is treated as unchanged.
		boolean respTestI = false;
		boolean respTestII = false;
		boolean respTestIII = false;
		boolean respTestI2 = false;
		boolean mappedIpSame = true;
		boolean respTestHairpin = false;
		
		// testI2dest starts at the server; test 1's reply replaces only its address with the
		// changed address, keeping the server port.
		StunAddress4 testIchangedAddr = new StunAddress4();
		StunAddress4 testImappedAddr = new StunAddress4();
		StunAddress4 testI2mappedAddr = new StunAddress4();
		StunAddress4 testI2dest = new StunAddress4();
		
		StunAddress4 dest = new StunAddress4();
		dest.addr = (int)dottedToInt(m_StunIP);
		dest.port = m_StunPort;
		testI2dest.addr = dest.addr;
		testI2dest.port = dest.port;
		
		// Counts empty select rounds since the start or since test 1's first reply; the loop stops
		// at 7.
		int count = 0;

		List<DatagramChannel> Fds = new ArrayList<DatagramChannel>();
		
		Selector selector;
		try {
			selector = Selector.open();
		} catch (IOException ioe) {
			Dlog.log("Stun-Select1: Exception : "+ioe.getMessage());
			m_Type = Nat.StunTypeFailure; // failure
			return;
		}
		try {
			// Both channels must be non-blocking to be registered with a selector; failure ends
			// the check with StunTypeFailure.
			fd1.configureBlocking(false);
			fd1.register(selector, SelectionKey.OP_READ);
			fd2.configureBlocking(false);
			fd2.register(selector, SelectionKey.OP_READ);	
		} catch (IOException ioe) {
			Dlog.log("Stun-Select2: Exception: "+ioe.getMessage());
			m_Type = Nat.StunTypeFailure; // failure
			return;
		}
		while ( (count < 7) ) {
			Set<SelectionKey> keys = Select(fd1,fd2, Fds, count, selector);	

			int total;
			if (keys == null) {
				total = -1;
			} else {
				total = keys.size();
			}
			
			// Empties the selected set so the next select reports only new readiness.
			if (keys != null) {
				Iterator<SelectionKey> i = keys.iterator();
				while(i.hasNext()) {
					i.next();
					i.remove();	
				}
			}
			
			// -1 means select failed, 0 means it timed out, and any other number means at least
			// one channel is readable.
			switch (total) {
			case -1:
				m_Type = Nat.StunTypeFailure; // failure
				return;
			case 0:
				// nothing received: (re)send the outstanding tests
				count++;
				if (!respTestI) {
					Send(fd1, dest.addr, dest.port, 1);
				}

				// Test 10 goes out only after test 1 has answered and gives a nonzero target.
				if ((!respTestI2) && respTestI && (testI2dest.addr != 0)	&& (testI2dest.port != 0)) {
					Send(fd1, testI2dest.addr, testI2dest.port, 10);
				}

				// Tests 2 and 3 go from the second channel to the server, asking for a reply from
				// a changed IP or port.
				if (!respTestII) {
					Send(fd2, dest.addr, dest.port, 2);
				}

				if (!respTestIII) {
					Send(fd2, dest.addr, dest.port, 3);
				}

				/*
				 * If test II' get a timeout we do not really care if we get test 1
				 * response as we only use this if test1 is mapped.
				 */

				if ((respTestI) && (!respTestHairpin)
						&& (testImappedAddr.addr != 0)
						&& (testImappedAddr.port != 0)) {
					Send(fd1,	testImappedAddr.addr, testImappedAddr.port, 11);
				}
				break;
			default:
				// Reads one datagram from each readable channel; a failed receive skips that
				// channel.
				Iterator<DatagramChannel> iter = Fds.iterator();
				while (iter.hasNext()) {
					DatagramChannel fd = iter.next();
					ByteBuffer msgbuff = ByteBuffer.allocate(STUN_MAX_MESSAGE_SIZE);
					try {
						fd.receive(msgbuff);
					} catch (IOException e) {
						continue;
					}
					((Buffer) msgbuff).flip();
					int msgLen = msgbuff.limit();
					byte[] msg = new byte[msgLen];
					msgbuff.get(msg);
				
					StunMessage resp = new StunMessage();
					// Routing uses the first id byte, not the parse result; a datagram failing the
					// header checks keeps id[0] at 0 and falls to the default case.
					ParseMessage(msg, msgLen, resp);
					
					// the first id byte carries the test number
					switch (resp.msgHdr.id[0]) {
					// Only the first test 1 reply is recorded; absent attributes read as zeros
					// since StunMessage preallocates them.
					case 1:
						if (!respTestI) {
							testIchangedAddr.addr = resp.changedAddress.ipv4.addr;
							testIchangedAddr.port= resp.changedAddress.ipv4.port;
														
							testImappedAddr.addr = resp.mappedAddress.ipv4.addr;
							testImappedAddr.port = resp.mappedAddress.ipv4.port;
							
							// Example: localport 5000 and mapped port 5000 set it to true; mapped
							// port 5001 sets it to false.
							m_PreservePort = (testImappedAddr.port == localport);
							m_Port = testImappedAddr.port;
							testI2dest.addr = resp.changedAddress.ipv4.addr;
							m_IP = intToDottedStr(testImappedAddr.addr);
							// Resetting the count gives the remaining tests seven more timeout
							// rounds.
							count = 0;
						}
						respTestI = true;
						break;
					case 2:
						respTestII = true;
						break;
					case 3:
						respTestIII = true;
						break;
					case 10:
						if (!respTestI2) {
							testI2mappedAddr.addr = resp.mappedAddress.ipv4.addr;
							testI2mappedAddr.port = resp.mappedAddress.ipv4.port;
							
							mappedIpSame = false;
							// The mapping counts as the same only if both address and port match
							// test 1's, so ports 40000 and 40001 give false.
							if ((testI2mappedAddr.addr == testImappedAddr.addr)
									&& (testI2mappedAddr.port == testImappedAddr.port)) {
								mappedIpSame = true;
							}
						}

						respTestI2 = true;
						// Every test 10 reply triggers another send to the channel's own mapped
						// address.
						Send(fd1, testImappedAddr.addr, testImappedAddr.port, 11);
						break;
					case 11:
						// The request sent to the own mapped address has id byte 11, so receiving
						// it sets the hairpin flag.
						m_Hairpin = true;
						respTestHairpin = true;
						break;
					default:
						break;
					}
				}
				
				break;
			}
		}
		try { selector.close(); } catch (IOException e) { }
		String ip = local_ip;
		
		// Compares strings, so the local address must be in the same dotted form that
		// intToDottedStr produces.
		boolean natted = ip.equals(m_IP) ? false : true;

		// Example: behind a NAT, test II unanswered, mappings equal and test III answered gives
		// StunTypeRestrictedNat.
		if (respTestI) {
			if (natted) {
				if (respTestII) {
					m_Type = Nat.StunTypeConeNat; // full cone
				} else if (mappedIpSame) {
					if (respTestIII) {
						m_Type = Nat.StunTypeRestrictedNat; // restricted cone
					} else {
						m_Type = Nat.StunTypePortRestrictedNat; // port restricted cone
					}
				} else {
					m_Type = Nat.StunTypeSymNat; // symmetric
				}
			} else {
				if (respTestII) {
					m_Type = Nat.StunTypeOpen; // open
				} else {
					m_Type = Nat.StunTypeSymFirewall; // symmetric UDP firewall
				}
			}
		} else {
			// no answer to test I
			m_Type = Nat.StunTypeBlocked;
		}
	}
	
	/**
	 * The highest byte becomes the first number; each byte is masked to 0–255, so negative ints
	 * print correctly.
	 */
	public static String intToDottedStr(int i) {
		return (new StringBuilder().append((i>>24)&0xFF)
                .append(".")
                .append((i>>16)&0xFF)
                .append(".")
                .append((i>>8)&0xFF)
                .append(".")
                .append( i    &0xFF ) ).toString();
	}
	/**
	 * Each part is taken modulo 256 and multiplied by 256 to the power of 3 minus its position, so
	 * parts a.b.c.d give a*16777216+b*65536+c*256+d, and "1.2" gives 1*16777216+2*65536.
	 */
	public static long dottedToInt(String ip) {
		long num = 0;
		String[] addrArray = ip.split("\\.");
		
		for (int i=0;i<addrArray.length;i++) {
			int power = 3-i;
			num += ((Integer.parseInt(addrArray[i])%256 * Math.pow(256,power)));
		}
		return num;
	}
}
