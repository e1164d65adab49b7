package com.draneren.qkds.huawei;

import android.os.Looper;

import com.tencent.gcloud.voice.GCloudVoiceEngine;
import com.tencent.gcloud.voice.IGCloudVoiceNotify;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.util.List;

import static com.draneren.qkds.huawei.GameResults.sent;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class GCloudVoiceNotifierTest {
    private GCloudVoiceNotifier notifier;

    /** The game's screen opens and registers its notifier; the voice service calls what it was given. */
    @Before
    public void registeredByTheGame() throws Exception {
        Robolectric.buildActivity(AppActivity.class).setup();
        Field registered = GCloudVoiceEngine.class.getDeclaredField("notify");
        registered.setAccessible(true);
        notifier = (GCloudVoiceNotifier) (IGCloudVoiceNotify) registered.get(GCloudVoiceEngine.getInstance());
    }

    private static JSONObject onlyMessage() throws Exception {
        shadowOf(Looper.getMainLooper()).idle();
        List<String> results = sent("voice");
        assertEquals(results.toString(), 1, results.size());
        return new JSONObject(results.get(0));
    }

    private static String lastVoiceLog() {
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("gvoice");
        return logs.get(logs.size() - 1).msg;
    }

    @Test
    public void uploadReachesTheGameWithRoomAndFileId() throws Exception {
        notifier.setRoomName("room1");
        notifier.OnUploadFile(11, "/voice/a.dat", "file-9");
        JSONObject message = onlyMessage();
        assertEquals(1003, message.getInt("what"));
        assertEquals(11, message.getInt("arg1"));
        assertEquals("room1", message.getString("obj"));
        assertEquals("file-9", message.getString("fileId"));
    }

    @Test
    public void roleChangeCarriesTheRoleInArg2() throws Exception {
        notifier.OnRoleChanged(24, "room1", 5, 2);
        JSONObject message = onlyMessage();
        assertEquals(1002, message.getInt("what"));
        assertEquals(24, message.getInt("arg1"));
        assertEquals(2, message.getInt("arg2"));
        assertFalse(message.has("obj"));
    }

    @Test
    public void speechToTextCarriesTheText() throws Exception {
        notifier.OnSpeechToText(15, "file-9", "你好");
        JSONObject message = onlyMessage();
        assertEquals(1007, message.getInt("what"));
        assertEquals("你好", message.getString("stt"));
    }

    @Test
    public void failuresAreOnlyLogged() {
        notifier.OnJoinRoom(2, "room1", 5);
        notifier.OnDownloadFile(12, "/voice/a.dat", "file-9");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of(), sent("voice"));
        assertTrue(lastVoiceLog(), lastVoiceLog().startsWith("DownloadFile 失败\tCode: 12"));
    }

    @Test
    public void event30IsForwardedOnlyWhileStateIs0() throws Exception {
        notifier.OnEvent(30, "before");
        notifier.setState(0);
        notifier.OnEvent(30, "now");
        JSONObject message = onlyMessage();
        assertEquals(1009, message.getInt("what"));
        assertEquals(30, message.getInt("arg1"));
    }

    @Test
    public void memberVoiceLogsEachSpeakersIdAndStatus() {
        notifier.OnMemberVoice(new int[]{7, 1, 9, 0}, 2);
        assertEquals("OnMemberVoice: \tCount: 2\tStatus of member 7 is: 1\tStatus of member 9 is: 0\t", lastVoiceLog());
    }
}
