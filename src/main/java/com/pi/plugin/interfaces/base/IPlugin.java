/*
 * Root contract that every plug-in interface here extends.
 */
package com.pi.plugin.interfaces.base;

/**
 * A plug-in, known to its manager by its platform name.
 */
public interface IPlugin {
    String getName();
}
