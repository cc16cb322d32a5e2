/*
 * Assembles one upload and serializes it. A caller builds the batch from app and device info and
 * adds attributes and entries, and takeDailyNumber stamps it with the next per-day counter before
 * write. The counter lives in preferences under one key: resetDaily sets it to 0, and each take
 * stores the incremented value. Both methods are synchronized on the class, so one take's read and
 * write cannot interleave with another's. write and computeSize walk the same fields in the same
 * order.
 */
package com.obvivex.analyticssdk.message;

import android.content.Context;

import com.obvivex.analyticssdk.prefs.PrefsHelper;
import com.obvivex.analyticssdk.report.AppInfo;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * One upload: app info, device info, the batch's number of the day, the attributes and the
 * entries, in that order.
 */
public class ReportBatch implements Payload {
    private static final String DAILY_KEY = "obvivex_daily_batch";

    public static class ReportEntry {
        /**
         * write and computeSize call this directly, so a null record makes both throw.
         */
        public Payload record;
    }

    private final AppInfo appInfo;
    private final DeviceInfo deviceInfo;
    /**
     * Insertion order is kept, so attributes are written in the order their keys were first added;
     * adding an existing key replaces its value in place.
     */
    private final Map<Integer, String> attributes = new LinkedHashMap<Integer, String>();
    private final List<ReportEntry> entries = new ArrayList<ReportEntry>();
    // 1 for a device's first batch of the day; set by LocalStore through takeDailyNumber.
    private int dailyNumber;

    public ReportBatch(AppInfo appInfo, DeviceInfo deviceInfo) {
        this.appInfo = appInfo;
        this.deviceInfo = deviceInfo;
    }

    public List<ReportEntry> getEntries() {
        return entries;
    }

    public void addAttribute(int key, String value) {
        attributes.put(key, value);
    }

    public static synchronized void resetDaily(Context context) {
        PrefsHelper.putString(context, DAILY_KEY, "0");
    }

    static synchronized void takeDailyNumber(Context context, ReportBatch batch) {
        int n = 0;
        try {
            // A missing or non-numeric value fails to parse and leaves n at 0, so the batch gets
            // 1. With "3" stored, the batch gets 4 and "4" is stored.
            n = Integer.parseInt(PrefsHelper.getString(context, DAILY_KEY));
        } catch (NumberFormatException e) {
            // never stored: the next batch is the first
        }
        batch.dailyNumber = n + 1;
        PrefsHelper.putString(context, DAILY_KEY, String.valueOf(n + 1));
    }

    @Override
    public void write(PayloadOutput out) throws IOException {
        out.writeRecord(appInfo);
        out.writeRecord(deviceInfo);
        out.writeInt(dailyNumber);
        // Counts go through writeTag, the same four-byte int as writeInt, ahead of the pairs and
        // entries they announce.
        out.writeTag(attributes.size());
        for (Map.Entry<Integer, String> a : attributes.entrySet()) {
            out.writeInt(a.getKey());
            out.writeString(a.getValue());
        }
        out.writeTag(entries.size());
        for (ReportEntry entry : entries) {
            out.writeRecord(entry.record);
        }
    }

    @Override
    public int computeSize() {
        // Mirrors write step for step, so any field added there needs its size added here.
        int size = appInfo.computeSize() + deviceInfo.computeSize() +
                PayloadOutput.sizeOfInt(dailyNumber) + PayloadOutput.sizeOfInt(attributes.size());
        for (Map.Entry<Integer, String> a : attributes.entrySet()) {
            size += PayloadOutput.sizeOfInt(a.getKey()) + PayloadOutput.sizeOfString(a.getValue());
        }
        size += PayloadOutput.sizeOfInt(entries.size());
        for (ReportEntry entry : entries) {
            size += entry.record.computeSize();
        }
        return size;
    }
}
