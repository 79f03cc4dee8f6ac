package com.velrelor.plugin;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.velrelor.services.VelrelorService;
import com.velrelor.util.ObservableArrayList;
import com.velrelor.wallpapers.hd.R;

import java.util.Collection;

/**
 * Simple adapter for {@link PlugIn}s and {@link PlugInProxy}s.
 * @see PlugIn
 * @see PlugInProxy
 */
public final class PlugInAdapter extends ArrayAdapter<PlugInProxy> implements ObservableArrayList.ListListener<PlugInProxy> {
    /**
     * Indexes into the left, top, right and bottom slots of setCompoundDrawables. POSITION_NONE
     * (-1) matches no slot, so no icon is shown.
     */
    public static final int POSITION_NONE   = -1;
    public static final int POSITION_LEFT   = 0;
    public static final int POSITION_TOP    = 1;
    public static final int POSITION_RIGHT  = 2;
    public static final int POSITION_BOTTOM = 3;

    /**
     * Icon size in dp. It is scaled by screen density to pixels in ensureIconSize.
     */
    private static final int ICON_WIDTH  = 48;
    private static final int ICON_HEIGHT = 48;

    private static final long serialVersionUID = -7036108041020864900L;

    /**
     * Cached in pixels and shared by every adapter. A value of 0 means it has not been computed
     * yet.
     */
    private static int sIconWidth;
    private static int sIconHeight;

	private int mTitleResId;
    private int mVersionResId;
    private int mIconResId;
	private final boolean mUseCustomLayout;

    private int mImagePosition, mTextColor;

    /**
     * For example, a density of 1.5 gives 72 x 72 px. The cast truncates, so if the product is
     * below 1 the size stays 0 and is recomputed on the next construction.
     */
    private void ensureIconSize() {
        if(sIconWidth == 0) {
            sIconWidth = (int) (VelrelorService.getInstance().getDensity() * ICON_WIDTH);
        }
        if(sIconHeight == 0) {
            sIconHeight = (int) (VelrelorService.getInstance().getDensity() * ICON_HEIGHT);
        }
    }

    /**
     * Constructor of this class. To determine which position of icon will show.
     * @param context Context The Context.
     * @param sampleList The list data.
     * @param textColor Color of text.
     * @param imagePosition The image position.
     */
    public PlugInAdapter(final Context context, final ObservableArrayList<PlugInProxy> sampleList, final int textColor, final int imagePosition) {
        // Fixed row layout in which text1 holds the title.
        super(context, R.layout.plug_in_item, android.R.id.text1, sampleList);
        // The list holds this adapter as a listener, and every callback below refreshes the whole
        // list.
        sampleList.addListener(this);

        ensureIconSize();

        mImagePosition = imagePosition;
        mTextColor = textColor;
        mUseCustomLayout = false;
    }

    /**
     * Constructor of this class.
     * @param context Context The Context.
     * @param sampleList The list data.
     * @param layoutId (optional) Layout ID.
     * @param titleId (optional) Title ID.
     * @param versionId (optional) Version ID.
     * @param iconId (optional) Icon ID.
     */
    public PlugInAdapter(Context context, ObservableArrayList<PlugInProxy> sampleList,
        int layoutId, int titleId, int versionId, int iconId) {
        // A titleId of 0 falls back to text1.
        super(context, layoutId, titleId != 0 ? titleId : android.R.id.text1, sampleList);
        sampleList.addListener(this);

        ensureIconSize();
        mTitleResId = titleId != 0 ? titleId : android.R.id.text1;
        mVersionResId = versionId;
        mIconResId = iconId;

        mUseCustomLayout = true;
    }

    /**
     * Gets the view from the base implementation and binds the plug-in
     * to it.
     * @param position The position of the item within the adapter's
     * data set of the item whose view we want.
     * @param convertView The old view to reuse, if possible. Note:
     * You should check that this view is non-null and of an
     * appropriate type before using. If it is not possible to convert
     * this view to display the correct data, this method can create
     * a new view.
     * @param parent The parent that this view will eventually be
     * attached to
     * @return View A View corresponding to the data at the specified
     * position.
     */
    public View getView(final int position, final View convertView, final ViewGroup parent) {
        // The base adapter inflates or reuses the row and fills its text from toString(), which is
        // the plug-in name. The binding below overwrites it.
        View view = super.getView(position, convertView, parent);
        PlugInProxy proxy = getItem(position);
        if(mUseCustomLayout) {
            bindCustomViews(view, proxy);
        } else {
            bindViews(view, proxy);
        }
        return view;
    }

    /**
     * Show icon and description when use Custom Layout.
     * @param view The provided View.
     * @param proxy The plugin proxy object.
     */
    private void bindCustomViews(View view, PlugInProxy proxy) {
        // The layout must contain a view with mTitleResId; it is used without a null check.
        TextView textView = (TextView) view.findViewById(mTitleResId);
        textView.setText(proxy.getPlugInName());
        // The version view is optional; the version line is skipped if the layout has none.
        TextView descView = (TextView) view.findViewById(mVersionResId);

        /// Description
        if(descView != null) {
            descView.setText(getContext().getResources().getString(R.string.version_format,
                proxy.getPlugInVersion()));
        }

        /// Icon
        ImageView iconView = (ImageView) view.findViewById(mIconResId);
        Drawable drawable = proxy.getPlugInIcon();
        // With no icon view, the icon is drawn left of the title text (mImagePosition stays
        // POSITION_LEFT for a custom layout). Compound drawables need explicit bounds, so it is
        // sized to the cached pixel dimensions.
        if(iconView == null) {
            drawable.setBounds(0, 0, sIconWidth, sIconHeight);
            Drawable[] drawables = new Drawable[4];
            int imagePos = mImagePosition;
            for(int x = 0; x < drawables.length; x++) {
                drawables[x] = imagePos == x ? drawable : null;
            }
            textView.setCompoundDrawables(drawables[0], drawables[1], drawables[2], drawables[3]);
        } else {
            iconView.setImageDrawable(drawable);
        }
    }

    /**
     * Set icon to various places in view and set the text color.
     * @param view The provided View.
     * @param proxy The plugin proxy object.
     */
    private void bindViews(View view, PlugInProxy proxy) {
        TextView textView = (TextView) view.findViewById(android.R.id.text1);
        textView.setText(proxy.getPlugInName());
        textView.setTextColor(mTextColor);
        Drawable drawable = proxy.getPlugInIcon();
        drawable.setBounds(0, 0, sIconWidth, sIconHeight);
        Drawable[] drawables = new Drawable[4];
        // For example, POSITION_TOP (1) fills only slot 1 and puts the icon above the text.
        // POSITION_NONE leaves all four slots null.
        int imagePos = mImagePosition;
        for(int x = 0; x < drawables.length; x++) {
            drawables[x] = imagePos == x ? drawable : null;
        }
        textView.setCompoundDrawables(drawables[0], drawables[1], drawables[2], drawables[3]);
    }

    /**
     * Refreshes the list when an item has changed.
     * @param collection Referenced to the sample list.
     * @param atIndex The index of the item.
     * @param newValue The new value.
     * @param oldValue The old value.
     */
    public void onChange(Collection<PlugInProxy> collection, int atIndex,
            PlugInProxy newValue, PlugInProxy oldValue) {
        // Index and values are ignored; every change redraws the full list.
        notifyDataSetChanged();
    }

    /**
     * Refreshes the list when an item has been inserted.
     * @param collection Referenced to the sample list.
     * @param atIndex The index of the inserted item.
     * @param newValue The inserted value.
     */
    public void onInsert(Collection<PlugInProxy> collection, int atIndex,
            PlugInProxy newValue) {
        notifyDataSetChanged();
    }

    /**
     * Refreshes the list when items have been inserted.
     * @param collection Referenced to the sample list.
     * @param atIndex The index of the first inserted item.
     * @param newValues The inserted values.
     */
    public void onInsertAll(Collection<PlugInProxy> collection,
            int atIndex, Collection<? extends PlugInProxy> newValues) {
        notifyDataSetChanged();
    }

    /**
     * Refreshes the list when an item has been added.
     * @param collection Referenced to the sample list.
     * @param newValue The added value.
     */
    public void onAdd(Collection<PlugInProxy> collection, PlugInProxy newValue) {
        notifyDataSetChanged();
    }

    /**
     * Refreshes the list when items have been added.
     * @param collection Referenced to the sample list.
     * @param newValues The added values.
     */
    public void onAddAll(Collection<PlugInProxy> collection,
            Collection<? extends PlugInProxy> newValues) {
        notifyDataSetChanged();
    }

    /**
     * Refreshes the list when it has been cleared.
     */
    public void onClear() {
        notifyDataSetChanged();
    }

    /**
     * Refreshes the list when an item has been removed.
     * @param collection Referenced to the sample list.
     * @param removedValue The removed value.
     */
    public void onRemove(Collection<PlugInProxy> collection, PlugInProxy removedValue) {
        notifyDataSetChanged();
    }

    /**
     * Refreshes the list when items have been removed.
     * @param collection Referenced to the sample list.
     * @param removedValues The removed values.
     */
    public void onRemoveAll(Collection<PlugInProxy> collection,
            Collection<?> removedValues) {
        notifyDataSetChanged();
    }
}
