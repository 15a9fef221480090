package com.gartero.dUtil.network;

/**
 * Name, display name and first address of one network adaptor, as filled by Adaptor.
 */
public class AdaptorInfo {
	private String mName;
	private String mDisplayName;
	private String mIp;
	private boolean mValid;

	public String getName() {
		return mName;
	}

	public void setName(String name) {
		mName = name;
	}

	public String getDisplayName() {
		return mDisplayName;
	}

	public void setDisplayName(String displayName) {
		mDisplayName = displayName;
	}

	public String getIp() {
		return mIp;
	}

	public void setIp(String ip) {
		mIp = ip;
	}

	public void setValid(boolean valid) {
		mValid = valid;
	}
}
