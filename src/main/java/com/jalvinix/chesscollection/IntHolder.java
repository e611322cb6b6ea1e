/*
 * Mutable holder for one int, read with get and replaced with set.
 */
package com.jalvinix.chesscollection;

class IntHolder
{
    private int value;

    public int get()
    {
        return this.value;
    }

    public void set(int val)
    {
        this.value = val;
    }
}
