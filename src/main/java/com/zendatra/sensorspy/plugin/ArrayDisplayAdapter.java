/*
 * Lets an Android ArrayAdapter list values of any type, for example in a spinner, and control the
 * text shown for each. Each value is wrapped in a ValueHolder, and a null entry can be placed
 * first. getView and getDropDownView replace the default row text with getDisplay, which uses an
 * optional DisplayAdapter and a configurable label for null. getItemPosition maps a value back to
 * its row index. The setters return the adapter so calls can be chained.
 */
package com.zendatra.sensorspy.plugin;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ArrayDisplayAdapter<T> extends ArrayAdapter<ArrayDisplayAdapter.ValueHolder<T>> {

    /**
     * When null, getDisplay falls back to each value's toString.
     */
    private DisplayAdapter<T> displayAdapter_;
    /**
     * Defaults to an empty label. If it is set to null while a DisplayAdapter is present, null
     * values are passed to that adapter.
     */
    private String nullDisplay_ = "";

    public interface DisplayAdapter<T> {
        String getDisplay(T t);
    }

    public static class ValueHolder<T> {
        private T value_;

        public ValueHolder(T value) {
            value_ = value;
        }
        public T getValue() {
            return value_;
        }

        @Override
        public String toString() {
            // ArrayAdapter's default binding uses this text, and getView then overwrites it.
            return (value_ == null) ? "" : value_.toString();
        }
    }

    public ArrayDisplayAdapter(Context context, int resource, List<T> objects) {
        super(context, resource, wrap(objects));
    }
    public ArrayDisplayAdapter(Context context, int resource, List<T> objects, boolean addNull) {
        super(context, resource, addNullOption(objects, addNull));
    }
    public ArrayDisplayAdapter(Context context, int resource, T[] objects) {
        super(context, resource, wrap(Arrays.asList(objects)));
    }
    public ArrayDisplayAdapter(Context context, int resource, T[] objects, boolean addNull) {
        super(context, resource, addNullOption(Arrays.asList(objects), addNull));
    }

    public ArrayDisplayAdapter<T> setNullDisplay(String nullDisplay) {
        nullDisplay_ = nullDisplay;
        return this;
    }

    public ArrayDisplayAdapter<T> setDisplayAdapter(DisplayAdapter<T> adapter) {
        displayAdapter_ = adapter;
        return this;
    }

    /**
     * For example, with a DisplayAdapter set and nullDisplay_ "None", a null value shows "None".
     * Without a DisplayAdapter, a non-null value shows its toString.
     */
    public String getDisplay(T value) {
        if (displayAdapter_ != null) {
            if (value == null && nullDisplay_ != null) {
                return nullDisplay_;
            }
            return displayAdapter_.getDisplay(value);
        }
        return (value == null) ? nullDisplay_ : value.toString();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The cast requires the row resource to be a TextView, which ArrayAdapter also requires
        // when no field id is given.
        TextView view = (TextView) super.getView(position, convertView, parent);
        view.setText(getDisplay(this.getItem(position).getValue()));
        return view;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        TextView dropDownView = (TextView) super.getDropDownView(position, convertView, parent);
        dropDownView.setText(getDisplay(this.getItem(position).getValue()));
        return dropDownView;
    }

    /**
     * Linear scan that returns the first equal entry, or -1 if none matches. A null value finds
     * the leading null option.
     */
    public int getItemPosition(T value) {
        for (int i = 0; i < this.getCount(); i++) {
            if (isSame(value, this.getItem(i).getValue()))
                return i;
        }
        return -1;
    }

    private boolean isSame(T a1, T a2) {
        if (a1 == null) {
            return (a2 == null);
        }
        if (a2 == null) {
            return false;
        }
        return a1.equals(a2);
    }

    /**
     * Copying before the insert keeps the caller's list unchanged and works for fixed-size lists
     * from Arrays.asList. For example, [a, b] with includeNull becomes [null, a, b], so every real
     * value moves down one position.
     */
    private static <T> List<ValueHolder<T>> addNullOption(List<T> objects, boolean includeNull) {
        List<T> newList = objects;
        if (includeNull) {
            newList = new ArrayList<>(objects);
            newList.add(0, null);
        }
        return wrap(newList);
    }

    /**
     * Always builds a new ArrayList, so ArrayAdapter's add and remove work even when the input
     * list has a fixed size.
     */
    private static <T> List<ValueHolder<T>> wrap(List<T> objects) {
        List<ValueHolder<T>> wrappedObjects = new ArrayList<>();
        for (T obj : objects) {
            wrappedObjects.add(new ValueHolder<T>(obj));
        }
        return wrappedObjects;
    }

}
