package com.bririrex.app.sdk.core.language;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * The languages the SDK has texts for, as language_COUNTRY names.
 */
public class LanguageConfig {

    public static ArrayList<String> getSupportedLanguages() {
        return new ArrayList<>(Arrays.asList("zh_CN", "en_US", "ru_RU"));
    }

    /** The phone's language when it is in the list, otherwise the list's first one. */
    public static Locale getLocale(List<String> languages) {
        Locale phone = Locale.getDefault();
        String pick = languages.get(0);
        for (String lang : languages) {
            if (lang.equals(phone.getLanguage() + "_" + phone.getCountry())) {
                pick = lang;
                break;
            }
        }
        String[] parts = pick.split("_");
        return new Locale(parts[0], parts.length > 1 ? parts[1] : "");
    }
}
