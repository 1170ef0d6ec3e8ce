package com.mediatek.pluginmanager;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;

/**
 * One plug-in service, which creates the objects that its meta-data names.
 * {@hide}
 */
public final class Plugin<T> {
    // the resolved plugin service
    private final ResolveInfo mResolveInfo;
    // the context of the plugin package, whose class loader holds its code
    private final Context mPluginContext;

    Plugin(Context context, ResolveInfo resolveInfo) throws PluginCreationException {
        mResolveInfo = resolveInfo;
        try {
            mPluginContext = context.createPackageContext(resolveInfo.serviceInfo.packageName,
                    Context.CONTEXT_INCLUDE_CODE | Context.CONTEXT_IGNORE_SECURITY);
        } catch (PackageManager.NameNotFoundException ex) {
            throw new PluginCreationException(ex);
        }
    }

    /**
     * Create the object whose class name the plugin gives under the meta name.
     *
     * @param metaName The meta name.
     * @return The plugin object.
     */
    @SuppressWarnings("unchecked")
    public T createObject(String metaName) throws ObjectCreationException {
        ServiceInfo serviceInfo = mResolveInfo.serviceInfo;
        String className = serviceInfo.metaData == null
                ? null : serviceInfo.metaData.getString(metaName);
        try {
            return (T) mPluginContext.getClassLoader().loadClass(className)
                    .getDeclaredConstructor().newInstance();
        } catch (Exception ex) {
            throw new ObjectCreationException("Can't create '" + metaName + "' object of plugin '"
                    + serviceInfo.packageName + "': " + ex);
        }
    }

    public static class ObjectCreationException extends Exception {
        public ObjectCreationException(String message) {
            super(message);
        }
    }

    public static class PluginCreationException extends Exception {
        public PluginCreationException(Throwable cause) {
            super(cause);
        }
    }
}
