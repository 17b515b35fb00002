package com.velnerix.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.util.Log;

import com.velnerix.dynamicload.BasePluginActivity;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

public class Utils {
    private static final String TAG = "PlayRec/Utils";
    public static long toULong(byte b) {
        long l = b;
        if (l < 0)
            l += 0x100;
        return l;
    }
    
    /** 解析 SDK 文件头的内容 */
    public static Configs.PlaySDKHead readSDKHead(Context context, String strSdkPath) {
    	long lHeadVer=0,lHeadLen=0,lEncVer=0,lPkgCode=0,lPkgLen=-1;
    	String strPkgVer=null;
    	boolean bFileExist = false;
    	File fileSdk = null;
    	InputStream isPkg = null;

    	try {
    		fileSdk = new File(strSdkPath);
    		bFileExist = fileSdk.isFile();
    		if( !bFileExist ) {
    			Log.e(TAG, "readSDKHead err: file "+fileSdk.getAbsolutePath()+" doesn't exist!");
    		}
    	}
    	catch(Exception e) {
    		Log.e(TAG, "check file existence", e);
    	}

    	if( bFileExist ) {	// read file
    		try {
    			final byte[] headBytes = new byte[64];
    			int readSize = 0;
    			isPkg = new FileInputStream(fileSdk);
    			readSize = isPkg.read(headBytes);

    			if( readSize < 6
    					|| headBytes[0] != 'W'
    					|| headBytes[1] != 'X'
    					) {
    				lHeadLen = 0;
    				Log.e(TAG, "readSDKHead err: head bytes(file="+fileSdk.getName()
    						+", read="+readSize
    						+", bytes="+Arrays.toString(headBytes)
    						+") do not match header!!");
    			}
    			else {
    				lHeadLen = toULong(headBytes[2])<<8 | toULong(headBytes[3]);
    				lHeadVer = toULong(headBytes[4])<<8 | toULong(headBytes[5]);
    			}

    			if( lHeadVer > 0 &&
    					readSize < lHeadLen ) {
    				Log.e(TAG, "readSDKHead internal err: read bytes(read="+readSize
    						+") is shorter than expected(ver="+lHeadVer+", size="+lHeadLen+")");
    			}
    			else if( lHeadVer > 0 ) {
    				lEncVer = toULong(headBytes[6])<<8 | toULong(headBytes[7]);
    				lPkgLen = toULong(headBytes[8])<<24 | toULong(headBytes[9])<<16
    						| toULong(headBytes[10])<<8 | toULong(headBytes[11]);
    				lPkgCode = toULong(headBytes[12])<<8 | toULong(headBytes[13]);

    				// pkgVer string follows, terminated by a zero byte or the end of the header
    				int iStrBegin = 14, iStrEnd = iStrBegin;
    				for( ; iStrEnd < lHeadLen; ++iStrEnd)
    					if( headBytes[iStrEnd] == 0 )
    						break;
    				strPkgVer = new String(headBytes, iStrBegin, iStrEnd-iStrBegin, Configs.gCharset_encode);
    			}
    		}
    		catch (Exception e) {
    			lPkgCode = 0;
    			Log.e(TAG, "readSDKHead", e);
    		}
    		finally {
    			try { if( isPkg != null ) isPkg.close();
    			}catch(Exception e) {}
    		}
    	}

		return new Configs.PlaySDKHead(lHeadLen, lHeadVer, lEncVer, lPkgLen, lPkgCode,
				strPkgVer,
				!bFileExist ? null : fileSdk.getName()
				);
    }

    /**
     * Returns the proxy view action for the named class loaded by the given class loader.
     * 
     * @param className
     * @param classLoader
     * @return the action, or null if the class type is unsupported
     */
    public static String getProxyViewAction(final String className, final ClassLoader classLoader){
        final int activityType = getActivityType(className, classLoader);

        return getProxyViewActionByActivityType(activityType);
    }

    /**
     * Returns the proxy view action for the given class.
     * 
     * @param cls
     * @return the action, or null if the class type is unsupported
     */
    public static String getProxyViewAction(final Class<?> cls) {
        final int activityType = getActivityType(cls);

        return getProxyViewActionByActivityType(activityType);
    }

    /**
     * Helper for {@link #getProxyViewAction(Class)} and 
     * {@link #getProxyViewAction(String, ClassLoader)}. 
     * 
     * @param activityType
     * @return the action, or null if the activity type is unsupported
     */
    private static String getProxyViewActionByActivityType(final int activityType) {
        String proxyViewAction = null;
        switch (activityType) {
        case 1:
            proxyViewAction = "com.velnerix.dynamicload.proxy.activity.VIEW";
            break;

        default:
            break;
        }

        if (proxyViewAction == null) {
            Log.e(TAG, "unsupported activityType:" + activityType);
        }
        return proxyViewAction;
    }

    private static int getActivityType(final String className, final ClassLoader classLoader) {
        int activityType = -1;
        try {
            final Class<?> cls = Class.forName(className, false, classLoader);
            activityType = getActivityType(cls);
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }

        return activityType;
    }

    private static int getActivityType(final Class<?> cls) {
        int activityType = -1;

        do {
            Class<?> superCls;
            try {
                superCls = cls.asSubclass(BasePluginActivity.class);
            } catch (ClassCastException e) {
                break;
            }
            if (superCls != null) {
                activityType = 1;
                break;
            }
        } while (false);

        return activityType;
    }

    /**
     * 显示dialog
     * 
     * @param activity
     * @param title
     * @param message
     */
    public static void showDialog(Activity activity, String title,
            String message) {

        new AlertDialog.Builder(activity).setTitle(title).setMessage(message)
                .setPositiveButton("确定", null).show();
    }

    public static void closeQuietly(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
    public static boolean cpAssetsFileToSDCard(Context context, String assetsFileName,String targetFileDir,String targetFileName){
        boolean result = false;
        InputStream is = null;
        FileOutputStream fos = null;
        try {
            File apkFileDir = new File(targetFileDir);
            if (!apkFileDir.exists()) {
                apkFileDir.mkdirs();
            }
            File apkFile = new File(targetFileDir+targetFileName);
            if(apkFile.exists()){
                apkFile.delete();
            }
            is = context.getAssets().open(assetsFileName);
            fos = new FileOutputStream(apkFile);
            byte[] buf = new byte[1024];
            int readCount = 0;
            while ((readCount = is.read(buf)) > 0) {
                fos.write(buf, 0, readCount);
            }
            fos.close();
            is.close();
            result = true;
        } catch (Exception e) {
            result = false;
            Log.e(TAG, "cpAssetsFileToSDCard: "+e.toString());
           
        }
        finally {
            closeQuietly(fos);
            closeQuietly(is);
        }

        return result;
    }
    //复制文件
    public boolean copyFile(String oldPath, String newPath) {
        boolean copied = false;
        int byteread = 0;
        File oldfile = null;
        InputStream inStream = null;
        FileOutputStream fs = null;
        try {
            oldfile = new File(oldPath);
            if (oldfile.exists()) { // 文件存在时
                inStream = new FileInputStream(oldPath); // 读入原文件
                fs = new FileOutputStream(newPath);
                byte[] buffer = new byte[4096];
                while ( (byteread = inStream.read(buffer)) != -1) {
                    fs.write(buffer, 0, byteread);
                }     
                inStream.close();
                copied = true;
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        finally{
            closeQuietly(inStream);
            closeQuietly(fs);
        }
        return copied;
    }
}
