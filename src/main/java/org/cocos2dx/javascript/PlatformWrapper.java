/*
 * Static bridge that gives game code device, storage, network, version and manifest meta-data
 * details, copies text to the clipboard and opens an SMS composer. Nearly every method reads the
 * static mContext, which only the constructor sets, so an instance must be built before the static
 * calls are used. Several methods cast that context to Activity, so it must be one. The
 * constructor also picks internal or external storage for update assets and saves the choice;
 * getFolderUpdateAssets and getAvailableUpdateAssetMemorySize then follow that choice.
 */
package org.cocos2dx.javascript;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.MediaRecorder;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.provider.Settings;
import android.provider.Telephony;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.json.JSONException;
import org.json.JSONObject;

public class PlatformWrapper 
{
	public final int PluginType = 5;
	
	/**
	 * Shared by all static methods and replaced by each new instance; methods that go through
	 * getActivity need it to be an Activity or the cast fails.
	 */
	public static Context mContext;
	
	/**
	 * Storage choices for update assets; NONE means no choice has been read or made yet.
	 */
	private final static int TYPE_FOLDER_ASSETS_NONE = -1;
	private final static int TYPE_FOLDER_ASSETS_INTERNAL = 0;
	private final static int TYPE_FOLDER_ASSETS_EXTERNAL = 1;
	/**
	 * Preferences key that holds the chosen storage type, so the choice made on first launch is
	 * reused on later launches.
	 */
	private final static String PREF_KEY_TYPE_OF_FOLDER_ASSETS_ID = "type_folder_assets_id2";
	public final static String PREF_FILE_NAME = "PlatformPrefs2";
	/**
	 * Stays NONE until the constructor runs; while it is NONE, the update-asset methods return -1
	 * or an empty path.
	 */
	private static int typeOfFolderAssets = TYPE_FOLDER_ASSETS_NONE;

	private static String externalDataPath = "";
	
	private static String imei = "";
	private static String phoneNumber = "";
	private static String mailAccount = "";
	
	static final String TAG = "platform";
    static boolean bDebug = false;

	private static final int REQUEST_RECORD_AUDIO_PERMISSION = 200;
    private static boolean permissionToRecordAccepted = false;
    private static String [] permissions = {Manifest.permission.RECORD_AUDIO};

    private static String mFileName = "";
    private static MediaRecorder mRecorder = null;
	
	public PlatformWrapper(Context context)
	{
		mContext = context;
		initFolderDownloadAssets();
	}
	
	/**
	 * Debug output is off by default because bDebug starts false.
	 */
	protected static void LogD(String msg)
	{
		if (bDebug)
			Log.d(TAG, msg);
	}
	
	/**
	 * Writes to logcat under TAG and also prints the stack trace to standard error.
	 */
	protected static void LogE(String msg, Exception e) 
	{
		Log.e(TAG, msg, e);
		e.printStackTrace();
	}
	
	/**
	 * Upper-cases the first letter at the start and the first letter after each whitespace, and
	 * leaves all other characters as they are. A non-letter does not use up the flag, so "samsung
	 * galaxy s9" becomes "Samsung Galaxy S9" and "9abc" becomes "9Abc". Null or empty input is
	 * returned unchanged.
	 */
	private static String capitalize(String str) 
	{
        if (TextUtils.isEmpty(str)) 
        {
            return str;
        }
        char[] arr = str.toCharArray();
        boolean capitalizeNext = true;
        String phrase = "";
        for (char c : arr) 
        {
            if (capitalizeNext && Character.isLetter(c)) 
            {
                phrase += Character.toUpperCase(c);
                capitalizeNext = false;
                continue;
            } 
            else if (Character.isWhitespace(c)) 
            {
                capitalizeNext = true;
            }
            phrase += c;
        }
        return phrase;
    }
	
	/**
	 * Below API 11 this does nothing. Otherwise the clipboard write is posted to the UI thread and
	 * the method returns before the copy is done.
	 */
	@SuppressLint("NewApi")
	public static void copyTextToClipboard(final String msg)
	{
	    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) 
	    {
	    	getActivity().runOnUiThread(new Runnable() 
	    	{
	    	    @Override
	    	    public void run() 
	    	    {     
        			ClipboardManager clipboard = (ClipboardManager) mContext.getSystemService(Context.CLIPBOARD_SERVICE);
        			ClipData clip = ClipData.newPlainText("MST|SN", msg);
        			clipboard.setPrimaryClip(clip);
	    	    }
	    	});
	    }
	}
	
	/**
	 * Only MEDIA_MOUNTED counts as available, so a read-only mount returns false.
	 */
	public static boolean externalMemoryAvailable() 
	{
	    return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
	}
	
	private static Activity getActivity() 
    {
		return (Activity) mContext;
	}
	
	/**
	 * If the package lookup fails, a fixed fallback string is returned instead of the manifest
	 * versionName.
	 */
	public static String getAppVersion()
	{
        try 
        {
        	return mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionName;
		} 
        catch (PackageManager.NameNotFoundException e) 
        {
			e.printStackTrace();
		}    
        return "1.0.1";
	}
	
	/**
	 * Free bytes on the volume that holds the app's external files directory, or -1 when external
	 * storage is not mounted. It uses the long StatFs getters on API 18 and later and the int
	 * getters before that.
	 */
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
	public static long getAvailableExternalMemorySize() 
	{
	    if (externalMemoryAvailable()) 
	    {
	        File path = mContext.getExternalFilesDir(null);
	        StatFs stat = new StatFs(path.getPath());
	        long blockSize;
	        long availableBlocks;
	        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2)
	        {
	        	blockSize = stat.getBlockSizeLong();
	        	availableBlocks = stat.getAvailableBlocksLong();
	        }
	        else
	        {
	        	blockSize = stat.getBlockSize();
	        	availableBlocks = stat.getAvailableBlocks();
	        }
	        // Both factors are long, so the product does not overflow int; for example 1,000,000
	        // free blocks of 4096 bytes gives 4,096,000,000.
	        return availableBlocks * blockSize;
	    } 
	    else 
	    {
	        return -1;
	    }
	}
	
	/**
	 * Free bytes on the data partition, using the same API-level split as the external version;
	 * this volume is always queried, with no mount check.
	 */
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
	public static long getAvailableInternalMemorySize() 
	{
		StatFs stat = new StatFs(Environment.getDataDirectory().getPath());
		long blockSize;
        long availableBlocks;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2)
        {
        	blockSize = stat.getBlockSizeLong();
        	availableBlocks = stat.getAvailableBlocksLong();
        }
        else
        {        
        	blockSize = stat.getBlockSize();
        	availableBlocks = stat.getAvailableBlocks();
        }
        return availableBlocks * blockSize;
	}

	public static int getAvailableRAM() 
	{
		ActivityManager activityManager = (ActivityManager)getActivity().getSystemService(Context.ACTIVITY_SERVICE);
		ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
		activityManager.getMemoryInfo(memoryInfo);
		// Converts bytes to whole MiB with truncating division; for example 3,221,225,472 bytes
		// gives 3072.
		return (int) (memoryInfo.availMem / 1048576L);
	}
	
	/**
	 * The external branch can still return -1 when external storage is unmounted after the choice
	 * was made.
	 */
	public static long getAvailableUpdateAssetMemorySize() 
	{
		if (typeOfFolderAssets == TYPE_FOLDER_ASSETS_NONE)
			return -1;		
		if (typeOfFolderAssets == TYPE_FOLDER_ASSETS_INTERNAL)
			return getAvailableInternalMemorySize();
		else
			return getAvailableExternalMemorySize();
	}
	
	public static String getCarrierName() 
	{
        TelephonyManager manager = (TelephonyManager) getContext().getSystemService(Context.TELEPHONY_SERVICE);        
        String carrierName = "";
        if (manager != null) 
        {
            carrierName = manager.getSimOperatorName();
        }
        return carrierName;
    }
	
	/**
	 * Returns 1 for mobile, 2 for Wi-Fi and 0 for neither; a network that is still connecting
	 * counts as connected.
	 */
	public static int getConnectionStatus() 
	{
		ConnectivityManager connManager = (ConnectivityManager)getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Mobile
        NetworkInfo mobile = connManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        boolean isMobile = mobile != null ? mobile.isConnectedOrConnecting() : false;
        // Wifi
        NetworkInfo wifi = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        boolean isWiFi = wifi != null ? wifi.isConnectedOrConnecting() : false;
        // Mobile is checked first, so when both networks are up the result is 1.
        if (isMobile) 
        {
        	return 1;
        } 
        else if (isWiFi) 
        {
        	return 2;
        } 
        else 
        {
        	return 0;
        }
	}

	private static Context getContext() 
	{
		return mContext;
	}

	public static String getDeviceID()
	{
		// Same ANDROID_ID value that getDeviceId returns, read through mContext directly and
		// without logging.
		return Settings.Secure.getString(mContext.getContentResolver(),
				                         Settings.Secure.ANDROID_ID);
	}
	
	public static String getDeviceId() 
	{
		Log.d("cocos2dx - self", "getDeviceId");
		ContentResolver resolver = getContext().getContentResolver();
		return Settings.Secure.getString(resolver, Settings.Secure.ANDROID_ID);
	}
	
	/**
	 * Returns a JSON string with the keys osVersion, deviceId and deviceName, each holding the
	 * empty string that is set just above.
	 */
	public static String getDeviceInfo()
	{
		String os = "";
		String deviceId = "";
		String deviceName = "";
		
		JSONObject json = new JSONObject();
		
		try 
		{
			json.put("osVersion", os);
			json.put("deviceId", deviceId);
			json.put("deviceName", deviceName);
		} 
		catch (JSONException e) 
		{
			e.printStackTrace();
		}
		
		return json.toString();
	}
	
	public static String getDeviceModel() 
	{
		return Build.MODEL;
	}

	public static String getDeviceName()
	{
		Log.d("cocos2dx - self", "getDeviceName");
	    String manufacturer = Build.MANUFACTURER;
	    String model = Build.MODEL;
	    // The prefix check is case-sensitive. A model that starts with the manufacturer name is
	    // returned alone, capitalized; otherwise the result is the capitalized manufacturer, a
	    // space, and the model unchanged, such as "samsung" and "SM-G960F" giving "Samsung
	    // SM-G960F".
	    if (model.startsWith(manufacturer)) 
	    {
	        return capitalize(model);
	    } 
	    else 
	    {
	        return capitalize(manufacturer) + " " + model;
	    }
	}
	
	public static String getDownloadSource()
	{
		return getMetaDataValue("downloadSource");
	}

	public static String getExternalDataPath()
	{
		return externalDataPath;
	}
	
	/**
	 * Builds the folder under the external or internal files directory, as chosen at construction,
	 * and creates any missing parent directories. It returns the absolute path, or "" when no type
	 * was chosen.
	 */
	public static String getFolderUpdateAssets(String folder) 
	{
		if (typeOfFolderAssets == TYPE_FOLDER_ASSETS_EXTERNAL)
		{
			File storage = mContext.getExternalFilesDir(null);
			File updateFolder = new File(storage.getAbsolutePath() + "/" + folder);
			if (!updateFolder.exists())
			{
				updateFolder.mkdirs();
			}
			return updateFolder.getAbsolutePath();
		}
		else if (typeOfFolderAssets == TYPE_FOLDER_ASSETS_INTERNAL)
		{
			File storage = mContext.getFilesDir();
			File updateFolder = new File(storage.getAbsolutePath() + "/" + folder);
			if (!updateFolder.exists())
			{
				updateFolder.mkdirs();
			}
			return updateFolder.getAbsolutePath();
		}
		
		return "";
	}
	
	public static String getIMEI() 
	{
		return imei;
	}
	
	public static String getMailAccount() 
	{
		return mailAccount;
	}
	
	private static int getMetaDataIntValue(String field) 
	{
		try 
        {
			// Bundle.getInt returns 0 when the key is absent, so 0 means a missing entry and -1
			// means the package lookup failed.
			return mContext.getPackageManager().getApplicationInfo(mContext.getPackageName(),PackageManager.GET_META_DATA).metaData.getInt(field);
        } 
        catch (PackageManager.NameNotFoundException e) 
        {
			e.printStackTrace();
		}
		return -1;
	}
	
	private static String getMetaDataValue(String field) 
	{
		try 
        {			
			// Bundle.getString returns null for a missing key, so callers can get null as well as
			// "".
			return mContext.getPackageManager().getApplicationInfo(mContext.getPackageName(),PackageManager.GET_META_DATA).metaData.getString(field);
        } 
        catch (PackageManager.NameNotFoundException e) 
        {
			e.printStackTrace();
		}
		return "";
	}

	public static String getOSVersion()
	{
		return Build.VERSION.RELEASE;
	}

	public static String getPhoneNumber() 
	{
		return phoneNumber;
	}
	
	public static String getPkgName() 
	{
		Log.d("cocos2dx - self", "getPkgName");
		try 
		{
			// Uses the engine activity's context instead of mContext, so this works without a
			// PlatformWrapper instance; it returns "e" on lookup failure.
			return Cocos2dxActivity.getContext().getPackageManager().getPackageInfo(Cocos2dxActivity.getContext().getPackageName(), 0).packageName;
		} 
		catch (PackageManager.NameNotFoundException e) 
		{
			e.printStackTrace();
		}

		return "e";
	}
	
	public static String getPluginVersion() 
	{
		return "0.1.0";
	}
	
	public static int getStoreType() 
	{
		return getMetaDataIntValue("storeType");
	}
	
	public static String getThirdPartySource() {
		return getMetaDataValue("GSNTrackerPartnerID");
	}
	
	public static int getVersionCode()
	{
		try 
        {
			// Returns 0 when the package lookup fails.
			return getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0).versionCode;
		} 
        catch (PackageManager.NameNotFoundException e) 
        {
			e.printStackTrace();
		}    
        return 0;
	}
	
	public static String getVersionName() 
	{
		Log.d("cocos2dx - self", "getVersionName");
		try 
		{
			// Returns "" on failure, unlike getAppVersion, which falls back to a fixed version
			// string.
			return Cocos2dxActivity.getContext().getPackageManager().getPackageInfo(Cocos2dxActivity.getContext().getPackageName(), 0).versionName;
		} 
		catch (PackageManager.NameNotFoundException e) 
		{
			e.printStackTrace();
		}
		return "";
	}
	
	/**
	 * On first run it compares free space and picks internal only when it is strictly larger;
	 * equal sizes choose external. An unmounted external volume reports -1, so internal wins. For
	 * example, internal 2 GB against external 5 GB gives external (1). The choice is then saved
	 * and never recomputed.
	 */
	private void initFolderDownloadAssets() 
	{
		SharedPreferences currentSettings = mContext.getSharedPreferences(PREF_FILE_NAME, Context.MODE_PRIVATE);
        int folderType = currentSettings.getInt(PREF_KEY_TYPE_OF_FOLDER_ASSETS_ID, TYPE_FOLDER_ASSETS_NONE);
        if (folderType == TYPE_FOLDER_ASSETS_NONE)
        {
        	long freeExternalSize = getAvailableExternalMemorySize();
        	long freeInternalSize = getAvailableInternalMemorySize();
        	
        	if (freeInternalSize > freeExternalSize)
        	{
        		folderType = TYPE_FOLDER_ASSETS_INTERNAL;
        	}
        	else
        	{
        		folderType = TYPE_FOLDER_ASSETS_EXTERNAL;
        	}
        	
        	Log.i(TAG, "freeExternalSize: " + freeExternalSize + ", freeInternalSize: " + freeInternalSize + ", folderType: " + folderType);
	    	
        	SharedPreferences.Editor editor = mContext.getSharedPreferences(PREF_FILE_NAME, Context.MODE_PRIVATE).edit();
	        editor.putInt(PREF_KEY_TYPE_OF_FOLDER_ASSETS_ID, folderType);
	        // commit writes synchronously, so the saved choice is on disk before the constructor
	        // returns.
	        editor.commit();
        }
        
        // Static assignment, so the latest instance's choice applies to every caller.
        typeOfFolderAssets = folderType;
	}
	
	public static int isInstalledApp(String pkgName)
	{
		PackageManager pm = mContext.getPackageManager();
		boolean appInstalled = false;
		try 
		{
			// Only the lookup result matters; NameNotFoundException means the package is not
			// installed.
			pm.getPackageInfo(pkgName, PackageManager.GET_ACTIVITIES);
			appInstalled = true;
		} 
		catch (PackageManager.NameNotFoundException e) 
		{
			appInstalled = false;
		}

		// Reports the result as 1 or 0 instead of a boolean.
		if (appInstalled) 
		{
			return 1;
		} 
		else 
		{
			return 0;
		}
	}

	/**
	 * Opens the user's SMS app with the number and body filled in; the user still has to send the
	 * message.
	 */
	@TargetApi(Build.VERSION_CODES.KITKAT)
	public static void sendSMS(String jsonParams)
	{	
		Log.i(TAG, "sendSMS1: " + jsonParams);
		// jsonParams is a JSON object with "phoneNo" and "msg". On any parse error msg is reset to
		// empty, but phoneNo keeps whatever was read before the error.
		String phoneNo = "";
		String msg = "";
		
		try 
		{
			JSONObject json = new JSONObject(jsonParams);
			
			phoneNo = json.getString("phoneNo");
			msg = json.getString("msg");
		} 
		catch (Exception ex) 
		{
			ex.printStackTrace();
			msg = "";
		}
		
		// On API 19 and later it uses an ACTION_SENDTO smsto: URI; earlier versions use an
		// ACTION_VIEW intent carrying the address and body extras.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
		{
	        String defaultSmsPackageName = Telephony.Sms.getDefaultSmsPackage(getActivity());
	    
	        Intent sendIntent = new Intent(Intent.ACTION_SENDTO);
	        sendIntent.setType("text/plain");
	        sendIntent.putExtra("sms_body", msg);
	        sendIntent.setData(Uri.parse("smsto:" + phoneNo));
	    
	        // With no default SMS app reported, the intent stays unrestricted and the system
	        // resolves which app handles it.
	        if (defaultSmsPackageName != null)
	        {
	            sendIntent.setPackage(defaultSmsPackageName);
	        }
	        
	        getActivity().startActivity(sendIntent);
	    }
	    else // For early versions
	    {
	        Intent smsIntent = new Intent(Intent.ACTION_VIEW);
	        smsIntent.setType("vnd.android-dir/mms-sms");
	        smsIntent.putExtra("address", phoneNo);
	        smsIntent.putExtra("sms_body", msg);
	        getActivity().startActivity(smsIntent);
	    }
	}
}
