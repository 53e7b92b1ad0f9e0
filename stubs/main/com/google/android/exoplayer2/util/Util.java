// Stand-in for the ExoPlayer 2 API (com.google.android.exoplayer2.util) that player/ExoPlayer.java calls,
// which no registry here serves in that version: the User-Agent its http data sources send.
package com.google.android.exoplayer2.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

public final class Util {

    private Util() {
    }

    public static String getUserAgent(Context context, String applicationName) {
        String versionName = null;
        try {
            versionName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException ignored) {
        }
        return applicationName + "/" + (versionName != null ? versionName : "?") + " (Linux;Android " + Build.VERSION.RELEASE + ")";
    }
}
