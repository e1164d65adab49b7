/*
 * Tests WXEntryActivity, the launcher entry that asks for three permissions, prepares the storage
 * folders, installs a crash logger, may prompt about disabled notifications, and then opens
 * AppActivity; later instances also carry WeChat replies and requests back to the game. Static
 * state is reset before each test so every test starts as a first launch, and the default uncaught
 * handler is restored afterwards. Helpers play the user (permission answers, dialog buttons) and
 * WeChat (intents built by the SDK's own sender).
 */
package com.draneren.qkds.huawei.wxapi;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.widget.Button;

import com.draneren.qkds.huawei.AppActivity;
import com.draneren.qkds.huawei.R;
import com.tencent.mm.opensdk.channel.MMessageActV2;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.ShowMessageFromWX;
import com.tencent.mm.opensdk.modelmsg.WXAppExtendObject;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.security.Permission;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static com.draneren.qkds.huawei.GameResults.sent;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class WXEntryActivityTest {
    private final Context app = RuntimeEnvironment.getApplication();
    private Thread.UncaughtExceptionHandler handlerBefore;

    @Before
    public void firstLaunch() throws Exception {
        handlerBefore = Thread.getDefaultUncaughtExceptionHandler();
        // Clearing foregroundActivity and CrashLogger.instance makes the next start behave as a
        // first launch again.
        Field foreground = WXEntryActivity.class.getDeclaredField("foregroundActivity");
        foreground.setAccessible(true);
        foreground.set(null, null);
        CrashLogger.instance = null;
    }

    @After
    public void restoreHandler() {
        // A granted launch installs CrashLogger as the process default, which would otherwise
        // outlive the test.
        Thread.setDefaultUncaughtExceptionHandler(handlerBefore);
    }

    private ActivityController<WXEntryActivity> start(Intent intent, int importance) {
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Importance is set before the activity is built, since the notification prompt depends on
        // it; IMPORTANCE_NONE is what brings up the prompt in these tests.
        shadowOf(manager).setImportance(importance);
        intent.setClass(app, WXEntryActivity.class);
        return Robolectric.buildActivity(WXEntryActivity.class, intent).setup();
    }

    /** The user answers the permission request; the looper's time passes. */
    private void answerPermissions(WXEntryActivity entry, int grant) {
        ShadowActivity.PermissionsRequest request = shadowOf(entry).getLastRequestedPermission();
        // The request is expected to use code 100 and these three permissions in this order.
        assertEquals(100, request.requestCode);
        assertEquals(List.of("android.permission.INTERNET", "android.permission.WRITE_EXTERNAL_STORAGE",
                "android.permission.READ_PHONE_STATE"), List.of(request.requestedPermissions));
        // Earlier starts are cleared so that getNextStartedActivity afterwards shows only what the
        // answer led to.
        shadowOf(entry).clearNextStartedActivities();
        // grant is the value filled into every result slot: 0 is PERMISSION_GRANTED and -1
        // PERMISSION_DENIED; only a grant also marks the permissions held in the shadow.
        if (grant == 0) {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
        }
        int[] results = new int[request.requestedPermissions.length];
        Arrays.fill(results, grant);
        entry.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
    }

    private static void idle() {
        // Four seconds of looper time let delayed launch steps run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
    }

    /** The user presses the dialog's button with that label. */
    private static void press(int which, String label) {
        Button button = ShadowAlertDialog.getLatestAlertDialog().getButton(which);
        // The label is checked before clicking, so the test fails if the buttons are swapped.
        assertEquals(label, button.getText().toString());
        button.performClick();
        // Idling runs anything the click posted before the test looks.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Intent launcherIntent() {
        return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
    }

    @Test
    public void launchPreparesStorageAndOpensTheGame() {
        ActivityController<WXEntryActivity> controller = start(launcherIntent(), NotificationManager.IMPORTANCE_DEFAULT);
        WXEntryActivity entry = controller.get();
        answerPermissions(entry, 0);
        idle();

        File dir = new File(Environment.getExternalStorageDirectory(), AppActivity.appDirName);
        assertTrue(new File(dir, "cache").isDirectory());
        assertTrue(new File(dir, ".nomedia").isFile());
        // A granted launch installs CrashLogger.instance as the process's default uncaught
        // handler.
        assertSame(CrashLogger.instance, Thread.getDefaultUncaughtExceptionHandler());
        Intent next = shadowOf(entry).getNextStartedActivity();
        assertEquals(AppActivity.class.getName(), next.getComponent().getClassName());
        // A plain launcher start hands no WXextInfo to the game.
        assertFalse(next.hasExtra("WXextInfo"));
        assertTrue(entry.isFinishing());

        controller.pause().resume();
        // After a pause and resume, exactly one JosApps log entry is expected.
        assertEquals(1, ShadowLog.getLogsForTag("JosApps").size());
    }

    @Test
    public void refusedPermissionsAskForThemToBeGrantedByHand() {
        WXEntryActivity entry = start(launcherIntent(), NotificationManager.IMPORTANCE_DEFAULT).get();
        answerPermissions(entry, -1);
        // A refusal shows this message; its positive button opens the app's details settings and
        // leaves the entry open for another attempt.
        assertEquals("已禁用权限，请手动授予", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        press(AlertDialog.BUTTON_POSITIVE, "设置");
        Intent settings = shadowOf(entry).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals(Uri.parse("package:" + app.getPackageName()), settings.getData());
        assertFalse(entry.isFinishing());

        // Refusing again and choosing the negative button finishes the entry, and even after
        // idling no game is started.
        answerPermissions(entry, -1);
        press(AlertDialog.BUTTON_NEGATIVE, "取消");
        assertTrue(entry.isFinishing());
        idle();
        assertNull(shadowOf(entry).getNextStartedActivity());
    }

    /** A launch with notifications off, up to the prompt. */
    private WXEntryActivity notificationPrompt() {
        WXEntryActivity entry = start(launcherIntent(), NotificationManager.IMPORTANCE_NONE).get();
        answerPermissions(entry, 0);
        // With notifications off, a grant leads to a dialog titled with the app name instead of
        // going on to the game.
        assertEquals(app.getString(R.string.app_name), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        return entry;
    }

    @Test
    public void notificationsOffPromptsForTheirSettings() {
        WXEntryActivity entry = notificationPrompt();
        press(AlertDialog.BUTTON_POSITIVE, "去设置");
        Intent settings = shadowOf(entry).getNextStartedActivity();
        // The positive button opens the app's notification settings for this package, and the game
        // is not started afterwards.
        assertEquals("android.settings.APP_NOTIFICATION_SETTINGS", settings.getAction());
        assertEquals(app.getPackageName(), settings.getStringExtra("android.provider.extra.APP_PACKAGE"));
        idle();
        assertNull(shadowOf(entry).getNextStartedActivity());
    }

    @Test
    public void notificationsPromptCancelLetsTheLaunchGoOn() {
        WXEntryActivity entry = notificationPrompt();
        press(AlertDialog.BUTTON_NEGATIVE, "取消");
        idle();
        // Declining the prompt continues the launch to AppActivity once the delayed steps run.
        assertEquals(AppActivity.class.getName(), shadowOf(entry).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    @SuppressWarnings("removal")
    public void uncaughtExceptionIsWrittenToTheCrashLog() throws Exception {
        WXEntryActivity entry = start(launcherIntent(), NotificationManager.IMPORTANCE_DEFAULT).get();
        answerPermissions(entry, 0);
        List<Integer> exits = new ArrayList<>();
        SecurityManager before = System.getSecurityManager();
        // The manager turns System.exit into a recorded status and a SecurityException so the test
        // process survives; the empty checkPermission lets every other check pass, including
        // setting the manager back.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkExit(int status) {
                exits.add(status);
                throw new SecurityException("exit " + status);
            }

            @Override
            public void checkPermission(Permission perm) {
            }
        });
        try {
            // An uncaught exception on a fresh thread goes to the default handler, which the
            // granted launch set to CrashLogger.
            Thread crashing = new Thread(() -> {
                throw new IllegalStateException("boom");
            });
            crashing.start();
            crashing.join();
        } finally {
            System.setSecurityManager(before);
        }
        File log = new File(Environment.getExternalStorageDirectory(), AppActivity.appDirName + "/cache/zexception.txt");
        String text = new String(Files.readAllBytes(log.toPath()));
        // The log starts with EXCEPTION: and the exception's toString, then CRLF and a tab before
        // the stack frames, which include this test class; the handler then exits with status 0.
        assertTrue(text, text.startsWith("EXCEPTION:java.lang.IllegalStateException: boom\r\n\t"));
        assertTrue(text, text.contains("WXEntryActivityTest"));
        assertEquals(List.of(0), exits);
    }

    /** Plays WeChat's part: sends a reply or a request to WXEntryActivity the way WeChat does. */
    private static Intent fromWeChat(Bundle bundle) {
        // The wrapper reports WeChat's package name so that the SDK's sender builds the intent as
        // coming from WeChat.
        Context weChat = new ContextWrapper(RuntimeEnvironment.getApplication()) {
            @Override
            public String getPackageName() {
                return "com.tencent.mm";
            }
        };
        MMessageActV2.Args args = new MMessageActV2.Args();
        args.targetPkgName = RuntimeEnvironment.getApplication().getPackageName();
        args.bundle = bundle;
        // send starts an activity, which the shadow application captures; the test then adds the
        // wx_token_key extra to that intent.
        assertTrue(MMessageActV2.send(weChat, args));
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        return intent.putExtra("wx_token_key", "com.tencent.mm.openapi.token");
    }

    /** A reply as a later WXEntryActivity: the launch has been through already. */
    private WXEntryActivity reply(BaseResp resp) {
        // A launcher start first sets the process up, so the second instance handles the WeChat
        // intent as a later one.
        start(launcherIntent(), NotificationManager.IMPORTANCE_DEFAULT);
        Bundle bundle = new Bundle();
        resp.toBundle(bundle);
        return start(fromWeChat(bundle), NotificationManager.IMPORTANCE_DEFAULT).get();
    }

    @Test
    public void weChatRepliesReachTheGame() throws Exception {
        SendMessageToWX.Resp share = new SendMessageToWX.Resp();
        share.errCode = BaseResp.ErrCode.ERR_OK;
        share.transaction = "41img1700000000";
        // The tests show the callback ID taken from the transaction's leading digits: 41img... is
        // answered under 41, 42WXLogin under 42.
        reply(share);
        assertEquals(List.of("ok"), sent("41"));

        SendAuth.Resp login = new SendAuth.Resp();
        login.errCode = BaseResp.ErrCode.ERR_OK;
        login.code = "auth-code";
        login.state = "42";
        login.transaction = "42WXLogin";
        // A login reply arrives as JSON with errCode, code and state plus AppActivity's wxAppId
        // and wxSecret, and the entry goes on to AppActivity and finishes.
        WXEntryActivity entry = reply(login);
        JSONObject json = new JSONObject(sent("42").get(0));
        assertEquals(0, json.getInt("errCode"));
        assertEquals("auth-code", json.getString("code"));
        assertEquals("42", json.getString("state"));
        assertEquals(AppActivity.wxAppId, json.getString("WXAppID"));
        assertEquals(AppActivity.wxSecret, json.getString("WXsecret"));
        assertEquals(AppActivity.class.getName(), shadowOf(entry).getNextStartedActivity().getComponent().getClassName());
        assertTrue(entry.isFinishing());
    }

    @Test
    public void cancelledRepliesReachTheGame() throws Exception {
        SendMessageToWX.Resp share = new SendMessageToWX.Resp();
        share.errCode = BaseResp.ErrCode.ERR_USER_CANCEL;
        share.transaction = "51webpage1700000000";
        // A cancelled share answers "fail", while a cancelled login still sends JSON carrying
        // errCode and the app ID.
        reply(share);

        SendAuth.Resp login = new SendAuth.Resp();
        login.errCode = BaseResp.ErrCode.ERR_USER_CANCEL;
        login.transaction = "52WXLogin1700000000";
        reply(login);

        assertEquals(List.of("fail"), sent("51"));
        JSONObject json = new JSONObject(sent("52").get(0));
        assertEquals(BaseResp.ErrCode.ERR_USER_CANCEL, json.getInt("errCode"));
        assertEquals(AppActivity.wxAppId, json.getString("WXAppID"));
    }

    @Test
    public void weChatMessageOpensTheGameWithItsExtInfo() {
        WXAppExtendObject extend = new WXAppExtendObject();
        extend.extInfo = "room=7";
        // A WeChat message with an app extend object opens the game, with its extInfo passed on as
        // the WXextInfo extra.
        ShowMessageFromWX.Req req = new ShowMessageFromWX.Req();
        req.message = new WXMediaMessage(extend);
        req.transaction = "msg";
        Bundle bundle = new Bundle();
        req.toBundle(bundle);
        start(launcherIntent(), NotificationManager.IMPORTANCE_DEFAULT);

        WXEntryActivity entry = start(fromWeChat(bundle), NotificationManager.IMPORTANCE_DEFAULT).get();
        Intent next = shadowOf(entry).getNextStartedActivity();
        assertEquals(AppActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("room=7", next.getStringExtra("WXextInfo"));
        assertTrue(entry.isFinishing());
    }

    @Test
    public void laterLaunchHandsItsIntentOnAtOnce() {
        // After a first launch, a later start skips the permission request and the notification
        // prompt even with notifications off, and passes its data Uri on as WXextInfo.
        start(launcherIntent(), NotificationManager.IMPORTANCE_NONE);
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse("qkds://invite?room=9"));
        WXEntryActivity later = start(view, NotificationManager.IMPORTANCE_NONE).get();

        Intent next = shadowOf(later).getNextStartedActivity();
        assertEquals(AppActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("qkds://invite?room=9", next.getStringExtra("WXextInfo"));
        assertTrue(later.isFinishing());
        assertNull(shadowOf(later).getLastRequestedPermission());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }
}
