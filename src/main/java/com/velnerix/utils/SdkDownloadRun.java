/*
 * Prepares the packaged SDK APK that the game runtime loads, and fetches newer builds in the
 * background. prepSdkLocal tries three sources in turn: a static debug flag read by reflection
 * from a config class, a debug APK on external storage, and then the normal path. The normal path
 * promotes a previously downloaded update file, unpacks the bundled asset, keeps whichever of
 * asset and local copy has the higher package code, and asks a server whether that version is
 * still usable. It then strips the header (XOR-decoding when the header version is at least 1)
 * into a temporary APK whose signing certificate must match a fixed string. run() downloads the
 * next build into the update file, using the version that gVerLocal received from the last
 * verified normal-mode load. Every file write goes through a numbered temp file that saveFile_lock
 * hands out and saveFile_unlock renames into place.
 */
package com.velnerix.utils;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.util.Log;

import com.velnerix.playrec.PlayRec;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Runnable so the download can run on a worker thread; each instance carries the context, game id
 * and callback that httpDownFile needs.
 */
public final class SdkDownloadRun implements Runnable
{

    /**
     * Log tag for every message in this class; public and non-final, so other code can reassign
     * it.
     */
    public static String TAG = "PlayRec/Download";

    /**
     * Outcome reported through CB_Download.onResult: httpDownFile sets CANCEL for a non-200 reply,
     * BROKEN for a short copy, FAILED for an exception or a bad downloaded header, and SUCCESS
     * otherwise.
     */
    public static enum Stat
    {
        INIT,
        SUCCESS,
        FAILED,
        BROKEN,
        CANCEL,
        PROGRESS,
    }

    /**
     * Callback with empty default bodies, so callers override only what they need; onDownloading
     * receives -1 as the total when the server sends no content length.
     */
    public static class CB_Download
    {
        public void onResult(Stat stat){}
        public void onDownloading(long lCurSize, long lTotSize){}
    }

    /**
     * Minimum number of milliseconds between two progress callbacks during a download.
     */
    protected final int SEND_MSG_INTERVAL = 2000;

    protected static final int VCODE_NOT_EXIST = 0;

    /**
     * Package code of the last SDK verified in normal mode, written by _prepSdkLocal_compose and
     * read by run() to build the download URL; static, so it is shared by all instances and stays
     * 0 until a verified load sets it.
     */
    protected static long gVerLocal = 0;

    protected final Context mContext;
    protected final String mStrGameId;
    /**
     * May be null, in which case httpDownFile fires no progress or result callbacks.
     */
    protected final CB_Download mCB_Download;
    public SdkDownloadRun(Context context, String strGameId, CB_Download cbDownload)
    {
        mContext = context;
        mStrGameId = strGameId;
        mCB_Download = cbDownload;
    }

    /**
     * Suffix appended to a target path to name its lock file, which saveFile_lock and
     * saveFile_unlock delete when present.
     */
    public static final String STR_SAVEFILE_LOCKSUFF = ".lock";

    private static final boolean USE_FLOCK = false;

    private static final String FNAME_SDK_LOCAL_BASE = "magicsdk_local";  // 本地保存文件名
    private static final String FNAME_SDK_LOCAL_Esdk = "bin";            // 本地SDK文件扩展名
    private static final String FNAME_SDK_LOCAL_Eapk = "apk";            // 本地APK文件扩展名
    /**
     * Resolves to "magicsdk_local.bin"; saveLocalAPK writes the extracted APK beside it as
     * "magicsdk_local.load.apk".
     */
    private static final String FNAME_SDK_LOCAL = FNAME_SDK_LOCAL_BASE + "." + FNAME_SDK_LOCAL_Esdk;
    private static final String FNAME_APK_DEBUG      = "magicsdk_debug.apk";
    /**
     * Plain copy of the bundled asset, refreshed only when it is older than the installed
     * application file.
     */
    private static final String FNAME_SDK_ASSET      = "magicsdk_asset.bin";
    /**
     * Download target for run(); the next prepSdkLocal call renames it over the local file.
     */
    private static final String FNAME_SDK_UPDATE     = "magicsdk_update.bin";
    /**
     * The bundled SDK is read from the asset path "playsdk/magic_single_sdk.bin".
     */
    private static final String ASSET_SDK_PATH       = "playsdk";
    private static final String ASSET_SDK_NAME       = "magic_single_sdk.bin";

    // expected signing certificate of the SDK APK
    private static final String STR_PLAYSDK_SIGN_V01 = "3082036d30820255a00302010202043a731e5d300d06092a864886f70d01010b05003067310b30090603550406130238363110300e060355040813074265696a696e673110300e060355040713074265696a696e673110300e060355040a1307776f6e78696e673110300e060355040b1307776f6e78696e673110300e06035504031307776f6e78696e67301e170d3135303131383130353933315a170d3435303131303130353933315a3067310b30090603550406130238363110300e060355040813074265696a696e673110300e060355040713074265696a696e673110300e060355040a1307776f6e78696e673110300e060355040b1307776f6e78696e673110300e06035504031307776f6e78696e6730820122300d06092a864886f70d01010105000382010f003082010a0282010100b189d3b0d9ad68fff85f7b976fb89686f45a76fc321a5e422b646371367fcbd86629c779d9d9dbf656621a0c2e78d14902a9347553971d515a22cb77d34857b3ae575616d5a3005e6a1735bd67d29b1023ff426672e10264dde7a46733b7f1d1bb197806f5f305ad0564af9878c7acda88926c636597f8dfcf8effe1e00a045865ae51c74c15a8689b1b1cb75f6e92b670e371d38a9c77762b5523151d967178664814f7a8712a392a37a4296c595decf5d4c82752be054bd6f2e441b379cffe2042684b440fd872904a66917ad1e71bcec4507fd99f5309fb0f73f90ba7ec4122c83b005a6faf2b03c64b9e5ecabeedc35a0ca69792e63df4367694f80d2dc50203010001a321301f301d0603551d0e04160414f3c8e5af05ff5301041f03b1ad969561103f1ad7300d06092a864886f70d01010b05000382010100242c8482d010c8ae8afb0daeac443fa60df9512e035076f4a933c9664484f4b08a131b8d4dcba03790fb053cae53b58d9e71b3a46377742c48a1a9a282f52f46c633d39e6e7d53c67954d5cb24cca6848b41158fd91f47b8d9c3dd4365f92d6392528abf94ca904f18e537c1478f3e734577d0ddf36d1c03c32622a33c0bf0b899b950c2d5dfa16a8c6d91ddf79dd8bd0c8293d34b352a6cc13d8c3fe073a9a8dd327902148a27cce33560b29b50e1b3b48cba59197a98c9603915086e85a3b84a33faa512075f444f8f49ecebd227799bfc68cfc4dff5d80e500258fcf10d8573fdcb33aba4b527b0d09189e0438f43b6caae89bb0043bfc14cc0d7da3924b0";

    /**
     * Returns null when every source fails, when the version check rejects the local SDK, or when
     * the extracted APK's signature does not match.
     */
    public static PlayRec.DlLoadRec prepSdkLocal(Context context, String strGameId)
    {
        // static debug mode
        PlayRec.DlLoadRec dlLoadRec = null;
        try
        {
            // A missing config class only means static mode is off, so it is caught separately and
            // not logged.
            Class<?> clsConfigEx01 = Class.forName(Configs.STRCLS_NAME_CONFEX1);
            Field fieldStatic = (clsConfigEx01 == null ? null : clsConfigEx01.getField("gFlag_PlaySDK_Static"));
            // getBoolean(null) reads a static field; a missing field or one that is not boolean
            // throws and is logged below.
            boolean bStaticDev = (fieldStatic == null ? false : fieldStatic.getBoolean(null));
            if(bStaticDev)
            {
                Log.e(TAG, "WARNING: force use static debug mode!!!");
                // A static record carries no file or package info, skips the signature check and
                // leaves gVerLocal unchanged.
                dlLoadRec = _prepSdkLocal_compose(true, false, context, null, null);
            }
        }
        catch(ClassNotFoundException nfE){ dlLoadRec = null; }
        catch(Exception e)
        {
            dlLoadRec = null;
            if(Configs.logDl) Log.e(TAG, "Static Develop check", e);
        }
        if(dlLoadRec != null) return dlLoadRec;

        // develop mode
        try
        {
            File fileAPK_dbg = new File(Configs.mStr_SdkDir_sdcard + "/" + FNAME_APK_DEBUG);
            boolean bDbgExist = fileAPK_dbg.isFile();
            if(bDbgExist)
            {
                Log.e(TAG, "WARNING: force use develop APK file " + fileAPK_dbg.getAbsolutePath() + "!");
                Configs.PlaySDKHead sdkHead_dbg = Utils.readSDKHead(context, fileAPK_dbg.getAbsolutePath());
                // A debug APK still passes the signature check, but because bDevDebug is true it
                // never updates gVerLocal; any exception here falls through to the normal path.
                dlLoadRec = _prepSdkLocal_compose(false, true, context, fileAPK_dbg, sdkHead_dbg);
            }
        }
        catch(Exception e){ dlLoadRec = null; }
        if(dlLoadRec != null) return dlLoadRec;

        // normal mode
        try
        {
            String strSdkDir    = Configs.getSdkDir();
            String strAbsAsset  = strSdkDir + "/" + FNAME_SDK_ASSET;
            String strAbsLocal  = strSdkDir + "/" + FNAME_SDK_LOCAL;
            File fileUpdate     = new File(strSdkDir + "/" + FNAME_SDK_UPDATE);
            // An update file left by an earlier run() replaces the local file; the old local file
            // is deleted first so the rename target is free.
            if(fileUpdate.isFile())
            {
                File fileLocal = new File(strAbsLocal);
                if(fileLocal.exists())
                {
                    boolean bFileDel = fileLocal.delete();
                    if(Configs.logDl) Log.i(TAG, "delete old file " + fileLocal.getName() + " got " + bFileDel);
                }
                boolean bFileRen = fileUpdate.renameTo(fileLocal);
                Log.i(TAG, "rename update file " + fileUpdate.getAbsolutePath() + " to " + fileLocal.getName() + " got " + bFileRen);
            }
            // Non-overwriting copy: an existing asset copy newer than the installed application
            // file is kept as it is.
            saveAssetFile(context, false, ASSET_SDK_NAME, strAbsAsset);

            Configs.PlaySDKHead sdkHeadAsset = Utils.readSDKHead(context, strAbsAsset);
            Configs.PlaySDKHead sdkHeadLocal = Utils.readSDKHead(context, strAbsLocal);
            // Higher asset package code wins: for example asset 12 against local 10 overwrites the
            // local file with the asset and re-reads its header, while equal codes keep the local
            // file.
            if(sdkHeadAsset.mPkgCode > sdkHeadLocal.mPkgCode)
            {
                Log.w(TAG, "Asset version(" + sdkHeadAsset + ") higher than " + "Local version(" + sdkHeadLocal + "), replace Local file.");
                saveAssetFile(context, true, ASSET_SDK_NAME, strAbsLocal);
                sdkHeadLocal = Utils.readSDKHead(context, strAbsLocal);
            }

            if(Configs.logDl) Log.i(TAG, "Sdk Local Version Info: " + sdkHeadLocal);

            // The package code is narrowed to int for the URL; a false result skips extraction, so
            // the method returns null.
            boolean bVerCheck = _prepSdkLocal_vercheck((int)sdkHeadLocal.mPkgCode, strGameId);
            if(bVerCheck) dlLoadRec = saveLocalAPK(context, strAbsLocal, sdkHeadLocal);
        }
        catch(Exception e)
        {
            dlLoadRec = null;
            Log.e(TAG, "exception in prepare local APK file", e);
        }
        // Any exception in the normal path also yields null.
        return dlLoadRec;
    }

    @Override
    public void run()
    {
        try
        {
            // Downloads into the update file rather than the local file, so the copy currently in
            // use is left alone until the next prepSdkLocal promotes it; the boolean result is
            // ignored and the outcome reaches the caller only through the callback.
            String strURL      = Configs.getDownloadUrl((int)gVerLocal, mStrGameId);
            String strAbsLocal = Configs.getSdkDir() + "/" + FNAME_SDK_UPDATE;
            httpDownFile(strURL, strAbsLocal);
        }
        catch(Exception e){ Log.e(TAG, "SdkDownloadRun.run() exception", e); }
    }

    /**
     * Builds the load record; apart from static mode the APK must carry the expected certificate,
     * otherwise the result is null.
     */
    private static PlayRec.DlLoadRec _prepSdkLocal_compose(boolean bDevStatic, boolean bDevDebug, Context context, File fileAPK, Configs.PlaySDKHead sdkHead)
    {
        if(bDevStatic) return new PlayRec.DlLoadRec(true, bDevDebug, fileAPK, null);

        // 获取APK文件信息, 并校验签名
        PackageInfo pkgInfo = null;
        try
        {
            boolean bSigMatch = false;
            // A null PackageInfo (missing file or unparseable archive) makes the loop below throw,
            // which is caught and gives null.
            pkgInfo = fileGetApkInfo(true, context, fileAPK);

            // One matching signature is enough; the loop keeps going only to log the rest.
            for(Signature signature : pkgInfo.signatures)
            {
                String strSignature = signature.toCharsString();
                if(Configs.logDl) Log.i(TAG, "PKG signature: " + strSignature);
                if(strSignature.equals(STR_PLAYSDK_SIGN_V01))
                {
                    bSigMatch = true;
                    Log.i(TAG, "PKG signature Match!!!");
                }
            }
            if(!bSigMatch)
            {
                pkgInfo = null;
                Log.e(TAG, "PKG signature do NOT Match!!!");
            }
        }
        catch(Exception e)
        {
            pkgInfo = null;
            Log.e(TAG, "get PackageInfo and check signature", e);
        }
        if(pkgInfo == null) return null;

        // Only non-debug records store the package code, so sdkHead must be non-null here; a debug
        // APK therefore never changes the version used for downloads.
        if(!bDevDebug) gVerLocal = sdkHead.mPkgCode;
        return new PlayRec.DlLoadRec(false, bDevDebug, fileAPK, pkgInfo);
    }

    private static boolean _prepSdkLocal_vercheck(int iVerC, String strGameId)
    {
        // A package code of zero or below counts as no usable SDK and is rejected without any
        // network call.
        if(iVerC <= 0) return false;
        String strURL = Configs.getVerCheckUrl(iVerC, strGameId);
        return httpVerCheck(iVerC, strURL);
    }

    /**
     * Returns null for a missing file, an exception, or an archive the package manager cannot
     * parse.
     */
    protected static PackageInfo fileGetApkInfo(boolean bGetSig, Context context, File fileApk)
    {
        PackageInfo pkgInfo = null;
        try
        {
            if(!fileApk.isFile())
            {
                Log.e(TAG, "Get Pkg Info: file " + fileApk.getAbsolutePath() + " doesn't exist!");
                return null;
            }

            // Activities and services are always requested; signatures are added only when the
            // caller asks, as _prepSdkLocal_compose does.
            int iGetFlags = PackageManager.GET_ACTIVITIES | PackageManager.GET_SERVICES;
            if(bGetSig) iGetFlags |= PackageManager.GET_SIGNATURES;
            pkgInfo = context.getPackageManager().getPackageArchiveInfo(fileApk.getAbsolutePath(), iGetFlags);
        }
        catch(Exception e)
        {
            pkgInfo = null;
            Log.e(TAG, "Get Pkg Info: exception in " + fileApk, e);
        }
        return pkgInfo;
    }

    /**
     * Strips the SDK header from the local file and writes the payload as a temporary APK, then
     * checks it through _prepSdkLocal_compose.
     */
    private static PlayRec.DlLoadRec saveLocalAPK(Context context, String strAbsLocal, Configs.PlaySDKHead sdkHead)
    {
        File fileAPK            = null;
        boolean bSdkSaved       = false;
        InputStream istream    = null;
        OutputStream ostream    = null;
        try
        {
            String strSdkDir = Configs.getSdkDir();
            // Fixed name, so each call overwrites the APK extracted by the previous call.
            fileAPK = new File(String.format("%s/%s.load.%s", strSdkDir, FNAME_SDK_LOCAL_BASE, FNAME_SDK_LOCAL_Eapk));
            File fileLocal = new File(strAbsLocal);

            Log.i(TAG, "save local file(info=" + sdkHead+ ") as temp APK file " + fileAPK.getName() + " ...");
            istream = new FileInputStream(strAbsLocal);
            ostream = new FileOutputStream(fileAPK);
            CB_StreamCopy cbStreamCopy = null;
            // Header version 1 or higher means the payload is XOR-encoded; version 0 is copied
            // byte for byte.
            if(sdkHead.mHeadVer >= 1)
            {
                // Decoder indexed by absolute output offset, so chunk boundaries do not break the
                // key cycle: with a 4-entry key, the first byte of the chunk at offset 65536 uses
                // entry 65536 % 4 = 0.
                class CB_DataProc extends CB_StreamCopy
                {
                    // XOR key for the packaged APK data (placeholder)
                    int[] arrEncKey = new int[]{
                            0x00, 0x00, 0x00, 0x00
                    };
                    /**
                     * Reused across calls while the chunk length stays the same, and reallocated
                     * only for a shorter final chunk; utilStreamCopy writes it before the next
                     * call overwrites it.
                     */
                    byte[] mOutBuf = null;
                    @Override
                    byte[] onDataEncode(byte[] ioBuff, int iBufPos, int iBufLen, long lOutOff)
                    {
                        if(Configs.logDl) Log.v(TAG, "decrypt APK file: outOff=" + lOutOff
                                    + ", bufPos=" + iBufPos + ", bufLen=" + iBufLen);
                        // Returning null makes utilStreamCopy write the raw bytes.
                        if(iBufLen <= 0) return null;
                        try
                        {
                            int iOutPos;
                            if(mOutBuf == null || iBufLen != mOutBuf.length)
                                mOutBuf = new byte[iBufLen];
                            for(iOutPos=0; iOutPos<iBufLen; iOutPos++)
                                mOutBuf[iOutPos] = (byte)(arrEncKey[(int)((lOutOff+iOutPos)%arrEncKey.length)]
                                        ^ (int)ioBuff[iBufPos+iOutPos]);
                        }
                        catch(Exception e){ Log.e(TAG, "decrypt APK file", e); }
                        return mOutBuf;
                    }
                }
                cbStreamCopy = new CB_DataProc();
            }
            // Skips mHeadLen header bytes and copies at most mPkgLen payload bytes.
            long copiedSize = utilStreamCopy(istream, sdkHead.mHeadLen, sdkHead.mPkgLen, ostream, cbStreamCopy);
            // A truncated file gives fewer bytes than mPkgLen, and a copy exception gives -1;
            // either case fails.
            if(copiedSize >= sdkHead.mPkgLen) bSdkSaved = true;
            else
            {
                bSdkSaved = false;
                Log.e(TAG, "FAILED to save " + fileLocal.getName() + " as temp APK file: " + copiedSize + "/" + sdkHead.mPkgLen);
            }
        }
        catch(Exception e)
        {
            bSdkSaved = false;
            Log.e(TAG, "save temp SDK file", e);
        }
        finally
        {
            try
            {
                if(ostream != null){ ostream.flush(); ostream.close(); }
                if(istream != null){ istream.close(); }
                // A failed extraction deletes the partial APK and clears fileAPK, which makes the
                // method return null below.
                if(!bSdkSaved && fileAPK != null){ fileAPK.delete(); fileAPK = null; }
            }
            catch(Exception e){ Log.e(TAG, "exception in save file " + strAbsLocal + " as temp new file", e); }
        }

        if(fileAPK == null) return null;
        // Normal mode, so a signature match also records this package code in gVerLocal.
        return _prepSdkLocal_compose(false, false, context, fileAPK, sdkHead);
    }

    /**
     * Copies a bundled asset under ASSET_SDK_PATH to strAbsPath; returns true when the copy
     * succeeds or when an existing copy is judged current.
     */
    protected static boolean saveAssetFile(Context context,
                                        boolean bOverwrite, String strAssetName, String strAbsPath)
    {
        boolean bAssetSaved = false;
        File fileAsset      = null;
        File fileTemp       = null;

        fileAsset = new File(strAbsPath);
        // An existing copy is current when its modification time is later than the installed
        // application file's, so reinstalling or updating the app triggers a fresh copy.
        if(!bOverwrite && fileAsset.exists())
        {
            long tmAsset = fileAsset.lastModified();
            long tmApp;
            try
            {
                PackageManager pm       = context.getPackageManager();
                ApplicationInfo appInfo = pm.getApplicationInfo(context.getPackageName(), 0);
                fileTemp                = new File(appInfo.sourceDir);
                tmApp                   = fileTemp.lastModified();
            }
            catch(Exception e)
            {
                // If the app file time cannot be read, the current time is used, so an existing
                // copy is almost surely treated as stale and rewritten.
                tmApp = System.currentTimeMillis();
                Log.e(TAG, "exception ", e);
            }
            if(tmAsset > tmApp)
            {
                if(Configs.logDl) Log.i(TAG, "asset sdk file " + fileAsset.getName()
                                    + " newer than the application, needn't save again!");
                return true;
            }
        }

        boolean bAssetExist = false;
        try
        {
            // Presence is checked before locking because saveFile_lock deletes the target; a
            // missing asset returns false and leaves any existing file in place.
            String[] listAssets = context.getAssets().list(ASSET_SDK_PATH);
            for(int iAssetIdx = 0; iAssetIdx < listAssets.length; iAssetIdx++)
            {
                if(listAssets[iAssetIdx].equals(strAssetName))
                {
                    bAssetExist = true;
                    if(Configs.logDl) Log.i(TAG, "asset file " + strAssetName + " exist.");
                    break;
                }
            }
        }
        catch(Exception e){ bAssetExist = false; Log.e(TAG, "exception asset file check" + strAssetName, e); }
        if(!bAssetExist)
        {
            Log.e(TAG, "ERR: asset file " + strAssetName + " doesn't exist!!");
            return false;
        }

        // From here the target file is deleted and the asset is written to a numbered temp file.
        fileTemp = saveFile_lock(fileAsset.getAbsolutePath());
        if(fileTemp == null) return false;

        InputStream istream    = null;
        OutputStream ostream    = null;

        Log.i(TAG, "save access file " + strAssetName + " to temp file " + fileTemp.getAbsolutePath() + " ...");
        try
        {
            istream = context.getAssets().open(ASSET_SDK_PATH + "/" +strAssetName);
            ostream = new FileOutputStream(fileTemp);
            // A size of -1 copies the whole asset without a limit.
            utilStreamCopy(istream, 0, -1, ostream, null);
            bAssetSaved = true;
        }
        catch(Exception e){ Log.e(TAG, "exception in save asset file " + strAssetName, e); }
        finally
        {
            try{
                if(ostream != null) { ostream.flush(); ostream.close(); }
                if(istream != null){ istream.close(); }
            }
            catch(Exception e){ Log.e(TAG, "exception in finish asset file " + strAssetName + " saving", e); }
        }
        // On failure the temp file is removed and null is passed on, so unlock only deletes the
        // lock and target and renames nothing.
        if(!bAssetSaved)
        {
            boolean bFileDel = fileTemp.delete();
            if(Configs.logDl) Log.i(TAG, "delete " + fileTemp.getAbsolutePath() + " got " + bFileDel);
            fileTemp = null;
        }

        saveFile_unlock(fileAsset.getAbsolutePath(), fileTemp);
        if(bAssetSaved)
            Log.i(TAG, "save access file " + strAssetName + " finished.");
        else Log.e(TAG, "FAILED to save access file " + strAssetName);
        return bAssetSaved;
    }

    /**
     * Returns true when the SDK may be used; any failure to reach or read the server also returns
     * true, so the app keeps working offline.
     */
    protected static boolean httpVerCheck(int iVerC,String strURL)
    {
        HttpURLConnection conn = null;
        InputStream istream = null;
        String strRetJson = null;

        Log.i(TAG, "check version with \"" + strURL + "\" ...");
        try
        {
            URL url = new URL(strURL);
            conn    = (HttpURLConnection) url.openConnection();
            // Connection attempts give up after 20 seconds.
            conn.setConnectTimeout(20000);
            conn.connect();

            int iRespCode = conn.getResponseCode();
            if(Configs.logDl) Log.i(TAG, "http response code " + iRespCode + ", URL: " + strURL);
            // A non-200 reply leaves strRetJson null, which counts as usable below.
            if (iRespCode != HttpURLConnection.HTTP_OK)
            {
                Log.e(TAG, "version check cancel by response code: " + iRespCode);
            }
            else
            {
                String strContentType = null;
                try
                {
                    String strLogOut    = "verion check http ResponseCode=" + iRespCode;
                    String strHeadVal = null;
                    if((strHeadVal = conn.getHeaderField("Content-Disposition")) != null)
                        strLogOut += ", Content-Disposition=" + strHeadVal;
                    if((strHeadVal = conn.getHeaderField("ETag")) != null)
                        strLogOut += ", ETag=" + strHeadVal;
                    if((strHeadVal = conn.getHeaderField("Last-Modified")) != null)
                        strLogOut += ", Last-Modified=" + strHeadVal;
                    if((strContentType = conn.getContentType()) != null)
                        strLogOut += ", Content-Type=" + strContentType;
                    Log.i(TAG, strLogOut);
                }
                catch(Exception e){}

                // Only the media type is compared: "application/json; charset=utf-8" splits to
                // "application/json" and is read, while any other type leaves the reply unread.
                if(strContentType != null && "application/json".equals(strContentType.split(";")[0].trim()))
                {
                    istream = conn.getInputStream();
                    ByteArrayOutputStream ostream   = new ByteArrayOutputStream();

                    long lCopiedSize;
                    lCopiedSize = utilStreamCopy(istream, 0, -1, ostream, null);
                    // Decoded with the platform default charset; an empty body stays null.
                    if(lCopiedSize > 0) strRetJson = new String(ostream.toByteArray());
                }
            }
        }
        catch(Exception e){ strRetJson = null; Log.e(TAG, "exception in version check request", e); }
        finally
        {
            try
            {
                if(istream != null) istream.close();
                if(conn != null) conn.disconnect();
            }
            catch(Exception e){ Log.e(TAG, "exception in finish version verification request", e); }
        }
        if(strRetJson == null)
        {
            Log.e(TAG, "PlaySDK version check, can't read server response for \"" + strURL + "\"!");
            return true;
        }

        boolean bNeedUpdate = false;
        try
        {
            // A JSON value that is not an object fails the cast, the exception is caught, and the
            // SDK is treated as usable.
            JSONObject jsonRet = (JSONObject) new JSONTokener(strRetJson).nextValue();
            bNeedUpdate = jsonRet.optBoolean("need_update", false);
            if(Configs.logDl) Log.i(TAG, "version check response: need_update=" + bNeedUpdate + ", json=" + jsonRet.toString());
            if(bNeedUpdate)
                Log.e(TAG, "PlaySDK version check warning: SDK(ver=" + iVerC + ") must upgrade!!");
            else Log.w(TAG, "PlaySDK version check: SDK(ver=" + iVerC + ") is usable.");
        }
        catch(Exception e){ bNeedUpdate = false; Log.e(TAG, "exception in version check response parse", e); }

        // A reply of need_update=true is the only case that rejects the SDK.
        return !bNeedUpdate;
    }

    /**
     * Downloads strURL to strAbsPath through a temp file; returns true and renames the file into
     * place only when the transfer completes and its SDK header passes the checks.
     */
    protected boolean httpDownFile(String strURL, String strAbsPath)
    {
        Stat downStat = Stat.INIT;
        HttpURLConnection conn = null;
        OutputStream ostream = null;
        InputStream istream = null;
        // Reserved before connecting; if no temp file is available the method returns false
        // without any callback.
        File fileTemp = saveFile_lock(strAbsPath);
        if(fileTemp == null) return false;

        Log.i(TAG, "download \"" + strURL + "\" to " + fileTemp.getName() + " local temp file ...");
        try
        {
            URL url     = new URL(strURL);
            conn        = (HttpURLConnection) url.openConnection();
            // Connection attempts give up after 30 seconds.
            conn.setConnectTimeout(30000);
            conn.connect();

            int iRespCode = conn.getResponseCode();
            if(Configs.logDl) Log.i(TAG, "http response code " + iRespCode + ", URL: " + strURL);
            if(iRespCode != HttpURLConnection.HTTP_OK)
            {
                downStat = Stat.CANCEL;
                Log.e(TAG, "download cancel by response code: " + iRespCode);
            }
            else
            {
                // -1 when the server sends no length; declared final so the inner callback class
                // can read it.
                final long lTotSize = conn.getContentLength();
                try
                {
                    String strLogOut = "download http ResponseCode=" + iRespCode + ", ContentLength=" + lTotSize;
                    String strHeadVal = null;
                    if((strHeadVal = conn.getHeaderField("Content-Disposition")) != null)
                        strLogOut += ", Content-Disposition=" + strHeadVal;
                    if((strHeadVal = conn.getHeaderField("ETag")) != null)
                        strLogOut += ", ETag=" + strHeadVal;
                    if((strHeadVal = conn.getHeaderField("Last-Modified")) != null)
                        strLogOut += ", Last-Modified=" + strHeadVal;
                    Log.i(TAG, strLogOut);
                }
                catch(Exception e){}

                istream = conn.getInputStream();
                ostream = new FileOutputStream(fileTemp);

                // Throttles progress callbacks: because lLastSendMsg starts at 0 the first chunk
                // reports at once, and later chunks report only after SEND_MSG_INTERVAL has
                // passed.
                class CB_DataProc extends CB_StreamCopy
                {
                    int iNotifyNum = 0;
                    long lLastSendMsg = 0;
                    @Override
                    void onDataCopy(long lOff, long lSize)
                    {
                        long lCurSize = (int)(lOff+lSize);
                        if(System.currentTimeMillis() - lLastSendMsg >= SEND_MSG_INTERVAL)
                        {
                            lLastSendMsg = System.currentTimeMillis();
                            if(Configs.logDl) Log.i(TAG, "download notify(" + iNotifyNum + "): " + lCurSize + "/" + lTotSize);
                            if(mCB_Download != null) mCB_Download.onDownloading(lCurSize, lTotSize);
                            iNotifyNum++;
                        }
                    }
                    @Override
                    void onDataEnd(long lOutSize)
                    {
                        if(Configs.logDl) Log.i(TAG, "download end notify(" + iNotifyNum + "): " + lOutSize + "/" + lTotSize);
                        if(mCB_Download != null) mCB_Download.onDownloading(lOutSize, lTotSize);
                        iNotifyNum++;
                    }
                }

                long lCopiedSize;
                // Passing lTotSize as the limit makes the copy unbounded when the length is
                // unknown (-1), and stops it at the announced length otherwise.
                lCopiedSize = utilStreamCopy(istream, 0, lTotSize, ostream, new CB_DataProc());
                // Unknown length: any non-negative count, zero included, is success. Known length:
                // the count must reach it, so total 1000 with 800 copied is BROKEN, and a copy
                // error of -1 is also BROKEN.
                if(lTotSize < 0 && lCopiedSize >= 0) downStat = Stat.SUCCESS;
                else if(lTotSize >= 0 && lCopiedSize >= lTotSize) downStat = Stat.SUCCESS;
                else downStat = Stat.BROKEN;
            }
        }
        catch(Exception e)
        {
            downStat = Stat.FAILED;
            Log.e(TAG, "exception in file download", e);
        }
        finally
        {
            try
            {
                if(ostream != null){ ostream.flush(); ostream.close(); }
                if(istream != null){ istream.close(); }
                if(conn != null) conn.disconnect();
            }
            catch(Exception e){ Log.e(TAG, "exception in finish download", e); }
        }

        try
        {
            if(downStat != Stat.SUCCESS)
            {
                Log.e(TAG, "FAILED to download \"" + strURL + "\" stat=" + downStat + " !!");
            }
            else
            {
                long lCheckErr = 0;
                // The finished file must parse as an SDK: no header is error 1, header version at
                // or below 0 is 2, payload length at or below 0 is 3, and header plus payload
                // longer than the file is 4 (for example 64 + 1000 > 1050).
                Configs.PlaySDKHead headDown = Utils.readSDKHead(mContext, fileTemp.getAbsolutePath());
                if(headDown == null) lCheckErr = 1;
                else if(headDown.mHeadVer <= 0) lCheckErr = 2;
                else if(headDown.mPkgLen <= 0) lCheckErr = 3;
                else if((headDown.mHeadLen + headDown.mPkgLen) > fileTemp.length()) lCheckErr = 4;
                if(lCheckErr == 0) Log.i(TAG, "download \"" + strURL + "\" got " + headDown);
                else
                {
                    downStat = Stat.FAILED;
                    Log.e(TAG, "download \"" + strURL + "\" finish, however check FAILED(err=0x"
                            + Long.toString(lCheckErr) + ")!!");
                }
            }

            // saveFile_lock already deleted the target, so a failed download leaves no file at
            // strAbsPath.
            if(downStat == Stat.SUCCESS) saveFile_unlock(strAbsPath, fileTemp);
            else
            {
                boolean bFileDel = fileTemp.delete();
                if(Configs.logDl) Log.i(TAG, "delete " + fileTemp.getAbsolutePath() + " got " + bFileDel);
            }

            // The result callback fires once, with the final state, after the file has been
            // renamed or deleted.
            if (mCB_Download != null) mCB_Download.onResult(downStat);
        }
        catch(Exception e){ Log.e(TAG, "exception in clean up download", e); }
        return (downStat == Stat.SUCCESS);
    }

    /**
     * Returns a fresh numbered temp path beside strAbsPath after making sure the parent directory
     * exists and deleting the current target; returns null on failure.
     */
    public static File saveFile_lock(String strAbsPath)
    {
        File fileLock = null;
        try
        {
            File fileToSave = new File(strAbsPath);
            File fileDir    = fileToSave.getParentFile();
            if(!fileDir.isDirectory())
            {
                boolean bMkDir = fileDir.mkdirs();
                if(Configs.logDl) Log.i(TAG, "mkdir " + fileDir.getAbsolutePath() + " got " + bMkDir);
            }
            if(!fileDir.isDirectory())
            {
                Log.e(TAG, "Can't find/create parent directory for file " + strAbsPath);
                return null;
            }
            fileLock = new File(fileToSave.getAbsolutePath() + STR_SAVEFILE_LOCKSUFF);
            // The old target is deleted here, so it stays absent until saveFile_unlock renames a
            // temp file over it.
            if(fileToSave.exists())
            {
                boolean bFileDel = fileToSave.delete();
                if(Configs.logDl) Log.i(TAG, "delete old file(lock) " + fileToSave.getAbsolutePath() + " got " + bFileDel);
            }
            int iTemp = 0;
            // The first unused suffix wins: if "x.bin.000" was left behind, "x.bin.001" is
            // returned. The temp file itself is not created here.
            while(true)
            {
                File fileTemp = new File(fileToSave.getAbsolutePath() + String.format(".%03d", iTemp));
                if(!fileTemp.exists()) return fileTemp;
                iTemp++;
            }
        }
        catch(Exception e)
        {
            if(fileLock != null && fileLock.exists())
            {
                boolean bLockDel = fileLock.delete();
                if(Configs.logDl) Log.i(TAG, "delete lock file(lock) " + strAbsPath + " got " + bLockDel);
            }
            Log.e(TAG, "file " + strAbsPath + " lock exception", e);
        }
        return null;
    }

    /**
     * Finishes a save: deletes the lock file and any current target, then renames fileTemp into
     * place when it exists; a failed rename is logged and the temp file stays where it is.
     */
    public static void saveFile_unlock(String strAbsPath, File fileTemp)
    {
        File fileLock = null;
        try
        {
            File fileToSave = new File(strAbsPath);
            fileLock = new File(fileToSave.getAbsolutePath() + STR_SAVEFILE_LOCKSUFF);
            if(fileLock.exists())
            {
                boolean bLockDel = fileLock.delete();
                if(Configs.logDl) Log.i(TAG, "delete lock file(unlock) " + fileToSave.getAbsolutePath() + " got " + bLockDel);
            }
            if(fileToSave.exists())
            {
                boolean bFileDel = fileToSave.delete();
                if(Configs.logDl) Log.i(TAG, "delete old file(unlock) " + fileToSave.getAbsolutePath() + " got " + bFileDel);
            }

            if(fileTemp != null && fileTemp.exists())
            {
                boolean bFileRen = fileTemp.renameTo(fileToSave);
                if(bFileRen) Log.i(TAG, "rename " + fileTemp.getName() + " to " + fileToSave.getAbsolutePath());
                else Log.e(TAG, "rename " + fileTemp.getName() + " to " + fileToSave.getAbsolutePath() + " failed!");
            }
        }
        catch(Exception e){ Log.e(TAG, "unlock file " + strAbsPath + " exception", e); }
    }

    /**
     * Copy hooks with no-op defaults; an onDataEncode result of null means the raw chunk is
     * written.
     */
    private static class CB_StreamCopy
    {
        byte[] onDataEncode(byte[] ioBuff, int iBufPos, int iBufLen, long lOutOff){ return null; }
        void onDataCopy(long lOff, long lSize){}
        void onDataEnd(long lOutSize){}
    }

    /**
     * Copies from istream, after skipping lOff bytes, to ostream in 64 KiB chunks, stopping at
     * lSize output bytes when lSize is positive; returns the number of bytes written, or -1 on any
     * exception.
     */
    protected static long utilStreamCopy(InputStream istream, long lOff, long lSize,
                                            OutputStream ostream, CB_StreamCopy cbStreamCopy)
    {
        try
        {
            byte[] ioBuff = new byte[64*1024];
            int iReadSize;
            long outSize;
            byte[] outBuff;
            long lCurrentSize = 0;

            if(lOff > 0)
            {
                long lSkip = istream.skip(lOff);
                if(Configs.logDl) Log.i(TAG, "StreamCopy Offset skip: off=" + lOff + ", skipped=" + lSkip);
            }

            while((iReadSize = istream.read(ioBuff)) > 0)
            {
                // Trims the last chunk to the limit: with lSize 100000 and 65536 already written,
                // a 65536-byte read is cut to 34464.
                if(lSize > 0 && (lCurrentSize + iReadSize) > lSize)
                {
                    if(Configs.logDl) Log.w(TAG, "StreamCopy Warning: Off+Read>Size ("
                            + lCurrentSize + "+" + iReadSize + ">" + lSize + ")");
                    iReadSize = (int)(lSize - lCurrentSize);
                }
                outBuff = null;
                if(cbStreamCopy != null)
                    outBuff = cbStreamCopy.onDataEncode(ioBuff, 0, iReadSize, lCurrentSize);
                if(outBuff != null)
                {
                    ostream.write(outBuff);
                    outSize = outBuff.length;
                }
                else
                {
                    ostream.write(ioBuff, 0, iReadSize);
                    outSize = iReadSize;
                }
                ostream.flush();
                if(cbStreamCopy != null)
                    cbStreamCopy.onDataCopy(lCurrentSize, outSize);
                // Counts output bytes, which differ from bytes read if the encoder changes the
                // length.
                lCurrentSize += outSize;
                // Stops as soon as the limit is reached, without reading further.
                if(lSize > 0 && lCurrentSize >= lSize) break;
            }

            // Called only on normal completion; an exception skips it and the method returns -1.
            if(cbStreamCopy != null)
                cbStreamCopy.onDataEnd(lCurrentSize);
            return lCurrentSize;
        }
        catch(Exception e){ Log.e(TAG, "exception in StreamCopy", e); return -1; }
    }

}
