/*
 * Marker plug-in type with nothing beyond IPlugin's getName.
 */
package com.pi.plugin.interfaces;

import com.pi.plugin.interfaces.base.IPlugin;

public interface IPushPlugin extends IPlugin {
}
