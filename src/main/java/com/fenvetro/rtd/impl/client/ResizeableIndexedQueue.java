/*
 * Ring queue of int indexes that grows when a pushed index reaches its size. push and pop hold the
 * shared read lock, so they run together using the base class's atomic counters. resize holds the
 * exclusive write lock, so it runs alone while it copies the live range into a bigger array and
 * rebases the counters to slot positions. push calls resize itself before taking the read lock.
 */
package com.fenvetro.rtd.impl.client;

import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class ResizeableIndexedQueue<T> extends IndexedQueue<T> {

    /**
     * The read lock is shared by push and pop; the write lock is held only by resize.
     */
    ReadWriteLock lock = new ReentrantReadWriteLock();
    /**
     * Read without the lock by push and checkIndex, so it is volatile.
     */
    volatile int current_size;


    ResizeableIndexedQueue(int initialSize) {
        super(initialSize);
        this.current_size = initialSize;
    }

    /**
     * Counters are reduced to slot positions. Content that does not wrap keeps its positions.
     * Wrapped content is unrolled to start at 0. For example, with length 8, read 6, write 2 and
     * max 1: slots 6-7 go to 0-1 and slots 0-1 go to 2-3, giving read 0, write 4 and max 8-6+1=3.
     */
    public boolean resize(int newSize) {
        try {
            lock.writeLock().lock();
            // Another pusher may have grown the queue since this one looked; never shrink it.
            if (newSize <= current_size)
                return false;

            final int[] newQueue = new int[newSize];

            int currentWriteIndex = countToIndex(writeIndex.get());
            int currentReadIndex = countToIndex(readIndex.get());
            int currentMaxReadIndex = countToIndex(maxReadIndex.get());

            // check whether queue content wraps around the array end
            if (currentWriteIndex >= currentReadIndex) {
                //not
                System.arraycopy(this.queue, currentReadIndex, newQueue, currentReadIndex, currentWriteIndex - currentReadIndex);
                maxReadIndex.set(currentMaxReadIndex);
                readIndex.set(currentReadIndex);
                writeIndex.set(currentWriteIndex);
            } else {
                //yes
                System.arraycopy(this.queue, currentReadIndex, newQueue, 0, this.queue.length - currentReadIndex);
                System.arraycopy(this.queue, 0, newQueue, this.queue.length - currentReadIndex, currentWriteIndex);
                readIndex.set(0);
                writeIndex.set(this.queue.length - currentReadIndex + currentWriteIndex);
                if (currentMaxReadIndex >= currentReadIndex)
                    maxReadIndex.set(currentMaxReadIndex - currentReadIndex);
                else
                    maxReadIndex.set(this.queue.length - currentReadIndex + currentMaxReadIndex);
            }
            // Both are set before the write lock is released, so pushers that take the lock
            // afterwards see the new size and the new array together.
            this.current_size = newSize;
            this.queue = newQueue;
        } finally {
            lock.writeLock().unlock();
        }
        return true;
    }

    @Override
    protected boolean push(int index) {
        // Grows to twice the index before pushing, for example index 10 gives size 20. Two pushers
        // may both ask, and resize keeps the larger size.
        if (index >= current_size)
            resize(index * 2);
        try {
            lock.readLock().lock();
            return super.push(index);
        } finally {
            lock.readLock().unlock();
        }
    }

    @Override
    protected int pop() {
        try {
            lock.readLock().lock();
            return super.pop();
        } finally {
            lock.readLock().unlock();
        }
    }

    @Override
    protected boolean checkIndex(int index) {
        // An index equal to the size returns false, and the base push then throws. push normally
        // avoids this by resizing first: size 10 and index 10 gives size 20.
        if (index > current_size)
            throw new IndexOutOfBoundsException(index + " out of " + current_size);
        return index < current_size;
    }
}
