/*
 * Entry activity that WeChat and the launcher both start: the first instance shows a splash,
 * checks runtime permissions, prepares the external storage folders, installs the crash logger and
 * may ask the user to enable notifications. The promptHandled flag gates all of this: a delayed
 * poll in onCreate waits until it is true, then forwards the launch intent. A VIEW or MAIN intent
 * goes to AppActivity; any other intent goes to the WeChat SDK, which calls back onReq or onResp.
 * A second instance that starts while the first is recorded handles its intent at once and
 * finishes. onResp turns share and login results into AppActivity.sendResult calls, keyed by a tag
 * inside the transaction string.
 */
package com.draneren.qkds.huawei.wxapi;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.Settings;

import androidx.core.app.ActivityCompat;

import com.draneren.qkds.huawei.AppActivity;
import com.draneren.qkds.huawei.R;
import com.huawei.hms.jos.JosApps;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.ShowMessageFromWX;
import com.tencent.mm.opensdk.modelmsg.WXAppExtendObject;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class WXEntryActivity extends Activity implements IWXAPIEventHandler {
    /**
     * Created in onCreate with AppActivity.wxAppId; handleIntent on it makes the SDK call onReq or
     * onResp on this activity.
     */
    private IWXAPI wxApi;

    /**
     * All three are requested together under request code 100, even when only some of them are
     * missing.
     */
    String[] requiredPermissions = new String[]{"android.permission.INTERNET",
            "android.permission.WRITE_EXTERNAL_STORAGE",
            "android.permission.READ_PHONE_STATE"};
    /**
     * Rebuilt on every check; only its size is used to decide whether to request.
     */
    List<String> missingPermissions = new ArrayList<>();
    AlertDialog permissionDialog;
    /**
     * Becomes true when notifications are already enabled, when the user cancels the notification
     * dialog, or in onRestart; until then the poll in onCreate keeps waiting.
     */
    private boolean promptHandled = false;
    private Intent launchIntent;
    /**
     * Static, so it outlives the instance: a later instance that finds another activity stored
     * here skips the startup prompts.
     */
    private static Activity foregroundActivity;
    /**
     * onResume runs on every return to the screen, so this flag limits the JOS client init to once
     * per instance.
     */
    private boolean josInitialized;

    /**
     * If every permission is already granted, setup runs at once; otherwise it resumes from
     * onRequestPermissionsResult with code 100.
     */
    private void checkPermissions() {
        missingPermissions.clear();
        for (int i = 0; i < requiredPermissions.length; i++) {
            if (!hasPermission(requiredPermissions[i])) {
                missingPermissions.add(requiredPermissions[i]);
            }
        }
        if (missingPermissions.size() > 0) {
            ActivityCompat.requestPermissions(this, requiredPermissions, 100);
        } else {
            initEnvironment();
        }
    }
    private void initEnvironment() {
        // The early return stops a second call, such as a late permission result, from showing the
        // notification dialog again.
        if (promptHandled) {
            return;
        }

        // Created once per process, because the instance is static; mkdirs also creates the app
        // folder, which the cache path needs.
        if (CrashLogger.instance == null) {
            CrashLogger.instance = new CrashLogger();

            File file = new File(Environment.getExternalStorageDirectory() + "/" + AppActivity.appDirName + "/cache");
            if (!file.exists())
                file.mkdirs();
            CrashLogger.instance.logFilePath = Environment.getExternalStorageDirectory() + "/" + AppActivity.appDirName + "/cache/zexception.txt";
        }


        // Installed on every call; it is the same static instance each time.
        Thread.setDefaultUncaughtExceptionHandler(CrashLogger.instance);
        // mkdir creates a single level, so the app folder is checked before its cache subfolder.
        File file = new File(Environment.getExternalStorageDirectory() + "/" + AppActivity.appDirName);
        if (!file.exists()) {
            file.mkdir();
        }
        file = new File(Environment.getExternalStorageDirectory() + "/" + AppActivity.appDirName + "/cache");
        if (!file.exists()) {
            file.mkdir();
        }
        // Empty marker file; a failure to create it is only printed, and setup continues.
        file = new File(Environment.getExternalStorageDirectory() + "/" + AppActivity.appDirName + "/.nomedia");
        if (!file.exists()) {
            try {
                file.createNewFile();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // When notifications are off, promptHandled stays false until the user presses a dialog
        // button or comes back through onRestart.
        boolean isEnabled = areNotificationsEnabled(getApplicationContext());
        if(!isEnabled) {
            showNotificationSettingsDialog();
        }else{
            promptHandled = true;
        }
    }

    /**
     * On Android O and later this reads the app-wide importance from NotificationManager. Older
     * versions query AppOps through reflection, and any reflection failure leaves the result
     * false, so the user is prompted.
     */
    public static boolean areNotificationsEnabled(Context context) {
        boolean isOpened = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
            int importance = manager.getImportance();
            isOpened = importance != NotificationManager.IMPORTANCE_NONE;
        } else {
            AppOpsManager mAppOps = (AppOpsManager)context.getSystemService(Context.APP_OPS_SERVICE);
            ApplicationInfo appInfo = context.getApplicationInfo();
            String pkg = context.getApplicationContext().getPackageName();
            int uid = appInfo.uid;

            // checkOpNoThrow and OP_POST_NOTIFICATION are hidden APIs, so they are reached via reflection
            try {
                Class<?> appOpsClass = AppOpsManager.class;
                Method checkOpNoThrowMethod = appOpsClass.getMethod("checkOpNoThrow", Integer.TYPE, Integer.TYPE, String.class);
                Field opPostNotificationValue = appOpsClass.getDeclaredField("OP_POST_NOTIFICATION");
                // The field is static, so the object passed to get is ignored.
                int value = (Integer)opPostNotificationValue.get(Integer.class);
                // Any mode other than MODE_ALLOWED counts as disabled.
                isOpened = (Integer)checkOpNoThrowMethod.invoke(mAppOps, value, uid, pkg) == AppOpsManager.MODE_ALLOWED;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return isOpened;
    }

    private void initJosApps() {
        if(!josInitialized) {
            JosApps.getJosAppsClient(this,  null).init();
            josInitialized = true;
        }
    }

    private void showPermissionDeniedDialog() {
        // Built on first use and reused. Settings opens the app details page and leaves this
        // activity alive; cancel also finishes it, which stops the poll.
        if (permissionDialog == null) {
            permissionDialog = new AlertDialog.Builder(this).setMessage("已禁用权限，请手动授予").setPositiveButton("设置", (dialog, which) -> {
                permissionDialog.cancel();
                Uri packageURI = Uri.parse("package:" + getPackageName());
                Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, packageURI);
                startActivity(intent);
            }).setNegativeButton("取消", (dialog, which) -> {
                permissionDialog.cancel();
                finish();
            }).create();
        }
        permissionDialog.show();
    }

    public boolean hasPermission(String permission) {
        // checkCallingOrSelfPermission here reports this app's own grant state.
        return PackageManager.PERMISSION_GRANTED == checkCallingOrSelfPermission(permission);
    }

    /**
     * Returns true only when the intent is neither VIEW nor MAIN, which tells the caller to pass
     * it to wxApi.handleIntent instead. For VIEW or MAIN it starts AppActivity, passes the data
     * URI as the WXextInfo extra when present, and finishes. A plain launcher start has MAIN and
     * no data, so AppActivity opens with no extra and the method returns false.
     */
    protected boolean handleLaunchIntent(Intent intent){
        boolean deferred=true;
        String action = intent.getAction();
        if(Intent.ACTION_VIEW.equals(action)||Intent.ACTION_MAIN.equals(action)) {
            Uri data = intent.getData();
            Intent appIntent = new Intent(WXEntryActivity.this, AppActivity.class);
            if(data!=null)
                appIntent.putExtra("WXextInfo", data.toString());
            deferred=false;
            startActivity(appIntent);
            finish();
        }
        return deferred;
    }

    /**
     * The dialog is not cancelable, so only its two buttons close it. Cancel sets promptHandled.
     * The settings button leaves it false, and onRestart sets it when the user comes back from
     * settings.
     */
    public void showNotificationSettingsDialog() {
        String pkgName = getPackageName();
        // Read here so that the button lambda can use them.
        int uid = getApplicationInfo().uid;
        new AlertDialog.Builder(this).setTitle(R.string.app_name).
                setMessage("是否前往打开通知权限，以便游戏在有消息的时候通知您？").
                setCancelable(false).
                setNegativeButton("取消", (dialog, id) -> {
                    dialog.cancel();
                    promptHandled = true;
                }).
                setPositiveButton("去设置", (dialog, id) -> {
                    dialog.cancel();
                    Intent intent = new Intent();
                    // O and later use the public APP_PACKAGE extra. API 21 to 25 use the
                    // app_package and app_uid extras. KitKat (19) and API 15 to 18 and 20 open the
                    // app details page, and only the last branch adds NEW_TASK.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        intent.setAction("android.settings.APP_NOTIFICATION_SETTINGS");
                        intent.putExtra("android.provider.extra.APP_PACKAGE", pkgName);
                    } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        intent.setAction("android.settings.APP_NOTIFICATION_SETTINGS");
                        intent.putExtra("app_package", pkgName);
                        intent.putExtra("app_uid", uid);
                    } else if (Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT) {
                        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        intent.addCategory(Intent.CATEGORY_DEFAULT);
                        intent.setData(Uri.parse("package:" + pkgName));
                    } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        intent.setData(Uri.fromParts("package", pkgName, null));
                    }
                    startActivity(intent);
                }).create().show();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created before the duplicate check, because the early-exit branch also needs the SDK.
        wxApi = WXAPIFactory.createWXAPI(this, AppActivity.wxAppId, false);
        setContentView(R.layout.dialog_splash);
        launchIntent=getIntent();
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        // Duplicate instance: its intent is forwarded immediately, without prompts, and the setup
        // done by the first instance is relied on.
        if(foregroundActivity!=null&&!foregroundActivity.equals(this)){
            if(handleLaunchIntent(launchIntent))
                wxApi.handleIntent(getIntent(), this);
            finish();
            return;
        }else {
            foregroundActivity = this;
            // Reset so that the poll waits for this instance's own prompts.
            promptHandled = false;

            // Runtime permission requests exist only from M (API 23); below that, permissions are
            // granted at install and setup runs directly.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                this.checkPermissions();
            } else {
                this.initEnvironment();
            }

            // Wait until the startup prompts are done before handing the intent over
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (promptHandled) {
                        if(handleLaunchIntent(launchIntent))
                            wxApi.handleIntent(getIntent(), WXEntryActivity.this);
                    }else if(!isFinishing()){
                        // The poll re-posts itself every 1500 ms and stops once the activity is
                        // finishing. If the user takes 4 s at a dialog, the checks run at 1.5, 3.0
                        // and 4.5 s, and the intent is forwarded at 4.5 s.
                        new Handler().postDelayed(this, 1500);
                    }
                }
            }, 1500);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {

        super.onNewIntent(intent);
        // setIntent makes getIntent in the pending poll return this newer intent, while
        // launchIntent keeps the original.
        setIntent(intent);

        // A new intent is forwarded at once, without waiting for promptHandled.
        if(handleLaunchIntent(intent))
            wxApi.handleIntent(intent, this);
    }

    @Override
    public void onReq(BaseReq req) {

        // Only show-message requests open AppActivity, with extInfo added when it is non-empty;
        // every request type finishes this activity. The cast expects the message's media object
        // to be a WXAppExtendObject.
        if (req.getType() == ConstantsAPI.COMMAND_SHOWMESSAGE_FROM_WX) {
            ShowMessageFromWX.Req showReq = (ShowMessageFromWX.Req) req;
            WXMediaMessage wxMsg = showReq.message;
            WXAppExtendObject obj = (WXAppExtendObject) wxMsg.mediaObject;
            Intent intent = new Intent(WXEntryActivity.this, AppActivity.class);
            if(!obj.extInfo.equals(""))
                intent.putExtra("WXextInfo", obj.extInfo);

            startActivity(intent);

        }
        finish();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        boolean isDenied = false;
        if (100 == requestCode) {
            for (int index = 0; index < grantResults.length; index++) {
                if (grantResults[index] == PackageManager.PERMISSION_DENIED) {
                    isDenied = true;
                    break;
                }
            }
        }
        if (isDenied) {
            showPermissionDeniedDialog();
        } else {
            initEnvironment();
        }
    }

    @Override
    public void onResp(BaseResp resp) {

        switch (resp.errCode) {
            case BaseResp.ErrCode.ERR_OK:
                if(resp.transaction.contains("img"))
                    AppActivity.sendResult(resp.transaction.split("img")[0], "ok");
                else if(resp.transaction.contains("webpage"))
                    AppActivity.sendResult(resp.transaction.split("webpage")[0], "ok");
                else if(resp.transaction.contains("WXLogin")) {
                    SendAuth.Resp authResp = (SendAuth.Resp) resp;
                    JSONObject  jobj=new JSONObject();
                    try {
                        jobj.put("errCode", authResp.errCode);
                        jobj.put("errStr", authResp.errStr);
                        jobj.put("code", authResp.code);
                        jobj.put("state", authResp.state);
                        jobj.put("WXAppID", AppActivity.wxAppId);
                        jobj.put("WXsecret", AppActivity.wxSecret);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    AppActivity.sendResult(authResp.state, jobj.toString());
                }else if(resp.transaction.contains("openXCX")){
                    if (resp.getType() == ConstantsAPI.COMMAND_LAUNCH_WX_MINIPROGRAM) {
                        WXLaunchMiniProgram.Resp launchMiniProgramResp = (WXLaunchMiniProgram.Resp) resp;
                        String extraData = launchMiniProgramResp.extMsg;
                    }
                }
                break;
            // On cancel, a login is keyed by the text before WXLogin, and its JSON has no state
            // field.
            case BaseResp.ErrCode.ERR_USER_CANCEL:
                if(resp.transaction.contains("img"))
                    AppActivity.sendResult(resp.transaction.split("img")[0], "fail");
                else if(resp.transaction.contains("webpage"))
                    AppActivity.sendResult(resp.transaction.split("webpage")[0], "fail");
                else if(resp.transaction.contains("WXLogin")) {
                    String[] strings = resp.transaction.split("WXLogin");
                    SendAuth.Resp authResp = (SendAuth.Resp) resp;
                    JSONObject jobj = new JSONObject();
                    try {
                        jobj.put("errCode", authResp.errCode);
                        jobj.put("errStr", authResp.errStr);
                        jobj.put("code", authResp.code);
                        jobj.put("WXAppID", AppActivity.wxAppId);
                        jobj.put("WXsecret", AppActivity.wxSecret);
                    } catch (Exception e) {
                    }
                    AppActivity.sendResult(strings[0], jobj.toString());
                }
                break;
            default:
                break;
        }

        // Every response, whatever its code, returns to AppActivity and closes this activity.
        Intent intent = new Intent(WXEntryActivity.this, AppActivity.class);
        startActivity(intent);
        finish();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // A restart means the user came back from a settings screen, so the prompt counts as
        // handled and the poll can forward the intent.
        promptHandled=true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Called on each resume; the flag inside limits the init to once per instance.
        initJosApps();
    }
}
