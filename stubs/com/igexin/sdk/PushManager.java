// Stand-in for the Getui push SDK (com.igexin.sdk.PushManager): a no-op push client; it delivers no pushes yet.
package com.igexin.sdk;

import android.content.Context;

public class PushManager {
	private static final PushManager instance = new PushManager();

	public static PushManager getInstance() {
		return instance;
	}

	public void initialize(Context context) {
	}

	// Receipt for a delivered message (actionid 90001-90999); nothing is sent yet, so it only says whether the ids are there.
	public boolean sendFeedbackMessage(Context context, String taskid, String messageid, int actionid) {
		return taskid != null && messageid != null;
	}
}
