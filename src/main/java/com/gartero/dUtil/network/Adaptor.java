package com.gartero.dUtil.network;

import android.content.Context;

import com.gartero.dUtil.utils.Dlog;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;

/**
 * Helper class to provide information about the underlying network adaptor.
 * @internal
 **/
public class Adaptor {

	public Adaptor(Context ctx) {
	}
	
	/**Gets the preferred network interface information. Now using the first available
	 * non-loopback interface.
	 * @return True if information is availble, False Otherwise
	 */
	public boolean get(AdaptorInfo ai) {
		// ret is always false here, so the lookup always runs; ai is only written when a matching
		// adaptor is found and is left untouched otherwise.
		boolean ret = false;
		if(ret ==false) {
			List<AdaptorInfo> ailist = getAdaptorInfo();
			Iterator<AdaptorInfo> iterator = ailist.iterator();
			while(iterator.hasNext()) {
				AdaptorInfo adaptor = iterator.next();
				String ip = adaptor.getIp();
				// Only these three exact strings are skipped, so the first adaptor with any other
				// address wins and enumeration order decides which one.
				if(ip.equals("127.0.0.1") || ip.equals("0.0.0.0") || ip.equals("127.0.0.0"))
					continue;
				ai.setName(adaptor.getName());
				ai.setValid(true);
				ai.setIp(adaptor.getIp());
				ai.setDisplayName(adaptor.getDisplayName());
				ret = true;
				break;
			}
		}
		return ret;
	}

	/**Function to get all the adaptors available in the device.
	 * @return list of adaptors, each with its first address
	 */
	private List<AdaptorInfo> getAdaptorInfo() {
		List<AdaptorInfo> adaptors = new ArrayList<AdaptorInfo>();
		try {
			Enumeration<NetworkInterface> niList = NetworkInterface.getNetworkInterfaces();
			while(niList.hasMoreElements()) {
				NetworkInterface ni = niList.nextElement();
				
				AdaptorInfo ai = new AdaptorInfo();
				ai.setName(ni.getName());
				ai.setDisplayName(ni.getDisplayName());
				
				// Only the first address of each interface is kept; whether it is IPv4 or IPv6
				// depends on enumeration order.
				ni.getInetAddresses();
				Enumeration<InetAddress> ipAddrList = ni.getInetAddresses();
				while(ipAddrList.hasMoreElements()) {
					InetAddress ipAddr = ipAddrList.nextElement();
					ai.setIp(ipAddr.getHostAddress());
					break;
				}
				adaptors.add(ai);
			}
		}
		catch(Exception e) {
			// Any exception ends the scan, but adaptors collected so far are still returned, so
			// the list may be partial or empty.
			Dlog.log("Exception in getAdaptorInfo(): " + e);
		}
		return adaptors;
	}
}
