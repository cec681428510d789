/*
 * Runs ID-card scanning for a camera preview activity. Each preview bitmap is resized and passed
 * through card detection, which includes an exposure check. When corners are found, the rotated
 * card and its raw frame become the best candidate, replaced only by higher quality. Once the
 * candidate has been held for the keep-checking duration, or reaches the maximum quality, the user
 * is asked to confirm. Confirming saves both images and finishes with their paths. Rejecting
 * discards the candidate and scanning resumes. The waitingConfirm flag pauses frame processing and
 * focusing while a dialog is open. activity_initData and activity_initView must run before frames,
 * focus or cancel arrive.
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
import com.zx.android.api.impl_v3.utils.FocusHelper;
import com.zx.android.api.impl_v3.utils.IDCardUIUtils;
import com.zx.android.api.impl_v3.utils.ToastUtils;
import com.zx.android.imgutils.BitmapHelper;
import com.zx.android.imgutils.ZXImgTimeCostRecord;
import com.zx.android.imgutils.ZXImgUtils;

import java.io.File;

@SuppressLint("ClickableViewAccessibility")
public class ScanCardActivityHelper{

    /**
     * Intent extra keys; PARAM_MESSAGE supplies the prompt shown under the preview.
     */
    public static final String PARAM_TYPE = "PARAM_TYPE", PARAM_AUTOSHOOT = "PARAM_AUTOSHOOT",
            PARAM_MESSAGE="PARAM_MESSAGE";

    /**
     * Set in activity_initData; gives the work directory for saved images and the stat log used
     * when focusing starts.
     */
    private AuthImplHelper helper;

    private TextView tvMessage, tvSwitch, tvCenterMessage;
    private MaskView previewFrame;

    /**
     * Detection is initialised in the constructor and released in activity_cancel.
     */
    private ZXImgUtils zxImgUtils;

    /**
     * Becomes true at the end of activity_initView; until then the YUV hook reports false.
     */
    private boolean checkCard_started = false;
    /**
     * Reset when the scan starts and whenever the user rejects a candidate; it is only used for
     * the logged elapsed time.
     */
    private long checkCard_started_timePoint = 0;

    /**
     * Counts every processed bitmap frame, found or not; it is shown in debug text and, in test
     * mode, frame 0 clears the test folder.
     */
    private int frames = 0;
    private Activity that;

    private ScanCardActivity plugin;

    private FocusHelper focusHelper;

    /**
     * Time the current candidate was first found, or -1 when there is none; replacing the
     * candidate with a better one does not reset it.
     */
    private long foundTimePoint_ms = -1;

    /**
     * Best candidate so far; it owns its two bitmaps, which are recycled by replaceBy or
     * tryDestroyLastestFine.
     */
    private FineResult lastestFine;

    private String message;

    /**
     * One instance is passed to every detectIDCard call, so its toggle state and last exposure
     * value persist across frames.
     */
    private RawBitmapDataCheckor rawBitmapDataCheckor = new RawBitmapDataCheckor();

    /**
     * True while the confirm dialog or the mode-switch dialog is open; preview frames and focus
     * requests are ignored meanwhile.
     */
    private boolean waitingConfirm = false;

    public ScanCardActivityHelper(
            ScanCardActivity scanActivity, Activity that) {
        this.plugin = scanActivity;
        this.that = that;
        zxImgUtils = new ZXImgUtils();
        zxImgUtils
                .initIDCardDetect(600, 600);
    }

    /**
     * previewFrame is set in activity_initView, so that must have run first.
     */
    void activity_cancel(boolean byUser) {
        if (zxImgUtils != null) {
            zxImgUtils.releaseIDCardDetect();
        }
        previewFrame.stopTwinkleCorner();
        tryDestroyLastestFine();
    }

    /**
     * Each bitmap is recycled in its own try, so a failure on one still lets the other be freed
     * and the fields be reset.
     */
    private void tryDestroyLastestFine() {
        if (lastestFine != null) {
            try {
                if (lastestFine.bitmap != null && !lastestFine.bitmap.isRecycled()) {
                    lastestFine.bitmap.recycle();
                }
            } catch (Exception e) {
            }
            try {
                if (lastestFine.rawBitmap != null && !lastestFine.rawBitmap.isRecycled()) {
                    lastestFine.rawBitmap.recycle();
                }
            } catch (Exception e) {
            }
            lastestFine = null;
            // Resetting the time point restarts the keep-checking timer with the next candidate
            // found.
            foundTimePoint_ms = -1;
        }
    }

    /**
     * 是否使用预览任务, 可以被继承所改变
     */
    protected boolean activity_isUsePreviewJob() {
        return true;
    }

    private static boolean TEST_quality=false;
    private Bitmap test_lastestBitmap;
    private ImageView test_thumbnailView;

    /**
     * Runs on the UI thread and creates the thumbnail view on first use at 1.5 times the bitmap
     * size. It recycles the previously shown bitmap when a different one arrives.
     */
    private void debug_showThumbnail(final Bitmap bitmap){
        if(bitmap!=test_lastestBitmap){
            that.runOnUiThread(new Runnable(){
                @Override
                public void run() {
                    if(test_thumbnailView==null){
                        test_thumbnailView=new ImageView(that);
                        FrameLayout.LayoutParams lp=
                                new FrameLayout.LayoutParams((int)(bitmap.getWidth()*1.5f),
                                        (int)(bitmap.getHeight()*1.5f),
                                        Gravity.TOP);
                        that.addContentView(test_thumbnailView, lp);
                    }
                    test_thumbnailView.setImageBitmap(bitmap);
                    if(test_lastestBitmap!=null){
                        test_lastestBitmap.recycle();
                    }
                    test_lastestBitmap=bitmap;
                }
            });
        }
    }

    /**
     * 处理预览数据, yuv格式
     */
    boolean activity_processPreview_yuv(byte[] data, int width, int height) {
        // The YUV path does no processing of its own; the return value only reflects whether
        // activity_initView has finished.
        return checkCard_started;
    }

    private boolean onCardChecked(final Bitmap bitmap, Bitmap rawBitmap) {
        boolean ret;
        // Both JPEGs (quality 95 for the corrected card, 90 for the raw frame) must save. If
        // either path is blank, the activity stays open, scanning again, and returns false.
        String filePath = ImageFileUtils.saveBitmap(bitmap, helper
                .getWorkHome(), 95, "card.jpg");
        // With logging on, a toast shows the saved card path followed by its size in bytes.
        if (SDKImpl.useLog() && filePath != null) {
            File file = new File(filePath);
            if (file.exists()) {
                ToastUtils.show(that, file + "/" + file.length());
            }
        }
        String rawFilePath = ImageFileUtils.saveBitmap(rawBitmap,
                helper.getWorkHome(), 90,
                "card_raw.jpg");

        if (JStrUtils.isBlank(filePath) || JStrUtils.isBlank(rawFilePath)) {
            RemoteLogger.log(RemoteLogger.LOG_LEVEL_ERROR, "SAVE_FILE_0", filePath + ":"
                    + rawFilePath);
            ToastUtils.show(that, "保存图片失败:(");
            // lastestFine is kept here, so the next frame still meets the trigger condition and
            // shows the confirm dialog again.
            waitingConfirm = false;
            ret = false;
        } else {//ok
            // Stopping the preview job first keeps further frames from reaching
            // activity_processPreview while the activity finishes.
            plugin.stopPreviewJob();

            // 得到运行情况数据，并返回给客户端
            Intent intent = new Intent();
            intent.putExtra("PARAM_FILEPATH", filePath);
            intent.putExtra("PARAM_RAW_FILEPATH", rawFilePath);
            that.setResult(Activity.RESULT_OK, intent);

            that.finish();
            ret = true;
        }

        return ret;
    }

    /**
     * Finishes with RESULT_OK and PARAM_RETRY true but no file paths, so the caller can tell a
     * retry from a captured card.
     */
    private void letRetry() {
        plugin.stopPreviewJob();

        Intent intent = new Intent();
        intent.putExtra("PARAM_RETRY", true);
        that.setResult(Activity.RESULT_OK, intent);

        that.finish();
    }

    /**
     * Consecutive frames without detected corners; the 21st miss in a row shows the lighting hint,
     * unless a hint is already twinkling.
     */
    private int notFoundPTsTimes = 0;

    /**
     * Shared with RawBitmapDataCheckor so that lighting and reflection hints never animate on top
     * of each other.
     */
    private boolean message_twinkling = false;

    /**
     * Base prompt that twinkleMessage restores once its animation completes.
     */
    private String messageText;

    private void twinkleMessage(final String message) {
        // The flag is set on the calling thread before the UI runnable is queued, so a second hint
        // from the same frame is already suppressed.
        message_twinkling = true;
        that.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                tvMessage.setText(message);
                TwinkleShowHelper.show(that, tvMessage, 5, 300,
                        new TwinkleShowHelper.IOnCompletedListener() {
                            @Override
                            public void onCompleted() {
                                tvMessage.setText(messageText);
                                tvMessage.setVisibility(View.VISIBLE);
                                message_twinkling = false;
                            }

                        }, null);
            }
        });
    }

    /**
     * 处理预览数据, bitmap格式
     */
    @SuppressLint("SdCardPath")
    protected void activity_processPreview(Bitmap bitmap) {
        // Frames arriving while a dialog is pending are dropped without detection.
        if (waitingConfirm) {
            return;
        }
        if (lastestFine != null) {
            // Confirmation starts when the candidate has been held long enough or is already good
            // enough. For example, with a 2000 ms duration and a candidate found at t=10000, the
            // frame at t=12000 triggers it; a quality at or above the maximum triggers it at once.
            if ((foundTimePoint_ms > 0
                    && System.currentTimeMillis() - foundTimePoint_ms >= SDKImpl.idcard_keepchecking_duration)
                    || lastestFine.quality >= SDKImpl.idcard_qualityV2_max) {// 启动checkCard
                long token = (System.currentTimeMillis() - checkCard_started_timePoint);
                if (SDKImpl.useLog()) {
                    debug("token:" + token);
                }
                // No sound or dialog is started once the activity is finishing.
                if (that.isFinishing()) {
                    return;
                }
                waitingConfirm = true;
                plugin.soundPlayer.play_bg(R.raw.beep);
                // On confirm, lastestFine is read when the runnable runs. On reject, the candidate
                // is freed, the corners flash red, and the start time is reset.
                IDCardUIUtils.confirmCardQuality(that,
                        lastestFine.bitmap,
                        new Runnable() {
                            @Override
                            public void run() {
                                onCardChecked(lastestFine.bitmap,
                                        lastestFine.rawBitmap);
                            }
                        }, new Runnable() {
                            @Override
                            public void run() {
                                tryDestroyLastestFine();
                                previewFrame.setCornerPaintColor(Color.RED);
                                previewFrame.twinkleCorner(300);
                                waitingConfirm = false;
                                checkCard_started_timePoint = System
                                        .currentTimeMillis();// 重新取点起始时间
                            }
                        });
                return;
            }
        }
        // The resized frame is either kept inside a FineResult or recycled on every other branch
        // below.
        Bitmap rawIDCard = IDCardUIUtils.resize(bitmap);
        ZXImgTimeCostRecord.reset();
        // Test mode raises both trigger thresholds so confirmation never starts, and on the first
        // frame it empties a card folder on external storage.
        if(TEST_quality){
            SDKImpl.idcard_keepchecking_duration=99999999;
            SDKImpl.idcard_qualityV2_max=99999f;
            File testQualityDir=new File(new File("/sdcard/"), "card");
            if(frames==0){
                testQualityDir.mkdir();
                File[] files=testQualityDir.listFiles();
                if(files!=null){
                    for(File file:files){
                        file.delete();
                    }
                }
            }
        }
        // 数据采样
        ZXImgUtils.DetectIDCard_Result ret = zxImgUtils.detectIDCard(rawIDCard,
                SDKImpl.idcard_qualityV2_min, true, rawBitmapDataCheckor);
        boolean foundPTs = false;
        if (ret != null && ret.pts != null) {
            foundPTs = true;
            notFoundPTsTimes = 0;
        } else {
            notFoundPTsTimes++;
            if (notFoundPTsTimes > 20) {
                if (!message_twinkling) {
                    notFoundPTsTimes = 0;
                    twinkleMessage("请确保在光线良好的情况下拍摄");
                }
            }
        }
        if (foundPTs) {

            // A null rotation result means the frame is discarded and only the raw bitmap is
            // recycled.
            Bitmap repair_card = zxImgUtils.rotateIDCard(ret);
            if (repair_card != null) {
                FineResult fineResult = new FineResult(ret.quality, repair_card, rawIDCard);

                // Only the first candidate starts the keep-checking timer; later, better frames
                // replace its bitmaps without restarting it.
                if (lastestFine == null) {
                    lastestFine = fineResult;
                    foundTimePoint_ms = System.currentTimeMillis();
                    if (SDKImpl.useLog()) {
                        ToastUtils.show(that, "found...");
                    }
                } else {
                    // Quality must be strictly higher; a tie keeps the existing candidate and
                    // frees the new bitmaps.
                    if (fineResult.isBetterThan(lastestFine)) {
                        lastestFine.replaceBy(fineResult);
                    } else {//暂时舍弃
                        rawIDCard.recycle();
                        repair_card.recycle();
                    }
                }
                if(TEST_quality&&TEST_quality_showLastestFine){
                    debug_showThumbnail(lastestFine.bitmap);
                }
            } else {
                if (SDKImpl.useLog()) {
                    ToastUtils.show(that, "rotate failed.");
                }
                rawIDCard.recycle();
            }

        } else {
            rawIDCard.recycle();
        }

        frames++;
        if (SDKImpl.useLog()) {
            String msg = "[" + frames + "]" + IDCardUIUtils.resize_token
                    + ":" + ZXImgTimeCostRecord.getText();
            msg += "\nquality="
                    + (ret == null ? -1 : ret.quality)
                    + "/ExplosurePercent:"
                    + rawBitmapDataCheckor.explosurePercent
                    + "/foundPTs:" + foundPTs;
            debug(msg);
        }
    }

    /**
     * Returns a rectangle centred horizontally in the preview size, spanning its full height, with
     * width equal to height times idcard_hwRate. For example, a 1280x720 preview with a rate of
     * 1.5 gives width 1080 and margin 100, so the rectangle is (100, 0, 1180, 720).
     */
    public Rect activity_getValidArea() {
        int width = plugin.sizes[0].width, height = plugin.sizes[0].height;
        int cardw_height = height, cardh_width = (int) (cardw_height * IDCardUIUtils.idcard_hwRate);
        int m = (width - cardh_width) / 2;
        return new Rect(m, 0, m + cardh_width, cardw_height);
    }

    @SuppressWarnings("deprecation")
    public void activity_initSizes(Camera camera) {
        int cw = plugin.swidth(), ch = plugin.sheight();
        Camera.Size size_preview = CameraHelper
                .tryGetBestPreviewSize(cw, ch,
                        camera);
        Camera.Size size_picture = CameraHelper
                .tryGetBestPictureSize(cw, ch,
                        camera);
        plugin.sizes[0] = new MYSIZE(
                size_preview.width,
                size_preview.height);
        plugin.sizes[1] = new MYSIZE(
                size_picture.width,
                size_picture.height);
    }

    protected void activity_initData() {
        // The extra may be absent, in which case the prompt text is null.
        message=that.getIntent().getStringExtra(PARAM_MESSAGE);
        helper = AuthImplHelper.getInstance();
    }

    /**
     * In random-focus mode this alternates, so successive calls switch between centre focus and
     * plain focus, starting with centre.
     */
    private boolean lastestUseCenterFocus = true;

    /**
     * The first call creates the FocusHelper, logs the focus mode and installs a touch listener.
     * The listener returns false, so touch events still reach other handlers.
     */
    void activity_doFocus(final Camera camera, final Camera.AutoFocusCallback callback) {
        if (waitingConfirm) {
            return;
        }
        if (focusHelper == null) {
            focusHelper = new FocusHelper(camera);
            if (!SDKImpl.useRandomFoucs) {
                helper.getStatData().appendLog(
                        SDKImpl.useCenterFoucs ? "centerFocus" : "autoFocus");
            } else {
                helper.getStatData().appendLog("use useRandomFoucs");
            }
            plugin.getSurfaceView().setOnTouchListener(
                    new View.OnTouchListener() {
                        @Override
                        public boolean onTouch(View v, MotionEvent event) {
                            focusHelper.focus(that, v, event, callback);
                            return false;
                        }
                    });
        }
        // The wrapper forwards to the caller's callback and tolerates a null one.
        Camera.AutoFocusCallback t = new Camera.AutoFocusCallback() {
            @Override
            public void onAutoFocus(boolean success, Camera camera) {
                if (callback != null) {
                    callback.onAutoFocus(success, camera);
                }

            }
        };
        if (SDKImpl.useRandomFoucs) {
            if (lastestUseCenterFocus) {
                focusHelper.focusCenter(that, t);
            } else {
                focusHelper.focus(that, t);
            }
            lastestUseCenterFocus = !lastestUseCenterFocus;
        } else if (SDKImpl.useCenterFoucs) {
            focusHelper.focusCenter(that, t);
        } else {
            focusHelper.focus(that, t);
        }
    }

    /**
     * The frame spans the full screen width with height idcard_hwRate times that width, centred
     * vertically. For example, with a 1080x1920 screen and a rate of 0.63, the height is 680 and
     * the top is 620.
     */
    protected void activity_initView() {
        that.setContentView(R.layout.layout_takephoto_idcard);
        int cw = plugin.swidth(), ch = plugin.sheight();
        previewFrame = (MaskView) that.findViewById(R.id.idcard_preview_frame);
        int idcard_height = (int) (IDCardUIUtils.idcard_hwRate * cw), idcard_top = (ch - idcard_height) / 2;
        previewFrame.setFrameRect(new Rect(0, idcard_top, cw, idcard_top + idcard_height));
        previewFrame.twinkleCorner(300);

        tvCenterMessage = (TextView) that.findViewById(R.id.tvCenterMessage);
        tvCenterMessage.setText("请将卡片放入屏幕中央并对齐四角");

        View layout_bottom = that.findViewById(R.id.layout_bottom);
        // The bottom panel starts at 1.25 times the screen width. For example, with a 1080x1920
        // screen it starts at y=1350 and is 570 high.
        int y = (int) (cw * 1.25);
        LayoutUtils.layoutFrameLayoutChild(that, layout_bottom, 0, y, cw, ch - y);
        tvMessage = (TextView) that.findViewById(R.id.tvMessage);
        tvSwitch = (TextView) that.findViewById(R.id.tvSwitch);
        tvSwitch.setVisibility(View.GONE);
        // The switch link appears after the configured delay in milliseconds, but only if no
        // candidate has been found by then.
        if (!SDKImpl.useRandomFoucs || SDKImpl.idcard_enable_manual) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (that.isFinishing() || lastestFine != null) {
                        return;
                    }
                    tvSwitch.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Scanning pauses while the dialog is open; choosing cancel clears the
                            // flag again.
                            waitingConfirm = true;
                            String message = SDKImpl.idcard_enable_manual ? "即将为您确切换到手工拍摄模式，我们会让您使用手机的相机进行拍摄，然后允许您按证件比例进行裁切以完成手工拍摄"
                                    : "可能由于对焦或是光线原因导致始终无法拍摄成功，是否为您切换到普通质量模式以确保您能完成拍摄 ?";
                            DialogUtils.queryIf(
                                    that,
                                    message,
                                    "切换",
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(
                                                DialogInterface dialog,
                                                int which) {
                                            // The static delay drops to 100 ms, so the next scan
                                            // screen offers the link almost at once; letRetry then
                                            // finishes with the retry flag.
                                            SDKImpl.idcard_waiting_for_switch_to_baisc_quality = 100;
                                            //此处重启工作区
                                            letRetry();
                                        }
                                    }, "取消",
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(
                                                DialogInterface dialog,
                                                int which) {
                                            waitingConfirm = false;
                                            return;
                                        }
                                    }).setCancelable(false);
                        }
                    });
                    tvSwitch.setText("一直无法完成拍摄？ 点这里");
                    tvSwitch.setVisibility(View.VISIBLE);
                    // The twinkle stops as soon as a candidate is found.
                    TwinkleShowHelper.show(that, tvSwitch, 6, 400,
                            null, new TwinkleShowHelper.IInterruptControl() {
                                @Override
                                public boolean wasInterrupted() {
                                    return lastestFine != null;
                                }
                            });
                }
            }, SDKImpl.idcard_waiting_for_switch_to_baisc_quality);
        }
        View layout_top = that.findViewById(R.id.layout_top);
        ViewGroup.LayoutParams lp = layout_top.getLayoutParams();
        // The top layout takes the frame height, then it and its image are hidden.
        lp.height = previewFrame.getFrameRect().height();
        layout_top.setLayoutParams(lp);
        ((ImageView) layout_top.findViewById(R.id.iv)).setVisibility(View.GONE);
        layout_top.setVisibility(View.GONE);
        // The prompt is stored in messageText so that hint animations can restore it.
        tvMessage.setText(messageText=message);
        TwinkleShowHelper.show(that, tvMessage, 3, 400);
        checkCard_started = true;
        checkCard_started_timePoint = System.currentTimeMillis();// 起始时间


        tvDebug = (TextView) that.findViewById(R.id.tvDebug);
    }

    private TextView tvDebug;

    /**
     * Only shows text when logging is on; tvDebug is looked up at the end of activity_initView.
     */
    void debug(final String text) {
        if (SDKImpl.useLog()) {
            that.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    tvDebug.setVisibility(View.VISIBLE);
                    tvDebug.setText(text);
                }

            });
        }

    }

    private static boolean TEST_quality_showLastestFine=false;

    /**
     * 结果
     *
     */
    class FineResult {
        /**
         * Quality reported by detection for this candidate; it is compared in isBetterThan.
         */
        private float quality;
        private Bitmap bitmap;
        private Bitmap rawBitmap;

        FineResult(float quality, Bitmap repair_bitmap, Bitmap rawBitmap) {
            this.quality = quality;
            this.bitmap = repair_bitmap;
            this.rawBitmap = rawBitmap;
        }

        boolean isBetterThan(FineResult o) {
            // The result is strictly greater quality, except that both test flags on force every
            // new frame to win.
            return this.quality > o.quality||(TEST_quality_showLastestFine&&TEST_quality);
        }

        void replaceBy(FineResult fineResult) {
            // The old bitmaps are recycled before the other result's bitmaps are adopted. The
            // other result object is then dropped, not destroyed.
            bitmap.recycle();
            rawBitmap.recycle();

            this.quality = fineResult.quality;
            this.bitmap = fineResult.bitmap;
            this.rawBitmap = fineResult.rawBitmap;
        }

    }

    /**
     * 原始数据的曝光检测
     *
     */
    class RawBitmapDataCheckor implements BitmapHelper.IRawBitmapDataCheckor {

        /**
         * Flips on every call, so exposure is measured on every other frame (the 1st, 3rd, 5th and
         * so on), and only when a threshold is configured.
         */
        boolean needCheck = false;
        double explosurePercent;

        @Override
        public boolean check(final int[] pixels, int width, int height) {
            boolean passed;
            needCheck = !needCheck;
            if (needCheck && SDKImpl.IDCard_ExplosurePercent != null) {
                explosurePercent = ImageHelper.getExplosurePercent(width,
                        height, pixels);
                // A frame passes when its exposure percentage does not exceed the configured
                // threshold; a failing frame also shows the reflection hint if no hint is
                // twinkling.
                passed = SDKImpl.IDCard_ExplosurePercent == null || explosurePercent <= SDKImpl.IDCard_ExplosurePercent;
                if (!passed && !message_twinkling) {// 存在反光，不能通过检测
                    twinkleMessage("有点反光，请调整拍摄角度...");
                }
            } else {
                // Frames that are skipped by the toggle, or checked with no threshold set, always
                // pass.
                passed = true;
            }
            return passed;
        }

    }

}
