/*
 * Holds a raw byte blob with a timestamp, version, name and category. write emits a field-count
 * tag of 5 and then the fields in a fixed order, and computeSize adds the size of each same value
 * so the two agree.
 */
package com.obvivex.analyticssdk.message;

import java.io.IOException;

public class BlobRecord implements Payload {
    public long timestamp;

    public int version = 1;

    public byte[] payload;

    /**
     * recordId is neither written nor counted in computeSize.
     */
    public long recordId = -1;

    public String name;
    public String category;

    @Override
    public void write(PayloadOutput out) throws IOException {
        out.writeTag(5);
        out.writeLong(timestamp);
        out.writeInt(version);
        out.writeString(name);
        out.writeBytes(payload);
        out.writeString(category);
    }

    @Override
    public int computeSize() {
        return PayloadOutput.sizeOfInt(5) +
                PayloadOutput.sizeOfLong(timestamp) +
                PayloadOutput.sizeOfInt(version) +
                PayloadOutput.sizeOfString(name) +
                PayloadOutput.sizeOfBytes(payload) +
                PayloadOutput.sizeOfString(category);

    }
}
