/*
 * Picks the app's language from a fixed list of language_COUNTRY names. It also keeps one
 * MsgCenter for language messages, reached through the single instance.
 */
package com.bririrex.app.sdk.core.language;

import com.bririrex.app.sdk.msg.Listener;
import com.bririrex.app.sdk.msg.MsgCenter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * The languages the SDK has texts for, as language_COUNTRY names.
 */
public class LanguageConfig {
    private static final LanguageConfig instance = new LanguageConfig();
    private final MsgCenter msgCenter = new MsgCenter();

    public static LanguageConfig getInstance() {
        return instance;
    }

    /** Hears the language messages: 65537 when the app's language has changed. */
    public void register(int what, Listener listener) {
        // Registers with priority 0. Registering the same listener twice for one id is ignored by
        // MsgCenter.
        msgCenter.register(what, listener);
    }

    public static ArrayList<String> getSupportedLanguages() {
        // Builds a new list on every call, so a caller may change it without affecting others.
        return new ArrayList<>(Arrays.asList("zh_CN", "en_US", "ru_RU"));
    }

    /** The app's language as language_COUNTRY: the phone's when supported, else the first supported. */
    public static String getLang() {
        Locale locale = getLocale(getSupportedLanguages());
        return locale.getLanguage() + "_" + locale.getCountry();
    }

    /** The phone's language when it is in the list, otherwise the list's first one. */
    public static Locale getLocale(List<String> languages) {
        Locale phone = Locale.getDefault();
        // The first entry is the fallback; an empty list throws here.
        String pick = languages.get(0);
        for (String lang : languages) {
            // Needs an exact, case-sensitive match of language and country. A phone set to en_GB
            // matches nothing and falls back to zh_CN.
            if (lang.equals(phone.getLanguage() + "_" + phone.getCountry())) {
                pick = lang;
                break;
            }
        }
        String[] parts = pick.split("_");
        // A name without an underscore gives a Locale with an empty country.
        return new Locale(parts[0], parts.length > 1 ? parts[1] : "");
    }
}
