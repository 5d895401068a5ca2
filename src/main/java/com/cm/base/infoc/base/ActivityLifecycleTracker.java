/*
 * Keeps SessionManager's session state in step with activity foreground time. A resume stamps
 * resumeTime and may assign a fresh session id. A pause stamps pauseTime, reports the resume/pause
 * pair with the activity name when InfocConfig is enabled, and posts a cached-data check. Both
 * stamps live on the shared singleton, so the reported pair only makes sense when each pause
 * follows its own resume; the other callbacks are empty.
 */
package com.cm.base.infoc.base;

import android.app.Activity;
import android.app.Application;
import android.content.ContentValues;
import android.os.Bundle;

import com.cm.base.infoc.InfocConfig;
import com.cm.base.infoc.data.ReportItem;
import com.cm.base.infoc.util.Logger;
import com.cm.base.infoc.util.SessionIdGenerator;

public final class ActivityLifecycleTracker implements Application.ActivityLifecycleCallbacks {

	private long pauseTime;

	@Override
	public final void onActivityCreated(Activity activity, Bundle savedInstanceState) {
	}

	@Override
	public final void onActivityStarted(Activity activity) {
	}

	@Override
	public final void onActivityResumed(Activity activity) {
		Logger.log(" onActivityResumed name:" + activity.getLocalClassName());
		SessionManager session = SessionManager.getInstance();
		Logger.log("======== onResume name:" + activity.getLocalClassName());
		// Stored on the session so the following pause can report it as resume_time.
		session.resumeTime = System.currentTimeMillis();
		// 距上次暂停超过30秒则开启新会话
		if (session.resumeTime - session.pauseTime > 30000L) {
			// For example, a pause at 10,000 ms and a resume at 45,000 ms gives a gap of 35,000,
			// so a new id is made; a gap of exactly 30,000 keeps the old one.
			session.sessionId = SessionIdGenerator.newSessionId();
			Logger.log("setSessionid:" + session.sessionId);
		}
	}

	@Override
	public final void onActivityPaused(Activity activity) {
		Logger.log(" onActivityPaused name:" + activity.getLocalClassName());
		pauseTime = System.currentTimeMillis();
		final SessionManager session = SessionManager.getInstance();
		String localClassName = activity.getLocalClassName();
		Logger.log("======== onPause name:" + localClassName);
		session.pauseTime = System.currentTimeMillis();
		if (InfocConfig.isEnabled()) {
			// These three keys are the ones PacketEncoder.encodeById reads for id 86, which is the
			// eventId set below.
			ContentValues values = new ContentValues();
			values.put("resume_time", session.resumeTime);
			values.put("pause_time", session.pauseTime);
			values.put("activity_name", localClassName);
			ReportItem item = new ReportItem();
			item.type = 7;
			item.values = values;
			item.eventId = "86";
			session.report(item);
		}
		Logger.log("onPause 事件尝试检查缓存数据:" + localClassName);
		session.post(new Runnable() {
			@Override
			public void run() {
				session.checkCachedData();
			}
		});
	}

	@Override
	public final void onActivityStopped(Activity activity) {
	}

	@Override
	public final void onActivitySaveInstanceState(Activity activity, Bundle outState) {
	}

	@Override
	public final void onActivityDestroyed(Activity activity) {
	}

}
