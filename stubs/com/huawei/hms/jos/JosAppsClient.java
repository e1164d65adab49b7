/*
 * Stand-in for the Huawei HMS SDK's JosAppsClient. With no game service on this host, init() only
 * logs that the activity initialised it.
 */
package com.huawei.hms.jos;

import android.app.Activity;
import android.util.Log;

public class JosAppsClient {
    private final Activity activity;

    JosAppsClient(Activity activity) {
        this.activity = activity;
    }

    public void init() {
        Log.i("JosApps", "init " + activity.getClass().getName());
    }
}
