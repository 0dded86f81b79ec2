/*
 * Static helpers that each wrap a single Android platform call, except doNothing, which is empty.
 * They cover setting a Configuration's color mode, building and tuning NotificationChannel
 * objects, starting a foreground service and creating vibration effects. Importance levels,
 * lockscreen visibility and vibration amplitude are fixed here, so callers do not repeat those
 * constants.
 */
package com.zallezo.meams.field;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.VibrationEffect;

/**
 * Declared abstract and holding only static methods, so it is used without an instance.
 */
public abstract class AndroidCompat {
    public static void setColorMode(Configuration config, int colorMode) {
        config.colorMode = colorMode;
    }

    public static void setLockscreenPrivate(NotificationChannel channel) {
        channel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
    }

    public static void hideBadge(NotificationChannel channel) {
        channel.setShowBadge(false);
    }

    public static void startForegroundService(Context context, Intent intent) {
        context.startForegroundService(intent);
    }

    /**
     * Uses the AlertRules.CH_SERVICE id at low importance, so this channel's notifications make no
     * sound.
     */
    public static NotificationChannel createServiceChannel(String name) {
        return new NotificationChannel(
                AlertRules.CH_SERVICE,
                name,
                NotificationManager.IMPORTANCE_LOW);
    }

    /**
     * Uses the fixed id "default", which is also its visible name.
     */
    public static NotificationChannel createDefaultChannel() {
        return new NotificationChannel("default", "Default", NotificationManager.IMPORTANCE_DEFAULT);
    }

    public static void setDefaultDescription(NotificationChannel channel) {
        channel.setDescription("Default");
    }

    public static NotificationChannel createChannel(String id, String name) {
        return new NotificationChannel(id, name, NotificationManager.IMPORTANCE_DEFAULT);
    }

    public static void enableLights(NotificationChannel channel) {
        channel.enableLights(true);
    }

    public static void enableVibration(NotificationChannel channel) {
        channel.enableVibration(true);
    }

    /**
     * The device picks the strength through DEFAULT_AMPLITUDE; only the length in milliseconds
     * comes from the caller.
     */
    public static VibrationEffect createOneShotVibration(long vibrationMs) {
        return VibrationEffect.createOneShot(vibrationMs, VibrationEffect.DEFAULT_AMPLITUDE);
    }

    public static void doNothing() {

    }

    /**
     * Durations and amplitudes pair by index, so both arrays must have the same length.
     */
    public static VibrationEffect createWaveformVibration(long[] segmentDurations, int[] segmentAmplitudes) {
        // repeat index -1: play the waveform once
        return VibrationEffect.createWaveform(segmentDurations, segmentAmplitudes, -1);
    }
}
