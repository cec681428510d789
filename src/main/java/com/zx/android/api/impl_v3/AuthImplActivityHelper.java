/*
 * Drives the identity check screen for a user supplied by the host. activity_onCreate sets the
 * layout, reads the mobile number and initializes the shared AuthImplHelper from the intent
 * extras, then init_bg sends INIT off the UI thread. A member the server already knows is sent on
 * to the auth center. Otherwise the capture steps are shown, possibly restored from saved upload
 * ids. Each step's result comes back through activity_onActivityResult, which marks it done and
 * redraws through showState. submit checks the steps in order, and register waits for the uploads,
 * saves a BindSession and calls REGISTER.
 */
package com.zx.android.api.impl_v3;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import apphi.framework.android.ui.dialog.LongTimeActionHelper;
import apphi.framework.android.ui.dialog.LongTimeActionHelper2;
import apphi.jcommon.utils.JStrUtils;

import com.selvovel.uc.DLBasePluginActivity;
import com.zx.android.api.data.IDCard;
import com.zx.android.api.data.MemberDetail;
import com.zx.android.api.impl_v3.api.APIImpl;
import com.zx.android.api.impl_v3.api.DeviceInfo;
import com.zx.android.api.impl_v3.api.IDCardOCRResultHelper;
import com.zx.android.api.impl_v3.api.InitData;
import com.zx.android.api.impl_v3.utils.NameNumberUtils;
import com.zx.android.api.impl_v3.utils.ToastUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

/**
 * 认证流程主界面: ID card front, back and liveness, then name and number, then REGISTER and the
 * auth center. A member the server already knows goes to the auth center at once.
 */
public class AuthImplActivityHelper {
	/**
	 * onResultForIDCard treats request code 0 as the front, so REQ_IDCARD_FRONT must stay 0 and
	 * REQ_IDCARD_BACK must stay different from it.
	 */
	private static final int REQ_IDCARD_FRONT = 0;
	private static final int REQ_IDCARD_BACK = 1;
	private static final int REQ_VIDEO = 2;

	/**
	 * Child screens are opened through plugin. Views, the intent, results and finish() go through
	 * that.
	 */
	private DLBasePluginActivity plugin;
	private Activity that;
	private AuthImplHelper helper;
	private String mobile;

	private View bpIntializing;
	private View tvWaiting;
	private View layout_main;
	private TextView tvMessage;
	private TextView tvInfo;
	private View layout_idcardfront;
	private View layout_idcardback;
	private View layout_video;

	/**
	 * These flags are set when a step's result comes back or is restored. showState and submit
	 * read them in the same order: front, back, video.
	 */
	private boolean idcardFrontDone = false;
	private boolean idcardBackDone = false;
	private boolean videoDone = false;
	/**
	 * This flag is taken from the liveness result and passed to both BindSession and REGISTER.
	 */
	private boolean maybe_user_forbidden_recoder = false;
	private String name;
	private String number;
	/**
	 * True only while name and number come from the front's OCR. Typed input clears it, and its
	 * value goes to the auth center after register.
	 */
	private boolean presetNameAndNumber = false;
	/**
	 * restore() is called on this before each new front picture is handled. ocrListener then fills
	 * it from that upload's reply.
	 */
	private UploadIDCardImgResult idcardFrontResult = new UploadIDCardImgResult();
	private SoundPlayer soundPlayer;

	public AuthImplActivityHelper(DLBasePluginActivity plugin, Activity that) {
		this.plugin = plugin;
		this.that = that;
		this.soundPlayer = new SoundPlayer(that);
	}

	public void activity_onCreate(Bundle savedInstanceState) {
		that.requestWindowFeature(Window.FEATURE_NO_TITLE);
		that.setContentView(R.layout.layout_auth);
		initView();
		// When init fails, an internal error result is sent and the screen finishes before INIT is
		// ever sent.
		if (!initData()) {
			helper.sendResult(APIInternelResultHelper.internel_error("init failed"));
			that.finish();
			return;
		}
		startInit();
	}

	private boolean initData() {
		// The mobile number is read before the helper is initialized; startInit later passes it to
		// INIT.
		mobile = mobileOf(that.getIntent());
		helper = AuthImplHelper.getInstance();
		return initHelper(that);
	}

	/** The mobile number under "mobileNo" in PARAM_Conf's ext map; blank when absent. */
	static String mobileOf(Intent intent) {
		// For example, a PARAM_Conf holding ext {mobileNo: "13800000000"} yields that number. A
		// blank value becomes the empty string.
		HashMap<String, Object> configData = (HashMap<String, Object>) intent.getSerializableExtra("PARAM_Conf");
		HashMap<String, Object> ext = (HashMap<String, Object>) ServerInfoHelper.safeGet(configData, "ext");
		String mobile = (String) ServerInfoHelper.safeGet(ext, "mobileNo");
		return JStrUtils.isBlank(mobile) ? "" : mobile;
	}

	/** helper.init with the extras a host passes, and the real uploader (the auth center casts it). */
	static boolean initHelper(Activity that) {
		// Device info is generated before any server call reads it through DeviceInfo.getIns().
		DeviceInfo.gen(that);
		Intent intent = that.getIntent();
		// The result of init is returned unchanged; activity_onCreate stops the flow when it is
		// false.
		return AuthImplHelper.getInstance().init(
				that,
				intent.getStringExtra("PARAM_INPUT_auth_result_action"),
				intent.getStringExtra("PARAM_INPUT_clientAppId"),
				intent.getStringExtra("PARAM_INPUT_clientAppSecret"),
				intent.getStringExtra("PARAM_INPUT_clientUserId"),
				(HashMap<String, Object>) intent.getSerializableExtra("PARAM_Conf"),
				true);
	}

	interface IInitListener {
		/** initData is null when no reply came. */
		void onInitialized(InitData initData);
	}

	/**
	 * INIT off the UI thread; a reply is applied (session, settings, stat) before the listener hears
	 * it on the UI thread, unless the screen is finishing by then.
	 */
	static void init_bg(final Activity that, final String mobile, final IInitListener listener) {
		final AuthImplHelper helper = AuthImplHelper.getInstance();
		new Thread(new Runnable() {
			@Override
			public void run() {
				// INIT blocks, so it runs on a new plain thread; only the result is posted back to
				// the UI thread.
				final InitData initData = helper.getApiOperator().INIT(helper.getClientUserId(), mobile, DeviceInfo.getIns());
				that.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (that.isFinishing()) {
							return;
						}
						if (initData != null) {
							helper.setInitData(initData);
							SDKImpl.initByInitData(initData);
							helper.getStatData().initialized = true;
						}
						// The listener is also called with null, so a failed INIT reaches
						// onInitialized, which sends the error result.
						listener.onInitialized(initData);
					}
				});
			}
		}).start();
	}

	private void initView() {
		bpIntializing = that.findViewById(R.id.bpIntializing);
		tvWaiting = that.findViewById(R.id.tvWaiting);
		layout_main = that.findViewById(R.id.layout_main);
		tvMessage = (TextView) that.findViewById(R.id.tvMessage);
		tvInfo = (TextView) that.findViewById(R.id.tvInfo);
		layout_idcardfront = that.findViewById(R.id.layout_idcardfront);
		layout_idcardback = that.findViewById(R.id.layout_idcardback);
		layout_video = that.findViewById(R.id.layout_video);

		layout_idcardfront.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				openIDCard(true);
			}
		});
		layout_idcardback.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				openIDCard(false);
			}
		});
		layout_video.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The start time is stored before the screen opens; livenessEndTimeMs is set when
				// the result returns, whatever its code.
				helper.getStatData().livenessStartTimeMs = System.currentTimeMillis();
				LivenessBodyCheckActivity.open(plugin, REQ_VIDEO);
			}
		});
		that.findViewById(R.id.ivModify).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Edits name and number without submitting afterwards.
				inputNameAndNumber(false);
			}
		});
		that.findViewById(R.id.btSubmit).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				submit();
			}
		});
		that.findViewById(R.id.btCancel).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				cancel();
			}
		});
	}

	private void startInit() {
		// The main layout stays hidden, with the progress views shown, until onInitialized swaps
		// them back or the screen finishes.
		layout_main.setVisibility(View.GONE);
		bpIntializing.setVisibility(View.VISIBLE);
		tvWaiting.setVisibility(View.VISIBLE);
		init_bg(that, mobile, new IInitListener() {
			@Override
			public void onInitialized(InitData initData) {
				AuthImplActivityHelper.this.onInitialized(initData);
			}
		});
	}

	private void onInitialized(InitData initData) {
		if (initData == null) {
			// The error message is the operator's last error, which is why INIT returned nothing.
			helper.sendResult(APIInternelResultHelper.internel_error(helper.getApiOperator().getLastestErrorMessage()));
			that.finish();
			return;
		}
		MemberDetail md = initData.getMd();
		if (md != null) {
			// already registered: straight to the auth center
			AuthImplCenterActivity.open(plugin, md, false, false);
			that.finish();
			return;
		}

		bpIntializing.setVisibility(View.GONE);
		tvWaiting.setVisibility(View.GONE);
		layout_main.setVisibility(View.VISIBLE);

		// The uploader tries to restore earlier uploads from the locally saved ids. Each step it
		// reports as requested is marked done and its local picture shown. For example, restoring
		// front and video stores useLastestRecord as "[idcardFront, video]". An empty list leaves
		// that stat untouched.
		if (SDKImpl.enable_use_lastest_record) {
			AuthImplFlowUploader uploader = (AuthImplFlowUploader) helper.getUploader();
			uploader.tryRestoreByLocalSavedIDs(helper.getLocalSavedIdsHelper());
			List<String> restored = new ArrayList<String>();
			if (uploader.isIdcardFrontRequested()) {
				restored.add("idcardFront");
				idcardFrontDone = true;
				showImageView(that, (ImageView) layout_idcardfront.findViewById(R.id.ivIDCard), helper.getFiles().getIdcardFront().getAbsolutePath());
			}
			if (uploader.isIdcardBackRequested()) {
				restored.add("idcardBack");
				idcardBackDone = true;
				showImageView(that, (ImageView) layout_idcardback.findViewById(R.id.ivIDCard), helper.getFiles().getIdcardBack().getAbsolutePath());
			}
			if (uploader.isSpeechVideoRequested()) {
				restored.add("video");
				videoDone = true;
				showImageView(that, (ImageView) layout_video.findViewById(R.id.ivVideo), helper.getFiles().getFace().getAbsolutePath());
			}
			if (restored.size() > 0) {
				helper.getStatData().useLastestRecord = restored.toString();
			}
		}
		showState();
	}

	/** Steps' states, name and number, and what comes next. */
	private void showState() {
		((TextView) layout_idcardfront.findViewById(R.id.tvStep)).setText(idcardFrontDone ? "正面已拍摄" : "拍摄身份证正面");
		((TextView) layout_idcardback.findViewById(R.id.tvStep)).setText(idcardBackDone ? "反面已拍摄" : "拍摄身份证反面");
		((TextView) layout_video.findViewById(R.id.tvStep)).setText(videoDone ? "视频已录制" : "录制视频");
		// Both values must be non-blank; if either is blank, the placeholder label is shown
		// instead.
		boolean hasNameNumber = !JStrUtils.isBlank(name) && !JStrUtils.isBlank(number);
		tvInfo.setText(hasNameNumber ? name + "\n" + number : "姓名和身份证号");
		String message;
		// The prompt names the first missing step in the order that submit enforces. For example,
		// with front and back done but no video, the video prompt shows even if a name is set.
		if (!idcardFrontDone) {
			message = "请拍摄身份证正面";
		} else if (!idcardBackDone) {
			message = "请拍摄身份证反面";
		} else if (!videoDone) {
			message = "请录制视频";
		} else if (!hasNameNumber) {
			message = "请输入姓名和身份证号";
		} else {
			message = "请点击提交";
		}
		tvMessage.setText(message);
	}

	private void openIDCard(boolean front) {
		// The start time and attempt count go into the stat data. The matching end time is set in
		// activity_onActivityResult for every result code, cancel included.
		AuthImplStatData statData = helper.getStatData();
		if (front) {
			statData.idcardFrontStartTimeMs = System.currentTimeMillis();
			statData.idcardFrontTimes++;
		} else {
			statData.idcardBackStartTimeMs = System.currentTimeMillis();
			statData.idcardBackTimes++;
		}
		// The request code is what tells activity_onActivityResult whether the front or the back
		// came back.
		ScanIDCardActivity.open(plugin, front, front ? REQ_IDCARD_FRONT : REQ_IDCARD_BACK);
	}

	private void inputNameAndNumber(final boolean thenSubmit) {
		// The dialog is prefilled with the current name and number, which may be null before any
		// input or OCR.
		NameNumberUtils.letInputNameAndNumber(that, name, true, number, true, new NameNumberUtils.InputNameNumberListener() {
			public void onCancel() {
			}
			public void afterValidInput(String name, String number) {
				AuthImplActivityHelper.this.name = name;
				AuthImplActivityHelper.this.number = number;
				// Typed values no longer come from OCR, so the preset flag is cleared before
				// redrawing.
				presetNameAndNumber = false;
				showState();
				// When reached from submit, submitting resumes right after valid input. A cancel
				// in the dialog leaves nothing submitted.
				if (thenSubmit) {
					submit();
				}
			}
		});
	}

	private void submit() {
		// Each missing step only shows a toast, checked in the same order as showState's prompts.
		if (!idcardFrontDone) {
			ToastUtils.show(that, "请先拍摄身份证正面");
		} else if (!idcardBackDone) {
			ToastUtils.show(that, "请先拍摄身份证反面");
		} else if (!videoDone) {
			ToastUtils.show(that, "请先录制视频");
		} else if (JStrUtils.isBlank(name) || JStrUtils.isBlank(number)) {
			// If name or number is missing, a prompt is played and input opens with thenSubmit
			// set, so valid input goes straight on to register.
			soundPlayer.play(R.raw.plsinputnameandnumber, null);
			inputNameAndNumber(true);
		} else {
			register();
		}
	}

	private void register() {
		new LongTimeActionHelper(that).setWaitingText("正在提交...").startAction(new LongTimeActionHelper2.ILongTimeAction() {
			// md carries doAction's result to afterAction. It stays null on any early return or
			// failed REGISTER, and afterAction then shows the operator's last error.
			MemberDetail md = null;
			@Override
			public void doAction() {
				AuthImplFlowUploader uploader = (AuthImplFlowUploader) helper.getUploader();
				// A failed upload is left for the next submit; its error is shown.
				if (!uploader.blockUntilFinished()) {
					return;
				}
				// The image ids go in a fixed order: front, back, face, and then the hand-held
				// face only when SDKImpl.use_handHoldIDCard is set. REGISTER receives them in this
				// order through the session.
				List<String> imgIds = new ArrayList<String>();
				imgIds.add(uploader.getIdcardFrontImgId());
				imgIds.add(uploader.getIdcardBackImgId());
				imgIds.add(uploader.getFaceImgId());
				if (SDKImpl.use_handHoldIDCard) {
					imgIds.add(uploader.getHandholdIdcardFaceImgId());
				}
				BindSession session = new BindSession(helper.getClientUserId(), mobile, name, number,
						imgIds.toArray(new String[imgIds.size()]), uploader.getSpeechVideoId(), maybe_user_forbidden_recoder);
				// The session is saved locally before REGISTER runs, so it is kept even when that
				// call fails.
				BindSessionHelper.save(that, helper.getClientAppId(), session);
				JSONObject jo = helper.getApiOperator().REGISTER(session.getUid(), mobile, name, number,
						session.getImgIds(), session.getVideoId(), maybe_user_forbidden_recoder, DeviceInfo.getIns());
				if (jo != null) {
					// The reply is parsed with the client user id as the uid, so the success
					// result's JSON carries that id.
					md = MemberDetail.parse(helper.getClientUserId(), jo);
				}
			}
			@Override
			public void afterAction() {
				if (md != null) {
					// The stat upload gets true here on success; cancel passes false.
					helper.uploadStat_bg(true);
					AuthImplCenterActivity.open(plugin, md, true, presetNameAndNumber);
					that.finish();
				} else {
					ToastUtils.show(that, helper.getApiOperator().getLastestErrorMessage());
				}
			}
		});
	}

	private void cancel() {
		// The shared canceled result is sent first, then the stats are uploaded and the screen
		// finishes. Back takes this same path.
		helper.sendResult(APIInternelResultHelper.canceled);
		helper.uploadStat_bg(false);
		that.finish();
	}

	public void activity_onResume() {
	}

	public void activity_onBackPressed() {
		cancel();
	}

	public void activity_onDestroy() {
		soundPlayer.destroyMediaPlayer();
		helper.destroy();
	}

	public void activity_onActivityResult(final int requestCode, int resultCode, Intent data) {
		if (requestCode == REQ_IDCARD_FRONT || requestCode == REQ_IDCARD_BACK) {
			final boolean front = requestCode == REQ_IDCARD_FRONT;
			if (front) {
				// The end time is recorded for every result code, so a canceled scan still closes
				// the timing started in openIDCard.
				helper.getStatData().idcardFrontEndTimeMs = System.currentTimeMillis();
			} else {
				helper.getStatData().idcardBackEndTimeMs = System.currentTimeMillis();
			}
			if (Activity.RESULT_OK == resultCode) {
				if (front) {
					idcardFrontResult.restore();
				}
				// The path is captured before the callbacks so that onShown can show the new
				// picture.
				final String path = data.getStringExtra("PARAM_FILEPATH");
				onResultForIDCard(plugin, that, requestCode, data, new Runnable() {
					@Override
					public void run() {
						showImageView(that, (ImageView) (front ? layout_idcardfront : layout_idcardback).findViewById(R.id.ivIDCard), path);
					}
				}, new Runnable() {
					@Override
					public void run() {
						if (front) {
							idcardFrontDone = true;
						} else {
							idcardBackDone = true;
						}
						showState();
					}
				}, front && SDKImpl.useOCRForInputNameAndNumber ? ocrListener : null);
			}
		} else if (requestCode == REQ_VIDEO) {
			helper.getStatData().livenessEndTimeMs = System.currentTimeMillis();
			if (Activity.RESULT_OK == resultCode) {
				// The flag is kept even when no video came back. It chooses the toast below and is
				// later sent with REGISTER.
				maybe_user_forbidden_recoder = data.getBooleanExtra(LivenessBodyCheckActivityHelper.PARAM_MAYBE_USER_FORBIDDEN_RECODER, false);
				// A blank video path counts as failure, so the step stays undone and showState is
				// not called.
				if (JStrUtils.isBlank(data.getStringExtra(LivenessBodyCheckActivityHelper.PARAM_VIDEO_FILEPATH))) {
					ToastUtils.show(that, maybe_user_forbidden_recoder ? "请允许使用摄像头和麦克风后重试" : "录制视频失败，请重试");
				} else {
					videoDone = true;
					showImageView(that, (ImageView) layout_video.findViewById(R.id.ivVideo),
							data.getStringExtra(LivenessBodyCheckActivityHelper.PARAM_FACE_FILEPATH));
					showState();
				}
			}
		}
	}

	/** Takes name and number from the front's analysis when both came back. */
	private IUploader.UploadByFileListener ocrListener = new IUploader.UploadByFileListener() {
		@Override
		public void onUploaded(File file, String id, APIImpl.JSONObjectHolder holder) {
			// A null holder stores a null value with the id.
			idcardFrontResult.set(id, holder == null ? null : holder.getValue());
			if (idcardFrontResult.isSuccessed() && idcardFrontResult.getParsedValue() != null) {
				final IDCard idcard = IDCardOCRResultHelper.parse(idcardFrontResult.getParsedValue());
				// Both values must be present. A partial read leaves the current name and number
				// as they are.
				if (!JStrUtils.isBlank(idcard.front.name) && !JStrUtils.isBlank(idcard.front.number)) {
					// showState changes views, so the update is posted to the UI thread.
					that.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							name = idcard.front.name;
							number = idcard.front.number;
							presetNameAndNumber = true;
							showState();
						}
					});
				}
			}
		}
	};

	/**
	 * Handles a scanner's result for the ID card front (requestCode 0) or back (1): a retry opens
	 * the scanner again; else the picture is kept and queued for upload, then onShown and onAdded
	 * run. listener, when not null, also hears the upload's id.
	 */
	public static void onResultForIDCard(DLBasePluginActivity plugin, Activity that, int requestCode, Intent data,
			Runnable onShown, Runnable onAdded, final IUploader.UploadByFileListener listener) {
		// Request code 0 means the front, matching REQ_IDCARD_FRONT. Any other code is treated as
		// the back.
		boolean front = requestCode == 0;
		// A retry reopens the scanner with the same request code, so its result lands here again.
		// Nothing is stored or uploaded in this case.
		if (data.getBooleanExtra("PARAM_RETRY", false)) {
			ScanIDCardActivity.open(plugin, front, requestCode);
			return;
		}
		AuthImplHelper helper = AuthImplHelper.getInstance();
		File file = new File(data.getStringExtra("PARAM_FILEPATH"));
		String rawPath = data.getStringExtra("PARAM_RAW_FILEPATH");
		// The raw picture is sent only when SDKImpl.idcard_send_raw is set and the scanner
		// returned a non-blank raw path; otherwise it is null.
		File rawFile = SDKImpl.idcard_send_raw && !JStrUtils.isBlank(rawPath) ? new File(rawPath) : null;
		if (front) {
			helper.getFiles().setIdcardFront(file);
		} else {
			helper.getFiles().setIdcardBack(file);
		}
		// The saver records the upload under slot 0 for the front and slot 1 for the back.
		final IUploader.UploadByFileListener saver = helper.getLocalSavedIdsHelper().createUploadListener(front ? 0 : 1);
		// Analysis is requested only for the front when OCR input is enabled. The combined
		// listener calls the saver first and then the caller's listener, if there is one.
		helper.getUploader().addIDCardImg(file, rawFile, front, true, front && SDKImpl.useOCRForInputNameAndNumber,
				new IUploader.UploadByFileListener() {
					@Override
					public void onUploaded(File file, String id, APIImpl.JSONObjectHolder holder) {
						saver.onUploaded(file, id, holder);
						if (listener != null) {
							listener.onUploaded(file, id, holder);
						}
					}
				});
		// Both runnables run once addIDCardImg returns, without checking the upload's outcome. A
		// failed upload only shows up later, when register calls blockUntilFinished.
		onShown.run();
		onAdded.run();
	}

	/**
	 * Shows the picture at path in iv, decoded no bigger than needed to fill the view. False when
	 * the file is missing or does not decode.
	 */
	public static boolean showImageView(Activity activity, ImageView iv, String path) {
		if (JStrUtils.isBlank(path) || !new File(path).isFile()) {
			return false;
		}
		BitmapFactory.Options opts = new BitmapFactory.Options();
		// A bounds-only decode reads the picture's size without loading its pixels.
		opts.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, opts);
		if (opts.outWidth <= 0 || opts.outHeight <= 0) {
			return false;
		}
		// Before layout the view measures 0, so the screen width is used as the target instead.
		int side = Math.max(iv.getWidth(), iv.getHeight());
		if (side <= 0) {
			side = activity.getResources().getDisplayMetrics().widthPixels;
		}
		opts.inSampleSize = 1;
		// The sample size doubles while half the longer side at the next size would still reach
		// the target. For example, a 4000 px picture with a 1080 px target stops at 2, since
		// 4000/4 = 1000 is below 1080, and decodes at 2000 px.
		while (Math.max(opts.outWidth, opts.outHeight) / (opts.inSampleSize * 2) >= side) {
			opts.inSampleSize *= 2;
		}
		opts.inJustDecodeBounds = false;
		Bitmap bmp = BitmapFactory.decodeFile(path, opts);
		if (bmp == null) {
			return false;
		}
		iv.setImageBitmap(bmp);
		return true;
	}
}
