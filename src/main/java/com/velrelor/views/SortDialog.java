/*
 * Shows a titled list of sort choices, each with an icon. Tapping one passes its value from
 * sort_by_values to the OnSortOrderClickListener, logs it with the tracker and dismisses the
 * dialog. The display texts and values are loaded once into static arrays shared by every
 * instance. The list position indexes the texts, values and icon ids alike.
 */
package com.velrelor.views;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.velrelor.wallpapers.hd.PattayaApplication;
import com.velrelor.wallpapers.hd.R;

/**
 * The dialog allows user select a sort order for wallpapers to be sorted in the
 * wallpaper gallery.
 */
public class SortDialog extends Dialog implements AdapterView.OnItemClickListener {
    private final OnSortOrderClickListener mListener;
    private static String[] sSortOrderValues;
    private static String[] sSortOrderTexts;
    /**
     * Indexed by list position, so sort_by can have at most these five entries, and its order must
     * match this array and sort_by_values.
     */
    private static int[] sSortOrderIconIds = new int[] {
            R.drawable.ic_sort_popular, R.drawable.ic_sort_recent,
            R.drawable.ic_sort_viewed, R.drawable.ic_sort_download,
            R.drawable.ic_sort_set };

    public static interface OnSortOrderClickListener {
        void onSortOrderClick(SortDialog dialog, String sortType);
    }

    /**
     * Create a dialog with the default theme.
     * 
     * @param context
     * @param listener
     */
    public SortDialog(Context context, OnSortOrderClickListener listener) {
        // Theme 0 selects the default dialog theme.
        this(context, 0, listener);
    }

    /**
     * Create a dialog with a specified theme.
     * 
     * @param context
     * @param theme
     * @param listener
     */
    public SortDialog(Context context, int theme,
            OnSortOrderClickListener listener) {
        super(context, theme);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.sort_dialog);

        final Resources resources = context.getResources();

        // Loaded only the first time any SortDialog is built and reused after that, so later
        // instances keep the strings from the first context's resources.
        if (null == sSortOrderValues) {
            sSortOrderValues = resources
                    .getStringArray(R.array.sort_by_values);
        }

        if (null == sSortOrderTexts) {
            sSortOrderTexts = resources.getStringArray(R.array.sort_by);
        }

        final Window window = getWindow();
        // A transparent window background leaves only the layout's own drawing visible.
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        // The layout must provide views with the platform ids title and list.
        final TextView textTitle = (TextView) findViewById(android.R.id.title);
        textTitle.setText(R.string.ic_dialog_sort);

        final ListView listView = (ListView) findViewById(android.R.id.list);
        listView.setAdapter(new SortByAdapter(context, sSortOrderTexts));
        listView.setOnItemClickListener(this);
        listView.setDividerHeight(0);

        mListener = listener;
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * android.widget.AdapterView.OnItemClickListener#onItemClick(android.widget
     * .AdapterView, android.view.View, int, long)
     */
    public void onItemClick(AdapterView<?> parent, View view, int position,
            long id) {
        // With no listener, a tap only dismisses the dialog. The tracker label is the sort value,
        // not the displayed text.
        if (null != mListener) {
            String sortType = sSortOrderValues[position];

            PattayaApplication.getTracker().trackEvent("Wallpapers Gallery",
                    "Sort", sSortOrderValues[position], 0);

            mListener.onSortOrderClick(this, sortType);

        }

        dismiss();
    }

    class SortByAdapter extends ArrayAdapter<String> {
        SortByAdapter(Context context, String[] sortBys) {
            super(context, R.layout.sort_dialog_item, android.R.id.text1,
                    sortBys);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final View view = super.getView(position, convertView, parent);
            // The cast requires the root of sort_dialog_item to be the text1 TextView; the icon
            // goes on its left side.
            final TextView textView = (TextView) view;
            textView.setCompoundDrawablesWithIntrinsicBounds(
                    sSortOrderIconIds[position], 0, 0, 0);

            return view;
        }
    }
}
