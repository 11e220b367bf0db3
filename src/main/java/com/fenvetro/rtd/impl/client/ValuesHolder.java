package com.fenvetro.rtd.impl.client;

import java.util.concurrent.atomic.AtomicReferenceArray;

/**
 * Stores a key and a value per index in one array: the key at 2*index and the value at 2*index+1.
 * Index 3, for example, uses slots 6 and 7.
 */
public class ValuesHolder<K, V> {
    private volatile AtomicReferenceArray commands;

    public ValuesHolder(int size) {
        //values at odd positions, keys at even positions
        commands = new AtomicReferenceArray(2 * size);
    }

    public V getAndSetValue(int index, V value) {
        // Grows only here, to 2 * index + 2000 indexes: index 5000 with a too-small array
        // resizes to 12000 indexes, or 24000 slots. Other accessors do not grow the array.
        if (2 * index >= commands.length())
            resize(2 * index + 2000);
        return (V) commands.getAndSet(2 * index + 1, value);
    }

    public V getValue(int index) {
        return (V) commands.get(2 * index + 1);
    }

    public K getKeyValue(int index) {
        return (K) commands.get(2 * index);
    }

    public void setKeyValue(int index, K key) {
        commands.set(2 * index, key);
    }

    /**
     * The copy is not atomic with concurrent writes, so a value set during resize may be missing
     * from the new array.
     */
    public void resize(int new_size) {
        AtomicReferenceArray newCommands = new AtomicReferenceArray(new_size * 2);
        for (int i = 0; i < commands.length(); i++)
            newCommands.set(i, commands.get(i));
        commands = newCommands;
    }
}
