/*
 * Captures the device's model, OS, screen and network at construction and writes them into a
 * report as one tagged payload. The deviceId field starts empty and is filled separately by
 * DeviceIdProvider. write and computeSize walk the same fields in the same order, so a change to
 * one must be mirrored in the other.
 */
package com.obvivex.analyticssdk.message;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;

import com.obvivex.analyticssdk.prefs.NetworkUtil;

import java.io.IOException;

public class DeviceInfo implements Payload {
    public String deviceId;
    public String versionCode;
    public String mobile;
    public String osVersion;
    public String pixel;
    // 0 on Wi-Fi, 1 otherwise.
    public int networkType;
    public String networkName = "none";
    public String carrier = "";

    public DeviceInfo(Context context) {
        // Holds the API level as text, for example "30", not the app's version.
        versionCode = String.valueOf(Build.VERSION.SDK_INT);
        mobile = Build.MODEL;
        osVersion = Build.VERSION.RELEASE;
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        // Width by height in pixels, for example "1080x2340"; it follows the current orientation.
        pixel = dm.widthPixels + "x" + dm.heightPixels;
        networkType = NetworkUtil.isWifi(context) ? 0 : 1;
        // If the network lookup fails, the default "none" is kept.
        try {
            NetworkInfo ni = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE))
                    .getActiveNetworkInfo();
            if (ni != null) {
                // A type label such as "WIFI" or "MOBILE".
                networkName = ni.getTypeName();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // Without a telephony service, for example on a Wi-Fi-only tablet, the carrier stays "".
        if (tm != null && tm.getNetworkOperatorName() != null) {
            carrier = tm.getNetworkOperatorName();
        }
    }

    public String getDeviceId() {
        return deviceId;
    }

    @Override
    public void write(PayloadOutput out) throws IOException {
        // The tag comes first, then the fields in a fixed order that the reader depends on.
        out.writeTag(8);
        out.writeString(deviceId);
        out.writeString(versionCode);
        out.writeString(mobile);
        out.writeString(osVersion);
        out.writeString(pixel);
        out.writeInt(networkType);
        out.writeString(networkName);
        out.writeString(carrier);
    }

    @Override
    public int computeSize() {
        // Sums the encoded size of each written field, in the same order as write.
        return PayloadOutput.sizeOfInt(8) +
                PayloadOutput.sizeOfString(deviceId) +
                PayloadOutput.sizeOfString(versionCode) +
                PayloadOutput.sizeOfString(mobile) +
                PayloadOutput.sizeOfString(osVersion) +
                PayloadOutput.sizeOfString(pixel) +
                PayloadOutput.sizeOfInt(networkType) +
                PayloadOutput.sizeOfString(networkName) +
                PayloadOutput.sizeOfString(carrier);
    }
}
