package com.velleFen.vbestiary.lang;

import com.velleFen.vbestiary.VBestiaryPlugin;
import com.velleFen.vbestiary.color.TextParser;

import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

import net.kyori.adventure.text.Component;

import org.bukkit.configuration.file.YamlConfiguration;

/**
 * Messages of the active language, from plugins/vBestiary/lang/<language>.yml. A key missing there
 * is taken from the bundled file of that language, and a key missing from both shows as itself.
 */
public class LangManager {

    private final VBestiaryPlugin plugin;
    private YamlConfiguration messages = new YamlConfiguration();
    private YamlConfiguration bundled = new YamlConfiguration();

    public LangManager(VBestiaryPlugin plugin) {
        this.plugin = plugin;
    }

    public void load(String language) {
        String path = "lang/" + language + ".yml";
        messages = YamlConfiguration.loadConfiguration(new File(plugin.getDataFolder(), path));
        InputStream resource = plugin.getResource(path);
        bundled = resource == null ? new YamlConfiguration()
                : YamlConfiguration.loadConfiguration(new InputStreamReader(resource, StandardCharsets.UTF_8));
    }

    /**
     * Placeholders come in name/value pairs, each replacing "{name}" before the text is parsed.
     * Example: getComponent("cmd-open-success", "player", "Alex").
     */
    public Component getComponent(String key, String... placeholders) {
        String text = messages.getString(key, bundled.getString(key, key));
        for (int i = 0; i + 1 < placeholders.length; i += 2) {
            text = text.replace("{" + placeholders[i] + "}", placeholders[i + 1]);
        }
        return TextParser.parse(text);
    }
}
