/*
 * Drives the voice notifier that AppActivity registers and checks what reaches the game:
 * successful callbacks arrive as "voice" JSON built by the activity's Handler, while failures only
 * reach the "gvoice" log. The notifier is taken from the engine's private notify field, and the
 * main looper is drained before reading because results pass through a posted Message.
 */
package com.draneren.qkds.huawei;

import android.os.Looper;

import com.tencent.gcloud.voice.GCloudVoiceEngine;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.util.ArrayList;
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
        // Reflection reads the notifier the engine holds, so the tests call the same object the
        // voice service would.
        Field registered = GCloudVoiceEngine.class.getDeclaredField("notify");
        registered.setAccessible(true);
        notifier = (GCloudVoiceNotifier) registered.get(GCloudVoiceEngine.getInstance());
    }

    /** The messages that reached the game, in order. */
    private static List<JSONObject> messages() throws Exception {
        // Delivery goes through a Handler on the main looper, so nothing is logged until it runs.
        shadowOf(Looper.getMainLooper()).idle();
        List<JSONObject> messages = new ArrayList<>();
        for (String result : sent("voice")) {
            messages.add(new JSONObject(result));
        }
        return messages;
    }

    private static String lastVoiceLog() {
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("gvoice");
        return logs.get(logs.size() - 1).msg;
    }

    @Test
    public void successesReachTheGame() throws Exception {
        // The room name set here comes back as obj in the upload message, while the role change
        // carries no obj at all.
        notifier.setRoomName("room1");
        notifier.OnUploadFile(11, "/voice/a.dat", "file-9");
        notifier.OnRoleChanged(24, "room1", 5, 2);
        notifier.OnSpeechToText(15, "file-9", "你好");
        List<JSONObject> messages = messages();
        assertEquals(3, messages.size());

        JSONObject upload = messages.get(0);
        assertEquals(1003, upload.getInt("what"));
        assertEquals(11, upload.getInt("arg1"));
        assertEquals("room1", upload.getString("obj"));
        assertEquals("file-9", upload.getString("fileId"));
        JSONObject role = messages.get(1);
        assertEquals(1002, role.getInt("what"));
        assertEquals(2, role.getInt("arg2"));
        assertFalse(role.has("obj"));
        JSONObject speech = messages.get(2);
        assertEquals(1007, speech.getInt("what"));
        assertEquals("你好", speech.getString("stt"));
    }

    @Test
    public void failuresAreOnlyLogged() throws Exception {
        // Codes 2 and 12 here are expected to produce no game message, only a log line that starts
        // with the operation name and later holds Code: 12.
        notifier.OnJoinRoom(2, "room1", 5);
        notifier.OnDownloadFile(12, "/voice/a.dat", "file-9");
        assertEquals(List.of(), messages());
        assertTrue(lastVoiceLog(), lastVoiceLog().startsWith("DownloadFile 失败\tCode: 12"));
    }

    @Test
    public void event30IsForwardedOnlyWhileStateIs0() throws Exception {
        // The first event arrives before setState(0) and is dropped, so only one forwarded message
        // is expected.
        notifier.OnEvent(30, "before");
        notifier.setState(0);
        notifier.OnEvent(30, "now");
        List<JSONObject> messages = messages();
        assertEquals(1, messages.size());
        assertEquals(1009, messages.get(0).getInt("what"));
    }

    @Test
    public void memberVoiceLogsEachSpeakersIdAndStatus() {
        // The array is read as id/status pairs, two of them here by the count, each logged
        // tab-separated.
        notifier.OnMemberVoice(new int[]{7, 1, 9, 0}, 2);
        assertEquals("OnMemberVoice: \tCount: 2\tStatus of member 7 is: 1\tStatus of member 9 is: 0\t", lastVoiceLog());
    }
}
