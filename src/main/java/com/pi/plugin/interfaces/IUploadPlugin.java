/*
 * One upload entry point taking role info as a string.
 */
package com.pi.plugin.interfaces;

import com.pi.plugin.interfaces.base.IPlugin;
import com.pi.util.PiCallback;

public interface IUploadPlugin extends IPlugin {
    void upload(PiCallback<Object> cb, String roleInfo);
}
