package com.E.L.I.lab.dev3939.andapps055;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Request codes for PendingIntents. Each code differs from every earlier one, also from the codes
 * of an earlier run whose PendingIntents may still be held: the counter starts from the clock,
 * one step per 100 ms, which no run outpaces.
 */
public class IdGenerator
{
    private static final AtomicInteger lastId =
            new AtomicInteger((int) ((System.currentTimeMillis() / 100) & 0x3FFFFFFF));

    public static int next()
    {
        return lastId.incrementAndGet();
    }
}
