package org.bukkit;

/**
 * Stand-in for Bukkit's ChatColor: the three legacy formatting codes ThunderCity writes, and the
 * '&' to '§' translation and the stripping that its names and messages go through.
 */
public enum ChatColor {
    GOLD('6'),
    GREEN('a'),
    BOLD('l');

    private static final char SECTION = '\u00a7';
    /** The codes ThunderCity's texts use: the sixteen colours, the formats k to o, and reset. */
    private static final String CODES = "0123456789abcdefklmnor";

    private final char code;

    ChatColor(char code) {
        this.code = code;
    }

    /** Writes each altColorChar that comes before a code as '§', with the code in lower case. */
    public static String translateAlternateColorCodes(char altColorChar, String textToTranslate) {
        return rewriteCodes(textToTranslate, altColorChar, true);
    }

    /** The text without its '§' codes; null stays null. */
    public static String stripColor(String input) {
        return input == null ? null : rewriteCodes(input, SECTION, false);
    }

    /** Copies the text; each marker followed by a code becomes a '§' code when kept, else goes. */
    private static String rewriteCodes(String text, char marker, boolean keep) {
        StringBuilder out = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            char next = i + 1 < text.length() ? Character.toLowerCase(text.charAt(i + 1)) : ' ';
            // Bukkit also takes x as a code, but here an x after the marker stays as text.
            if (c != marker || CODES.indexOf(next) < 0) {
                out.append(c);
                continue;
            }
            if (keep) out.append(SECTION).append(next);
            i++;
        }
        return out.toString();
    }

    @Override
    public String toString() {
        return String.valueOf(SECTION) + code;
    }
}
