/*
 * Exercises Utils helpers and PlayRec.initLog under Robolectric. The proxy VIEW action must come
 * back only for BasePluginActivity subclasses, looked up by class or by name. showDialog must open
 * an AlertDialog with the given title and message. Asset and file copies must report or skip
 * missing sources, and initLog must turn marker files in the external SDK dir into Configs flags.
 */
package com.velnerix.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;

import com.velnerix.dynamicload.BasePluginActivity;
import com.velnerix.playrec.PlayRec;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest {
    private static final String VIEW = "com.velnerix.dynamicload.proxy.activity.VIEW";

    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    /**
     * A BasePluginActivity subclass with no members is enough to get the VIEW action.
     */
    public static class PluginActivity extends BasePluginActivity {
    }

    @Test
    public void proxyViewActionOnlyForPluginActivities() {
        ClassLoader loader = getClass().getClassLoader();
        assertEquals(VIEW, Utils.getProxyViewAction(PluginActivity.class));
        assertEquals(VIEW, Utils.getProxyViewAction(PluginActivity.class.getName(), loader));
        assertNull(Utils.getProxyViewAction(Activity.class));
        // An unknown class name yields null rather than an exception.
        assertNull(Utils.getProxyViewAction("com.example.NoSuchActivity", loader));
    }

    @Test
    public void showDialog() {
        Utils.showDialog(activity, "Title", "Message");

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Title", shadowOf(dialog).getTitle());
        assertEquals("Message", shadowOf(dialog).getMessage());
        // The positive button carries the fixed label Utils sets, whatever title and message are
        // passed.
        assertEquals("确定", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText());
    }

    @Test
    public void copyAssetAndFiles() throws Exception {
        String dir = activity.getFilesDir() + "/copied/";
        assertTrue(Utils.cpAssetsFileToSDCard(activity, "playsdk/magic_single_sdk.bin", dir, "sdk.bin"));
        // Compares the copy with the asset's source file, read relative to the directory the tests
        // run in.
        assertArrayEquals(Files.readAllBytes(new File("stubs/assets/playsdk/magic_single_sdk.bin").toPath()),
                Files.readAllBytes(new File(dir, "sdk.bin").toPath()));
        // A missing asset gives false instead of throwing.
        assertFalse(Utils.cpAssetsFileToSDCard(activity, "playsdk/missing.bin", dir, "missing.bin"));

        new Utils().copyFile(dir + "sdk.bin", dir + "copy.bin");
        assertArrayEquals(Files.readAllBytes(new File(dir, "sdk.bin").toPath()),
                Files.readAllBytes(new File(dir, "copy.bin").toPath()));
        // copyFile with a missing source neither throws nor creates the target.
        new Utils().copyFile(dir + "absent.bin", dir + "never.bin");
        assertFalse(new File(dir, "never.bin").exists());
    }

    @Test
    public void initLogReadsMarkerFiles() throws Exception {
        File dir = new File(Configs.mStr_SdkDir_sdcard);
        dir.mkdirs();
        new File(dir, "logDl").createNewFile();
        // gLogInit is a static on PlayRec, reset here so that an earlier initLog call in the same
        // JVM doesn't carry over.
        PlayRec.gLogInit = false;

        PlayRec.initLog();

        // Only logDl has a marker file, so guiDl stays false.
        assertTrue(Configs.logDl);
        assertFalse(Configs.guiDl);
    }
}
