package com.pelrofen.camcard.enterprise.fragments;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * A concrete BaseAdapter that is backed by an array of arbitrary objects. By
 * default this class expects that the provided resource id references a single
 * TextView. If you want to use a more complex layout, use the constructors that
 * also takes a field id. That field id should reference a TextView in the
 * larger layout resource.
 * 
 * <p>
 * However the TextView is referenced, it will be filled with the toString() of
 * each object in the array. You can add lists or arrays of custom objects.
 * Override the toString() method of your objects to determine what text will be
 * displayed for the item in the list.
 * 
 * <p>
 * To use something other than TextViews for the array display, for instance,
 * ImageViews, or to have some of data besides toString() results fill the
 * views, override {@link #getView(int, View, ViewGroup)} to return the type of
 * view you want.
 */
public class FilterArrayAdapter extends BaseAdapter implements Filterable {
    /**
     * Contains the list of objects that represent the data of this
     * adapter. The content of this list is referred to as "the array" in
     * the documentation.
     */
    private List<Object> items;

    /**
     * Lock used to modify the content of {@link #items}. Any write operation
     * performed on the list should be synchronized on this lock. This lock is
     * also used by the filter (see {@link #getFilter()} to make a synchronized
     * copy of the original array of data.
     */
    private final Object lock = new Object();

    /**
     * The resource indicating what views to inflate to display the content of
     * this array adapter.
     */
    private int resource;

    /**
     * The resource indicating what views to inflate to display the content of
     * this array adapter in a drop down widget.
     */
    private int dropDownResource;

    /**
     * If the inflated resource is not a TextView, {@link #textViewResourceId}
     * is used to find a TextView inside the inflated views hierarchy. This
     * field must contain the identifier that matches the one defined in the
     * resource file.
     */
    private int textViewResourceId = 0;

    /**
     * Indicates whether or not {@link #notifyDataSetChanged()} must be called
     * whenever {@link #items} is modified.
     */
    private boolean notifyOnChange = true;

    private Context context;

    // A copy of the original items, created when the filter is first used;
    // items then only contains the filtered values.
    private ArrayList<Object> originalItems;
    private ArrayFilter filter;

    private FilterCompleteListener filterListener;
    private LayoutInflater inflater;

    public interface FilterCompleteListener {
        public abstract void onFilterComplete(int count);
    }

    /**
     * Constructor
     * 
     * @param context
     *            The current context.
     * @param resource
     *            The resource ID for a layout file containing a TextView to use
     *            when instantiating views.
     */
    public FilterArrayAdapter(Context context, int resource) {
        init(context, resource, 0, new ArrayList<Object>());
    }

    /**
     * Once a filter has run, writes go to originalItems, so new items stay out of the visible list
     * until the next filter pass, though observers are still notified.
     */
    public void addAll(Collection<Object> collection) {
        synchronized (lock) {
            if (originalItems != null) {
                originalItems.addAll(collection);
            } else {
                items.addAll(collection);
            }
        }
        if (notifyOnChange)
            notifyDataSetChanged();
    }

    /**
     * Constructor
     * 
     * @param context
     *            The current context.
     * @param resource
     *            The resource ID for a layout file containing a layout to use
     *            when instantiating views.
     * @param textViewResourceId
     *            The id of the TextView within the layout resource to be
     *            populated
     */
    public FilterArrayAdapter(Context context, int resource,
            int textViewResourceId) {
        init(context, resource, textViewResourceId, new ArrayList<Object>());
    }

    /**
     * Same routing as addAll(Collection): after the first filter run, writes land in originalItems
     * and show only after the next filter pass.
     */
    public void addAll(Object... items) {
        synchronized (lock) {
            if (this.originalItems != null) {
                Collections.addAll(this.originalItems, items);
            } else {
                Collections.addAll(this.items, items);
            }
        }
        if (notifyOnChange)
            notifyDataSetChanged();
    }

    /**
     * Constructor
     * 
     * @param context
     *            The current context.
     * @param resource
     *            The resource ID for a layout file containing a TextView to use
     *            when instantiating views.
     * @param objects
     *            The objects to represent in the ListView.
     */
    public FilterArrayAdapter(Context context, int resource, Object[] objects) {
        // Arrays.asList returns a fixed-size list, so add, insert, remove and clear throw
        // UnsupportedOperationException until a filter run has copied the data into originalItems.
        init(context, resource, 0, Arrays.asList(objects));
    }

    /**
     * Constructor
     * 
     * @param context
     *            The current context.
     * @param resource
     *            The resource ID for a layout file containing a TextView to use
     *            when instantiating views.
     * @param textViewResourceId
     *            The id of the TextView within the layout resource to be
     *            populated
     * @param objects
     *            The objects to represent in the ListView.
     */
    public FilterArrayAdapter(Context context, int resource,
            int textViewResourceId, Object[] objects) {
        init(context, resource, textViewResourceId, Arrays.asList(objects));
    }

    /**
     * Constructor
     * 
     * @param context
     *            The current context.
     * @param resource
     *            The resource ID for a layout file containing a TextView to use
     *            when instantiating views.
     * @param objects
     *            The objects to represent in the ListView.
     */
    public FilterArrayAdapter(Context context, int resource, List<Object> objects) {
        // The caller's list is kept as is, not copied, so later changes to it by the caller show
        // up here.
        init(context, resource, 0, objects);
    }

    /**
     * Constructor
     * 
     * @param context
     *            The current context.
     * @param resource
     *            The resource ID for a layout file containing a TextView to use
     *            when instantiating views.
     * @param textViewResourceId
     *            The id of the TextView within the layout resource to be
     *            populated
     * @param objects
     *            The objects to represent in the ListView.
     */
    public FilterArrayAdapter(Context context, int resource,
            int textViewResourceId, List<Object> objects) {
        init(context, resource, textViewResourceId, objects);
    }

    /**
     * Creates a new FilterArrayAdapter from external resources. The content of
     * the array is obtained through
     * {@link android.content.res.Resources#getTextArray(int)}.
     * 
     * @param context
     *            The application's environment.
     * @param textArrayResId
     *            The identifier of the array to use as the data source.
     * @param textViewResId
     *            The identifier of the layout used to create views.
     * 
     * @return A FilterArrayAdapter holding the CharSequence items.
     */
    public static FilterArrayAdapter createFromResource(Context context,
            int textArrayResId, int textViewResId) {
        // The CharSequence items are shown with setText(CharSequence), so styled text in the array
        // keeps its spans.
        CharSequence[] strings = context.getResources().getTextArray(
                textArrayResId);
        return new FilterArrayAdapter(context, textViewResId, strings);
    }

    /**
     * Adds the specified object at the end of the array.
     * 
     * @param object
     *            The object to add at the end of the array.
     */
    public void add(Object object) {
        synchronized (lock) {
            if (originalItems != null) {
                originalItems.add(object);
            } else {
                items.add(object);
            }
        }
        if (notifyOnChange)
            notifyDataSetChanged();
    }

    /**
     * Removes all elements from the list.
     */
    public void clear() {
        synchronized (lock) {
            if (originalItems != null) {
                originalItems.clear();
            } else {
                items.clear();
            }
        }
        if (notifyOnChange)
            notifyDataSetChanged();
    }

    public Context getContext() {
        return context;
    }

    /**
     * {@inheritDoc}
     */
    public int getCount() {
        // Guards against a null list, which setFilterObject accepts as given.
        return items != null ? items.size() : 0;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        // Falls back to the main layout unless setDropDownViewResource was called, because init
        // sets both resources to the same value.
        return createItemView(position, convertView, parent, dropDownResource);
    }

    /**
     * {@inheritDoc}
     */
    public Filter getFilter() {
        if (filter == null) {
            filter = new ArrayFilter();
        }
        return filter;
    }

    /**
     * While a filter is active this is the filtered list, not the full data.
     */
    public List<Object> getFilterObject() {
        return items;
    }

    /**
     * {@inheritDoc}
     */
    public Object getItem(int position) {
        return items.get(position);
    }

    /**
     * {@inheritDoc}
     */
    public long getItemId(int position) {
        // The id is the position in the current, possibly filtered, list, so it changes whenever
        // the filter result changes.
        return position;
    }

    /**
     * Returns the position of the specified item in the array.
     * 
     * @param item
     *            The item to retrieve the position of.
     * 
     * @return The position of the specified item.
     */
    public int getPosition(Object item) {
        // Searches only the currently shown list; returns -1 when the item is absent or filtered
        // out.
        return items.indexOf(item);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return createItemView(position, convertView, parent, resource);
    }

    /**
     * Inserts the specified object at the specified index in the array.
     * 
     * @param object
     *            The object to insert into the array.
     * @param index
     *            The index at which the object must be inserted.
     */
    public void insert(Object object, int index) {
        synchronized (lock) {
            if (originalItems != null) {
                originalItems.add(index, object);
            } else {
                items.add(index, object);
            }
        }
        if (notifyOnChange)
            notifyDataSetChanged();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
        // Any notification, manual or automatic, turns auto-notify back on, so
        // setNotifyOnChange(false) lasts only until the next notifyDataSetChanged().
        notifyOnChange = true;
    }

    /**
     * Remove the specified object from the array.
     * 
     * @param object
     *            The object to remove.
     */
    public void remove(Object object) {
        synchronized (lock) {
            if (originalItems != null) {
                originalItems.remove(object);
            } else {
                items.remove(object);
            }
        }
        if (notifyOnChange)
            notifyDataSetChanged();
    }

    /**
     * Specifies the layout resource to use in the drop down of this adapter
     * when the spinner is tapped.
     * 
     * @param resource
     *            The layout resource defining the drop down views.
     */
    public void setDropDownViewResource(int resource) {
        this.dropDownResource = resource;
    }

    public void setFilterComplete(FilterCompleteListener listener) {
        this.filterListener = listener;
    }

    /**
     * Dropping originalItems makes the next filter run take its snapshot from this new list
     * instead of the old data. This assignment is synchronized on lock.
     */
    public void setFilterObject(List<Object> objects) {
        // The list is used directly, so a null list gives a count of 0, but getItem would then
        // fail.
        synchronized (lock) {
            items = objects;
            originalItems = null;
        }
    }

    /**
     * Control whether methods that change the list ({@link #add},
     * {@link #insert}, {@link #remove}, {@link #clear}) automatically call
     * {@link #notifyDataSetChanged}. If set to false, caller must manually call
     * notifyDataSetChanged() to have the changes reflected in the attached
     * view.
     * 
     * The default is true, and calling notifyDataSetChanged() resets the flag
     * to true.
     * 
     * @param notifyOnChange
     *            if true, modifications to the list will automatically call
     *            {@link #notifyDataSetChanged}
     */
    public void setNotifyOnChange(boolean notifyOnChange) {
        this.notifyOnChange = notifyOnChange;
    }

    /**
     * Sorts the content of this adapter using the specified comparator.
     * 
     * @param comparator
     *            The comparator used to sort the objects contained in this
     *            adapter.
     */
    public void sort(Comparator<Object> comparator) {
        // Sorting originalItems does not reorder the visible filtered list until the filter runs
        // again.
        synchronized (lock) {
            if (originalItems != null) {
                Collections.sort(originalItems, comparator);
            } else {
                Collections.sort(items, comparator);
            }
        }
        if (notifyOnChange)
            notifyDataSetChanged();
    }

    private View createItemView(int position, View convertView,
            ViewGroup parent, int resource) {
        View view;
        TextView text;

        // Recycled views are reused as is; only the text is replaced below.
        if (convertView == null) {
            view = inflater.inflate(resource, parent, false);
        } else {
            view = convertView;
        }

        try {
            // With no field id, the root of the layout itself must be a TextView, or the cast
            // below fails.
            if (textViewResourceId == 0) {
                // If no custom field is assigned, assume the whole resource is
                // a TextView
                text = (TextView) view;
            } else {
                // Otherwise, find the TextView field within the layout
                text = (TextView) view.findViewById(textViewResourceId);
            }
        } catch (ClassCastException e) {
            Log.e("ArrayAdapter",
                    "You must supply a resource ID for a TextView");
            // A root that is not a TextView surfaces as IllegalStateException rather than a bare
            // ClassCastException.
            throw new IllegalStateException(
                    "ArrayAdapter requires the resource ID to be a TextView", e);
        }

        Object item = getItem(position);
        // CharSequence items are set directly so spans are kept; other objects are shown by their
        // toString().
        if (item instanceof CharSequence) {
            text.setText((CharSequence)item);
        } else {
            text.setText(item.toString());
        }

        return view;
    }

    private void init(Context context, int resource,
            int textViewResourceId, List<Object> objects) {
        this.context = context;
        // The inflater is fetched once here and reused for every row.
        this.inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The drop-down layout starts out equal to the item layout.
        this.dropDownResource = this.resource = resource;
        this.items = objects;
        this.textViewResourceId = textViewResourceId;
    }

    /**
     * Filter calls performFiltering on a worker thread and publishResults on the UI thread, so the
     * data lists are copied under lock before they are read off the UI thread.
     */
    private class ArrayFilter extends Filter {
        @Override
        protected FilterResults performFiltering(CharSequence prefix) {
            FilterResults results = new FilterResults();

            // The first run snapshots the full data. From then on items holds only filter output
            // and all writes go to originalItems.
            ArrayList<Object> source;
            synchronized (lock) {
                if (originalItems == null) {
                    originalItems = new ArrayList<Object>(items);
                }
                source = originalItems;
            }

            // An empty or null constraint restores a fresh copy of all items, including those
            // whose text is empty.
            if (prefix == null || prefix.length() == 0) {
                ArrayList<Object> list;
                synchronized (lock) {
                    list = new ArrayList<Object>(source);
                }
                results.values = list;
                results.count = list.size();
            } else {
                String prefixString = prefix.toString();
                // Matching ignores case by lower-casing both sides with the default locale. For
                // example, "Li" matches "Alice Smith".
                prefixString = prefixString.toLowerCase();

                ArrayList<Object> values;
                synchronized (lock) {
                    // Iterating a copy lets writers change originalItems while this loop runs.
                    values = new ArrayList<Object>(source);
                }

                final int count = values.size();
                final ArrayList<Object> newValues = new ArrayList<Object>();

                // An item matches if its text, or any space-separated word of
                // it, contains the constraint
                for (int i = 0; i < count; i++) {
                    final Object item = values.get(i);
                    final String s = item.toString();
                    // Items with empty text never match a non-empty constraint.
                    if (TextUtils.isEmpty(s))
                        continue;
                    final String str = s.toLowerCase();
                    boolean addValue = false;
                    if (str.contains(prefixString)) {
                        addValue = true;
                    } else {
                        final String subs[] = str.split(" ");
                        for (String sub : subs) {
                            if (sub.contains(prefixString)) {
                                addValue = true;
                                break;
                            }
                        }
                    }
                    if (addValue) {
                        newValues.add(item);
                    }
                }
                results.values = newValues;
                results.count = newValues.size();
            }
            return results;
        }

        @SuppressWarnings("unchecked")
        @Override
        protected void publishResults(CharSequence constraint,
                FilterResults results) {
            // The result list replaces items, so getItem and getCount now refer to the filtered
            // values.
            items = (List<Object>) results.values;
            // An empty result invalidates the data set instead of reporting a change.
            if (results.count > 0) {
                notifyDataSetChanged();
            } else {
                notifyDataSetInvalidated();
            }
            if (filterListener != null) {
                // The listener receives the number of matches, including 0.
                filterListener.onFilterComplete(results.count);
            }
        }
    }
}
