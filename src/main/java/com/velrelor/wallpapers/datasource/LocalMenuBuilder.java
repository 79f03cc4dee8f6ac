/*
 * onBuildMenus creates every menu once and installs them on the HUD's top, bottom and fullscreen
 * bars. It keeps the two bottom-bar arrays in fields so later callbacks can switch between them.
 * onEnterSelectionMode, onComputeBottomMenu and onGridLayerStateChanged pick the set-level or
 * item-level array from the grid state or the selection, and they replace the bar's menus only
 * when the array differs. onUpdateViews sets visibility from the HUD mode and the grid state.
 * Delete passes through a confirmation dialog to HudLayer.deleteSelection, while rotation sends
 * each selected bucket to its own set's data source.
 */
package com.velrelor.wallpapers.datasource;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;

import com.velrelor.wallpapers.gallery.Gallery;
import com.velrelor.wallpapers.hd.PattayaApplication;
import com.velrelor.wallpapers.hd.R;
import com.velrelor.wallpapers.layer.GridLayer;
import com.velrelor.wallpapers.layer.HudLayer;
import com.velrelor.wallpapers.layer.MenuBar;
import com.velrelor.wallpapers.layer.MenuBuilder;
import com.velrelor.wallpapers.layer.PopupMenu;
import com.velrelor.wallpapers.struct.MediaBucket;
import com.velrelor.wallpapers.struct.MediaFeed;
import com.velrelor.wallpapers.struct.MediaSet;

import java.util.ArrayList;

/**
 * The HUD menus of the saved wallpapers (SavedWallpaperDataSource): in fullscreen, Set as
 * wallpaper, Share and More (Slideshow, Rotate left, Rotate right, Delete); in selection mode,
 * the Select all / count / Deselect all bar on top and Share, Delete and More (Set as wallpaper,
 * Rotate left, Rotate right) at the bottom, or only Share and Delete while whole folders are
 * shown. Delete asks first and then runs through the grid (DataSource.performOperation 0);
 * rotate runs performOperation 1 with -90 or 90 degrees on the items' data source.
 */
public class LocalMenuBuilder extends MenuBuilder {

    /** With true, delete and rotate are left out of the menus. */
    private final boolean mReadOnly;

    /**
     * Bottom bar used while the grid shows sets, or when the selection holds a whole folder; null
     * until onBuildMenus runs.
     */
    private MenuBar.Menu[] mSetsBottomMenu;

    /**
     * Bottom bar for item selections: the same Share and Delete objects as mSetsBottomMenu, plus
     * the More menu.
     */
    private MenuBar.Menu[] mItemsBottomMenu;

    public LocalMenuBuilder(HudLayer hudLayer, boolean readOnly) {
        super(hudLayer);
        mReadOnly = readOnly;
    }

    @Override
    public void onBuildMenus() {
        final HudLayer hudLayer = mHudLayer;
        final Context context = hudLayer.getContext();
        final Resources resources = context.getResources();
        // Read once here, so the top-bar runnables keep acting on this grid object even if the HUD
        // later returns a different one.
        final GridLayer gridLayer = hudLayer.getGridLayer();

        // Selection mode: top bar.
        hudLayer.getSelectionMenuTop().setMenus(new MenuBar.Menu[] {
                new MenuBar.Menu.Builder(resources.getString(R.string.select_all)).onSelect(
                        new Runnable() {
                            @Override
                            public void run() {
                                gridLayer.selectAll();
                            }
                        }).build(),
                new MenuBar.Menu.Builder("").config(MenuBar.MENU_TITLE_STYLE_TEXT).build(),
                new MenuBar.Menu.Builder(resources.getString(R.string.deselect_all)).onSelect(
                        new Runnable() {
                            @Override
                            public void run() {
                                gridLayer.deselectOrCancelSelectMode();
                            }
                        }).build()
        });

        // Selection mode: bottom bar.
        final MenuBar.Menu share = hudLayer.getShareMenu();
        // Shared by both bottom arrays and always called with fullscreen false; the fullscreen
        // More menu builds its own delete option with true.
        final MenuBar.Menu delete = new MenuBar.Menu.Builder(resources.getString(R.string.delete))
                .icon(R.drawable.icon_delete).onSelect(new Runnable() {
                    @Override
                    public void run() {
                        confirmDelete(false);
                    }
                }).build();
        // In read-only mode More offers only Set as wallpaper; otherwise rotate left passes -90
        // degrees and rotate right 90, both in selection mode.
        final PopupMenu.Option[] selectionMoreOptions = mReadOnly ? new PopupMenu.Option[] {
                new PopupMenu.Option(resources.getString(R.string.set_as_wallpaper), resources
                        .getDrawable(R.drawable.ic_menu_set_as), hudLayer.getSetAsWallpaperAction())
        } : new PopupMenu.Option[] {
                new PopupMenu.Option(resources.getString(R.string.set_as_wallpaper), resources
                        .getDrawable(R.drawable.ic_menu_set_as), hudLayer.getSetAsWallpaperAction()),
                new PopupMenu.Option(resources.getString(R.string.rotate_left), resources
                        .getDrawable(R.drawable.ic_menu_rotate_left), rotateAction(-90f, false)),
                new PopupMenu.Option(resources.getString(R.string.rotate_right), resources
                        .getDrawable(R.drawable.ic_menu_rotate_right), rotateAction(90f, false))
        };
        // More opens a popup of options instead of running an action itself, so it has no
        // onSelect.
        final MenuBar.Menu selectionMore = new MenuBar.Menu.Builder(resources
                .getString(R.string.more)).icon(R.drawable.icon_more)
                .options(selectionMoreOptions).build();

        // Read-only mode leaves Delete out of both arrays, and the set-level array never includes
        // More.
        if (mReadOnly) {
            mSetsBottomMenu = new MenuBar.Menu[] {
                    share
            };
            mItemsBottomMenu = new MenuBar.Menu[] {
                    share, selectionMore
            };
        } else {
            mSetsBottomMenu = new MenuBar.Menu[] {
                    share, delete
            };
            mItemsBottomMenu = new MenuBar.Menu[] {
                    share, delete, selectionMore
            };
        }
        // The first choice comes from the grid state at build time; onEnterSelectionMode checks it
        // again later.
        hudLayer.getSelectionMenuBottom().setMenus(
                gridLayer.getState() == GridLayer.STATE_MEDIA_SETS ? mSetsBottomMenu : mItemsBottomMenu);

        // Fullscreen bar.
        final MenuBar.Menu setAsWallpaper = new MenuBar.Menu.Builder(resources
                .getString(R.string.set_as_wallpaper)).icon(R.drawable.ic_menu_set_as)
                .onSelect(hudLayer.getSetAsWallpaperAction()).build();
        final MenuBar.Menu fullscreenShare = new MenuBar.Menu.Builder(resources
                .getString(R.string.share)).icon(R.drawable.icon_share)
                .onSelect(hudLayer.getShareWallpaperAction()).build();
        final PopupMenu.Option slideshow = new PopupMenu.Option(resources
                .getString(R.string.slideshow), resources.getDrawable(R.drawable.icon_slideshow),
                hudLayer.getSlideshowAction());
        // In read-only mode the fullscreen More offers only Slideshow, with no rotate or delete.
        final PopupMenu.Option[] fullscreenMoreOptions = mReadOnly ? new PopupMenu.Option[] {
                slideshow
        } : new PopupMenu.Option[] {
                slideshow,
                new PopupMenu.Option(resources.getString(R.string.rotate_left), resources
                        .getDrawable(R.drawable.ic_menu_rotate_left), rotateAction(-90f, true)),
                new PopupMenu.Option(resources.getString(R.string.rotate_right), resources
                        .getDrawable(R.drawable.ic_menu_rotate_right), rotateAction(90f, true)),
                new PopupMenu.Option(resources.getString(R.string.delete), resources
                        .getDrawable(R.drawable.icon_delete), new Runnable() {
                            @Override
                            public void run() {
                                confirmDelete(true);
                            }
                        })
        };
        final MenuBar.Menu fullscreenMore = new MenuBar.Menu.Builder(resources
                .getString(R.string.more)).icon(R.drawable.icon_more)
                .options(fullscreenMoreOptions).build();
        // The fullscreen bar always holds three entries in this order, whatever the read-only
        // flag.
        hudLayer.getFullscreenMenu().setMenus(new MenuBar.Menu[] {
                setAsWallpaper, fullscreenShare, fullscreenMore
        });
    }

    @Override
    public void onEnterSelectionMode() {
        final GridLayer gridLayer = mHudLayer.getGridLayer();
        final MenuBar bottomMenuBar = mHudLayer.getSelectionMenuBottom();
        // The choice depends only on the grid state, not on what is selected; onComputeBottomMenu
        // adds the selection check.
        final MenuBar.Menu[] menus = gridLayer.getState() == GridLayer.STATE_MEDIA_SETS ? mSetsBottomMenu
                : mItemsBottomMenu;
        // The reference comparison avoids setting the bar again when the same array is already
        // installed, and the null check covers calls made before onBuildMenus.
        if (menus != null && bottomMenuBar.getMenus() != menus) {
            bottomMenuBar.setMenus(menus);
        }
    }

    @Override
    public void onComputeBottomMenu() {
        // Whole folders in the selection take only Share and Delete.
        final ArrayList<MediaBucket> buckets = mHudLayer.getGridLayer().getSelectedBuckets();
        boolean wholeSets = false;
        if (buckets != null) {
            for (int i = 0, n = buckets.size(); i < n; ++i) {
                // A bucket with a null item list stands for a whole folder, and one such bucket is
                // enough to switch to the set-level bar.
                if (buckets.get(i).mediaItems == null) {
                    wholeSets = true;
                    break;
                }
            }
        }
        final MenuBar bottomMenuBar = mHudLayer.getSelectionMenuBottom();
        if (wholeSets) {
            if (mSetsBottomMenu != null && bottomMenuBar.getMenus() != mSetsBottomMenu) {
                bottomMenuBar.setMenus(mSetsBottomMenu);
            }
        } else {
            // With no whole folder selected, the choice goes back to the grid state.
            onEnterSelectionMode();
        }
    }

    @Override
    public void onUpdateViews() {
        final HudLayer hudLayer = mHudLayer;
        final GridLayer gridLayer = hudLayer.getGridLayer();
        final boolean inSelectionMode = hudLayer.getMode() == HudLayer.MODE_SELECT;
        final boolean inFullscreenMode = gridLayer.getState() == GridLayer.STATE_FULL_SCREEN;

        // Selection bars and the fullscreen bar never show together: the selection bars need
        // select mode outside fullscreen, and the fullscreen bar needs fullscreen outside select
        // mode.
        hudLayer.getSelectionMenuTop().setHidden(!inSelectionMode || inFullscreenMode);
        hudLayer.getSelectionMenuBottom().setHidden(!inSelectionMode || inFullscreenMode);

        final MenuBar fullscreenMenu = hudLayer.getFullscreenMenu();
        fullscreenMenu.setHidden(!inFullscreenMode || inSelectionMode);
        // The zoom buttons copy the fullscreen bar's visibility, so they appear only with it.
        hudLayer.getZoomInButton().setHidden(fullscreenMenu.isHidden());
        hudLayer.getZoomOutButton().setHidden(fullscreenMenu.isHidden());

        // For this source the time bar is always hidden and the path bar always shown.
        hudLayer.getTimeBar().setHidden(true);
        hudLayer.getPathBar().setHidden(false);
        // Saved wallpapers have no second scope to switch to.
        hudLayer.getTopRightButton().setHidden(true);
    }

    @Override
    public void onGridLayerStateChanged() {
        // A switch between sets and items swaps the bottom bar to the matching array.
        onEnterSelectionMode();
    }

    /**
     * Asks before deleting the selection (in fullscreen, the wallpaper shown). Cancel clears the
     * selection.
     */
    private void confirmDelete(final boolean fullscreen) {
        final HudLayer hudLayer = mHudLayer;
        final GridLayer gridLayer = hudLayer.getGridLayer();
        // The cast fails if the HUD's context is not a Gallery; the null check after it only
        // covers a missing context.
        final Gallery gallery = (Gallery) hudLayer.getContext();
        if (gridLayer == null || gallery == null) {
            return;
        }
        if (fullscreen) {
            // In fullscreen the item shown becomes the selection first, so the dialog and the
            // delete act on it.
            gridLayer.pickCurrenctSelection();
        }
        final ArrayList<MediaBucket> buckets = gridLayer.getSelectedBuckets();
        // An empty selection shows no dialog at all.
        if (buckets == null || buckets.isEmpty()) {
            return;
        }
        new AlertDialog.Builder(gallery)
                .setIcon(R.drawable.icon_delete)
                .setTitle(R.string.delete)
                .setMessage(R.string.confirm_delete)
                .setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Records a Delete event, then deletes the whole current selection through
                        // the HUD; the dialog only collects consent.
                        PattayaApplication.getTracker().trackEvent(
                                PattayaApplication.determineGACategory(gridLayer), "Delete",
                                null, 0);
                        hudLayer.deleteSelection();
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Only the fullscreen path clears its picked item on cancel; in selection
                        // mode the user's selection stays as it was.
                        if (fullscreen) {
                            gridLayer.deselectAll();
                        }
                    }
                }).create().show();
    }

    /**
     * Rotates the selected wallpapers (in fullscreen, the one shown) by the angle through their
     * data source, then clears the selection.
     */
    private Runnable rotateAction(final float degrees, final boolean fullscreen) {
        // The angle and the mode are captured for each runnable, so up to four are built: -90 and
        // 90 degrees, each for selection mode and for fullscreen.
        return new Runnable() {
            @Override
            public void run() {
                final GridLayer gridLayer = mHudLayer.getGridLayer();
                if (gridLayer == null) {
                    return;
                }
                if (fullscreen) {
                    // As with delete, the item shown becomes the selection before rotating.
                    gridLayer.pickCurrenctSelection();
                }
                final ArrayList<MediaBucket> buckets = gridLayer.getSelectedBuckets();
                if (buckets == null || buckets.isEmpty()) {
                    return;
                }
                // Negative degrees are recorded as Rotate left and anything else as Rotate right.
                PattayaApplication.getTracker().trackEvent(
                        PattayaApplication.determineGACategory(gridLayer),
                        degrees < 0 ? "Rotate left" : "Rotate right", null, 0);
                // Each bucket goes to the data source of its own set.
                final ArrayList<MediaBucket> items = new ArrayList<MediaBucket>(buckets);
                // Iterating a copy keeps the loop independent of any later change to the grid's
                // selection list.
                for (int i = 0, n = items.size(); i < n; ++i) {
                    final MediaBucket bucket = items.get(i);
                    final MediaSet mediaSet = bucket.mediaSet;
                    // Buckets without a data source, and whole-folder buckets with no item list,
                    // are skipped and not rotated.
                    if (mediaSet == null || mediaSet.mDataSource == null
                            || bucket.mediaItems == null) {
                        continue;
                    }
                    // Each call carries a single bucket, because buckets in one selection can
                    // belong to sets with different data sources.
                    final ArrayList<MediaBucket> one = new ArrayList<MediaBucket>(1);
                    one.add(bucket);
                    mediaSet.mDataSource.performOperation(MediaFeed.OPERATION_ROTATE, one,
                            Float.valueOf(degrees));
                }
                // Selection mode ends with deselectOrCancelSelectMode, the same call as the top
                // bar's Deselect all.
                if (fullscreen) {
                    gridLayer.deselectAll();
                } else {
                    gridLayer.deselectOrCancelSelectMode();
                }
                // Runs even when every bucket was skipped, and it goes through getGridLayer again
                // rather than the local reference.
                mHudLayer.getGridLayer().markDirty(1);
            }
        };
    }
}
