/*
 * Start-up hook: no arguments or result, ordering set only by getPriority.
 */
package com.pi.plugin.interfaces.base;

/**
 * Run once at start by InitManager, in ascending priority.
 */
public interface IInitPlugin {
    void run();

    int getPriority();
}
