package com.garnevo.skewer.locale;

import android.os.Build;
import android.support.annotation.NonNull;

import java.util.Locale;

/**
 * Converts a locale into a BCP-47 style language tag.
 * When no region is present, this is a simple language code such as "en".
 * When a region is present, this is of the form "{language}-{region}", such as "en-US".
 * Below API 21 the tag is built from the locale's language and country.
 */
public class LocaleCompat {

    private static final String TAG = LocaleCompat.class.getSimpleName();

    /**
     * From API 21 the platform's own tag is returned, otherwise a hand-built one. The two can
     * differ for locales that have a script or variant.
     */
    public static String toLanguageTag(@NonNull Locale locale) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            return locale.toLanguageTag();
        } else {
            return createLanguageTag(locale);
        }
    }

    /**
     * Keeps only language and country, e.g. en + US gives "en-US". Locale.US casing avoids
     * locale-specific case rules such as the Turkish dotless i.
     */
    private static String createLanguageTag(@NonNull Locale locale) {
        String lang = locale.getLanguage();
        String country = locale.getCountry();
        if (country == null || country.isEmpty()) {
            return lang.toLowerCase(Locale.US);
        }
        return lang.toLowerCase(Locale.US) + "-" + country.toUpperCase(Locale.US);
    }
}
