package com.draneren.qkds.huawei;

import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

/** What reached the game through AppActivity.sendResult, read from its log. */
public final class GameResults {
    /** The results sent under one callback ID, in order. */
    public static List<String> sent(String callbackID) {
        List<String> results = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("AppActivity")) {
            if (item.msg.startsWith(callbackID + " ")) {
                results.add(item.msg.substring(callbackID.length() + 1));
            }
        }
        return results;
    }
}
