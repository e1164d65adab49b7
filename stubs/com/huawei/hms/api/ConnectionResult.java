/*
 * Stand-in for the Huawei HMS SDK's ConnectionResult: the type a failed connection hands its
 * listener.
 */
package com.huawei.hms.api;

public class ConnectionResult {
}
