package com.torvavel.canread.Utils;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;

public class DisplayUtil {

    /**
     * Forces a fixed fontScale, e.g. 1.0f ignores the system font size. Below API 17 the context
     * is returned unchanged. The scale is set on a copy, so the context's own configuration stays.
     */
    public static Context attachBaseContext(Context context, float fontScale) {
        Configuration configuration = new Configuration(context.getResources().getConfiguration());
        configuration.fontScale = fontScale;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            return context.createConfigurationContext(configuration);
        }
        return context;
    }

    public static Resources getResources(Context context, Resources resource, float fontScale) {
        Configuration configuration = new Configuration(resource.getConfiguration());
        float newFontScale = fontScale;
        // A new context is built only when the scale differs. Otherwise the given Resources are
        // returned as they are. The scale is set on a copy, so the given Resources keep theirs.
        if (configuration.fontScale != newFontScale) {
            configuration.fontScale = newFontScale;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                context = context.createConfigurationContext(configuration);
                return context.getResources();
            }
        }
        return resource;
    }


    public static void recreate(Activity activity) {
        activity.recreate();
    }

}
