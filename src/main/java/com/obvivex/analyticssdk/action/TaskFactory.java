package com.obvivex.analyticssdk.action;

import android.content.Context;

public class TaskFactory {
    /**
     * Type 1 uploads a ReportBatch, type 4 sends the verification; any other type gives null.
     */
    public static BaseAction create(Context context, int type) {
        if (type == BaseAction.TYPE_REPORT || type == BaseAction.TYPE_VERIFY) {
            return new BaseAction(context, type);
        }
        // Any other type, 2 and 3 included, returns null, so callers must check the result before
        // using it.
        return null;
    }
}
