/*
 * Runs the ID-card capture screen: the owning activity calls these hooks to set up sizes, data,
 * views and focus, then passes each preview frame to activity_processPreview. Frames are resized
 * and passed to a ZXImgUtils detector along with an exposure checker, and the best straightened
 * card seen so far is held in lastestFine. Once a held card is old enough or good enough, its face
 * presence is checked against the requested side and a confirm dialog is shown. Confirming saves
 * two JPEGs and finishes the activity with their paths; cancelling discards the card and detection
 * resumes. The shared flags waitingConfirm and checkIDCard_started gate frame processing and
 * focusing, and per-side statistics go to AuthImplHelper's stat data.
 */
package com.zx.android.api.impl_v3;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.hardware.Camera;
import android.os.Handler;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import apphi.framework.android.ui.MaskView;
import apphi.framework.android.ui.dialog.DialogUtils;
import apphi.framework.android.utils.CameraHelper;
import apphi.framework.android.utils.ImageFileUtils;
import apphi.framework.android.utils.LayoutUtils;
import apphi.framework.android.utils.TwinkleShowHelper;
import apphi.jcommon.utils.JStrUtils;

import com.ocr.imagehelper.ImageHelper;
import com.zx.android.api.impl_v3.utils.FaceUtils2;
import com.zx.android.api.impl_v3.utils.FocusHelper;
import com.zx.android.api.impl_v3.utils.IDCardUIUtils;
import com.zx.android.api.impl_v3.utils.ToastUtils;
import com.zx.android.imgutils.BitmapHelper;
import com.zx.android.imgutils.ZXImgTimeCostRecord;
import com.zx.android.imgutils.ZXImgUtils;

import java.io.File;


@SuppressLint("ClickableViewAccessibility")
public class ScanIDCardActivityHelper {
	
	public static final String PARAM_AUTOSHOOT = "PARAM_AUTOSHOOT";
	public static final String PARAM_FRONTORBACK = "PARAM_FRONTORBACK";
	
	/**
	 * The detector is initialised with 600 by 600 before any frame arrives; activity_cancel
	 * releases it.
	 */
	public ScanIDCardActivityHelper(ScanIDCardActivity activity,Activity that) {
		plugin = activity;
		this.that = that;
		zxImgUtils = new ZXImgUtils();
		zxImgUtils.initIDCardDetect(600,600);
	}
	
	/**
	 * Dereferences previewFrame and helper, so activity_initView and activity_initData must have
	 * run first. byUser is stored per side in the stat data, then any held card bitmaps are freed.
	 */
	void activity_cancel(boolean byUser){
		if(zxImgUtils != null){
			zxImgUtils.releaseIDCardDetect();
		}
		previewFrame.stopTwinkleCorner();
		if(arg_frontOrBack){
			helper.getStatData().idcardFrontCanceled = byUser;
		}else{
			helper.getStatData().idcardBackCanceled = byUser;
		}
		tryDestroyLastestFine();
	}
	
	/**
	 * Each recycle has its own try, so a failure on the processed bitmap still lets the raw one be
	 * recycled. Resetting foundTimePoint_ms to -1 restarts the keep-checking timer at the next
	 * detected card.
	 */
	private void tryDestroyLastestFine() {
		if(lastestFine!=null){
			try{
				if(lastestFine.bitmap != null && !lastestFine.bitmap.isRecycled()){
					lastestFine.bitmap.recycle();
				}
			}catch(Exception ex){}
			try{
				if(lastestFine.rawBitmap != null && !lastestFine.rawBitmap.isRecycled()){
					lastestFine.rawBitmap.recycle();
				}
			}catch(Exception ex){}
			lastestFine=null;
			foundTimePoint_ms = -1;
		}
	}
	
	protected boolean activity_isUsePreviewJob() {
		return true;
	}
	
	/**
	 * Set only by the prompt-sound completion callback in activity_initView; until then
	 * activity_processPreview_yuv returns false.
	 */
	private boolean checkIDCard_started = false;
	/**
	 * Reset when checking starts, when the confirm dialog is cancelled and on a face/side
	 * mismatch; used only for the logged elapsed time.
	 */
	private long checkIDCard_started_timePoint = 0;
	private TextView tvSwitch;
	private int frames = 0;
	/**
	 * -1 means no card is held.
	 */
	private long foundTimePoint_ms = -1;

	/**
	 * One instance is reused for every frame because its alternating-check state must persist
	 * between calls.
	 */
	private RawBitmapDataCheckor rawBitmapDataCheckor = new RawBitmapDataCheckor();

	
	/**
	 * When true, activity_processPreview raises both thresholds so capture never completes, and it
	 * empties a per-side folder on the first frame.
	 */
	private static boolean TEST_quality=false;
	
	private static boolean TEST_quality_showLastestFine=false;
	private Bitmap test_lastestBitmap;
	private ImageView test_thumbnailView;
	/**
	 * Skips a bitmap that is already shown; otherwise, on the UI thread, it lazily adds an
	 * ImageView sized 1.5 times the bitmap and recycles the previously shown bitmap.
	 */
	@SuppressWarnings("unused")
	private void debug_showThumbnail(final Bitmap bitmap) {
		if(bitmap != test_lastestBitmap){
			that.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if(test_thumbnailView==null){
						test_thumbnailView = new ImageView(that);
						FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
								(int)(bitmap.getWidth()*1.5f), (int)(bitmap.getHeight()*1.5f), Gravity.TOP);
						that.addContentView(test_thumbnailView,lp);
					}
					test_thumbnailView.setImageBitmap(bitmap);
					if(test_lastestBitmap!=null){
						test_lastestBitmap.recycle();
					}
					test_lastestBitmap = bitmap;
				}
			});
		}
	}

	
	/**
	 * Returns true only once checkIDCard_started is set; the frame data and sizes are not used
	 * here.
	 */
	boolean activity_processPreview_yuv(final byte[] data,int width,int height) {
		if(checkIDCard_started){
			return true;
		}else{
			return false;
		}
	}
	
	/**
	 * Stops the preview job before setting the result so no further frames are processed, then
	 * returns both paths under PARAM_FILEPATH and PARAM_RAW_FILEPATH.
	 */
	private void onIDCardChecked(String IDCARD_FILEPATH,String IDCARD_RAW_FILEPATH){
		if(SDKImpl.useLog()){
			File f = new File(IDCARD_FILEPATH);
			File fr = new File(IDCARD_RAW_FILEPATH);
			ToastUtils.show(this.that, f + "/"+f.length()+","
			+fr + "/" + fr.length());
		}
		plugin.stopPreviewJob();
		Intent intent = new Intent();
		intent.putExtra("PARAM_FILEPATH", IDCARD_FILEPATH);
		intent.putExtra("PARAM_RAW_FILEPATH", IDCARD_RAW_FILEPATH);
		that.setResult(Activity.RESULT_OK, intent);
		that.finish();
	}
	
	/**
	 * Finishes with RESULT_OK, PARAM_RETRY set to true and no file paths.
	 */
	private void letRetry(){
		plugin.stopPreviewJob();
		Intent intent = new Intent();
		intent.putExtra("PARAM_RETRY", true);
		that.setResult(Activity.RESULT_OK, intent);
		that.finish();
	}
	
	private ZXImgUtils zxImgUtils;
	/**
	 * True while a confirm or mode-switch dialog is open; activity_processPreview returns at once
	 * and activity_doFocus does nothing.
	 */
	private boolean waitingConfirm=false;
	/**
	 * Counts consecutive frames without corner points; after more than 20, a message flashes and
	 * the count restarts.
	 */
	private int notFoundPTsTimes = 0;
	/**
	 * The not-found and overexposure paths check this flag so their messages don't overlap.
	 * twinkleMessage itself does not check it.
	 */
	private boolean message_twinkling = false;
	
	/**
	 * Sets the flag on the caller's thread before posting, so a second frame can't start another
	 * message first. When the flashing completes, the side prompt messageText is restored and the
	 * flag cleared.
	 */
	private void twinkleMessage(final String message) {
		message_twinkling = true;
		that.runOnUiThread(new Runnable(){
			@Override
			public void run() {
				tvMessage.setText(message);
				TwinkleShowHelper.show(that, tvMessage,5,300,new TwinkleShowHelper.IOnCompletedListener(){
					@Override
					public void onCompleted() {
						tvMessage.setText(messageText);
						tvMessage.setVisibility(View.VISIBLE);
						message_twinkling = false;
					}
				},null);
			}
		});
	}
	
	@SuppressLint("SdCardPath")
	@SuppressWarnings("unused")
	protected void activity_processPreview(final Bitmap bitmap) {
		if(waitingConfirm){
			return;
		}
		// && binds tighter than ||, so this needs a held card and either enough time since it was
		// first found or quality at least idcard_qualityV2_max. For example, with a 2000 ms
		// duration and a card found at t=10000, only quality can trigger at t=11500, but time
		// alone triggers at t=12000.
		if(lastestFine!=null && (foundTimePoint_ms>0 && (System.currentTimeMillis() - foundTimePoint_ms)>=SDKImpl.idcard_keepchecking_duration
			|| lastestFine.quality>=SDKImpl.idcard_qualityV2_max)
		){
			long token = System.currentTimeMillis() - checkIDCard_started_timePoint;
			if(SDKImpl.useLog()){
				debug("token:" + token);
			}
			if(that.isFinishing()){
				return;
			}
			// The front side carries the photo, the back side must not show a face
			boolean hasFace = FaceUtils2.parseFaceInfo(that,lastestFine.bitmap) != null;
			
			// Accepts only when face presence matches the side: a face on the front, none on the
			// back. On a mismatch, the else branch discards the card, restarts the start time and
			// flashes the side prompt.
			if(hasFace && arg_frontOrBack || !hasFace && !arg_frontOrBack){
				waitingConfirm = true;
				
				plugin.soundPlayer.play_bg(R.raw.beep);
				
				// Records 999 as a marker in the quality list, discards the card and flashes the
				// corners red. Clearing waitingConfirm lets detection resume on the next frame.
				Runnable onCancel = new Runnable() {
					@Override
					public void run() {
						helper.getStatData().appendLog("onCancel('" + (arg_frontOrBack?"front" : "back") + ")");
						if(arg_frontOrBack){
							helper.getStatData().idcardFrontQualityCatcher.add(999F);
						}else{
							helper.getStatData().idcardBackQualityCatcher.add(999F);
						}
						tryDestroyLastestFine();
						previewFrame.setCornerPaintColor(Color.RED);
						previewFrame.twinkleCorner(300);
						waitingConfirm = false;
						checkIDCard_started_timePoint = System.currentTimeMillis();
					}
				};
				
				// Saves the processed card with 95 and the resized raw frame with 90 as the
				// quality argument. A blank path from either save is logged remotely, shown in a
				// toast and ends the capture with cancel(false).
				Runnable onConfirm = new Runnable() {
					@Override
					public void run() {
						helper.getStatData().appendLog("onConfirm('" + (arg_frontOrBack ? "front" : "back") + ")");
						if(arg_frontOrBack){
							helper.getStatData().idcardFrontQuality = lastestFine.quality;
						}else{
							helper.getStatData().idcardBackQuality = lastestFine.quality;
						}
						String filePath = ImageFileUtils.saveBitmap(lastestFine.bitmap, helper.getWorkHome(), 95, 
							(arg_frontOrBack ? "front_" : "back_")+"idcard.jpg");
						String rawFilePath = ImageFileUtils.saveBitmap(lastestFine.rawBitmap, helper.getWorkHome(), 90, 
							(arg_frontOrBack ? "front_" : "back_")+"idcard_raw.jpg");
						if(JStrUtils.isBlank(filePath) || JStrUtils.isBlank(rawFilePath)){
							RemoteLogger.log(RemoteLogger.LOG_LEVEL_ERROR, "SAVE_FILE_0",filePath + ":" + rawFilePath);
							ToastUtils.show(that,"\u4fdd\u5b58\u56fe\u7247\u5931\u8d25,\u53ef\u80fd\u662f\u5b58\u50a8\u7a7a\u95f4\u4e0d\u8db3\uff0c\u8bf7\u68c0\u67e5\u5e76\u91cd\u8bd5\u3002");
							plugin.cancel(false);
						}else{
							onIDCardChecked(filePath, rawFilePath);
						}
					}
				};
					
				// The dialog runs exactly one of the two callbacks.
				IDCardUIUtils.confirmCardQuality(that,lastestFine.bitmap,onConfirm,onCancel);
			}else{
				checkIDCard_started_timePoint = System.currentTimeMillis();
				twinkleMessage(messageText);
				tryDestroyLastestFine();
			}
			return;
		}
		
		
		// rawIDCard belongs to this call: each path below either hands it to a FineResult or
		// recycles it.
		Bitmap rawIDCard = IDCardUIUtils.resize(bitmap);

		// Clears the per-frame timing record that the debug text prints.
		ZXImgTimeCostRecord.reset();
		
		if(TEST_quality){
			SDKImpl.idcard_keepchecking_duration = 99999999;
			SDKImpl.idcard_qualityV2_max = 99999F;
			File testFolder = new File(new File("/sdcard/"),"idcard_"+(arg_frontOrBack ? "front" : "back"));
			if(frames==0){
				testFolder.mkdir();
				File[] files = testFolder.listFiles();
				if(files!=null){
					for(File file : files){
						file.delete();
					}
				}
			}
		}
		
		// The checkor can reject the frame before detection, for example when it is overexposed.
		ZXImgUtils.DetectIDCard_Result result = zxImgUtils.detectIDCard(rawIDCard, SDKImpl.idcard_qualityV2_min,true,rawBitmapDataCheckor);
		
		
		boolean foundPTs = result!=null && result.pts !=null;
		
		// Encodes the outcome for the statistics: +quality when corners were found, -quality when
		// there was a result but no corners, and 9999 when there was no result. A result of
		// quality 0.8 records 0.8 or -0.8; the 999 and 666 markers share the same list.
		float q = result != null ? (foundPTs?1:-1) * result.quality : 9999F;
		
		if(arg_frontOrBack){
			helper.getStatData().idcardFrontQualityCatcher.add(q);
		}else{
			helper.getStatData().idcardBackQualityCatcher.add(q);
		}
		
		if(foundPTs){
			notFoundPTsTimes = 0;
		}else{
			notFoundPTsTimes ++;
			if(notFoundPTsTimes > 20 && !message_twinkling){
				notFoundPTsTimes = 0;
				twinkleMessage("\u8bf7\u786e\u4fdd\u5728\u5149\u7ebf\u826f\u597d\u7684\u60c5\u51b5\u4e0b\u62cd\u6444");
			}
		}
		if(foundPTs){
			Bitmap idcard = zxImgUtils.rotateIDCard(result);
			if(idcard!=null){
				FineResult fine = new FineResult(result.quality,idcard,rawIDCard);
				// Only the first card sets foundTimePoint_ms, so a later better card does not
				// extend the keep-checking window.
				if(lastestFine == null){
					lastestFine = fine;
					foundTimePoint_ms = System.currentTimeMillis();
					if(SDKImpl.useLog()){
						ToastUtils.show(that, "found...");
					}
				}else if(fine.isBetterThan(lastestFine)){
					lastestFine.replaceBy(fine);
				}else{
					// The new card lost the comparison, so both of its bitmaps are freed.
					rawIDCard.recycle();
					idcard.recycle();
				}
				if(TEST_quality && TEST_quality_showLastestFine){
					debug_showThumbnail(lastestFine.bitmap);
				}
			} else{
				if(SDKImpl.useLog()){
					ToastUtils.show(that, "rotate failed.");
				}
				rawIDCard.recycle();
				if(arg_frontOrBack){
					helper.getStatData().idcardFrontQualityCatcher.add(666F);
				}else{
					helper.getStatData().idcardBackQualityCatcher.add(666F);
				}
			}
		} else{
			rawIDCard.recycle();
		}
		
		// Counts frames that reach detection; zero triggers the test-folder clearing, and the
		// count appears in the debug text.
		frames++;

		if(SDKImpl.useLog()){
			debug("[" + frames +"]" + IDCardUIUtils.resize_token + ":"+ZXImgTimeCostRecord.getText()
				+ "\nquality=" + (result == null ? -1F : result.quality)
				+ "/ExplosurePercent:" + rawBitmapDataCheckor.explosurePercent
				+ "/foundPTs:" + foundPTs + ":" + FaceUtils2.parseFaceInfo_token);
		}
	}
	
	
	// Checks every other frame for overexposure
	class RawBitmapDataCheckor implements BitmapHelper.IRawBitmapDataCheckor{
		
		@Override
		public boolean check(int[] pixels, int width, int height) {
			boolean result = false;
			needCheck = !needCheck;
			if(!needCheck){
				result = true;
			}else if(SDKImpl.IDCard_ExplosurePercent==null){
				result = true;
			}else{
				explosurePercent = ImageHelper.getExplosurePercent(width, height, pixels);
				// With a threshold of 0.3, a measured 0.35 rejects the frame and 0.3 accepts it.
				result = SDKImpl.IDCard_ExplosurePercent == null ? true 
						: explosurePercent <= SDKImpl.IDCard_ExplosurePercent;
				if(!result && !message_twinkling){
					// A failed check flashes a hint, unless one is showing, and rejects the frame.
					twinkleMessage("\u6709\u70b9\u53cd\u5149\uff0c\u8bf7\u8c03\u6574\u62cd\u6444\u89d2\u5ea6...");
				}
			}
			return result;
		}
		/**
		 * Keeps the last measured value through the skipped calls, so the debug log can show it.
		 */
		double explosurePercent;
		boolean needCheck = false;
	}
	
	/**
	 * Holds a detected card's quality, the straightened card bitmap and the resized raw frame, and
	 * owns both bitmaps.
	 */
	class FineResult{
		FineResult(float quality,Bitmap bitmap,Bitmap rawBitmap){
			this.quality=quality;
			this.bitmap = bitmap;
			this.rawBitmap = rawBitmap;
		}
		private float quality;
		private Bitmap bitmap,rawBitmap;
		/**
		 * Needs strictly higher quality, so a tie keeps the earlier card; both test flags together
		 * force replacement.
		 */
		boolean isBetterThan(FineResult r){
			return this.quality>r.quality || TEST_quality_showLastestFine && TEST_quality;
		}
		/**
		 * Recycles its own bitmaps, then takes r's, so the lastestFine reference stays the same
		 * object. After this, r's bitmaps belong to this object.
		 */
		void replaceBy(FineResult r){
			this.bitmap.recycle();
			this.rawBitmap.recycle();
			this.quality = r.quality;
			this.bitmap = r.bitmap;
			this.rawBitmap = r.rawBitmap;
		}
	}
	
	private FineResult lastestFine;
	
	
	/**
	 * The preview size in sizes[0] is landscape, so the card's long side spans the preview height,
	 * and the rectangle is centred horizontally from the top. With a 1280x720 preview and an
	 * idcard_hwRate of 0.63, card_height2 is 453, giving Rect(413,0,866,720).
	 */
	public Rect activity_getValidArea() {
		int width = plugin.sizes[0].width;
		int height = plugin.sizes[0].height;
		
		// The preview frame is landscape, so the card area is rotated
		int card_width2 = height;
		int card_height2 = (int) (card_width2 * IDCardUIUtils.idcard_hwRate);
		
		int card_width = card_height2;
		int card_height = card_width2;
		
		int x = (width - card_width)/2;
		int y = 0;
		return new Rect(x,y,x + card_width,y + card_height);
	}
	
	private MaskView previewFrame;

	/**
	 * Must run before activity_getValidArea, which reads sizes[0]. Picks preview and picture sizes
	 * for the screen dimensions.
	 */
	public void activity_initSizes(Camera camera) {
		int cw = plugin.swidth();
		int ch = plugin.sheight();
		
		Camera.Size size_preview = CameraHelper.tryGetBestPreviewSize(cw, ch, camera);
		
		Camera.Size size_picture = CameraHelper.tryGetBestPictureSize(cw, ch, camera);
		
		plugin.sizes[0] = new MYSIZE(size_preview.width,size_preview.height);
		plugin.sizes[1] = new MYSIZE(size_picture.width,size_picture.height);
	}
	
	
	private boolean arg_frontOrBack;
	
	private AuthImplHelper helper;

	/**
	 * The side defaults to front (true) when the extra is missing. activity_initView reads
	 * arg_frontOrBack for its icon and prompt, so this should run first.
	 */
	protected void activity_initData() {
		arg_frontOrBack = that.getIntent().getBooleanExtra(PARAM_FRONTORBACK, true);
		helper = AuthImplHelper.getInstance();
		if(arg_frontOrBack){
			helper.getStatData().idcardFrontQualityCatcher.clear();
		}else{
			helper.getStatData().idcardBackQualityCatcher.clear();
		}
	}
	

	private FocusHelper focusHelper;
	private Activity that;
	/**
	 * Flips after each focus call in random-focus mode, so centre focus and auto focus alternate.
	 */
	private boolean lastestUseCenterFocus = true;
	private ScanIDCardActivity plugin;

	/**
	 * The first call creates the FocusHelper and adds a touch listener. Tap focus passes the
	 * caller's callback unwrapped, so taps add a "touch" log entry but no focus time point.
	 * Scheduled focus uses the wrapper t, which records the time and negates it on failure.
	 */
	void activity_doFocus(Camera camera,final Camera.AutoFocusCallback callback) {
		if(!waitingConfirm){
			if(focusHelper==null){
				focusHelper = new FocusHelper(camera);
				if(!SDKImpl.useRandomFoucs){
					helper.getStatData().appendLog((arg_frontOrBack?"front" : "back")+
							":"+(SDKImpl.useCenterFoucs?"centerFocus" : "autoFocus"));
				}else{
					helper.getStatData().appendLog("use useRandomFoucs");
				}
				plugin.getSurfaceView().setOnTouchListener(new View.OnTouchListener() {
					@Override
					public boolean onTouch(View v, MotionEvent event) {
						helper.getStatData().appendLog("touch");
						focusHelper.focus(that, v, event, callback);
						// Returning false leaves the touch event unconsumed.
						return false;
					}
				});
			}
			Camera.AutoFocusCallback t = new Camera.AutoFocusCallback() {
				@Override
				public void onAutoFocus(boolean success, Camera camera) {
					long l = System.currentTimeMillis();
					if(!success){
						l = -l;
					}
					if(arg_frontOrBack){
						helper.getStatData().idcardFrontFoucsTimePointCatcher.add(l);
					}else{
						helper.getStatData().idcardBackFoucsTimePointCatcher.add(l);
					}
					if(callback != null){
						callback.onAutoFocus(success, camera);
					}
				}
			};
			if(!SDKImpl.useRandomFoucs){
				if(SDKImpl.useCenterFoucs){
					focusHelper.focusCenter(that,t);
				}else{
					focusHelper.focus(that,t);
				}
			}else{
				// Alternate between center focus and auto focus
				if(lastestUseCenterFocus){
					focusHelper.focusCenter(that,t);
				}else{
					focusHelper.focus(that,t);
				}
				lastestUseCenterFocus = !lastestUseCenterFocus;
			}
		}
	}

	private TextView tvDebug;
	private TextView tvMessage;
	private TextView tvCenterMessage;

	private String messageText;

	/**
	 * The frame rectangle spans the full width cw with a height of cw*idcard_hwRate and is centred
	 * vertically. The bottom layout starts at cw*1.25; for a 1080x1920 screen, it starts at 1350
	 * and is 570 tall.
	 */
	protected void activity_initView() {
		that.setContentView(R.layout.layout_takephoto_idcard);
		int cw = plugin.swidth();
		int ch = plugin.sheight();

		previewFrame = (MaskView) that.findViewById(R.id.idcard_preview_frame);
		
		int idcard_height = (int) (IDCardUIUtils.idcard_hwRate * cw);
		
		int top = (ch - idcard_height)/2;
		
		previewFrame.setFrameRect(new Rect(0,top,cw,top + idcard_height));
		
		previewFrame.twinkleCorner(300);
		
		tvCenterMessage = (TextView)that.findViewById(R.id.tvCenterMessage);
		tvCenterMessage.setText("\u8bf7\u5c06\u8eab\u4efd\u8bc1\u653e\u5165\u5c4f\u5e55\u4e2d\u592e\u5e76\u5bf9\u9f50\u56db\u89d2");
		
		{
			View layout_bottom = that.findViewById(R.id.layout_bottom);
			int topArea_height = (int)(cw *1.25);
			int bottomArea_height = ch - topArea_height;
			LayoutUtils.layoutFrameLayoutChild(that,layout_bottom,0,topArea_height,cw,bottomArea_height);
		}
		
		tvMessage = (TextView)that.findViewById(R.id.tvMessage);
		
		tvSwitch = (TextView)that.findViewById(R.id.tvSwitch);
		tvSwitch.setVisibility(View.GONE);
		
		// After idcard_waiting_for_switch_to_baisc_quality ms, if the activity is still open and
		// no card is held, a tappable switch message appears.
		if(!SDKImpl.useRandomFoucs || SDKImpl.idcard_enable_manual){
			// Offer a mode switch if no card was found after the waiting time
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					if(!that.isFinishing()){
						if(lastestFine==null){
							tvSwitch.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									// Setting waitingConfirm pauses detection while the dialog is
									// open. The switch button sets the delay to 100 and finishes
									// with a retry result; the cancel button clears the flag.
									waitingConfirm = true;
									String s = SDKImpl.idcard_enable_manual ? 
											"\u5373\u5c06\u4e3a\u60a8\u786e\u5207\u6362\u5230\u624b\u5de5\u62cd\u6444\u6a21\u5f0f\uff0c\u6211\u4eec\u4f1a\u8ba9\u60a8\u4f7f\u7528\u624b\u673a\u7684\u76f8\u673a\u8fdb\u884c\u62cd\u6444\uff0c\u7136\u540e\u5141\u8bb8\u60a8\u6309\u8bc1\u4ef6\u6bd4\u4f8b\u8fdb\u884c\u88c1\u5207\u4ee5\u5b8c\u6210\u624b\u5de5\u62cd\u6444"
											: "\u53ef\u80fd\u7531\u4e8e\u5bf9\u7126\u6216\u662f\u5149\u7ebf\u539f\u56e0\u5bfc\u81f4\u59cb\u7ec8\u65e0\u6cd5\u62cd\u6444\u6210\u529f\uff0c\u662f\u5426\u4e3a\u60a8\u5207\u6362\u5230\u666e\u901a\u8d28\u91cf\u6a21\u5f0f\u4ee5\u786e\u4fdd\u60a8\u80fd\u5b8c\u6210\u62cd\u6444 ?";
									DialogUtils.queryIf(that, s, 
											"\u5207\u6362", new DialogInterface.OnClickListener() {
												@Override
												public void onClick(DialogInterface dialog, 
														int which) {
													SDKImpl.idcard_waiting_for_switch_to_baisc_quality = 100;
													letRetry();
												}
											}, "\u53d6\u6d88", new DialogInterface.OnClickListener() {
												@Override
												public void onClick(DialogInterface dialog,
														int which) {
													waitingConfirm  = false;
												}
											}).setCancelable(false);
								}
							});
							tvSwitch.setText("\u4e00\u76f4\u65e0\u6cd5\u5b8c\u6210\u62cd\u6444\uff1f \u70b9\u8fd9\u91cc");
							tvSwitch.setVisibility(View.VISIBLE);
							TwinkleShowHelper.show(that, tvSwitch,6,400,null,
								new TwinkleShowHelper.IInterruptControl() {
									@Override
									public boolean wasInterrupted() {
										// Stops the flashing as soon as a card is held.
										return lastestFine!=null;
									}
								}
							);
						}
					}
				}
			},SDKImpl.idcard_waiting_for_switch_to_baisc_quality);
		}
		
		{
			View layout_top = that.findViewById(R.id.layout_top);
			ViewGroup.LayoutParams lp = layout_top.getLayoutParams();
			// Makes the top layout exactly as tall as the card frame; the side icon is cw/2.2 wide
			// with the card's aspect ratio.
			lp.height = previewFrame.getFrameRect().height();
			layout_top.setLayoutParams(lp);
			
			ImageView iv = (ImageView)layout_top.findViewById(R.id.iv);
			iv.setImageResource(arg_frontOrBack ? R.drawable.icon_idcard_f : R.drawable.icon_idcard_b);
			lp = iv.getLayoutParams();
			lp.width = (int)(cw/2.2F);
			lp.height = (int)(lp.width*IDCardUIUtils.idcard_hwRate);
			iv.setLayoutParams(lp);
			
			messageText = "\u8eab\u4efd\u8bc1" + (arg_frontOrBack ? "\u6b63\u9762" : "\u53cd\u9762") +"\u62cd\u6444";
			tvMessage.setText(messageText);
			TwinkleShowHelper.show(that, tvMessage, 3, 400);
			
			// Detection starts only after the side prompt sound finishes, so earlier frames are
			// rejected by activity_processPreview_yuv.
			plugin.soundPlayer.play_bg(arg_frontOrBack ? R.raw.idcard_front_message : R.raw.idcard_back_message,new Runnable() {
				@Override
				public void run() {
					checkIDCard_started = true;
					checkIDCard_started_timePoint = System.currentTimeMillis();
				}
			});
		}
		
		tvDebug = (TextView)that.findViewById(R.id.tvDebug);
	}
	
	
	/**
	 * Does nothing unless logging is on; otherwise tvDebug is updated on the UI thread, so
	 * frame-processing threads can call it.
	 */
	void debug(final String text) {
		if(SDKImpl.useLog()){
			that.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					tvDebug.setVisibility(View.VISIBLE);
					tvDebug.setText(text);
				}
			});
		}
	}
	
}
