/*
 * Holds the class loader PluginManager.loadApk built for one plug-in APK.
 */
package com.velnerix.dynamicload.internal;

/** A loaded plug-in APK. */
public class PluginPackage {
    public final ClassLoader classLoader;

    PluginPackage(ClassLoader classLoader) {
        this.classLoader = classLoader;
    }
}
