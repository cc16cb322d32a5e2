/*
 * A page visit record that serializes itself for upload: write emits the tag 6 and then each page
 * field in a fixed order, and computeSize adds the widths of the same fields in the same order. A
 * field added to one method must be added to the other, or the predicted size and the written
 * bytes disagree.
 */
package com.obvivex.analyticssdk.message;

import java.io.IOException;

public class PageRecord implements Payload {
    // Row id in LocalStore; not written.
    public long recordId = -1;

    public String pageName;
    public String sessionId;
    public long startTime;
    public int duration;
    public String prevPage;
    public long elapsedRealtime;

    @Override
    public void write(PayloadOutput out) throws IOException {
        out.writeTag(6);
        out.writeString(pageName);
        out.writeString(sessionId);
        out.writeLong(startTime);
        out.writeInt(duration);
        out.writeString(prevPage);
        out.writeLong(elapsedRealtime);
    }

    @Override
    public int computeSize() {
        // Example: pageName "a", sessionId "b" and a null prevPage give 4 + 5 + 5 + 8 + 4 + 4 + 8
        // = 38 bytes.
        return PayloadOutput.sizeOfInt(6) +
                PayloadOutput.sizeOfString(pageName) +
                PayloadOutput.sizeOfString(sessionId) +
                PayloadOutput.sizeOfLong(startTime) +
                PayloadOutput.sizeOfInt(duration) +
                PayloadOutput.sizeOfString(prevPage) +
                PayloadOutput.sizeOfLong(elapsedRealtime);
    }
}
