/*
 * Stand-in for com.google.android.gms.common.ConnectionResult (Google Play services), which cannot be had
 * here: no served artefact builds with the support library this app uses (see android-build.md). It holds
 * the status codes the app compares with.
 */
package com.google.android.gms.common;

public class ConnectionResult {

    public static final int SUCCESS = 0;
}
