package org.openstreetmap.josm.i18n.example;

import java.util.Locale;
import java.util.ResourceBundle;

import org.xnap.commons.i18n.I18n;

/**
 * Loads the translation bundle of each language through gettext-commons and prints two messages
 * for one and for five objects.
 */
public final class TranslationExample {
    private TranslationExample() {
    }

    public static void main(String[] args) {
        String[] languages = {"es", "fr", "it", "nb", "zh_TW", "bg"};
        for (String language : languages) {
            Locale locale = Locale.forLanguageTag(language.replace('_', '-'));
            I18n i18n = new I18n(ResourceBundle.getBundle("org.openstreetmap.josm.i18n.Translation", locale));
            for (long n : new long[] {1, 5}) {
                System.out.println(language + " n=" + n + ": "
                        + i18n.trn("{0} node", "{0} nodes", n, n) + " | "
                        + i18n.trn("Change {0} object", "Change {0} objects", n, n));
            }
        }
    }
}
