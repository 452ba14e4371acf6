package org.bukkit;

import java.util.regex.Pattern;

/**
 * Stand-in for Bukkit's ChatColor: the legacy '§' formatting codes that ThunderCity uses, and the
 * translation and stripping of such codes.
 */
public enum ChatColor {
    GOLD('6'),
    GREEN('a'),
    BOLD('l');

    /** The character that starts a formatting code in legacy text. */
    private static final char COLOR_CHAR = '\u00a7';
    private static final String ALL_CODES = "0123456789AaBbCcDdEeFfKkLlMmNnOoRrXx";
    private static final Pattern STRIP_PATTERN = Pattern.compile("(?i)" + COLOR_CHAR + "[0-9A-FK-ORX]");

    private final char code;

    ChatColor(char code) {
        this.code = code;
    }

    /** Turns each altColorChar that is followed by a valid code into the '§' character. */
    public static String translateAlternateColorCodes(char altColorChar, String textToTranslate) {
        char[] chars = textToTranslate.toCharArray();
        for (int i = 0; i < chars.length - 1; i++) {
            if (chars[i] == altColorChar && ALL_CODES.indexOf(chars[i + 1]) > -1) {
                chars[i] = COLOR_CHAR;
                chars[i + 1] = Character.toLowerCase(chars[i + 1]);
            }
        }
        return new String(chars);
    }

    /** Removes every '§' code; null stays null. */
    public static String stripColor(String input) {
        return input == null ? null : STRIP_PATTERN.matcher(input).replaceAll("");
    }

    @Override
    public String toString() {
        return new String(new char[]{COLOR_CHAR, code});
    }
}
