// Stand-in for the Bukkit server API (org.bukkit.ChatColor): not the real server, see README.
package org.bukkit;

import java.util.regex.Pattern;

/** Chat formatting codes: the section sign followed by one character. */
public enum ChatColor {
    BLACK('0'),
    DARK_BLUE('1'),
    DARK_GREEN('2'),
    DARK_AQUA('3'),
    DARK_RED('4'),
    DARK_PURPLE('5'),
    GOLD('6'),
    GRAY('7'),
    DARK_GRAY('8'),
    BLUE('9'),
    GREEN('a'),
    AQUA('b'),
    RED('c'),
    LIGHT_PURPLE('d'),
    YELLOW('e'),
    WHITE('f'),
    MAGIC('k'),
    BOLD('l'),
    STRIKETHROUGH('m'),
    UNDERLINE('n'),
    ITALIC('o'),
    RESET('r');

    /** The character that starts every code. */
    public static final char COLOR_CHAR = '\u00A7';

    private static final Pattern CODE = Pattern.compile("(?i)" + COLOR_CHAR + "[0-9A-FK-ORX]");
    private static final String CODE_CHARS = "0123456789AaBbCcDdEeFfKkLlMmNnOoRrXx";

    private final char code;
    private final String text;

    ChatColor(char code) {
        this.code = code;
        this.text = new String(new char[] {COLOR_CHAR, code});
    }

    /** @return the character after the section sign */
    public char getChar() {
        return code;
    }

    /** @return the code, section sign included */
    @Override
    public String toString() {
        return text;
    }

    /** @return the colour for the code character, or null */
    public static ChatColor getByChar(char code) {
        for (ChatColor c : values()) {
            if (c.code == Character.toLowerCase(code)) {
                return c;
            }
        }
        return null;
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
