/*
 * Camera capture activity that forwards its preview, sizing, focus, view and cancel hooks to a
 * ScanIDCardActivityHelper. The helper is created in initData, so that hook must run before the
 * others. Cancel and focus call the helper before the superclass; initView builds the helper's
 * view first and then calls the superclass. open starts the activity for a result, passing the
 * front-or-back flag as an extra.
 */
package com.zx.android.api.impl_v3;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.hardware.Camera;

import com.selvovel.uc.DLBasePluginActivity;
import com.selvovel.uc.internal.DLIntent;

public class ScanIDCardActivity extends AbstractTakePhotoActivity{

    private ScanIDCardActivityHelper helper;

    /**
     * 是否使用预览任务, 可以被继承所改变
     */
    @Override
    protected boolean isUsePreviewJob() {
        return helper.activity_isUsePreviewJob();
    }

    @Override
    protected void cancel(boolean byUser) {
        helper.activity_cancel(byUser);
        super.cancel(byUser);
    }

    /**
     * 处理预览数据, bitmap格式
     */
    @Override
    protected void processPreview_bitmap(Bitmap bitmap) {
        helper.activity_processPreview(bitmap);
    }

    /**
     * 处理预览数据, yuv格式
     */
    @Override
    protected boolean processPreview_yuv(byte[] data, int width, int height) {
        return helper.activity_processPreview_yuv(data, width, height);
    }

    @Override
    protected void initSizes(Camera c) {
        helper.activity_initSizes(c);
    }

    @Override
    protected Rect getValidArea() {
        return helper.activity_getValidArea();
    }

    @Override
    protected void initData() {
        helper = new ScanIDCardActivityHelper(this, that);
        helper.activity_initData();
    }

    @Override
    protected void initView() {
        helper.activity_initView();
        super.initView();
    }

    @Override
    protected void doFocus(final Camera camera,
                                 final Camera.AutoFocusCallback callback) {
        helper.activity_doFocus(camera, callback);
        super.doFocus(camera, callback);
    }

    public static void open(DLBasePluginActivity context, boolean frontOrBack,int requestCode) {
        DLIntent dlIntent = new DLIntent(context.getPackageName(),
                ScanIDCardActivity.class);
        dlIntent.putExtra(ScanIDCardActivityHelper.PARAM_FRONTORBACK, frontOrBack);
        context.startPluginActivityForResult(dlIntent,requestCode);
    }

}
