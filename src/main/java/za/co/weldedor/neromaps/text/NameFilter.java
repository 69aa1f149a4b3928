package za.co.weldedor.neromaps.text;

import java.util.Locale;

/**
 * Neutralises untrusted player-entered names on the server.
 *
 * <p>What it removes:
 * <ul>
 *   <li>{@code §} together with the character that follows it;</li>
 *   <li>the bidirectional controls;</li>
 *   <li>format, private-use, surrogate and unassigned code points;</li>
 *   <li>control characters other than whitespace;</li>
 *   <li>leading and trailing whitespace, with inner runs collapsed to a single space.</li>
 * </ul>
 */
public final class NameFilter {
    private static final int SECTION = 0x00A7;

    private NameFilter() {}

    /** The longest a piece may be named, in characters. */
    public static final int MAX_NAME = 32;

    public static String clean(String raw) {
        return clean(raw, MAX_NAME);
    }

    /**
     * Cleans {@code raw} into at most {@code max} code points.
     *
     * <p>Never returns null.
     */
    public static String clean(String raw, int max) {
        if (raw == null) {
            return "";
        }
        // Capacity allows two chars per kept code point for surrogate pairs. For example, max 32
        // gives 64.
        StringBuilder out = new StringBuilder(Math.min(raw.length(), max * 2));
        boolean space = false;
        int kept = 0;

        // Stops as soon as max code points are kept, so the rest of raw is never read.
        for (int i = 0; i < raw.length() && kept < max; ) {
            int cp = raw.codePointAt(i);
            i += Character.charCount(cp);

            if (cp == SECTION) {
                // Drop a formatting code together with the character that follows it.
                if (i < raw.length()) {
                    // The whole code point after the § is skipped, so a surrogate pair is never
                    // split. A § at the very end is simply dropped.
                    i += Character.charCount(raw.codePointAt(i));
                }
                continue;
            }

            // codePointAt returns an unpaired surrogate as its own code point, which is caught by
            // SURROGATE here.
            switch (Character.getType(cp)) {
                case Character.FORMAT, Character.PRIVATE_USE,
                        Character.SURROGATE, Character.UNASSIGNED -> {
                    // Invisible, private-use, lone surrogate or unassigned: gone.
                    continue;
                }
                default -> {}
            }
            if (isBidi(cp)) {
                continue;
            }
            // Tab, newline and other whitespace controls fall through and collapse into a space.
            if (Character.isISOControl(cp) && !Character.isWhitespace(cp)) {
                continue;
            }

            if (Character.isWhitespace(cp) || Character.isSpaceChar(cp)) {
                // The flag stays false while nothing is kept, which drops leading whitespace. A
                // run only sets the flag, so it becomes one space. Trailing whitespace is never
                // appended.
                space = out.length() > 0;
                continue;
            }
            if (space) {
                // No room for the separator and a following character: stop here.
                if (kept + 1 >= max) {
                    break;
                }
                out.append(' ');
                kept++;
                space = false;
            }

            out.appendCodePoint(cp);
            kept++;
        }

        return out.toString();
    }

    /** The bidirectional overrides and isolates. */
    private static boolean isBidi(int cp) {
        return (cp >= 0x202A && cp <= 0x202E) // LRE RLE PDF LRO RLO
                || (cp >= 0x2066 && cp <= 0x2069) // LRI RLI FSI PDI
                || cp == 0x200E || cp == 0x200F // LRM RLM
                || cp == 0x061C; // ALM
    }

    /** Whether a name may be used at all. */
    public enum Verdict {
        OK,
        /** Nothing left of the name. */
        EMPTY,
        /** Contains a word the operator has ruled out. */
        DENIED
    }

    /**
     * Checks a cleaned name against the operator's comma-separated deny-list. A name is denied if it
     * contains any listed entry, ignoring case.
     */
    public static Verdict check(String cleaned, String denyList) {
        if (cleaned == null || cleaned.isEmpty()) {
            return Verdict.EMPTY;
        }
        if (denyList == null || denyList.isBlank()) {
            return Verdict.OK;
        }
        // Locale.ROOT keeps case folding independent of the server's default locale.
        String lower = cleaned.toLowerCase(Locale.ROOT);
        for (String word : denyList.split(",")) {
            String w = word.trim().toLowerCase(Locale.ROOT);
            // Blank entries, for example from ",," or a trailing comma, are ignored. Matching is
            // by substring, so a listed word also denies longer words that contain it.
            if (!w.isEmpty() && lower.contains(w)) {
                return Verdict.DENIED;
            }
        }
        return Verdict.OK;
    }
}
