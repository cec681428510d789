// Stand-in for the apphi Android framework library: only the members this project calls.
package apphi.framework.android.ui.dialog;

public class LongTimeActionHelper2 {
	/** A long action: doAction runs on a worker thread, then afterAction on the UI thread. */
	public interface ILongTimeAction {
		void doAction();

		void afterAction();
	}
}
