/*
 * Checks that WeChat extInfo reaches the game both from the launch intent and from later intents
 * delivered through onNewIntent.
 */
package com.draneren.qkds.huawei;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.List;

import static com.draneren.qkds.huawei.GameResults.sent;
import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class AppActivityTest {
    @Test
    public void weChatExtInfoReachesTheGameOnStartAndReturn() {
        Intent start = new Intent().putExtra("WXextInfo", "room=3");
        ActivityController<AppActivity> game = Robolectric.buildActivity(AppActivity.class, start).setup();
        // An intent without the extra must send nothing, so the list holds only the two values.
        game.newIntent(new Intent());
        game.newIntent(new Intent().putExtra("WXextInfo", "room=4"));
        assertEquals(List.of("room=3", "room=4"), sent("WXextInfo"));
    }
}
