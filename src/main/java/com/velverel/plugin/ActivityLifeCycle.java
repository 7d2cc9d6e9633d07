/*
 * Names the three activity steps that plug-ins hear about.
 */
package com.velverel.plugin;

/**
 * The activity's life-cycle steps that are passed on to the plug-ins.
 */
public enum ActivityLifeCycle {
    Create,
    Resume,
    Pause
}
