/*
 * Detects the handset model from Build.DEVICE and fills shared static fields with per-model
 * settings. The constructor is the entry point: it stores the detected model in MY_DEVICE, records
 * the SDK level, then runs setInfo, which reads MY_DEVICE. All state is static, so other code
 * reads these fields directly after one instance has been created.
 */
package com.gartero.myapputils;

import android.os.Build;

import com.gartero.dUtil.utils.Dlog;

public class AppDeviceInfo {
	public enum BUILD_DEVICE {
		UNKNOWN, G1_DREAM, G2_SAPPHIRE, G3_HERO, DROID_SHOLES, EVO_SUPERSONIC,SGALAXY_GT_I9000, DELL_STREAK, DELLSTREAK_QSD8250_SURF, NVIDIA_HARMONY
	};

	/**
	 * Stays UNKNOWN until an AppDeviceInfo is constructed.
	 */
	public static BUILD_DEVICE MY_DEVICE = BUILD_DEVICE.UNKNOWN;
	public static int SDK_RELEASE;

	public static final int CAPTURE_FRAME_RATE = 19;
	public static final int ENCODED_FRAME_RATE = 7;
	/**
	 * Starts as an empty string and changes only when setInfo picks a per-model value.
	 */
	public static String CONFIG_BYTES = "";
	private static final String CONFIG_BYTES_G1_HTC = "000001B002000001B5090000010000000120008440FA285020F0A31F";
	private static final String CONFIG_BYTES_G2_HTC = "000001B002000001B5090000010000000120008440FA285020F0A31F";
	private static final String CONFIG_BYTES_G3_HTC = "000001B002000001B50900000100000001200084400A285020F0A31F";
	private static final String CONFIG_BYTES_DROID_MOTO = "000001B002000001B509000001000000012000845D4C285020F0A31F";
	private static final String CONFIG_BYTES_EVO_HTC = "000001B004000001B50900000100000001200084400A285020F0A31F";
	private static final String CONFIG_BYTES_GALAXY_SAMSUNG = "000001B01E000001B58913000001000000012000C888800A50A041E1";
	private static final String CONFIG_BYTES_STREAK_DELL = "000001B002000001B509000001000000012000845D4C285020F0A21F060102000001F8";
	public final static String CONFIG_BYTES_DEFAULT = "000001B001000001B58913000001000000012000C48D8800550584121463000001B24C61766335322E32392E30000001B3001087";

	public static boolean IS_DROID = false;
	public static boolean IS_EVO = false;
	public static boolean IS_NVIDIA = false;
	public static boolean IS_DELLSTREAK = false;

	public static boolean IS_FRONT_CAMERA_SUPPORT = false;

	public static boolean SCREEN_RES_IN_PORT_320x480 = false;
	public static boolean SCREEN_RES_IN_PORT_480x800 = false;
	public static boolean SCREEN_RES_IN_PORT_600x1024 = false;

	private static final String TAG = "AppDeviceInfo";

	public AppDeviceInfo() {
		// Must run before setInfo, which switches on MY_DEVICE.
		MY_DEVICE = getDevice();
		SDK_RELEASE = android.os.Build.VERSION.SDK_INT;
		setInfo();
	}

	/**
	 * Walks the enum in declaration order and returns the first constant whose derived name
	 * matches Build.DEVICE, ignoring case. It returns UNKNOWN if none match.
	 */
	public static BUILD_DEVICE getDevice() {

		String androidDevice = Build.DEVICE;
		String currentDevice = null;

		for (int i = 0; i < BUILD_DEVICE.values().length; i++) {

			currentDevice = BUILD_DEVICE.values()[i].name();
			int ind = 0;

			// This constant is special-cased because its device name, GT-I9000, cannot be cut from
			// the enum name.
			if (BUILD_DEVICE.values()[i] == BUILD_DEVICE.SGALAXY_GT_I9000) {
				currentDevice = "GT-I9000";
			} else {
				// the Build.DEVICE name follows the first underscore of the enum name
				ind = currentDevice.indexOf("_");
				// For example, G1_DREAM gives "DREAM" and DELLSTREAK_QSD8250_SURF gives
				// "QSD8250_SURF". UNKNOWN has no underscore (ind is -1), so it is compared whole.
				if (ind > 0)
					currentDevice = currentDevice.substring(ind + 1);
			}

			if (androidDevice.equalsIgnoreCase(currentDevice))
				return BUILD_DEVICE.values()[i];

		}

		return BUILD_DEVICE.UNKNOWN;
	}

	public static void setInfo() {
		// Each case sets only some fields, and fields a case does not touch keep their earlier
		// values. NVIDIA_HARMONY and SGALAXY_GT_I9000 leave CONFIG_BYTES unchanged.
		switch (MY_DEVICE) {

		case DELLSTREAK_QSD8250_SURF:
			CONFIG_BYTES = CONFIG_BYTES_STREAK_DELL;
			IS_FRONT_CAMERA_SUPPORT = false;
			break;
		case DELL_STREAK:
			CONFIG_BYTES = CONFIG_BYTES_STREAK_DELL;

			IS_DELLSTREAK = true;
			break;
		case G2_SAPPHIRE:
			CONFIG_BYTES = CONFIG_BYTES_G2_HTC;
			break;
		case NVIDIA_HARMONY:
			IS_NVIDIA = true;
			break;
		case G1_DREAM:
			CONFIG_BYTES = CONFIG_BYTES_G1_HTC;
			break;
		case G3_HERO:
			CONFIG_BYTES = CONFIG_BYTES_G3_HTC;
			break;
		case DROID_SHOLES:
			CONFIG_BYTES = CONFIG_BYTES_DROID_MOTO;
			IS_DROID = true;
			break;
		case EVO_SUPERSONIC:
			CONFIG_BYTES = CONFIG_BYTES_EVO_HTC;
			IS_EVO = true;
			IS_FRONT_CAMERA_SUPPORT = true;
			break;
		case SGALAXY_GT_I9000:
			IS_FRONT_CAMERA_SUPPORT = true;
			break;
		default:
			// UNKNOWN reaches this branch.
			Dlog.log(TAG, "setInfo unknow device");
		}

		Dlog.log(TAG, "setInfo CONFIG_BYTES : " + CONFIG_BYTES);
		Dlog.log(TAG, "setInfo FRONT_CAMERA_SUPPORT : "
				+ IS_FRONT_CAMERA_SUPPORT);

	}

}
