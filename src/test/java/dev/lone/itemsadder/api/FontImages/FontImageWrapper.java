package dev.lone.itemsadder.api.FontImages;

/** Test stand-in for ItemsAdder's font-image replacer: knows ":star:" once its data is loaded. */
public class FontImageWrapper {
    /** Whether ItemsAdder has loaded its data (before that no font image is known). */
    public static volatile boolean dataLoaded = true;

    public static String replaceFontImages(String text) {
        return dataLoaded ? text.replace(":star:", "\u2605") : text;
    }
}
