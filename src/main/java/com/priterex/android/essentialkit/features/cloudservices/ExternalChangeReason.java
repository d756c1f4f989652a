/*
 * Tells why synced data changed: the first sync, another device's commit, or a player switch.
 */
package com.priterex.android.essentialkit.features.cloudservices;

public enum ExternalChangeReason {
    InitialSync,
    ServerSync,
    UserChange
}
