package com.velnerix.playrec;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * A test case from a plug-in APK. Under Robolectric a DexClassLoader defines no classes from dex,
 * so the case class resolves through its parent, Configs.sPluginClassloader: it is on the test class path.
 */
@RunWith(RobolectricTestRunner.class)
public class UnitTestRunTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /** A test case a plug-in APK would hold. */
    public static class SampleCase extends UnitTest.UnitCase {
        static Object[] lastArgs;
        static Context lastContext;

        public SampleCase(Context context) {
            super(context);
            lastContext = context;
        }

        @Override
        public int onTestRun(Object a1, Object a2, Object a3, Object a4) {
            lastArgs = new Object[] {a1, a2, a3, a4};
            return 0;
        }
    }

    @Test
    public void unitTestRunsTheCaseFromTheApk() throws IOException {
        File apk = new File(context.getCacheDir(), "case.apk");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk))) {
            zip.putNextEntry(new ZipEntry("classes.dex"));
        }

        UnitTest test = UnitTest.loadInstance(context, apk, SampleCase.class.getName(), "a", 2, null, 4L);
        test.run();

        assertSame(context, SampleCase.lastContext);
        assertArrayEquals(new Object[] {"a", 2, null, 4L}, SampleCase.lastArgs);
        assertNull(UnitTest.loadInstance(context, apk, "com.example.NoSuchCase", null, null, null, null));
    }
}
