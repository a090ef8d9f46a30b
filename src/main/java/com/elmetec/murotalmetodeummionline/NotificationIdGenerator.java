package com.elmetec.murotalmetodeummionline;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out ids (notification ids, PendingIntent request codes) that differ within the process.
 */
public final class NotificationIdGenerator {
    private static final AtomicInteger lastId = new AtomicInteger(1000);

    private NotificationIdGenerator() {
    }

    public static int next() {
        return lastId.incrementAndGet();
    }
}
