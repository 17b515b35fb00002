/*
 * Turns a plug-in APK path into a PluginPackage. The package holds a DexClassLoader whose parent
 * is Configs.sPluginClassloader, with optimized dex written to the app's private "dex" dir. When
 * hasSoLib is true, loadApk first copies the APK's .so files for the device's primary ABI into the
 * private "pluginlib" dir. It then passes that dir as the loader's library path. A library is
 * skipped when Configs records a copy time at or after the APK's modification time, so reloading
 * an unchanged APK writes no files. One instance is shared per process.
 */
package com.velnerix.dynamicload.internal;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import com.velnerix.utils.Configs;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import dalvik.system.DexClassLoader;

/** Loads plug-in APKs: one class loader each, parent Configs.sPluginClassloader. */
public class PluginManager {
    private static final String TAG = "PluginManager";
    private static PluginManager sInstance;

    private final Context mContext;

    private PluginManager(Context context) {
        // Keeps only the application context, so the shared instance does not hold on to the
        // caller's activity.
        mContext = context.getApplicationContext();
    }

    /**
     * Only the first call's context is used; later calls return the same instance whatever they
     * pass.
     */
    public static synchronized PluginManager getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new PluginManager(context);
        }
        return sInstance;
    }

    public PluginPackage loadApk(String dexPath) {
        return loadApk(dexPath, true);
    }

    /**
     * @param dexPath the plug-in APK
     * @param hasSoLib whether the APK holds native libraries for this device
     */
    public PluginPackage loadApk(String dexPath, boolean hasSoLib) {
        File dexOutputDir = mContext.getDir("dex", Context.MODE_PRIVATE);
        String libraryPath = null;
        if (hasSoLib) {
            File soDir = mContext.getDir("pluginlib", Context.MODE_PRIVATE);
            copySoLib(new File(dexPath), soDir);
            libraryPath = soDir.getAbsolutePath();
        }
        DexClassLoader loader = new DexClassLoader(dexPath, dexOutputDir.getAbsolutePath(),
                libraryPath, Configs.sPluginClassloader);
        return new PluginPackage(loader);
    }

    /** Copies lib/&lt;abi&gt;/*.so of this device's ABI, each only when the APK is newer than its last copy. */
    private void copySoLib(final File apkFile, final File soDir) {
        // Only SUPPORTED_ABIS[0], the device's preferred ABI, is matched; libraries under other
        // ABI folders are skipped.
        final String abiPrefix = "lib/" + Build.SUPPORTED_ABIS[0] + "/";
        final long apkTime = apkFile.lastModified();
        try (ZipFile zip = new ZipFile(apkFile)) {
            Enumeration<? extends ZipEntry> entries = zip.entries();
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                String name = entry.getName();
                if (!name.startsWith(abiPrefix) || !name.endsWith(".so")) {
                    continue;
                }
                String soName = name.substring(name.lastIndexOf('/') + 1);
                // Example: an APK modified at 5000 with libx.so recorded at 5000 gives 5000 <=
                // 5000, so no copy. Touching the APK to 15000 copies it again, even if the file on
                // disk was deleted meanwhile or never changed.
                if (apkTime <= Configs.getSoLastModifiedTime(mContext, soName)) {
                    continue;
                }
                try (InputStream is = zip.getInputStream(entry);
                        FileOutputStream fos = new FileOutputStream(new File(soDir, soName))) {
                    byte[] buf = new byte[8192];
                    int count;
                    while ((count = is.read(buf)) > 0) {
                        fos.write(buf, 0, count);
                    }
                }
                // The time is recorded only after the copy completes, so a copy that throws leaves
                // no record and is retried on the next load.
                Configs.setSoLastModifiedTime(mContext, soName, apkTime);
            }
        } catch (Exception e) {
            // A failure ends the loop and is only logged; loadApk still builds the loader, with
            // the library path set.
            Log.e(TAG, "copySoLib " + apkFile, e);
        }
    }
}
