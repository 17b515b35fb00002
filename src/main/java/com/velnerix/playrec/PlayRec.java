/*
 * PlayRec gives the game a static API over a recording SDK class that is loaded at runtime, either
 * from the app's own classpath or from an APK file through PluginManager. Each public call is
 * passed on through reflected Method objects cached in DlLoadRec, and a fallback (false, null or
 * RecordingMode_ERR) is returned while nothing is loaded or when the call throws. Init is
 * asynchronous: init stores the activity, key and listener, and then a worker thread prepares a
 * local SDK. onSDKLocalPreped loads the class and posts a message so that the SDK's own init runs
 * on initHandler's thread. It can also start a download whose success retries preparation without
 * downloading. All state sits in static fields shared by every caller.
 */
package com.velnerix.playrec;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.velnerix.dynamicload.internal.PluginManager;
import com.velnerix.dynamicload.internal.PluginPackage;
import com.velnerix.utils.Configs;
import com.velnerix.utils.SdkDownloadRun;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URI;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/***
 * 
 * Only one entry
 *
 */
public class PlayRec {

    /**
     * Sent to the SDK as "dlLibVersion" in setExtraInfo and printed by initLog.
     */
    public static final int  DLLibVersion = 14;
	
	/**
	 * Application context, set in init
	 */
	public static Context mAppContext = null;


    /**
     * Log tag for every message from the outer class; DlLoadRec has its own tag.
     */
    public static final String TAG = "PlayRec";

	 /**
     * mode define
     */
    public static final int RecordingMode_Normal = 0;
    public static final int RecordingMode_Clip = 1;
    /**
     * Returned by getRecordingMode when no SDK is loaded or its answer cannot be parsed as an int.
     */
    public static final int RecordingMode_ERR = 2;
    
    /**
     * Init result define
     */
    private static final int INIT_BASE = -0xf50000;

    public static final int INIT_DONE  = 0;
    /**
     * Codes are offsets from a negative base, so INIT_FAILED is -0xf50000 + 1 = -0xf4ffff;
     * initHandler prints codes with %x, so this one appears in the log as 0xff0b0001.
     */
    public static final int INIT_FAILED = (INIT_BASE+1);
    /**
     * The value init returns on success; the real result comes later through onInitResult.
     */
    public static final int INIT_IN_PROGRESS = (INIT_BASE+3);
    public static final int INIT_DEVICE_UNSUPPORTED=(INIT_BASE+4);
    /**
     * Declared but not produced in this class; INIT_UPDATE_FAILED comes from onSDKDownloadEnd.
     */
    public static final int INIT_UPDATING=(INIT_BASE+5);
    public static final int INIT_UPDATE_FAILED=(INIT_BASE+6);
    
	/**
	 * Needed by prepSdkLocal, by PluginManager.getInstance and by the SDK's init, all of which run
	 * after init has returned.
	 */
	private static Activity mActivity;
	/**
	 * Activity name read from the manifest meta-data; init stops before loading anything when it
	 * is missing.
	 */
	private static String mGameActivityName;

	private static String mGameKey;

	/**
	 * Called from initHandler's thread for results, but onUpdateDownloading is called directly on
	 * the download worker thread.
	 */
	private static PlayRecInitResultListener mPlayRecInitResultListener;


	/**
	 * Set only when loadClass succeeds, and never cleared afterwards; while it is null every
	 * forwarding method returns at once.
	 */
	private static DlLoadRec mDlLoadRec = null;

    /**
     * init
     * @param activity The game activity
     * @param gameKey The game key
     * @param playRecInitResultListener  result callback
     */
	public static int init(Activity activity, String gameKey, PlayRecInitResultListener playRecInitResultListener) {
		// The application context outlives the activity and is what SdkDownloadRun receives later.
		mAppContext = activity.getApplicationContext();
        initLog();

		Configs.initConfig(activity);
		if(Configs.logDl){
			Log.i(TAG, "init ...");
		}

        mActivity = activity;
		mPlayRecInitResultListener = playRecInitResultListener;

		// getGameActivity returns null when the key is missing, and isEmpty treats null and ""
		// alike.
		mGameActivityName = getGameActivity(activity);
		if (TextUtils.isEmpty(mGameActivityName)) {
			Log.e(TAG, "init failed, game activity name is empty.");
			return INIT_FAILED;
		}

        mGameKey = gameKey;

        // This only fails if starting the preparation thread throws; load and download failures
        // are reported later through the listener.
        if (!reInvokeSdkLoad(true))
            return INIT_FAILED;

        return INIT_IN_PROGRESS;
	}

    /**
     * Debug flags are switched on by the presence of marker files named logDl and guiDl in the
     * SDK's sdcard folder; the gLogInit guard keeps the first values for the rest of the process.
     */
    public static void initLog()
    {
        if(gLogInit)
        {
            Log.w(TAG, "Dbg log support already init!!");
            return;
        }
        Configs.logDl = (new File(Configs.mStr_SdkDir_sdcard + "/logDl")).exists();
        Configs.guiDl = (new File(Configs.mStr_SdkDir_sdcard + "/guiDl")).exists();
        gLogInit = true;

        Log.i(TAG, "init Dbg log support(dlVer=" + DLLibVersion
                + ", logDl=" + Configs.logDl
                + ", guiDl=" + Configs.guiDl + ") ...");
    }

    /**
     * Set once by initLog and never reset.
     */
    public static boolean gLogInit = false;


    /**
     * bDownload true lets onSDKLocalPreped start a background download after local preparation.
     */
    public static boolean	   reInvokeSdkLoad(boolean bDownload)
    {
        return invokeSdkLocalPrep(bDownload);
    }


    /**
     * Before an SDK with setExFeature is loaded, the map is kept in mMap_ExFeature_Init and null
     * is returned; invokeInit passes it on just before the SDK's init and then clears it.
     */
    public static Map setExFeature(Map mapExFeature)
    {
        if(mDlLoadRec != null && mDlLoadRec.mSetExFeatureMethod != null)
        {
            try {
                // The receiver is the Class object itself, so these calls only succeed when the
                // SDK methods are static, because Method.invoke ignores the receiver only for
                // static methods.
                Object ret = mDlLoadRec.mSetExFeatureMethod.invoke(mDlLoadRec.mMagicRecClazz, mapExFeature);
                if(ret instanceof Map)
                    return (Map) ret;
                if (Configs.logDl) Log.e(TAG, "setExFeature do not return a Map object");
            } catch (Exception e) {
                Log.e(TAG, "setExFeature", e);
            }
            return null;
        }
        else
        {
            mMap_ExFeature_Init = mapExFeature;
            return null;
        }
    }

    /**
     * Returns null when nothing is loaded, when the SDK has no getExFeature, or when it returns a
     * non-Map.
     */
    public static Map getExFeature()
    {
        if(mDlLoadRec != null && mDlLoadRec.mGetExFeatureMethod != null)
        {
            try {
                Object ret = mDlLoadRec.mGetExFeatureMethod.invoke(mDlLoadRec.mMagicRecClazz);
                if(ret instanceof Map)
                    return (Map) ret;
                if (Configs.logDl) Log.e(TAG, "getExFeature do not return a Map object");
            } catch (Exception e) {
                Log.e(TAG, "getExFeature", e);
            }
            return null;
        }
        return null;
    }

    /**
     * set recording mode
     * @param mode : RecordingMode_Normal or RecordingMode_Clip
     */
    public static boolean setRecordingMode(int mode) {
		// parseBoolean is true only for "true" in any case; a null return makes toString throw,
		// and the catch turns that into false.
		if (mDlLoadRec == null) return false;
		try {
			return Boolean.parseBoolean(mDlLoadRec.mSetRecordingModeMethod.invoke(mDlLoadRec.mMagicRecClazz, mode).toString());
		} catch (Exception e) {
			Log.e(TAG, "setRecordingMode", e);
		}
		return false;
	}

    /**
     * get recording mode
     * @return RecordingMode_Normal, RecordingMode_Clip or RecordingMode_ERR
     */
    public static int getRecordingMode() {
		if (mDlLoadRec == null) return RecordingMode_ERR;
		try {
			// A non-numeric answer throws NumberFormatException and ends as RecordingMode_ERR.
			return Integer.parseInt(mDlLoadRec.mGetRecordingModeMethod.invoke(mDlLoadRec.mMagicRecClazz).toString());
		} catch (Exception e) {
			Log.e(TAG, "getRecordingMode", e);
		}
		return RecordingMode_ERR;
	}

    /**
     * start recording
     * @return true means suc.
     */
    public static boolean startRecording() {
		if (mDlLoadRec == null) return false;
		try {
			return Boolean.parseBoolean(mDlLoadRec.mStartRecordingMethod.invoke(mDlLoadRec.mMagicRecClazz).toString());
		} catch (Exception e) {
			Log.e(TAG, "startRecording", e);
		}
		return false;
	}

    /**
     * stop recording
     * @param stopListener      stop cb
     * @param saveVideo         whether save video
     * @param saveListener      save cb
     * @return true means suc, false means failed.
     */
    public static boolean stopRecording(PlayRecRecordingStopListener stopListener, boolean saveVideo, PlayRecVideoSaveListener saveListener) {
		if (mDlLoadRec == null) return false;
		try {
			// saveVideo is boxed to Boolean by the varargs call; both listeners are passed through
			// to the SDK as they are.
			return Boolean.parseBoolean(mDlLoadRec.mStopRecordingMethod.invoke(mDlLoadRec.mMagicRecClazz, stopListener, saveVideo, saveListener).toString());
		} catch (Exception e) {
			Log.e(TAG, "stopRecording", e);
		}
		return false;
	}


    /**
     * co-uses with stopRecording
     */
    public static boolean saveVideoAfterStopRecording(PlayRecVideoSaveListener saveListener) {
		if (mDlLoadRec == null) return false;
		try {
			// Intended to follow a stopRecording made with saveVideo false, per the Javadoc; the
			// order itself is not checked here.
			return Boolean.parseBoolean(mDlLoadRec.mSaveVideoAfterStopRecordingMethod.invoke(mDlLoadRec.mMagicRecClazz, saveListener).toString());
		} catch (Exception e) {
			Log.e(TAG, "saveVideoAfterStopRecording", e);
		}
		return false;
	}

    /**
     * co-uses with stopRecording
     * and this method calls after saveVideoAfterStopRecording
     */
    public static boolean showShareVideoWindowAfterStopRecording()
    {
        if (mDlLoadRec == null) return false;
        try {
            // The result is parsed the same way as the other boolean calls, so anything but "true"
            // means false.
            return Boolean.parseBoolean(mDlLoadRec.mShowShareVideoWindowAfterStopRecordingMethod.invoke(mDlLoadRec.mMagicRecClazz).toString());
        } catch (Exception e) {
            Log.e(TAG, "showShareVideoWindowAfterStopRecording", e);
        }
        return false;
    }

    /**
     * clip and share
     * have a clip ui
     * after clipping, sdk will call a share dialog considering platform
     * @param saveListener      save cb
     */
    public static boolean clipRecording(PlayRecVideoSaveListener saveListener)
    {
        if(mDlLoadRec == null) return false;
        try {
            // The listener is handed to the SDK and called back from there, not from this class.
            return Boolean.parseBoolean(mDlLoadRec.mClipRecordingMethod.invoke(mDlLoadRec.mMagicRecClazz, saveListener).toString());
        } catch (Exception e) {
            Log.e(TAG, "clipRecording", e);
        }
        return false;
    }

    public static URI getVideoLocalPath(String videoId)
    {
        if(mDlLoadRec == null) return null;
        try {
            // The SDK's string must be a valid URI; for example "/sdcard/my clip.mp4" has a space,
            // so new URI throws URISyntaxException and null is returned.
            return new URI(mDlLoadRec.mGetVideoLocalPathMethod.invoke(mDlLoadRec.mMagicRecClazz, videoId).toString());
        } catch (Exception e) {
            Log.e(TAG, "getVideoLocalPath", e);
        }
        return null;
    }

    /**
     * is recording
     */
    public static boolean isRecording() {
		if (mDlLoadRec == null) return false;
		try {
			// Reports the SDK's own state; false also covers "not loaded" and "call failed".
			return Boolean.parseBoolean(mDlLoadRec.mIsRecordingMethod.invoke(mDlLoadRec.mMagicRecClazz).toString());
		} catch (Exception e) {
			Log.e(TAG, "isRecording", e);
		}
		return false;
	}


    /**
     * exit
     */
    public static void exit() {
		if (mDlLoadRec == null) return;
		try {
			// mDlLoadRec stays set after exit, so later calls still reach the SDK class.
			mDlLoadRec.mExitMethod.invoke(mDlLoadRec.mMagicRecClazz);
		} catch (Exception e) {
			Log.e(TAG, "exit", e);
		}
	}

    public static void showWin()
    {
        if(mDlLoadRec == null) return;
        try {
            // Exceptions are logged and swallowed, so the caller gets no signal that the window
            // did not open.
            mDlLoadRec.mShowWinMethod.invoke(mDlLoadRec.mMagicRecClazz);
        } catch (Exception e) {
            Log.e(TAG, "showWin", e);
        }
    }

    public static void showUserVideoWin()
    {
        if(mDlLoadRec == null) return;
        try {
            // Unlike the other wrappers, a failure thrown inside the SDK is unwrapped and printed
            // to stderr rather than to Log, and it is still not passed to the caller.
            mDlLoadRec.mShowUserVideoWinMethod.invoke(mDlLoadRec.mMagicRecClazz);
        }
        catch (InvocationTargetException ex)
        {
            Throwable targetException = ex.getCause();
            targetException.printStackTrace();

            try {
                throw targetException;
            } catch (Throwable throwable) {
                throwable.printStackTrace();
            }
        }
        catch (Exception e) {
            Log.e(TAG, "showUserVideoWin", e);
        }
    }

    public static void videoPreview(String videoId)
    {
        if(mDlLoadRec == null) return;
        try {
            // videoId is passed through unchecked; null reaches the SDK as null.
            mDlLoadRec.mVideoPreviewMethod.invoke(mDlLoadRec.mMagicRecClazz, videoId);
        } catch (Exception e) {
            Log.e(TAG, "videoPreview", e);
        }
    }

    public static void showFloatingController()
    {
        if(mDlLoadRec == null) return;
        try {
            // Same pattern as showWin: a no-op until the SDK is loaded.
            mDlLoadRec.mShowFloatingControllerMethod.invoke(mDlLoadRec.mMagicRecClazz);
        } catch (Exception e) {
            Log.e(TAG, "showFloatingController", e);
        }
    }

    public static void hideFloatingController()
    {
        if(mDlLoadRec == null) return;
        try {
            // Pairs with showFloatingController; nothing here tracks whether the controller is
            // shown.
            mDlLoadRec.mHideFloatingControllerMethod.invoke(mDlLoadRec.mMagicRecClazz);
        } catch (Exception e) {
            Log.e(TAG, "hideFloatingController", e);
        }
    }

	/*
	 * Following methods are only for internal call
	 */
	private static int invokeInit() {

		// Runs only on initHandler's thread and only after mDlLoadRec has been set, so the SDK
		// gets extra info, then any pending features, then init, in that order.
		if(Configs.logDl){Log.i(TAG, "invokeInit ...");}
		try {
            setExtraInfo();
            if(mMap_ExFeature_Init != null)
            {
                setExFeature(mMap_ExFeature_Init);
                mMap_ExFeature_Init = null;
            }
			String str = mDlLoadRec.mInitMethod.invoke(mDlLoadRec.mMagicRecClazz, mActivity, mGameKey, "", mGameActivityName, mPlayRecInitResultListener, true).toString();
			// A non-numeric result throws here and the method returns INIT_FAILED.
			int ret = Integer.parseInt(str);
			Log.i(TAG, "invokeInit str:" + str);
			return ret;
		} catch (Exception e) {
			Log.e(TAG, "invokeInit", e);
		}
		return INIT_FAILED;
	}

    /**
     * Holds a feature map given before the SDK was loaded; null means nothing is pending.
     */
    private static Map  mMap_ExFeature_Init = null;

    /**
     * set extra info, before init
     */
    private static void setExtraInfo() {
        // When the SDK lacks setExtraInfo the Method field is null and invoke throws; the catch
        // logs it and init goes on regardless.
        if (mDlLoadRec == null) return;
        try {
            HashMap<String, Object> extraInfo = new HashMap<String, Object>();

            // sdkDynLoad is true for an APK loaded through PluginManager and false for the class
            // on the app's own classpath.
            extraInfo.put("sdkDynLoad", new Boolean(!mDlLoadRec.mDevStatic));
            if (mDlLoadRec.mStrApkPath != null)
                extraInfo.put("sdkFileName", mDlLoadRec.mStrApkPath);
            if (mDlLoadRec.mPkgInfo != null)
                extraInfo.put("sdkPackageInfo", mDlLoadRec.mPkgInfo);
            extraInfo.put("dlLibVersion", new Integer(DLLibVersion));


            mDlLoadRec.mSetExtraInfoMethod.invoke(mDlLoadRec.mMagicRecClazz, extraInfo);
        } catch (Exception e) {
            Log.e(TAG, "setExtraInfo", e);
        }
    }

    private static String getGameActivity(Activity activity) {
		String name = null;
		String strKey = "com.velnerix.playsdk.game-activity";
		try {
			// Reads application-level meta-data from the app's own manifest entry; any lookup
			// failure is logged and treated as missing.
			ApplicationInfo appInfo = activity.getPackageManager().getApplicationInfo(activity.getPackageName(), PackageManager.GET_META_DATA);
			if (appInfo.metaData != null) {
				name = appInfo.metaData.getString(strKey);
			}
		} catch (Exception ex) {
			name = null;
			Log.e(TAG, "ERR in find Game Activity", ex);
		}
		if (name == null) {
			Log.e(TAG, "ERR: make sure AndroidManifest.xml have proper <meta-data android:name=\"" + strKey + "\" android:value=\"Your-Game-Activity\" />");
			return null;
		}
		return name;
	}

	/**
	 * post init result to the listener on the handler thread
	 */
	private static void notifyInitResult(int ret) {
        // what 0 means "report this code to the listener"; arg1 carries the INIT_* value.
        Message msg = Message.obtain();
        msg.what = 0;
        msg.arg1 = ret;
        initHandler.sendMessage(msg);
	}

	private static void notifyInitInvoke() {
		// what 1 means "call the SDK's init now", so that it runs on initHandler's thread and not
		// on a worker thread.
		Message msg = Message.obtain();
		msg.what = 1;
		initHandler.sendMessage(msg);
	}

	@SuppressLint("HandlerLeak")
	static Handler initHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
            if(msg.what == 0)
            {
                if (mPlayRecInitResultListener != null)
                {
                    Log.i(TAG, String.format("0 onInitResult: 0x%x", msg.arg1));
                    mPlayRecInitResultListener.onInitResult(msg.arg1);
                }
            }
            else if(msg.what == 1) {
                int ret = invokeInit();
                // A 0 result is not forwarded here; the listener was handed to the SDK's init,
                // which receives it directly.
                if(ret != 0) {
                    if (mPlayRecInitResultListener != null) {
                        Log.i(TAG, String.format("1 onInitResult: 0x%x", ret));
                        mPlayRecInitResultListener.onInitResult(ret);
                    }
                }
            }
		}
	};


    /*****
     * SDK Local preparation
     * Aux: invokeSdkLocalPrep/onSDKLocalPreped/onSDKDownloading/onSDKDownloadEnd
     ***/
    private static boolean invokeSdkLocalPrep(final boolean bDownload)
    {
        // The thread is started and true returned straight away; the prepared DlLoadRec, or null,
        // reaches onSDKLocalPreped on that worker thread.
        boolean bInvoke = false;
        try {
            new Thread(new Runnable()
            {
                @Override
                public void run() {
                    DlLoadRec dlLoadRec = SdkDownloadRun.prepSdkLocal(mActivity, mGameKey);
                    onSDKLocalPreped(dlLoadRec, bDownload);
                }
            }).start();
            bInvoke = true;
        } catch (Exception e) {
            bInvoke = false;
            Log.e(TAG, "invokeSdkLocalPrep", e);
        }
        return bInvoke;
    }


    private static void	onSDKLocalPreped(DlLoadRec dlLoadRec, boolean bDownload){
        try {
            // Cases: no local SDK and no download gives INIT_FAILED at once; no local SDK with a
            // download leaves the result to onSDKDownloadEnd; a loaded SDK posts the init call.
            if (dlLoadRec == null && !bDownload) {
                notifyInitResult(INIT_FAILED);
                return;
            }
            if (dlLoadRec != null) {
                if (dlLoadRec.loadClass())
                    mDlLoadRec = dlLoadRec;
                // A development static or debug build turns off the download, so the local class
                // is the only one used.
                if (mDlLoadRec != null && (mDlLoadRec.mDevStatic || mDlLoadRec.mDevDebug)) {
                    // for development, abort download
                    bDownload = false;
                    Log.w(TAG, "develop static/debug version, abort SDK download!");
                }
            }

            // This checks the static field, so an SDK loaded by an earlier call also counts even
            // when this loadClass failed.
            if (mDlLoadRec != null) { // load new class ok, invoke here
                notifyInitInvoke();
            }
            else // load failed, if no download, report init failed
                if(!bDownload){
                    Log.e(TAG, "load sdk failed, and no downloading running");
                    notifyInitResult(INIT_FAILED);
                }
        } catch (Exception e) {
            Log.e(TAG, "onSDKLocalPrep", e);
        }

        try {
            // The download starts even after a successful local load unless a development build
            // cleared bDownload.
            if (bDownload)
                new Thread(new SdkDownloadRun(mAppContext, mGameKey, new SdkDownloadRun.CB_Download() {
                    @Override
                    public void onDownloading(long lCurSize, long lTotSize) {
                        onSDKDownloading(lCurSize, lTotSize);
                    }

                    @Override
                    public void onResult(SdkDownloadRun.Stat stat) {
                        onSDKDownloadEnd(stat);
                    }
                })).start();
        } catch (Exception e) {
            Log.e(TAG, "onSDKLocalPreped invoke download", e);
        }
    }

    /**
     * The long sizes are cast to int, so values above Integer.MAX_VALUE wrap around.
     */
    private static void	onSDKDownloading(long lCurSize, long lTotSize){
        if(mPlayRecInitResultListener != null)
            mPlayRecInitResultListener.onUpdateDownloading((int)lCurSize, (int)lTotSize);
    }

    private static void	onSDKDownloadEnd(SdkDownloadRun.Stat stat){
        try {
            // A failed download only reports INIT_UPDATE_FAILED when no SDK is loaded; otherwise
            // the loaded one stays in use.
            if (stat != SdkDownloadRun.Stat.SUCCESS) {
                Log.e(TAG, "download SDK got " + stat.toString() + ", mDlLoadRec=" + mDlLoadRec);
                if (mDlLoadRec == null)
                    notifyInitResult(INIT_UPDATE_FAILED);
            } else {
                Log.i(TAG, "sdk download successfully, old mDlLoadRec=" + mDlLoadRec);
                // After a successful download with nothing loaded, preparation is retried without
                // a further download, so a second failure reports INIT_FAILED instead of looping.
                if (mDlLoadRec == null) {
                    invokeSdkLocalPrep(false);
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "onSDKDownloadEnd", e);
        }
    }

    /**
     * Records where the SDK comes from (classpath or APK file plus PackageInfo) and, after
     * loadClass, the loaded class and its looked-up methods.
     */
    public static class DlLoadRec{
        public static final String TAG = "PlayRec.DlLoadRec";

        /**
         * In static mode debug is forced off and the path and package info are dropped; otherwise
         * fileApk must not be null.
         */
        public DlLoadRec(boolean bDevStatic, boolean bDevDebug, File fileApk, PackageInfo pkgInfo){
            mDevStatic = bDevStatic;
            mDevDebug = !mDevStatic && bDevDebug;
            mStrApkPath = mDevStatic ? null : fileApk.getAbsolutePath();
            mPkgInfo = mDevStatic ? null : pkgInfo;
        }

        public String	toString(){

            String strRet = "PlayRec.DlLoadRec$DlLoadRec";
            try {
                String strAdd = "/";
                strAdd += "@DevStatic:" + mDevStatic;
                strAdd += "@DevDebug:" + mDevDebug;
                if (mStrApkPath != null) {
                    File fileAPK = new File(mStrApkPath);
                    strAdd += "@File:" + fileAPK.getName();
                    strAdd += "@Date:" + Configs.gDateFormat_default.format(new Date(fileAPK.lastModified()));
                }
                if (mPkgInfo != null)
                    strAdd += "@VerC:" + mPkgInfo.versionCode;
                if (mInitMethod != null)
                    strAdd += "@InitMethod:" + Integer.toHexString(mInitMethod.hashCode());
                return strRet + strAdd;
            }catch (Exception ex){
                return strRet;
            }
        }

        /**
         * Returns true only if the class loads and every required method is found; the three
         * optional methods may be missing.
         */
        private boolean	loadClass(){
            try {
                if (mDevStatic) {
                    // Static mode looks the class up through the app's own class loader.
                    mMagicRecClazz = Class.forName(Configs.STRCLS_NAME_PLAYSDK);
                } else {
                    PluginManager pluginManager = PluginManager.getInstance(mActivity);
                    mPluginPackage = pluginManager.loadApk(mStrApkPath);
                    // initialize=true runs the class's static initializers while it loads from the
                    // plugin's class loader.
                    mMagicRecClazz = Class.forName(Configs.STRCLS_NAME_PLAYSDK, true, mPluginPackage.classLoader);
                }
                Log.i(TAG, "loadClass package/class finish: mMagicRecClazz=" + mMagicRecClazz + ", File=" + mStrApkPath);
            }catch (Exception ex){
                Log.e(TAG, "loadClass package/class", ex);
                return false;
            }

            try{
                // getMethod finds only public methods, inherited ones included, with exactly these
                // parameter types.
                mSetExtraInfoMethod = mMagicRecClazz.getMethod("setExtraInfo", Map.class);
            }catch (Exception ex){
                mSetExtraInfoMethod = null;//invoke an non-exist method will exception
                if(Configs.logDl)
                    Log.e(TAG, "NO setExtraInfo method");
            }

            try{
                mSetExFeatureMethod = mMagicRecClazz.getMethod("setExFeature", Map.class);
            }catch (Exception ex){
                mSetExFeatureMethod = null;
                if(Configs.logDl)
                    Log.e(TAG, "NO setExFeature method");
            }

            try{
                mGetExFeatureMethod = mMagicRecClazz.getMethod("getExFeature");
            }catch (Exception ex){
                mGetExFeatureMethod = null;
                if(Configs.logDl)
                    Log.e(TAG, "NO getExFeature method");
            }

            try {
                // The required lookups share one try, so a single missing or changed signature
                // fails the whole load and leaves mDlLoadRec unset.
                mInitMethod = mMagicRecClazz.getMethod("init", Activity.class, String.class, String.class, String.class, PlayRecInitResultListener.class, boolean.class);
                mExitMethod = mMagicRecClazz.getMethod("exit");
                mSetRecordingModeMethod = mMagicRecClazz.getMethod("setRecordingMode", int.class);
                mGetRecordingModeMethod = mMagicRecClazz.getMethod("getRecordingMode");
                mStartRecordingMethod = mMagicRecClazz.getMethod("startRecording");
                mStopRecordingMethod = mMagicRecClazz.getMethod("stopRecording", PlayRecRecordingStopListener.class, boolean.class, PlayRecVideoSaveListener.class);
                mSaveVideoAfterStopRecordingMethod = mMagicRecClazz.getMethod("saveVideoAfterStopRecording", PlayRecVideoSaveListener.class);
                mShowShareVideoWindowAfterStopRecordingMethod = mMagicRecClazz.getMethod("showShareVideoWindowAfterStopRecording");
                mClipRecordingMethod = mMagicRecClazz.getMethod("clipRecording", PlayRecVideoSaveListener.class);
                mGetVideoLocalPathMethod = mMagicRecClazz.getMethod("getVideoLocalPath", String.class);
                mIsRecordingMethod = mMagicRecClazz.getMethod("isRecording");
                mShowWinMethod = mMagicRecClazz.getMethod("showWin");
                mShowUserVideoWinMethod = mMagicRecClazz.getMethod("showUserVideoWin");
                mVideoPreviewMethod = mMagicRecClazz.getMethod("videoPreview", String.class);
                mShowFloatingControllerMethod = mMagicRecClazz.getMethod("showFloatingController");
                mHideFloatingControllerMethod = mMagicRecClazz.getMethod("hideFloatingController");


                // Set only after all required lookups succeed; it is the value loadClass returns.
                mStatLoaded = true;
                Log.i(TAG, "loadClass getMethod finish");
            }catch (Exception ex){
                mStatLoaded = false;
                Log.e(TAG, "loadClass getMethod", ex);
            }

            return mStatLoaded;
        }

        /**
         * Stays false until loadClass finishes its required lookups.
         */
        private boolean	mStatLoaded = false;

        private boolean mDevStatic = false;
        private boolean mDevDebug = false;
        private String mStrApkPath;
        private PackageInfo mPkgInfo;

        private PluginPackage mPluginPackage;
        /**
         * Used as the receiver of every invoke, which suits static SDK methods.
         */
        private Class<?> mMagicRecClazz;

        private Method mInitMethod;
        private Method mExitMethod;
        private Method mSetExtraInfoMethod;
        private Method mSetExFeatureMethod;
        private Method mGetExFeatureMethod;
        private Method mSetRecordingModeMethod;
        private Method mGetRecordingModeMethod;
        private Method mStartRecordingMethod;
        private Method mStopRecordingMethod;
        private Method mSaveVideoAfterStopRecordingMethod;
        private Method mShowShareVideoWindowAfterStopRecordingMethod;
        private Method mClipRecordingMethod;
        private Method mGetVideoLocalPathMethod;
        private Method mIsRecordingMethod;
        private Method mShowWinMethod;
        private Method mShowUserVideoWinMethod;
        private Method mVideoPreviewMethod;
        private Method mShowFloatingControllerMethod;
        private Method mHideFloatingControllerMethod;

    };

	/*
	 * Following interfaces are for game
	 */

    public interface PlayRecRecordingStopListener {
        /**
         * called when stop recording success, can be saved video segment by following call PlayRecVideoSaveListener
         */
        void onRecoringStopped();
    }

    /**
     * onInitResult receives INIT_* codes from this class or the value returned by the SDK's init.
     */
    public interface PlayRecInitResultListener {
        /*
         * called when init done
         */
        void onInitResult(int ret);
        /*
         * called while the SDK update is downloading
         */
        void onUpdateDownloading(int  lCurSize, int lTotSize);
    }

    public interface PlayRecListener {

        /**
         * Called when recording has begun.
         */
        void onRecordingStarted();

        /**
         * Called when the recording has been paused.
         */
        void onRecordingPaused();

        /**
         * Called when the recording has been resumed.
         */
        void onRecordingResumed();

        /**
         * Called on X second after the recording was started.
         */
        void onRecordingProgress(long seconds);

        /**
         * Called when recording has been stopped, whether by stopRecording or error
         */
        void onRecordingStopped();

        /**
         * Called when recording has been stopped with error
         */
        void onRecordingStoppedWithError(int error);
    }


    /**
     * The String passed back is the kind of id taken by getVideoLocalPath and videoPreview.
     */
    public interface PlayRecVideoSaveListener {
        void onPlayRecVideoSaved(String videoId);
    }
}
