/*
 * Checks the app's compiled resources against what its screens expect, with each case running in
 * Robolectric against the application from RuntimeEnvironment. One case walks both R classes by
 * reflection and asks Resources to map every id back to its type and entry name. Another inflates
 * each layout in LAYOUTS, plus the three sized VideoCall layouts, into a FrameLayout and checks
 * view ids, view classes and parent classes. The remaining cases inflate the two options menus,
 * start ManageContact under the manifest theme, and read the raw sounds, flag strings, colours and
 * assets the code depends on.
 */
package com.gartero.UI.e;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.gartero.myapputils.AppUtils;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Scanner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The resource package that aapt builds from src/main/res and src/main/assets, as the screens use it. */
@RunWith(RobolectricTestRunner.class)
public class ResourcesTest {

	/**
	 * Per layout: the views its screen looks up, as "id:Type", or "id:Type/Parent" where the code casts the
	 * view's LayoutParams to those of Parent. The layout is inflated into a FrameLayout, like a content view.
	 */
	private static final String[][] LAYOUTS = {
		{"login", "TopLayout:LinearLayout/FrameLayout", "loginET_username:EditText", "loginET_password:EditText",
			"loginB_createAccount:Button", "loginIB_proxy:ImageButton", "loginIB_login:ImageButton",
			"loginIB_exit:ImageButton", "loginCB_remember:CheckBox", "loginTV_errorMessage:TextView"},
		{"create_account", "caET_UserID:EditText", "caET_Password1:EditText", "caET_Password2:EditText",
			"caET_FName:EditText", "caET_LName:EditText", "caET_EMail:EditText", "caRbWin:RadioButton/RadioGroup",
			"caRbMac:RadioButton/RadioGroup", "caBRegister:Button", "caBCancel:Button"},
		{"proxy_setting", "proxyET_url:EditText", "proxyET_port:EditText", "proxyET_username:EditText",
			"proxyET_password:EditText", "proxyIB_ok:ImageButton", "proxyIB_cancel:ImageButton"},
		{"status_window", "swTV_statusMsg:TextView", "swImg_appName:ImageView"},
		{"window_title", "wtTV_title:TextView/LinearLayout", "wtIV_presenceIcon:ImageView"},
		{"contact_list_parent", "clpTV_rowText1:TextView", "clpTV_rowText2:TextView", "clpIV_groupIcon:ImageView"},
		{"contact_list_child", "clcTV_rowText1:TextView", "clcTV_rowText2:TextView", "clcTV_rowText3:TextView",
			"clcIV_presenceIcon:ImageView"},
		{"sample_video_view", "svvLlPreview:LinearLayout"},
		{"manage_contact", "acTV_Title:TextView", "acET_FName:EditText", "acET_LName:EditText", "acET_UserID:EditText",
			"acET_HPhone:EditText", "acET_MPhone:EditText", "acET_WPhone:EditText", "acET_OPhone:EditText",
			"acET_Fax:EditText", "acET_EMail:EditText", "acSp_Group:Spinner", "acImgBtn_Ok:ImageButton",
			"acImgBtn_Cancel:ImageButton"},
		{"message_box", "mbTV_userLabel:TextView", "mbET_userInput:EditText"},
		{"ptsn_call", "pcEtNumber:EditText", "pcRb_IM:RadioButton", "pcRb_AudioCall:RadioButton", "pcBtnOK:Button",
			"pcBtnCancel:Button"},
		{"preferences", "prefCB_hideOffline:CheckBox", "prefCB_soundOnIM:CheckBox", "prefCB_sweepOn:CheckBox",
			"prefCB_HwCodecOnly:CheckBox", "prefLl_HwCodec:LinearLayout", "prefIB_ok:ImageButton",
			"prefIB_cancel:ImageButton"},
		{"instant_message", "imLL_historyLayoutOutter:LinearLayout/LinearLayout",
			"imLL_typingLayout:LinearLayout/LinearLayout", "imLL_styleLayout:LinearLayout/LinearLayout",
			"imWV_textarea:WebView", "imET_texttype:EditText", "imBtn_Send:ImageButton", "imIB_style:ImageButton",
			"imTV_sfArial:TextView", "imTV_sfGeorgia:TextView", "imTV_sfTimesRoman:TextView", "imTV_sfVerdana:TextView",
			"imTV_sbBold:TextView", "imTV_sbItalic:TextView", "imTV_sbUnderline:TextView", "imBtn_sEm1:Button",
			"imBtn_sEm2:Button", "imBtn_sEm3:Button", "imBtn_sEm4:Button", "imBtn_sEm5:Button", "imBtn_sEm6:Button",
			"imBtn_sEm7:Button", "imBtn_sEm8:Button", "imBtn_sEm9:Button", "imBtn_sEm10:Button", "imBtn_sEm11:Button",
			"imBtn_sEm12:Button", "imBtn_sEm13:Button", "imBtn_sEm14:Button", "imBtn_sEm15:Button",
			"imTV_scBlack:TextView", "imTV_scBlue:TextView", "imTV_scCyan:TextView", "imTV_scDkGray:TextView",
			"imTV_scGray:TextView", "imTV_scGreen:TextView", "imTV_scLtGray:TextView", "imTV_scMagenta:TextView",
			"imTV_scRed:TextView", "imTV_scWhite:TextView", "imTV_scYellow:TextView", "imTV_scBrown:TextView"},
		{"call", "RelativeLayout01:RelativeLayout/LinearLayout",
			"callButtonGroupLinearLayout:LinearLayout/RelativeLayout", "callTV_label1:TextView",
			"callTV_duration:TextView", "callTV_remoteSipid:TextView", "callLinearLayout04Init:LinearLayout",
			"callDisplayArea:ImageView/LinearLayout", "callIB_mute:ImageButton", "callIB_hold:ImageButton",
			"callIB_music:ImageButton", "callIB_video:ImageButton", "callIB_contacts:ImageButton",
			"callIB_end:ImageButton"},
		{"app_share", "callTV_label1:TextView", "callTV_remoteSipid:TextView", "videoDisplayArea:ImageView/LinearLayout",
			"LinearLayout02:LinearLayout", "LinearLayout04:LinearLayout/LinearLayout", "as_displayKey:TextView",
			"as_keyboard:EditText", "as_toggleMode:TextView"},
		{"dtmf_call", "dtmf00:Button", "dtmf01:Button", "dtmf02:Button", "dtmf03:Button", "dtmf04:Button",
			"dtmf05:Button", "dtmf06:Button", "dtmf07:Button", "dtmf08:Button", "dtmf09:Button", "dtmfAsterix:Button",
			"dtmfHash:Button", "dtmfBtnCancel:Button"},
	};

	/** The views VideoCall looks up; each of its three layouts holds them all. */
	private static final String[] VIDEO_CALL = {"LinearLayout_VideoCall:LinearLayout", "callRlButtonsArea:RelativeLayout",
		"LinearLayout02:LinearLayout", "callTV_label1:TextView", "callTV_remoteSipid:TextView",
		"callTV_duration:TextView/RelativeLayout", "LinearLayoutVideoArea:LinearLayout/LinearLayout",
		"RelativeLayout04:RelativeLayout/LinearLayout", "videoDisplayArea:ImageView/RelativeLayout",
		"videoDisplayArea02:ImageView/RelativeLayout", "videoDisplayArea03:ImageView/RelativeLayout",
		"LocalContainer:LinearLayout/RelativeLayout", "LinearLayoutPreview:LinearLayout/LinearLayout",
		"LinearLayout05:LinearLayout/RelativeLayout", "callIB_mute:ImageButton/LinearLayout", "callIB_hold:ImageButton",
		"callIB_music:ImageButton", "callIB_video:ImageButton", "callIB_localVideo:ImageButton",
		"callIB_pauseVideo:ImageButton", "callIB_contacts:ImageButton/RelativeLayout",
		"callIB_end:ImageButton/RelativeLayout", "vcLlConf:LinearLayout", "vcIbMuteConf:ImageButton",
		"callIB_localVideoConf:ImageButton", "SipSet01:LinearLayout", "SipSet02:LinearLayout", "Sipid01:TextView",
		"Sipid02:TextView", "Sipid03:TextView", "Sipid04:TextView"};

	/**
	 * JUnit builds a new instance for each test, so this field holds the application Robolectric
	 * set up for that test.
	 */
	private final Application app = RuntimeEnvironment.getApplication();

	@Test
	public void everyNameOfTheGivenRClassesHasItsIdInTheResourceTable() throws Exception {
		Resources res = app.getResources();
		// The two R classes are checked separately, and each must pass the count check on its own.
		for (Class<?> r : new Class<?>[] {R.class, com.gartero.UI.R.class}) {
			int count = 0;
			// getDeclaredClasses yields the nested type classes such as id, layout or style. The
			// simple name of each is the resource type name that Resources should report for its
			// ids.
			for (Class<?> type : r.getDeclaredClasses()) {
				for (Field f : type.getFields()) {
					// Fields are read statically with getInt, so every field in these nested
					// classes is expected to be a static int id.
					int id = f.getInt(null);
					// R field names carry underscores where style names have dots, so only a
					// leading Theme_ is turned back. For example, a field Theme_Foo is expected as
					// entry Theme.Foo, while other style fields and all non-style fields are
					// compared as they stand.
					String name = type.getSimpleName().equals("style") ? f.getName().replaceFirst("^Theme_", "Theme.")
							: f.getName();
					// f.toString() names the failing field in each assertion message.
					assertEquals(f.toString(), type.getSimpleName(), res.getResourceTypeName(id));
					assertEquals(f.toString(), name, res.getResourceEntryName(id));
					count++;
				}
			}
			// The total across all nested classes of one R class must be exactly 500, so adding or
			// removing any resource changes this expectation.
			assertEquals(500, count);
		}
	}

	@Test
	public void eachScreenLayoutHasTheViewsItsCodeLooksUp() throws Exception {
		// Layouts are inflated through the app's Theme, so theme attributes inside them resolve
		// against it.
		LayoutInflater inflater = LayoutInflater.from(new ContextThemeWrapper(app, R.style.Theme));
		for (String[] layout : LAYOUTS) {
			// Entry 0 of each row is the layout name and the rest are its view specs.
			checkViews(inflater, layout[0], Arrays.copyOfRange(layout, 1, layout.length));
		}
		// Each size suffix selects one layout, for example video_call_rip480x800, and each of the
		// three must hold every VideoCall view.
		for (String size : new String[] {"320x480", "480x800", "600x1024"}) {
			checkViews(inflater, "video_call_rip" + size, VIDEO_CALL);
		}
	}

	private static void checkViews(LayoutInflater inflater, String layout, String[] views) throws Exception {
		// The layout's root is attached under this FrameLayout, as under a content frame. A spec
		// ending in /FrameLayout, like TopLayout in login, therefore passes only for the root
		// view.
		FrameLayout parent = new FrameLayout(inflater.getContext());
		// Layout and id names resolve by reflection on R, so a name missing from R fails with
		// NoSuchFieldException rather than an assertion.
		inflater.inflate(R.layout.class.getField(layout).getInt(null), parent, true);
		for (String spec : views) {
			// Splitting on either separator gives two or three parts.
			// "caRbWin:RadioButton/RadioGroup" becomes [caRbWin, RadioButton, RadioGroup], while
			// "caBRegister:Button" gives only [caBRegister, Button].
			String[] p = spec.split("[:/]");
			// findViewById searches the whole inflated tree, so the view may sit at any depth.
			View v = parent.findViewById(R.id.class.getField(p[0]).getInt(null));
			String where = layout + ": " + spec;
			assertNotNull(where, v);
			// isInstance accepts subclasses, so a spec naming a base class such as LinearLayout
			// passes for any subclass of it.
			assertTrue(where + " is " + v.getClass(), widget(p[1]).isInstance(v));
			if (p.length > 2) {
				// Only the direct parent is checked, since that parent decides which LayoutParams
				// class the view carries.
				assertTrue(where + " in " + v.getParent().getClass(), widget(p[2]).isInstance(v.getParent()));
			}
		}
	}

	private static Class<?> widget(String name) throws ClassNotFoundException {
		// WebView is looked up in android.webkit and every other name in android.widget. An
		// unknown name throws ClassNotFoundException.
		return Class.forName((name.equals("WebView") ? "android.webkit." : "android.widget.") + name);
	}

	@Test
	public void aCustomTitleScreenOpensUnderTheManifestTheme() {
		// The extra names the menu entry that opened the screen. With it set to "Add Contact", the
		// title must still read "Manage Contact".
		Intent intent = new Intent(app, ManageContact.class).putExtra("MENU_ITEM_NAME", "Add Contact");
		// setup() drives the activity through create, start, resume and visible, so any exception
		// thrown while building its window fails here.
		ManageContact screen = Robolectric.buildActivity(ManageContact.class, intent).setup().get();
		// requestWindowFeature(FEATURE_CUSTOM_TITLE) throws under a theme with an action bar, leaving no views
		assertNotNull(screen.findViewById(R.id.acET_FName));
		// wtTV_title comes from the window_title layout, so finding it through the activity shows
		// the custom title views were installed.
		assertEquals("Manage Contact", ((TextView) screen.findViewById(R.id.wtTV_title)).getText().toString());
	}

	@Test
	public void menusHoldTheItemsTheScreensFindParseAndCompare() {
		// as_options_menu holds four preset values for each of two groups, a custom entry per
		// group and a mute item.
		Menu as = inflate(R.menu.as_options_menu);
		int[] pf = {R.id.asom_ItemPf_1, R.id.asom_ItemPf_2, R.id.asom_ItemPf_3, R.id.asom_ItemPf_4};
		int[] zf = {R.id.asom_ItemZf_1, R.id.asom_ItemZf_2, R.id.asom_ItemZf_3, R.id.asom_ItemZf_4};
		// Index i ties asom_ItemPf_(i+1) and asom_ItemZf_(i+1) to factors[i]; for example, at i =
		// 2 both titles must read exactly "50".
		String[] factors = {"10", "20", "50", "85"};
		for (int i = 0; i < 4; i++) {
			assertEquals(factors[i], as.findItem(pf[i]).getTitle().toString());
			assertEquals(factors[i], as.findItem(zf[i]).getTitle().toString());
			// Each of the eight preset items must be checkable, as must the two custom items
			// below.
			assertTrue(as.findItem(pf[i]).isCheckable() && as.findItem(zf[i]).isCheckable());
		}
		assertTrue(as.findItem(R.id.asom_ItemPf_Custom).isCheckable() && as.findItem(R.id.asom_ItemZf_Custom).isCheckable());
		// MenuBuilder.findItem also searches submenus and returns null when no item has the id.
		assertNotNull(as.findItem(R.id.asom_ItemMute));

		Menu cl = inflate(R.menu.cl_options_menu);
		assertEquals("Add Contact", cl.findItem(R.id.clom_ItemAddContact).getTitle().toString());
		assertEquals("Edit Contact", cl.findItem(R.id.clom_ItemEditContact).getTitle().toString());
		// These items only need to exist; their titles are not checked.
		for (int id : new int[] {R.id.clom_ItemIM, R.id.clom_ItemPstnCall, R.id.clom_ItemCall, R.id.clom_ItemVideoCall,
				R.id.clom_ItemVideoConf, R.id.clom_ItemContactMgnt, R.id.clom_ItemDeleteContact,
				R.id.clom_ItemBlockContact, R.id.clom_ItemUnblockContact, R.id.clom_ItemDeleteGroup,
				R.id.clom_ItemRenameGroup}) {
			assertNotNull(cl.findItem(id));
		}
		// The four presence items must be checkable.
		for (int id : new int[] {R.id.clom_ItemOnline, R.id.clom_ItemBusy, R.id.clom_ItemAway, R.id.clom_ItemAppearOffline}) {
			assertTrue(cl.findItem(id).isCheckable());
		}
	}

	/** A real menu (MenuBuilder), since the menus hold submenus. */
	private Menu inflate(int menuRes) {
		Context ctx = new ContextThemeWrapper(app, R.style.Theme);
		// The PopupMenu is used only to obtain an empty MenuBuilder, and its anchor view is never
		// shown.
		Menu menu = new PopupMenu(ctx, new View(ctx)).getMenu();
		// MenuInflater places submenu items inside this menu, where findItem can reach them.
		new MenuInflater(ctx).inflate(menuRes, menu);
		return menu;
	}

	@Test
	public void rawTonesStringsColoursAndTheImTemplateServeTheCode() throws Exception {
		// AppUtils.copyFile writes the raw resource under this Tones directory with the given file
		// name, and the test reads it back from there.
		File dir = new File(app.getFilesDir(), "Tones");
		AppUtils.copyFile(app, R.raw.musiconhold, "musiconhold.wav", dir.getAbsolutePath());
		byte[] wav = Files.readAllBytes(new File(dir, "musiconhold.wav").toPath());
		// The first four bytes must read RIFF, which shows the copy starts at the beginning of the
		// resource.
		assertEquals("RIFF", new String(wav, 0, 4, "US-ASCII"));
		// played with openRawResourceFd, which fails on compressed entries
		assertTrue(app.getResources().openRawResourceFd(R.raw.ringing).getLength() > 44);
		// Each of the two tones must open as a file descriptor and be longer than 44 bytes.
		assertTrue(app.getResources().openRawResourceFd(R.raw.imarrived).getLength() > 44);

		// These four flag strings must each read exactly "true".
		for (int id : new int[] {R.string.app_create_account, R.string.app_app_share, R.string.app_conference,
				R.string.app_pstn}) {
			assertEquals("true", app.getString(id));
		}
		// The colours for index 0 and index 11 are read through IMController with the app as
		// context, and both must come back as lowercase #rrggbb strings.
		assertEquals("#000000", IMController.getStylePanelFontColor(app, 0));
		assertEquals("#a52a2a", IMController.getStylePanelFontColor(app, 11));

		try (InputStream in = app.getAssets().open("im/im_template.html")) {
			// The \A delimiter matches only at the start of input, so next() returns the whole
			// file as one token, which must define appendIM.
			assertTrue(new Scanner(in, "UTF-8").useDelimiter("\\A").next().contains("function appendIM("));
		}
		// AssetManager.open throws IOException when the asset is missing, which fails the test.
		// The stream is closed at once.
		app.getAssets().open("emoticons/em15.png").close();
	}
}
