// Stand-in for the Bukkit server API (org.bukkit.ChatColor): not the real server, see README.
package org.bukkit;

import java.util.regex.Pattern;

/** Chat formatting codes: the section sign followed by one character. */
public enum ChatColor {
    /**
     * Only four colours exist here, while Bukkit's ChatColor defines every colour and format code.
     */
    GOLD('6'),
    GREEN('a'),
    RED('c'),
    YELLOW('e');

    /** The character that starts every code. */
    public static final char COLOR_CHAR = '\u00A7';

    private static final Pattern CODE = Pattern.compile("(?i)" + COLOR_CHAR + "[0-9A-FK-ORX]");
    private static final String CODE_CHARS = "0123456789AaBbCcDdEeFfKkLlMmNnOoRrXx";

    private final String text;

    ChatColor(char code) {
        this.text = new String(new char[] {COLOR_CHAR, code});
    }

    /** @return the code, section sign included */
    @Override
    public String toString() {
        return text;
    }

    /** @return the text without any codes (null stays null) */
    public static String stripColor(String input) {
        if (input == null) {
            return null;
        }
        return CODE.matcher(input).replaceAll("");
    }

    /** Turns {@code altColorChar + code} pairs into real codes. */
    public static String translateAlternateColorCodes(char altColorChar, String textToTranslate) {
        char[] chars = textToTranslate.toCharArray();
        for (int i = 0; i + 1 < chars.length; i++) {
            if (chars[i] == altColorChar && CODE_CHARS.indexOf(chars[i + 1]) >= 0) {
                chars[i] = COLOR_CHAR;
                chars[i + 1] = Character.toLowerCase(chars[i + 1]);
            }
        }
        return new String(chars);
    }
}
