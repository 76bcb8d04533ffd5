/*
 * Parses the PO file line by line into one reused entry object. A msgid line stores the previous
 * entry and starts a new one, msgid_plural fixes the msgid and marks the entry plural, and each
 * msgstr line opens a new form. Quoted continuation lines append to whatever is being collected,
 * and the last entry is stored after the final line.
 */
package org.openstreetmap.josm.i18n;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Fills a translation bundle's message table from its catalogue, the gettext PO file named after
 * the bundle class beside it. Keys go to even slots and values right after them, placed by the
 * bundles' double hashing over a table of size 2P: first slot (hash % P) &lt;&lt; 1, step
 * ((hash % (P - 2)) + 1) &lt;&lt; 1. A plural entry's value is the String[] of its forms, a plain
 * entry's value its String.
 */
final class PoCatalog {
    /**
     * Null until finishMsgid fixes it from the builder being collected.
     */
    private String msgid;
    private boolean plural;
    /**
     * One builder per msgstr line in file order, so msgstr[0] and msgstr[1] become forms 0 and 1.
     */
    private final List<StringBuilder> forms = new ArrayList<>();
    /**
     * Builder that continuation lines extend: the msgid, the plural text (collected but never
     * kept) or the latest form.
     */
    private StringBuilder current;

    private PoCatalog() {
    }

    static Object[] load(Class<?> bundle, int p) {
        Object[] table = new Object[2 * p];
        PoCatalog entry = new PoCatalog();
        try (BufferedReader in = new BufferedReader(new InputStreamReader(
                bundle.getResourceAsStream(bundle.getSimpleName() + ".po"), StandardCharsets.UTF_8))) {
            for (String line = in.readLine(); line != null; line = in.readLine()) {
                line = line.trim();
                if (line.startsWith("msgid ")) {
                    // Stores the entry just ended, then clears msgid so finishMsgid takes the new
                    // text. The header's empty msgid is stored under the empty key like any other.
                    entry.put(table, p);
                    entry.msgid = null;
                    entry.current = new StringBuilder(unquote(line.substring(6)));
                } else if (line.startsWith("msgid_plural ")) {
                    entry.finishMsgid();
                    entry.plural = true;
                    entry.current = new StringBuilder();
                } else if (line.startsWith("msgstr")) {
                    entry.finishMsgid();
                    // Text after the first space, so both "msgstr" and "msgstr[n]" lines work; the
                    // bracketed index is ignored and file order alone places a form.
                    entry.current = new StringBuilder(unquote(line.substring(line.indexOf(' ') + 1)));
                    entry.forms.add(entry.current);
                } else if (line.startsWith("\"") && entry.current != null) {
                    entry.current.append(unquote(line));
                }
            }
            // Stores the last entry, which no following msgid line triggers.
            entry.put(table, p);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return table;
    }

    private void finishMsgid() {
        // Only the first call counts, so a msgstr after msgid_plural keeps the singular msgid
        // rather than the plural text.
        if (msgid == null) {
            msgid = current.toString();
        }
    }

    private void put(Object[] table, int p) {
        // An entry without any msgstr, as before the first msgid, is not stored.
        if (msgid == null || forms.isEmpty()) {
            return;
        }
        Object value;
        if (plural) {
            String[] strings = new String[forms.size()];
            for (int i = 0; i < strings.length; i++) {
                strings[i] = forms.get(i).toString();
            }
            value = strings;
        } else {
            value = forms.get(0).toString();
        }
        // Masking the sign bit keeps both remainders non-negative. With p = 7 and hash 10, the
        // first slot is (10 % 7) << 1 = 6 and the step is ((10 % 5) + 1) << 1 = 2. A taken slot 6
        // then leads to 8, 10, 12 and wraps to 0.
        int hash = msgid.hashCode() & 0x7fffffff;
        int idx = (hash % p) << 1;
        int step = ((hash % (p - 2)) + 1) << 1;
        // The probe only ends at a free even slot, so p must exceed the entry count; p = 2 divides
        // by zero in the step.
        while (table[idx] != null) {
            idx += step;
            // One subtraction suffices because the step is at most 2(p - 2), below 2p.
            if (idx >= 2 * p) {
                idx -= 2 * p;
            }
        }
        table[idx] = msgid;
        table[idx + 1] = value;
        forms.clear();
        plural = false;
    }

    private static String unquote(String quoted) {
        StringBuilder sb = new StringBuilder();
        // Skips the first and last characters as the quotes. An escaped n or t becomes newline or
        // tab, and any other escaped character, such as a quote or backslash, is kept as it is.
        for (int i = 1; i < quoted.length() - 1; i++) {
            char c = quoted.charAt(i);
            if (c == '\\') {
                char next = quoted.charAt(++i);
                sb.append(next == 'n' ? '\n' : next == 't' ? '\t' : next);
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }
}
