/*
 * Stand-in for the Huawei HMS SDK's JosApps: hands out the client that initialises the game
 * service for an activity.
 */
package com.huawei.hms.jos;

import android.app.Activity;

public final class JosApps {
    public static JosAppsClient getJosAppsClient(Activity activity, Object authHuaweiId) {
        return new JosAppsClient(activity);
    }
}
