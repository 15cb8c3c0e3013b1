package com.skplanet.tad;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.skplanet.tad.common.AdEnvironment;
import com.skplanet.tad.common.Logger;
import com.skplanet.tad.content.Content;
import com.skplanet.tad.content.MraidContent;
import com.skplanet.tad.controller.AdActionListener;
import com.skplanet.tad.controller.AdDownloader;
import com.skplanet.tad.controller.AdRequestListener;
import com.skplanet.tad.controller.AdRequestParams;
import com.skplanet.tad.mraid.view.MraidView;
import com.skplanet.tad.mraid.view.MraidViewListener;
import com.skplanet.tad.protocol.InAppResponse;

import java.text.SimpleDateFormat;
import java.util.Date;

public class AdFloating extends FrameLayout implements AdActionListener, MraidViewListener {

	private Context context;
	private MraidView mraidView;
	private Window parentWindow = null;
	/** ad size */
	private int adWidth = 100; // 100 dp
	private int adHeight = 100; // 100 dp
	
	/** used to notify events to AdFloating owner */
	AdFloatingListener listener = null;

	/** slot no  */
	private int slotNo = 103;

	/** client id */
	private String clientId = null;

	/** x coordinate of ad area */
	private int posX;
	/** y coordinate of ad area */
	private int posY = 0;
	
	private AdRequest adRequest;

	/** flag of test mode */
	private boolean testMode = false;

	/** flag of destroy method calling */
	private boolean destroyed = false;

	/** flag of ad loading */
	private boolean ready = false;

	/** flag of ad shown */
	private boolean showing = false;

	/** task object that downloads ad html */
	private AdDownloader adRequestTask;

	/** downloaded ad object */
	private Content downloadedAd;

	/** the seconds of delay before view is closed, automatically */
	private int autoCloseSeconds = 0;

	/** screen density */
	private float density;
	
	/**
	 * Constructor for Java
	 * */
	public AdFloating(Activity context) {
		super(context);
		Logger.info("AdFloating.AdFloating() is called.");

		this.context = context;
	
		prepareEnvironment();

		// retrieve screen density
		Display display = ((WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		DisplayMetrics dm = new DisplayMetrics();

		if (display != null)
			display.getMetrics(dm);

		if (dm != null)
			density = dm.density;
	}

	private void prepareEnvironment(){
		AdEnvironment.getInstance(context).prepare();
	}

	/**
	 * Constructor for XML Layout file
	 * */
	public AdFloating(Context context, AttributeSet attrs, int defStyle) { 
		super(context, attrs, defStyle);
		this.context = context;
		prepareEnvironment();
		density = getResources().getDisplayMetrics().density;
	}

	/**
	 * Constructor for XML Layout file
	 * */
	public AdFloating(Context context, AttributeSet attrs) { 
		super(context, attrs); 
		this.context = context;
		prepareEnvironment();
		density = getResources().getDisplayMetrics().density;
	}
	
	/**
	 * Converts the dp size to pixels, rounding to the nearest pixel; at density 1.5, 100 dp gives
	 * (int)(150.5) = 150 px.
	 */
	private FrameLayout.LayoutParams createLayoutParams()
	{
		int width = (int) (adWidth * density + 0.5f);
		int height = (int) (adHeight * density + 0.5f);
		
		return new FrameLayout.LayoutParams(width, height);
	}
	
	/**
	 * Pulls the start coordinate back so that the item ends at max; for example xy 700, wh 300,
	 * max 900 gives 600. A start that is already too small or negative is left as it is, and an
	 * item wider than max gives a negative start.
	 */
	private int clampMargin(int xy, int wh, int max)
	{
		if (xy + wh > max)
			xy = max - wh;
		
		return xy;
	}
	
	/**
	 * Empty on purpose: visibility set from outside is ignored, and the ad appears or goes away
	 * only by being added to or removed from the parent window.
	 */
	@Override
	public void setVisibility(int visibility) {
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
	 * returns a boolean value indicating whether the current ad downloaded from server is ready to use or not.
	 * you should call the showAd method after the isReady method returns true. 
	 * @return a boolean value indicating whether the current ad downloaded from server is ready to use or not.
	 * @see AdFloating#showAd(int, int)
	 */
	public boolean isReady() {
		Logger.info("AdFloating.isReady() is called.");

		return ready;
	}

	/**
	 * sets the listener for receiving the AdFloating event.
	 * AdFloatingListener is called for event notification, when the state of the AdFloating object is changed.
	 * @param listener
	 * @see AdFloatingListener
	 */
	public void setListener(AdFloatingListener listener) {
		Logger.info("AdFloating.setListener() is called.");

		this.listener = listener;
	}

	/**
	 * sets the client ID.
	 * In order to work the AdFloating object, client ID must be assigned in your program.
	 * If client id is not valid, ad will not be shown in the application.
	 * @param clientId
	 * @see AdFloating#loadAd()
	 * @see AdFloating#loadAd(AdRequest)
	 */
	public void setClientId(String clientId) {
		Logger.info("AdFloating.setClientId() is called.");

		this.clientId = clientId;
	}
	
	/**
	 * sets the slot number. the valid values are 103 and 101.
	 * @param slotNo
	 * @see AdFloating#loadAd(AdRequest)
	 */
	public void setSlotNo(int slotNo) {
		Logger.info("AdFloating.setSlotNo() is called.");

		this.slotNo = slotNo;
	}

	/**
	 * sets to test mode. you should not set this flag to true when real users use your application.
	 * @param testMode
	 * @see AdFloating#loadAd()
	 * @see AdFloating#loadAd(AdRequest)
	 */
	public void setTestMode(boolean testMode) {
		Logger.info("AdFloating.setTestMode() is called.");

		this.testMode = testMode;
	}
	
	/*
	 * sets the logging level
	 */
	public void setLogLevel(int level) {
		Logger.setLevel(level);
	}
	
	/*
	 * sets the parent window from which the AdFloating is created.
	 */
	public void setParentWindow(Window window) {
		Logger.info("AdFloating.setParentWindow() is called.");

		parentWindow = window;
	}
	
	public void setDailyFrequency(int maxCount) {
		Logger.info("AdFloating.setDailyFrequency() is called.");

		// 0 is valid. It disables showing ad, today.
		if (maxCount < 0) {
			Logger.info("Daily Frequency cannot have a negative value.");
			return;
		}
		
		SharedPreferences defaultPref = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = defaultPref.edit();
		if (editor == null)
			return; // failed to open preference with editor mode
		
		final String KEY_MAX_COUNT = "TAD_FLOATING_DAILY_FREQUENCY";
		
		editor.putInt(KEY_MAX_COUNT, maxCount);
		editor.commit();	
	}

	/**
	 * downloads ad html in the background.
	 */
	public void loadAd() throws Exception {
		Logger.info("AdFloating.loadAd() is called.");
		loadAd(null);
	}
	
	public void loadAd(AdRequest adReq) throws Exception {
		Logger.info("AdFloating.loadAd(adRequest) is called.");
		this.adRequest = adReq;

		adWidth = 100; // 100 dp
		adHeight = 100; // 100 dp
		
		final String KEY_PREFIX = "TAD_FLOATING_";
		
		Logger.info("step 1 : check instance ...");
		
		if (destroyed) {
			Logger.error("AdFloating.loadAd(), The instance is already destroyed.");
			throw new Exception("The instance is already destroyed.");
		}
		
		Logger.info("step 2 : check essential permissions ...");
		
		if (!AdEnvironment.getInstance(context).hasRequiredPermissions()){
			Logger.error("AdFloating.loadAd(), The required permission is not defined in AndroidManifest.xml.");
			throw new Exception("The required permission is not defined in AndroidManifest.xml.");
		}
		
		Logger.info("step 3 : check essential activities ...");
		
		if (!AdEnvironment.getInstance(context).hasRequiredActivities()){
			Logger.error("AdFloating.loadAd(), The required activity is not defined in AndroidManifest.xml.");
			throw new Exception("The required activity is not defined in AndroidManifest.xml.");
		}

		Logger.info("step 4 : check client id ...");

		if (!AdEnvironment.getInstance(context).isValidClientId(clientId)){
			Logger.error("AdFloating.loadAd(), The client id is invalid.");
			throw new Exception("The client id is invalid.");
		}
		
		Logger.info("step 5 : check slot number ...");

		if (slotNo != 103 && slotNo != 101){
			Logger.error("AdFloating.loadAd(), The slot no is invalid.");
			throw new Exception("The slot no is invalid.");
		}
				
		Logger.info("step 6 : check proguard ...");
		
		// Fails when the class has been removed or renamed during shrinking, which the response
		// handling relies on.
		try{
			Class.forName("com.skplanet.tad.protocol.InAppResponseRich");
		}
		catch (Exception e){
			Logger.error("AdFloating.loadAd(), The proguard setting is invalid.");
			throw new Exception("The proguard setting is invalid.");
		}
		
		Logger.info("step 7 : check OS Version ...");
		
		if (Build.VERSION.SDK_INT < 9){
			Logger.error("AdFloating.loadAd(), OS Version is lower than Gingerbread.");
			throw new Exception("OS Version is lower than Gingerbread.");
		}
		
		Logger.info("step 8 : checkDailyFrequency ...");
		
		// check daily frequency
		SharedPreferences defaultPref = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = defaultPref.edit();
		
		// These keys must match the key written in setDailyFrequency; "TAD_FLOATING_" +
		// "DAILY_FREQUENCY" gives the same string stored there.
		final String KEY_MAX_COUNT = KEY_PREFIX + "DAILY_FREQUENCY";
		final String KEY_DAILY_LAST_SHOWN_DATE = KEY_PREFIX + "LAST_SHOWN_DATE";
		final String KEY_DAILY_SHOWN_COUNT= KEY_PREFIX + "DAILY_COUNT";
		
		int maxCount = defaultPref.getInt(KEY_MAX_COUNT, -1);
		Logger.error("freqeuncyCount : " + maxCount);

		// -1 is the default when setDailyFrequency was never called and means no daily limit; a
		// stored 0 is a real limit that refuses every load, since 0 <= count always holds.
		if (maxCount != -1) {
			// use daily frequency
			
			String lastShownDate = defaultPref.getString(KEY_DAILY_LAST_SHOWN_DATE, "");
			final String TODAY =todayDate();
			
			int count = 0;
			
			if (lastShownDate.equals(TODAY)) {
				// may be over maxCount
				count = defaultPref.getInt(KEY_DAILY_SHOWN_COUNT, 0);
			}
			
			// The stored count is reused only when it was written today; any other stored date, or
			// none, counts as zero shows so far, so the limit resets at the first load on a new
			// local date.
			Logger.error("count : " + count);
			
			// Hitting the limit reports NO_FILL to the listener and returns without throwing, so
			// the caller sees the same result as a server with no ad to give.
			if (maxCount <= count) {
				Logger.info("The DailyFrequency limit may have been reached.");
				notifyAdFailed(AdRequest.ErrorCode.NO_FILL);
				return;
			}
			
			if (!lastShownDate.equals(TODAY)) {
				// date changed
				editor.putString(KEY_DAILY_LAST_SHOWN_DATE, TODAY);
				count = 0;
			}
			
			Logger.error("before count : " + count);
			// The counter grows when a load is started, not when the ad is shown, so a download
			// that fails or an ad that is never shown still uses up one of the day's allowed
			// loads.
			count++;
			Logger.error("after count : " + count);
			editor.putInt(KEY_DAILY_SHOWN_COUNT, count);
			editor.commit();
		}
				
		// start downloading html resources
		notifyAdWillLoad();

		// Only one download runs at a time; a new loadAd cancels the one still in progress.
		if (adRequestTask != null)
			adRequestTask.cancelDownload();

		adRequestTask = new AdDownloader(context, requestListener, clientId, slotNo,
				testMode, adRequest);

		adRequestTask.execute(new String[]{""});
	}

	/**
	 * shows the downloaded html view on the screen.
	 * before calling the showAd method, you should call the isReady method to check whether loading is completed.
	 * @param pos_x x coordinate of ad position
	 * @param pos_y y coordinate of ad position
	 * @see AdFloating#isReady()
	 */
	public void showAd(int pos_x, int pos_y) throws Exception {
		Logger.info("AdFloating.showAd() is called.");


		if (destroyed) {
			Logger.error("AdFloating.showAd(), The instance is already destroyed.");
			throw new Exception("The instance is already destroyed.");
		}

		if (parentWindow == null) {
			Logger.error("AdFloating.showAd(), The parent window is not found. You should set the parent window using setParentWindow() function.");
			throw new Exception("The parent window is not found. You should set the parent window using setParentWindow() function.");
		}
		
		if (showing) {
			Logger.error("AdFloating.showAd(), Ad is already shown.");
			throw new Exception("Ad is already shown.");
		}

		if (!ready) {
			Logger.error("AdFloating.showAd(), Nothing is ready to show.");
			throw new Exception("Nothing is ready to show.");
		}
		
	
		// flag off
		ready = false;

		// show Msg
		if (downloadedAd != null && downloadedAd.getAdType() != null) {
	
			if (downloadedAd.getAdType() == Content.AD_TYPE.MRAID) {
			
				AdRequestParams adRequestParams = AdRequestParams.create(clientId, slotNo, downloadedAd.getTitle(), downloadedAd.getLandingUrl(), testMode);

				// The position is only saved here; it is used once the MRAID view reports that it
				// has loaded and showView runs.
				this.posX = pos_x;
				this.posY = pos_y;

				mraidView = new MraidView(getContext(), MraidView.ViewType.FLOATING, adRequestParams, this, this);		
				mraidView.setDefaultSize(adWidth, adHeight);
				mraidView.loadUrl(((MraidContent) downloadedAd).getSourceUrl());

	
				// touching the ad cancels the automatic closing
				mraidView.setOnTouchListener(new OnTouchListener() {
					public boolean onTouch(View v, MotionEvent event) {
						messageHandler.removeMessages(MESSAGE_DESTROY);
						return false;
					}
				});
			}
			
		} else {
			Logger.error("AdFloating.showAd(), mDownloadedAd is null, mDownloadedAd.getAdType() is null");
			throw new Exception("Nothing is ready to show.");
		}
		
		
	}

	public void moveAd(int pos_x, int pos_y) throws Exception {
		Logger.info("AdFloating.moveAd() is called.");
		
		if (destroyed) {
			Logger.error("AdFloating.moveAd(), The instance is already destroyed.");
			throw new Exception("The instance is already destroyed.");
		}

		if (!showing) {
			Logger.error("AdFloating.moveAd(), Ad is not showing.");
			throw new Exception("Ad is not showing.");
		}
		

		if (mraidView == null) {
			Logger.error("AdFloating.moveAd, MraidView is null");
			throw new Exception("internal error");
		}
		
		// commit moving
		try {
			FrameLayout.LayoutParams lp = (LayoutParams) getLayoutParams();

			FrameLayout androidWindowContentLayout = (FrameLayout) parentWindow.getDecorView().findViewById(android.R.id.content);
			int top = androidWindowContentLayout.getTop();
		
			Display display = ((WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
			DisplayMetrics dm = new DisplayMetrics();
			display.getMetrics(dm);
			int screenWidth = dm.widthPixels;
			int screenHeight = dm.heightPixels;

			// Positions are taken in dp and rounded to pixels the same way as the size, so the
			// clamping below compares pixels with pixels.
			int leftMargin = (int) (pos_x * density + 0.5f);
			int topMargin = (int) (pos_y * density + 0.5f);

			int width = (int) (adWidth * density + 0.5f);
			int height = (int) (adHeight * density + 0.5f);

			leftMargin = clampMargin(leftMargin, width, screenWidth);
			// The height limit leaves out the space above the window content area, so topMargin is
			// counted from the top of the content view and the ad stays inside it.
			topMargin = clampMargin(topMargin, height,  screenHeight - top);

			if (lp != null) {
				lp.leftMargin = leftMargin;
				lp.topMargin = topMargin;
				
				setLayoutParams(lp);
			}
		} catch (Exception e) {
			Logger.warn("AdFloating.moveAd(), exception <<");
			Logger.warn(e.toString());
			Logger.warn("AdFloating.moveAd(), exception >>");
			throw new Exception("internal error");
		}
	}
	
	public void closeAd() {
		Logger.info("AdFloating.closeAd() is called.");

		if (destroyed) {
			Logger.warn("AdFloating.closeAd(), AdFloating is already destroyed.");
			return;
		}
		
		if (!showing) {
			Logger.warn("AdFloating.closeAd(), ad is not showing.");
			return;
		}
		
		destroyView(false);
	}
	
	/**
	 * destroys the AdFloating object and resource associated with object.
	 * release resources such as threads and network objects.
	 * after calling this method, you should not call any other methods including this destroy method on the AdFloating object.
	 */
	public void destroyAd() {
		Logger.info("AdFloating.destroyAd() is called.");
		
		if (destroyed) {
			Logger.warn("AdFloating.destroyAd(), the instance is already destroyed.");
			return;
		}

		// wrap up envirnment
		AdEnvironment.getInstance(context).release();
		
		// flag off
		destroyed = true;
		ready = false;
		showing = false;

		// remove listener
		listener = null;
		
		if (adRequestTask != null) {
			adRequestTask.cancelDownload();
			adRequestTask = null;
		}

		// Runs after the listener is cleared, so destroying a showing ad never sends onAdClosed.
		destroyView(false);
		
	}

	/** downloaded ad request listener */
	private AdRequestListener requestListener = new AdRequestListener() {

		@Override
		public void onFailed(AdRequest.ErrorCode error) {

			if (destroyed) {
				Logger.warn("AdFloating.DownloaderListener.onFailed(), the instance is already destroyed.");
				return;
			}

			notifyAdFailed(error);
		}

		@Override
		public void onNoFill() {
			if (destroyed) {
				Logger.warn("AdFloating.DownloaderListener.onNoFill(), the instance is already destroyed.");
				return;
			}

			notifyAdFailed(AdRequest.ErrorCode.NO_FILL);
		}

	
		@Override
		public void onFinished(int adType, Object data) {
			if (destroyed) {
				Logger.warn("AdFloating.DownloaderListener.onFinished(), the instance is already destroyed.");
				return;
			}

			// A result of any other type is dropped without a failure event, so the caller gets
			// neither onAdLoaded nor onAdFailed.
			if ( !(data instanceof InAppResponse) ){
				Logger.warn("AdFloating.DownloaderListener.onFinished(), the object is not instance of InAppResponse.");
				return;
			}

			InAppResponse response = (InAppResponse) data;
			// The ad is built at the size set by loadAd; ready is set only through notifyAdLoaded,
			// after the content is stored.
			downloadedAd = new MraidContent(adWidth, adHeight, response.c_url);
			downloadedAd.setTitle(response.x_bypass);
			downloadedAd.setLandingUrl(response.x_products);

			notifyAdLoaded();

		}
	};

	/**
	 * The view is added to the screen only after its content has loaded, and the step is posted to
	 * the handler so it runs on the thread that owns the handler.
	 */
	@Override
	public void onLoaded(MraidView view) {
		
		// show ad
		messageHandler.sendEmptyMessage(MESSAGE_SHOW);
	}
	
	@Override
	public void onResized(MraidView view) {
		notifyAdResized();
	}

	/**
	 * Only the main view's close goes through destroyView; any other view is closed and released
	 * here and does not end the floating ad.
	 */
	@Override
	public void onClosed(MraidView view) {
		if (view != null) {
			if (view == mraidView) {
				// the main ad view was closed
				destroyView(true);
			} else {
				// close a view other than the main ad view
				view.closeContent();
				view.releaseResources();
			}
		}
	}

	@Override
	public void onExpandClosed(MraidView view) {
		notifyAdExpandClosed();
	}

	@Override
	public void onResizeClosed(MraidView view) {
		notifyAdResizeClosed();
	}

	@Override
	public void onExpanded(MraidView view) {
		notifyAdExpanded();
	}
	
	@Override
	public void onClicked(MraidView view) {
	}

	/**
	 * specifies delay before ad is closed, automatically.
	 * the 'automatically closing feature' is active if the 'seconds' parameter is larger than zero.
	 * the 'automatically closing feature' is deactivated if the 'seconds' parameter is zero.
	 * if seconds is bigger than zero and smaller than 5, seconds is regarded as 5 which is minimum value of the period.
	 * @param seconds
	 */
	public void setAutoClose(int seconds) {
		Logger.info("AdFloating.setAutoClose() is called.");

		// Zero or negative turns auto-close off; other values are kept within 5 to 10 seconds, for
		// example 3 gives 5 and 30 gives 10.
		if (seconds <= 0)
			seconds = 0;
		else if (seconds < 5) {
			Logger.info("AdFloating.setAutoClose() is called. The minimum value is 5 seconds.");
			seconds = 5;
		}
		else if (seconds > 10) {
			Logger.info("AdFloating.setAutoClose() is called. The maximum value is 10 seconds");
			seconds = 10;
		}
		

		autoCloseSeconds = seconds;
		
	
	}

	/** constant value for message */
	private static final int MESSAGE_SHOW = 1000;

	/** constant value for message */
	private static final int MESSAGE_DESTROY = 1001;
	
	/** handler of showing/closing messages */
	private Handler messageHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MESSAGE_SHOW:
				if (destroyed) {
					Logger.warn("in AdFloating.handleMessage(), AdFloating is already destroyed.");
					return;
				}
				showView();
				break;

			case MESSAGE_DESTROY:
				destroyView(false);
				break;
			}
		}
	};


	/**
	 * Adds the MRAID view to this layout and then adds this layout to the parent window at the
	 * clamped position. If anything throws, showing stays false and no auto-close timer is left
	 * running.
	 */
	private void showView()
	{
		try {
			addView(mraidView, createLayoutParams());
			mraidView.onShown();

			//showAd
			FrameLayout androidWindowContentLayout = (FrameLayout) this.parentWindow.getDecorView().findViewById(android.R.id.content);
			int top = androidWindowContentLayout.getTop();
			
			Display display = ((WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
			DisplayMetrics dm = new DisplayMetrics();
			display.getMetrics(dm);
			int screenWidth = dm.widthPixels;
			int screenHeight = dm.heightPixels;

			int width = (int) (adWidth * density + 0.5f);
			int height = (int) (adHeight * density + 0.5f);
			int leftMargin = (int) (posX * density + 0.5f); // left
			int topMargin = (int) (posY * density + 0.5f); // top

			FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(width, height, Gravity.NO_GRAVITY);

			leftMargin = clampMargin(leftMargin, width, screenWidth);
			topMargin = clampMargin(topMargin, height,  screenHeight - top);
			
			params.leftMargin = leftMargin;
			params.topMargin = topMargin;

			//layout add 
			if (this.parentWindow != null)
				this.parentWindow.addContentView(this, params);
			else
				Logger.warn("AdFloating.showAd(), mParentView is null");

			// start closing timer
			if (autoCloseSeconds > 0) {
				// The timer starts only after the view is added, so the auto-close delay is
				// measured from when the ad appears.
				messageHandler.sendEmptyMessageDelayed(MESSAGE_DESTROY, autoCloseSeconds * 1000);		
			}
			
			showing = true;
			
		} catch (Exception e) {
			showing = false;

			Logger.warn("AdFloating.showView(), exception <<");
			Logger.warn(e.toString());
			Logger.warn("AdFloating.showView(), exception >>");
		}
	}

	/**
	 * byClose is passed to onAdClosed unchanged: true when the main MRAID view closed itself,
	 * false for closeAd, destroyAd and auto-close. onAdClosed is called only while an MRAID view
	 * still exists, so a second call sends no second event. A pending auto-close is removed, so it
	 * cannot close an ad shown later.
	 */
	private void destroyView(boolean byClose) {
		showing = false;
		messageHandler.removeMessages(MESSAGE_DESTROY);

		try {

			this.removeAllViews();

			if (mraidView != null) {

				mraidView.closeContent();
				mraidView.releaseResources();
				mraidView = null;
				notifyAdClosed(byClose);
			}

			((ViewGroup) this.getParent()).removeView(this);

		} catch (Throwable e) {

			Logger.warn("AdFloating..destroyView(), removeView(), exception <<");
			Logger.warn(e.toString());
			Logger.warn("AdFloating..destroyView(), removeView(), exception >>");
		}
	}

	private void notifyAdFailed(AdRequest.ErrorCode error) {

		Logger.info("AdFloatingListener.onAdFailed(" +  error.name() + ") will be called.");
		if (listener != null)
			listener.onAdFailed(error);
	}

	private void notifyAdWillLoad() {

		Logger.info("AdFloatingListener.onAdWillLoad() will be called.");

		if (listener != null)
			listener.onAdWillLoad();
	}

	private void notifyAdLoaded() {

		ready = true;
		Logger.info("AdFloatingListener.onAdLoaded() will be called.");

		if (listener != null)
			listener.onAdLoaded();
	}

	private void notifyAdClicked() {

		Logger.info("AdFloatingListener.onAdClicked() will be called.");

		if (listener != null)
			listener.onAdClicked();
	}

	private void notifyAdClosed(boolean byClose) {

		Logger.info("AdFloatingListener.onAdClosed() will be called.");

		if (listener != null)
			listener.onAdClosed(byClose);
	}

	private void notifyAdResized() {

		Logger.info("AdFloatingListener.onAdResized() will be called.");

		if (listener != null)
			listener.onAdResized();
	}
	
	private void notifyAdExpanded() {

		Logger.info("AdFloatingListener.onAdExpanded() will be called.");

		if (listener != null)
			listener.onAdExpanded();
	}
	
	private void notifyAdResizeClosed() {

		Logger.info("AdFloatingListener.onAdResizeClosed() will be called.");

		if (listener != null)
			listener.onAdResizeClosed();
	}

	private void notifyAdExpandClosed() {

		Logger.info("AdFloatingListener.onAdExpandClosed() will be called.");

		if (listener != null)
			listener.onAdExpandClosed();
	}

	private void notifyAdPresentScreen() {

		Logger.info("AdFloatingListener.onAdPresentScreen() will be called.");

		if (listener != null)
			listener.onAdPresentScreen();
	}
	
	private void notifyAdDismissScreen() {

		Logger.info("AdFloatingListener.onAdDismissScreen() will be called.");

		if (listener != null)
			listener.onAdDismissScreen();
	}
	
	private void notifyAdLeaveApplication() {

		Logger.info("AdFloatingListener.onAdLeaveApplication() will be called.");

		if (listener != null)
			listener.onAdLeaveApplication();
	}

	@Override
	public void onDismissScreen() {
		notifyAdDismissScreen();	
	}

	@Override
	public void onLeaveApplication() {
		notifyAdLeaveApplication();
	}

	/**
	 * Presenting the full screen is reported to the listener as a click first and then as
	 * present-screen.
	 */
	@Override
	public void onPresentScreen() {
		notifyAdClicked();
		notifyAdPresentScreen();	
	}

	/**
	 * Local date as yyyy-MM-dd, compared as a string against the stored last-shown date, so the
	 * daily limit follows the device's own clock and time zone.
	 */
	private String todayDate() {
		Date date = new Date();
		return new SimpleDateFormat("yyyy-MM-dd").format(date);
	}
	
}
