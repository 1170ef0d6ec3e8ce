// Stand-in for the platform's plug-in manager interface, which no registry serves.
// Nothing calls a member of it, so it declares none.
package com.mediatek.common.pluginmanager;

public interface IPluginManager {
}
