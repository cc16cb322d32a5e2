/*
 * Groups two lists of child payloads with a title, start and end times, a level and a code. write
 * emits a tag of 7, the scalar fields, each list as a count followed by its nested records, and
 * finally the code. computeSize adds up the same parts. Both methods replace null lists with empty
 * ones, which changes the object. The two build methods join the child record ids into
 * comma-separated strings.
 */
package com.obvivex.analyticssdk.message;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class GroupRecord implements Payload {
    public long recordId = -1;

    public String title;

    public List<Payload> primaryRecords;
    public List<Payload> secondaryRecords;

    public long startTime;
    public long endTime;
    public long duration;
    public int level;
    public String primaryIds;
    public String secondaryIds;

    public int code;

    @Override
    public void write(PayloadOutput out) throws IOException {
        out.writeTag(7); // 丢掉一个 recordId字段
        out.writeString(title);
        out.writeLong(startTime);
        out.writeInt(level);
        out.writeLong(endTime);

        // After this, a null list and an empty list both write a count of 0.
        fillNullLists();

        out.writeTag(primaryRecords.size());
        for (Payload payload : primaryRecords) {
            out.writeRecord(payload);
        }

        out.writeTag(secondaryRecords.size());

        for (Payload payload : secondaryRecords) {
            out.writeRecord(payload);
        }
        out.writeInt(code);
    }

    private void fillNullLists() {
        if (primaryRecords == null) {
            primaryRecords = new ArrayList<Payload>();
        }
        if (secondaryRecords == null) {
            secondaryRecords = new ArrayList<Payload>();
        }
    }

    /**
     * True only when both lists are null or empty.
     */
    public boolean isEmpty() {
        return (primaryRecords == null || primaryRecords.size() <= 0) && (secondaryRecords == null || secondaryRecords.size() <= 0);
    }

    /**
     * Every primary entry is cast to PageRecord, so the list must hold only that type.
     */
    public void buildPrimaryIds() {
        if (primaryRecords == null || primaryRecords.size() == 0) {
            primaryIds = "";
            return;
        }

        String ids = "";

        for (Payload record : primaryRecords) {
            // Ids of -1 are skipped. For example, ids 4, -1 and 9 build ",4,9", which becomes
            // "4,9".
            if (((PageRecord) record).recordId == -1) {
                continue;
            }
            ids += "," + ((PageRecord) record).recordId;
        }

        if (ids.length() == 0) {
            primaryIds = "";
            return;
        }

        // Drops the leading comma that each appended id brings.
        primaryIds = ids.substring(1);
    }

    public void buildSecondaryIds() {
        if (secondaryRecords == null || secondaryRecords.size() == 0) {
            secondaryIds = "";
            return;
        }

        String ids = "";

        for (Payload record : secondaryRecords) {
            // Every secondary entry is cast to DataRecord, so the list must hold only that type.
            if (((DataRecord) record).recordId == -1) {
                continue;
            }
            ids += "," + ((DataRecord) record).recordId;
        }

        if (ids.length() == 0) {
            secondaryIds = "";
            return;
        }

        secondaryIds = ids.substring(1);
    }

    @Override
    public int computeSize() {
        // Null lists are replaced as in write, which sizes them as empty.
        fillNullLists();
        // code is added here, not last as in write; the order of terms does not change the sum.
        int size = PayloadOutput.sizeOfInt(7) +
                PayloadOutput.sizeOfString(title) +
                PayloadOutput.sizeOfLong(startTime) +
                PayloadOutput.sizeOfInt(level) +
                PayloadOutput.sizeOfLong(endTime) +
                PayloadOutput.sizeOfInt(code) +
                PayloadOutput.sizeOfInt(primaryRecords.size());

        for (Payload payload : primaryRecords) {
            size += payload.computeSize();
        }

        size += PayloadOutput.sizeOfInt(secondaryRecords.size());
        for (Payload payload : secondaryRecords) {
            size += payload.computeSize();
        }

        return size;
    }
}
