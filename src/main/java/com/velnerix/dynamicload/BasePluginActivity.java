package com.velnerix.dynamicload;

import android.app.Activity;

/** Base class of the activities a plug-in APK holds; they are viewed through the proxy activity. */
public class BasePluginActivity extends Activity {
}
