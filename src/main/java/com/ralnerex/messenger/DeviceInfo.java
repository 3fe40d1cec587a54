package com.ralnerex.messenger;

/**
 * What the device can do, as far as the app asks: whether it has a vibrator.
 */
public final class DeviceInfo {

    private static DeviceInfo instance;

    private DeviceInfo() {
    }

    public static synchronized DeviceInfo getInstance() {
        if (instance == null) {
            instance = new DeviceInfo();
        }
        return instance;
    }

    /** Whether the app can make the phone vibrate (the same probe SoundPlayer uses). */
    public final boolean supportsVibra() {
        return SoundPlayer.getInstance().isVibraSupported();
    }
}
