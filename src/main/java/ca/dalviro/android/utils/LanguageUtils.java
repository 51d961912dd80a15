/*
 * Sets the resource locale of the application context from the stored session language, so strings
 * loaded afterward come from the French or the English resources.
 */
package ca.dalviro.android.utils;

import android.content.res.Configuration;
import android.content.res.Resources;
import android.util.DisplayMetrics;

import ca.dalviro.android.CSA;

import java.util.Locale;

public class LanguageUtils {

    /**
     * Applies the session language to the application resources: "fr" gives French, anything
     * else ("en-US") English.
     */
    public static void setLocalization() {
        Locale locale;
        if (CSA.getInstance().mSessionManager.getLanguage().equals("fr")) {
            locale = new Locale("fr");
        } else {
            locale = new Locale("en");
        }

        Resources res = CSA.getInstance().getApplicationContext().getResources();
        DisplayMetrics dm = res.getDisplayMetrics();
        Configuration conf = res.getConfiguration();
        // The shared Configuration is changed in place and pushed back with updateConfiguration.
        // Views that are already built keep their old text until they are recreated.
        conf.locale = locale;
        res.updateConfiguration(conf, dm);
    }
}
