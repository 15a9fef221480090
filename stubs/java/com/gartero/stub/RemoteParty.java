package com.gartero.stub;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * Control class of the engine stand-in (stubs/engine/AndroidWrapper.c), written for this project;
 * it is not part of the vendor's engine. A test plays the remote party through it: each move is
 * reported to the app through EngineCB.Callback like the engine's own events, so it is delivered
 * when the main looper runs (shadowOf(getMainLooper()).idle()).
 *
 * The parties' state set here (presence, answer policy, IM reply) lasts while the engine is
 * re-created in the same working directory (sign-out, restart) and is cleared when it is created
 * in another one (each Robolectric test has its own files dir) or by reset(). So set it after the
 * activity has been set up.
 */
public final class RemoteParty {
	static {
		System.loadLibrary("AndroidWrapper");
	}

	/** Answer policies for setAnswer: how the party reacts to the app's own calls. */
	public static final int ANSWER = 0, REJECT = 1, NO_ANSWER = 2;

	/** App-share modes for peerAppShare. */
	public static final int VIEW_MODE = 1, CONTROL_MODE = 2;

	private RemoteParty() {
	}

	/** The party's presence (Online, Away, Busy, Offline); true if reported (message 104), i.e. the app is signed in and subscribed to it. */
	public static native boolean peerPresence(String sip, String presence);

	/** The party calls the user (300 NEW, or VIDEO_NEW if video); returns the new call id. */
	public static native String peerCall(String sip, boolean video);

	/** The party answers the user's call callId that rings with NO_ANSWER (300 ACTIVE, or VIDEO_ACTIVE); false if it is not ringing. */
	public static native boolean peerAnswer(String callId);

	/** The party invites the user to its video conference with the others (300 VIDEOCONF_REQUEST); returns the call id. */
	public static native String peerConference(String sip, String[] others);

	/** The party asks the user to join its conference (217 with key); accepting (AddPartyConfAccept) brings 300 VIDEOCONF_REQUEST. */
	public static native void peerAddParty(String sip, String key, String[] others);

	/** A party joins conference callId (212 joined); false if there is no such conference. */
	public static native boolean peerJoin(String callId, String sip);

	/** A party leaves conference callId (212 left); false if it had not joined. */
	public static native boolean peerLeave(String callId, String sip);

	/** The party ends call, conference or app share callId (300 IDLE, CONF_TERMINATED, or AppShareCB.EndDts + COLLAB_ENDED). */
	public static native boolean peerHangup(String callId);

	/** The party invites the user to its screen (300 service APPSHARE, COLLAB_NEW); returns the share id. */
	public static native String peerAppShare(String sip, int mode, boolean voice);

	/** The party sends an IM (303, Base64 of the UTF-8 text). */
	public static void peerIM(String sip, String text) {
		peerIM0(sip, encode(text));
	}

	/** Another account asks to become the user's buddy (305). */
	public static native void peerAuthRequest(String sip, String aid);

	/** The party accepted the user's buddy request (311 op BUDDY_ACCEPTED). */
	public static void peerAccept(String sip) {
		peerBuddyOp(sip, 0);
	}

	/** ANSWER (default), REJECT or NO_ANSWER for the app's calls to sip. */
	public static native void setAnswer(String sip, int mode);

	/** The party replies to each IM from the user with text ("" repeats the user's text); null: no reply (default). */
	public static void setReply(String sip, String text) {
		setReply0(sip, text == null ? null : encode(text));
	}

	/** The last IM text the app sent to sip, or null. */
	public static String lastIM(String sip) {
		String b64 = lastIM0(sip);
		return b64 == null ? null : new String(Base64.getMimeDecoder().decode(b64), StandardCharsets.UTF_8);
	}

	/** The engine's view of a call, e.g. "kind=audio state=active peer=bob held=0 muted=1 music=0 video=0 paused=0 dtmf=12#"; null if unknown. */
	public static native String callInfo(String callId);

	/** The id of the newest call, conference or app share ("" if none). */
	public static native String lastCallId();

	/** The engine's state: sign-in, own presence, PSTN account, media, app-share view and contacts, as "key=value" words. */
	public static native String engineInfo();

	/** Forgets every party's presence, answer policy, reply and last IM. */
	public static native void reset();

	private static String encode(String text) {
		return Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8));
	}

	private static native void peerIM0(String sip, String b64);

	private static native void peerBuddyOp(String sip, int op);

	private static native void setReply0(String sip, String b64);

	private static native String lastIM0(String sip);
}
