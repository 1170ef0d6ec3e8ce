package com.mediatek.pluginmanager;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.content.pm.Signature;
import android.os.SystemProperties;

import com.mediatek.common.jpe.a;
import com.mediatek.common.pluginmanager.IPluginManager;
import com.mediatek.xlog.Xlog;

import java.util.ArrayList;
import java.util.List;

/**
 * This class implement Pluginmanager that support create Plugin
 * objects. {@hide}
 */

public final class PluginManager<T> implements IPluginManager {
    private static final String TAG = "PluginManager";
    // default version meta name
    private static final String DEFAULT_VERSION_META_NAME = "version";

    // the application context used to initiate the plugin manager
    private final Context mContext;
    private final String mPluginIntent;
    // the package manager
    private final PackageManager mPkgMgr;

    // permission check flag to check plugin services
    private final boolean mPermissionCheck;
    private final boolean mForceSignatureCheck;
    private final boolean mRequestVersionCheck;
    // Host App specify signatures to check plugin services
    private final Signature[] mSignatures;
    // Host App request version to check plugin services
    private final Version mVersion;
    // the plugin lists
    private ArrayList<Plugin> mPlugins;

    /**
     * Factory to create plug-in object by the specified context intent.
     *
     * @param context The application context to create plug-in object s.
     * @param pluginIntent The intent of the host apk to specify plugins.
     * @return The plugin object.
     */

    public static Object createPluginObject(Context context,
            String pluginIntent, Signature... signatures)
             throws Plugin.ObjectCreationException {
        return createPluginObject(context, pluginIntent, "class", signatures);
    }

    /**
     * Factory to create plug-in object by the specified context intent.
     *
     * @param context The application context to create plug-in object s.
     * @param pluginIntent The intent of the host apk to specify plugins.
     * @param metaName The special meta name.
     * @return The plugin object.
     */
    public static Object createPluginObject(Context context,
            String pluginIntent, String metaName, Signature... signatures)
            throws Plugin.ObjectCreationException {
        return createPluginObject(context, pluginIntent, "", metaName, signatures);
    }

    /**
     * Factory to create plug-in object by the specified context intent.
     *
     * @param context The application context to create plug-in object s.
     * @param pluginIntent The intent of the host apk to specify plugins.
     * @param version The version which host will access.
     * @param metaName The special meta name.
     * @return The plugin object.
     */
    public static Object createPluginObject(Context context,
            String pluginIntent, String version, String metaName,
            Signature... signatures) throws Plugin.ObjectCreationException {
        PluginManager<Object> pm = new PluginManager<Object>(context, pluginIntent, false, false,
                version, signatures);
        if (pm.getPluginCount() != 0) {
            Plugin<Object> plugin = pm.getPlugin(0);
            return plugin.createObject(metaName);
        }
        throw new Plugin.ObjectCreationException("No such plugin '"
                + pluginIntent + "' exist");
    }

    /**
     * Constructor with application context.
     *
     * @param context The application context to create plug-in object s.
     * @param pluginIntent The intent of the host to specify plugins.
     * @return PluginManager object.
     */
    public static <T> PluginManager<T> create(Context context,
            String pluginIntent, Signature... signatures) {
        return create(context, pluginIntent, false, false, signatures);
    }

    /**
     * Constructor with application context.
     *
     * @param context The application context to create plug-in object s.
     * @param pluginIntent The intent of the host to specify plugins.
     * @param version The version that host will access.
     * @return PluginManager object.
     */
    public static <T> PluginManager<T> create(Context context,
            String pluginIntent, String version, Signature... signatures) {
        return create(context, pluginIntent, false, false, version, signatures);
    }

    /**
     * Constructor with <pluginValue of PluginManager>.
     *
     * @param context The application context to create plug-in object s.
     * @param pluginIntent The intent of the host apk to specify plugins.
     * @param permissionCheck Enable permission check or not.
     * @return PluginManager object.
     */
    public static <T> PluginManager<T> create(Context context,
            String pluginIntent, boolean permissionCheck,
            Signature... signatures) {
        return new PluginManager<T>(context, pluginIntent, permissionCheck, false, "", signatures);
    }

    /**
     * Constructor with <pluginValue of PluginManager>.
     *
     * @param context The application context to create plug-in object s.
     * @param pluginIntent The intent of the host apk to specify plugins.
     * @param permissionCheck Enable permission check or not.
     * @param forceSignatureCheck Enable signature check or not
     * @return PluginManager object.
     */
    public static <T> PluginManager<T> create(Context context,
            String pluginIntent, boolean permissionCheck, boolean forceSignatureCheck,
            Signature... signatures) {
        return new PluginManager<T>(context, pluginIntent, permissionCheck, forceSignatureCheck, "", signatures);
    }

    /**
     * Constructor with <pluginValue of PluginManager>.
     *
     * @param context The application context to create plug-in object s.
     * @param pluginIntent The intent of the host apk to specify plugins.
     * @param permissionCheck Enable permission check or not.
     * @param forceSignatureCheck Enable signature check or not
     * @param version The version that host will access.
     * @return PluginManager object.
     */
    public static <T> PluginManager<T> create(Context context,
            String pluginIntent, boolean permissionCheck, boolean forceSignatureCheck,
            String version, Signature... signatures) {
        return new PluginManager<T>(context, pluginIntent,
                permissionCheck, forceSignatureCheck, version, signatures);
    }

    /**
     * Constructor with <pluginValue of PluginManager>.
     *
     * @param context The application context to create plug-in object s.
     * @param pluginIntent The intent of the host apk to specify plugins.
     * @param permissionCheck Enable permission check or not.
     * @param forceSignatureCheck Enable signature check or not
     * @param version The version that host will access
     */
    PluginManager(Context context, String pluginIntent, boolean permissionCheck,
            boolean forceSignatureCheck, String version, Signature... signatures) {
        if (context == null) {
            throw new IllegalArgumentException("context cannot be null");
        }
        if (pluginIntent == null || pluginIntent.isEmpty()) {
            throw new IllegalArgumentException("pluginIntent cannot be null or empty");
        }
        mContext = context;
        mPlugins = new ArrayList<Plugin>();
        mPermissionCheck = permissionCheck;
        mForceSignatureCheck = forceSignatureCheck;
        mSignatures = signatures;
        mPluginIntent = pluginIntent;
        mPkgMgr = mContext.getPackageManager();
        if (version == null || version.isEmpty()) {
            mRequestVersionCheck = false;
            mVersion = null;
        } else {
            mVersion = new Version(version);
            mRequestVersionCheck = true;
        }
        refreshPlugin();
    }

    /**
     * Check whether permission of this plugin is enabled.
     *
     * If enabled, the request permission of this plugin packages will be check,
     * and the result is only true when all requested permissions of this package
     * are granted to the calling process.
     *
     * @param pkgInfo The package information
     * @return true if permission check success or didn't enable permission
     *         check,else false
     */
    private boolean checkPermission(PackageInfo pkgInfo) {
        if (mPermissionCheck) {
            String[] requestPermissions = pkgInfo.requestedPermissions;
            if (requestPermissions == null) {
                return true;
            }
            for (String permit : requestPermissions) {
                if (PackageManager.PERMISSION_DENIED == mContext
                        .checkCallingOrSelfPermission(permit)) {
                    Xlog.w(TAG, "The plugin '" + pkgInfo.packageName
                            + "' request for permission '" + permit
                            + "' which is not allowed on calling process");
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Check the signatures of the plugin apk.
     *
     * If didn't enable signature check, the signature will all be accepted
     * except when ro.secure is set.
     *
     * Otherwise, unless the system signature check accepts the plugin, the
     * signature must match the specified signatures from host app.
     *
     * @param pkgInfo The package information
     * @return true if signature check success or didn't enable signature
     *         check,else false
     */
    private boolean checkSignature(PackageInfo pkgInfo) {
        //User or mForceSignatureCheck
        if (SystemProperties.getBoolean("ro.secure", false) || mForceSignatureCheck) {
            int result = mPkgMgr.checkSignatures("android", pkgInfo.packageName);
            Xlog.i(TAG, "mPkgMgr.checkSignatures(android, " + pkgInfo.packageName + ") = " + result);
            if (result != PackageManager.SIGNATURE_MATCH) {
                //Use specified signature, if empty, forbid it
                if (mSignatures != null && mSignatures.length != 0) {
                    Signature[] signatures = pkgInfo.signatures;
                    if (signatures == null) {
                        Xlog.w(TAG, "The plugin '" + pkgInfo.packageName +
                            "' didn't signed.");
                        return false;
                    }
                    //Check if the the signatures match the specified signatures
                    for (Signature signature : signatures) {
                        Xlog.d(TAG, "Plugin signatures: " + signature.toCharsString());
                        for (int i = 0; i < mSignatures.length; i++) {
                            Xlog.d(TAG, "Requested signatures[" + i + "]: " +
                                mSignatures[i].toCharsString());
                            if (mSignatures[i].equals(signature)) {
                                return true;
                            }
                        }
                    }
                    return false;
                } else {
                    Xlog.w(TAG, "The plugin '" + pkgInfo.packageName +
                            "' didn't signed by system signature" +
                            " and no specified signature by host-app.");
                    return false;
                }
            } else {
                //Signed by system signature, allows it
                return true;
            }
        }
        //Not secure build and didn't enable signature check
        return true;
    }

    /**
     * Get version of MetaData(Compatible String, float & int).
     */
    private String getPluginVersion(ServiceInfo serviceInfo) {
        if (serviceInfo.metaData == null) {
            return null;
        }
        String version = serviceInfo.metaData.getString(DEFAULT_VERSION_META_NAME);
        if (version != null) {
            return version;
        }
        float f = serviceInfo.metaData.getFloat(DEFAULT_VERSION_META_NAME, -1);
        if (f != -1) {
            return String.valueOf(f);
        }
        int i = serviceInfo.metaData.getInt(DEFAULT_VERSION_META_NAME, -1);
        if (i != -1) {
            return String.valueOf(i);
        }
        return null;
    }

    /**
     * Check version is comptible or not.
     *
     * If didn't enable version check return true,
     * else the host version decides whether the plugin version is compatible.
     */
    private boolean checkVersion(ServiceInfo serviceInfo) {
        if (mRequestVersionCheck) {
            String version = getPluginVersion(serviceInfo);
            Xlog.d(TAG, "Host request version: " + mVersion.getString() +
                    " plugin version = " + version);
            return mVersion.isCompatible(version);
        }
        return true;
    }

    /**
     * Refresh plugin list.
     *
     * @return number of plugins.
     */
    public int refreshPlugin() {
        new a().a();
        ArrayList<Plugin> objects = new ArrayList<Plugin>();
        Intent intent = new Intent(mPluginIntent);
        intent.setFlags(Intent.FLAG_DEBUG_LOG_RESOLUTION);
        List<ResolveInfo> plugins = mPkgMgr.queryIntentServices(intent,
                PackageManager.GET_META_DATA | PackageManager.GET_SERVICES);

        Xlog.i(TAG, "mPluginIntent = " + mPluginIntent);
        Xlog.i(TAG, "fillPluginList: " + plugins);

        for (ResolveInfo resolveInfo : plugins) {
            ServiceInfo serviceInfo = resolveInfo.serviceInfo;
            if (serviceInfo == null) {
                Xlog.w(TAG, "Ignore bad plugin");
                continue;
            }
            PackageInfo packageInfo = null;
            try {
                packageInfo = mPkgMgr.getPackageInfo(serviceInfo.packageName,
                        PackageManager.GET_PERMISSIONS |
                        PackageManager.GET_SIGNATURES);
            } catch (PackageManager.NameNotFoundException e) {
                Xlog.w(TAG, "Can't find plugin: " + serviceInfo.packageName);
                continue;
            }
            if (packageInfo == null) {
                Xlog.w(TAG, "The plugin '" + serviceInfo.packageName +
                        "' packageInfo == null");
                continue;
            }
            if (!checkVersion(serviceInfo)) {
                Xlog.w(TAG,
                        "The plugin '" + serviceInfo.packageName +
                        "' didn't match version requirement.");
                continue;
            }
            if (!checkPermission(packageInfo)) {
                continue;
            }
            if (!checkSignature(packageInfo)) {
                continue;
            }
            try {
                objects.add(new Plugin(mContext, resolveInfo));
            } catch (Plugin.PluginCreationException ex) {
                Xlog.e(TAG, "Exception occurs when create plugin." + ex);
                Xlog.e(TAG, "ex.cause:" + ex.getCause());
            }
        }
        mPlugins = objects;
        return mPlugins.size();
    }

    /**
     * Get plugin count.
     *
     * @return How many plugins.
     */
    public int getPluginCount() {
        return mPlugins.size();
    }

    /**
     * Get current plugin.
     *
     * @param index Current plugin.
     * @return Plugin object.
     */
    public Plugin<T> getPlugin(int index) {
        return mPlugins.get(index);
    }
}
