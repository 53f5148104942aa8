package com.pelrevo.rizak;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out ids (request codes) that are unique within the process.
 */
public class IdGenerator
{
    private static final AtomicInteger lastId = new AtomicInteger();

    public static int nextId()
    {
        return lastId.incrementAndGet();
    }
}
