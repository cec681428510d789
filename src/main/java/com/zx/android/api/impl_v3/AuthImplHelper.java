/*
 * Holds the runtime state of one authentication run in a single, eagerly created instance. init
 * must run first: it resets the sent-result flag, stores the client credentials, clears any saved
 * bind session for this app and user, builds the API operator from the configuration, and installs
 * a crash handler that reports the current stats. It also picks real or Empty uploader and id
 * store, starts the light monitor and resolves a working directory. Other code reads this state
 * through the getters, and setInitData passes the session id on to the operator. sendResult
 * broadcasts the outcome at most once per init, and destroy uninstalls the monitor and the crash
 * handler.
 */
package com.zx.android.api.impl_v3;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.util.Log;

import apphi.framework.android.utils.JSONUtils;
import apphi.jcommon.utils.JFileUtils;

import com.zx.android.api.APIInternelResult;
import com.zx.android.api.impl_v3.api.APIOperator;
import com.zx.android.api.impl_v3.api.InitData;
import com.zx.android.api.impl_v3.sensor.LightMonitor;
import com.zx.android.api.impl_v3.utils.CrashHandler;
import com.zx.android.api.impl_v3.utils.ToastUtils;

import java.io.File;
import java.util.HashMap;

import org.json.JSONObject;

/**
 * 用于存放该执行过程中所有的运行时数据
 */
public class AuthImplHelper {
	public static final int SUBCMD_IDCARD_BACK = 3;
	public static final int SUBCMD_IDCARD_FRONT = 2;
	public static final int SUBCMD_LIVENESSBODY_CHECK = 1;
	public static final String TAG = "aih";
	public static final String WORKHOME_FOLDER_NAME = "zxsdk_v2";
	/**
	 * Only instance, since the constructor is private; getInstance returns this field.
	 */
	public static AuthImplHelper instance = new AuthImplHelper();
	
	private File workHome = null;
	
	private Context context;
	private String clientAppId;
	private String clientAppSecret;
	private String clientUserId;
	private String auth_result_action;
	private APIOperator apiOperator;
	private IUploader uploader;
	private LightMonitor lightMonitor;
	private LocalSavedFiles files;
	
	private LocalSavedIdsHelper localSavedIdsHelper;
	private InitData initData = new InitData();
	private AuthImplStatData statData;
	
	/**
	 * Lets sendResult broadcast only the first result of a run; init sets it back to false.
	 */
	private boolean authResultSent = false;
	
	private AuthImplHelper(){
	}
	
	public Context getContext() {
		return context;
	}

	public APIOperator getApiOperator() {
		return apiOperator;
	}

	public LocalSavedIdsHelper getLocalSavedIdsHelper() {
		return localSavedIdsHelper;
	}

	
	public IUploader getUploader() {
		return uploader;
	}
	
	public AuthImplStatData getStatData() {
		return statData;
	}

	public void destroy() {
		if (this.getLightMonitor() != null) {
			this.getLightMonitor().uninstall();
		}
		CrashHandler.getInstance().uninstall();
	}
	
	/**
	 * Returns whether a usable working directory was obtained; the rest of the setup runs whatever
	 * that outcome is.
	 */
	public boolean init(final Activity context, String auth_result_action, String clientAppId, String clientAppSecret, 
			String clientUserId, HashMap<String, Object> configureObject_data, boolean useReallyUploader){
		boolean ok = false;
		authResultSent = false;
		this.context = context;
		this.clientUserId = clientUserId;
		this.clientAppId = clientAppId;
		this.clientAppSecret = clientAppSecret;
		this.auth_result_action = auth_result_action;
		this.statData = new AuthImplStatData();
		
		// Removes the stored session under key appId_uid, so a new run doesn't pick up the
		// previous run's bind data.
		BindSessionHelper.clear(context, clientAppId, clientUserId);

		SDKImpl.init(configureObject_data);
		
		// Server info is read from the same configuration map that SDKImpl.init received; the
		// operator gets its session id later, through setInitData.
		this.apiOperator = new APIOperator(ServerInfoHelper.init(configureObject_data), clientAppId, clientAppSecret);
			
		// The callback is read when a crash happens, so the log carries the stats of the run in
		// progress, serialized with false as the doneOrCanceled flag.
		CrashHandler.getInstance().intall(context, new CrashHandler.IExLogDataProvider() {
			@Override
			public JSONObject getLogData() {
				return statData.toJSONObject(false);
			}
		});
		
		// When false, the Empty uploader and Empty id store are used instead of the flow uploader
		// and the per-user store.
		if(useReallyUploader){
			this.uploader = new AuthImplFlowUploader(this);
			// With SDK logging on, the uploader's debug messages appear as toasts.
			if(SDKImpl.useLog())
				((AuthImplFlowUploader) this.uploader).setDebugHelper(new AuthImplFlowUploader.IDebugHelper() {
					@Override
					public void log(String t) {
						ToastUtils.show(context, t);
					}
				});
			this.localSavedIdsHelper = new LocalSavedIdsHelper(context.getApplicationContext(), clientUserId); 
		}else{
			this.uploader = new EmptyUploader();
			this.localSavedIdsHelper = new EmptyLocalSavedIdsHelper();
		}
		this.files = new LocalSavedFiles(context);
		
		this.lightMonitor = LightMonitor.install(context.getApplicationContext());
		// install can return null, so every use of the monitor, including destroy, checks for it.
		if(this.lightMonitor != null){
			this.lightMonitor.start();
		}
		
		// 创建工作目录
		workHome = context.getDir("plugin", Context.MODE_PRIVATE);
		ok = (workHome != null && workHome.exists());
		// getDir creates the private plugin directory when it is absent; only if that still fails
		// does the code fall back to a zxsdk_v2 folder under the external cache dir.
		if(!ok){
			RemoteLogger.logWarn("initWorkHome_failed_new", "Create work home '" + workHome + "' failed");
			String def_workHome = context.getExternalCacheDir() + "/" + AuthImplHelper.WORKHOME_FOLDER_NAME + "/";
			workHome = new File(def_workHome);
			ok = workHome.exists();
			if(!ok){
				// mkdir creates only the last path level, so the cache dir itself must already
				// exist.
				ok = workHome.mkdir();
			}
			
			if(!ok){
				RemoteLogger.logError("initWorkHome_failed", "Create work home '" + def_workHome + "' failed");
			}
		}
		return ok;
	}

	public LightMonitor getLightMonitor() {
		return lightMonitor;
	}
	
	/**
	 * Lists only files directly inside workHome, so jpg and mp4 files in the per-user subfolders
	 * that getWorkHome(true) creates are not deleted.
	 */
	public void clearHome(){
		if(workHome != null && workHome.exists() && workHome.isDirectory()){
			File[] fs = workHome.listFiles();
			if(fs != null){
				for(File f : fs){
					if(f.getName().endsWith("jpg") || f.getName().endsWith("mp4")){
						f.delete();
					}
				}
			}
		}
	}
	
	public File getWorkHome() {
		return getWorkHome(true);
	}
	
	/**
	 * With byUser true, returns workHome/clientUserId and creates it if needed, falling back to
	 * workHome when that fails; for example, user u1 gets <workHome>/u1.
	 */
	public File getWorkHome(boolean byUser) {
		File f = workHome;
		if(byUser){
			f = new File(workHome, this.clientUserId);
			if(!f.exists()){
				f.mkdir();
			}
			if(!f.exists()){
				f = workHome;
			}
		}
		return f;
	}

	public String getClientAppId() {
		return clientAppId;
	}

	public String getClientAppSecret() {
		return clientAppSecret;
	}
	
	public String getClientUserId() {
		return clientUserId;
	}
	
	public LocalSavedFiles getFiles() {
		return files;
	}
	

	public InitData getInitData() {
		return initData;
	}


	/**
	 * Requires init to have run first, because apiOperator is dereferenced here.
	 */
	public void setInitData(InitData initData) {
		this.initData = initData;
		apiOperator.setSessionId(initData.getSessionId());
	}

	/**
	 * The broadcast goes only to this app's package, uses the action given to init and carries the
	 * result under the extra "result"; further calls before the next init are ignored.
	 */
	public void sendResult(APIInternelResult result){
		if(!authResultSent){
			authResultSent = true;
			Intent i = new Intent();
			i.setAction(auth_result_action);
			i.setPackage(context.getPackageName());
			i.putExtra("result", result);
			context.sendBroadcast(i);
			if(SDKImpl.useLog()) ToastUtils.show(context, "sr..." + result);
		}
	}

	public static AuthImplHelper getInstance(){
		return instance;
	}
	
	/**
	 * Stamps the end time, adds initData to the stats JSON and logs it at info level, using its
	 * status field as the tag; any exception is swallowed and shown only when SDK logging is on.
	 */
	public void uploadStat_bg(Boolean doneOrCanceled) {
		try {
			statData.endTimeMs = System.currentTimeMillis();
			JSONObject jo = statData.toJSONObject(doneOrCanceled);
			jo.put("initData", this.initData.getData());
			RemoteLogger.log(RemoteLogger.LOG_LEVEL_INFO, JSONUtils.getString(jo, "status"), jo);
		} catch (Exception ex) {
			if (SDKImpl.useLog())
				Log.e(AuthImplHelper.TAG, "", ex);
		}
	}
	
	// 将文件复制到外部存储根目录
	public File copyOut(File file) {
		// Copies the file to the external storage root under the same name; returns null if
		// storage is absent or the copy fails.
		File copy = null;
		File sdcard = Environment.getExternalStorageDirectory();
		if(sdcard != null && sdcard.exists()){
			copy = new File(sdcard, file.getName());
			if(JFileUtils.copy(file, copy)){
				return copy;
			}
		}
		return null;
	}
}
