/*
 * Checks the Huawei client holder through AppActivity: the screen's own connect2 reports "ok",
 * later callers get the same connected client, and a suspension reaches the screen's callback as
 * null, reported as "fail".
 */
package com.draneren.qkds.huawei;

import com.huawei.hms.api.HuaweiApiClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import static com.draneren.qkds.huawei.GameResults.sent;
import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class HuaweiApiHolderTest {
    @Test
    public void connectedClientIsHandedBackAndSuspensionGivesNull() throws Exception {
        AppActivity game = Robolectric.buildActivity(AppActivity.class).setup().get();
        assertEquals(List.of("ok"), sent("huawei"));

        List<HuaweiApiClient> handed = new ArrayList<>();
        HuaweiApiHolder.getInstance().connect2(game, handed::add);
        // A second connect2 on an already connected holder hands back the same client instance.
        HuaweiApiHolder.getInstance().connect2(game, handed::add);
        assertTrue(handed.get(0).isConnected());
        assertSame(handed.get(0), handed.get(1));

        // The Huawei service suspends the connection that the game's screen asked for.
        Field callbacks = HuaweiApiClient.class.getDeclaredField("connectionCallbacks");
        callbacks.setAccessible(true);
        // Invoking every registered ConnectionCallbacks plays the service's suspension, which
        // reaches the callback AppActivity registered in onCreate.
        for (Object callback : (List<?>) callbacks.get(handed.get(0))) {
            ((HuaweiApiClient.ConnectionCallbacks) callback).onConnectionSuspended(1);
        }
        assertEquals(List.of("ok", "fail"), sent("huawei"));
    }
}
