// Stand-in for ItemsAdder: font images, "<id>: <character>" in plugins/ItemsAdder/contents/<namespace>/font_images.yml.
package dev.lone.itemsadder.api.FontImages;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import standin.PluginFiles;

public class FontImageWrapper {
    private static final Pattern TAG = Pattern.compile(":([a-zA-Z0-9_\\-]+:[a-zA-Z0-9_\\-]+):");
    private final String character;

    /** namespacedId is "<namespace>:<id>". */
    public FontImageWrapper(String namespacedId) {
        int colon = namespacedId.indexOf(':');
        // Reads the file on disk at each construction, where ItemsAdder looks the image up in the
        // registry it has already loaded.
        this.character = colon < 0 ? null : PluginFiles.read("ItemsAdder",
                "contents/" + namespacedId.substring(0, colon) + "/font_images.yml").getString(namespacedId.substring(colon + 1));
    }

    public boolean exists() {
        return character != null;
    }

    public String getString() {
        return character == null ? "" : character;
    }

    /** Replaces each ":<namespace>:<id>:" of a known image by its character. */
    public static String replaceFontImages(String text) {
        Matcher matcher = TAG.matcher(text);
        StringBuilder result = new StringBuilder();
        while (matcher.find()) {
            FontImageWrapper image = new FontImageWrapper(matcher.group(1));
            matcher.appendReplacement(result, Matcher.quoteReplacement(image.exists() ? image.getString() : matcher.group()));
        }
        matcher.appendTail(result);
        return result.toString();
    }

    /**
     * Scans the contents folders on disk at each call rather than reading ItemsAdder's loaded
     * registry.
     */
    public static List<String> getNamespacedIdsInRegistry() {
        List<String> ids = new ArrayList<>();
        File contents = PluginFiles.file("ItemsAdder", "contents");
        File[] namespaces = contents == null ? null : contents.listFiles(File::isDirectory);
        if (namespaces == null) return ids;
        for (File namespace : namespaces) {
            for (String id : PluginFiles.read("ItemsAdder", "contents/" + namespace.getName() + "/font_images.yml").getKeys(false)) {
                ids.add(namespace.getName() + ":" + id);
            }
        }
        return ids;
    }
}
