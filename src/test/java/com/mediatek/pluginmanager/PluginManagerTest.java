/*
 * Registers fake plug-in services for ACTION through Robolectric's shadow package manager, then
 * checks how many plug-ins each PluginManager.create form keeps, how plug-ins create their
 * objects, and how Version compares numbers. install adds a package together with its service,
 * while register adds only the service, so a service without a package can be tested. Both return
 * the service's meta-data Bundle, and callers fill it in after registration because the resolve
 * info holds that same Bundle.
 */
package com.mediatek.pluginmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.content.pm.Signature;
import android.os.Bundle;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemProperties;

@RunWith(RobolectricTestRunner.class)
public class PluginManagerTest {
    private static final String ACTION = "com.example.PLUGIN";
    private static final Signature SYSTEM = new Signature("0a01");
    private static final Signature HOST = new Signature("0b02");

    private Application mApp;

    /**
     * Public and static with an implicit no-argument constructor, so that Plugin.createObject can
     * instantiate it by name.
     */
    public static class Sample {
    }

    @Before
    public void setUp() {
        mApp = RuntimeEnvironment.getApplication();
    }

    /** Registers a plug-in package whose service answers ACTION; returns the service's meta-data. */
    private Bundle install(String pkg, String[] permissions, Signature... signatures) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.requestedPermissions = permissions;
        // Passing no signatures leaves the package unsigned.
        info.signatures = signatures.length == 0 ? null : signatures;
        shadowOf(mApp.getPackageManager()).installPackage(info);
        return register(pkg);
    }

    private Bundle register(String pkg) {
        ResolveInfo resolveInfo = new ResolveInfo();
        resolveInfo.serviceInfo = new ServiceInfo();
        resolveInfo.serviceInfo.packageName = pkg;
        resolveInfo.serviceInfo.name = pkg + ".Service";
        resolveInfo.serviceInfo.metaData = new Bundle();
        resolveInfo.serviceInfo.metaData.putString("class", Sample.class.getName());
        shadowOf(mApp.getPackageManager()).addResolveInfoForIntent(new Intent(ACTION), resolveInfo);
        return resolveInfo.serviceInfo.metaData;
    }

    @Test
    public void discoversInstalledPluginServices() {
        install("com.example.one", null);
        install("com.example.two", null);
        register("com.example.missing");
        // com.example.missing has a service but no installed package, so it can't get a package
        // context, and the count is 2.
        assertEquals(2, PluginManager.create(mApp, ACTION).getPluginCount());
        assertThrows(IllegalArgumentException.class, () -> PluginManager.create(null, ACTION));
        assertThrows(IllegalArgumentException.class, () -> PluginManager.create(mApp, ""));
    }

    @Test
    public void keepsPluginsOfCompatibleVersion() {
        install("com.example.string", null).putString("version", "1.2");
        install("com.example.float", null).putFloat("version", 1.5f);
        install("com.example.int", null).putInt("version", 1);
        install("com.example.major", null).putInt("version", 2);
        install("com.example.none", null);
        // Of the five, the string 1.2, the float 1.5 and the int 1 are kept, so the count of 3
        // expects non-string values to be compared as their text; 2 has another major number, and
        // none has no version.
        assertEquals(3, PluginManager.create(mApp, ACTION, "1.0").getPluginCount());
    }

    @Test
    public void versionRules() {
        // Traced through isCompatible: 1.10 passes at the second part since 10 > 2, 1.1.9 fails
        // there since 1 < 2, 2.2 differs at the major part, and 1 equals 1.0 because a missing
        // part counts as 0.
        Version host = new Version("1.2");
        assertTrue(host.isCompatible("1.2"));
        assertTrue(host.isCompatible("1.10"));
        assertFalse(host.isCompatible("1.1.9"));
        assertFalse(host.isCompatible("2.2"));
        assertTrue(new Version("1.0").isCompatible("1"));
        assertFalse(host.isCompatible("1.x"));
        assertFalse(host.isCompatible(null));
    }

    @Test
    public void dropsPluginsThatRequestUngrantedPermissions() {
        install("com.example.camera", new String[] {"android.permission.CAMERA"});
        // The count goes from 0 to 1 only once CAMERA is granted to the app.
        assertEquals(0, PluginManager.create(mApp, ACTION, true).getPluginCount());
        shadowOf(mApp).grantPermissions("android.permission.CAMERA");
        assertEquals(1, PluginManager.create(mApp, ACTION, true).getPluginCount());
    }

    @Test
    public void checksSignatures() {
        PackageInfo system = new PackageInfo();
        system.packageName = "android";
        system.signatures = new Signature[] {SYSTEM};
        shadowOf(mApp.getPackageManager()).installPackage(system);
        install("com.example.system", null, SYSTEM);
        install("com.example.host", null, HOST);
        install("com.example.other", null, new Signature("0c03"));
        install("com.example.unsigned", null);
        // Expected kept: the package signed like the android package, plus the one signed with
        // HOST; without HOST, only the first.
        assertEquals(2, PluginManager.create(mApp, ACTION, false, true, HOST).getPluginCount());
        assertEquals(1, PluginManager.create(mApp, ACTION, false, true).getPluginCount());
        // This form keeps all four while ro.secure is unset, and the same two as the first
        // assertion once it is 1.
        assertEquals(4, PluginManager.create(mApp, ACTION, HOST).getPluginCount());
        ShadowSystemProperties.override("ro.secure", "1");
        assertEquals(2, PluginManager.create(mApp, ACTION, HOST).getPluginCount());
    }

    @Test
    public void createsTheObjectsThatPluginsName() throws Exception {
        install("com.example.one", null).putString("bad", "com.example.NoSuchClass");
        PluginManager<Object> manager = PluginManager.create(mApp, ACTION);
        assertTrue(manager.getPlugin(0).createObject("class") instanceof Sample);
        assertTrue(PluginManager.createPluginObject(mApp, ACTION) instanceof Sample);
        // none is absent from the meta-data and bad names a missing class; the catch in
        // createObject turns either failure into ObjectCreationException.
        assertThrows(Plugin.ObjectCreationException.class, () -> manager.getPlugin(0).createObject("none"));
        assertThrows(Plugin.ObjectCreationException.class, () -> manager.getPlugin(0).createObject("bad"));
        assertThrows(Plugin.ObjectCreationException.class,
                () -> PluginManager.createPluginObject(mApp, "com.example.NONE"));
    }

    @Test
    public void refreshSeesNewPlugins() {
        install("com.example.one", null);
        PluginManager<Object> manager = PluginManager.create(mApp, ACTION);
        install("com.example.two", null);
        // The list is fixed at creation; refreshPlugin re-reads it and returns the new count.
        assertEquals(1, manager.getPluginCount());
        assertEquals(2, manager.refreshPlugin());
    }
}
