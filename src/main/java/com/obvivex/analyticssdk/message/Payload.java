package com.obvivex.analyticssdk.message;

import java.io.IOException;

public interface Payload {
    /**
     * Must emit exactly the number of bytes computeSize returns, field by field.
     */
    void write(PayloadOutput out) throws IOException;

    /** The number of bytes write emits. */
    int computeSize();
}
