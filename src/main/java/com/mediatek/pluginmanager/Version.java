package com.mediatek.pluginmanager;

/**
 * The version that a host app requests of its plugins: dot-separated numbers.
 * {@hide}
 */
final class Version {
    // dot-separated numbers
    private static final String NUMBERS = "\\d+(\\.\\d+)*";

    private final String mVersion;

    Version(String version) {
        mVersion = version;
    }

    String getString() {
        return mVersion;
    }

    /**
     * A plugin version is compatible when its major number equals the host's
     * and it is not lower than the host's, a missing part counting as 0.
     */
    boolean isCompatible(String pluginVersion) {
        if (pluginVersion == null || !pluginVersion.matches(NUMBERS) || !mVersion.matches(NUMBERS)) {
            return false;
        }
        String[] host = mVersion.split("\\.");
        String[] plugin = pluginVersion.split("\\.");
        for (int i = 0; i < Math.max(host.length, plugin.length); i++) {
            int h = i < host.length ? Integer.parseInt(host[i]) : 0;
            int p = i < plugin.length ? Integer.parseInt(plugin[i]) : 0;
            if (h != p) {
                // another major version, or a lower one
                return i != 0 && p > h;
            }
        }
        return true;
    }
}
