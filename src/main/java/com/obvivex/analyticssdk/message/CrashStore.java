package com.obvivex.analyticssdk.message;

import android.content.Context;

/** Writes a crash log at once on the calling thread, into LocalStore's crash table. */
public class CrashStore {
    private final Context context;

    public CrashStore(Context context) {
        // Keeping the application context avoids holding an activity, and open reuses its helper
        // while the same context is passed.
        this.context = context.getApplicationContext();
    }

    public void save(BlobRecord record) {
        // This insert bypasses LocalStore's queue, so the crash is written before the process may
        // end.
        record.recordId = LocalStore.open(context).insert(LocalStore.TABLES[3], null, LocalStore.values(record));
    }
}
