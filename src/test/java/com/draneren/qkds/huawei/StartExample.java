/*
 * Runs a whole cold start and prints each outcome instead of asserting: the launcher opens
 * WXEntryActivity, the permission request is granted, a notification prompt, if shown, is
 * dismissed, and after the delayed steps run the storage folders, the next screen and what
 * AppActivity sent are printed. AppActivity is built from the intent WXEntryActivity started so
 * that its log lines appear.
 */
package com.draneren.qkds.huawei;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import com.draneren.qkds.huawei.wxapi.WXEntryActivity;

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
import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start: Android's launcher opens WXEntryActivity, the user grants the permissions and answers
 * the notification prompt if it shows. Prints what the app did. Run with
 * mvn test -Dtest=StartExample
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {
    @Test
    public void launch() {
        // The launch installs its crash handler as the process default, so the previous one is
        // kept and restored at the end.
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(RuntimeEnvironment.getApplication(), WXEntryActivity.class);
        ActivityController<WXEntryActivity> controller = Robolectric.buildActivity(WXEntryActivity.class, launcher).setup();
        WXEntryActivity entry = controller.get();
        // Permissions are granted in the shadow first so that checks made after the answer see
        // them held; the zero-filled result array reports each one as PERMISSION_GRANTED.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.INTERNET,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE);
        ShadowActivity.PermissionsRequest request = shadowOf(entry).getLastRequestedPermission();
        System.out.println("asked for: " + String.join(", ", request.requestedPermissions) + " (request code " + request.requestCode + ")");
        entry.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[request.requestedPermissions.length]);
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        // Per WXEntryActivityTest the prompt appears when notifications are off, and its negative
        // button lets the launch continue.
        if (prompt != null && prompt.isShowing()) {
            System.out.println("notification prompt: " + shadowOf(prompt).getMessage());
            prompt.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        }
        // Three seconds of looper time let the launch's delayed steps run before the results are
        // read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));

        File dir = new File(Environment.getExternalStorageDirectory(), AppActivity.appDirName);
        System.out.println("made: " + new File(dir, "cache").isDirectory() + " " + new File(dir, "cache")
                + ", " + new File(dir, ".nomedia").exists() + " " + new File(dir, ".nomedia"));
        Intent next = shadowOf(entry).getNextStartedActivity();
        System.out.println("went on to: " + next.getComponent().getClassName() + ", finished: " + entry.isFinishing());
        // Building AppActivity from the started intent runs its onCreate, so its sendResult lines
        // appear in the log.
        Robolectric.buildActivity(AppActivity.class, next).setup();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("AppActivity")) {
            System.out.println("reached AppActivity.sendResult: " + item.msg);
        }
        Thread.setDefaultUncaughtExceptionHandler(before);
    }
}
