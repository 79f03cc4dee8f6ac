/*
 * Shows one promotion image in a transparent, window-filling dialog, with layout and animation
 * chosen by the ad type (FULLSCREEN, SPLANSH or BOTTOM). The constructor records density and
 * screen size in portrait terms. onCreate then loads the content and skip bitmaps through
 * prepareContent, saves the ad id and version to two preference files, and builds animLayout,
 * imageView, skipButton, showAnim and hideAnim for the type. Finally it calls showContent, which
 * binds the bitmaps, shows or hides the skip button, starts the show animation and a repeating
 * timer. The package-level static helpers startHideAnimation and openTarget work on those same
 * fields, so they assume onCreate has built them; dismiss cancels the timer and calls the
 * tracker's dispatch.
 */
package com.solrelix.ads.fullscreen;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;

import com.solrelix.ads.downloadhelper.DownloadManager;
import com.solrelix.ads.downloadhelper.Log;
import com.solrelix.ads.util.FileHelper;
import com.solrelix.ads.util.LinkTargetManager;
import com.solrelix.ads.util.LogHelper;
import com.solrelix.ads.util.PromotionTrackerHelper;
import com.solrelix.ads.util.PromotionTrackerHelper.Action;
import com.solrelix.ads.util.PromotionTrackerHelper.Categroy;

import java.util.Timer;
import java.util.TimerTask;

public class SplanshDialog extends Dialog
{
	/**
	 * Static, so it is shared by every instance; set in onCreate from the app's label resource and
	 * passed as the label of each tracking event, null when the label is not a resource.
	 */
	static String appName;

	Bitmap contentBitmap;
    
	private Bitmap skipBitmap;
	
    /**
     * Width-to-height ratio of the final content bitmap, set in prepareContent; a 480x800 image
     * gives 0.6.
     */
    private float contentScale = 1;    
    
    ImageView imageView;
    
    Button skipButton;
    
    private Animation showAnim;
    
    Animation hideAnim;
    
    RelativeLayout animLayout;

	RelativeLayout rootLayout;
	
	/**
	 * Fallback values kept when no WindowManager is returned; otherwise the constructor overwrites
	 * them.
	 */
	private float density = 1;
	
	/**
	 * Held in portrait terms whatever the current orientation: a landscape 800x480 display stores
	 * 480 here and 800 in screenHeight.
	 */
	private int screenWidth = 320;
	
	private int screenHeight = 480;
	
	/**
	 * Starts at 0, which matches neither portrait nor landscape, so the first refreshLayout call
	 * with a defined orientation always applies margins.
	 */
	private int orientation;
	
	/**
	 * Replaced in onCreate by ten times the ad's configured showTime, so 3 becomes 30.
	 */
	int showTime = 150;
	
	ShowInfo mShowInfo = new ShowInfo();
	
	Handler handler = new DismissHandler(this);
	
	/**
	 * java.util.Timer runs its tasks on its own background thread, not the UI thread; once
	 * cancelled in dismiss it rejects any further schedule.
	 */
	Timer timer = new Timer();
	
	/**
	 * A TimerTask can be scheduled only once, so showContent must run at most once per dialog or
	 * schedule throws IllegalStateException.
	 */
	private TimerTask timerTask = new ShowTimerTask(this);
	
	/**
	 * Attached to hideAnim in onCreate, so it reacts to the end of the hide animation only.
	 */
	private Animation.AnimationListener animListener = new AnimListener(this);
    	
    Activity activity;
    
	/**
	 * The context is cast to Activity, so passing any other Context throws ClassCastException; the
	 * Activity is later used as the launcher for openTarget.
	 */
	public SplanshDialog(Context context,ShowInfo showInfo) 
	{
		// The theme id comes from a style looked up by name in the host package; if it is absent,
		// getIdentifier yields 0 and Dialog falls back to its default theme.
		super(context, getStyleId(context, "FullScreenAds"));
		
		// A transparent background plus a window set to fill its parent leaves only the views
		// built in onCreate visible.
		getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        
        getWindow().setLayout(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
        
        FrameLayout view = (FrameLayout)findViewById(android.R.id.content);
        // Removes any foreground drawable the theme put on the content frame so nothing is drawn
        // over the ad.
        view.setForeground(null);
        
        if (context == null ||showInfo == null)
        {
            dismiss();
        }
        
        // The back key cannot close the dialog; only dismiss paths in the code end it.
        setCancelable(false);
        
        activity = (Activity)context;
        
        mShowInfo = showInfo;
        
        WindowManager windowManager = (WindowManager) context.getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
        
        if(windowManager != null)
        {
        	DisplayMetrics displayMetrics = new DisplayMetrics();
        	windowManager.getDefaultDisplay().getMetrics(displayMetrics);
        	
        	int w = displayMetrics.widthPixels;
        	int h = displayMetrics.heightPixels;
        	this.density = displayMetrics.density;
        	// Swaps width and height in landscape. For example, a landscape display reporting
        	// w=1280, h=720 stores screenWidth=720 and screenHeight=1280, the same as in portrait.
        	Configuration configuration=getContext().getResources().getConfiguration();
        	if(configuration.orientation==Configuration.ORIENTATION_PORTRAIT)
        	{
        		this.screenWidth = w;
        		this.screenHeight = h;
        	}
        	else
        	{
        		this.screenWidth = h;
        		this.screenHeight = w;
        	}
        }
	}
	
	/**
	 * Returns the resource id of the named style, 0 when getIdentifier finds none, and -1 only if
	 * the lookup throws.
	 */
	private static int getStyleId(Context context, String styleName) 
	{
		int styleId = -1;
		try
		{
			styleId = context.getResources().getIdentifier(styleName, "style", context.getPackageName());
		}
		catch (Exception e)
		{
			e.printStackTrace();
			Log.e("SplanshDialog", "Layout resource '" + styleName + ".xml' not found," + "please be sure it has been add to your layout folder!");
		}
		return styleId;
	}
	
	/**
	 * Returns the text after the last slash, so "img/ads/a.jpg" gives "a.jpg" and a trailing slash
	 * gives an empty string. It returns null for a null or empty input or one with no slash. The
	 * result is the key used for the local image file.
	 */
	private static String getFileName(String aUrl)
	{
		String name = null;
		if(!TextUtils.isEmpty(aUrl))
		{
			int len = aUrl.lastIndexOf("/");
			if(len!=-1)
			{
				name = aUrl.substring(len+1);
			}
		}
		return name;
	}
	
	/**
	 * Expects onCreate to have created the views already; skipButton is dereferenced inside the
	 * content branch, so it must exist whenever contentBitmap and imageView do.
	 */
	private void showContent(final ShowInfo showInfo)
	{
		if(showInfo == null)
		{
			dismiss();
			return;
		}
		if(contentBitmap!=null && imageView!=null)
		{
			LogHelper.i("SplanshDialog", "screen w:" + this.screenWidth + ", h:" + this.screenHeight);
			LogHelper.i("SplanshDialog", "content bitmap w:" + this.contentBitmap.getWidth() + ", h:" + this.contentBitmap.getHeight());
			
			// A background drawable stretches to the view's full size, which suits full-screen
			// ads; the other types use setImageBitmap and the ImageView's default fit-centre
			// scaling.
			if(mShowInfo.type == AdsType.FULLSCREEN)
			{
	    		imageView.setBackgroundDrawable(new BitmapDrawable(contentBitmap));
	    		LogHelper.i("SplanshDialog", "full screen ads...");
			}			
	    	else
	    	{
	    		imageView.setImageBitmap(contentBitmap);
	    	}
					
			// The location comes from the parameter while the other flags come from mShowInfo;
			// onCreate passes mShowInfo, so both refer to the same object there.
			int btnLocation = showInfo.buttonLocation;
			LogHelper.i("SplanshDialog", "is can skip:" + mShowInfo.isCanSkip);
			LogHelper.i("SplanshDialog", "skip button location:" + btnLocation);
			LogHelper.i("SplanshDialog", "skip button visible:" + skipButton.getVisibility());
			if(!mShowInfo.isCanSkip)
			{
				skipButton.setVisibility(View.GONE);
			}
			else
			{
				LogHelper.i("SplanshDialog", "skip button visible:" + skipButton.getVisibility());
				skipButton.setVisibility(View.VISIBLE);
				
				// Custom placement by location code is chosen only for the UNKNOWN type. Code 0
				// puts the button top-left, 1 top-right, 2 bottom-right, 3 bottom-left, and
				// anything else gets the top-right rules. Margins are 20 pixels.
				if(mShowInfo.type == AdsType.UNKNOWN)
				{
					LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
					switch(btnLocation)
					{
					case 0:
						params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
						params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
						params.leftMargin = 20;
						params.topMargin = 20;
						break;
					case 1:
						params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
						params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
						params.rightMargin = 20;
						params.topMargin = 20;
						break;
					case 2:
						params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
						params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
						params.rightMargin = 20;
						params.bottomMargin = 20;
						break;
					case 3:
						params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
						params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
						params.leftMargin = 20;
						params.bottomMargin = 20;
						break;
					default:
						params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
						params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
						params.leftMargin = 20;
						params.topMargin = 20;
						break;
					}
					// Posting hands the params to SkipLayoutRunnable on the UI thread after the
					// current message, rather than changing them mid-layout.
					skipButton.post(new SkipLayoutRunnable(this,params));
				}
			}
		}
		
    	// Applied whether or not the content branch ran, so the skip button gets its image even
    	// when the content bitmap is missing.
    	if(skipBitmap != null && skipButton != null)
    	{
    		skipButton.setBackgroundDrawable(new BitmapDrawable(this.skipBitmap));
    	}
    	
    	// A successful start of the show animation is tracked with value 0; an exception is
    	// tracked as a failed display with value 1.
    	if(animLayout != null && showAnim != null)
    	{
    		try
    		{
    			animLayout.startAnimation(showAnim);
    			PromotionTrackerHelper.trackEvent(Categroy.FullScreen, Action.Display_Successful, SplanshDialog.appName, 0);
    		}
    		catch(Exception e)
    		{
    			e.printStackTrace();
    			PromotionTrackerHelper.trackEvent(Categroy.FullScreen, Action.Display_Failed, SplanshDialog.appName, 1);
    		}
    	}
    	// The first run comes 100 ms after this call, then one run every 100 ms until dismiss
    	// cancels the timer.
    	timer.schedule(timerTask, 100, 100);
	}
	
	/**
	 * Plays the hide animation, or dismisses the dialog right away when there is none.
	 */
	static void startHideAnimation(SplanshDialog dialog)
	{
		// With no animLayout the call does nothing and the dialog stays open.
		if(dialog.animLayout != null)
		{
			if(dialog.hideAnim != null)
			{
				dialog.animLayout.startAnimation(dialog.hideAnim);
			}
			else
			{
				dialog.dismiss();
			}
		}
	}
	
	/**
	 * Opens the ad's target (falling back to the reserve target), tracks the result and dismisses the dialog.
	 */
	static void openTarget(SplanshDialog dialog)
	{
		if(dialog.mShowInfo != null)
		{
			// targetUrl is trimmed before any check, so it must be non-null; the reserve URL is
			// used untrimmed.
			String url = dialog.mShowInfo.targetUrl.trim();
			// With an empty URL or no network, nothing is opened, nothing is tracked and the
			// dialog is not dismissed here.
			if(!TextUtils.isEmpty(url) && DownloadManager.isNetworkAvailable(dialog.getContext()) && Uri.parse(url) != null)
			{
				try
				{
					// Fallback order: primary URL, then the reserve URL if set, then
					// linkReserveTarget with the primary URL; each step runs only if the one
					// before did not link.
					boolean linked = LinkTargetManager.linkTarget(dialog.activity, url);
					if(!linked && !TextUtils.isEmpty(dialog.mShowInfo.reserveTargetUrl))
					{
						linked = LinkTargetManager.linkTarget(dialog.activity, dialog.mShowInfo.reserveTargetUrl);
					}
					if(!linked)
					{
						linked = LinkTargetManager.linkReserveTarget(dialog.activity, url);
					}
					if(linked)
					{
						PromotionTrackerHelper.trackEvent(Categroy.FullScreen, Action.Clicked_Successful, SplanshDialog.appName, 0);
					}
					else
					{
						PromotionTrackerHelper.trackEvent(Categroy.FullScreen, Action.Clicked_Failed, SplanshDialog.appName, 1);
					}
				}
				catch(Exception e)
				{
					PromotionTrackerHelper.trackEvent(Categroy.FullScreen, Action.Clicked_Failed, SplanshDialog.appName, 1);
					LogHelper.e("SplanshDialog", "error :" + e.toString());
				}
				finally
				{
					// Runs after success, failure or an exception alike, so the dialog always
					// closes once a link attempt has been made.
					dialog.dismiss();
				}
			}
		}
	}
	
	@Override
	public void onContentChanged()
	{
		super.onContentChanged();
		LogHelper.i("SplanshDialog", "onContentChanged...");
		
	}
	
	/**
	 * Reads the label from the app's string resource; returns null when the package is not found
	 * or the label is not a resource (labelRes is 0).
	 */
	private String getAppName()
	{
		String appName = null;
		PackageManager packagemanager = getContext().getPackageManager();
        ApplicationInfo applicationinfo = null;
        try
        {
            applicationinfo = packagemanager.getApplicationInfo(getContext().getPackageName(), PackageManager.GET_UNINSTALLED_PACKAGES);
        }
        catch (android.content.pm.PackageManager.NameNotFoundException e)
        {
            e.printStackTrace();
        }
        if (applicationinfo != null)
        {
            int labelRes = applicationinfo.labelRes;
            if (labelRes != 0)
            {
                appName = getContext().getResources().getString(labelRes);

                final String TAG = "SplanshDialog";
                LogHelper.i(TAG, "app name:" + appName);
            }
        } 
        
        return appName;
	}
	
	/**
	 * Returns true only when the content image file exists and decodes. The skip image never
	 * affects the result. When a file exists but does not decode, it is deleted only if no live
	 * download thread is registered under the same file name, so a download still in progress
	 * keeps its partial file.
	 */
	private boolean prepareContent(final ShowInfo showInfo)
	{
		boolean success = false;
		if(showInfo != null)
		{
			final String TAG = "SplanshDialog";
			LogHelper.e(TAG, "prepareAdsContent....");
			String fileName = getFileName(showInfo.contentUrl);
			LogHelper.e(TAG, "show image time :" + System.currentTimeMillis() );
			
			LogHelper.e(TAG, "content image name :" + fileName);
			
			if (FileHelper.isFileExist(fileName))
			{
				contentBitmap = FileHelper.fetchImage(fileName);
				if (contentBitmap == null)
				{
					Thread t = (Thread) FullScreenAds.downloadThreads.get(fileName);
					if(t == null || !t.isAlive())
					{
						FileHelper.delImage(fileName);
					}					
				}
				else
				{
					// The content is shrunk by a factor of 1.5 on screens below density 1.5 and
					// for every BOTTOM ad, so 720x1200 becomes 480x800. If scaling throws, the
					// unscaled bitmap is kept.
					if(density >= 1.5 && mShowInfo.type != AdsType.BOTTOM)
					{	
						
					}
					else
					{
						try {
							float reducedSize = 1.5f;
							contentBitmap = Bitmap.createScaledBitmap(contentBitmap, (int)(contentBitmap.getWidth()/reducedSize), (int)(contentBitmap.getHeight()/reducedSize), true);
						} catch (Exception e) {
							
						}
					}
					contentScale = (float)contentBitmap.getWidth()/(float)contentBitmap.getHeight();
					LogHelper.i(TAG, "contentScaleXY : " + contentScale);
					success = true;
				}
			}
			
			fileName = getFileName(showInfo.skipBtnBgUrl);
			LogHelper.e(TAG, "skip image name :" + fileName);
			if(FileHelper.isFileExist(fileName))
			{
				LogHelper.e(TAG, "latest time :" + System.currentTimeMillis());
				skipBitmap = FileHelper.fetchImage(fileName);
				if(skipBitmap==null)
				{
					Thread t = (Thread) FullScreenAds.downloadThreads.get(fileName);
					if(t == null || !t.isAlive())
					{
						FileHelper.delImage(fileName);
					}
				}
			}
			
			// The asset used when no downloaded skip image decoded depends on type: SPLANSH and
			// BOTTOM each have their own file, and all other types share btn_skip_bg.jpg.
			if(skipBitmap == null && mShowInfo != null)
			{
				String skipBitmapSource = "btn_skip_bg.jpg";
				if(mShowInfo.type == AdsType.SPLANSH)
				{
					skipBitmapSource = "splansh_skip_bg.jpg";
				}
				else if(mShowInfo.type == AdsType.BOTTOM)
				{
					skipBitmapSource = "bottom_skip_bg.jpg";
				}
				
				skipBitmap = FileHelper.readBitmapFromAsset(getContext(), skipBitmapSource);
				
				LogHelper.i(TAG, "get skip bitmap from asset.");
			}
						
			LogHelper.i(TAG, "content bitmap is null or recyle:" + (contentBitmap == null  || contentBitmap.isRecycled()));
			LogHelper.i(TAG, "skip bitmap is null or recyle:" + (skipBitmap == null || skipBitmap.isRecycled()));
			
			
			if(skipBitmap != null)
			{
				// The skip image is shrunk by 1.5 on screens below density 1.5 regardless of type,
				// unlike the content image.
				if(density >= 1.5)
				{	
					
				}
				else
				{
					try {
						float reducedSize = 1.5f;
						skipBitmap = Bitmap.createScaledBitmap(skipBitmap, (int)(skipBitmap.getWidth()/reducedSize), (int)(skipBitmap.getHeight()/reducedSize), true);
					} catch (Exception e) {
						
					}					
				}
			}
		}
		return success;
	}
    
	/**
	 * Content is prepared before super.onCreate and before any views exist, so each layout branch
	 * can size itself from contentBitmap.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		boolean prepared = false;
        if (mShowInfo == null)
        {
        } 
        else
        {
            prepared = prepareContent(mShowInfo);
        }
        if (!prepared)
        {
        	// A dismiss while show() is still creating the dialog is ignored, so it is posted to
        	// run once the dialog is showing.
        	handler.post(this::dismiss);
        }
        // mShowInfo is dereferenced here and below without a check, so it must be non-null from
        // this point on.
        showTime = mShowInfo.showTime*10;
        
        LogHelper.i("SplanshDialog", "mDensity :" + this.density);
        LogHelper.i("SplanshDialog", "show config :" + mShowInfo.contentUrl);
		// The same id and version pairs go to two preference files as four separate synchronous
		// commits.
		SharedPreferences sharedPreferences = getContext().getSharedPreferences("update_service_config",Context.MODE_PRIVATE);
		sharedPreferences.edit().putInt("fcid", mShowInfo.fullScreenAdsId).commit();
		sharedPreferences.edit().putInt("fcV", mShowInfo.fullScreenAdsVersion).commit();
		SharedPreferences sp = getContext().getSharedPreferences("promote_service_config", Context.MODE_PRIVATE);
		sp.edit().putInt("fcid", mShowInfo.fullScreenAdsId).commit();
		sp.edit().putInt("fcV", mShowInfo.fullScreenAdsVersion).commit();		
		
        // Set before showContent so its display tracking events carry the label.
        SplanshDialog.appName = getAppName();
                
        super.onCreate(savedInstanceState);
        // The tracker instance is obtained before showContent sends its first event.
        PromotionTrackerHelper.getInstance(getContext());

		rootLayout=new RelativeLayout(getContext());
		rootLayout.setLayoutParams(new RelativeLayout.LayoutParams( LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		// BOTTOM ads sit in the bottom-right corner; every other type is centred.
		if(mShowInfo != null && mShowInfo.type == AdsType.BOTTOM)
		{
			rootLayout.setGravity(Gravity.RIGHT |  Gravity.BOTTOM);
		}
		else
		{
			rootLayout.setGravity(Gravity.CENTER);
		}
        
        setContentView(rootLayout);

        if(mShowInfo==null)
        {
            dismiss();
        }
        else
        {
        	final String TAG = "SplanshDialog";
        	LogHelper.i(TAG, "init views...");
        	
        	// UNKNOWN ads are dismissed here and no animLayout is built, so the addView below
        	// throws and is caught, skipping showContent.
        	if (mShowInfo.type == AdsType.UNKNOWN)
            {
                dismiss();
            }
            else
            {
            	// FULLSCREEN: the image fills the window, and a 25-pixel skip button sits 20
            	// pixels from the bottom-right corner, hidden until showContent decides. It fades
            	// in over 1500 ms and fades out over 1500 ms.
            	if(mShowInfo.type == AdsType.FULLSCREEN)
	            {
	                animLayout = new RelativeLayout(getContext());
	                
	                imageView = new ImageView(getContext());
	                
	            	RelativeLayout.LayoutParams rlp_all = new RelativeLayout.LayoutParams( LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
	            	animLayout.setLayoutParams(rlp_all);
	            	animLayout.setGravity(Gravity.CENTER);
	            	rlp_all.addRule(RelativeLayout.CENTER_IN_PARENT);
	            	animLayout.addView(imageView,rlp_all);
	            	
	            	RelativeLayout.LayoutParams btnP = new RelativeLayout.LayoutParams( LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
	            	btnP.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
	            	btnP.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
	            	btnP.rightMargin = 20;
	            	btnP.bottomMargin = 20;
	            	
	            	skipButton = new Button(getContext());
	            	skipButton.setWidth(25);
	            	skipButton.setHeight(25);
	            	skipButton.setVisibility(View.GONE);
	            	animLayout.addView(skipButton,btnP);
	            	
	            	LogHelper.i(TAG, "initFullScreenAnimations...");
	        		showAnim = new AlphaAnimation(0,1);
	        		showAnim.setDuration(1500);
	        		hideAnim = new AlphaAnimation(1,0);
	    			hideAnim.setDuration(1500);
	    			
	            }
	            else if (mShowInfo.type == AdsType.SPLANSH)
	            {        	
	            	// SPLANSH: animLayout is sized to the bitmap's pixel size and centred. The
	            	// skip button sits top-right, hidden until showContent, with margins set by
	            	// refreshLayout. It scales in from the centre over 1000 ms and out over 500
	            	// ms.
	            	LogHelper.i(TAG, "initSplashView..");
	            	
	            	animLayout = new RelativeLayout(getContext());
	            	imageView = new ImageView(getContext());
	            	if(contentBitmap == null || contentBitmap.isRecycled())
	            	{
	            		dismiss();
	            	}
	            	else
	            	{
	            	                    	
	                	int width = contentBitmap.getWidth();
	        			int height = contentBitmap.getHeight();
	        			
	        			LogHelper.i(TAG, "content w:" + width + ", h:" + height);
	        			
	        			RelativeLayout.LayoutParams rlp_all = new RelativeLayout.LayoutParams( width, height);
	                	
	                	rlp_all.addRule(RelativeLayout.CENTER_IN_PARENT);
	                	
	                	animLayout.setLayoutParams(rlp_all);
	                	
	            		animLayout.addView(imageView,rlp_all);
	            		
	            		RelativeLayout.LayoutParams btnP = new RelativeLayout.LayoutParams( LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
	                	btnP.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
	                	btnP.addRule(RelativeLayout.ALIGN_PARENT_TOP);
	                	skipButton = new Button(getContext());
	                	skipButton.setVisibility(View.GONE);
	                	animLayout.addView(skipButton, btnP);
	                	
	                	refreshLayout();
	            	}
	            	
	            	LogHelper.i(TAG, "initSplashAnimations...");
	        		
	        		showAnim = new ScaleAnimation(0,1,0,1,
	        				Animation.RELATIVE_TO_SELF, 0.5f,
	        				Animation.RELATIVE_TO_SELF, 0.5f);
	        		
	        		showAnim.setDuration(1000);
	        		
	        		hideAnim = new ScaleAnimation(1,0,1,0,
	        				Animation.RELATIVE_TO_SELF, 0.5f,
	        				Animation.RELATIVE_TO_SELF, 0.5f);
	        		
	    			hideAnim.setDuration(500);
	            }        
	            else if (mShowInfo.type == AdsType.BOTTOM)
	            {
	            	// BOTTOM: animLayout is sized to the bitmap and pinned bottom-right. The skip
	            	// button is not hidden here, so it stays visible until showContent applies the
	            	// isCanSkip setting.
	            	animLayout = new RelativeLayout(getContext());
	            	imageView = new ImageView(getContext());
	            	if(contentBitmap == null || contentBitmap.isRecycled())
	            	{
	            		dismiss();
	            	}
	            	else
	            	{
	            		int width = contentBitmap.getWidth();
	        			int height = contentBitmap.getHeight();
	        			
	        			LogHelper.i(TAG, "content w:" + width + ", h:" + height);
	        			
	        			RelativeLayout.LayoutParams rlp_all = new RelativeLayout.LayoutParams( width, height);
	        			rlp_all.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
	        			rlp_all.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
	            		animLayout.setLayoutParams(rlp_all);
	            		animLayout.addView(imageView);
	            		
	            		RelativeLayout.LayoutParams btnP = new RelativeLayout.LayoutParams( LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
	                	btnP.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
	                	btnP.addRule(RelativeLayout.ALIGN_PARENT_TOP);
	                	skipButton = new Button(getContext());                	
	                	animLayout.addView(skipButton, btnP);
	            		
	            		refreshLayout();            		
	            	}
	            	LogHelper.i(TAG, "initBottomAnimations...");
	        		
	        		// Relative Y values are fractions of the view's own height, so the panel
	        		// starts one full height lower and slides up into place over 1500 ms. The hide
	        		// animation reverses this in 500 ms.
	        		showAnim = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_SELF, 0f, TranslateAnimation.RELATIVE_TO_SELF, 0f,TranslateAnimation.RELATIVE_TO_SELF, 1f, TranslateAnimation.RELATIVE_TO_SELF, 0f); 
	        		showAnim.setDuration(1500);
	        		
	        		hideAnim = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_SELF, 0f, TranslateAnimation.RELATIVE_TO_SELF, 0f,TranslateAnimation.RELATIVE_TO_SELF, 0f, TranslateAnimation.RELATIVE_TO_SELF, 1f); 
	    			hideAnim.setDuration(500);
	            }
	        	
	        	// Dismisses when any of the three is missing, for example after a failed bitmap
	        	// check; otherwise it wires the content click, skip click and hide-end listeners.
	        	if(this.animLayout == null ||this.skipButton == null || hideAnim == null)
	        	{
	        		dismiss();
	        	}
	        	else
	        	{
	        		animLayout.setOnClickListener(new ContentClickListener(this));
	        		
	        		skipButton.setOnClickListener(new SkipClickListener(this));
	        		
	        		hideAnim.setAnimationListener(animListener);
	        	}
            }
        }
        // Catching here keeps a failed addView or showContent from crashing the host activity; the
        // exception is only printed.
        try
        {
        	rootLayout.addView(animLayout);
        	showContent(mShowInfo);
        }
        catch(Exception e)
        {
        	e.printStackTrace();
        }
	}
	
	/**
	 * Reapplies skip-button size and margins only when the orientation differs from the last call.
	 * Margins are fixed pixels on screens of density 1.1 or lower. Above that, they scale from the
	 * portrait-normalised screen size. FULLSCREEN ads fall through both cases, so their params are
	 * set back unchanged.
	 */
	final void refreshLayout()
	{
		if(skipButton == null ||mShowInfo==null || animLayout==null)
		{
			dismiss();
		}
        int currentOrientation = getContext().getResources().getConfiguration().orientation;
        if(currentOrientation!=this.orientation)
        {
        	LogHelper.i("SplanshDialog", "refresh layout..");
        	
        	LogHelper.i("SplanshDialog", "type:" + mShowInfo.type);
        	
    		LogHelper.i("SplanshDialog", "mImageView W:" + imageView.getWidth() + " , H:" + imageView.getHeight());

			LogHelper.i("SplanshDialog", "mRLayout W:" + animLayout.getWidth() + " , H:" + animLayout.getHeight());
			
			LogHelper.i("SplanshDialog", "mImageView W:" + imageView.getWidth() + " , H:" + imageView.getHeight());
			
			LogHelper.i("SplanshDialog", "mRLayout W:" + animLayout.getWidth() + " , H:" + animLayout.getHeight());
        	
        	this.orientation = currentOrientation;
    		
    		// The cast holds because every layout branch adds skipButton to a RelativeLayout with
    		// RelativeLayout params.
    		RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)skipButton.getLayoutParams();
    		
        	switch(orientation)
        	{
        	case Configuration.ORIENTATION_PORTRAIT: 
        		LogHelper.i("SplanshDialog", "change to port...");
        		if(mShowInfo.type == AdsType.BOTTOM)
        		{
        			layoutParams.width = 20;
					layoutParams.height = 20;
        			int rightMargin = 15;
            		int topMargin = 15;
        			if(this.density > 1.1)
        			{
        				rightMargin = (int)(this.screenWidth/20.0f);
                		topMargin = (int)(this.screenHeight/50.0f);
        			}
        			layoutParams.rightMargin = rightMargin;
            		layoutParams.topMargin = topMargin;
        		}
        		else if(mShowInfo.type == AdsType.SPLANSH)
        		{
        			layoutParams.width = 20;
					layoutParams.height = 20;
					int rightMargin = 35;
            		int topMargin = 38;
        			if(this.density > 1.1)
        			{
        				// For example, with screenWidth 720 and screenHeight 1280: rightMargin =
        				// 720/11 = 65, topMargin = 1280/17 = 75, plus 10 because the height
        				// exceeds 800, giving 85.
        				rightMargin = (int)(this.screenWidth/11.0f);
                		topMargin = (int)(this.screenHeight/17.0f);
                		if(this.screenHeight > 800)
                		{
                			topMargin += 10;
                		}
        			}
        			layoutParams.rightMargin = rightMargin;
            		layoutParams.topMargin = topMargin;
        		}
        		break;
        	case Configuration.ORIENTATION_LANDSCAPE: 
        		LogHelper.i("SplanshDialog", "change to land...");
        		if(mShowInfo.type == AdsType.BOTTOM)
        		{
        			layoutParams.width = 20;
					layoutParams.height = 20;
        			int rightMargin = 30;
            		int topMargin = 16;
        			if(this.density > 1.1)
        			{
        				// For example, with a 720x1280 portrait-normalised size: rightMargin =
        				// 720/20 = 36 and topMargin = 1280/60 = 21.
        				rightMargin = (int)(this.screenWidth/20.0f);
                		topMargin = (int)(this.screenHeight/60.0f);
        			}
        			layoutParams.rightMargin = rightMargin;
            		layoutParams.topMargin = topMargin;
        		}
        		else if(mShowInfo.type == AdsType.SPLANSH)
        		{
        			layoutParams.width = 15;
					layoutParams.height = 15;
					int rightMargin = 75;
            		int topMargin = 20;
        			if(this.density > 1.1)
        			{
        				// For example, with a 720x1280 portrait-normalised size: rightMargin =
        				// 720/3.3 = 218 and topMargin = 1280/35 = 36.
        				rightMargin = (int)(this.screenWidth/3.3f);
                		topMargin = (int)(this.screenHeight/35.0f);
        			}
        			layoutParams.rightMargin = rightMargin;
            		layoutParams.topMargin = topMargin;
        		}
        		//not need full screen ads
        		break;
        	}
        	// setLayoutParams requests a new layout, so the positions logged below still come from
        	// the previous layout pass.
        	skipButton.setLayoutParams(layoutParams);
    		skipButton.invalidate();
    		animLayout.invalidate();
    		LogHelper.i("SplanshDialog", "getRight: " + (skipButton.getRight()));
    		LogHelper.i("SplanshDialog", "getTop: " + (skipButton.getTop()));
    		LogHelper.i("SplanshDialog", "getwidth: " + (skipButton.getWidth()));
    		LogHelper.i("SplanshDialog", "getHeight: " + (skipButton.getHeight()));
        }
	}	
		
	/**
	 * The framework calls this on each window attribute change, including the setLayout call in
	 * the constructor; here it only logs.
	 */
	@Override
	public void onWindowAttributesChanged(WindowManager.LayoutParams params)
	{
		super.onWindowAttributesChanged(params);
		
		final String TAG = "SplanshDialog";
		LogHelper.i(TAG, "flags:" + params.flags);
		LogHelper.i(TAG, "screenOrientation:" + params.screenOrientation);
		
	}
	
	
	@Override
	public void onWindowFocusChanged(boolean hasFocus)
	{
		super.onWindowFocusChanged(hasFocus);
		LogHelper.i("SplanshDialog", "onWindowFocusChanged, hasfocus:" + hasFocus);
	}

	
	/**
	 * Runs on every dismiss, including repeated calls from onCreate; Timer.cancel may be called
	 * more than once without effect, and the tracker dispatch is called each time.
	 */
	@Override
	public void dismiss()
	{
		super.dismiss();
		timer.cancel();
		PromotionTrackerHelper.disPatch();	
	}
	
    @Override
	protected void onStart()
	{
		super.onStart();
		LogHelper.i("SplanshDialog", "onStart.....");
	}
}
