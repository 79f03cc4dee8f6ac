/*
 * Builds a styled dialog from a fixed layout: title, message, list, body and footer buttons are
 * made visible only when the builder was given content for them. Callers chain setters on Builder,
 * then call create(), which builds the dialog, fills the parts that have content and registers the
 * builder as the click listener for buttons and list rows. Clicks are passed to the caller's
 * DialogInterface listeners with the built dialog and a button position constant or a row index.
 * The dialog given to listeners is the one from the latest create() call.
 */
package com.velrelor.views;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.velrelor.wallpapers.hd.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The constructor is protected, so dialogs are built through Builder; it applies the Dialog theme
 * and sets the layout before any view lookup.
 */
public class CustomDialog extends Dialog {

    /**
     * Codes passed as the which argument to button listeners; rows pass their zero-based index
     * instead, so row 1 and the left button both arrive as 1.
     */
    public static final int BUTTON_POS_LEFT = 1;

    public static final int BUTTON_POS_MIDDLE = 2;

    public static final int BUTTON_POS_RIGHT = 3;

    protected CustomDialog(Context context) {
        super(context, com.velrelor.wallpapers.hd.R.style.Dialog);
        // The content view must be set here so that findViewById in create() finds the layout's
        // views.
        setContentView(com.velrelor.wallpapers.hd.R.layout.dialog);
    }

    public static class Builder implements View.OnClickListener, AdapterView.OnItemClickListener {

        private final Context mContext;

        /**
         * A null or empty label keeps that button out of the dialog.
         */
        private String mLeft = null;

        private String mMiddle = null;

        private String mRight = null;

        private String mTitle;

        private String mMessage;

        private int mIcon;

        private List<String> mItems;

        private View mContentView;

        /**
         * Set by create() and passed to every listener; null until create() runs.
         */
        private CustomDialog mDialog;

        private ViewGroup mLayout;

        private ListView mList;

        private DialogInterface.OnClickListener mListListener;

        private DialogInterface.OnClickListener mLeftListener = null;

        private DialogInterface.OnClickListener mMiddleListener = null;

        private DialogInterface.OnClickListener mRightListener = null;

        /**
         * Dialogs can be cancelled unless a caller turns this off.
         */
        private boolean mCancelable = true;

        public Builder(Context aContext) {
            mContext = aContext;
        }

        public Builder setCancelable(boolean aCancelable) {
            mCancelable = aCancelable;
            return this;
        }

        public Builder setTitle(int aTitle) {
            // The resource id is turned into text right away, using the builder's context.
            mTitle = mContext.getResources().getString(aTitle);
            return this;
        }

        public Builder setTitle(String aTitle) {
            mTitle = aTitle;
            return this;
        }

        public Builder setMessage(String aMessage) {
            mMessage = aMessage;
            return this;
        }

        public Builder setListItems(String[] aItems, DialogInterface.OnClickListener aListener) {
            mListListener = aListener;
            // Items are copied into a new list, so later changes to the caller's array don't
            // change the rows.
            mItems = new ArrayList<String>();
            mItems.addAll(Arrays.asList(aItems));
            return this;
        }

        public Builder setView(View aView) {
            // A null view keeps any body view set earlier.
            if (aView != null) {
                mContentView = aView;
            }
            return this;
        }

        public Builder setView(int aLayoutResId) {
            // Ids of zero or below are ignored; a valid layout is inflated at once, with no
            // parent.
            if (aLayoutResId > 0) {
                mContentView = View.inflate(mContext, aLayoutResId, null);
            }
            return this;
        }

        public Builder setIcon(int icon) {
            mIcon = icon;
            return this;
        }

        public Builder setLeftButton(String aText, DialogInterface.OnClickListener aListener) {
            // Empty or null text leaves any earlier label and listener in place, so a button
            // cannot be removed once set.
            if (!TextUtils.isEmpty(aText)) {
                mLeft = aText;
                mLeftListener = aListener;
            }
            return this;
        }

        public Builder setMiddleButton(String aText, DialogInterface.OnClickListener aListener) {
            if (!TextUtils.isEmpty(aText)) {
                mMiddle = aText;
                mMiddleListener = aListener;
            }
            return this;
        }

        public Builder setRightButton(String aText, DialogInterface.OnClickListener aListener) {
            if (!TextUtils.isEmpty(aText)) {
                mRight = aText;
                mRightListener = aListener;
            }
            return this;
        }

        public CustomDialog create() {
            // Counts the buttons that get a label; create() uses it to decide whether the spacer
            // views are shown.
            int count = 0;
            final CustomDialog dialog = new CustomDialog(mContext);
            dialog.setCancelable(mCancelable);

            ImageView image = (ImageView) dialog.findViewById(R.id.icon);
            // Without setIcon, mIcon is 0, which clears the icon's background.
            image.setBackgroundResource(mIcon);

            TextView text = (TextView) dialog.findViewById(R.id.text_title);
            if (!TextUtils.isEmpty(mTitle)) {
                text.setVisibility(View.VISIBLE);
                text.setText(mTitle);
            }

            text = (TextView) dialog.findViewById(R.id.text_message);
            // The message colour is applied even when the message stays hidden.
            text.setTextColor(mContext.getResources().getColor(R.color.text_color));
            if (!TextUtils.isEmpty(mMessage)) {
                text.setVisibility(View.VISIBLE);
                text.setText(mMessage);
            }

            mList = (ListView) dialog.findViewById(R.id.list_main);
            // With null or empty items the list gets no adapter and no row listener.
            if (mItems != null && mItems.size() != 0) {
                mList.setVisibility(View.VISIBLE);

                mList.setDivider(mContext.getResources().getDrawable(R.drawable.splitline_dialog));
                mList.setSelector(com.service.promotion.R.color.transparent);
                // Each row inflates list_item_dialog and shows its string in that row's text_title
                // view.
                ArrayAdapter<String> adapter = new ArrayAdapter<String>(mContext,
                        R.layout.list_item_dialog, R.id.text_title, mItems);
                mList.setAdapter(adapter);
                mList.setOnItemClickListener(this);
            }

            mLayout = (ViewGroup) dialog.findViewById(R.id.layout_body);
            if (mContentView != null) {
                // Any views the layout put in the body are removed first, so the custom view
                // replaces them.
                mLayout.removeAllViews();
                mLayout.addView(mContentView);
            }
            View view = dialog.findViewById(R.id.layout_foot);
            Button leftButton = (Button) dialog.findViewById(R.id.button_left);
            Button middleButton = (Button) dialog.findViewById(R.id.button_middle);
            Button rightButton = (Button) dialog.findViewById(R.id.button_right);
            if (!TextUtils.isEmpty(mLeft)) {
                // The footer is shown as soon as any button has a label.
                view.setVisibility(View.VISIBLE);
                leftButton.setVisibility(View.VISIBLE);
                leftButton.setText(mLeft);
                leftButton.setOnClickListener(this);
                count++;
            }

            if (!TextUtils.isEmpty(mMiddle)) {
                view.setVisibility(View.VISIBLE);
                middleButton.setVisibility(View.VISIBLE);
                middleButton.setText(mMiddle);
                middleButton.setOnClickListener(this);
                count++;
            }

            if (!TextUtils.isEmpty(mRight)) {
                view.setVisibility(View.VISIBLE);
                rightButton.setVisibility(View.VISIBLE);
                rightButton.setText(mRight);
                rightButton.setOnClickListener(this);
                count++;
            }

            // Exactly one labelled button shows both spacer views; for example, a right label
            // alone gives count 1; with two or three buttons the spacers keep the layout's
            // setting.
            if (count == 1) {
                dialog.findViewById(R.id.view_left).setVisibility(View.VISIBLE);
                dialog.findViewById(R.id.view_right).setVisibility(View.VISIBLE);
            }

            // Stored so the click handlers can pass the built dialog to listeners.
            mDialog = dialog;
            return dialog;
        }

        @Override
        public void onClick(View v) {
            // Buttons are told apart by view id; a click on any other view does nothing.
            switch (v.getId()) {
                case R.id.button_left:
                    if (mLeftListener != null) {
                        mLeftListener.onClick(mDialog, BUTTON_POS_LEFT);
                    }
                    break;
                case R.id.button_middle:
                    if (mMiddleListener != null) {
                        mMiddleListener.onClick(mDialog, BUTTON_POS_MIDDLE);
                    }
                    break;
                case R.id.button_right:
                    if (mRightListener != null) {
                        mRightListener.onClick(mDialog, BUTTON_POS_RIGHT);
                    }
                    break;
            }
        }

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // A row click with no list listener set is dropped.
            if (mListListener != null) {
                // The row listener gets the built dialog and the zero-based row position.
                mListListener.onClick(mDialog, position);
            }
        }
    }
}
