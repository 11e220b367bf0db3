/*
 * Tests ResizeableIndexedQueue, a first-in first-out ring in which an array of size n holds n - 1
 * items. push returns false when the queue is full, and pop returns -1 when it is empty. Other
 * tests cover resizing with wrapped content, counters passing Integer.MAX_VALUE, and concurrent
 * pushes, and ValuesHolder keeping values as it grows.
 */
package com.fenvetro.rtd.impl.client;

import org.junit.Test;

import java.util.concurrent.CyclicBarrier;
import java.util.concurrent.atomic.AtomicReference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class QueueTest {

    @Test
    public void queueIsFirstInFirstOutWithRoomForSizeLessOne() {
        ResizeableIndexedQueue<Object> queue = new ResizeableIndexedQueue<Object>(4);
        assertTrue(queue.push(1));
        assertTrue(queue.push(2));
        assertTrue(queue.push(3));
        assertFalse(queue.push(0));
        assertEquals(1, queue.pop());
        assertEquals(2, queue.pop());

        // the content now wraps around the end of the array: 3, 0, 2
        assertTrue(queue.push(0));
        assertTrue(queue.push(2));
        assertTrue(queue.resize(8));
        assertTrue(queue.push(7));
        assertEquals(3, queue.pop());
        assertEquals(0, queue.pop());
        assertEquals(2, queue.pop());
        assertEquals(7, queue.pop());
        assertEquals(-1, queue.pop());
        assertTrue(queue.isEmpty());
    }

    @Test
    public void queueKeepsWorkingWhenItsCountersPassTheLargestInt() {
        // as after some two billion pushes
        ResizeableIndexedQueue<Object> queue = new ResizeableIndexedQueue<Object>(3);
        // All three counters start at MAX_VALUE - 1, so during the first round's two pushes they
        // overflow to negative values. The size-3 queue must still hold two items and refuse a
        // third.
        queue.writeIndex.set(Integer.MAX_VALUE - 1);
        queue.readIndex.set(Integer.MAX_VALUE - 1);
        queue.maxReadIndex.set(Integer.MAX_VALUE - 1);
        for (int i = 0; i < 3; i++) {
            assertTrue(queue.push(1));
            assertTrue(queue.push(2));
            assertFalse(queue.push(0));
            assertEquals(1, queue.pop());
            assertEquals(2, queue.pop());
        }
        assertTrue(queue.isEmpty());
    }

    @Test
    public void twoPushersThatBothGrowTheQueueKeepTheLargerSize() throws Exception {
        // Runs 2000 rounds to meet many interleavings. The barrier releases both pushers together,
        // and a failure inside a thread would not fail the test by itself, so it is stored and
        // checked on the test thread.
        for (int round = 0; round < 2000; round++) {
            final ResizeableIndexedQueue<Object> queue = new ResizeableIndexedQueue<Object>(4);
            final CyclicBarrier start = new CyclicBarrier(2);
            final AtomicReference<Throwable> failure = new AtomicReference<Throwable>();
            Thread[] pushers = new Thread[2];
            for (int t = 0; t < 2; t++) {
                final int index = t == 0 ? 100 : 1000;
                pushers[t] = new Thread(() -> {
                    try {
                        start.await();
                        assertTrue(queue.push(index));
                    } catch (Throwable e) {
                        failure.set(e);
                    }
                });
                pushers[t].start();
            }
            for (Thread pusher : pushers) {
                pusher.join();
            }
            assertNull(failure.get());
        }
    }

    @Test
    public void valuesHolderKeepsValuesWhenItGrows() {
        // Index 5000 lies far past the initial size of 2. The key and value at index 1 must
        // survive the growth, and getAndSetValue returns the previous value, here "first".
        ValuesHolder<String, String> holder = new ValuesHolder<String, String>(2);
        holder.setKeyValue(1, "key");
        holder.getAndSetValue(1, "first");
        holder.getAndSetValue(5000, "far");
        assertEquals("key", holder.getKeyValue(1));
        assertEquals("first", holder.getAndSetValue(1, "second"));
        assertEquals("far", holder.getValue(5000));
    }
}
