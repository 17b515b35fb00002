/*
 * Checks PluginManager.loadApk against a zip holding one library for the device's ABI and one for
 * another ABI. Loading with hasSoLib false must copy nothing and chain the loader to
 * Configs.sPluginClassloader. The one-argument load copies only the matching library. After that,
 * copying follows the APK's modification time, not whether the copied file still exists.
 */
package com.velnerix.dynamicload.internal;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Build;

import com.velnerix.playrec.UnitTest;
import com.velnerix.utils.Configs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** Under Robolectric a DexClassLoader defines no classes from dex: they resolve through its parent. */
@RunWith(RobolectricTestRunner.class)
public class PluginManagerTest {
    private static final byte[] SO = "native library".getBytes(StandardCharsets.UTF_8);

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void nativeLibrariesAreCopiedOnlyWhenTheApkChanged() throws IOException, ClassNotFoundException {
        File apk = apk("plugin.apk", "lib/" + Build.SUPPORTED_ABIS[0] + "/libx.so", "lib/other-abi/liby.so");
        File soDir = context.getDir("pluginlib", Context.MODE_PRIVATE);
        File libx = new File(soDir, "libx.so");
        PluginManager manager = PluginManager.getInstance(context);

        PluginPackage plugin = manager.loadApk(apk.getPath(), false);
        // hasSoLib false skips copySoLib entirely.
        assertFalse(libx.exists());
        assertSame(Configs.sPluginClassloader, plugin.classLoader.getParent());
        assertSame(UnitTest.class, plugin.classLoader.loadClass(UnitTest.class.getName()));

        manager.loadApk(apk.getPath());
        assertArrayEquals(SO, Files.readAllBytes(libx.toPath()));
        // Only libx.so arrives, since liby.so sits under another ABI's folder.
        assertEquals(1, soDir.list().length);

        libx.delete();
        manager.loadApk(apk.getPath());
        // The recorded copy time still matches the APK's, so the deleted file is not put back.
        assertFalse(libx.exists());

        // Moving the modification time 10 seconds past the recorded one makes the next load copy
        // again. assertTrue fails the test if the filesystem refuses the change.
        assertTrue(apk.setLastModified(apk.lastModified() + 10000));
        manager.loadApk(apk.getPath());
        assertTrue(libx.exists());
    }

    private File apk(String name, String... soEntries) throws IOException {
        File apk = new File(context.getCacheDir(), name);
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk))) {
            for (String entry : soEntries) {
                zip.putNextEntry(new ZipEntry(entry));
                zip.write(SO);
            }
        }
        return apk;
    }
}
