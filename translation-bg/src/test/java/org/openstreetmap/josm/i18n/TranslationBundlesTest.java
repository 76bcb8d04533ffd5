/*
 * Checks the translation bundles of six languages through ResourceBundle and gettext-commons. It
 * tests the plural form chosen for 0, 1 and 5, that each bundle's keys are exactly the msgids of
 * its PO catalogue, and that unknown messages fall back to the English text. Underscores become
 * hyphens, so zh_TW is looked up as the language tag zh-TW.
 */
package org.openstreetmap.josm.i18n;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashSet;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.xnap.commons.i18n.I18n;

class TranslationBundlesTest {
    private static final String[] LANGUAGES = {"es", "fr", "it", "nb", "zh_TW", "bg"};

    private static ResourceBundle bundle(String language) {
        return ResourceBundle.getBundle("org.openstreetmap.josm.i18n.Translation",
                Locale.forLanguageTag(language.replace('_', '-')));
    }

    private static String trn(String language, long n) {
        return new I18n(bundle(language)).trn("{0} node", "{0} nodes", n, n);
    }

    @Test
    void trnGivesTheFormEachLanguagesPluralEvalPicks() {
        // Each row gives the language, then the expected text for 0, 1 and 5. French uses the
        // singular for 0, the others the plural, and Chinese has a single form.
        String[][] expected = {
            {"es", "0 nodos", "1 nodo", "5 nodos"},
            {"fr", "0 nœud", "1 nœud", "5 nœuds"},
            {"it", "0 nodi", "1 nodo", "5 nodi"},
            {"nb", "0 noder", "1 node", "5 noder"},
            {"zh_TW", "0 個節點", "1 個節點", "5 個節點"},
            {"bg", "0 точки", "1 точка", "5 точки"},
        };
        for (String[] row : expected) {
            assertEquals(row[1], trn(row[0], 0), row[0]);
            assertEquals(row[2], trn(row[0], 1), row[0]);
            assertEquals(row[3], trn(row[0], 5), row[0]);
        }
        // A second message with n = 2 checks that a plural entry other than the node one is found.
        assertEquals("Modifica 2 oggetti", new I18n(bundle("it")).trn("Change {0} object", "Change {0} objects", 2, 2));
    }

    @Test
    void getKeysEnumeratesExactlyTheCatalogueMsgids() throws Exception {
        for (String language : LANGUAGES) {
            ResourceBundle bundle = bundle(language);
            Set<String> msgids;
            try (BufferedReader in = new BufferedReader(new InputStreamReader(bundle.getClass()
                    .getResourceAsStream("Translation_" + language + ".po"), StandardCharsets.UTF_8))) {
                // Takes the text after "msgid \"" up to the last character, the closing quote; the
                // header's empty msgid yields the empty key.
                msgids = in.lines().filter(l -> l.startsWith("msgid \""))
                        .map(l -> l.substring(7, l.length() - 1)).collect(Collectors.toSet());
            }
            Set<String> keys = new HashSet<>(Collections.list(bundle.getKeys()));
            assertEquals(msgids, keys, language);
            // Read by reflection because the method belongs to the generated bundle class, not to
            // ResourceBundle.
            String[] plurals = (String[]) bundle.getClass().getMethod("get_msgid_plural_table").invoke(null);
            // every message the class names, plus the header entry
            assertEquals(plurals.length + 1, keys.size(), language);
        }
    }

    @Test
    void aMessageNotInTheCatalogueFallsBackToTheEnglishText() throws Exception {
        for (String language : LANGUAGES) {
            ResourceBundle bundle = bundle(language);
            // lookup gives null for a key outside the table and getString then throws. I18n falls
            // back to the msgid, or for trn to the singular or plural text by n.
            assertNull(bundle.getClass().getMethod("lookup", String.class).invoke(bundle, "{0} cats"));
            assertThrows(MissingResourceException.class, () -> bundle.getString("{0} cats"));
            I18n i18n = new I18n(bundle);
            assertEquals("Nothing to do", i18n.tr("Nothing to do"));
            assertEquals("1 cat", i18n.trn("{0} cat", "{0} cats", 1, 1));
            assertEquals("3 cats", i18n.trn("{0} cat", "{0} cats", 3, 3));
        }
    }
}
