/*
 * Holds a latitude and longitude, written as tag 2 and then two doubles; computeSize adds up the
 * same three sizes. Both coordinates start at 0.
 */
package com.obvivex.analyticssdk.message;

import java.io.IOException;

public class PointRecord implements Payload {
    public double latitude = 0;

    public double longitude = 0;

    @Override
    public void write(PayloadOutput out) throws IOException {
        out.writeTag(2);
        out.writeDouble(latitude);
        out.writeDouble(longitude);
    }

    @Override
    public int computeSize() {
        return PayloadOutput.sizeOfInt(2) +
                PayloadOutput.sizeOfDouble(latitude)
                + PayloadOutput.sizeOfDouble(longitude);
    }
}
