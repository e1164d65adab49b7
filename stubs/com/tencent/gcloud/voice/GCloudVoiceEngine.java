/*
 * Stand-in for the GCloud Voice SDK's engine, a voice service that can't be had here. It keeps the
 * notify it is given: the voice service's callbacks go to it.
 */
package com.tencent.gcloud.voice;

public class GCloudVoiceEngine {
    private static final GCloudVoiceEngine instance = new GCloudVoiceEngine();
    private IGCloudVoiceNotify notify;

    public static GCloudVoiceEngine getInstance() {
        return instance;
    }

    public void SetNotify(IGCloudVoiceNotify notify) {
        this.notify = notify;
    }
}
