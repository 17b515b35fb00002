package com.velnerix.utils;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Environment;
import android.util.Log;

import com.velnerix.playrec.PlayRec;

import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;

public class Configs {
	public static final String TAG = "PlayRec/Conf";
	
	public static final boolean LOG = true;
	public static final boolean withDbg_sdcard = false;
	public static final boolean withDbg_nosign = false;
	public static final boolean withDbg_apkver = false;
	public static final boolean withTmpApk = false;
	
	public static boolean logDl = false;
	public static boolean guiDl = false;
	
	public static final String STRHOST_SDK_UPGRADE = "dl.update-server.example";
	public static final String STRURL_SDK_FILEPREF = "update/sdk-enc/latest";
	public static final String STRURL_SDK_VERCHECK = "update/need-update";
	
	 /** 标识 PlaySDK 功能类 */
	public static final String STRCLS_NAME_PLAYSDK = "com.velnerix.magicsdk.MagicRec";
	public static final String STRCLS_NAME_CONFEX1 = "com.example.playsdk.ConfigEx01"; 
	
	/** URL 编码字符集 */
	public static final Charset gCharset_encode = Charset.forName("UTF-8");
	
	//ISO 8601 format (with milliseconds): "yyyy-MM-dd'T'HH:mm:ss.SSSZ"
	public static final DateFormat gDateFormat_default =
			new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.getDefault()); 
	
	public static final String mStr_SdkDir_sdcard = 
			Environment.getExternalStorageDirectory().getAbsolutePath()+"/playsdk/sdk";
	private static String mStr_SdkDir = mStr_SdkDir_sdcard;
	
	public static ClassLoader sPluginClassloader = Configs.class.getClassLoader();
	
	/** SDK 与 插件功能模块的头部数据结构 */ 
	static class PlaySDKHead {
		public final long mHeadLen;
		public final long mHeadVer;
		public final long mEncVer;
		public final long mPkgLen;
		public final long mPkgCode;
		public final String mPkgVer;
		public final String mFileName;
		public PlaySDKHead(long lHeadLen, long lHeadVer, long lEncVer, long lPkgLen, long lPkgCode,
				String strPkgVer,
				String strFileName) {
			mHeadLen = lHeadLen;
			mHeadVer = lHeadVer;
			mEncVer = lEncVer;
			mPkgLen = lPkgLen;
			mPkgCode = lPkgCode;
			mPkgVer = strPkgVer;
			mFileName = strFileName;
		}
		@Override
		public String toString() {
			String strRet = "PlaySDKHead", strAdd = "";
			try {
				strAdd += "@mHeadLen:"+mHeadLen;
				strAdd += "@mHeadVer:"+mHeadVer;
				strAdd += "@mEncVer:"+mEncVer;
				strAdd += "@mPkgLen:"+mPkgLen;
				strAdd += "@mPkgCode:"+mPkgCode;
				strAdd += "@mPkgVer:"+mPkgVer;
				strAdd += "@mFileName:"+mFileName;
			} catch(Exception e) {
				// ignore exception
				return strRet;
			}
			return strRet+"("+strAdd+")";
		}
	}
	
/** 某些配置必须在程序启动后才能确定 */
public static void initConfig(Context context) {
	try {
		mStr_SdkDir = context.getFilesDir().getAbsolutePath()+"/playsdk/sdk"+PlayRec.DLLibVersion;
	}catch(Exception e) {
		mStr_SdkDir = mStr_SdkDir_sdcard;
		Log.e(TAG, "initConfig", e);
	}
}

public static String getSdkDir() {
	return mStr_SdkDir;
}

public static String getVerCheckUrl(int iVerC, String strGameId) {
	String strURL = null;
	try {
		String strURL_args = _getURL_args(iVerC, strGameId);
		strURL = "http://"+STRHOST_SDK_UPGRADE+"/"
				+STRURL_SDK_VERCHECK+"?"
				+strURL_args;
	}catch(Exception e) {
		Log.e(TAG, "exception in vercheck URL encode", e);
	}
	return strURL;
}

public static String getDownloadUrl(int iVerC, String strGameId) {
	String strURL = null;
	try {
		String strURL_args = _getURL_args(iVerC, strGameId);
		strURL = "http://"+STRHOST_SDK_UPGRADE+"/"
				+STRURL_SDK_FILEPREF+"?"
				+strURL_args;
	}catch(Exception e) {
		Log.e(TAG, "exception in download URL encode", e);
	}
	return strURL;
}

@TargetApi(11)
public static void setSoLastModifiedTime(Context cxt, String soName, long time) {
    SharedPreferences prefs =
    		cxt.getSharedPreferences("dynamic_load_configs",
    				Context.MODE_MULTI_PROCESS);
    prefs.edit()
    	.putLong(soName, time)
    	.apply();
}

@TargetApi(11)
public static long getSoLastModifiedTime(Context cxt, String soName) {
    SharedPreferences prefs =
    		cxt.getSharedPreferences("dynamic_load_configs",
    				Context.MODE_MULTI_PROCESS);
    return prefs.getLong(soName, 0);
}

private static String _getURL_args(int iVerC, String strGameId) {
	String strURL_args = null;
	try {
		String strEncode = gCharset_encode.name();
		strURL_args = "version="+iVerC
				+"&dllibversion="+PlayRec.DLLibVersion
				+"&platform=android"
				+(strGameId==null?"":("&game_id="+URLEncoder.encode(strGameId, strEncode)))
				+"&sysversion="+Build.VERSION.SDK_INT
				+"&sysmodel="+URLEncoder.encode(Build.MODEL, strEncode)
				+"&brand="+URLEncoder.encode(Build.BRAND, strEncode)
				;
	}catch(Exception e) {
		Log.e(TAG, "exception in URL args encode", e);
	}
	return strURL_args;
}
}
