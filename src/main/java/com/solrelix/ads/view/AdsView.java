/*
 * A LinearLayout that shows one ad at a time and rotates among AdMob, AdSense and InMobi. The
 * constructor starts a timer that runs RefreshTask every 1500 ms. getAdPolicy loads the config and
 * builds adSpec, and once adSpec exists it cancels that timer. If the policy is enabled it then
 * calls initAdViews and manageAdIntervalTimer(true). The swap timer runs SwapTask at adSpec's
 * interval, and showAd asks the runner for the next network runnable. Ad views reach the layout
 * only through ViewAdRunnable posted to uiHandler, which calls showAdOnUIThread to replace the
 * single child.
 */
package com.solrelix.ads.view;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.solrelix.ads.AdSpec;
import com.solrelix.ads.defaultads.DefaultAdView;
import com.solrelix.ads.entity.BetaAdPolicyItem;
import com.solrelix.ads.entity.MainConfigSpec;
import com.solrelix.ads.util.ConfigHelper;
import com.solrelix.ads.util.LogHelper;
import com.solrelix.ads.util.RandomizedRunner;
import com.solrelix.ads.util.ToggleRunner;
import com.google.ads.AdRequest;
import com.google.ads.AdSenseSpec;
import com.google.ads.AdView;
import com.google.ads.GoogleAdView;
import com.inmobi.androidsdk.IMAdView;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;

public class AdsView extends LinearLayout {

	/**
	 * Created, replaced and cancelled only inside manageAdIntervalTimer while holding the lock on
	 * this view.
	 */
	private Timer swapTimer;
	/**
	 * Chooses which network runnable runs next. It is rebuilt every time manageAdIntervalTimer
	 * schedules, so it picks up new rates and runnables.
	 */
	private RandomizedRunner runner;
	Runnable adMobRunnable;
	Runnable googleRunnable;
	private Runnable inMobiRunnable;
	/**
	 * Static, so every AdsView shares it. getAdPolicy sets it from ConfigHelper, and
	 * refreshGoogleAds and initAdViews read it.
	 */
	static boolean testMode = false;
	private Thread requestThread;
	/**
	 * Wall-clock milliseconds when the default ad was last shown; 0 means it has never been shown.
	 */
	long lastShowTime = 0;
	/**
	 * Comes from the adId XML attribute or from setAdplacement. When it is non-null, getAdPolicy
	 * uses the placement-specific AdSpec lookup.
	 */
	String adPlacement;
	AdSenseSpec adSenseSpec;
	AdSpec adSpec;
	/**
	 * Creates a new view on every call; nothing is cached or shared.
	 */
	public static AdsView getInstance(Context ctx, AttributeSet attributes){
		return new AdsView(ctx, attributes);
	}
	
	/**
	 * initAdViews sends it message 8 carrying mainConfig, and the AdSense paths send it message 12
	 * on failure.
	 */
	Handler handler = new MessageHandler(this);
	
	/**
	 * Started in the constructor. It is cancelled when getAdPolicy obtains an adSpec, or by
	 * release.
	 */
	Timer refreshTimer = null;
	
	MainConfigSpec mainConfig = null;
	
	/** 传给 AdSense 的 web equivalent URL */
	String webEquivalentUrl;
	AdView adMobView;
	GoogleAdView googleView;
	IMAdView inMobiView;
	LinearLayout adLayout;
	DefaultAdView defaultAdView;
	Context context;
	/**
	 * Bound to the looper of the thread that builds the view, so posted runnables run on that
	 * thread, normally the UI thread.
	 */
	Handler uiHandler = new Handler();
	private String contents;
	/** 默认构造函数 */
	public AdsView(Context context) {
		this(context, null);
	}
	
	/**
	 * XML layout 中大多数 view 都采用这种构造函数，
	 * 从资源中获取的属性如 ID 则通过第二个参数访问。
	 */	
	public AdsView(Context context, AttributeSet attr ) {
		super(context, attr);
		
		this.context = context;
		//由于添加了AD_ID属性，需要从XML布局文件中获取该属性。
		if(attr!=null && context!=null){
			// The attribute is looked up in the app's own resource namespace. If it is absent the
			// call returns null and adPlacement stays unset.
			adPlacement=attr.getAttributeValue("http://schemas.android.com/apk/res/"+this.context.getPackageName(), "adId");
		}

		// layoutRef and viewRef both point to this view. showAdOnUIThread reads layoutRef, and the
		// show methods use viewRef to build ViewAdRunnable.
		layoutRef = new WeakReference(this);

		viewRef = new WeakReference(this);

		// Field initializers run before this body, so the check is true here. RefreshTask runs at
		// once and then every 1500 ms.
		if ( refreshTimer == null ) {
			refreshTimer = new Timer();
			refreshTimer.schedule(new RefreshTask(this), 0, 1500);
		}
	} 
	
	WeakReference layoutRef;
	WeakReference viewRef;
	

	/**
	 * 在 UI 线程上把广告 view 放进布局的任务
	 */
	public static class ViewAdRunnable implements Runnable {
		/**
		 * Weak, so a queued runnable does not keep the view alive. If the view has been collected,
		 * run does nothing.
		 */
		public WeakReference viewRef;
		public ViewGroup view;
		public ViewAdRunnable(AdsView v, ViewGroup view) { 
			viewRef = new WeakReference<AdsView>(v);
			this.view = view; 
		}
		
		/** When an object implementing interface <code>Runnable</code> is used 
		to create a thread, starting the thread causes the object's 
		<code>run</code> method to be called in that separately executing 
		thread. 
		<p>
		The general contract of the method <code>run</code> is that it may 
		take any action whatsoever. */
		public void run() { 
			AdsView av = (AdsView)viewRef.get();
			if (av != null ) {
				av.showAdOnUIThread(view); 
			}
		}
		
	}
	
	/**
	 * Posts an empty child marked GONE. showAdOnUIThread then clears the previous ad and gives
	 * this child wrap-content size, so the area collapses.
	 */
	final void showFallbackAd() {
		if (viewRef != null && context != null) {
			LinearLayout linearLayout=new LinearLayout(this.context);						
			 linearLayout.setVisibility(View.GONE);            		
			uiHandler.post(new ViewAdRunnable((AdsView) viewRef.get(), linearLayout));
		}
	}
	
	/**
	 * Throttles the default ad. Example: the first call at t=0 shows it, a call at t=15 s is
	 * skipped, and a call at t=25 s shows it and restarts the 20 s window.
	 */
	void showDefaultAd() {
		boolean show = true;
		LogHelper.i("AdsView", "show default ads...");
		LogHelper.i("AdsView", "adsViewReference is null:" + (viewRef == null));
		LogHelper.i("AdsView", "mDefaultAdView is null:" + (defaultAdView == null));
		if (viewRef != null && defaultAdView != null) {
			// 默认广告至少间隔 20 秒才再次显示
			if (lastShowTime == 0) {
				lastShowTime = System.currentTimeMillis();
			} else if (System.currentTimeMillis() - lastShowTime > 20000) {
				lastShowTime = System.currentTimeMillis();
			} else {
				show = false;
			}
			if (show) {
				// The view is queued for the layout before showAds is called, so the layout change
				// happens later on the UI thread.
				uiHandler.post(new ViewAdRunnable((AdsView) viewRef.get(), defaultAdView));
				defaultAdView.showAds();
			}
		}
	}
	
	/**
	 * Changes the view hierarchy, so it must run on the UI thread; callers reach it only through
	 * ViewAdRunnable. It removes all children first so exactly one ad is visible.
	 */
	void showAdOnUIThread(ViewGroup group) {
		int width = LinearLayout.LayoutParams.WRAP_CONTENT;
		LinearLayout layout = (LinearLayout) layoutRef.get();
		if (layout != null && group != null) {
			LogHelper.i("AdsView", "subview class:" + group.getClass().getName());
			layout.removeAllViews();
			layout.removeAllViewsInLayout();
			layout.setBackgroundColor(Color.TRANSPARENT);
			int heightDp = 48;
			if (group.getTag() != null && adSpec != null) {
				// The tag must parse as an int or this throws. Tag 11 gets 50 dp and any other tag
				// 48 dp. Example: at density 2.0, 50 dp becomes 100 px and the 320 dp width
				// becomes 640 px.
				if (Integer.valueOf(group.getTag().toString()).intValue() == 11) {
					heightDp = 50;
				}
			}
			int height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, heightDp, getResources().getDisplayMetrics());
			int fullWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 320.0F, getResources().getDisplayMetrics());
			// A GONE child gets wrap-content width and height. A visible child gets a fixed 320 dp
			// width and the 48 or 50 dp height.
			if (group.getVisibility() == View.GONE) {
				height = LinearLayout.LayoutParams.WRAP_CONTENT;
			} else {
				width = fullWidth;
			}
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(width, height);
			params.gravity = Gravity.CENTER;
			layout.addView(group, params);
			LogHelper.d("AdsView", "Added subview");
		}
	}
	
	/**
	 * A null spec, or any exception while building, falls back to the empty collapsed child. The
	 * DefaultAdView is created once and reused, while a new DefaultAdLoader is constructed on each
	 * call with default ads open.
	 */
	void initDefaultView(MainConfigSpec spec) {
		LogHelper.i("AdsView", "initDefaultView");
		LogHelper.i("AdsView", "config spec is null:" + (spec == null));
		if (spec == null) {
			showFallbackAd();
		} else {
			try {
				LogHelper.i("AdsView", "is open default ads :" + spec.mIsOpenDefaultAd);
				if (spec.mIsOpenDefaultAd) {
					if (defaultAdView == null && context != null) {
						defaultAdView = new DefaultAdView(context, spec);
						LogHelper.i("AdsView", "init default ads success...");
					}
					new DefaultAdLoader(this);
				}
			} catch (Exception e) {
				LogHelper.i("AdsView", "init default ads error...");
				e.printStackTrace();
				showFallbackAd();
			}
		}
	}
	
	/**
	 * Only logs when the package is missing. The result is not returned, so callers learn nothing
	 * from it.
	 */
	void checkPackageInstalled(String packageName) {
		if (context != null) {
			try {
				context.getPackageManager().getPackageInfo(packageName, 0);
			} catch (PackageManager.NameNotFoundException e) {
				LogHelper.i("AdsView", "name not found exception..");
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * The lock on this view orders calls from visibility changes, getAdPolicy, stopShowAds and
	 * release. Nothing happens while adSpec is null, including no cancel.
	 */
	final void manageAdIntervalTimer(boolean schedule) {
		LogHelper.i("AdsView", "manageAdIntervalTimer...");
		synchronized (AdsView.this) {
			LogHelper.i("AdsView", " synchronized manageAdIntervalTimer...");
			if(adSpec==null){				
				LogHelper.i("AdsView", "synchronized madspec is null");
			}else{				
				int swapInterval = adSpec.getSwapInterval();
				LogHelper.i("AdsView", "synchronized madspec swapInterval:"+swapInterval);
				
				if ( schedule && swapInterval > 0) {
					// The two arrays line up by index: AdMob, AdSense, InMobi. A runnable is still
					// null if initAdViews has not run yet.
					int[] rates = new int[] { 
							adSpec.getAdMobRate(),
							adSpec.getAdSenseRate(),
							adSpec.getInMobiRate()					
						};
					Runnable[] runnables = new Runnable[] { 
							adMobRunnable, 
							googleRunnable, 
							inMobiRunnable 
						};
					LogHelper.i("AdsView", "scheduleTimers adMobRate" + adSpec.getAdMobRate());
					LogHelper.i("AdsView", "scheduleTimers adSenceRate" + adSpec.getAdSenseRate());
					LogHelper.i("AdsView", "scheduleTimers inmobirate" + adSpec.getInMobiRate());

					LogHelper.i("AdsView", "inmobi runnable is null:" + (inMobiRunnable == null));
					// isToggle selects ToggleRunner, otherwise RandomizedRunner is used. Both get
					// the same paired arrays, this view, and the run-on-UI-thread flag.
					if (adSpec.isToggle()) {
						runner = new ToggleRunner(rates, runnables);
					} else {
						runner = new RandomizedRunner(rates, runnables);
					}
					runner.setView(this);
					runner.setRunOnUIThread(true);
					// Any existing timer is cancelled so that showing the window again never
					// leaves two swap timers running. Because of this, the next check always
					// creates a new one.
					if (swapTimer != null) {
						swapTimer.cancel();
						swapTimer.purge();
						swapTimer = null;
					}
					if ( swapTimer == null ) {
						swapTimer = new Timer();
						// The first swap runs immediately, then every swapInterval ms.
						swapTimer.schedule(new SwapTask(this), 0, adSpec.getSwapInterval() );
					}
				} else if ( (!schedule || swapInterval == 0)
						&& swapTimer != null) {
					swapTimer.cancel();
					swapTimer = null;
				}
			}
		}
	} 
	
	final void hideDefaultAd() {
		if ( defaultAdView != null) {
			defaultAdView.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Expects adSpec, adSenseSpec, googleView and viewRef to be set. Any exception, including a
	 * null one, ends in message 12. An empty color string leaves the spec's earlier value in
	 * place.
	 */
	void refreshGoogleAds() {
		try {
			LogHelper.d("AdsView", "refresh Google Ads...");
			adSenseSpec.setKeywords(adSpec.getAdSenseKeyword());
			adSenseSpec.setAdTestEnabled(testMode);
			adSenseSpec.setAdType(adSpec.getAdSenseAdType());
			if (!TextUtils.isEmpty(adSpec.getAdSenseColorBackground())) {
				adSenseSpec.setColorBackground(adSpec.getAdSenseColorBackground());
			}
			if (!TextUtils.isEmpty(adSpec.getAdSenseColorBorder())) {
				adSenseSpec.setColorBorder(adSpec.getAdSenseColorBorder());
			}
			if (!TextUtils.isEmpty(adSpec.getAdSenseColorLink())) {
				adSenseSpec.setColorLink(adSpec.getAdSenseColorLink());
			}
			if (!TextUtils.isEmpty(adSpec.getAdSenseColorText())) {
				adSenseSpec.setColorText(adSpec.getAdSenseColorText());
			}
			if (!TextUtils.isEmpty(adSpec.getAdSenseColorUrl())) {
				adSenseSpec.setColorUrl(adSpec.getAdSenseColorUrl());
			}
			if (!TextUtils.isEmpty(adSpec.getAdSenseAlternateColor())) {
				adSenseSpec.setAlternateColor(adSpec.getAdSenseAlternateColor());
			}
			if (!TextUtils.isEmpty(adSpec.getAdSenseAlternateAdUrl())) {
				adSenseSpec.setAlternateAdUrl(adSpec.getAdSenseAlternateAdUrl());
			}
			adSenseSpec.setAdFormat(adSpec.getAdsenseAdFormat());
			// Set through setWebEquivalentUrl, and only applied when non-empty.
			if (!TextUtils.isEmpty(webEquivalentUrl)) {
				adSenseSpec.setWebEquivalentUrl(webEquivalentUrl);
			}
			LogHelper.i("AdsView", "mAdSpec.getAdSenseColorBackground()" + adSpec.getAdSenseColorBackground());
			LogHelper.i("AdsView", "mAdSpec.getAdSenseColorBorder()" + adSpec.getAdSenseColorBorder());
			LogHelper.i("AdsView", "mAdSpec.getAdSenseColorLink()" + adSpec.getAdSenseColorLink());
			if (adSpec.getAdSenseColorText() == null) {
				LogHelper.i("AdsView", "mAdSpec.getAdSenseColorText()" + adSpec.getAdSenseColorText());
			}
			if (!TextUtils.isEmpty(adSpec.getAdSenseColorUrl())) {
				LogHelper.i("AdsView", "mAdSpec.getAdSenseColorUrl()" + adSpec.getAdSenseColorUrl());
			}
			LogHelper.i("AdsView", "mAdSpec.getAdSenseAlternateColor()" + adSpec.getAdSenseAlternateColor());
			LogHelper.i("AdsView", "mAdSpec.getAdSenseAlternateAdUrl()" + adSpec.getAdSenseAlternateAdUrl());
			LogHelper.i("AdsView", "google view is null:" + (googleView == null));
			// googleView is queued into the layout first, and then asked to show ads with the
			// updated spec.
			uiHandler.post(new ViewAdRunnable((AdsView) viewRef.get(), googleView));
			googleView.showAds(adSenseSpec);
		} catch (Exception e) {
			LogHelper.d("AdsView", "refresh Google Error...");
			e.printStackTrace();
			handler.sendEmptyMessage(12);
		}
	}
	
	/**
	 * Color extras are added only when non-empty, and setExtras is skipped when both are empty.
	 * Any exception hands off to googleRunnable through View.post.
	 */
	void refreshAdMobAds() {
		try {
			LogHelper.d("AdsView", "refreshAdMob Ads.");
			if (adMobView != null && adSpec != null) {
				AdRequest request = new AdRequest();
				Map<String, Object> extras = new HashMap<String, Object>();
				LogHelper.i("AdsView", "ADMOB bg:" + adSpec.getAdMobBackgroundColor());
				LogHelper.i("AdsView", "ADMOB text color:" + adSpec.getAdMobTextColor());
				if (!TextUtils.isEmpty(adSpec.getAdMobBackgroundColor())) {
					extras.put("color_bg", adSpec.getAdMobBackgroundColor());
				}
				if (!TextUtils.isEmpty(adSpec.getAdMobTextColor())) {
					extras.put("color_text", adSpec.getAdMobTextColor());
				}
				if (!extras.isEmpty()) {
					request.setExtras(extras);
				}
				request.setTesting(false);
				request.addKeyword(adSpec.getAdMobKeyword());
				adMobView.loadAd(request);
				LogHelper.i("AdsView", "loadad admobgoogle.....");
			}
		} catch (Exception e) {
			LogHelper.d("AdsView", "refreshAdMob Ads Error...");
			e.printStackTrace();
			this.post(googleRunnable);
		}
	}
	
	void refreshInMobiAds() {
		LogHelper.d("AdsView", "refresh InMobi Ads.");
		if (inMobiView != null) {
			LogHelper.d("AdsView", "load New InMobi Ad ...");
			inMobiView.loadNewAd();
		}
	}
	
	/**
	 * 窗口可见性变化时启动或停止广告切换计时器。
	 */
	@Override
	 protected void onWindowVisibilityChanged(int visibility){
        super.onWindowVisibilityChanged(visibility);
        
        LogHelper.e("AdsView", getContext().getClass().getName()+"  *****onWindowVisibilityChanged :"+(visibility == View.VISIBLE));
        
		// Any other value, INVISIBLE or GONE, stops swapping. Showing the window again reschedules
		// with a fresh runner.
		if (visibility == View.VISIBLE) {
				this.manageAdIntervalTimer(true);
				LogHelper.i("AdsView", "start manageAdIntervalTimer..");
		} else {
				this.manageAdIntervalTimer(false);
				LogHelper.i("AdsView", "cancel manageAdIntervalTimer ...");
		}
	}
	
	public static boolean isInTestMode() { return testMode; }
	
	/**
	 * When adPlacement is set, the placement-specific spec is used. If defaultPolicy is null or
	 * parsing throws, adSpec keeps whatever value it had before. refreshTimer is cancelled only
	 * once an adSpec exists, so RefreshTask keeps firing until then.
	 */
	void getAdPolicy() {
		LogHelper.i("AdsView", "Get Ad Policy");
		if (context != null) {
			BetaAdPolicyItem configInfo = ConfigHelper.getConfigInfo(context);
			if (configInfo != null) {
				mainConfig = ConfigHelper.getMainConfigSpec();
				String specialPolicy = configInfo.mSpecialPolicy;
				String defaultPolicy = configInfo.mDefaultPolicy;
				if (defaultPolicy != null) {
					try {
						if (adPlacement != null) {
							adSpec = AdSpec.getSpecAdSpec(defaultPolicy, specialPolicy, adPlacement);
						} else {
							adSpec = AdSpec.getAdSpec(defaultPolicy, specialPolicy);
						}
					} catch (Exception e) {
						LogHelper.i("AdsView", "Get Ad Policy Error...");
						e.printStackTrace();
					}
				}
				if (adSpec != null) {
					if (refreshTimer != null) {
						refreshTimer.cancel();
						refreshTimer = null;
					}
					if (adSpec.isEnable()) {
						// Read before initAdViews so that isInTestMode sees the current value when
						// the AdSense spec is built.
						testMode = ConfigHelper.isTestMode(context);
						initAdViews();
						manageAdIntervalTimer(true);
					} else {
						hideDefaultAd();
					}
				} else {
					hideDefaultAd();
				}
			}
		}
	}
	
	/**
	 * Sends message 8 with mainConfig before the runnables are created. Requires adSpec to be
	 * non-null, since the AdSense check dereferences it.
	 */
	public void initAdViews() {
		Message msg = new Message();
		msg.obj = mainConfig;
		msg.what = 8;
		
		handler.sendMessage(msg);
		
		LogHelper.i("AdsView", "initAdMobView Start...");
		try{
			adMobRunnable = new AdMobRunnable(this);
		}catch(Exception e){
			LogHelper.i("AdsView", "initAdMobView Error...");
			e.printStackTrace();
			//an error occured ,should run next task
			this.post( googleRunnable);
		}  
		LogHelper.i("AdsView", "admob runnable is null:" + (adMobRunnable == null));
		LogHelper.i("AdsView", "initAdMobView End...");
		LogHelper.i("AdsView", "initGoogleAdView Start...");
		// Created before the AdSense checks, so it exists even when the AdSense fields are
		// incomplete.
		googleRunnable = new GoogleRunnable(this);	
		// All four AdSense fields must be non-empty. Otherwise adSenseSpec keeps its previous
		// value.
		if (!TextUtils.isEmpty(adSpec.getAdSenseClientId()) &&
				!TextUtils.isEmpty(adSpec.getAdSenseCompanyName()) &&
				!TextUtils.isEmpty(adSpec.getAdSenseAppName()) &&
				!TextUtils.isEmpty(adSpec.getAdSenseChannelId())) {
			try{
				// Page contents are used only when non-empty and the policy enables contents-based
				// AdSense.
				if (!TextUtils.isEmpty(contents)&& adSpec.isGetAdsenseByContents()) {
					adSenseSpec = new ExtendedAdSenseSpec(adSpec.getAdSenseClientId()).setContents(contents);
					adSenseSpec.setCompanyName(adSpec.getAdSenseCompanyName());
					adSenseSpec.setAppName(adSpec.getAdSenseAppName());
					adSenseSpec.setChannel(adSpec.getAdSenseChannelId());
					
				} else {
					adSenseSpec = new ExtendedAdSenseSpec(adSpec.getAdSenseClientId());
					adSenseSpec.setCompanyName(adSpec.getAdSenseCompanyName());
					adSenseSpec.setAppName(adSpec.getAdSenseAppName());
					adSenseSpec.setChannel(adSpec.getAdSenseChannelId());					
				}
								
				if (isInTestMode()) adSenseSpec.setAdTestEnabled(true);
			 
			}catch(Exception e){
				LogHelper.i("AdsView", "initGoogleAdView Error...");
				e.printStackTrace();
				handler.sendEmptyMessage(12);
			}   
			LogHelper.i("AdsView", "initGoogleAdView End...");

			}

		LogHelper.i("AdsView", "initInmobiView Start...");
		try {
			inMobiRunnable = new InMobiRunnable(this);
		}catch(Exception e ){
			LogHelper.e("AdsView", "init inmobi view error...");
			e.printStackTrace();
			this.post( googleRunnable);
		}
	}
	
	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
	}

	/**
	 * manageAdIntervalTimer(false) cancels the swap timer only if adSpec is set. Once context is
	 * null, getAdPolicy, initDefaultView and checkPackageInstalled all do nothing.
	 */
	public void release() {
		
		this.manageAdIntervalTimer(false);
		
		if ( refreshTimer != null ) {
			refreshTimer.cancel();
			refreshTimer.purge();
			refreshTimer = null;
		}
		
		if ( inMobiView != null ) {
			inMobiView = null;
		}
		if ( defaultAdView != null ) {
			defaultAdView = null;
		}
		
		if ( googleView != null ) {
			googleView = null;
		}
		
		if ( adMobView != null ) {
			adMobView = null;			
		}
		
		if ( context != null ) {
			context = null;
		}
		
		System.gc();
		System.gc();
		System.gc();
		System.gc();
	}
	


	public synchronized void requestAdParameters(){
		requestThread=new Thread((Runnable) null);
		requestThread.start();
	}

	public void setAdplacement(String adPlacement){
		this.adPlacement=adPlacement;
	}
	
	/**
	 * Must be set before initAdViews to affect the AdSense spec it builds.
	 */
	public void setContents(String contents) {
		this.contents = contents;
	}
	public void setWebEquivalentUrl(String webEquivalent) {
		this.webEquivalentUrl = webEquivalent;
	}
	
	/**
	 * Runs once per swap. It only logs a warning until manageAdIntervalTimer has built a runner.
	 */
	public void showAd() {
		LogHelper.d("AdsView", "Swaping ads." );
		if ( runner != null ) {
			
			LogHelper.i("AdsView", "runner is not null");
			runner.runNextTask();
		} else {
			LogHelper.w("AdsView", "Runner unavailabe...");
		}
	}
	
    /**
     * Same effect as the window becoming hidden. refreshTimer and the current ad are left as they
     * are.
     */
    public void stopShowAds() {
    	this.manageAdIntervalTimer(false);
    }

}
