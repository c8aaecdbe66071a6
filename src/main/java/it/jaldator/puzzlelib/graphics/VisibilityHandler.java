package it.jaldator.puzzlelib.graphics;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;
import android.view.View;

import java.lang.ref.WeakReference;

/**
 *  Class useful for changing the visibility
 *	{@link android.view.View#setVisibility(int) setVisibility()} 
 *  of a view from another thread which is not
 *  the <code>UiThread</code>.
 *  Message 1 makes the view visible, message 0 hides it (gone).
 *  
 *  <pre>
 *     VisibilityHandler vh = new VisibilityHandler(this);
 *     View v = findViewById(R.id.view_id);
 *     vh.targetView = v;
 *     new Thread(new Runnable() {
 *     	public void run() {
 *     		vh.sendEmptyMessage(0);
 *     		try { Thread.sleep(2000); } catch (Exception e) {}
 *     		vh.sendEmptyMessage(1);
 *     	}
 *     }).start();
 *  </pre>
 *
 */
public final class VisibilityHandler extends Handler {
		
	/**
	 * Weak, so pending messages do not keep the activity alive. Messages that arrive after it has
	 * been collected are dropped.
	 */
	private final WeakReference<Activity> activityRef;
	
	public View targetView;

	/**
	 * Handler() binds to the current thread's Looper. Construct this on the UI thread so
	 * setVisibility runs there.
	 */
	public VisibilityHandler(Activity activity) {
		activityRef = new WeakReference<Activity>(activity);
	}

	@Override
	public void handleMessage(Message msg) {
		// The activity is only checked for liveness; the view is reached through targetView.
		Activity imageTargets = activityRef.get();
		if (imageTargets == null) {
			return;
		}
		 
		// targetView must be set before a 0 or 1 arrives. Any other value is ignored.
		if (msg.what == 1) {
			targetView.setVisibility(View.VISIBLE);
		} else 	if (msg.what == 0) {
			targetView.setVisibility(View.GONE);
		}

	}
}
