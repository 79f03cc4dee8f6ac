/*
 * Lists share targets given as PackageManager resolve results, showing each one's icon and label
 * in a share_item row.
 */
package com.velrelor.views;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.velrelor.wallpapers.hd.R;

import java.util.List;

public class ShareAdapter extends ArrayAdapter<ResolveInfo> {
    private final LayoutInflater mInflater;
    private final PackageManager mPackageManager;

    public ShareAdapter(Context context, List<ResolveInfo> objects) {
        // Resource 0 is passed because getView inflates the row layout itself.
        super(context, 0, objects);

        mInflater = LayoutInflater.from(context);
        mPackageManager = context.getPackageManager();
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        if (null == convertView) {
            // A row is inflated only when no recycled view is offered. Otherwise the old row's
            // icon and label are overwritten.
            convertView = this.mInflater.inflate(R.layout.share_item, null);
        }

        ResolveInfo info = getItem(position);

        ImageView icon = (ImageView) convertView.findViewById(R.id.icon);
        TextView txt = (TextView) convertView.findViewById(R.id.txt);

        String label = info.loadLabel(mPackageManager).toString();

        // The icon is set as the ImageView's background, so it is stretched to the view's size.
        icon.setBackgroundDrawable(info.loadIcon(mPackageManager));
        txt.setText(label);

        return convertView;
    }

}
