package com.fenvetro.rtd.impl.client;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Multi-producer/multi-consumer ring of ints using three counters. writeIndex reserves slots,
 * maxReadIndex publishes slots that have been written, and readIndex consumes them. One slot
 * always stays empty, so the capacity is size - 1.
 */
public abstract class IndexedQueue<T> {
    // Lock-free ring queue of int indexes backed by an array

    protected AtomicLong writeIndex;
    protected AtomicLong readIndex;
    protected AtomicLong maxReadIndex;
    protected volatile int[] queue;

    public IndexedQueue(int size) {
        queue = new int[size];
        writeIndex = new AtomicLong(0);
        readIndex = new AtomicLong(0);
        maxReadIndex = new AtomicLong(0);
    }

    /**
     * The counters grow without bound and only their remainder selects the slot. They are longs,
     * so they do not overflow in practice.
     */
    protected int countToIndex(long count) {
        return (int) (count % queue.length);
    }

    protected boolean push(final int index) {
        if (!checkIndex(index))
            throw new IndexOutOfBoundsException();
        // Move the next write index forward and check if
        // queue is full
        long currentWriteIndex;
        do {
            currentWriteIndex = writeIndex.get();
            long currentReadIndex = readIndex.get();
            // If adding one will result in being equal to the read indice, then
            // we have overrun.
            if (countToIndex(currentWriteIndex + 1) == countToIndex(currentReadIndex)) {
                return false;
            }
        } while (!writeIndex.compareAndSet(currentWriteIndex, currentWriteIndex + 1));


        /*
        We continue on with a write. Note that at this point the write index
        will be the actual index plus one so we use it accordingly.
        */
        this.queue[countToIndex(currentWriteIndex)] = index;

        // increase readable elements
        while (!maxReadIndex.compareAndSet(currentWriteIndex, currentWriteIndex + 1)) {
            Thread.yield();
        }

        return true;
    }

    /**
     * Returns -1 when the queue is empty, so -1 cannot be told apart from a stored value.
     */
    protected int pop() {
        long currentReadIndex;
        int value;
        do {
            currentReadIndex = readIndex.get();
            long currentMaximumReadIndex = maxReadIndex.get();

            // Check to see if we are empty
            if (currentReadIndex == currentMaximumReadIndex) {
                return -1;
            }

            // Grab the value from the array
            value = queue[countToIndex(currentReadIndex)];

            // Move read index forward
        } while (!readIndex.compareAndSet(currentReadIndex, currentReadIndex + 1));


        return value;
    }

    /**
     * Computed from two separate reads, so the result is only approximate while other threads are
     * pushing or popping.
     */
    public int size() {
        int currentWriteIndex = countToIndex(writeIndex.get());
        int currentReadIndex = countToIndex(readIndex.get());

        if (currentWriteIndex >= currentReadIndex) {
            return currentWriteIndex - currentReadIndex;
        } else {
            return queue.length + currentWriteIndex - currentReadIndex;
        }
    }

    public boolean isEmpty() {
        int currentWriteIndex = countToIndex(writeIndex.get());
        int currentReadIndex = countToIndex(readIndex.get());
        return currentWriteIndex == currentReadIndex;
    }

    protected abstract boolean checkIndex(final int index);
}
