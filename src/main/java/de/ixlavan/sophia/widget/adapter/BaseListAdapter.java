/*
 * Keeps its own copy of the items an Android list view shows, taken from an array or a list, and
 * answers count, item and id lookups from that copy. Subclasses supply the row views and each
 * item's display name.
 */
package de.ixlavan.sophia.widget.adapter;

import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

public abstract class BaseListAdapter<T> extends BaseAdapter {
    protected final List<T> elements;

    public BaseListAdapter(T[] elems) {
        elements = new ArrayList<>(elems.length);
        for (T elem : elems) {
            elements.add(elem);
        }
    }

    public BaseListAdapter(List<T> elems) {
        elements = new ArrayList<>(elems);
    }

    @Override
    public int getCount() {
        return elements.size();
    }

    @Override
    public T getItem(int position) {
        return elements.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The row position doubles as the id, so an item's id changes whenever the element order
        // changes.
        return position;
    }

    protected abstract String getItemName(T item);
}
