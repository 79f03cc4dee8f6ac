/*
 * Supplies list rows that pair the string at each position of the report_type array with the icon
 * at the same index of a fixed icon table.
 */
package com.velrelor.views;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.velrelor.wallpapers.hd.R;

/**
 * The rows of the report dialog: Sexual Content, Graphic Violence, Abuse Content and Report by
 * Email, each with its icon. ReportDialog2 maps the positions to the report types.
 */
public class ReportAdapter extends BaseAdapter {

    /**
     * Matched to the titles by index, so this order must follow the order of R.array.report_type.
     */
    private static final int[] ICONS = new int[] {
            R.drawable.btn_sex, R.drawable.btn_volence, R.drawable.btn_hate,
            R.drawable.btn_byemail };

    private final LayoutInflater mInflater;
    private final String[] mTitles;

    public ReportAdapter(Context context) {
        mInflater = LayoutInflater.from(context);
        mTitles = context.getResources().getStringArray(R.array.report_type);
    }

    public int getCount() {
        // Uses the shorter length, so getView never indexes past either array; any extra titles or
        // icons are not shown.
        return Math.min(mTitles.length, ICONS.length);
    }

    public Object getItem(int position) {
        return mTitles[position];
    }

    public long getItemId(int position) {
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        if (null == convertView) {
            // Recycled rows are reused, and only a missing row is inflated; the icon and text are
            // set on every call either way.
            convertView = mInflater.inflate(R.layout.report, parent, false);
        }

        ImageView icon = (ImageView) convertView.findViewById(R.id.icon);
        TextView txt = (TextView) convertView.findViewById(R.id.txt);

        icon.setImageResource(ICONS[position]);
        txt.setText(mTitles[position]);

        return convertView;
    }
}
