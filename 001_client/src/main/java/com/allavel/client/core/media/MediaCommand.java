/*
 * Lists the three transport actions that LinuxProvider and MacProvider translate into playerctl,
 * gdbus or osascript argvs.
 */
package com.allavel.client.core.media;

public enum MediaCommand {
    PLAY_PAUSE,
    NEXT,
    PREVIOUS
}
