/*
 * Opens Android system settings screens from the activity returned by UTSAndroid.getUniActivity().
 * Most entry points pass a settings action to openSettings, which builds an intent, optionally
 * adds FLAG_ACTIVITY_NEW_TASK and starts it. If starting throws, openSettings falls back to
 * openAppSettings, which opens this app's details page. The notification, VPN and hotspot
 * functions pick their intent by API level or by an explicit component. Each ByJs function
 * forwards its arguments unchanged to the matching function.
 */
package uts.sdk.modules.czAppsetting

import android.app.admin.DevicePolicyManager
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings

import io.dcloud.uts.UTSAndroid

/**
 * asAnotherTask is passed straight through to openSettings, so true starts the screen with
 * FLAG_ACTIVITY_NEW_TASK. Any failure to start lands on the app details page.
 */
fun openWIFISettings(asAnotherTask: Boolean = false) {
	openSettings(Settings.ACTION_WIFI_SETTINGS, asAnotherTask);
}
fun openWirelessSettings(asAnotherTask: Boolean = false) {
	openSettings(Settings.ACTION_WIRELESS_SETTINGS, asAnotherTask);
}
fun openLocationSettings(asAnotherTask: Boolean = false) {
	openSettings(Settings.ACTION_LOCATION_SOURCE_SETTINGS, asAnotherTask);
}
fun openSecuritySettings(asAnotherTask: Boolean = false) {
	openSettings(Settings.ACTION_SECURITY_SETTINGS, asAnotherTask);
}
fun openLockAndPasswordSettings(asAnotherTask: Boolean = false) {
	openSettings(DevicePolicyManager.ACTION_SET_NEW_PASSWORD, asAnotherTask);
}
fun openBluetoothSettings(asAnotherTask: Boolean = false) {
	openSettings(Settings.ACTION_BLUETOOTH_SETTINGS, asAnotherTask);
}
fun openDataRoamingSettings(asAnotherTask: Boolean = false) {
	openSettings(Settings.ACTION_DATA_ROAMING_SETTINGS, asAnotherTask);
}
fun openDateSettings(asAnotherTask: Boolean = false) {
	openSettings(Settings.ACTION_DATE_SETTINGS, asAnotherTask);
}
fun openDisplaySettings(asAnotherTask: Boolean = false) {
	openSettings(Settings.ACTION_DISPLAY_SETTINGS, asAnotherTask);
}
fun openNotificationSettings(asAnotherTask: Boolean = false) {
	// From API 26 this opens the per-app notification page and names the package through
	// EXTRA_APP_PACKAGE. On older versions it opens the app details page instead. This start is
	// not inside a try, so an exception from startActivity reaches the caller.
	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
		val intent = Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
		intent.putExtra(Settings.EXTRA_APP_PACKAGE, UTSAndroid.getUniActivity()!!.getPackageName());
		if (asAnotherTask) {
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		UTSAndroid.getUniActivity()!!.startActivity(intent);
	} else {
		openAppSettings(asAnotherTask);
	}
}
fun openSoundSettings(asAnotherTask: Boolean = false) {
	openSettings(Settings.ACTION_SOUND_SETTINGS, asAnotherTask);
}
fun openInternalStorageSettings(asAnotherTask: Boolean = false) {
	openSettings(Settings.ACTION_INTERNAL_STORAGE_SETTINGS, asAnotherTask);
}
fun openBatteryOptimizationSettings(asAnotherTask: Boolean = false) {
	openSettings(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS, asAnotherTask);
}
fun openAppSettings(asAnotherTask: Boolean = false) {
	// The details screen needs a URI of the form "package:<name>", which Uri.fromParts("package",
	// name, null) builds. openSettings and openSettingsWithCustomIntent both use this function as
	// their fallback. Its own start is not caught.
	val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
	if (asAnotherTask) {
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	}
	intent.setData(Uri.fromParts("package", UTSAndroid.getUniActivity()!!.getPackageName(), null));
	UTSAndroid.getUniActivity()!!.startActivity(intent);
}
fun openNFCSettings(asAnotherTask: Boolean = false) {
	openSettings(Settings.ACTION_NFC_SETTINGS, asAnotherTask);
}
fun openDeviceSettings(asAnotherTask: Boolean = false) {
	openSettings(Settings.ACTION_SETTINGS, asAnotherTask);
}
fun openVPNSettings(asAnotherTask: Boolean = false) {
	// API 24 and later use the platform constant. Earlier versions pass a literal action string.
	// Both paths fall back to app details if no activity handles the action.
	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
		openSettings(Settings.ACTION_VPN_SETTINGS, asAnotherTask);
	} else {
		openSettings("android.net.vpn.SETTINGS", asAnotherTask);
	}
}
fun openAccessibilitySettings(asAnotherTask: Boolean = false) {
	openSettings(Settings.ACTION_ACCESSIBILITY_SETTINGS, asAnotherTask);
}
fun openDevelopmentSettings(asAnotherTask: Boolean = false) {
	openSettings(Settings.ACTION_APPLICATION_DEVELOPMENT_SETTINGS, asAnotherTask);
}
fun openHotspotSettings(asAnotherTask: Boolean = false) {
	// An explicit component targets the settings app's tethering activity directly. If that class
	// is absent on the device, startActivity throws and openSettingsWithCustomIntent falls back to
	// app details.
	val intent = Intent();
	intent.setClassName("com.android.settings", "com.android.settings.TetherSettings");
	openSettingsWithCustomIntent(intent, asAnotherTask);
}

/**
 * url is used as an intent action, not parsed as a URI. Any Exception thrown while starting sends
 * the call to openAppSettings with the same asAnotherTask value. For example,
 * openDataRoamingSettings(true) tries ACTION_DATA_ROAMING_SETTINGS in a new task; if no activity
 * handles it, app details opens, also in a new task.
 */
fun openSettings(url: String, asAnotherTask: Boolean = false) {
	try {
		val intent = Intent(url);
		if (asAnotherTask) {
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		UTSAndroid.getUniActivity()!!.startActivity(intent);
	}
	catch (e: Exception) {
		openAppSettings(asAnotherTask);
	}
}

/**
 * The flag is added to the caller's own Intent object, so it is still set after this returns. The
 * fallback on failure is the same as in openSettings.
 */
fun openSettingsWithCustomIntent(intent: Intent, asAnotherTask: Boolean = false) {
	try {
		if (asAnotherTask) {
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		UTSAndroid.getUniActivity()!!.startActivity(intent);
	}
	catch (e: Exception) {
		openAppSettings(asAnotherTask);
	}
}

/**
 * Each ByJs entry point has the same default of false and adds no logic of its own.
 */
fun openWIFISettingsByJs(asAnotherTask: Boolean = false) {
	openWIFISettings(asAnotherTask)
}
fun openWirelessSettingsByJs(asAnotherTask: Boolean = false) {
	openWirelessSettings(asAnotherTask)
}
fun openLocationSettingsByJs(asAnotherTask: Boolean = false) {
	openLocationSettings(asAnotherTask)
}
fun openSecuritySettingsByJs(asAnotherTask: Boolean = false) {
	openSecuritySettings(asAnotherTask);
}
fun openLockAndPasswordSettingsByJs(asAnotherTask: Boolean = false) {
	openLockAndPasswordSettings(asAnotherTask);
}
fun openBluetoothSettingsByJs(asAnotherTask: Boolean = false) {
	openBluetoothSettings(asAnotherTask);
}
fun openDataRoamingSettingsByJs(asAnotherTask: Boolean = false) {
	openDataRoamingSettings(asAnotherTask);
}
fun openDateSettingsByJs(asAnotherTask: Boolean = false) {
	openDateSettings(asAnotherTask);
}
fun openDisplaySettingsByJs(asAnotherTask: Boolean = false) {
	openDisplaySettings(asAnotherTask);
}
fun openNotificationSettingsByJs(asAnotherTask: Boolean = false) {
	openNotificationSettings(asAnotherTask);
}
fun openSoundSettingsByJs(asAnotherTask: Boolean = false) {
	openSoundSettings(asAnotherTask);
}
fun openInternalStorageSettingsByJs(asAnotherTask: Boolean = false) {
	openInternalStorageSettings(asAnotherTask);
}
fun openBatteryOptimizationSettingsByJs(asAnotherTask: Boolean = false) {
	openBatteryOptimizationSettings(asAnotherTask);
}
fun openAppSettingsByJs(asAnotherTask: Boolean = false) {
	openAppSettings(asAnotherTask);
}
fun openNFCSettingsByJs(asAnotherTask: Boolean = false) {
	openNFCSettings(asAnotherTask);
}
fun openDeviceSettingsByJs(asAnotherTask: Boolean = false) {
	openDeviceSettings(asAnotherTask);
}
fun openVPNSettingsByJs(asAnotherTask: Boolean = false) {
	openVPNSettings(asAnotherTask);
}
fun openAccessibilitySettingsByJs(asAnotherTask: Boolean = false) {
	openAccessibilitySettings(asAnotherTask);
}
fun openDevelopmentSettingsByJs(asAnotherTask: Boolean = false) {
	openDevelopmentSettings(asAnotherTask);
}
fun openHotspotSettingsByJs(asAnotherTask: Boolean = false) {
	openHotspotSettings(asAnotherTask);
}
/**
 * The action string reaches openSettings unchecked, so an unknown action ends on the app details
 * page.
 */
fun openSettingsByJs(url: String, asAnotherTask: Boolean = false) {
	openSettings(url, asAnotherTask);
}
/**
 * The caller's intent is mutated as described for openSettingsWithCustomIntent.
 */
fun openSettingsWithCustomIntentByJs(intent: Intent, asAnotherTask: Boolean = false) {
	openSettingsWithCustomIntent(intent, asAnotherTask);
}
