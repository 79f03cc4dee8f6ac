/*
 * Presents a single-choice list of wallpaper sources: a category source, a saved-wallpapers
 * source, and rows for wallpaper-set plug-ins. The user configures the tapped row, and on save the
 * checked source is activated. onCreate builds the two fixed specs and fills an observable list
 * that the adapter both wraps and listens to. It then checks the row matching the source stored in
 * preferences. Tapping a row runs that spec's configuration (a directory-picking dialog, the
 * category activity, or a plug-in's activity), and results come back through onActivityResult
 * keyed by request code. Saving passes the checked spec's source key and extras bundle to the
 * switching service and finishes the activity.
 */
package com.velrelor.wallpapers.hd;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.velrelor.plugin.AbstractWallpaperSetPlugIn;
import com.velrelor.plugin.PlugInManager;
import com.velrelor.plugin.PlugInProxy;
import com.velrelor.plugin.WallpaperSetPlugIn;
import com.velrelor.services.CacheManager;
import com.velrelor.services.WallpaperSwitchingService;
import com.velrelor.util.ArrayUtils;
import com.velrelor.util.ObservableArrayList;
import com.velrelor.util.SimpleListListener;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;

/**
 * The activity itself listens to the saved-wallpapers dialog: the multi-choice callback receives
 * item toggles and the two-argument callback receives the Done button.
 */
public class WallpaperSetSourceActivity extends ListActivity implements DialogInterface.OnMultiChoiceClickListener,
        DialogInterface.OnClickListener {
    // Request codes
    private static final int REQUEST_PICK_CATEGORY = 1;

    // Dialogs
    private static final int DIALOG_SAVED_WALLPAPERS = 1;

    /**
     * Maps request codes handed out to plug-in specs back to those specs, so the default branch of
     * onActivityResult can route a result to the plug-in that asked for it.
     */
    private final SparseArray<WallpaperSetSpec> mRequstcodes = new SparseArray<>();

    /**
     * Pre-incremented before each use, so the first plug-in with a configuration intent gets
     * 0x1001. That keeps plug-in codes well apart from REQUEST_PICK_CATEGORY (1).
     */
    private int mDefaultRequestCode = 0x1000;
    /**
     * Registers the spec under a fresh code and returns it. It is called from the plug-in spec
     * constructor, so codes are assigned in list-building order.
     */
    private int getRequestCode(WallpaperSetSpec value) {
        mDefaultRequestCode++;
        mRequstcodes.put(mDefaultRequestCode, value);
        return mDefaultRequestCode;
    }

    /**
     * Row 0 of the list. Its extras may be replaced by the preferences bundle in
     * determineCheckedItem.
     */
    private WallpaperSetSpec mCategorySourceSpec;
    /**
     * Row 1 of the list. It is configured through the multi-choice dialog instead of an activity.
     */
    private WallpaperSetSpec mSavedWallpapersSpec;

    /**
     * Uses the application context, so a toast shown right after finish(), as cancel does, still
     * has a live context.
     */
    protected void showToast(CharSequence text) {
        Toast.makeText(getApplicationContext(), text, Toast.LENGTH_LONG).show();
    }
    
    protected void showToast(int resId) {
        Toast.makeText(getApplicationContext(), resId, Toast.LENGTH_LONG).show();
    }

    /** Adapter to display the wallpaper sets **/
    private WallpaperSetAdapter mAdapter;

    /**
     * Builds the two fixed specs. They must exist before fillViews, which adds both fields to the
     * list as rows 0 and 1.
     */
    private void ensureDefaultSpecs(Activity context) {
        WallpaperSetSpec spec;
        spec = new WallpaperSetSpec("category", //
                getString(R.string.source_category), //
                getString(R.string.source_category_summary));
        // Matches the first case of onActivityResult, which copies the chosen category into this
        // spec's extras.
        spec.requestCode = REQUEST_PICK_CATEGORY;
        Intent intent = new Intent(context, CategoryActivity.class);
        intent.putExtra("scope", "wallpaper");
        spec.configureIntent = intent;
        mCategorySourceSpec = spec;

        spec = new WallpaperSetSpec("local", //
                getString(R.string.source_saved_wallpapers), //
                getString(R.string.source_saved_wallpapers_summary));
        // configure() runs this action before considering any intent, so this spec always opens
        // the dialog. The dialog is built anew on each tap, so newly saved albums appear.
        spec.configureAction = new Runnable() {
            @Override
            public void run() {
                createPickSavedWallpapersDialog().show();
            }
        };
        mSavedWallpapersSpec = spec;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The layout must be set before getListView() is called in setupViews.
        setContentView(R.layout.wallpaper_set_list);

        // Make sure the default wallpaper specs have been created.
        ensureDefaultSpecs(this);

        // Setup the views
        setupViews();

        // Runs after setupViews so that the single choice mode is active when determineCheckedItem
        // calls setItemChecked. A list view ignores checks when choice mode is none.
        fillViews();
    }

    /*
     * (non-Javadoc)
     * @see android.app.Activity#onPause()
     */
    @Override
    protected void onPause() {
        super.onPause();
    }

    /*
     * (non-Javadoc)
     * @see android.app.Activity#onResume()
     */
    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Setup the views and its listeners
     */
    private void setupViews() {
        ListView listView = getListView();
        // Keeps the list background from showing a solid colour while scrolling.
        listView.setCacheColorHint(Color.TRANSPARENT);
        // Keeps child views from taking focus, so row clicks reach onListItemClick.
        listView.setItemsCanFocus(false);
        // Single choice makes getCheckedItemPosition return the one selected row, which save and
        // getView rely on.
        listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
    }

    /**
     * Fill the views with initial data.
     */
    private void fillViews() {
        final ObservableArrayList<WallpaperSetSpec> sources = new ObservableArrayList<WallpaperSetSpec>();
        sources.add(mCategorySourceSpec);
        sources.add(mSavedWallpapersSpec);

        // The same observable plug-in list is iterated here and listened to below, so later
        // changes reach the source list.
        ObservableArrayList<PlugInProxy> plugIns = PlugInManager.getInstance().getPlugIns(PlugInManager.PLUG_IN_WALLPAPER_SET);
        for (PlugInProxy plugInProxy : plugIns) {
            try {
                // Skips proxies whose plug-in is not an AbstractWallpaperSetPlugIn. A proxy whose
                // getPlugIn throws IllegalAccessError is skipped by the empty catch.
                if (plugInProxy.getPlugIn() instanceof AbstractWallpaperSetPlugIn) {
                    sources.add(new WallpaperSetSpec(plugInProxy));
                }
            } catch (IllegalAccessError e) {
            }
        }

        // Keeps the source list following later plug-in installs and removals. Each change to
        // sources then reaches the adapter through its own listener. A plug-in's index is its
        // row less the two fixed rows.
        plugIns.addListener(new SimpleListListener<PlugInProxy>() {
            @Override
            public void onAdd(Collection<PlugInProxy> col, PlugInProxy pi) {
                sources.add(new WallpaperSetSpec(pi));
            }

            @Override
            public void onInsert(Collection<PlugInProxy> col, int i, PlugInProxy pi) {
                // The offset of 2 shifts a plug-in list index past the fixed rows. For example,
                // plug-in index 0 lands at row 2.
                sources.add(i + 2, new WallpaperSetSpec(pi));
            }

            @Override
            public void onRemove(Collection<PlugInProxy> col, PlugInProxy pi) {
                String removedPackage = pi.getPackageName();

                WallpaperSetSpec specToRemove = null;
                for (WallpaperSetSpec spec : sources) {
                    String packageName = spec.packageName;
                    // The fixed specs have no package name, so the emptiness check keeps them from
                    // matching. Only the first spec with the removed package is dropped.
                    if (!TextUtils.isEmpty(packageName) && packageName.equals(removedPackage)) {
                        specToRemove = spec;
                        break;
                    }
                }

                if (specToRemove != null) {
                    sources.remove(specToRemove);
                }
            }

            @Override
            public void onChange(Collection<PlugInProxy> col, int i, PlugInProxy newValue, PlugInProxy oldValue) {
                // A replacement is done as a remove and an add at the same row. The adapter
                // refreshes after each step.
                sources.remove(i + 2);
                sources.add(i + 2, new WallpaperSetSpec(newValue));
            }
        });

        // The adapter wraps the sources list itself and registers as its listener, so every later
        // add, insert or remove redraws the list.
        mAdapter = new WallpaperSetAdapter(this, sources);
        setListAdapter(mAdapter);

        // Mark the selected list one.
        determineCheckedItem(plugIns);
    }

    /**
     * Checks the row for the source saved in preferences and loads that row's stored configuration
     * so its summary shows. It must run after setListAdapter, because the plug-in branch reads
     * rows from mAdapter.
     */
    private void determineCheckedItem(ObservableArrayList<PlugInProxy> plugIns) {
        final ListView listView = getListView();

        Bundle wallpaperFrom = WallpaperSwitchingService.loadFromPreferences(getApplicationContext());

        // The source key written by WallpaperSetSpec.save. It is one of "category", "local" or
        // "extranal", or another value kept in preferences.
        final String source = wallpaperFrom.getString("source");

        // Missing, "default" and "random" sources are all treated as the category source on row 0.
        if ("default".equals(source) //
                || "random".equals(source) //
                || "category".equals(source) //
                || TextUtils.isEmpty(source)) {
            listView.setItemChecked(0, true);

            // Load the current configuration.
            mCategorySourceSpec.extras = wallpaperFrom;
            // The preferences bundle now serves as this spec's extras, so its category keys drive
            // the summary. Later edits from onActivityResult write into this same bundle.
            mCategorySourceSpec.getCategorySourceConfigDesc(getApplicationContext());

        } else if ("local".equals(source)) {
            listView.setItemChecked(1, true);

            // Load the current configuration.
            mSavedWallpapersSpec.extras = wallpaperFrom;
            mSavedWallpapersSpec.getSavedWallpapersConfigSpec(getApplicationContext());

            // Seeds the directory dialog, so the directories saved before open already checked.
            mSelectedDirs = wallpaperFrom.getStringArray("directorys");

        } else if ("extranal".equals(source)) {
            final String extPackage = wallpaperFrom.getString("package");

            int i, size;
            // Searches only plug-in rows (2 and up) for the stored package name. If nothing
            // matches, no row is checked and the fallback below applies.
            for (i = 2, size = mAdapter.getCount(); i < size; i++) {
                if (extPackage.equals(mAdapter.getItem(i).packageName)) {
                    // Plug-in rows start at 2, after the two fixed rows; a plug-in left out of
                    // the list has no row.
                    listView.setItemChecked(i, true);
                    break;
                }
            }
        }

        // Catches any source not matched above, such as an uninstalled plug-in. The category row
        // is then selected with the stored bundle as its extras.
        if (listView.getCheckedItemPosition() == ListView.INVALID_POSITION) {
            // Make sure the current source is one of the list items.
            // Default to the category source.
            listView.setItemChecked(0, true);

            // Load the current configuration.
            mCategorySourceSpec.extras = wallpaperFrom;
            mCategorySourceSpec.getCategorySourceConfigDesc(getApplicationContext());
        }

        // Redraws the rows so getView picks up the new check state and summaries.
        mAdapter.notifyDataSetChanged();
    }

    /**
     * Handles the onSave event triggered by the user.
     * 
     * @param v
     *            The 'Save' button.
     */
    public void onSave(View v) {
        save();
    }

    /**
     * Saves the checked row's spec. Tracking and the confirmation toast happen only when
     * spec.save() returns true. Any exception is swallowed, and nothing is saved when no row is
     * checked.
     */
    private void save() {
        ListView listView = getListView();
        int checkedPosition = listView.getCheckedItemPosition();
        if (checkedPosition >= 0 && mAdapter != null) {
            try {
                WallpaperSetSpec spec = mAdapter.getItem(checkedPosition);
                if(spec.save()) {

                    PattayaApplication.getTracker().trackEvent("Settings", "Change Source", spec.name, 0);

                    showToast(R.string.configuration_saved);
                }
            } catch (Throwable e) {
            }
        }
    }

    /**
     * Handles the onCancel event triggered by the user.
     * 
     * @param v
     *            The 'Cancel' button.
     */
    public void onCancel(View v) {
        cancel();
    }

    private void cancel() {
        // Records the cancel with a fixed label in place of a source name.
        PattayaApplication.getTracker().trackEvent("Settings", "Change Source", "<Canceled>", 0);

        // The toast after finish() still shows because showToast uses the application context.
        finish();

        showToast(R.string.configuration_not_saved);
    }

    /**
     * Handles the back key press event triggered by the user.
     */
    @Override
    public void onBackPressed() {
        // Pressing back saves the checked source first. On success spec.save() has already called
        // finish(), and the default handling then closes the activity as usual.
        onSave(null);

        super.onBackPressed();
    }

    /*
     * (non-Javadoc)
     * @see android.app.Activity#onCreateDialog(int)
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
        default:
            return super.onCreateDialog(id);
        }
    }

    /**
     * Item 0 is the saved-wallpapers directory, shown under the source label. The following items
     * are album folder names under the saved-albums directory. Each item is checked if its full
     * path is in mSelectedDirs, compared without regard to case.
     */
    private Dialog createPickSavedWallpapersDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.pick_saved_wallpapers_dialog_title);

        CharSequence save_new_wallpapers = getText(R.string.source_saved_wallpapers);
        CharSequence[] savedAlbums = getSavedAlbums();
        CacheManager cm = CacheManager.getInstance();
        // The trailing slash lets an album name be joined directly. For example, a root of
        // "/c/albums" and an item "Beach" give "/c/albums/Beach".
        final String root_albums = cm.getSavedAlbumsDirectory().toString() + "/";

        final ArrayList<CharSequence> dirs = new ArrayList<>();
        dirs.add(save_new_wallpapers);

        for (CharSequence album : savedAlbums) {
            dirs.add(album);
        }

        CharSequence[] displayingDirs = dirs.toArray(new CharSequence[dirs.size()]);
        boolean[] checkedItems = new boolean[displayingDirs.length];

        // Null when no directories have been chosen yet, in which case every item starts
        // unchecked.
        final String[] selectedDirs = mSelectedDirs;
        // Lookup the current selected wallpaper directories.
        if (selectedDirs != null) {
            // Item 0 stands for the saved-wallpaper directory, so its check compares against that
            // path, not against an album path.
            checkedItems[0] = ArrayUtils.containsIgnoreCase(selectedDirs, cm.getSavedWallpaperDirectory().toString());

            // Since the first item is the saved wallpapers directory we should start from
            // the second one.
            for (int i = 1, len = displayingDirs.length; i < len; i++) {
                String dir = displayingDirs[i].toString();
                dir = root_albums + dir;

                checkedItems[i] = ArrayUtils.containsIgnoreCase(selectedDirs, dir);
            }
        }

        // The platform dialog writes each toggle into this same checkedItems array. Because
        // mCheckedItems keeps the same reference, the Done handler sees the current checks.
        builder.setMultiChoiceItems(displayingDirs, checkedItems, this);

        builder.setPositiveButton(R.string.done, this);
        // A null listener means Cancel only dismisses, leaving mSelectedDirs and the spec
        // untouched.
        builder.setNegativeButton(R.string.cancel, null);

        // Kept so onClick can map checked positions back to directory paths when Done is pressed.
        mDisplayingDirs = displayingDirs;
        mCheckedItems = checkedItems;

        return builder.create();
    }

    /**
     * Returns the entry names directly inside the saved-albums directory, in whatever order
     * File.list gives.
     */
    private CharSequence[] getSavedAlbums() {
        CacheManager cm = CacheManager.getInstance();
        File savedAlbumsDir = cm.getSavedAlbumsDirectory();

        return savedAlbumsDir.list();
    }

    /*
     * (non-Javadoc)
     * @see android.app.ListActivity#onListItemClick(android.widget.ListView,
     * android.view.View, int, long)
     */
    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        // configure() picks the dialog, a result-returning activity or a plain activity, depending
        // on what the spec holds.
        WallpaperSetSpec spec = (WallpaperSetSpec) l.getItemAtPosition(position);
        spec.configure();
    }

    /*
     * (non-Javadoc)
     * @see android.app.Activity#onActivityResult(int, int, android.content.Intent)
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results other than OK, such as back-outs, leave every spec unchanged.
        if (Activity.RESULT_OK == resultCode) {
            switch (requestCode) {
                case REQUEST_PICK_CATEGORY: {
                    WallpaperSetSpec spec = mCategorySourceSpec;

                    // A missing category extra gives 0, which getCategorySourceConfigDesc treats
                    // as no category and clears the summary.
                    int category = data.getIntExtra("category", 0);
                    String category_name = data.getStringExtra("category_title");
                    // Writes into this spec's extras, which may be the bundle loaded from
                    // preferences, so save() later sends these keys on.
                    spec.extras.putInt("category", category);
                    spec.extras.putString("category_name", category_name);

                    spec.getCategorySourceConfigDesc(getApplicationContext());

                    // Also clear the config of the saved wallpapers spec after selecting another category.
                    mSavedWallpapersSpec.configurationDesc = null;
                }
                    break;

                default: {
                    // Any code that is not in the map is ignored, apart from the redraw that
                    // follows.
                    WallpaperSetSpec spec = mRequstcodes.get(requestCode);

                    if (spec != null) {
                        spec.saveConfiguration(data);
                    }
                }
                    break;
            }

            // Redraws so the updated summaries show under the rows.
            mAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Labels of the last dialog built, in the same order as mCheckedItems.
     */
    private CharSequence[] mDisplayingDirs;

    /**
     * Check states of the last dialog built; the dialog toggles this array in place.
     */
    private boolean[] mCheckedItems;

    /**
     * Full paths of the chosen directories. It is shared between determineCheckedItem, the dialog
     * builder and the Done handler.
     */
    private String[] mSelectedDirs;

    /**
     * Toggles already land in mCheckedItems through the dialog, so no action is needed per item.
     */
    @Override
    public void onClick(DialogInterface dialog, int which, boolean isChecked) {

    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Handles the dialog's Done button. For BUTTON_POSITIVE it rebuilds the chosen paths from
        // the checked items; any other button only dismisses.
        dialog.dismiss();

        switch (which) {
        case DialogInterface.BUTTON_POSITIVE:
            CacheManager cm = CacheManager.getInstance();
            final ArrayList<String> dirs = new ArrayList<>();
            final String root_albums = cm.getSavedAlbumsDirectory().toString() + "/";

            CharSequence[] displayingDirs = mDisplayingDirs;
            boolean[] checkedItems = mCheckedItems;

            // Position 0 maps to the saved-wallpaper directory path; the other positions map to
            // album paths.
            if (checkedItems[0]) {
                dirs.add(cm.getSavedWallpaperDirectory().toString());
            }

            // Builds paths the same way the dialog builder compares them, so a reopened dialog
            // checks the same items. For example, checked "Beach" gives root_albums + "Beach".
            for (int i = 1, len = displayingDirs.length; i < len; i++) {
                if (checkedItems[i]) {
                    dirs.add(root_albums + displayingDirs[i]);
                }
            }

            // Save the selected directories.
            mSelectedDirs = dirs.toArray(new String[dirs.size()]);

            WallpaperSetSpec spec = mSavedWallpapersSpec;

            // Stored under the same "directorys" key that determineCheckedItem reads back from
            // preferences.
            spec.extras.putStringArray("directorys", mSelectedDirs);

            spec.getSavedWallpapersConfigSpec(getApplicationContext());

            // Clears the category summary, so only the row just configured shows a configuration
            // line.
            mCategorySourceSpec.configurationDesc = null;

            mAdapter.notifyDataSetChanged();
            break;

        default:
            // Just dismiss the dialog.
            break;
        }
    }

    /**
     * Renders each spec as a checked name with a summary line, and redraws on every change the
     * observable list reports.
     */
    private final class WallpaperSetAdapter extends ArrayAdapter<WallpaperSetSpec> implements ObservableArrayList.ListListener<WallpaperSetSpec> {
        public WallpaperSetAdapter(Context context, ObservableArrayList<WallpaperSetSpec> objects) {
            super(context, R.layout.wallpaper_set_list_item, android.R.id.text1, objects);

            // Must do this, otherwise onInsert() and onRemove() won't be called.
            objects.addListener(this);
        }

        /*
         * (non-Javadoc)
         * @see android.widget.ArrayAdapter#getView(int, android.view.View, android.view.ViewGroup)
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // The superclass inflates or reuses the row layout. The text below then overwrites the
            // default text it set.
            View view = super.getView(position, convertView, parent);

            WallpaperSetSpec spec = getItem(position);

            CheckedTextView text1 = (CheckedTextView) view.findViewById(android.R.id.text1);
            text1.setText(spec.name);
            ListView listView = getListView();
            // The check mark follows the list view's single checked position and not the row's own
            // state, so notifyDataSetChanged is needed after each setItemChecked.
            text1.setChecked(listView.getCheckedItemPosition() == position);

            TextView text2 = (TextView) view.findViewById(android.R.id.text2);

            // if configuration description is not set, display the description of this spec in the
            // summary.
            String desc = spec.configurationDesc;
            // A null or empty configuration summary falls back to the spec's fixed description.
            if (TextUtils.isEmpty(desc)) {
                desc = spec.description;
            }

            text2.setText(desc);

            return view;
        }

        /*
         * (non-Javadoc)
         * @see
         * com.velrelor.util.ObservableArrayList.ListListener#onChange(java.util.Collection,
         * int, java.lang.Object, java.lang.Object)
         */
        @Override
        public void onChange(Collection<WallpaperSetSpec> col, int i, WallpaperSetSpec newValue, WallpaperSetSpec oldValue) {
            notifyDataSetChanged();
        }

        /*
         * (non-Javadoc)
         * @see
         * com.velrelor.util.ObservableArrayList.ListListener#onInsert(java.util.Collection,
         * int, java.lang.Object)
         */
        @Override
        public void onInsert(Collection<WallpaperSetSpec> col, int i, WallpaperSetSpec e) {
            notifyDataSetChanged();
        }

        /*
         * (non-Javadoc)
         * @see
         * com.velrelor.util.ObservableArrayList.ListListener#onInsertAll(java.util.Collection
         * , int, java.util.Collection)
         */
        @Override
        public void onInsertAll(Collection<WallpaperSetSpec> col, int start, Collection<? extends WallpaperSetSpec> c) {
            notifyDataSetChanged();
        }

        /*
         * (non-Javadoc)
         * @see
         * com.velrelor.util.ObservableArrayList.ListListener#onAdd(java.util.Collection,
         * java.lang.Object)
         */
        @Override
        public void onAdd(Collection<WallpaperSetSpec> col, WallpaperSetSpec e) {
            notifyDataSetChanged();
        }

        /*
         * (non-Javadoc)
         * @see
         * com.velrelor.util.ObservableArrayList.ListListener#onAddAll(java.util.Collection,
         * java.util.Collection)
         */
        @Override
        public void onAddAll(Collection<WallpaperSetSpec> col, Collection<? extends WallpaperSetSpec> c) {
            notifyDataSetChanged();
        }

        /*
         * (non-Javadoc)
         * @see com.velrelor.util.ObservableArrayList.ListListener#onClear()
         */
        @Override
        public void onClear() {
            notifyDataSetChanged();
        }

        /*
         * (non-Javadoc)
         * @see
         * com.velrelor.util.ObservableArrayList.ListListener#onRemove(java.util.Collection,
         * java.lang.Object)
         */
        @Override
        public void onRemove(Collection<WallpaperSetSpec> col, WallpaperSetSpec e) {
            notifyDataSetChanged();
        }

        /*
         * (non-Javadoc)
         * @see
         * com.velrelor.util.ObservableArrayList.ListListener#onRemoveAll(java.util.Collection
         * , java.util.Collection)
         */
        @Override
        public void onRemoveAll(Collection<WallpaperSetSpec> col, Collection<?> c) {
            notifyDataSetChanged();
        }

    }

    /**
     * Describes one source row: what the row shows, how it is configured, and the source key and
     * extras bundle passed on when saved. Plug-in rows come from the PlugInProxy constructor, and
     * the fixed rows from the three-string constructor.
     */
    private final class WallpaperSetSpec {
        String name;

        String description;

        AbstractWallpaperSetPlugIn plugIn;

        /**
         * Key handed to the switching service: "category", "local", or "extranal" for every
         * plug-in spec.
         */
        String source;

        Intent configureIntent;

        /**
         * Zero means no result is expected. Plug-in specs with a configuration intent get a code
         * from getRequestCode.
         */
        int requestCode;

        Runnable configureAction;

        /**
         * Starts empty for each spec. For plug-in specs it is seeded with package and class, and
         * for the fixed specs it may be replaced by the preferences bundle.
         */
        Bundle extras = new Bundle();

        /**
         * Summary shown under the name. When null or empty, description is shown instead.
         */
        String configurationDesc;

        /**
         * Set only for plug-in specs. onRemove and the plug-in search in determineCheckedItem
         * match rows by packageName.
         */
        String packageName, className;

        /**
         * Rejects proxies of another plug-in type, then takes the spec's name, description,
         * configuration intent and summary from the plug-in after initializing it with this
         * activity.
         */
        WallpaperSetSpec(PlugInProxy plugIn) {
            if (PlugInManager.PLUG_IN_WALLPAPER_SET != plugIn.getPlugInType())
                throw new IllegalArgumentException("Must pass a Wallpaper set plug-in.");

            AbstractWallpaperSetPlugIn wdPlugIn = ((AbstractWallpaperSetPlugIn) plugIn.getPlugIn());
            this.plugIn = wdPlugIn;
            this.plugIn.initialize(WallpaperSetSourceActivity.this);

            name = wdPlugIn.getPlugInName();
            description = wdPlugIn.getPlugInDescription();
            if (TextUtils.isEmpty(description)) {
                // Plug-ins without a description show their version formatted through a string
                // resource.
                description = getString(R.string.version_format, wdPlugIn.getPlugInVersion());
            }

            configureIntent = wdPlugIn.getConfigurationIntent();
            if (configureIntent != null) {
                // Clears the new-task flag, because an activity started for a result with that
                // flag reports a cancelled result at once and not the real one.
                configureIntent.setFlags(configureIntent.getFlags() & ~Intent.FLAG_ACTIVITY_NEW_TASK);

                // Registers this spec so the configuration activity's result routes back to
                // saveConfiguration.
                requestCode = getRequestCode(this);
            }

            configurationDesc = wdPlugIn.getConfigurationDescription();

            source = "extranal";

            // Cache the package name and class name of the plugin proxy.
            packageName = plugIn.getPackageName();
            className = plugIn.getClassName();

            // Stored up front so save() sends the plug-in identity with the extras.
            extras.putString("package", packageName);
            extras.putString("class", className);
        }

        /**
         * Used for the fixed specs. Configuration fields are left unset for ensureDefaultSpecs to
         * fill.
         */
        WallpaperSetSpec(String source, String name, String description) {
            this.name = name;
            this.description = description;
            this.source = source;
        }

        /**
         * Saves this wallpaper set spec.
         * 
         * @return True, if this spec is saved successfully.
         */
        boolean save() {
            // Returns true after the service accepts the source and the activity is finished. Any
            // exception gives false and a toast naming the spec.
            boolean success = true;

            try {
                // Adds identity keys only when they are absent, so keys already in extras from
                // preferences are kept.
                if (!TextUtils.isEmpty(packageName) && !extras.containsKey("package")) {
                    extras.putString("package", packageName);
                }

                if (!TextUtils.isEmpty(className) && !extras.containsKey("class")) {
                    extras.putString("class", className);
                }

                // Activates the source with this spec's whole extras bundle, such as category
                // keys, directory paths, or plug-in package and class.
                PattayaWallpaperSwitchingService.activeSource(getApplicationContext(), source, extras);

                // Finish this activity here.
                WallpaperSetSourceActivity.this.finish();

            } catch (Throwable e) {
                success = false;

                showToast(getString(R.string.save_source_failed, name));
            }

            return success;
        }

        /**
         * Configures this wallpaper set spec.
         * 
         * @return False, if a configuration activity has been started; true otherwise.
         */
        boolean configure() {
            // Returns true when a dialog action ran or nothing was started, and false once an
            // activity has been started. A failure shows a toast and returns true.
            boolean success = true;

            try {
                // The action comes first, so a spec with both an action and an intent only runs
                // the action.
                if (configureAction != null) {
                    configureAction.run();

                } else if (requestCode > 0 && configureIntent != null) {
                    // A positive code brings the result back to onActivityResult, where code 1
                    // means the category spec and higher codes are looked up in the request-code
                    // map.
                    startActivityForResult(configureIntent, requestCode);
                    success = false;

                } else if (configureIntent != null) {
                    startActivity(configureIntent);
                    success = false;
                }

            } catch (Throwable e) {
                showToast(getString(R.string.configure_source_failed, name));
            }

            return success;
        }

        /**
         * Only plug-in specs act here. The plug-in stores the returned data, and its updated
         * summary is read back for the row.
         */
        void saveConfiguration(Intent data) {
            if (plugIn != null) {
                try {
                    plugIn.saveConfiguration(data);

                    configurationDesc = plugIn.getConfigurationDescription();

                } catch (Throwable e) {
                    showToast(getString(R.string.configure_source_failed, name));
                }
            }
        }

        /**
         * Updates the configuration description from the selected category.
         */
        public void getCategorySourceConfigDesc(Context context) {
            // Example: category 5 with name "Nature" uses the named format; category 5 with no
            // name uses the id format with 5; category 0 clears the summary.
            int category = extras.getInt("category", 0);
            String category_name = extras.getString("category_name");

            if (category != 0 && !TextUtils.isEmpty(category_name)) {
                configurationDesc = context.getString(R.string.random_source_config, category_name);

            } else if (category != 0) {
                configurationDesc = context.getString(R.string.random_source_config_id, category);

            } else {
                configurationDesc = null;
            }
        }

        /**
         * Updates the configuration description from the selected directories.
         */
        public void getSavedWallpapersConfigSpec(Context context) {
            // Example: ["/s/Saved", "/s/albums/Beach"] gives the label followed by "Saved,Beach,";
            // an empty array gives the label and the none string; no array clears the summary.
            String[] selectedDirs = extras.getStringArray("directorys");
            if (selectedDirs != null) {
                StringBuilder buffer = new StringBuilder();

                buffer.append(context.getString(R.string.selected_directories));
                if (selectedDirs.length > 0) {
                    for (String dir : selectedDirs) {
                        // Only the last path segment is shown, so albums with the same folder name
                        // look alike in the summary.
                        buffer.append(new File(dir).getName());
                        buffer.append(',');
                    }
                } else {
                    buffer.append(context.getString(R.string.none));
                }

                configurationDesc = buffer.toString();

            } else {
                configurationDesc = null;
            }
        }

    }

}
