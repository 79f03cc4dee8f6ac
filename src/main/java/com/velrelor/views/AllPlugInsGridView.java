/*
 * Grid of plug-in entries that turns taps and long presses into actions on its host activity. A
 * tap launches the tapped entry through the host. A long press in touch mode, when the host allows
 * shortcuts, starts dragging a copy of the entry and closes the plug-in list. The host must be set
 * through its setter before any item is touched, and the drag controller too before a long press.
 */
package com.velrelor.views;

import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

import com.velrelor.plugin.PlugInProxy;
import com.velrelor.wallpapers.hd.HomeActivity;

/**
 * This class represents a grid of plug-ins.
 */
public class AllPlugInsGridView extends GridView implements AdapterView.OnItemClickListener,
        AdapterView.OnItemLongClickListener, DragSource {

    private HomeActivity mHome;

    private DragController mDragger;

    public AllPlugInsGridView(Context context) {
        super(context);
    }

    public AllPlugInsGridView(Context context, AttributeSet attrs) {
        // Looks up the platform's gridViewStyle attribute id at runtime, so this constructor gets
        // the default GridView styling.
        this(context, attrs,
                Resources.getSystem().getIdentifier("gridViewStyle", "attr", "android"));
    }

    public AllPlugInsGridView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onFinishInflate() {
        // Both listeners are attached once inflation finishes, so taps and long presses on items
        // come back to this view.
        setOnItemClickListener(this);
        setOnItemLongClickListener(this);
    }

    /**
     * A plug-in in the grid is clicked, and start it if we can.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
        PlugInProxy plugIn = (PlugInProxy) parent.getItemAtPosition(position);
        mHome.startPlugInSafely(plugIn);
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        // Returning false leaves the long press unconsumed when the mode or host check fails.
        boolean ret = false;
        if (view.isInTouchMode() && mHome.canContainShortcut()) {
            PlugInProxy proxy = (PlugInProxy) parent.getItemAtPosition(position);
            // The drag carries a new proxy built from the adapter's entry rather than the entry
            // itself.
            PlugInProxy clone = new PlugInProxy(proxy);
            // drag a copy of the plug-in
            mDragger.startDrag(view, this, clone, DragController.DRAG_ACTION_COPY);
            mHome.closeAllPlugIns();
            ret = true;
        }
        return ret;
    }

    public void setDragger(DragController dragger) {
        mDragger = dragger;
    }

    /**
     * Nothing happens after a drop, because the grid only hands out copies.
     */
    @Override
    public void onDropCompleted(View target, boolean success) {
    }

    public void setHomeActivity(HomeActivity home) {
        mHome = home;
    }
}
