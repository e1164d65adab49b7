/*
 * Keeps one process-wide client for the game API and hands it to callers through a callback.
 * connect2 answers at once when the stored client is already connected. Otherwise it builds a new
 * client and connects it, and the callback later receives the client on connection or null on
 * suspension or failure.
 */
package com.draneren.qkds.huawei;

import android.app.Activity;

import com.huawei.hms.api.ConnectionResult;
import com.huawei.hms.api.HuaweiApiClient;
import com.huawei.hms.support.api.game.HuaweiGame;

public class HuaweiApiHolder {
    private HuaweiApiClient client;

    /**
     * Created eagerly when the class loads, so getInstance never returns null.
     */
    private static final HuaweiApiHolder instance = new HuaweiApiHolder();

    public static HuaweiApiHolder getInstance() {
        return instance;
    }

    public interface ConnectCallback {
        void onClientReady(HuaweiApiClient client);
    }

    public void connect2(final Activity activity, final ConnectCallback callback) {
        // With a null argument it returns without ever invoking the callback.
        if (activity == null || callback == null) {
            return;
        }

        if (client != null && client.isConnected()) {
            callback.onClientReady(client);
            return;
        }

        // Replaces any stored client that is not connected. The listeners read the `client` field
        // when they fire, so onConnected passes whatever client is stored at that moment.
        client = new HuaweiApiClient.Builder(activity)
                .addApi(HuaweiGame.GAME_API)
                .addConnectionCallbacks(new HuaweiApiClient.ConnectionCallbacks() {
                    @Override
                    public void onConnected() {
                        callback.onClientReady(client);
                    }

                    @Override
                    public void onConnectionSuspended(int cause) {
                        callback.onClientReady(null);
                    }
                })
                .addOnConnectionFailedListener(new HuaweiApiClient.OnConnectionFailedListener() {
                    @Override
                    public void onConnectionFailed(ConnectionResult connectionResult) {
                        callback.onClientReady(null);
                    }
                })
                .build();

        client.connect(activity);
    }
}
