/*
 * Orders languages by a rank taken from their type, and only within one rank by locale code,
 * compared as plain case-sensitive strings.
 */
package com.zenrenix.taxophone.provider.locale_provider.models;

import java.util.Comparator;

/** Orders languages: the system's first, then the default one, then the rest by locale code. */
public class LanguageComparator implements Comparator<Language> {

    @Override
    public int compare(Language a, Language b) {
        int byType = Integer.compare(rank(a), rank(b));
        if (byType != 0) {
            return byType;
        }
        // A null language or a null code counts as "", which sorts before any other code of the
        // same rank.
        String codeA = a != null && a.getLocaleCode() != null ? a.getLocaleCode() : "";
        String codeB = b != null && b.getLocaleCode() != null ? b.getLocaleCode() : "";
        return codeA.compareTo(codeB);
    }

    private static int rank(Language language) {
        // Null languages and those with no type rank 3, after every typed one.
        if (language == null || language.getType() == null) {
            return 3;
        }
        switch (language.getType()) {
            case SYSTEM:
                return 0;
            case DEFAULT:
                return 1;
            default:
                return 2;
        }
    }
}
