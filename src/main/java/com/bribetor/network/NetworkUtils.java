package com.bribetor.network;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public class NetworkUtils {

    /** The site that hosts the apps' help, donation and update pages **/
    private static final String SITE = "www.app-site.example";

    /**
     * Opens the url in whatever app handles it, normally a browser. Throws
     * ActivityNotFoundException when none does.
     */
    public static void openUrl(Context context, String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        context.startActivity(intent);
    }

    /**
     * Opens the update page for the app, e.g.
     * http://www.app-site.example/locations/checkforupdate.html?version=1.51.
     */
    public static void openCheckForUpdatePage(Activity activity, String app, String version) {
        Uri uri = new Uri.Builder()
                .scheme("http")
                .authority(SITE)
                .appendPath(app)
                .appendPath("checkforupdate.html")
                .appendQueryParameter("version", version)
                .build();
        openUrl(activity, uri.toString());
    }
}
