/*
 * Checks PlatformWrapper's static answers against Robolectric's shadowed Android services. Each
 * test launches AppActivity, whose onCreate builds a PlatformWrapper holding the activity as its
 * static context, then sets up a service through its shadow and calls the wrapper. The
 * update-assets storage choice is made when the wrapper is built and saved in shared preferences.
 * So free space and storage state must be set before start(), and later launches reuse the saved
 * choice.
 */
package org.cocos2dx.javascript;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowTelephony;

@RunWith(RobolectricTestRunner.class)
public class PlatformWrapperTest
{
	/**
	 * Block size the StatFs shadow reports, so an expected byte count is a block count times this.
	 */
	private static final long BLOCK = ShadowStatFs.BLOCK_SIZE;

	/**
	 * Creates, starts and resumes a fresh AppActivity, so onCreate runs again and the wrapper's
	 * static context points at the newest activity.
	 */
	private static AppActivity start()
	{
		return Robolectric.buildActivity(AppActivity.class).setup().get();
	}

	/**
	 * The app's external files directory, which holds the update folder when external storage was
	 * chosen.
	 */
	private static File externalDir()
	{
		return RuntimeEnvironment.getApplication().getExternalFilesDir(null);
	}

	/**
	 * Registers 5000 total blocks for each path, with the given counts as both free and available
	 * blocks.
	 */
	private static void freeBlocks(int external, int internal)
	{
		ShadowStatFs.registerStats(externalDir(), 5000, external, external);
		ShadowStatFs.registerStats(Environment.getDataDirectory(), 5000, internal, internal);
	}

	/**
	 * Reads the folder type the wrapper saved: 1 for external, 0 for internal, and -1 here when
	 * nothing was saved.
	 */
	private static int savedFolderType(Context context)
	{
		return context.getSharedPreferences(PlatformWrapper.PREF_FILE_NAME, Context.MODE_PRIVATE).getInt("type_folder_assets_id2", -1);
	}

	@Test
	public void startPicksExternalOnATieAndKeepsTheSavedChoice()
	{
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Equal free space, 100 blocks each, still selects external storage (type 1).
		freeBlocks(100, 100);
		AppActivity activity = start();
		assertSame(activity, PlatformWrapper.mContext);
		assertEquals(1, savedFolderType(activity));
		assertEquals(100 * BLOCK, PlatformWrapper.getAvailableUpdateAssetMemorySize());

		// Internal now has 900 free blocks to external's 10, yet the second launch keeps the saved
		// external choice and reports 10 blocks.
		freeBlocks(10, 900);
		start();
		assertEquals(10 * BLOCK, PlatformWrapper.getAvailableUpdateAssetMemorySize());
		// getFolderUpdateAssets returns the path of the named subfolder, which must exist as a
		// directory afterwards.
		File folder = new File(PlatformWrapper.getFolderUpdateAssets("update"));
		assertEquals(new File(externalDir(), "update"), folder);
		assertTrue(folder.isDirectory());
	}

	@Test
	public void startPicksInternalWhenExternalIsNotMounted()
	{
		// Removed external storage forces internal (type 0), though external shows 900 free blocks
		// against 10.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		freeBlocks(900, 10);
		AppActivity activity = start();
		assertEquals(0, savedFolderType(activity));
		assertEquals(10 * BLOCK, PlatformWrapper.getAvailableUpdateAssetMemorySize());
		File folder = new File(PlatformWrapper.getFolderUpdateAssets("update"));
		assertEquals(new File(activity.getFilesDir(), "update"), folder);
		assertTrue(folder.isDirectory());
	}

	@Test
	public void storageSpaceIsAvailableBlocksTimesBlockSize()
	{
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		freeBlocks(300, 200);
		start();
		assertTrue(PlatformWrapper.externalMemoryAvailable());
		assertEquals(300 * BLOCK, PlatformWrapper.getAvailableExternalMemorySize());
		assertEquals(200 * BLOCK, PlatformWrapper.getAvailableInternalMemorySize());

		// The state change after launch takes effect at once, so availability is checked on each
		// call; unavailable external storage reports -1 instead of a size.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		assertFalse(PlatformWrapper.externalMemoryAvailable());
		assertEquals(-1, PlatformWrapper.getAvailableExternalMemorySize());
	}

	@Test
	public void availableRamDropsThePartialMiB()
	{
		AppActivity activity = start();
		ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
		// 3 MiB plus 1048575 bytes reports 3, since anything below a full MiB is discarded.
		info.availMem = 3 * 1048576L + 1048575L;
		shadowOf((ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(info);
		assertEquals(3, PlatformWrapper.getAvailableRAM());
	}

	@Test
	public void connectionStatusPrefersMobileOverWifi()
	{
		AppActivity activity = start();
		ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Status codes: 1 when mobile is connected, whatever wifi does; 2 when only wifi is; 0
		// when neither is, including a missing wifi entry.
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, network(ConnectivityManager.TYPE_MOBILE, true));
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, network(ConnectivityManager.TYPE_WIFI, true));
		assertEquals(1, PlatformWrapper.getConnectionStatus());
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, network(ConnectivityManager.TYPE_MOBILE, false));
		assertEquals(2, PlatformWrapper.getConnectionStatus());
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, null);
		assertEquals(0, PlatformWrapper.getConnectionStatus());

		// The carrier name is the SIM operator name the telephony service reports.
		shadowOf((TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE)).setSimOperatorName("Carrier One");
		assertEquals("Carrier One", PlatformWrapper.getCarrierName());
	}

	/**
	 * Builds a NetworkInfo whose detailed and coarse states agree, with subtype 0 and marked
	 * available.
	 */
	private static NetworkInfo network(int type, boolean connected)
	{
		return ShadowNetworkInfo.newInstance(connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
				type, 0, true, connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
	}

	@Test
	public void deviceIdentityComesFromTheDevice()
	{
		AppActivity activity = start();
		// Both spellings of the id getter return the secure ANDROID_ID setting.
		Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3");
		assertEquals("a1b2c3", PlatformWrapper.getDeviceID());
		assertEquals("a1b2c3", PlatformWrapper.getDeviceId());
		ShadowBuild.setModel("Pixel 9");
		assertEquals("Pixel 9", PlatformWrapper.getDeviceModel());
		assertEquals(Build.VERSION.RELEASE, PlatformWrapper.getOSVersion());
		assertEquals("{\"osVersion\":\"\",\"deviceId\":\"\",\"deviceName\":\"\"}", PlatformWrapper.getDeviceInfo());
	}

	@Test
	public void deviceNameCapitalizesAndAddsTheManufacturerOnlyWhenMissing()
	{
		start();
		// When the model starts with the manufacturer, each model word gets its first letter
		// capitalized, so 1abc becomes 1Abc; otherwise the capitalized manufacturer is put before
		// the unchanged model.
		ShadowBuild.setManufacturer("samsung");
		ShadowBuild.setModel("samsung 1abc def");
		assertEquals("Samsung 1Abc Def", PlatformWrapper.getDeviceName());
		ShadowBuild.setModel("galaxy s24");
		assertEquals("Samsung galaxy s24", PlatformWrapper.getDeviceName());
	}

	@Test
	public void appVersionAndPackageComeFromTheManifest()
	{
		start();
		// Expected values match the manifest the test build runs with: version name 1.0, code 1.
		assertEquals("1.0", PlatformWrapper.getAppVersion());
		assertEquals("1.0", PlatformWrapper.getVersionName());
		assertEquals(1, PlatformWrapper.getVersionCode());
		assertEquals("org.cocos2dx.javascript", PlatformWrapper.getPkgName());
		assertEquals("0.1.0", PlatformWrapper.getPluginVersion());
	}

	@Test
	public void distributionDataComesFromTheManifestMetaData()
	{
		start();
		// Source names and store type are read from the application's meta-data entries.
		assertEquals("store", PlatformWrapper.getDownloadSource());
		assertEquals(1, PlatformWrapper.getStoreType());
		assertEquals("partner", PlatformWrapper.getThirdPartySource());
	}

	@Test
	public void installedAppIsOneAndAnyOtherZero()
	{
		start();
		// Results are ints: 1 for an installed package, such as the app's own, and 0 otherwise.
		assertEquals(1, PlatformWrapper.isInstalledApp("org.cocos2dx.javascript"));
		assertEquals(0, PlatformWrapper.isInstalledApp("org.example.absent"));
	}

	@Test
	public void copiedTextIsOnTheClipboard()
	{
		AppActivity activity = start();
		// The copied text must be the first item of the primary clip.
		PlatformWrapper.copyTextToClipboard("code 42");
		ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals("code 42", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
	}

	@Test
	public void sendSmsOpensTheDefaultSmsAppWithNumberAndBody()
	{
		AppActivity activity = start();
		// sendSMS reads phoneNo and msg from its JSON argument and starts an ACTION_SENDTO intent
		// aimed at the default SMS app.
		ShadowTelephony.ShadowSms.setDefaultSmsPackage("com.example.sms");
		PlatformWrapper.sendSMS("{\"phoneNo\":\"0901234567\",\"msg\":\"hello\"}");
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_SENDTO, intent.getAction());
		assertEquals("smsto:0901234567", intent.getDataString());
		assertEquals("hello", intent.getStringExtra("sms_body"));
		assertEquals("com.example.sms", intent.getPackage());
	}

	@Test
	public void sendSmsWithoutJsonOrDefaultAppHasAnEmptyBodyAndNoPackage()
	{
		AppActivity activity = start();
		// Input that is not JSON still starts the intent, with empty number and body; with no
		// default SMS app set, the intent names no package.
		PlatformWrapper.sendSMS("not json");
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals("smsto:", intent.getDataString());
		assertEquals("", intent.getStringExtra("sms_body"));
		assertNull(intent.getPackage());
	}
}
