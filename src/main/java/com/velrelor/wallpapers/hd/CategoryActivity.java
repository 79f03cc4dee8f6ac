/*
 * Shows the category list for one scope, "wallpaper" or "album", and hands the tapped category
 * back to the caller. prepareData registers mListener on the VelrelorService singleton, shows a
 * cached list when ParcelableCacheManager holds a non-empty one, and then requests fresh data. The
 * progress dialog appears only when nothing was cached. The listener callbacks replace the adapter
 * only when no cached list is on screen, and they store every non-null response under the same key
 * prepareData reads. The popular and A-Z buttons re-sort the list held by the current adapter in
 * place.
 */
package com.velrelor.wallpapers.hd;

import android.app.Dialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.velrelor.data.AbstractCategory;
import com.velrelor.data.AlbumCategory;
import com.velrelor.data.WallpaperCategory;
import com.velrelor.services.VelrelorService;
import com.velrelor.services.VelrelorServiceListener;
import com.velrelor.services.FlikierTracker;
import com.velrelor.services.SimpleVelrelorServiceListener;
import com.velrelor.util.Log;
import com.velrelor.wallpapers.cache.ParcelableCacheManager;
import com.velrelor.wallpapers.gallery.Gallery;
import com.google.utils.NetworkUtil;
import com.mopub.mobileads.MoPubView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Lists wallpaper or album categories for the scope passed in the "scope" extra. Cached data is
 * shown at once when present, and the list is refreshed from VelrelorService. A tapped category is
 * returned to the caller as the activity result.
 */
public class CategoryActivity extends ListActivity implements
        View.OnClickListener {
    /**
     * Id that onCreateDialog turns into the cancelable loading dialog.
     */
    private static final int DLG_LOADING = 1;

    /**
     * Current sort order for mSortor; "popular" is also the middle part of every cache key.
     */
    private static final String SORTOR_PUPULAR = "popular";
    private static final String SORTOR_ATOZ = "atoz";

    /**
     * Service callbacks. Each response is written to the cache under scope + "popular" + content
     * level, so a later launch can show it before the network answers.
     */
    private final VelrelorServiceListener mListener = new SimpleVelrelorServiceListener() {
        @Override
        public void onWallpaperCategoriesReceived(VelrelorService service,
                ArrayList<WallpaperCategory> wallpapers) {
            // Runs before the null check, so both a result and a failure close the loading dialog.
            hideProgressDialog();
 
            if (wallpapers != null) {
				// When a cached list is already on screen, that adapter stays; only the cache is
				// refreshed for the next launch.
				if(!loadWallpaperCacheData) {
					setListAdapter(new WallpaperCategoryAdapter(getApplicationContext(), wallpapers));
				}
				// Example key: "wallpaper" + "popular" + the content level. The response is always
				// sorted by popularity, and prepareData reads it back with "popular".
				String key = new StringBuilder(String.valueOf(mScope)).append(SORTOR_PUPULAR).append(VelrelorService.getContentLevel()).toString();
				ParcelableCacheManager.getInstance().put(key, wallpapers);
			} else {
				// A null response after cached data was shown leaves the older list visible;
				// without a cache, onFailed shows a toast and closes the screen.
				if(loadWallpaperCacheData) {
					//表示已经显示数据了
				} else {
					onFailed();
				}
			}
        }

        @Override
        public void onAlbumCategoriesReceived(VelrelorService service,
                ArrayList<AlbumCategory> categories) {
            hideProgressDialog();

            if (categories != null) {
				// Same rule as the wallpaper callback: a displayed cached list is kept and only
				// the cache is updated.
				if(!loadAlbumCacheData) {
					setListAdapter(new AlbumCategoryAdapter(getApplicationContext(), categories));
				}
				// Example key: "album" + "popular" + the content level, so album and wallpaper
				// entries never share a key.
				String key = new StringBuilder(String.valueOf(mScope)).append(SORTOR_PUPULAR).append(VelrelorService.getContentLevel()).toString();
				ParcelableCacheManager.getInstance().put(key, categories);
			} else {
				if(loadAlbumCacheData) {
					//表示已经显示数据了
				} else {
					onFailed();
				}
            }
        }

        @Override
        public void onCategoryIconDownloadCompleted(VelrelorService service,
                AbstractCategory category, boolean result) {
            // A new icon only shows once the list redraws and getView reads category.getIcon()
            // again; both adapters are ArrayAdapters, which extend BaseAdapter, so the cast holds.
            ListAdapter adapter = getListAdapter();

            if (adapter != null) {
                ((BaseAdapter) adapter).notifyDataSetChanged();
            }
        }
    };

    /**
     * Set once in prepareData and read by the callbacks and onClick to pick the data type and
     * cache key.
     */
    private String mScope;
    /**
     * Tracks the active sort so that a repeated tap on the same button does not sort again.
     */
    private String mSortor;
    /**
     * Holds the dialog from showProgressDialog so hideProgressDialog can dismiss it later.
     */
    private Dialog mDialog = null;
	
	/**
	 * True when prepareData put a cached wallpaper list on screen; the wallpaper callback then
	 * keeps that adapter.
	 */
	private boolean loadWallpaperCacheData = false;
	/**
	 * Same role as loadWallpaperCacheData, for the album scope.
	 */
	private boolean loadAlbumCacheData = false;
	
	
    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.category);
        
        // 如果还没设定density,让本类处理之
        if (0f == Gallery.PIXEL_DENSITY) {
            Gallery.PIXEL_DENSITY = Resources.getSystem().getDisplayMetrics().density;            
        }
        
        prepareData();
        
        boolean isEnableAds = true;
        if(isEnableAds) {
        	initMoPubAds();
        }
    }

    private static final String TAG2 = "Banner Ad";
    private MoPubView mAdView;
    /**
     * Binds the banner view from the layout to the ad unit id and starts loading it; each listener
     * only logs its event under TAG2.
     */
    private void initMoPubAds() {

    	String Bid = "YOUR_MOPUB_AD_UNIT_ID";
    	Log.d(TAG2, "Banner id:"+Bid);
    	mAdView = (MoPubView)findViewById(R.id.adview); 
    	mAdView.setAdUnitId(Bid); 

        
        mAdView.loadAd();
        
        mAdView.setOnAdWillLoadListener(new MoPubView.OnAdWillLoadListener() {
			@Override
			public void OnAdWillLoad(MoPubView m, String url) {
				Log.d(TAG2, "OnAdWillLoad");
			}
        });
        
        mAdView.setOnAdLoadedListener(new MoPubView.OnAdLoadedListener() {
			@Override
			public void OnAdLoaded(MoPubView mpv) {
				Log.d(TAG2, "OnAdLoaded");
			}
        	
        });
        
        mAdView.setOnAdClickedListener(new MoPubView.OnAdClickedListener() {
			@Override
			public void OnAdClicked(MoPubView m) {
				Log.d(TAG2, "OnAdClicked");
			}
        });
        
        mAdView.setOnAdClosedListener(new MoPubView.OnAdClosedListener() {
			@Override
			public void OnAdClosed(MoPubView m) {
				Log.d(TAG2, "OnAdClosed");
			}
        	
        });
        
        mAdView.setOnAdFailedListener(new MoPubView.OnAdFailedListener() {

			@Override
			public void OnAdFailed(MoPubView m) {
				Log.d(TAG2, "OnAdFailed");
			}
        	
        });
        
        mAdView.setOnAdPresentedOverlayListener(new MoPubView.OnAdPresentedOverlayListener() {

			@Override
			public void OnAdPresentedOverlay(MoPubView m) {
				Log.d(TAG2, "OnAdPresentedOverlay");
			}
        	
        });
        
        
    }
    
    @Override
    protected void onPause()
    {
       super.onPause();
    }
    
    @Override
    protected void onResume()
    {
       super.onResume();
    }
    
    /**
     * Indeterminate and cancelable; cancelling finishes the activity rather than leaving an empty
     * list behind the dialog.
     */
    private void showProgressDialog() {
        mDialog = ProgressDialog.show(this, "",
                getString(R.string.loading_categories), true, true,
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        finish();
                    }
                });
    }

    /**
     * Builds the same loading dialog when DLG_LOADING is requested through showDialog; any other
     * id goes to the framework.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        if (id == DLG_LOADING) {
            ProgressDialog pd = new ProgressDialog(this);
            
            dialog = pd;
            
            pd.setMessage(getString(R.string.loading_categories));
            pd.setIndeterminate(true);
            pd.setCancelable(true);
            pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    finish();
                }
            });
        } else {
            dialog = super.onCreateDialog(id);
        }

        return dialog;
    }

    /**
     * The service is a singleton. Removing the listener stops callbacks into this activity after
     * it is gone, and the loading dialog goes with it.
     */
    @Override
    protected void onDestroy() {
        VelrelorService.getInstance().removeAsyncListener(mListener);
        hideProgressDialog();
		// Ad teardown is wrapped so an exception there cannot skip super.onDestroy.
		try {
			if(mAdView != null) {
				mAdView.destroy();	
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		Log.d(TAG2, "destory MoPub Ads...");
		
		super.onDestroy();
    }

    /**
     * The isShowing check lets this run when no dialog was ever shown or one was already
     * dismissed.
     */
    private void hideProgressDialog() {
        if (mDialog != null && mDialog.isShowing()) {
            mDialog.dismiss();
        }
    }

    /**
     * The listener is removed before finish so a late service callback cannot touch the closing
     * activity.
     */
    protected void onFailed() {
        Toast.makeText(getApplicationContext(),
                R.string.category_load_failed, Toast.LENGTH_SHORT).show();

        (VelrelorService.getInstance()).removeAsyncListener(mListener);
        finish();
    }
    
    /**
     * Called only when a cached list is shown, to tell an offline user the data may be old.
     */
    private void checkNetWorkAndToast() {
    	if (!NetworkUtil.isNetworkAvailable(this)) {
            Toast.makeText(CategoryActivity.this, getString(R.string.no_internet_use_cache), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The listener must be added before either request is made, because results arrive only
     * through its callbacks.
     */
    private void prepareData() {
        VelrelorService service = VelrelorService.getInstance();

        service.addAsyncListener(mListener);
        
        String scope = getIntent().getStringExtra("scope");

        if (TextUtils.isEmpty(scope)) {
            // default is wallpaper
            scope = "wallpaper";
        }

        mScope = scope;

        // Reset to popular so the key below matches the key the callbacks write, since responses
        // are sorted by popularity.
        mSortor = SORTOR_PUPULAR;
		
		loadWallpaperCacheData = false;
		loadAlbumCacheData = false;
		
    	// NetworkUtil is initialised here, before checkNetWorkAndToast queries it.
    	NetworkUtil.init(CategoryActivity.this);
		
		ParcelableCacheManager pcm = ParcelableCacheManager.getInstance();
		// Example: scope "wallpaper" gives "wallpaperpopular" followed by the content level.
		String key = new StringBuilder(String.valueOf(mScope)).append(mSortor).append(VelrelorService.getContentLevel()).toString();
		
        if ("wallpaper".equals(scope)) {
			//先调用查看缓存中是否有数据
			ParcelableCacheManager.CreateParcelable creator = new ParcelableCacheManager.CreateParcelable() {
				@Override
				public Parcelable doCreateParcelable(Parcel p) {
					return WallpaperCategory.CREATOR.createFromParcel(p);
				}
			};
			
			// The creator rebuilds each cached element from its Parcel; a null or empty result
			// counts as no cache.
			ArrayList<WallpaperCategory> data = (ArrayList)pcm.get(
                key, 
                creator
            );
			if(data != null && data.size() > 0) {
				//如果有数据
				checkNetWorkAndToast();
				setListAdapter(new WallpaperCategoryAdapter(getApplicationContext(), data));
				
				loadWallpaperCacheData = true;
			}
            // The request is sent even when cached data is shown, so the callback can refresh the
            // cache.
            service.retrieveWallpaperCategoriesAsync2(
                    WallpaperCategory.POPULARITY_COMPARATOR);
			//如果没有数据显示progressDialog
			if(!loadWallpaperCacheData) {
				showProgressDialog();
			}
        } else if ("album".equals(scope)) {
			ParcelableCacheManager.CreateParcelable creator = new ParcelableCacheManager.CreateParcelable() {
				@Override
				public Parcelable doCreateParcelable(Parcel p) {
					return AlbumCategory.CREATOR.createFromParcel(p);
				}
			};
			
			ArrayList<AlbumCategory> data = (ArrayList)pcm.get(
                key, 
                creator
            );
			if(data != null && data.size() > 0) {
				checkNetWorkAndToast();
				setListAdapter(new AlbumCategoryAdapter(getApplicationContext(), data));
				
				loadAlbumCacheData = true;
			}
            service.retrieveAlbumCategoriesAsync(
                    AlbumCategory.POPULARITY_COMPARATOR);
			if(!loadAlbumCacheData) {
				showProgressDialog();
			}
        } else {
            // Any other scope sends no request; onFailed shows a toast, removes the listener added
            // above and finishes.
            onFailed();
        }
    }

    /**
     * Every tap is tracked, but a sort runs only when the order changes; for example, tapping A-Z
     * twice sorts once.
     */
    @Override
    public void onClick(View v) {
        VelrelorService service = VelrelorService.getInstance();
        String scope = mScope;

        switch (v.getId()) {
            case R.id.btn_popular: {
                PattayaApplication.getTracker().trackEvent("Category List", // Category
                        "Category Sort", // Action
                        "Popular", // Label
                        0); // Value

                if (!mSortor.equals(SORTOR_PUPULAR)) {
                    mSortor = SORTOR_PUPULAR;

                    if ("wallpaper".equals(scope)) {
                        showWallpaperCategorySortor(
                                WallpaperCategory.POPULARITY_COMPARATOR);
                    } else if ("album".equals(scope)) {
                        showAlbumCategorySortor(
                                AlbumCategory.POPULARITY_COMPARATOR);
                    }
                }

                break;
            }

            case R.id.btn_atoz: {
                PattayaApplication.getTracker().trackEvent("Category List", // Category
                        "Category Sort", // Action
                        "A-Z", // Label
                        0); // Value

                if (!mSortor.equals(SORTOR_ATOZ)) {
                    mSortor = SORTOR_ATOZ;

                    if ("wallpaper".equals(scope)) {
                        showWallpaperCategorySortor(
                                WallpaperCategory.NAME_COMPARATOR);
                    } else if ("album".equals(scope)) {
                        showAlbumCategorySortor(AlbumCategory.NAME_COMPARATOR);
                    }
                }

                break;
            }
        }
    }

    /**
     * Sorts the adapter's own list in place and wraps it in a new adapter so the ListView redraws
     * in the new order. Does nothing before any data has been shown or if the adapter is of the
     * other type.
     */
    private void showWallpaperCategorySortor(
            Comparator<WallpaperCategory> comparator) {
        ListAdapter adapter = getListAdapter();

        if (adapter != null && adapter instanceof WallpaperCategoryAdapter) {
            WallpaperCategoryAdapter wca = (WallpaperCategoryAdapter) adapter;
            List<WallpaperCategory> list = wca.getObjects();

            Collections.sort(list, comparator);

            wca = new WallpaperCategoryAdapter(getApplicationContext(), list);
            setListAdapter(wca);
        }
    }
    
    private void showAlbumCategorySortor(
            Comparator<AlbumCategory> comparator) {
        ListAdapter adapter = getListAdapter();
        
        if (adapter != null && adapter instanceof AlbumCategoryAdapter) {
            AlbumCategoryAdapter aca = (AlbumCategoryAdapter) adapter;
            List<AlbumCategory> list = aca.getObjects();
            
            Collections.sort(list, comparator);

            aca = new AlbumCategoryAdapter(getApplicationContext(), list);
            
            setListAdapter(aca);
        }
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        Intent intent = new Intent();
        // id comes from the adapters' getItemId, so it is the category id and not the row
        // position; for example, a category with id 17 gives "category" = 17.
        AbstractCategory c = (AbstractCategory) l.getItemAtPosition(position);

        intent.putExtra("category", (int) id);

        intent.putExtra("category_title", c.getName());

        PattayaApplication.getTracker().trackEvent("Wallpaper Gallery", // Category
                "Category", // Action
                c.getName(), // Label
                0); // Value
        FlikierTracker.clickWallpaperCategory( (int)id );
        setResult(RESULT_OK, intent);
        finish();
    }

    /**
     * Back dismisses the dialog and finishes; Menu is only tracked. super.onKeyDown still runs in
     * both cases.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                hideProgressDialog();
                finish();
                break;

            case KeyEvent.KEYCODE_MENU:
                PattayaApplication.getTracker().trackEvent("Category List", // Category
                        "Menu", // Action
                        "", // Label
                        0); // Value
                break;
        }

        return super.onKeyDown(keyCode, event);
    }

    /**
     * Keeps its own reference to the list so the sort methods can reach and reorder it.
     */
    class WallpaperCategoryAdapter extends ArrayAdapter<WallpaperCategory> {
        private final List<WallpaperCategory> objects;

        public WallpaperCategoryAdapter(Context context,
                List<WallpaperCategory> objects) {
            super(context,
                    android.R.layout.simple_list_item_1, android.R.id.text1,
                    objects);

            this.objects = objects;
        }

        public List<WallpaperCategory> getObjects() {
            return objects;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            TextView tv = (TextView) super.getView(position, convertView,
                    parent);
            WallpaperCategory category = getItem(position);

            // Gap between icon and text is 12 density units, e.g. 24 px at density 2.0.
            tv.setCompoundDrawablePadding((int) (12 * Gallery.PIXEL_DENSITY));
            tv.setCompoundDrawablesWithIntrinsicBounds(category.getIcon(), null, null,
                    null);

            return tv;
        }

        @Override
        public long getItemId(int position) {
            WallpaperCategory category = getItem(position);

            return category.getId();
        }
    }

    class AlbumCategoryAdapter extends ArrayAdapter<AlbumCategory> {
        private final List<AlbumCategory> objects;

        public AlbumCategoryAdapter(Context context,
                List<AlbumCategory> objects) {
            super(context,
                    android.R.layout.simple_list_item_1, android.R.id.text1,
                    objects);
            this.objects = objects;
        }

        public List<AlbumCategory> getObjects() {
            return objects;
        }

        @Override
        public long getItemId(int position) {
            AlbumCategory category = getItem(position);
            return category.getId();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            TextView tv = (TextView) super.getView(position, convertView,
                    parent);
            // Left padding of 6 density units, e.g. 9 px at density 1.5.
            tv.setPadding((int) (Gallery.PIXEL_DENSITY * 6), 0, 0, 0);

            AlbumCategory category = getItem(position);

            tv.setCompoundDrawablePadding((int) (12 * Gallery.PIXEL_DENSITY));
            tv.setCompoundDrawablesWithIntrinsicBounds(category.getIcon(), null, null,
                    null);

            return tv;
        }

    }
}
