// Stand-in for the ItemsAdder plug-in's API (dev.lone.itemsadder): not the real plug-in, see README.
package dev.lone.itemsadder.api.FontImages;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** ItemsAdder's font images: ":name:" tags in text stand for the image's text once its data is loaded. */
public class FontImageWrapper {
    private static final Map<String, String> IMAGES = new ConcurrentHashMap<>();

    /** Stand-in only: a font image in ItemsAdder's loaded data (the start's "fontimage" line). */
    public static void register(String name, String text) {
        IMAGES.put(name, text);
    }

    /** Replaces each ":name:" tag of a known font image with its text. */
    public static String replaceFontImages(String text) {
        for (Map.Entry<String, String> image : IMAGES.entrySet()) {
            text = text.replace(":" + image.getKey() + ":", image.getValue());
        }
        return text;
    }
}
