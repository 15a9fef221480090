/*
 * Runs a chat screen for one remote contact, using a local HTML page in a WebView as the message
 * history and an EditText for typing. onCreate inflates the layout, collects the style-panel views
 * into arrays and loads the template. onStart works out who the remote party is from the launching
 * Intent, wires every listener, replays any stored history and enables or disables typing. A
 * message is escaped and wrapped in style tags, sent through IMController, then reformatted for
 * display, saved and appended. The bold, italic, underline, font face and color fields are shared
 * by sending and by the saved extras bundle. Leaving by Back keeps the draft, and deleting removes
 * the stored session; both close through doFinish.
 */
package com.gartero.UI.e;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnKeyListener;
import android.view.Window;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.gartero.dUtil.utils.Dlog;
import com.gartero.dUtil.utils.StringUtil;
import com.gartero.myapputils.AlertBox;
import com.gartero.myapputils.AppUtils;
import com.gartero.myapputils.MyUtils;

/**
 * Holds one conversation at a time. mRemoteSipid is the address used for sending, and mRemoteAbid
 * is the key for stored session data.
 */
public class InstantMessage extends Activity {

	private final String TAG = getClass().getSimpleName();
	/** used to update User Interface */
	private Handler mHandler = new Handler();
	public ImageButton mBtnSent, mImgBtnStyle;
	public WebView mWebView;
	private LinearLayout mLlHistoryLayout, mLlTypingLayout;
	public EditText mEtTextType;

	/** extras to store IM specific user data */
	public static String TYPING_TEXT = "TT";
	/**
	 * getExtras writes each of these keys and setUserPreferences reads them back, so both must use
	 * the same constant for a value to survive a save.
	 */
	public static String STYLE_BASIC_B = "SB_B";
	public static String STYLE_BASIC_I = "SB_I";
	public static String STYLE_BASIC_U = "SB_U";
	public static String STYLE_FONT_FACE = "SB_FF";
	public static String STYLE_FONT_COLOR = "SB_C";

	private TextView mTvWindowTitle;
	/**
	 * These defaults stay until onStart reads the Intent. On the contact path they are replaced
	 * from the contact record.
	 */
	private String mRemoteSipid = "Unknown";
	private String mDisplayName = "";
	private String mRemoteAbid = "";
	/**
	 * onStart compares this value against "Offline" and "Blocked" to decide whether typing is
	 * enabled.
	 */
	private String mRemotePresence = "Offline";

	/**
	 * Key under which onCreate reads the style panel visibility from the saved instance state.
	 */
	private String STYLE_PANEL = "STYLE_PANEL";

	/**
	 * The index in this array is the position passed to changeStyleFontFace, so the order of the
	 * findViewById calls in onCreate decides which font each view picks.
	 */
	private TextView[] mTvS_FontFace = new TextView[4];
	/**
	 * Slots 0, 1 and 2 hold the bold, italic and underline toggles, in that order.
	 */
	private TextView[] mTvFb_Style = new TextView[4];

	/**
	 * Fifteen emoticon buttons. changeStyleEmoticons parses each button's own text as its 1-based
	 * emoticon number, not its index in this array.
	 */
	private Button[] mBtnS_Emoticons = new Button[15];

	/**
	 * The index here is the color position handed to changeStyleColors.
	 */
	private TextView[] mIbS_Colors = new TextView[12];

	/**
	 * A shared write cursor reused to fill each view array. It is reset to 0 before every block,
	 * or the next array would be filled starting past its first slot.
	 */
	private int mIncre = 0;

	/**
	 * These flags are toggled from the style panel and applied as basic tags in formatImB4Sending
	 * when the next message is sent.
	 */
	private boolean mStyleBasic_bold = false;
	private boolean mStyleBasic_italic = false;
	private boolean mStyleBasic_underline = false;

	/**
	 * Color string from IMController, empty until a color is picked or restored. It is used for
	 * the EditText color, the font tags and the saved extras.
	 */
	private String mStyleColor = "";

	private String mStyleFontFace = "";

	/**
	 * Mirrors the style panel's visibility. resizeWindow reads it to decide whether to subtract
	 * the panel height.
	 */
	private boolean mShowStylePanel = false;
	private LinearLayout mLlStylePanel;

	/**
	 * True when the Intent's PSTN_CALL extra equals "IM", ignoring case. It changes where the
	 * remote id, title and presence come from, and it adds extra entries to the saved bundle.
	 */
	private boolean mPstnIm = false;

	/**
	 * Stored history text (PARAM1) that is replayed into the history view when the screen opens
	 * fresh.
	 */
	private String mFirstExsitingIm = "";

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Dlog.log(TAG, "onCreate");

		try {

			// The custom title feature must be requested before setContentView. The title layout
			// itself is attached later in onStart through setFeatureInt.
			requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);

			setContentView(R.layout.instant_message);

			// Restore preferences
			if (savedInstanceState != null) {
				// Restores the remote id and the panel flag. onStart then overwrites mRemoteSipid
				// whenever an Intent is present, and it applies the flag through showStylePanel.
				mRemoteSipid = savedInstanceState.getString("REMOTE_SIPID");
				mShowStylePanel = savedInstanceState.getBoolean(STYLE_PANEL);

			}

			mLlHistoryLayout = (LinearLayout) findViewById(R.id.imLL_historyLayoutOutter);

			mLlTypingLayout = (LinearLayout) findViewById(R.id.imLL_typingLayout);

			mWebView = (WebView) findViewById(R.id.imWV_textarea);
			mEtTextType = (EditText) findViewById(R.id.imET_texttype);
			mBtnSent = (ImageButton) findViewById(R.id.imBtn_Send);

			mLlStylePanel = (LinearLayout) findViewById(R.id.imLL_styleLayout);
			mImgBtnStyle = (ImageButton) findViewById(R.id.imIB_style);

			// Each block below fills one array in layout order, and the position each slot reaches
			// matches the position argument wired to it in onStart.
			mIncre = 0;

			mTvS_FontFace[mIncre++] = (TextView) findViewById(R.id.imTV_sfArial);
			mTvS_FontFace[mIncre++] = (TextView) findViewById(R.id.imTV_sfGeorgia);
			mTvS_FontFace[mIncre++] = (TextView) findViewById(R.id.imTV_sfTimesRoman);
			mTvS_FontFace[mIncre++] = (TextView) findViewById(R.id.imTV_sfVerdana);

			mIncre = 0;
			mTvFb_Style[mIncre++] = (TextView) findViewById(R.id.imTV_sbBold);
			mTvFb_Style[mIncre++] = (TextView) findViewById(R.id.imTV_sbItalic);
			mTvFb_Style[mIncre++] = (TextView) findViewById(R.id.imTV_sbUnderline);

			mIncre = 0;

			mBtnS_Emoticons[mIncre++] = (Button) findViewById(R.id.imBtn_sEm1);
			mBtnS_Emoticons[mIncre++] = (Button) findViewById(R.id.imBtn_sEm2);
			mBtnS_Emoticons[mIncre++] = (Button) findViewById(R.id.imBtn_sEm3);
			mBtnS_Emoticons[mIncre++] = (Button) findViewById(R.id.imBtn_sEm4);
			mBtnS_Emoticons[mIncre++] = (Button) findViewById(R.id.imBtn_sEm5);
			mBtnS_Emoticons[mIncre++] = (Button) findViewById(R.id.imBtn_sEm6);
			mBtnS_Emoticons[mIncre++] = (Button) findViewById(R.id.imBtn_sEm7);
			mBtnS_Emoticons[mIncre++] = (Button) findViewById(R.id.imBtn_sEm8);
			mBtnS_Emoticons[mIncre++] = (Button) findViewById(R.id.imBtn_sEm9);
			mBtnS_Emoticons[mIncre++] = (Button) findViewById(R.id.imBtn_sEm10);
			mBtnS_Emoticons[mIncre++] = (Button) findViewById(R.id.imBtn_sEm11);
			mBtnS_Emoticons[mIncre++] = (Button) findViewById(R.id.imBtn_sEm12);
			mBtnS_Emoticons[mIncre++] = (Button) findViewById(R.id.imBtn_sEm13);
			mBtnS_Emoticons[mIncre++] = (Button) findViewById(R.id.imBtn_sEm14);
			mBtnS_Emoticons[mIncre++] = (Button) findViewById(R.id.imBtn_sEm15);

			mIncre = 0;
			mIbS_Colors[mIncre++] = (TextView) findViewById(R.id.imTV_scBlack);
			mIbS_Colors[mIncre++] = (TextView) findViewById(R.id.imTV_scBlue);
			mIbS_Colors[mIncre++] = (TextView) findViewById(R.id.imTV_scCyan);
			mIbS_Colors[mIncre++] = (TextView) findViewById(R.id.imTV_scDkGray);
			mIbS_Colors[mIncre++] = (TextView) findViewById(R.id.imTV_scGray);
			mIbS_Colors[mIncre++] = (TextView) findViewById(R.id.imTV_scGreen);
			mIbS_Colors[mIncre++] = (TextView) findViewById(R.id.imTV_scLtGray);
			mIbS_Colors[mIncre++] = (TextView) findViewById(R.id.imTV_scMagenta);
			mIbS_Colors[mIncre++] = (TextView) findViewById(R.id.imTV_scRed);
			mIbS_Colors[mIncre++] = (TextView) findViewById(R.id.imTV_scWhite);
			mIbS_Colors[mIncre++] = (TextView) findViewById(R.id.imTV_scYellow);
			mIbS_Colors[mIncre++] = (TextView) findViewById(R.id.imTV_scBrown);

			// JavaScript is enabled for the page loaded below. Zoom, password saving and form-data
			// saving are turned off.
			WebSettings webSettings = mWebView.getSettings();

			webSettings.setSavePassword(false);
			webSettings.setSaveFormData(false);
			webSettings.setJavaScriptEnabled(true);

			webSettings.setSupportZoom(false);

			MyWebChromeClient myWebChromeClient = new MyWebChromeClient();
			mWebView.setWebChromeClient(myWebChromeClient);

			// Loads the conversation template bundled in the app's assets folder.
			mWebView.loadUrl("file:///android_asset/im/im_template.html");

			// A color value of 0 is fully transparent, so the history layout's background drawable
			// shows through the web view.
			mWebView.setBackgroundColor(0);

		} catch (OutOfMemoryError e) {
			// On OutOfMemoryError the view is still marked as created and the screen closes with
			// endIm true. Any other exception is only logged and leaves the activity open.
			Dlog.log(TAG, "onCreate Unable to open IM view due to memory issue");
			Dlog.log(TAG, "OutOfMemoryError Exp:" + e);
			AppStatusMgr.setViewCreated(AppConst.A_INSTANT_MESSAGE_ID);
			doFinish(true);
		} catch (Exception e) {
			Dlog.log(TAG, "onCreate - Err : " + e);
			Dlog.error(TAG, e);
		}
	}

	/**
	 * this method is called when activity is re-initiated
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		Dlog.log(TAG, "onRestart()");
		// Marks that the user came back to an existing screen. The next onStart then skips
		// replaying stored history once and clears this flag.
		IMController.isReturnFromHome = true;
	}

	/* App Life Cycle START */

	@Override
	protected void onStart() {
		super.onStart();
		Dlog.log(TAG, "onStart");

		try {

			// Blocks the contact list UI while this screen is active; doFinish unblocks it with
			// the same tag string.
			AppStatusMgr.blockCL_UI(TAG + " doFinish");
			// Registers this activity's context, and below its handler and instance, with
			// IMController before any stored message is appended.
			IMController.setContext(this);

			// This must come after the request made in onCreate. The title TextView is looked up
			// only afterwards because it lives in this title layout.
			getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.window_title);

			mTvWindowTitle = (TextView) findViewById(R.id.wtTV_title);

			// Hides the panel first, then applies the saved visibility through showStylePanel,
			// which also resizes the history area.
			mLlStylePanel.setVisibility(View.GONE);
			showStylePanel(mShowStylePanel);

			// Make View active so that UI is updated
			IMController.setActiveView(true);

			IMController.setHandler(mHandler);

			AppStatusMgr.getMainAppUI().mAudioDeviceControl.revertToAppSettings();

			mLlHistoryLayout.setBackgroundResource(R.drawable.xcallWindowBg);

			// If there is no Intent, mRemoteSipid keeps the restored value or "Unknown", and
			// mPstnIm keeps its previous value.
			Intent data = getIntent();

			if (data != null) {
				String pstnIm = data.getStringExtra("PSTN_CALL");

				Dlog.logE(TAG, "onStart pstnIm:" + pstnIm);

				// Only the text "IM", in any case, turns this mode on. A missing extra or any
				// other value turns it off.
				if (pstnIm != null && pstnIm.equalsIgnoreCase("IM")) {
					mPstnIm = true;
				} else {
					mPstnIm = false;
				}

				if (mPstnIm) {
					// In this mode the remote id comes from the "(*PSTN*)_" extra instead of
					// REMOTE_SIPID.
					mRemoteSipid = data.getStringExtra("(*PSTN*)_");

				} else {
					mRemoteSipid = data.getStringExtra("REMOTE_SIPID");
				}
			} else {
				Dlog.log(TAG, "Intent data is null");
			}

			// Example: with remote id 5551234 in this mode, mRemoteAbid becomes "(*PSTN*)_5551234"
			// and the title becomes "IMS : 5551234". Presence is forced to Online, so typing stays
			// enabled unless the user's own presence is Offline.
			if (mPstnIm) {
				mRemoteAbid = "(*PSTN*)_" + mRemoteSipid;
				mDisplayName = "IMS : " + mRemoteSipid;
				mRemotePresence = "Online";
			} else {
				// The name, ABID and presence all come from the contact record. A null record
				// would throw at the next line, and the outer catch would skip the rest of
				// onStart.
				MainAppUI.MYCONTACT myContact = MainAppUI
						.getMyContactFromSipid(mRemoteSipid);
				mRemoteAbid = myContact.ABID;
				mDisplayName = myContact.FName + " " + myContact.LName;
				mRemotePresence = myContact.Presence;
			}

			IMController.setRemoteSipid(mRemoteSipid);

			updateWindowTitle();

			// Empty text is ignored here. The length limit is checked inside sendIM.
			mBtnSent.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					String msg = mEtTextType.getText().toString();

					if (msg.length() > 0) {
						sendIM(msg);
					}
				}
			});

			mEtTextType.setOnKeyListener(new OnKeyListener() {
				@Override
				public boolean onKey(View v, int keyCode, KeyEvent event) {
					// Send the typed text on Enter
					if (keyCode == KeyEvent.KEYCODE_ENTER) {
						try {
							String msg = mEtTextType.getText().toString();

							// Enter is consumed on both key down and key up, so no newline is
							// inserted, but only the down event sends. Empty text is still
							// consumed without sending.
							if (event.getAction() == KeyEvent.ACTION_DOWN
									&& msg.length() > 0) {
								sendIM(msg);
							}
							return true;
						} catch (Exception e) {
							Dlog.log(TAG, "onStart setOnKeyListener - Err : "
									+ e);
						}
					}
					// Other keys fall through to the EditText's default handling.
					return false;
				}
			});
			
			// The listener below toggles the panel based on this flag, which showStylePanel keeps
			// in step with visibility.
			mShowStylePanel = false;
			mImgBtnStyle.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if (mShowStylePanel) {
						showStylePanel(false);
					} else {
						showStylePanel(true);
					}
				}
			});

			// Font face views map to positions 0 to 3 in array order.
			mIncre = 0;

			mTvS_FontFace[mIncre++].setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					changeStyleFontFace(0);
				}
			});
			mTvS_FontFace[mIncre++].setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					changeStyleFontFace(1);
				}
			});
			mTvS_FontFace[mIncre++].setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					changeStyleFontFace(2);
				}
			});
			mTvS_FontFace[mIncre++].setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					changeStyleFontFace(3);
				}
			});

			mIncre = 0;

			// Each style toggle flips its flag and closes the panel. The flag only takes effect on
			// the next message sent.
			mTvFb_Style[mIncre++].setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if (mStyleBasic_bold) {
						mStyleBasic_bold = false;
					} else {
						mStyleBasic_bold = true;
					}
					showStylePanel(false);
				}
			});
			mTvFb_Style[mIncre++].setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if (mStyleBasic_italic) {
						mStyleBasic_italic = false;
					} else {
						mStyleBasic_italic = true;
					}
					showStylePanel(false);
				}
			});
			mTvFb_Style[mIncre++].setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if (mStyleBasic_underline) {
						mStyleBasic_underline = false;
					} else {
						mStyleBasic_underline = true;
					}
					showStylePanel(false);
				}
			});

			mIncre = 0;

			// Each emoticon listener passes its own button, so changeStyleEmoticons can read the
			// emoticon number from the button text.
			mBtnS_Emoticons[mIncre++].setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					changeStyleEmoticons(mBtnS_Emoticons[0]);
				}
			});
			mBtnS_Emoticons[mIncre++].setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					changeStyleEmoticons(mBtnS_Emoticons[1]);
				}
			});
			mBtnS_Emoticons[mIncre++].setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					changeStyleEmoticons(mBtnS_Emoticons[2]);
				}
			});
			mBtnS_Emoticons[mIncre++].setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					changeStyleEmoticons(mBtnS_Emoticons[3]);
				}
			});
			mBtnS_Emoticons[mIncre++].setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					changeStyleEmoticons(mBtnS_Emoticons[4]);
				}
			});
			mBtnS_Emoticons[mIncre++].setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					changeStyleEmoticons(mBtnS_Emoticons[5]);
				}
			});
			mBtnS_Emoticons[mIncre++].setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					changeStyleEmoticons(mBtnS_Emoticons[6]);
				}
			});
			mBtnS_Emoticons[mIncre++].setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					changeStyleEmoticons(mBtnS_Emoticons[7]);
				}
			});
			mBtnS_Emoticons[mIncre++].setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					changeStyleEmoticons(mBtnS_Emoticons[8]);
				}
			});
			mBtnS_Emoticons[mIncre++].setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					changeStyleEmoticons(mBtnS_Emoticons[9]);
				}
			});
			mBtnS_Emoticons[mIncre++].setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					changeStyleEmoticons(mBtnS_Emoticons[10]);
				}
			});
			mBtnS_Emoticons[mIncre++].setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					changeStyleEmoticons(mBtnS_Emoticons[11]);
				}
			});
			mBtnS_Emoticons[mIncre++].setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					changeStyleEmoticons(mBtnS_Emoticons[12]);
				}
			});
			mBtnS_Emoticons[mIncre++].setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					changeStyleEmoticons(mBtnS_Emoticons[13]);
				}
			});
			mBtnS_Emoticons[mIncre++].setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					changeStyleEmoticons(mBtnS_Emoticons[14]);
				}
			});

			mIncre = 0;

			// Color views pass positions 0 to 11, which IMController turns into a color string.
			mIbS_Colors[mIncre++].setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					changeStyleColors(0);
				}
			});
			mIbS_Colors[mIncre++].setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					changeStyleColors(1);
				}
			});
			mIbS_Colors[mIncre++].setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					changeStyleColors(2);
				}
			});
			mIbS_Colors[mIncre++].setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					changeStyleColors(3);
				}
			});
			mIbS_Colors[mIncre++].setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					changeStyleColors(4);
				}
			});
			mIbS_Colors[mIncre++].setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					changeStyleColors(5);
				}
			});
			mIbS_Colors[mIncre++].setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					changeStyleColors(6);
				}
			});
			mIbS_Colors[mIncre++].setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					changeStyleColors(7);
				}
			});
			mIbS_Colors[mIncre++].setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					changeStyleColors(8);
				}
			});
			mIbS_Colors[mIncre++].setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					changeStyleColors(9);
				}
			});
			mIbS_Colors[mIncre++].setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					changeStyleColors(10);
				}
			});
			mIbS_Colors[mIncre++].setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					changeStyleColors(11);
				}
			});

			// Tapping the typing box recomputes the history height; the top value is only logged.
			mEtTextType.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					int top = mLlHistoryLayout.getTop();

					Dlog.log(TAG, "onClick edit box : top " + top);

					resizeWindow();
				}
			});

			// Stored session data is keyed by the contact's ABID and the IM screen id turned into
			// a string.
			IMController.setInstantMessage(this);
			Bundle imData = AppStatusMgr.getActiveSessionData(
					mRemoteAbid, "" + AppConst.A_INSTANT_MESSAGE_ID);
			// History is replayed only on a fresh open. After onRestart the flag is set and is
			// cleared here instead, so only that one return skips the replay.
			if (imData != null && !IMController.isReturnFromHome) {
				// PARAM1 holds the saved history. An empty string is given as the fallback when it
				// is absent.
				mFirstExsitingIm = MyUtils.getString(
						imData.getString("PARAM1"), "");
				// Extract the extras
				setUserPreferences(imData.getBundle("IM_EXTRAS"));
				IMController.appendToUI(mFirstExsitingIm, false);
			} else {
				Dlog.log(TAG, "There is no previous history.");
				IMController.isReturnFromHome = false;
			}

			Dlog.log(TAG, "mRemotePresence : " + mRemotePresence);

			// Typing is disabled when the contact is Offline or Blocked, or when the user's own
			// presence is Offline. compareTo returning 0 means an exact, case-sensitive match.
			if (mRemotePresence.compareTo("Offline") == 0
					|| mRemotePresence
							.compareTo("Blocked") == 0
					|| AppStatusMgr.getPresence() == AppConst.Presence.Offline) {
				IMController.setEnabledTyping(false);
			} else {
				IMController.setEnabledTyping(true);
			}

			IMController.removeViewLaster(mRemoteSipid);

			// Marks the screen as created, then shows any alerts queued for this screen id.
			AppStatusMgr.setViewCreated(AppConst.A_INSTANT_MESSAGE_ID);
			AlertBox.showFromAlertQueue(AppConst.A_INSTANT_MESSAGE_ID);
			Dlog.log(TAG, "Web View is ready.");
		} catch (OutOfMemoryError e) {
			// Same out-of-memory handling as in onCreate: mark the view created, log, and close
			// while ending the session.
			AppStatusMgr.setViewCreated(AppConst.A_INSTANT_MESSAGE_ID);
			Dlog.log(TAG, "onStart Unable to open IM view due to memory issue");
			Dlog.log(TAG, "OutOfMemoryError Exp:" + e);
			doFinish(true);
		} catch (Exception e) {
			Dlog.log(TAG, "onStart - Err:" + e);
			Dlog.error(TAG, e);
		}
	}

	/**
	 * Update the window title bar with contact name
	 */
	private void updateWindowTitle() {
		Dlog.log(TAG, "updateWindowTitle " + mDisplayName);

		try {
			String title = "" + mDisplayName;

			LinearLayout.LayoutParams lpWinTitleBar = (LinearLayout.LayoutParams) mTvWindowTitle
					.getLayoutParams();

			// Centers the title and keeps 40 pixels free on its right. The "" + prefix above turns
			// a null display name into the text "null" instead of throwing.
			lpWinTitleBar.gravity = Gravity.CENTER_HORIZONTAL;

			lpWinTitleBar.rightMargin = 40;

			mTvWindowTitle.setText(title);
		} catch (Exception e) {
			Dlog.log(TAG, "updateWindowTitle Exp:" + e);
			Dlog.error(TAG, e);
		}
	}

	/* App Life Cycle END */

	/* Option Menu START */

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Menu item ids reuse the drawable resource ids, and onOptionsItemSelected switches on
		// those ids. The titles are empty, so only the icons identify the items.
		menu.add(0, R.drawable.xcontactback, 0, "").setIcon(
				R.drawable.xcontactback); // BACK_TO_CONTACT_LIST
		menu.add(0, R.drawable.xend, 1, "").setIcon(R.drawable.xend); // DELETE_IM

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The base class result is returned whether or not one of the cases below ran.
		boolean result = super.onOptionsItemSelected(item);

		switch (item.getItemId()) {
		case R.drawable.xcontactback: // BACK TO Message list
			backToContactView();
			break;
		case R.drawable.xend: // DELETE
			deleteIM();
			break;
		}

		return result;
	}

	/* Option Menu END */

	/**
	 * Resizes the web view containing IM appended to the UI
	 */
	public void resizeWindow() {

		Dlog.log(TAG, "resizeHistoryWindow mShowStylePanel " + mShowStylePanel);

		Display display = getWindowManager().getDefaultDisplay();

		Dlog.log(TAG, "Display Orientation : " + display.getOrientation());

		LinearLayout.LayoutParams historyLayout = (LinearLayout.LayoutParams) mLlHistoryLayout
				.getLayoutParams();

		LinearLayout.LayoutParams typingLayout = (LinearLayout.LayoutParams) mLlTypingLayout
				.getLayoutParams();

		// History height is the screen height minus the typing row height and a fixed 70 pixels.
		// Example: an 800 screen and a 100 typing row give 630, which drops to 480 while a
		// 150-high style panel is shown.
		historyLayout.height = display.getHeight() - (typingLayout.height + 70);

		if (mShowStylePanel) {
			LinearLayout.LayoutParams stylePanelLayout = (LinearLayout.LayoutParams) mLlStylePanel
					.getLayoutParams();
			historyLayout.height = historyLayout.height
					- stylePanelLayout.height;
		}

		// Setting the params back is what makes the new height take effect.
		mLlHistoryLayout.setLayoutParams(historyLayout);

	}

	/**
	 * Show/hide styling options
	 * 
	 * @param show
	 */
	public void showStylePanel(boolean show) {
		// The flag is updated before resizeWindow runs, because resizeWindow reads it.
		mShowStylePanel = show;

		if (show) {
			mLlStylePanel.setVisibility(View.VISIBLE);
		} else {
			mLlStylePanel.setVisibility(View.GONE);
		}

		resizeWindow();
	}

	/**
	 * Change text color
	 * 
	 * @param colorPos
	 */
	private void changeStyleColors(int colorPos) {

		// The same color string is kept for the font tags when sending and for the saved extras.
		// Color.parseColor below must accept it, for example "#RRGGBB" or a named color.
		mStyleColor = IMController.getStylePanelFontColor(this,	colorPos);
		
		Dlog.log(TAG, "changeStyleColors : " + mStyleColor);

		Dlog.log(TAG, "changeStyleColors:color : " + mStyleColor);

		mEtTextType.setTextColor(Color.parseColor(mStyleColor));
		showStylePanel(false);
	}

	/**
	 * Insert an emoticon at the cursor position of the existing text
	 * 
	 * @param btnEmoticon
	 */
	private void changeStyleEmoticons(final Button btnEmoticon) {

		// The button text must be a plain integer. For button text "3", the key at index 2 is
		// fetched and a space is put in front of it.
		int emPos = Integer.parseInt(btnEmoticon.getText().toString());
		Dlog.log(TAG, "changeStyleEmoticons:" + emPos);

		// Get the emoticon key for the button clicked
		String emoticon = " " + IMController.getEmoticonKey(emPos - 1);

		// Example: with text "hi there", the cursor at 2 and the key ":)", the inserted text is "
		// :)". The result is "hi :) there", and the cursor moves to 2 + 3 = 5.
		int start = mEtTextType.getSelectionStart();
		int end = mEtTextType.getSelectionEnd();

		Dlog.log(TAG, "mEtTextType.getSelectionStart() : " + start);
		Dlog.log(TAG, "mEtTextType.getSelectionEnd() : " + end);

		String msg = "";
		// The text is spliced at the selection start only. A selected range is kept rather than
		// replaced, because the suffix also starts at start.
		if (mEtTextType.getText() != null) {
			msg = mEtTextType.getText().toString();
		}
		// Save String from cursor point till end
		String suffixMsg = msg.substring(start);

		// String from beginning till cursor point + Emoticons + String from
		// cursor pointer till end
		msg = msg.substring(0, start) + emoticon + suffixMsg;

		// set the text
		mEtTextType.setText(msg);

		// Cursor pointer is set after the emoticon
		mEtTextType.setSelection(emoticon.length() + start);

		showStylePanel(false);
	}

	/**
	 * Change the font of IM typed by User
	 * 
	 * @param fontFacePos
	 */
	private void changeStyleFontFace(int fontFacePos) {
		// Stores the face string only. It is applied when the next message is wrapped in font
		// tags.
		mStyleFontFace = IMController.getStylePanelFontFace(fontFacePos);
		Dlog.log(TAG, "changeStyleFontFace:" + mStyleFontFace);
		showStylePanel(false);
	}

	/**
	 * Formats and sends the message
	 * 
	 * @param msg
	 */
	private void sendIM(String msg) {

		Dlog.log(TAG, "sendIM");

		try {
			int msgLen = msg.length();

			// Over the limit, a toast reports both counts and the typed text stays in the box.
			// Otherwise the box is cleared before sending.
			if (msgLen > IMController.DEFAULT_CHAR_LIMIT) {
				AppUtils.toast(this, "Character limit is "
						+ IMController.DEFAULT_CHAR_LIMIT + ". You have "
						+ msgLen + " characters.");
			} else {

				mEtTextType.setText("");

				String formattedIM = formatImB4Sending(msg);

				// Two forms are built from the same escaped text. The network form uses the send
				// font size and gets a trailing break. The display form is reformatted, saved and
				// appended locally.
				String b4Send = IMController.coverWithFontTAG(formattedIM,
						mStyleFontFace, mStyleColor, IMController.FONT_SIZE_TO_SENT);

				IMController.sendIM(mRemoteSipid, b4Send + "</br>");

				formattedIM = formatIMforUI(formattedIM);

				// Saved with empty draft text, since the box was just cleared.
				IMController.saveIM(mRemoteAbid, formattedIM, getExtras(""));

				IMController.appendToUI(formattedIM, false);

			}
		} catch (Exception e) {
			Dlog.error(TAG, e);
		}
	}

	/**
	 * Initialize User Preferences
	 * @param extras
	 */
	public void setUserPreferences(Bundle extras) {

		// A null bundle leaves the current draft and styles untouched. Missing booleans read as
		// false, and missing strings fall back to "".
		if (extras == null) {
			Dlog.log(TAG, "setUserPreferences is null");
		} else {

			mEtTextType.setText(MyUtils.getString(
					extras.getString(TYPING_TEXT), ""));

			mStyleBasic_bold = extras.getBoolean(STYLE_BASIC_B);
			mStyleBasic_italic = extras.getBoolean(STYLE_BASIC_I);
			mStyleBasic_underline = extras.getBoolean(STYLE_BASIC_U);

			mStyleFontFace = MyUtils.getString(extras.getString(STYLE_FONT_FACE),
					"");
			mStyleColor = MyUtils.getString(extras.getString(STYLE_FONT_COLOR), "");
		}
	}

	/**
	 * Returns extras for IM data to be saved
	 */
	public Bundle getExtras(String typingMsg) {
		// setUserPreferences reads this bundle back. typingMsg is the unsent draft: empty after a
		// send, and the EditText contents when going back.
		Bundle extras = new Bundle();

		extras.putBoolean(STYLE_BASIC_B, mStyleBasic_bold);
		extras.putBoolean(STYLE_BASIC_I, mStyleBasic_italic);
		extras.putBoolean(STYLE_BASIC_U, mStyleBasic_underline);
		extras.putString(TYPING_TEXT, typingMsg);

		extras.putString(STYLE_FONT_FACE, mStyleFontFace);
		extras.putString(STYLE_FONT_COLOR, mStyleColor);

		// The PSTN_CALL flag and the raw remote id are added only in this mode.
		if (mPstnIm) {
			extras.putBoolean("PSTN_CALL", true);
			extras.putString("(*PSTN*)_", mRemoteSipid);
		}

		Dlog.log(TAG, "getExtras PSTN_CALL:"
				+ extras.getString("(*PSTN*)_") + ", mPstnIm:" + mPstnIm);
		return extras;
	}

	/**
	 * Formats the Message before sending it across network
	 * 
	 * @param msg
	 * @return
	 */
	private String formatImB4Sending(String msg) {
		Dlog.log(TAG, "formatImB4Sending");

		try {

			// For example, "a<b" becomes "a&#60;b". This stops the typed text from being read as
			// markup by the receiver or the web view.
			msg = IMController.replaceSpecialChar(msg, "<", "&#60;");
			msg = IMController.replaceSpecialChar(msg, ">", "&#62;");

			// Basic tags are added after escaping, so the tags themselves stay real markup while
			// the typed angle brackets do not.
			msg = IMController.coverWithBasicTAGs(msg, mStyleBasic_bold,
					mStyleBasic_italic, mStyleBasic_underline);

		} catch (Exception e) {
			// If a step throws, msg still holds the result of the last step that succeeded, and
			// that text is returned.
			Dlog.log(TAG, "formatIM Exp:" + e);
			Dlog.error(TAG, e);
		}
		return msg;
	}

	/**
	 * Formats the IM before displaying it on the UI
	 * 
	 * @param msg
	 * @return
	 */
	private String formatIMforUI(String msg) {
		Dlog.log(TAG, "formatIMforUI");

		try {
			/** CREATE HTML message from unStyled text in EditText */
			msg = IMController.replaceSpecialCharsForUserMsg(msg);

			// Emoticon replacement runs on text that was already escaped before sending.
			msg = IMController.replaceTextWithEmoticonsImg(msg);
			msg = IMController.coverWithFontTAG(msg, mStyleFontFace, mStyleColor,
					IMController.FONT_SIZE_TO_DISPLAY, true);

			// The header line is the local time followed by the login name, colored #00F. The
			// final layout is the header, a break, the message and another break.
			String localTime = StringUtil.LocalTime("hh:mm:ss");

			String username = LoginController.getUsername();

			username = IMController.replaceTextWithColor(localTime + " "
					+ username, "#00F");

			msg = username + "</br>" + msg + "</br>";

		} catch (Exception e) {
			Dlog.log(TAG, "appendToUI Exp:" + e);
			Dlog.error(TAG, e);
		}

		return msg;
	}

	/**
	 * deletes complete History
	 */
	private void deleteIM() {
		// Removes the stored session for this contact. A failure is only logged, and the screen
		// closes anyway with endIm true.
		boolean ret = AppStatusMgr.removeActiveSession(mRemoteAbid,
				"" + AppConst.A_INSTANT_MESSAGE_ID);

		if (!ret) {
			Dlog.log(TAG, "Unable to remove IM from stack : " + mRemoteSipid
					+ AppConst.A_INSTANT_MESSAGE_ID);
		}

		doFinish(true);
	}

	/**
	 * Saves text typed(if any)and return to MessageList view
	 */
	public void backToContactView() {
		String msg = mEtTextType.getText().toString();

		// Saves empty message text with the current draft in the extras, then closes with endIm
		// false so the session is kept.
		IMController.saveIM(mRemoteAbid, "", getExtras(msg));
		doFinish(false);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		Dlog.log(TAG, "onConfigurationChanged");
		super.onConfigurationChanged(newConfig);
		// Recomputes the history height for the new display size.
		resizeWindow();
	}

	/**
	 * Listen for Back button
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean consumed = false;

		// Only Back is handled. Every other key returns false without calling super, so Activity's
		// own key handling does not run for it.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			backToContactView();
			consumed = true;
		}

		return consumed;
	}

	public void doFinish(boolean endIm) {
		Dlog.log(TAG, "doFinish");

		try {
			// The web view reference is dropped first. All cleanup steps share one try, so an
			// exception skips the remaining steps, but finish still runs afterwards.
			mWebView = null;

			AppUtils.hideSoftKeypad(this, this.getWindow());

			IMController.removeViewLaster("" + mRemoteSipid);

			IMController.setIdle(endIm);

			// Matches the block placed in onStart, using the same tag string.
			AppStatusMgr.unblockCL_UI(TAG + " doFinish");

			AppStatusMgr.getMainAppUI().refreshContactList("", TAG + " doFinish()");

		} catch (Exception e) {
			Dlog.log(TAG, "doFinish Exp:" + e);
		}
		finish();
	}

	/**
	 * Confirms every JavaScript alert from the template page at once and returns true, so no
	 * dialog is shown and the page script continues.
	 */
	final class MyWebChromeClient extends WebChromeClient {

		@Override
		public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
			Dlog.log(TAG, "MyWebChromeClient onJsAlert" + message);
			result.confirm();
			return true;
		}

	}

}
