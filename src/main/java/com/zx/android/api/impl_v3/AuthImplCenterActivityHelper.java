/*
 * Drives a member verification status screen inside a plugin host: the host forwards its lifecycle
 * callbacks to the activity_ methods, and showProfile renders the member's name and ID number, the
 * three submitted items (ID card front, ID card back, video) and an overall status chosen by the
 * recommend index in md. While that index is 0, Handler messages poll for fresh member details on
 * a background thread and redraw with the result, so polling continues until the index changes.
 * Items with check status "2" go into modifyAbleItems, and the action button opens the scan or
 * liveness screen for the first of them. Their results return through activity_onActivityResult,
 * which marks the item "0" and sets the index to 0 so polling resumes; done() reports md as a
 * success and finishes.
 */
package com.zx.android.api.impl_v3;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import apphi.framework.android.ui.ViewSetter;
import apphi.framework.android.ui.dialog.LongTimeActionHelper;
import apphi.framework.android.ui.dialog.LongTimeActionHelper2;
import apphi.jcommon.utils.JStrUtils;

import com.selvovel.uc.DLBasePluginActivity;
import com.zx.android.api.data.MemberDetail;
import com.zx.android.api.impl_v3.utils.IDCardUIUtils;
import com.zx.android.api.impl_v3.utils.NameNumberUtils;
import com.zx.android.api.impl_v3.utils.ToastUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * 用户认证主界面
 */
public class AuthImplCenterActivityHelper {
	
	/**
	 * Intent extra keys read in initData; the MemberDetail extra must be present, since initData
	 * reads its member name and ID number at once.
	 */
	public static final String PARAM_MemberDetail = "MemberDetail";
	public static final String PARAM_justRegistered = "PARAM_justRegistered";
	public static final String PARAM_presetNameAndNumber = "PARAM_presetNameAndNumber";
	
	/**
	 * plugin opens the scan and liveness screens and receives ID card results, while that supplies
	 * the views, the intent and the resources.
	 */
	private DLBasePluginActivity plugin;
	private Activity that;
	
	/**
	 * Counts finished background polls, failed ones included; a successful poll after three or
	 * more closes the screen for just-registered members.
	 */
	private int refreshResultTimes = 0;
	private View btRefresh;
	private View btCancel;
	private TextView btAction;
	private ImageView ivFace;
	private TextView tvName;
	private TextView tvNumber;
	private View btModifyNameNumber;
	private View layout_face;
	private View layout_idcard_front;
	private View layout_idcard_back;
	private TextView tvAuthInfo;
	private View ivProcessing;

	public AuthImplCenterActivityHelper(DLBasePluginActivity plugin, Activity that) {
		super();
		this.plugin = plugin;
		this.that = that;
	}
	
	/**
	 * The window feature must be requested before setContentView, and initData must run before
	 * initView because the runnable posted there calls showProfile, which reads md and helper.
	 */
	public void activity_onCreate(Bundle savedInstanceState) {
		that.requestWindowFeature(Window.FEATURE_NO_TITLE);
		that.setContentView(R.layout.layout_auth_center);
		initData();
		initView();
	}

	private void initData() {
		helper = AuthImplHelper.getInstance();
		((AuthImplFlowUploader)helper.getUploader()).setCreateOrUpdateMode(false);
		md = (MemberDetail)that.getIntent().getSerializableExtra(PARAM_MemberDetail);
		justRegistered = that.getIntent().getBooleanExtra(PARAM_justRegistered, false);
		presetNameAndNumber = that.getIntent().getBooleanExtra(PARAM_presetNameAndNumber, false);
		// Sets the API operator's current member, which is reset again whenever a name or number
		// update succeeds.
		helper.getApiOperator().setMember(md.getMember().memberName, md.getMember().idcard);
	}
	
	private void initView() {
		btRefresh = that.findViewById(R.id.btRefresh);
		btCancel = that.findViewById(R.id.btCancel);
		btAction = (TextView) that.findViewById(R.id.btAction);
		ivFace = (ImageView) that.findViewById(R.id.ivFace);
		tvName = (TextView) that.findViewById(R.id.tvName);
		tvNumber = (TextView) that.findViewById(R.id.tvNumber);
		btModifyNameNumber = that.findViewById(R.id.btModifyNameNumber);
		layout_idcard_front = that.findViewById(R.id.layout_idcard_front);
		layout_idcard_back = that.findViewById(R.id.layout_idcard_back);
		layout_face = that.findViewById(R.id.layout_face);
		View layout_auth_result = that.findViewById(R.id.layout_auth_result);
		tvAuthInfo = (TextView) layout_auth_result.findViewById(R.id.tvAuthInfo);
		ivProcessing = layout_auth_result.findViewById(R.id.ivProcessing);
		
		//ui成倍数关系的改
		final View layout_titlebar = that.findViewById(R.id.layout_titlebar);
		// Runs after the first layout pass, so the title bar's width and height are known; every
		// size is derived from them, e.g. a 1080 px wide bar gives a face image 302 px wide (1080
		// × 0.28) and 362 px high (302 × 1.2).
		layout_titlebar.post(new Runnable() {
			@Override
			public void run() {
				ViewGroup.LayoutParams lp = ivFace.getLayoutParams();
				lp.width = (int)(layout_titlebar.getWidth() * 0.28f);
				lp.height = (int)(lp.width * 1.2f);
				ivFace.setLayoutParams(lp);
				
				// Icon size is 80% of the title bar height, e.g. 120 px gives 96 px icons.
				UICfg.setIconWH((int)(layout_titlebar.getHeight() * 0.8f));
				UICfg.setViewSizeAsIcon(btRefresh);
				UICfg.setViewSizeAsIcon(btModifyNameNumber);
				
				View[] views = new View[]{
					layout_idcard_front,
					layout_idcard_back,
					layout_face,
				};
				// Parallel to views: 0 keeps the row's default play background, so only the face
				// row gets the play icon.
				int[] imgIconIds = new int[]{
						0,
						0,
						R.drawable.bg_icon_play
				};
				for(int i=0;i<views.length;i++){
					View view = views[i];
					View iv = view.findViewById(R.id.ivWarning);
					UICfg.setViewSizeAsSmallIcon(iv);
					iv = view.findViewById(R.id.ivPassed);
					UICfg.setViewSizeAsSmallIcon(iv);
					iv = view.findViewById(R.id.ivProcessing);
					UICfg.setViewSizeAsSmallIcon(iv);
					
					UICfg.setViewSizeAsBigIcon(view.findViewById(R.id.btPlay));
					if(imgIconIds[i] > 0){
						ViewSetter.setBackground(view, R.id.btPlay, imgIconIds[i]);
					}
				}
				// Each card image is 38% of the bar width minus twice space_main_x2, e.g. 1000 px
				// leaves 380 px, with its height set by idcard_hwRate. The face image then takes
				// that card height and 80% of it as width.
				int width = layout_titlebar.getWidth() - (int)that.getResources().getDimension(R.dimen.space_main_x2) * 2;
				View[] views1 = new View[]{
						layout_idcard_front,
						layout_idcard_back,
				};
				int card_width = 0;
				int card_height = 0;
				ImageView iv;
				for(View view : views1){
					iv = (ImageView)view.findViewById(R.id.iv);
					lp = iv.getLayoutParams();
					lp.width = (int)(width * 0.38f);
					card_width = lp.width;
					card_height = (int)(card_width * IDCardUIUtils.idcard_hwRate);
					lp.height = card_height;
					iv.setLayoutParams(lp);
				}
				iv = (ImageView)layout_face.findViewById(R.id.iv);
				lp = iv.getLayoutParams();
				lp.width = (int)(card_height * 0.80f);
				lp.height = card_height;
				iv.setLayoutParams(lp);
				// The first render happens here rather than in onCreate, so it uses the final
				// sizes.
				showProfile();
			}
		});
		
		btCancel.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				done();
			}
		});
	}

	/**
	 * Poll interval in milliseconds; the first poll waits half of it, 2500 ms, while refreshTimes
	 * is still 0.
	 */
	private static final long WAITNG_DURATION = 5000L;
	private static final int MSG_refresh_auth = 1;
	private static final int MSG_refresh_auth_done = 2;
	
	/**
	 * Status "2" means the item must be retaken; a missing status map means nothing to retake, and
	 * an unknown item key throws.
	 */
	private boolean isNeedModify(String item){
		boolean b = false;
		if(md.getItemsCheckStatus() == null){b = false;}
		else if("idcardFront".equals(item)){
			b = "2".equals(md.getItemsCheckStatus().idcardFront);
		}
		else if("idcardBack".equals(item)){
			b = "2".equals(md.getItemsCheckStatus().idcardBack);
		}
		else if("video".equals(item)){
			b = "2".equals(md.getItemsCheckStatus().video);
		}
		else throw new IllegalArgumentException("");
		return b;
	}
	
	/**
	 * Status "0" means processing; unlike isNeedModify, a missing status map counts every item as
	 * processing.
	 */
	private boolean isProcessing(String item){
		boolean b = false;
		if(md.getItemsCheckStatus() == null){b = true;}
		else if("idcardFront".equals(item)){
			b = "0".equals(md.getItemsCheckStatus().idcardFront);
		}
		else if("idcardBack".equals(item)){
			b = "0".equals(md.getItemsCheckStatus().idcardBack);
		}
		else if("video".equals(item)){
			b = "0".equals(md.getItemsCheckStatus().video);
		}
		else throw new IllegalArgumentException("");
		return b;
	}
	
	/**
	 * Enabling attaches a listener that fetches details under a waiting dialog and replaces md
	 * only if the fetch returned one, so a failure keeps the old data. Disabling only hides the
	 * button.
	 */
	private void setEnableRefresh(boolean b){
		if(b){
			btRefresh.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					new LongTimeActionHelper(that).setWaitingText("正在刷新...").startAction(new LongTimeActionHelper2.ILongTimeAction() {
						MemberDetail md_tmp = null;
						@Override
						public void doAction() {
							md_tmp = getMemberDetail();
						}
						@Override
						public void afterAction() {
							if(md_tmp != null){
								AuthImplCenterActivityHelper.this.md = md_tmp;
								showProfile();
							}else{
								RemoteLogger.log(RemoteLogger.LOG_LEVEL_WARN, "REFRESH", "refresh member detail failed.");
							}
						}
					});
				}
			});
		}
		btRefresh.setVisibility(b ? View.VISIBLE : View.GONE);
	}
	
	private void showProfile() {
		setEnableRefresh(true);
		// The face image is drawn only when a face file exists; the default icon is used if
		// showImageView reports failure.
		if(helper.getFiles().getFace() != null)
			if(!AuthImplActivityHelper.showImageView(that, ivFace, helper.getFiles().getFace().getAbsolutePath()))
				ViewSetter.setImage(ivFace, R.drawable.icon_face);
		
		ViewSetter.setText(tvName, md.getMember().memberName);
		ViewSetter.setText(tvNumber, md.getMember().idcard);
		// The modify button appears only when name and number were not preset, the card front must
		// be retaken, and the name or number read from the card front differs from the member's,
		// e.g. member name A against card name B makes only the name editable.
		if(!presetNameAndNumber && isNeedModify("idcardFront")){
			boolean enable_modify_name = md.getIdcard() != null && md.getIdcard().front != null
			&& !md.getMember().memberName.equals(md.getIdcard().front.name);
			
			boolean enable_modify_idcard = md.getIdcard() != null && md.getIdcard().front != null
			&& !md.getMember().idcard.equals(md.getIdcard().front.number);
			
			if(!enable_modify_name && !enable_modify_idcard){
				btModifyNameNumber.setVisibility(View.GONE);
			}else{
				btModifyNameNumber.setVisibility(View.VISIBLE);
				btModifyNameNumber.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						NameNumberUtils.letInputNameAndNumber(that,
								md.getMember().memberName,
								enable_modify_name,
								md.getMember().idcard, 
								enable_modify_idcard,
								new NameNumberUtils.InputNameNumberListener() {
							public void onCancel() {
							}
							public void afterValidInput(final String name,final String number) {
								new LongTimeActionHelper(that).setWaitingText("正在更新...").startAction(new LongTimeActionHelper2.ILongTimeAction() {
									Boolean done = false;
									@Override
									public void doAction() {
										// A null result is treated like false; the member fields
										// change only after the server accepted the update.
										done = helper.getApiOperator().UPDATE_PROPERTY(md.getUid(), name, number);
										// refresh
										if(done != null && done){
											md.getMember().memberName = name;
											md.getMember().idcard = number;
										}
									}
									@Override
									public void afterAction() {
										if(done != null && done){
											helper.getApiOperator().setMember(name, number);
											// Index 0 makes the redraw below show processing and
											// start polling again.
											md.getRecommend().index = 0;
											showProfile();
										}else{
											ToastUtils.show(that, "更新失败 :(");
										}
									}
								});
							}
						});
					}
				});
			}
		}else{
			btModifyNameNumber.setVisibility(View.GONE);
		}
		
		// process items here
		final View[] item_views = new View[]{layout_idcard_front, layout_idcard_back, layout_face};
		int[] imgIds = new int[]{R.drawable.icon_idcard_f, R.drawable.icon_idcard_b, R.drawable.icon_face};
		View.OnClickListener[] onClickListeners = new OnClickListener[]{
				new OnClickListener() {@Override public void onClick(View v) {showIDCard(helper.getFiles().getIdcardFront());}},
				new OnClickListener() {@Override public void onClick(View v) {showIDCard(helper.getFiles().getIdcardBack());}},
				new OnClickListener() {@Override public void onClick(View v) {showVideo(helper.getFiles().getSpeech());}},
		};
		File[] files = new File[]{helper.getFiles().getIdcardFront(), helper.getFiles().getIdcardBack(), helper.getFiles().getFace()};
		String[] items = new String[]{"idcardFront", "idcardBack", "video"};
		String[] labels = new String[]{"身份证正面","身份证反面", "视频"};
		// Rebuilt on every render, so it holds the items with status "2" in the order front, back,
		// video, and letUserModify always takes the first.
		modifyAbleItems.clear();
		for(int i=0;i<item_views.length;i++){
			View view = item_views[i];
			ViewSetter.setText(view, R.id.tv, labels[i]);
			ImageView iv = (ImageView)view.findViewById(R.id.iv);
			// Unlike the face image above, each of these files is used without a null check, so
			// getFiles must supply all three.
			if(!AuthImplActivityHelper.showImageView(that, iv, files[i].getAbsolutePath()))
				ViewSetter.setImage(iv, imgIds[i]);
			
			{
				boolean needModify = isNeedModify(items[i]);
				boolean processing = isProcessing(items[i]);
				View ivWarning = view.findViewById(R.id.ivWarning);
				View ivProcessing = view.findViewById(R.id.ivProcessing);
				View ivPassed = view.findViewById(R.id.ivPassed);
				TextView tvLabel = (TextView) view.findViewById(R.id.tv);
				
				tvLabel.setTextColor(that.getResources().getColor(needModify ? R.color.color_red : R.color.color_gray_darker));
				// Retake wins over processing, which wins over the plain label.
				tvLabel.setText(needModify ? "需重拍" : processing ? "处理中": labels[i]);
				ivWarning.setVisibility(needModify ? View.VISIBLE : View.GONE);
				ivProcessing.setVisibility(processing ? View.VISIBLE : View.GONE);
				ivPassed.setVisibility(View.GONE);
				if(needModify) modifyAbleItems.add(items[i]);
			}
			
			view.setOnClickListener(onClickListeners[i]);
		}
		
		// With no recommendation the index stays 0, which shows processing and starts polling;
		// index values other than 0, 1, 2, 3 and -1 leave the texts from the previous render.
		int index = 0;
		if(md.getRecommend() != null){
			index = md.getRecommend().index;
		}
		ivProcessing.setVisibility(View.GONE);
		switch(index){
		case 0:
			// 隐藏按钮
			btAction.setText("");
			tvAuthInfo.setText("正在处理您提交的资料...");
			tvAuthInfo.setTextColor(that.getResources().getColor(R.color.color_gray_darker));
			ivProcessing.setVisibility(View.VISIBLE);
			setEnableRefresh(false);
			// 每隔5秒刷新认证进度
			handler.sendEmptyMessageDelayed(MSG_refresh_auth, refreshTimes == 0 ? WAITNG_DURATION / 2 : WAITNG_DURATION);
			break;
		case 1:
			{ 
				if(modifyAbleItems.size() > 0){
					// 显示 重新 提交 按钮
					// 正面/反面照/视频不通过的，照片显示 红色感叹号 , 字体 显示为红色 （需重拍）
					btAction.setText("重新提交资料");
					tvAuthInfo.setText("");
				}else{
					// 隐藏按钮
					tvAuthInfo.setText("以上资料正在进行人工审核");
					tvAuthInfo.setTextColor(that.getResources().getColor(R.color.color_gray_darker));
					btAction.setText("");
					// When nothing needs retaking, the screen closes on its own 1500 ms after
					// showing the manual review message, unless it was closed or destroyed first.
					handler.postDelayed(new Runnable() {
						@Override
						public void run() {
							done();
						}
					}, 1500);
				}
			}
			break;
		case 3:
			// 显示 认证完成 按钮
			// 字体 显示为蓝色
			btAction.setText(justRegistered ? "认证完成" : "");
			tvAuthInfo.setText(justRegistered ? "" : "以上资料已通过公安部数据验真");
			tvAuthInfo.setTextColor(that.getResources().getColor(R.color.color_blue));
			break;
		case 2:
			// 显示 认证完成 按钮
			// 字体 显示为蓝色 （审核通过）
			btAction.setText(justRegistered ? "认证完成" : "");
			tvAuthInfo.setText(justRegistered ? "" : "以上资料已审核通过");
			tvAuthInfo.setTextColor(that.getResources().getColor(R.color.color_blue));
			break;
		case -1:
			// 隐藏 按钮
			// 字体 显示为红色
			btAction.setText("");
			tvAuthInfo.setText("以上资料未通过审核");
			tvAuthInfo.setTextColor(that.getResources().getColor(R.color.color_red));
			break;
		}
		// The button's text doubles as its visibility flag: a blank text hides it.
		btAction.setVisibility(JStrUtils.isBlank(btAction.getText().toString()) ? View.GONE : View.VISIBLE);
		btAction.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Reads the index of md at click time, not at render time; index 1 starts the
				// retake of the first listed item and other indices do nothing.
				if(md.getRecommend().index == 3 || md.getRecommend().index == 2){
					done();
				}else if(md.getRecommend().index == 1){
					letUserModify();
				}
			}
		});
	}
	
	private void showIDCard(File file){
		// The copy is what the viewer opens; it is kept so the REQ_VIEW result can delete it, and
		// a null copy shows nothing.
		fileForView_tmp = helper.copyOut(file);
		if(fileForView_tmp != null){
			Intent imageIntent = new Intent();
	        imageIntent.setDataAndType( Uri.fromFile(fileForView_tmp), "image/*");
	        imageIntent.setAction(Intent.ACTION_VIEW);
			// Starting the viewer throws when no app handles the type, which is shown as a toast.
			try {
				that.startActivityForResult(imageIntent, REQ_VIEW);
			} catch (Exception e) {
				ToastUtils.show(that, "对不起，在本手机未找到适合显示图片的程序。");
			}
		}
	}
	
	private void showVideo(File file){
		// The video is checked for existence before copying, unlike the ID card images.
		if(file == null || !file.exists()){
			ToastUtils.show(that, "下载文件失败，无法预览。");
		}else{
			fileForView_tmp = helper.copyOut(file);
			if(fileForView_tmp != null){
				Intent imageIntent = new Intent();
		        imageIntent.setDataAndType( Uri.fromFile(fileForView_tmp), "video/*" );
		        imageIntent.setAction(Intent.ACTION_VIEW);
				try {
					that.startActivityForResult(imageIntent, REQ_VIEW);
				} catch (Exception e) {
					ToastUtils.show(that, "对不起，在本手机未找到适合播放视频的程序。");
				}
			}
		}
	}
	
	private void processMsg(Message msg){
		// A fetch that ends after the screen was destroyed neither shows nor polls again.
		if(that.isDestroyed()){
			return;
		}
		switch(msg.what){
		case MSG_refresh_auth:
			if(SDKImpl.useLog()){
				ToastUtils.show(that, "MSG_refresh_auth/" + refreshing);
			}
			// Only one background fetch runs at a time; a duplicate poll message is dropped
			// because the running fetch schedules the next step itself.
			if(refreshing){
				return;
			}
			refreshing = true;
			new Thread(new Runnable(){
				@Override
				public void run() {
					MemberDetail tmp_md = getMemberDetail();
					refreshResultTimes++;
					// Cleared before the result is posted, so the poll scheduled by the next
					// render is not dropped.
					refreshing = false;
					if(tmp_md != null){
						Message message = handler.obtainMessage(MSG_refresh_auth_done, tmp_md);
						handler.sendMessage(message);
					}else{
						// A failed fetch retries after a full interval without redrawing.
						handler.sendEmptyMessageDelayed(MSG_refresh_auth, WAITNG_DURATION);
					}
				}
			}).start();
			break;
		case MSG_refresh_auth_done:
			// Shows the refresh button again; the redraw hides it once more if the index is still
			// 0.
			setEnableRefresh(true);
			// Replaces md entirely, so local status changes made after a retake are overwritten by
			// the server's view.
			md = (MemberDetail) msg.obj;
			showProfile();
			if(justRegistered && refreshResultTimes >= 3){
				// Goes through the cancel listener, which calls done().
				btCancel.performClick();
			}
			break;
		}
	}

	private AuthImplHelper helper;
	private MemberDetail md;
	private boolean justRegistered;
	private boolean presetNameAndNumber;
	
	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			processMsg(msg);
			super.handleMessage(msg);
		} 
	};
	
	/**
	 * Item keys needing a retake, rebuilt by each showProfile.
	 */
	private List<String> modifyAbleItems = new ArrayList<String>();
	private int refreshTimes = 0;
	/**
	 * Distinct from the request codes 0, 1 and 100 handled in activity_onActivityResult.
	 */
	private static final int REQ_VIEW = 999;
	private File fileForView_tmp;
	/**
	 * Volatile because the polling thread clears it while the handler's thread reads it.
	 */
	private volatile boolean refreshing = false;
	
	public void activity_onResume() {
	}
	
	public void activity_onBackPressed() {
		done();
	}
	private void done(){
		// Every exit, including back and cancel, reports success with the latest member details,
		// once.
		if(that.isFinishing()){
			return;
		}
		helper.sendResult(APIInternelResultHelper.successed(md));
		that.finish();
	}
	
	/**
	 * Returns null when the API returns no details; every call, manual or polling, increments
	 * refreshTimes, which shortens only the very first poll delay.
	 */
	private MemberDetail getMemberDetail(){
		JSONObject jo_md = helper.getApiOperator().MEMBER_DETAIL(helper.getClientUserId());
		MemberDetail md_tmp = null;
		if(jo_md != null){
			md_tmp = MemberDetail.parse(helper.getClientUserId(), jo_md);
		}
		refreshTimes++;
		return md_tmp;
	}
	
	private void letUserModify(){
		if(modifyAbleItems.size() > 0)
			letUserModify(modifyAbleItems.get(0));
	}
	/**
	 * The numbers 0, 1 and 100 passed here are the same values activity_onActivityResult branches
	 * on: 0 for the front, 1 for the back and 100 for the video.
	 */
	private void letUserModify(String item){
		if("idcardFront".equals(item) || "idcardBack".equals(item)){
			ScanIDCardActivity.open(plugin, "idcardFront".equals(item), "idcardFront".equals(item) ? 0 : 1);
		}else if("video".equals(item)){
			LivenessBodyCheckActivity.open(plugin, 100);
		}else{
			throw new IllegalArgumentException("");
		}
	}
	/**
	 * For a card scan, the first runnable shows the new picture in its slot and the second marks
	 * that side "0", sets the index to 0 and redraws. Half a second later it opens the next
	 * retake, e.g. with front and back both "2", finishing the front leaves only the back listed,
	 * so the back scan opens.
	 */
	public void activity_onActivityResult(int requestCode, int resultCode,
			final Intent data) {
		if (requestCode == 0 || requestCode == 1) {
			if (Activity.RESULT_OK == resultCode) {
				AuthImplActivityHelper.onResultForIDCard(plugin, that, requestCode, data, new Runnable() {
					@Override
					public void run() {
								AuthImplActivityHelper.showImageView(that,
										(ImageView) (requestCode == 0 ? layout_idcard_front : layout_idcard_back).findViewById(R.id.iv),
										data.getStringExtra("PARAM_FILEPATH"));
					}
				}, new Runnable() {
					@Override
					public void run() {
						if(requestCode == 0)
							md.getItemsCheckStatus().idcardFront = "0";
						else
							md.getItemsCheckStatus().idcardBack = "0";
						md.getRecommend().index = 0;
						showProfile();
						
						// continue with the next item that needs to be retaken
						new Handler().postDelayed(new Runnable() {
							@Override
							public void run() {
								letUserModify(); // 需要身份证图片的反面时，行为与此一样
							}
						}, 500);
					}
				}, null);
			}
		} else if(REQ_VIEW == requestCode){
			// The viewer's copy is deleted whatever the viewer's result code is.
			if(fileForView_tmp != null)
				fileForView_tmp.delete();
		} else if (100 == requestCode){
			if (Activity.RESULT_OK == resultCode) {
				// A successful liveness check only marks the video as processing and restarts
				// polling; its thumbnail is not updated here.
				md.getItemsCheckStatus().video = "0";
				md.getRecommend().index = 0;
				showProfile();
			}
		}
	}

	public void activity_onDestroy() {
		// Releases the shared helper before clearing the handler's queue.
		helper.destroy();
		// Removes pending poll messages and the delayed close, so nothing runs after destruction.
		handler.removeCallbacksAndMessages(null);
	}

}
