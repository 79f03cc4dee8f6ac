/*
 * Wires an inflated search field and search button so that the button, the keyboard search action
 * or the Enter key all run performSearch. A blank keyword puts an error on the field for two
 * seconds. Otherwise the static performSearch checks the network, records the trimmed keyword in
 * SearchHistory and starts the Gallery activity with an intent filled by setupSearchIntent. The
 * static helpers also work without a SearchBar instance.
 */
package com.velrelor.views;

import android.content.Context;
import android.content.Intent;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velrelor.util.SearchHistory;
import com.velrelor.util.Shared;
import com.velrelor.util.StringUtil;
import com.velrelor.wallpapers.gallery.Gallery;
import com.velrelor.wallpapers.hd.PattayaApplication;
import com.velrelor.wallpapers.hd.R;

/**
 * Widget that is used as search bar. it consists of an edit text box and an
 * image button. User can start editing by click on edit text box, and
 * performing search by clicking on image button.
 */
public class SearchBar extends LinearLayout {
    /**
     * Set only in onFinishInflate, so the instance methods that use it need the bar to have been
     * inflated with an et_search child.
     */
    private TextView mEditTextSearch;
    private static final int ERROR_TIMEOUT = 2000;

    public SearchBar(Context context) {
        this(context, null);
    }

    public SearchBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        ImageButton imageButtonSearch = (ImageButton) findViewById(R.id.ib_search);
        imageButtonSearch.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                PattayaApplication.getTracker().trackEvent("Search",
                        "Do Search", "Button", 0);
                performSearch();
            }
        });

        // The layout must contain ib_search and et_search; both are looked up only after
        // inflation.
        TextView txtSearch = (TextView) findViewById(R.id.et_search);
        mEditTextSearch = txtSearch;

        txtSearch.addTextChangedListener(new TextWatcher() {

            public void onTextChanged(CharSequence s, int start, int before,
                    int count) {
            }

            public void beforeTextChanged(CharSequence s, int start, int count,
                    int after) {
            }

            public void afterTextChanged(Editable s) {
                // Any edit removes an error set by performSearch.
                txtSearch.setError(null);
            }
        });

        txtSearch.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            public boolean onEditorAction(TextView v, int actionId,
                    KeyEvent event) {
                // Returning true consumes the action; any other action returns false and gets
                // default handling.
                if (EditorInfo.IME_ACTION_SEARCH == actionId) {
                    PattayaApplication.getTracker().trackEvent("Search",
                            "Do Search", "Soft Search Key", 0);
                    performSearch();
                    return true;
                } else if (event != null
                        && KeyEvent.KEYCODE_ENTER == event.getKeyCode()) {
                    PattayaApplication.getTracker().trackEvent("Search",
                            "Do Search", "Soft Enter Key", 0);
                    performSearch();
                    return true;
                } else
                    return false;
            }
        });
    }

    /**
     * Perform a search with keyword contents.
     */
    public void performSearch() {
        final TextView txtSearch = mEditTextSearch;
        final String keyword = txtSearch.getText().toString().trim();
        final Context context = getContext();

        // Input that is only whitespace trims to empty and gets the error instead of a search.
        if (TextUtils.isEmpty(keyword)) {
            txtSearch
                    .setError(context
                            .getText(R.string.error_message_empty_keyword_search));

            // clear error after a while.
            postDelayed(new Runnable() {
                public void run() {
                    clearError();
                }
            }, ERROR_TIMEOUT);
        } else {
            performSearch(keyword);
        }
    }

    /**
     * Begins an edit on the search bar.
     */
    public void beginEdit() {
        mEditTextSearch.requestFocus();
    }

    /**
     * Gets search keyword text
     * 
     * @return
     */
    public String getKeyword() {
        return mEditTextSearch.getText().toString().trim();
    }

    public void setKeyword(String keyword) {
        mEditTextSearch.setText(keyword);
    }

    public void clearKeyword() {
        setKeyword("");
    }

    /**
     * Clear the errors if any.
     */
    public void clearError() {
        mEditTextSearch.setError(null);
    }

    /**
     * Ends edit on the search bar.
     */
    public void endEdit() {
        // Drops focus from the field and then from the bar, which ends the editing state that
        // isEditing reports.
        clearChildFocus(mEditTextSearch);
        clearFocus();
    }

    /**
     * Perform search
     * 
     * @param keyword
     * @param sortOrder
     * @return
     */
    public boolean performSearch(String keyword, String sortOrder) {
        return performSearch(getContext(), keyword, sortOrder);
    }

    /**
     * Perform search with order "popular"
     * 
     * @param keyword
     * @return
     */
    public boolean performSearch(String keyword) {
        return performSearch(getContext(), keyword,
                "popular");
    }

    public boolean isEditing() {
        return mEditTextSearch.hasFocus();
    }

    /**
     * Setup a search intent
     * 
     * @param intent
     * @param keyword
     * @param sortOrder
     */
    public static Intent setupSearchIntent(Intent intent, String keyword,
            String sortOrder) {
        // A null intent is replaced by a new one with the gallery action. A given intent keeps its
        // component and extras, and only its action is replaced. The keyword goes into the extras
        // untrimmed.
        if (null == intent) {
            intent = new Intent("com.velrelor.wallpapers.VIEW_ONLINE_WALLPAPERS");
        } else {
            intent.setAction("com.velrelor.wallpapers.VIEW_ONLINE_WALLPAPERS");
        }

        intent.putExtra("sort_order", sortOrder);
        intent.putExtra("key", keyword);
        intent.putExtra("search", true);

        return intent;
    }

    /**
     * Create search intent
     * 
     * @param keyword
     * @param sortOrder
     * @return
     */
    public static Intent createSearchIntent(String keyword, String sortOrder) {
        Intent intent = null;

        // Returns null for a null or blank keyword; only non-blank keywords are added to history.
        if (!StringUtil.isNullOrWhitespaces(keyword)) {
            SearchHistory.getInstance().add(keyword.trim());
            intent = setupSearchIntent(null, keyword, sortOrder);
        }

        return intent;
    }

    /**
     * Perform search
     * 
     * @param context
     * @param keyword
     * @param sortOrder
     * @return
     */
    public static boolean performSearch(Context context, String keyword,
            String sortOrder) {
        boolean result = false;

        // The network check comes first, so with no network this shows a toast and returns false
        // even for a null context. A blank keyword returns false without touching history.
        if (!Shared.checkNetworkState()) {
            Shared.showToast(R.string.toast_wallpapers_network_not_available);
        } else if (null == context) {
            throw new IllegalArgumentException("context may not be null.");
        } else {
            if (!StringUtil.isNullOrWhitespaces(keyword)) {
                // A null or empty sort order falls back to popular.
                if (TextUtils.isEmpty(sortOrder)) {
                    sortOrder = "popular";
                }

                SearchHistory.getInstance().add(keyword.trim());

                // The explicit Gallery component decides which activity opens; setupSearchIntent
                // adds the action and extras.
                Intent intent = new Intent(context, Gallery.class);

                setupSearchIntent(intent, keyword, sortOrder);

                context.startActivity(intent);

                result = true;
            }
        }

        return result;
    }

    /**
     * Perform search with order "popular"
     * 
     * @param context
     * @param keyword
     * @return
     */
    public static boolean performSearch(Context context, String keyword) {
        return performSearch(context, keyword,
                "popular");
    }
}
