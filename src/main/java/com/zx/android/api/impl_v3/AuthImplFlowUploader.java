/*
 * Queues uploads of identity-card images, a face image, a hand-held card photo and a speech video,
 * and runs them one at a time on a background worker thread. Each add method marks its item as
 * requested, wraps the API call in an UploadAction, puts it in the shared queue and wakes the
 * worker. The worker removes an action only after it succeeds; on a failure that can't be given up
 * it stops and leaves that action at the head. Returned ids go both to fields and to the helper's
 * stat data, and isNotFinished compares them with the requested flags to decide whether restart or
 * blockUntilFinished must run the queue again.
 */
package com.zx.android.api.impl_v3;

import apphi.framework.android.utils.ImageFileUtils;
import apphi.jcommon.utils.JStrUtils;

import com.zx.android.api.impl_v3.api.APIImpl;

import java.io.File;
import java.util.Queue;
import java.util.concurrent.LinkedBlockingQueue;

import org.json.JSONObject;

public class AuthImplFlowUploader implements IUploader {
	/**
	 * Receives progress text, such as the start of each upload and the id it returned; messages
	 * are only sent when one is set through setDebugHelper.
	 */
	public interface IDebugHelper {
		public void log(String msg);
	}

	private AuthImplHelper helper;
	/**
	 * The _r ids come from the raw-image uploads in addIDCardImg, which run outside the queue and
	 * are not checked by isNotFinished.
	 */
	private String idcardFrontImgId, idcardFrontImgId_r;
	private String idcardBackImgId, idcardBackImgId_r;
	private String speechVideoId;
	private String faceImgId;
	private String handholdIdcardFaceImgId;

	/**
	 * One queued upload. doUpload returns true only when the server gave a non-blank id. Since
	 * isGiveupable returns false unless overridden, a failed action halts the worker instead of
	 * being dropped.
	 */
	abstract class UploadAction {
		abstract boolean doUpload();

		boolean isGiveupable() {
			return false;
		};
	}

	class UploaderThread extends Thread {
		/**
		 * Volatile because the caller's thread sets it while the worker thread reads it between
		 * actions.
		 */
		private volatile boolean canceled = false;
		/**
		 * Created in start, so a thread object that was built but never started keeps it null;
		 * doUpload uses that to return on an empty queue instead of waiting.
		 */
		private Object locker;

		public void ensureWorking() {
			synchronized (locker) {
				locker.notify();
			}
		}

		/**
		 * The flag is only read between actions, so an upload already running still completes.
		 * Notifying under the lock wakes a worker blocked in wait so it sees the flag; with
		 * waitToFinished the caller then joins until the worker has exited.
		 */
		public void cancel(boolean waitToFinished) {
			canceled = true;
			synchronized (locker) {
				locker.notify();
			}
			if (waitToFinished) {
				try {
					this.join();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}

		@Override
		public synchronized void start() {
			locker = new Object();
			super.start();
		}

		@Override
		public void run() {
			doUpload();
		}

		/**
		 * Uses peek rather than poll so a failed action stays queued for the next worker. Returns
		 * false on the first failure that can't be given up, and true when canceled or, for an
		 * unstarted thread, once the queue is empty.
		 */
		private boolean doUpload() {
			do {
				if (canceled) {
					break;
				}
				UploadAction r = actions.peek();
				if (r != null) {
					boolean ok = r.doUpload();
					if (!ok) {
						if (r.isGiveupable()) {
							actions.poll();
						} else {
							return false;
						}
					} else {
						actions.poll();
					}
				} else {
					if (locker == null) {// not started as a thread
						break;
					}
					synchronized (locker) {
						try {
							// An interrupt is ignored because the loop checks canceled and the
							// queue again anyway. Both are checked again under the lock, so an
							// add or cancel that came after the peek is not missed.
							if (actions.isEmpty() && !canceled) {
								locker.wait();
							}
						} catch (InterruptedException e) {
						}
					}
				}
			} while (true);
			return true;
		}
	}

	private IDebugHelper debugHelper;
	/**
	 * A thread-safe queue, because add runs on caller threads while peek and poll run on the
	 * worker.
	 */
	private Queue<UploadAction> actions = new LinkedBlockingQueue<AuthImplFlowUploader.UploadAction>();

	/**
	 * Set when an item is queued or restored, before its upload runs; a true flag with a blank id
	 * means that item is still pending.
	 */
	private boolean idcardFrontRequested = false;
	private boolean idcardBackRequested = false;
	private boolean speechVideoRequested = false;
	private boolean faceImgRequested = false;
	private boolean handholdIdcardFaceRequested = false;
	/**
	 * Passed as the last argument of every upload call, and read when the action runs, not when it
	 * was queued.
	 */
	private boolean createOrUpdateMode = true;

	public void setCreateOrUpdateMode(boolean isCreateOrUpdate) {
		// Only a switch from true to false starts a new worker thread, once the old one has
		// stopped. Other changes just update the flag that later uploads pass on.
		boolean changed = createOrUpdateMode && (!isCreateOrUpdate);
		createOrUpdateMode = isCreateOrUpdate;
		if (changed) {
			// Waiting for the old worker first keeps two threads from working on the same queue
			// head; queued actions are kept and run again under the new mode.
			uploader.cancel(true);
			uploader = new UploaderThread();
			uploader.start();
		}
	}

	private UploaderThread uploader;

	public AuthImplFlowUploader(AuthImplHelper helper) {
		this.helper = helper;
		uploader = new UploaderThread();
		uploader.start();
	}

	/**
	 * Fills ids from saved slots: 0 is the card front, 1 the back, 2 the face, 3 the speech video
	 * and 4 the hand-held photo. Items already requested are left alone. If slot 0 holds an id but
	 * slot 1 is null, the front is restored and the method returns, so the face group is not
	 * looked at.
	 */
	public void tryRestoreByLocalSavedIDs(LocalSavedIdsHelper idshelper) {
		if (!idcardFrontRequested) {
			LocalSavedIdsHelper.ID saved = idshelper
					.get(0);
			if (saved == null) {
				return;
			}
			helper.getStatData().idcardFront_imgId = idcardFrontImgId = saved
					.getId();
			idcardFrontRequested = true;
		}

		if (!idcardBackRequested) {
			LocalSavedIdsHelper.ID saved = idshelper
					.get(1);
			if (saved == null) {
				return;
			}
			helper.getStatData().idcardBack_imgId = idcardBackImgId = saved
					.getId();
			idcardBackRequested = true;
		}
		
		// The hand-held photo, face and speech ids are restored only together, and only when all
		// three slots hold an id.
		if (!handholdIdcardFaceRequested && !faceImgRequested && !speechVideoRequested) {
			LocalSavedIdsHelper.ID saved_handhold_face = idshelper.get(4);
			LocalSavedIdsHelper.ID saved_face = idshelper.get(2);
			LocalSavedIdsHelper.ID saved_speech = idshelper.get(3);
			if (saved_handhold_face != null && saved_face != null &&saved_speech != null) {
				helper.getStatData().handholdIdcardFaceImgId = handholdIdcardFaceImgId = saved_handhold_face.getId();
				helper.getStatData().faceImgId = faceImgId = saved_face.getId();
				helper.getStatData().authCodeVideoId = speechVideoId = saved_speech.getId();
				
				handholdIdcardFaceRequested = true;
				faceImgRequested = true;
				speechVideoRequested = true;
			}
		}
	}

	public void setDebugHelper(IDebugHelper helper) {
		this.debugHelper = helper;
	}

	public String getIdcardFrontImgId() {
		return this.idcardFrontImgId;
	}

	public String getIdcardFrontImgId_r() {
		return this.idcardFrontImgId_r;
	}

	public String getIdcardBackImgId() {
		return this.idcardBackImgId;
	}

	public String getIdcardBackImgId_r() {
		return this.idcardBackImgId_r;
	}

	public String getSpeechVideoId() {
		return this.speechVideoId;
	}

	public String getFaceImgId() {
		return this.faceImgId;
	}
	
	public String getHandholdIdcardFaceImgId() {
		return this.handholdIdcardFaceImgId;
	}
	
	public boolean isHandholdIdcardFaceRequested() {
		return this.handholdIdcardFaceRequested;
	}

	public boolean isIdcardFrontRequested() {
		return this.idcardFrontRequested;
	}

	public boolean isIdcardBackRequested() {
		return this.idcardBackRequested;
	}

	public boolean isSpeechVideoRequested() {
		return this.speechVideoRequested;
	}

	public boolean isFaceImgRequested() {
		return faceImgRequested;
	}

	public void cancel() {
		uploader.cancel(false);
	}

	/**
	 * The new worker starts only if some requested item still lacks an id; pending actions stay in
	 * the queue for it.
	 */
	public void restart() {
		uploader.cancel(true);
		if (isNotFinished()) {
			uploader = new UploaderThread();
			uploader.start();
		}
	}

	/**
	 * Uploads the pending actions on the calling thread; returns false if one
	 * of them fails.
	 */
	public boolean blockUntilFinished() {
		uploader.cancel(true);// stop the background thread and wait for it
		if (isNotFinished()) {
			// This thread is never started, so its locker is null and doUpload runs on the caller,
			// returning once the queue is empty or on the first failure.
			return new UploaderThread().doUpload();
		}
		return true;
	}

	/**
	 * True when any requested item still has a blank id. For example, front requested with
	 * idcardFrontImgId null gives true. The hand-held photo counts only when
	 * SDKImpl.use_handHoldIDCard is set.
	 */
	private boolean isNotFinished() {
		return (JStrUtils.isBlank(idcardFrontImgId) && idcardFrontRequested)
				|| (JStrUtils.isBlank(idcardBackImgId) && idcardBackRequested)
				|| (JStrUtils.isBlank(speechVideoId) && speechVideoRequested)
				|| (JStrUtils.isBlank(faceImgId) && faceImgRequested) ||
				(SDKImpl.use_handHoldIDCard && JStrUtils.isBlank(handholdIdcardFaceImgId) && handholdIdcardFaceRequested);
	}
	
	@Override
	public void addHandholdIdcarFace(final File file, final JSONObject idcardOCRRes,final UploadByFileListener uploadListener) {
		// A missing file queues nothing and leaves the requested flag as it was.
		if (file.exists()) {
			handholdIdcardFaceRequested = true;
			add(new UploadAction() {
				@Override
				boolean doUpload() {
					if (debugHelper != null) {
						debugHelper.log("starting upload img:" + "handhold idcard face");
					}
					
					AuthImplStatData statData = helper.getStatData();

					// A blank result is stored too, so after a failure isNotFinished treats this
					// item as pending again.
					handholdIdcardFaceImgId = statData.handholdIdcardFaceImgId = helper
							.getApiOperator()
							.UPLOAD_IMG(
									helper.getClientUserId(),
									ImageFileUtils.genImageArg_byFile(file),
									null,
									"IFC",
									idcardOCRRes, true, true, false, null,createOrUpdateMode);
					
					if(JStrUtils.isBlank(handholdIdcardFaceImgId)){
						RemoteLogger.logWarn("UPLOAD_IMG_FAILED","handhold-idcard-face/"+helper.getApiOperator().getLastestErrorMessage()+"/"+file.toString());						
					}
					
					if (debugHelper != null) {
						debugHelper.log("handholdIdcardFaceImgId:" + handholdIdcardFaceImgId);
					}
					
					// Called on the worker thread after each attempt, including failed ones, where
					// the id is blank.
					if(uploadListener!=null){
						uploadListener.onUploaded(file, handholdIdcardFaceImgId, null);
					}
					return !JStrUtils.isBlank(handholdIdcardFaceImgId);
				}
			});
		}
	}
	
	@Override
	public void addFace(final File file,final UploadByFileListener uploadListener) {
		if (file.exists()) {
			faceImgRequested = true;
			add(new UploadAction() {
				@Override
				boolean doUpload() {
					if (debugHelper != null) {
						debugHelper.log("starting upload img:" + "face");
					}
					AuthImplStatData statData = helper.getStatData();

					faceImgId = statData.faceImgId = helper
							.getApiOperator()
							.UPLOAD_IMG(
									helper.getClientUserId(),
									ImageFileUtils.genImageArg_byFile(file),
									null,
									"FM",
									null, true, true, false, null,createOrUpdateMode);
					
					if(JStrUtils.isBlank(faceImgId)){
						RemoteLogger.logWarn("UPLOAD_IMG_FAILED","face/"+helper.getApiOperator().getLastestErrorMessage()+"/"+file.toString());						
					}
					
					if (debugHelper != null) {
						debugHelper.log("faceImgId:" + faceImgId);
					}
					
					if(uploadListener!=null){
						uploadListener.onUploaded(file, faceImgId, null);
					}
					return !JStrUtils.isBlank(faceImgId);
				}
			});
		}
	}

	@Override
	public void addSpeechVideo(final File file, final String vEncoderName, final DCAPTCHA authCode, final int[] audio,final UploadByFileListener uploadListener) {
		if (file.exists()) {
			speechVideoRequested = true;
			add(new UploadAction() {
				@Override
				boolean doUpload() {
					if (debugHelper != null) {
						debugHelper.log("starting upload video:" + "speech");
					}
					
					AuthImplStatData statData = helper.getStatData();

					// Unlike the image uploads, this passes the file path, the encoder name, the
					// code and the audio samples instead of an image argument.
					speechVideoId = statData.authCodeVideoId = helper
							.getApiOperator()
							.UPLOAD_VIDEO(
									helper.getClientUserId(),
									"SPEECH",
									file.getAbsolutePath(), vEncoderName,
									authCode, null, audio,createOrUpdateMode);
					
					if(JStrUtils.isBlank(speechVideoId)){
						RemoteLogger.logWarn("UPLOAD_VIDEO_FAILED","speech/"+helper.getApiOperator().getLastestErrorMessage()+"/"+file.toString());						
					}
					
					if (debugHelper != null) {
						debugHelper.log("speechVideoId:" + speechVideoId);
					}
					
					if(uploadListener!=null){
						uploadListener.onUploaded(file, speechVideoId, null);
					}
					return !JStrUtils.isBlank(speechVideoId);
				}
			});
		}
	}

	@Override
	public void addIDCardImgUrl(final String url, final boolean front,final UploadByUrlListener uploadByUrlListener) {
		if (front) {
			idcardFrontRequested = true;
		} else {
			idcardBackRequested = true;
		}
		add(new UploadAction() {
			@Override
			boolean doUpload() {
				String side = front ? "IF"
						: "IB";
				if (debugHelper != null) {
					debugHelper.log("starting upload img:" + side);
				}
				String urlImgId = helper.getApiOperator().UPLOAD_IMG(
						helper.getClientUserId(), "", url, side,
						null, true, false, false, null,createOrUpdateMode);
				
				if(JStrUtils.isBlank(urlImgId)){
					RemoteLogger.logWarn("UPLOAD_IMG_FAILED_url",side+"/"+helper.getApiOperator().getLastestErrorMessage()+"/"+url);						
				}
				
				if (debugHelper != null) {
					debugHelper.log("imgId:" + urlImgId + "/" + side);
				}
				// The id is stored even when blank, the same as the file-based card upload.
				if (front) {
					AuthImplStatData statData = helper.getStatData();
					statData.idcardFront_imgId = urlImgId;

					idcardFrontImgId = urlImgId;
				} else {
					AuthImplStatData statData = helper.getStatData();
					statData.idcardBack_imgId = urlImgId;

					idcardBackImgId = urlImgId;
				}
				if(uploadByUrlListener!=null){
					uploadByUrlListener.onUploaded(url, urlImgId);
				}
				return !JStrUtils.isBlank(urlImgId);
			}
		});
	}

	@Override
	public void addIDCardImg(final File file,final File rawFile, final boolean front, final boolean autoShoot,final boolean doOCR,final UploadByFileListener uploadListener) {
		// The raw image goes up on its own thread with a single attempt, outside the queue. Its id
		// is stored only on success, and nothing waits for it.
		if (null != rawFile && rawFile.exists()) {
			new Thread(new Runnable() {
				@Override
				public void run() {
					String side = front ? "IFR"
							: "IBR";
					if (debugHelper != null) {
						debugHelper.log("starting upload img:" + side);
					}
					
					String imgId_r = helper.getApiOperator().UPLOAD_IMG(
							helper.getClientUserId(),
							ImageFileUtils.genImageArg_byFile(rawFile), null,
							side, null, false, autoShoot, false, null,createOrUpdateMode);
					if (JStrUtils.isBlank(imgId_r)) {
						RemoteLogger.logWarn("UPLOAD_IMG_FAILED",side+":"+rawFile.toString());
					}else{
						if (front) {
							idcardFrontImgId_r = imgId_r;
						} else {
							idcardBackImgId_r = imgId_r;
						}
					}
					if (debugHelper != null) {
						debugHelper.log("imgId_raw:" + imgId_r + "/" + side);
					}
				}
			}).start();
		}

		if (file.exists()) {
			if (front) {
				idcardFrontRequested = true;
			} else {
				idcardBackRequested = true;
			}

			add(new UploadAction() {
				@Override
				boolean doUpload() {
					String side = front ? "IF"
							: "IB";
					if (debugHelper != null) {
						debugHelper.log("starting upload img:" + side);
					}
					// Collects the OCR response that UPLOAD_IMG fills when doOCR is set, handed on
					// to the listener together with the id.
					APIImpl.JSONObjectHolder holder = new APIImpl.JSONObjectHolder();
					String imgId = helper.getApiOperator().UPLOAD_IMG(
							helper.getClientUserId(),
							ImageFileUtils.genImageArg_byFile(file), null,
							side, null, true, autoShoot, doOCR, holder,createOrUpdateMode);
					
					if (JStrUtils.isBlank(imgId)) {
						RemoteLogger.logWarn("UPLOAD_IMG_FAILED",side+"/"+helper.getApiOperator().getLastestErrorMessage()+"/"+file.toString());
					}
					
					if (debugHelper != null) {
						debugHelper.log("imgId:" + imgId + "/" + side);
					}
					if (front) {
						AuthImplStatData statData = helper.getStatData();
						statData.idcardFront_imgId = imgId;

						idcardFrontImgId = imgId;
					} else {
						AuthImplStatData statData = helper.getStatData();
						statData.idcardBack_imgId = imgId;

						idcardBackImgId = imgId;
					}
					if(uploadListener!=null){
						uploadListener.onUploaded(file, imgId, holder);
					}
					return !JStrUtils.isBlank(imgId);
				}
			});
		}
	}

	private void add(UploadAction action) {
		actions.add(action);
		// Wakes the worker if it is waiting on an empty queue, so the new action runs without
		// waiting for another add.
		uploader.ensureWorking();
	}
}
