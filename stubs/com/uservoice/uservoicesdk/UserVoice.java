package com.uservoice.uservoicesdk;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Stand-in for the UserVoice feedback service, which no registry here serves. It keeps the
 * config and opens the configured site's contact and forum pages in the browser, naming the
 * identified user.
 */
public class UserVoice {
    private static Config config;

    public static void init(Config newConfig, Context context) {
        config = newConfig;
    }

    public static Config getConfig() {
        return config;
    }

    public static void launchContactUs(Context context) {
        open(context, "contact_us");
    }

    public static void launchForum(Context context) {
        open(context, "forums");
    }

    private static void open(Context context, String page) {
        Uri.Builder uri = Uri.parse("https://" + config.getSite() + "/" + page).buildUpon();
        if (config.getEmail() != null) {
            uri.appendQueryParameter("email", config.getEmail());
            uri.appendQueryParameter("name", config.getName());
        }
        Intent intent = new Intent(Intent.ACTION_VIEW, uri.build());
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
