/*
 * Spinner adapter that adds nothing to ArrayAdapter; it passes the context, item layout and item
 * array straight through.
 */
package com.jalvinix.chesscollection;

import android.content.Context;
import android.widget.ArrayAdapter;

/**
 * Array adapter of the spinners.
 */
public class CustomAdapter<T> extends ArrayAdapter<T> {

    public CustomAdapter(Context context, int resource, T[] objects) {
        super(context, resource, objects);
    }
}
