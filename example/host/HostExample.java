package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zx.android.api.impl_v3.AuthImplActivity;
import com.zx.android.api.impl_v3.CallUIActivity;
import com.zx.android.api.impl_v3.ShootCardActivity;

import java.time.Duration;
import java.util.HashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import sdkserver.SdkServerStub;

/**
 * The plug-in host's part, under Robolectric: starts the SDK server stand-in, starts an entry
 * activity with the extras a host passes, listens for the result broadcast and prints what the
 * first screen shows and any result. One method per entry; run one with
 * mvn -q test -Dtest=HostExample#shootCard
 */
@RunWith(RobolectricTestRunner.class)
public class HostExample {
	private static final String APP_ID = "demoApp", APP_SECRET = "demoSecret", ACTION = "host.demo.RESULT";

	@Test
	public void shootCard() throws Exception {
		HashMap<String, Object> ext = new HashMap<String, Object>();
		ext.put("type", System.getProperty("type", "BANKCARD"));
		ext.put("message", System.getProperty("message", "请拍摄银行卡正面"));
		HashMap<String, Object> conf = new HashMap<String, Object>();
		conf.put("ext", ext);
		run(ShootCardActivity.class, conf);
	}

	/** The identity check; a uid the server does not know starts with the ID card steps. */
	@Test
	public void authImpl() throws Exception {
		HashMap<String, Object> ext = new HashMap<String, Object>();
		ext.put("mobileNo", System.getProperty("mobileNo", "13800000000"));
		HashMap<String, Object> conf = new HashMap<String, Object>();
		conf.put("ext", ext);
		run(AuthImplActivity.class, conf);
	}

	/** The auth center of a registered member; for any other uid, an error result. */
	@Test
	public void callUI() throws Exception {
		run(CallUIActivity.class, new HashMap<String, Object>());
	}

	private static void run(Class<? extends Activity> entry, HashMap<String, Object> conf) throws Exception {
		SdkServerStub server = SdkServerStub.start(0, APP_ID, APP_SECRET);
		try {
			conf.put("custom_server", server.url());
			RuntimeEnvironment.getApplication().registerReceiver(new BroadcastReceiver() {
				@Override
				public void onReceive(Context c, Intent i) {
					System.out.println("result: " + i.getSerializableExtra("result"));
				}
			}, new IntentFilter(ACTION), Context.RECEIVER_EXPORTED);
			Intent intent = new Intent(RuntimeEnvironment.getApplication(), entry)
					.putExtra("PARAM_Conf", conf).putExtra("PARAM_INPUT_auth_result_action", ACTION)
					.putExtra("PARAM_INPUT_clientAppId", APP_ID).putExtra("PARAM_INPUT_clientAppSecret", APP_SECRET)
					.putExtra("PARAM_INPUT_clientUserId", System.getProperty("uid", "demoUser"));
			Activity screen = Robolectric.buildActivity(entry, intent).setup().get();
			// A screen that asks the server first answers on the UI thread a moment later.
			for (int i = 0; i < 10; i++) {
				Thread.sleep(100);
				shadowOf(Looper.getMainLooper()).idle();
			}
			// A screen that opens another one at once: the host framework shows that one.
			Intent next = shadowOf(screen).getNextStartedActivity();
			if (next != null) {
				screen = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName())
						.asSubclass(Activity.class), next).setup().get();
			}
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
			System.out.println("screen: " + screen.getClass().getSimpleName());
			print(screen.getWindow().getDecorView());
		} finally {
			server.stop();
		}
	}

	/** The texts of the visible views. */
	private static void print(View v) {
		if (v.getVisibility() != View.VISIBLE) {
			return;
		}
		if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
			System.out.println("  " + ((TextView) v).getText());
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				print(((ViewGroup) v).getChildAt(i));
			}
		}
	}
}
