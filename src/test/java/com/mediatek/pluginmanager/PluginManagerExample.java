/*
 * Registers two plug-in packages in Robolectric's package manager, each with a service answering
 * ACTION whose meta-data names a class under "class" and a version under "version". It then asks
 * PluginManager for the plug-ins of host version 1.0 and prints the object each one creates. The
 * installs must come before PluginManager.create, since refreshSeesNewPlugins expects a manager's
 * count to change only on refreshPlugin.
 */
package com.mediatek.pluginmanager;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.Bundle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A host app that finds its plug-ins: mvn -q test -Dtest=PluginManagerExample */
@RunWith(RobolectricTestRunner.class)
public class PluginManagerExample {
    private static final String ACTION = "com.example.host.PLUGIN";

    /**
     * Plugin.createObject loads this class by name and calls its no-argument constructor, so it
     * must be a public static nested class; toString gives the printed text.
     */
    public static class English {
        @Override
        public String toString() {
            return "Hello";
        }
    }

    public static class French {
        @Override
        public String toString() {
            return "Bonjour";
        }
    }

    /** The system's part: installs a plug-in package whose service answers ACTION. */
    private static void install(Context context, String pkg, Class<?> cls, String version) {
        PackageInfo packageInfo = new PackageInfo();
        packageInfo.packageName = pkg;
        shadowOf(context.getPackageManager()).installPackage(packageInfo);
        ResolveInfo resolveInfo = new ResolveInfo();
        resolveInfo.serviceInfo = new ServiceInfo();
        resolveInfo.serviceInfo.packageName = pkg;
        resolveInfo.serviceInfo.name = pkg + ".PluginService";
        resolveInfo.serviceInfo.metaData = new Bundle();
        // getName gives the binary name with a $ before the nested class, which is the form
        // loadClass needs.
        resolveInfo.serviceInfo.metaData.putString("class", cls.getName());
        resolveInfo.serviceInfo.metaData.putString("version", version);
        shadowOf(context.getPackageManager()).addResolveInfoForIntent(new Intent(ACTION), resolveInfo);
    }

    @Test
    public void run() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        install(context, "com.example.english", English.class, "1.0");
        // By Version.isCompatible both 1.0 and 1.1 suit host 1.0: the major numbers match and the
        // minor 1 is above 0.
        install(context, "com.example.french", French.class, "1.1");

        // The host's part: find the plug-ins of version 1.0 and create their objects.
        PluginManager<Object> manager = PluginManager.create(context, ACTION, "1.0");
        for (int i = 0; i < manager.getPluginCount(); i++) {
            System.out.println("plugin " + i + ": " + manager.getPlugin(i).createObject("class"));
        }
    }
}
