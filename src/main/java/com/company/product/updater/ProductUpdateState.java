package com.company.product.updater;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * State of the running product update shared between threads: the running total of the
 * changesets the update plans to run.
 */
public class ProductUpdateState {
    private static final AtomicInteger plannedUpdateCount = new AtomicInteger();

    public static void addPlannedUpdateCount(int count) {
        plannedUpdateCount.addAndGet(count);
    }
}
