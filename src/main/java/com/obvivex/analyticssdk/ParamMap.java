package com.obvivex.analyticssdk;

import java.util.HashMap;

/**
 * The device and app values that SdkEntry.getDeviceParams collects.
 */
public class ParamMap extends HashMap<String, Object> {
}
