package com.company.product.services.i18n;

import com.ibm.icu.text.MessageFormat;

import java.util.Locale;
import java.util.ResourceBundle;

/**
 * The English messages of the platform components, kept in the bundle
 * lang/platform-components.properties and formatted with the caller's arguments.
 */
public class LangPlatformComponents {
    private static final ResourceBundle BUNDLE = ResourceBundle.getBundle("lang.platform-components", Locale.ENGLISH);

    public static String get(String key, Object... args) {
        return MessageFormat.format(BUNDLE.getString(key), args);
    }
}
