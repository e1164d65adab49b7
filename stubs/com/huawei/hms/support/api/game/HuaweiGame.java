/*
 * Stand-in for the Huawei HMS game SDK's HuaweiGame: the game API that a client is built with.
 */
package com.huawei.hms.support.api.game;

public final class HuaweiGame {
    public static final Object GAME_API = "HuaweiGame.API";
}
