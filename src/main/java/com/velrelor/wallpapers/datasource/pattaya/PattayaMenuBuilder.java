/*
 * Builds and switches the HUD menus for the wallpaper gallery. onBuildMenus creates the selection
 * bars, the fullscreen bar and the popup options, and stores the arrays and options in fields that
 * the other callbacks reuse. onEnterSelectionMode and onComputeBottomMenu pick which stored bottom
 * array is shown, based on the grid layer's mode and state and on the selected buckets, while
 * onUpdateViews decides which bars and buttons are visible. The More entries fill in their popup
 * options only when tapped, choosing by special-wallpaper and search mode. The action Runnables
 * reach the Gallery through the HUD layer's context and, once their checks pass, log a tracker
 * event before opening a dialog, changing scope or starting a save service.
 */
package com.velrelor.wallpapers.datasource.pattaya;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.velrelor.services.FlikierTracker;
import com.velrelor.services.SaveAlbumService;
import com.velrelor.services.SaveWallpaperService;
import com.velrelor.util.Des;
import com.velrelor.util.Shared;
import com.velrelor.wallpapers.gallery.Gallery;
import com.velrelor.wallpapers.hd.PattayaApplication;
import com.velrelor.wallpapers.hd.R;
import com.velrelor.wallpapers.hd.SearchActivity;
import com.velrelor.wallpapers.layer.GridLayer;
import com.velrelor.wallpapers.layer.HudLayer;
import com.velrelor.wallpapers.layer.ImageButton;
import com.velrelor.wallpapers.layer.MenuBar;
import com.velrelor.wallpapers.layer.MenuBuilder;
import com.velrelor.wallpapers.layer.PopupMenu;
import com.velrelor.wallpapers.struct.MediaBucket;
import com.velrelor.wallpapers.struct.MediaBucketList;
import com.velrelor.wallpapers.struct.MediaItem;
import com.velrelor.wallpapers.struct.MediaSet;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Relies on onBuildMenus having run before onEnterSelectionMode, onComputeBottomMenu or a More
 * tap, because those read the menu arrays and option fields that onBuildMenus assigns.
 */
public class PattayaMenuBuilder extends MenuBuilder {
    /**
     * The normal and pressed constants name the same drawable, so the top-right button does not
     * change its image when pressed.
     */
    private static final int STACK_MODE_ICON = R.drawable.mode_stack;

    private static final int STACK_MODE_PRESSED_ICON = R.drawable.mode_stack;

    private static final int GRID_MODE_ICON = R.drawable.mode_grid;

    private static final int GRID_MODE_PRESSED_ICON = R.drawable.mode_grid;

    /**
     * Bottom selection bar for ordinary grids. onComputeBottomMenu tells it apart from the
     * single-view array by reference, not by content.
     */
    private MenuBar.Menu[] mNormalBottomMenu;

    /**
     * Holds the same entries as mNormalBottomMenu but is a separate array object, so the reference
     * checks in onComputeBottomMenu can tell which of the two is shown.
     */
    private MenuBar.Menu[] mSingleViewIntentBottomMenu;

    /**
     * Bottom bar used for special albums in grid view: set as wallpaper, description, and a More
     * entry whose options are fixed when the bar is built.
     */
    private MenuBar.Menu[] mAlbumBottomMenu;

    /**
     * Popup options are kept in fields so that the More builders can reassemble them on each tap
     * without creating them again.
     */
    private PopupMenu.Option mFeelLuckyOption;

    private PopupMenu.Option mSlideshowOption;

    private PopupMenu.Option mSearchOption;

    private PopupMenu.Option mShowSavedWallpapersOption;

    private PopupMenu.Option mFullscreenSlideshowOption;

    private PopupMenu.Option mFullscreenSaveWallpaperOption;

    private PopupMenu.Option mFullscreenSaveAlbumOption;

    private PopupMenu.Option mFullscreenReportOption;

    private PopupMenu.Option mShowDescriptionOption;

    private PopupMenu.Option mShowRelatedWallpaperOption;

    private PopupMenu.Option mShareWallpaperOption;

    /**
     * Action string used to build coinsIntent below.
     */
    public static final String ACTION_TAP_JOY_COINS = "com.tap.joy.coins";

    public PattayaMenuBuilder(HudLayer hudLayer) {
        super(hudLayer);
    }

    @Override
    public void onEnterSelectionMode() {
        // The order of the checks sets the priority. No-delete mode wins over the album grid case,
        // and any other state falls back to the normal bar.
        GridLayer gridLayer = mHudLayer.getGridLayer();

        MenuBar bottomMenuBar = mHudLayer.getSelectionMenuBottom();

        if (gridLayer.noDeleteMode()) {
            bottomMenuBar.setMenus(mSingleViewIntentBottomMenu);
        } else if (gridLayer.isSpecialAlbums() && GridLayer.STATE_GRID_VIEW == gridLayer.getState()) {
            bottomMenuBar.setMenus(mAlbumBottomMenu);
        } else {
            bottomMenuBar.setMenus(mNormalBottomMenu);
        }
    }

    @Override
    public void onBuildMenus() {
        // Every menu, option and array is created anew on each call and replaces the previous
        // field values, so any array captured earlier by a MenuBar no longer matches these fields
        // by reference.
        final HudLayer hudLayer = mHudLayer;
        Context context = hudLayer.getContext();
        Resources resources = context.getResources();
        final GridLayer gridLayer = hudLayer.getGridLayer();
        MenuBar.Menu sort = new MenuBar.Menu.Builder(resources.getString(R.string.ic_menu_sort))
                .icon(R.drawable.icon_sort)
                .onSelect(mSortAction).build();

        MenuBar.Menu categories = new MenuBar.Menu.Builder(resources
                .getString(R.string.ic_menu_categories)).icon(R.drawable.icon_categories)
                .onSelect(mShowCategoriesAction).build();

        mFeelLuckyOption = new PopupMenu.Option(resources.getString(R.string.ic_menu_feel_lucky),
                resources.getDrawable(R.drawable.icon_feel_lucky), mFeelLuckyAction);

        // The slideshow from the grid first sends a tap at index 0 with false, then runs the HUD
        // slideshow action.
        mSlideshowOption = new PopupMenu.Option(resources.getString(R.string.slideshow),
                resources.getDrawable(R.drawable.icon_slideshow), new Runnable() {
                    @Override
                    public void run() {
                        gridLayer.tapGesture(0, false);
                        hudLayer.getSlideshowAction().run();
                    }
                });

        mSearchOption = new PopupMenu.Option(resources.getString(R.string.ic_menu_search),
                resources.getDrawable(R.drawable.icon_search), mSearchAction);

        mShowSavedWallpapersOption = new PopupMenu.Option(resources
                .getString(R.string.ic_menu_saved_wallpapers), resources
                .getDrawable(R.drawable.icon_saved_wallpapers), mShowSavedWallpapersAction);

        // No options are attached here. The Runnable fills them in at tap time through
        // buildGridViewMoreOptions, so the list reflects the grid's mode at that moment.
        MenuBar.Menu more = new MenuBar.Menu.Builder(resources.getString(R.string.more)).icon(
                R.drawable.icon_more).onSelect(new Runnable() {
            @Override
            public void run() {
                buildGridViewMoreOptions();
            }
        }).build();

        // Search mode drops the categories entry. Both arrays keep more as their last entry, which
        // buildGridViewMoreOptions needs.
        if (gridLayer.isSearchMode()) {
            mNormalBottomMenu = new MenuBar.Menu[] {
                    sort, more
            };

            mSingleViewIntentBottomMenu = new MenuBar.Menu[] {
                    sort, more
            };
        } else {
            mNormalBottomMenu = new MenuBar.Menu[] {
                    sort, categories, more
            };

            mSingleViewIntentBottomMenu = new MenuBar.Menu[] {
                    sort, categories, more
            };
        }

        // The normal bar is shown first. onEnterSelectionMode and onComputeBottomMenu may replace
        // it later.
        hudLayer.getSelectionMenuBottom().setMenus(mNormalBottomMenu);

        MenuBar selectionMenuTop = hudLayer.getSelectionMenuTop();
        // Three entries: select all, an entry with an empty label and no action between them, and
        // deselect, which either clears the selection or cancels select mode.
        selectionMenuTop.setMenus(new MenuBar.Menu[] {
                new MenuBar.Menu.Builder(resources.getString(R.string.select_all)).onSelect(
                        new Runnable() {
                            @Override
                            public void run() {
                                gridLayer.selectAll();
                            }
                        }).build(),
                new MenuBar.Menu.Builder("").build(),
                new MenuBar.Menu.Builder(resources.getString(R.string.deselect_all)).onSelect(
                        new Runnable() {
                            @Override
                            public void run() {
                            	gridLayer.deselectOrCancelSelectMode();
                            }
                        }).build()
        });

        MenuBar.Menu setAsWallpaper = new MenuBar.Menu.Builder(
                resources.getString(R.string.set_as_wallpaper)).icon(R.drawable.ic_menu_set_as)
                .onSelect(hudLayer.getSetAsWallpaperAction()).build();

        // The fullscreen slideshow option runs the HUD slideshow action directly, without the tap
        // at index 0 that the grid option sends first.
        mFullscreenSlideshowOption = new PopupMenu.Option(resources.getString(R.string.slideshow),
                resources.getDrawable(R.drawable.icon_slideshow), hudLayer.getSlideshowAction());

        mFullscreenSaveWallpaperOption = new PopupMenu.Option(resources.getString(R.string.save),
                resources.getDrawable(R.drawable.icon_saved_wallpapers), mSaveWallpaperAction);

        mFullscreenSaveAlbumOption = new PopupMenu.Option(resources
                .getString(R.string.save_album), resources
                .getDrawable(R.drawable.icon_saved_wallpapers), mSaveAlbumAction);

        mFullscreenReportOption = new PopupMenu.Option(resources.getString(R.string.ic_menu_report),
                resources.getDrawable(R.drawable.icon_report), mReportAction);

        mShowDescriptionOption = new PopupMenu.Option(resources.getString(R.string.descriptions),
                resources.getDrawable(R.drawable.description), mShowDescriptionAction);

        mShowRelatedWallpaperOption = new PopupMenu.Option(resources.getString(R.string.related_wallpaper),
                resources.getDrawable(R.drawable.related_wallpapers), mShowRelatedWallpaperAction);

        // This option object is shared by the fullscreen fields and by amoreOptions below.
        mShareWallpaperOption = new PopupMenu.Option(resources.getString(R.string.share),
                resources.getDrawable(R.drawable.icon_share), hudLayer.getShareWallpaperAction());

        MenuBar.Menu description = new MenuBar.Menu.Builder(resources.getString(R.string.descriptions))
		        .icon(R.drawable.description)
		        .onSelect(mShowDescriptionAction).build();

        final MenuBar.Menu share = new MenuBar.Menu.Builder(resources.getString(R.string.share))
		        .icon(R.drawable.icon_share)
		        .onSelect(hudLayer.getShareWallpaperAction()).build();

        MenuBar.Menu fmore = new MenuBar.Menu.Builder(resources.getString(R.string.more)).icon(
                R.drawable.icon_more).onSelect(new Runnable() {
            @Override
            public void run() {
                buildFullscreenMoreOptions();
            }
        }).build();

        // The order matters. fmore must stay last because buildFullscreenMoreOptions writes its
        // options into the final entry.
        hudLayer.getFullscreenMenu().setMenus(new MenuBar.Menu[] {
                setAsWallpaper, share, fmore
        });

        // Unlike the other More entries, the album More gets a fixed set of options now. Its Save
        // entry runs mSaveAlbumAction, not the wallpaper save.
        PopupMenu.Option[] amoreOptions = new PopupMenu.Option[] {
                new PopupMenu.Option(resources.getString(R.string.slideshow), resources
                        .getDrawable(R.drawable.icon_slideshow),
                        hudLayer.getSlideshowAction()),
                new PopupMenu.Option(resources.getString(R.string.save), resources
                        .getDrawable(R.drawable.icon_saved_wallpapers), mSaveAlbumAction),
                mShareWallpaperOption,
        };

        MenuBar.Menu amore = new MenuBar.Menu.Builder(resources.getString(R.string.more)).icon(
                R.drawable.icon_more).options(amoreOptions).build();

        mAlbumBottomMenu = new MenuBar.Menu[] {
                setAsWallpaper, description, amore
        };
    }

    @Override
    public void onComputeBottomMenu() {
        GridLayer gridLayer = mHudLayer.getGridLayer();
        // The selected buckets are read before anything else. An empty list skips the loop below
        // and leaves the bar unchanged.
        ArrayList<MediaBucket> selectedBuckets = gridLayer.getSelectedBuckets();

        MenuBar bottomMenuBar = mHudLayer.getSelectionMenuBottom();
        MenuBar.Menu[] menus = bottomMenuBar.getMenus();

        // The comparison is by reference. A bar showing mNormalBottomMenu falls through to the
        // scan, while the other two stored arrays return at once.
        if (menus == mSingleViewIntentBottomMenu || menus == mAlbumBottomMenu) {
            // The single-view and album menus are left as they are.
            return;
        }

        // Switch to the single-view menu once any selected bucket has a
        // Picasa album id.
        for (int i = 0, n = selectedBuckets.size(); i < n; ++i) {
            MediaBucket bucket = selectedBuckets.get(i);
            MediaSet mediaSet = bucket.mediaSet;

            // An album id of -1 counts as none. Example: selecting two buckets whose ids are -1
            // and 7 switches the bar on the second bucket and stops the scan.
            if (mediaSet.mPicasaAlbumId != -1L) {
                bottomMenuBar.setMenus(mSingleViewIntentBottomMenu);
                return;
            }
        }
    }

    @Override
    public void onUpdateViews() {
        final HudLayer hudLayer = mHudLayer;
        GridLayer gridLayer = hudLayer.getGridLayer();
        // The visibility of each bar below follows from the grid state and from whether the HUD is
        // in MODE_SELECT.
        int state = gridLayer.getState();
        boolean inSelectionMode = hudLayer.getMode() == HudLayer.MODE_SELECT;
        boolean inFullscreenMode = state == GridLayer.STATE_FULL_SCREEN;

        hudLayer.getSelectionMenuTop().setHidden(true);
        // The selection bottom bar shows only while selecting outside fullscreen. The top
        // selection bar is always hidden here.
        hudLayer.getSelectionMenuBottom().setHidden(inFullscreenMode || !inSelectionMode);

        MenuBar fullscreenMenu = hudLayer.getFullscreenMenu();
        // The fullscreen bar shows only in fullscreen and not while selecting, so at most one of
        // the two bottom bars is visible.
        fullscreenMenu.setHidden(!inFullscreenMode || inSelectionMode);

        // The zoom buttons follow the fullscreen bar, so they are read after its hidden flag has
        // just been set.
        hudLayer.getZoomInButton().setHidden(fullscreenMenu.isHidden());
        hudLayer.getZoomOutButton().setHidden(fullscreenMenu.isHidden());

        hudLayer.getTimeBar().setHidden(true);
        hudLayer.getPathBar().setHidden(false);

        ImageButton topRightButton = hudLayer.getTopRightButton();
        // The size is given in density-independent units and scaled by Gallery.PIXEL_DENSITY, then
        // truncated. At density 1.5 this gives 150 by 141 pixels.
        int buttonWidth = (int) (100 * Gallery.PIXEL_DENSITY);
        int buttonHeight = (int) (94 * Gallery.PIXEL_DENSITY);

        // Hidden in fullscreen, and in special albums unless the state is STATE_MEDIA_SETS. In
        // wallpaper grids it shows outside fullscreen.
        topRightButton.setHidden(
                (gridLayer.isSpecialAlbums() && state != GridLayer.STATE_MEDIA_SETS) || inFullscreenMode);
        topRightButton.setSize(buttonWidth, buttonHeight);
        topRightButton.setImages(gridLayer.isSpecialAlbums() ? STACK_MODE_ICON : GRID_MODE_ICON,
                gridLayer.isSpecialAlbums() ? STACK_MODE_PRESSED_ICON : GRID_MODE_PRESSED_ICON);
        // The button toggles scope. From albums it switches to wallpapers, and from anything else
        // it switches to albums.
        topRightButton.setAction(gridLayer.isSpecialAlbums() ? mAlbumToWallpaperAction
                : mWallpaperToAlbumAction);
    }

    @Override
    public void onGridLayerStateChanged() {
        // The bar choice in onEnterSelectionMode depends on the grid state, so each state change
        // repeats that choice.
        onEnterSelectionMode();
    }

    /**
     * Runs at each tap on the grid More entry and replaces its options, so a change of wallpaper
     * or search mode between taps shows in the next popup.
     */
    private void buildGridViewMoreOptions() {
        HudLayer hudLayer = mHudLayer;
        GridLayer gridLayer = hudLayer.getGridLayer();

        boolean isSearchMode = gridLayer.isSearchMode();
        PopupMenu.Option[] moreOptions;

        // Special wallpapers add slideshow, and search mode removes Feel lucky. The lists run from
        // two options (search mode, not wallpapers) to four (wallpapers, no search).
        if (gridLayer.isSpecialWallpapers()) {
            if (isSearchMode) {
                moreOptions = new PopupMenu.Option[] {
                        mSlideshowOption, mSearchOption, mShowSavedWallpapersOption
                };
            } else {
                moreOptions = new PopupMenu.Option[] {
                        mFeelLuckyOption, mSlideshowOption, mSearchOption, mShowSavedWallpapersOption
                };
            }
        } else {
            if (isSearchMode) {
                moreOptions = new PopupMenu.Option[] {
                        mSearchOption, mShowSavedWallpapersOption
                };
            } else {
                moreOptions = new PopupMenu.Option[] {
                        mFeelLuckyOption, mSearchOption, mShowSavedWallpapersOption
                };
            }
        }

        MenuBar bottomMenu = hudLayer.getSelectionMenuBottom();
        // Writes to the last entry of whichever array the bottom bar holds. In the normal and
        // single-view arrays that entry is more.
        int index = bottomMenu.getMenus().length - 1;
        bottomMenu.getMenus()[index].options = moreOptions;
    }

    private void buildFullscreenMoreOptions() {
        HudLayer hudLayer = mHudLayer;
        GridLayer gridLayer = hudLayer.getGridLayer();

        // A new array is built for each tap, so the choice follows the grid type at the moment of
        // the tap.
        PopupMenu.Option[] moreOptions;

        // Special wallpapers get Description and Related in place of Save album.
        if (gridLayer.isSpecialWallpapers()) {
            moreOptions = new PopupMenu.Option[] {
                    mFullscreenSaveWallpaperOption, mFullscreenSlideshowOption,
                    mFullscreenReportOption, mShowDescriptionOption, mShowRelatedWallpaperOption
            };
        } else {
            moreOptions = new PopupMenu.Option[] {
                    mFullscreenSaveWallpaperOption, mFullscreenSaveAlbumOption,
                    mFullscreenSlideshowOption, mFullscreenReportOption
            };
        }

        MenuBar fullscreenMenu = hudLayer.getFullscreenMenu();
        // The fullscreen bar is built as {setAsWallpaper, share, fmore}, so the last entry is
        // fmore. Adding a menu after it would put these options on the wrong entry.
        int index = fullscreenMenu.getMenus().length - 1;
        fullscreenMenu.getMenus()[index].options = moreOptions;
    }
    
    /**
     * Switches the gallery scope to wallpapers. The context is cast to Gallery, so the null check
     * after the cast only guards against a null context.
     */
    private final Runnable mAlbumToWallpaperAction = new Runnable() {
        @Override
        public void run() {
            if(mHudLayer != null) {
                final Gallery gallery = (Gallery) mHudLayer.getContext();
                if(gallery != null){
                	PattayaApplication.getTracker().trackEvent(
                			PattayaApplication.determineGACategory(mHudLayer.getGridLayer()), "Switch", "Wallpapers", 0);
                    gallery.changeScope("wallpaper");
                }
            }
        }
    };

    private final Runnable mShowDescriptionAction = new Runnable() {
        @Override
        public void run() {
            // gridLayer is checked for null below, but gallery is used without a check once an
            // item has been found.
            final GridLayer gridLayer = mHudLayer.getGridLayer();
            final Gallery gallery = (Gallery) mHudLayer.getContext();

            if (gridLayer != null) {
                // Makes the current item part of the selection, so getFirstItemSelection returns
                // it in fullscreen as well.
                gridLayer.pickCurrenctSelection();
                ArrayList<MediaBucket> selectedBuckets = gridLayer.getSelectedBuckets();
                MediaItem item = MediaBucketList.getFirstItemSelection(selectedBuckets);

                if (item != null) {
                	PattayaApplication.getTracker().trackEvent(
                			PattayaApplication.determineGACategory(mHudLayer.getGridLayer()), "Switch", "Descriptions", 0);
                    MediaSet mediaSet = item.mParentMediaSet;
                    // The parent set's data source is cast to PattayaDataSource, so this action
                    // expects items from that source.
                    PattayaDataSource dataSource = (PattayaDataSource) mediaSet.mDataSource;
                    // Example: category nature formats to c_nature_recent. That string goes
                    // through Des.decrypt, and its result becomes the last path segment.
                    String category = String.format("c_%s_%s", dataSource.getCategory(), "recent");
                    String enCategory = null;
                    try {
                        // If decrypt throws, the stack trace is printed and enCategory stays null,
                        // so string concatenation writes the text null into the path.
                        enCategory = Des.decrypt(category);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // Spaces in the caption become underscores and the whole URL is lowercased. A
                    // caption Blue Sky with id 42 gives the segments blue_sky and 42.
                    Uri desUri = Uri.parse(("http://m.wallpaper-portal.example/wallpaper/" + item.mCaption.replaceAll(" ", "_") + "/" + item.mId + "/" + enCategory).toLowerCase());
                    gallery.showDescription(desUri);
                }
            }
        }
    };
    
    private final Runnable mShowRelatedWallpaperAction = new Runnable() {
        @Override
        public void run() {
            final GridLayer gridLayer = mHudLayer.getGridLayer();

            if (gridLayer != null) {
                gridLayer.pickCurrenctSelection();
                ArrayList<MediaBucket> selectedBuckets = gridLayer.getSelectedBuckets();
                MediaItem item = MediaBucketList.getFirstItemSelection(selectedBuckets);

                if (item != null) {
                	PattayaApplication.getTracker().trackEvent(
                			PattayaApplication.determineGACategory(mHudLayer.getGridLayer()), "Switch", "Descriptions", 0);
                    // The return value of this call is not kept. The search URL below is built
                    // from the caption alone.
                    getCategoryFromWebUrl(item.mWeblink);
                    final String baseUrl = "http://services.wallpaper-portal.example/view/mobilesite/Android/wallpapers";
                    // Uri.encode escapes the caption for the query, so Blue Sky becomes
                    // Blue%20Sky. Fixed values ask for recent order and page 1.
                    Uri desUri = Uri.parse(baseUrl + "?type=search&q=" + Uri.encode(item.mCaption) + "&o=recent&p=1");
                    Log.e("Menu", "item.mCaption is :" + item.mCaption);
                    // Opens the search page through a plain ACTION_VIEW intent started from the
                    // HUD layer's context.
                    Intent intent = new Intent(Intent.ACTION_VIEW, desUri);
                    mHudLayer.getContext().startActivity(intent);
                }
            }
        }
    };

    /**
     * Returns the second path segment after photos in a photostream link, or null for an empty or
     * null link or for a link that does not match.
     */
    private final String getIdFromwebURL(String weblink) {
        Pattern P = null;
        String weblinkKey = null;
        if (!TextUtils.isEmpty(weblink)) {
        	P = Pattern.compile("http://www.flickr.com/photos/([^//]+)/([^//]+)/in/photostream/");
            Matcher m = P.matcher(weblink);
            // The loop keeps overwriting the result, so with several matches in one string the
            // last one wins.
            while (m.find()) {
                weblinkKey = m.group(2);
            }
        }
        return weblinkKey;
    }

    /**
     * Same pattern as getIdFromwebURL, but returns group 1. For photos/abc/123/in/photostream/
     * that is abc, while the other method returns 123.
     */
    private final String getCategoryFromWebUrl(String weblink) {
        Pattern P = null;
        String weblinkKey = null;
        if (!TextUtils.isEmpty(weblink)) {
            P = Pattern.compile("http://www.flickr.com/photos/([^//]+)/([^//]+)/in/photostream/");
            Matcher m = P.matcher(weblink);
            while (m.find()) {
                weblinkKey = m.group(1);
            }
        }
        return weblinkKey;
    }

    /**
     * Mirrors mAlbumToWallpaperAction, with the Album label and the album scope.
     */
    private final Runnable mWallpaperToAlbumAction = new Runnable() {
        @Override
        public void run() {
            if(mHudLayer != null) {
                final Gallery gallery = (Gallery) mHudLayer.getContext();
                if(gallery != null){
                	PattayaApplication.getTracker().trackEvent(
                			PattayaApplication.determineGACategory(mHudLayer.getGridLayer()), "Switch", "Album", 0);
                    gallery.changeScope("album");
                }
            }
        }
    };

    /**
     * Built once per builder instance, from ACTION_TAP_JOY_COINS with no extras.
     */
    Intent coinsIntent = new Intent(ACTION_TAP_JOY_COINS);
    
    private final Runnable mSaveWallpaperAction = new Runnable() {
        @Override
        public void run() {
            if(mHudLayer != null) {
                final Gallery gallery = (Gallery) mHudLayer.getContext();
                if(gallery != null) {
                    // The save needs the gallery and the grid layer. Each missing piece ends the
                    // action silently, without a toast.
                    GridLayer gridLayer = mHudLayer.getGridLayer();
                    if(gridLayer != null) {
                        gridLayer.pickCurrenctSelection();
                        ArrayList<MediaBucket> selectedBuckets = gridLayer.getSelectedBuckets();
                       

                        // Runs only for special wallpapers or in fullscreen. In other grids the
                        // tap does nothing.
                        if (gridLayer.isSpecialWallpapers() ||
                                gridLayer.getState() == GridLayer.STATE_FULL_SCREEN) {
                            MediaItem item = MediaBucketList.getFirstItemSelection(selectedBuckets);

                            if (item != null) {
                                // The selection is cleared before the album id check, so it is
                                // gone even when the item is then skipped.
                                gridLayer.deselectAll();

                                // Items whose parent set has album id -1 are not saved, and no
                                // toast is shown for them.
                                if (item.mParentMediaSet.mPicasaAlbumId != -1L) {
                                    gallery.showToast(R.string.saving_wallpaper);

                                    Intent intent = new Intent(gallery, Gallery.class);
                                    intent.setAction("com.velrelor.wallpapers.VIEW_SAVED_WALLPAPERS");
                                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    // Request code 0 and the same flags on the same component and action
                                    // give every save the same PendingIntent, so each call here
                                    // and in the album saves gets an equal token. The service
                                    // receives it to open the saved-wallpapers view later, outside
                                    // the current task.
                                    PendingIntent pi = PendingIntent.getActivity(gallery, 0, intent, PendingIntent.FLAG_IMMUTABLE);
                                    
                                    // The id is narrowed from long to int for the tracker, the
                                    // analytics event and the service. All three get the same
                                    // value.
                                    FlikierTracker.downloadWallpaper((int) item.mId);
                                    PattayaApplication.getTracker().trackEvent(PattayaApplication.determineGACategory(gridLayer), "Save", "Wallpaper", 0);
                                    SaveWallpaperService.saveWallpaper(gallery, (int) item.mId,
                                            item.mCaption, item.mContentUri, pi);
                                }
                            }
                        }
                    }
                }
            }
        }
    };
    
    /**
     * Package-visible and not tied to any menu built here. It joins the wallpaper save and the
     * album save, with the wallpaper branch taking priority.
     */
    final Runnable mSaveAction = new Runnable() {
        @Override
        public void run() {
            if(mHudLayer != null) {
                final Gallery gallery = (Gallery) mHudLayer.getContext();
                if(gallery != null) {
                    GridLayer gridLayer = mHudLayer.getGridLayer();
                    if(gridLayer != null) {
                        gridLayer.pickCurrenctSelection();
                        ArrayList<MediaBucket> selectedBuckets = gridLayer.getSelectedBuckets();

                        // When both tests fail, the album branch below is tried. Special albums
                        // therefore save their whole set only outside fullscreen.
                        if (gridLayer.isSpecialWallpapers() ||
                                gridLayer.getState() == GridLayer.STATE_FULL_SCREEN) {
                            MediaItem item = MediaBucketList.getFirstItemSelection(selectedBuckets);

                            if (item != null) {
                                gridLayer.deselectAll();

                                if (item.mParentMediaSet.mPicasaAlbumId != -1L) {
                                    gallery.showToast(R.string.saving_wallpaper);

                                    Intent intent = new Intent(gallery, Gallery.class);
                                    intent.setAction("com.velrelor.wallpapers.VIEW_SAVED_WALLPAPERS");
                                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    // Same request code, flags and action as the other saves, so
                                    // it yields the same PendingIntent token.
                                    PendingIntent pi = PendingIntent.getActivity(gallery, 0, intent, PendingIntent.FLAG_IMMUTABLE);
                                    
                                    FlikierTracker.downloadWallpaper((int) item.mId);
                                    PattayaApplication.getTracker().trackEvent(PattayaApplication.determineGACategory(gridLayer), "Save", "Wallpaper", 0);
                                    SaveWallpaperService.saveWallpaper(gallery, (int) item.mId,
                                            item.mCaption, item.mContentUri, pi);
                                }
                            }
                        } else if (gridLayer.isSpecialAlbums()) {
                            MediaItem item = MediaBucketList.getFirstItemSelection(selectedBuckets);

                            if (item != null) {
                                MediaSet mediaSet = item.mParentMediaSet;

                                // A null parent set ends the action before deselectAll, so in that
                                // case the selection is kept.
                                if (mediaSet != null) {
                                    gridLayer.deselectAll();

                                    if (mediaSet.mPicasaAlbumId != -1L) {
                                        gallery.showToast(R.string.saving_album);

                                        Intent intent = new Intent(gallery, Gallery.class);
                                        intent.setAction("com.velrelor.wallpapers.VIEW_SAVED_WALLPAPERS");
                                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                        PendingIntent pi = PendingIntent.getActivity(gallery, 0, intent, PendingIntent.FLAG_IMMUTABLE);
                                        
                                        // The album save passes the set's id and name, not the
                                        // item's, so a single selected item saves its whole parent
                                        // set.
                                        FlikierTracker.downloadAlbum((int) mediaSet.mId);
                                        PattayaApplication.getTracker().trackEvent(PattayaApplication.determineGACategory(gridLayer), "Save", "Album", 0);
                                        SaveAlbumService.saveAlbum(gallery, (int) mediaSet.mId,
                                                mediaSet.mName, pi);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    };
    
    /**
     * Used by the fullscreen Save album option and by the Save entry in the album More menu. It
     * acts only while special albums are shown.
     */
    private final Runnable mSaveAlbumAction = new Runnable() {
        @Override
        public void run() {
            if(mHudLayer != null) {
                final Gallery gallery = (Gallery) mHudLayer.getContext();
                if(gallery != null) {
                    GridLayer gridLayer = mHudLayer.getGridLayer();
                    if(gridLayer != null) {
                        gridLayer.pickCurrenctSelection();
                        ArrayList<MediaBucket> selectedBuckets = gridLayer.getSelectedBuckets();


                        // Without the special-albums flag, the tap does nothing and the selection
                        // is kept.
                        if (gridLayer.isSpecialAlbums()) {
                            MediaItem item = MediaBucketList.getFirstItemSelection(selectedBuckets);

                            if (item != null) {
                                MediaSet mediaSet = item.mParentMediaSet;

                                if (mediaSet != null) {
                                    gridLayer.deselectAll();

                                    if (mediaSet.mPicasaAlbumId != -1L) {
                                        gallery.showToast(R.string.saving_album);

                                        Intent intent = new Intent(gallery, Gallery.class);
                                        intent.setAction("com.velrelor.wallpapers.VIEW_SAVED_WALLPAPERS");
                                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                        PendingIntent pi = PendingIntent.getActivity(gallery, 0, intent, PendingIntent.FLAG_IMMUTABLE);
                                        
                                        FlikierTracker.downloadAlbum((int) mediaSet.mId);
                                        PattayaApplication.getTracker().trackEvent(PattayaApplication.determineGACategory(gridLayer), "Save", "Album", 0);
                                        SaveAlbumService.saveAlbum(gallery, (int) mediaSet.mId,
                                                mediaSet.mName, pi);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    };

    /**
     * The selection is cleared before the gallery switches to the feel-lucky option set, so no
     * earlier selection carries over.
     */
    private final Runnable mFeelLuckyAction = new Runnable() {
        @Override
        public void run() {
            if(mHudLayer != null) {
                final Gallery gallery = (Gallery) mHudLayer.getContext();                
                if(gallery != null) {
                    GridLayer gridLayer = mHudLayer.getGridLayer();
                    if(gridLayer != null) {
                        gridLayer.deselectAll();
                        PattayaApplication.getTracker().trackEvent(PattayaApplication.determineGACategory(gridLayer), "Feeling Lucky", null, 0);
                        gallery.changeOptions("feelLucky");
                    }
                }
            }
        }
    };

    /**
     * The gridLayer check gates the action, though only the tracker call reads the layer.
     */
    private final Runnable mShowCategoriesAction = new Runnable() {
        @Override
        public void run() {
            if(mHudLayer != null) {
                final Gallery gallery = (Gallery) mHudLayer.getContext();
                if(gallery != null) {
                    GridLayer gridLayer = mHudLayer.getGridLayer();
                    if(gridLayer != null) {
                    	PattayaApplication.getTracker().trackEvent(PattayaApplication.determineGACategory(gridLayer), "Categories", null, 0);
                        gallery.showCategory();
                    }
                }
            }
        }
    };

    /**
     * Unlike the other actions, there is no gridLayer null check. The layer goes straight to
     * determineGACategory.
     */
    private final Runnable mSortAction = new Runnable() {
        @Override
        public void run() {
            if(mHudLayer != null) {
                final Gallery gallery = (Gallery) mHudLayer.getContext();
                if(gallery != null) {                	
                	PattayaApplication.getTracker().trackEvent(PattayaApplication.determineGACategory(mHudLayer.getGridLayer()), "Sort", null, 0);
                    gallery.showSortDialog();
                }
            }
        }
    };

    /**
     * Reports the current or first selected item. Items whose parent album id is -1 are only
     * deselected.
     */
    private final Runnable mReportAction = new Runnable() {
        @Override
        public void run() {
            if(mHudLayer != null) {
                final Gallery gallery = (Gallery) mHudLayer.getContext();
                if(gallery != null) {
                    GridLayer gridLayer = mHudLayer.getGridLayer();
                    if(gridLayer != null) {
                        gridLayer.pickCurrenctSelection();
                        ArrayList<MediaBucket> selectedBuckets = gridLayer.getSelectedBuckets();
                        MediaItem item = MediaBucketList.getFirstItemSelection(selectedBuckets);

                        if (item != null) {
                            gridLayer.deselectAll();

                            if (item.mParentMediaSet.mPicasaAlbumId != -1L) {
                                // The full item is stored in Shared before the dialog opens,
                                // because the dialog call passes only the int id.
                                Shared.setSelectedMediaItem(item);
                                PattayaApplication.getTracker().trackEvent(
                                		PattayaApplication.determineGACategory(gridLayer), "Report", null, 0);
                                gallery.showReportDialog((int) item.mId);
                            }
                        }
                    }
                }
            }
        }
    };

    private final Runnable mSearchAction = new Runnable() {
        @Override
        public void run() {
            if(mHudLayer != null) {
                final Gallery gallery = (Gallery) mHudLayer.getContext();
                if(gallery != null) {
                    GridLayer gridLayer = mHudLayer.getGridLayer();
                    if(gridLayer != null) {
                        // The selection is cleared before SearchActivity opens, so returning to
                        // the grid starts without a selection.
                        gridLayer.deselectAll();
                        PattayaApplication.getTracker().trackEvent(
                        		PattayaApplication.determineGACategory(gridLayer), "Search", null, 0);
                        SearchActivity.show(gallery);
                    }
                }
            }
        }
    };

    private final Runnable mShowSavedWallpapersAction = new Runnable() {
        @Override
        public void run() {
            if(mHudLayer != null) {
                final Gallery gallery = (Gallery) mHudLayer.getContext();
                if(gallery != null) {
                    GridLayer gridLayer = mHudLayer.getGridLayer();
                    if(gridLayer != null) {
                        // Here the event is logged before deselectAll. The result is the same as
                        // clearing first, since the category comes from the grid layer.
                        PattayaApplication.getTracker().trackEvent(
                        		PattayaApplication.determineGACategory(gridLayer), "Saved Wallpapers", null, 0);
                        gridLayer.deselectAll();
                        gallery.changeToSavedWallpapers();
                    }
                }
            }
        }
    };
}
