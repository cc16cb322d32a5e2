package com.obvivex.analyticssdk;

/**
 * Receives the installation's device id once it is known.
 */
public interface ObtainDeviceidCallback {
    void onReceived(String deviceId);
}
