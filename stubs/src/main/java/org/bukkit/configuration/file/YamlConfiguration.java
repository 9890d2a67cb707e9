// Stand-in for the Paper API: YAML files read and written with SnakeYAML.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;

import org.bukkit.Bukkit;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;

public class YamlConfiguration extends FileConfiguration {

    /** A missing file gives an empty configuration; an unreadable one is logged and gives an empty one. */
    public static YamlConfiguration loadConfiguration(File file) {
        YamlConfiguration config = new YamlConfiguration();
        if (!file.isFile()) return config;
        try (Reader reader = Files.newBufferedReader(file.toPath(), StandardCharsets.UTF_8)) {
            config.load(reader);
        } catch (IOException | RuntimeException e) {
            Bukkit.getLogger().severe("Cannot load " + file + ": " + e.getMessage());
        }
        return config;
    }

    public static YamlConfiguration loadConfiguration(Reader reader) {
        YamlConfiguration config = new YamlConfiguration();
        try {
            config.load(reader);
        } catch (RuntimeException e) {
            Bukkit.getLogger().severe("Cannot load configuration from stream: " + e.getMessage());
        }
        return config;
    }

    private void load(Reader reader) {
        if (new Yaml().load(reader) instanceof Map<?, ?> root) fill(this, root);
    }

    private static void fill(YamlConfiguration section, Map<?, ?> values) {
        for (Map.Entry<?, ?> entry : values.entrySet()) {
            String key = String.valueOf(entry.getKey());
            if (entry.getValue() instanceof Map<?, ?> child) {
                // Dots in a key would read as a path, so the child section is made under the key directly.
                YamlConfiguration childSection = new YamlConfiguration();
                fill(childSection, child);
                section.map.put(key, childSection);
            } else if (entry.getValue() != null) {
                // A dotted key is stored whole here, so get cannot reach it; Bukkit splits it into
                // nested sections.
                section.map.put(key, entry.getValue());
            }
        }
    }

    @Override
    protected YamlConfiguration createSection() {
        return new YamlConfiguration();
    }

    public String saveToString() {
        DumperOptions options = new DumperOptions();
        options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        options.setIndent(2);
        options.setAllowUnicode(true);
        options.setWidth(4096);
        options.setDereferenceAliases(true);
        // Comments from the loaded file are lost here; Bukkit keeps and writes them back.
        return new Yaml(options).dump(toMap(this));
    }

    @Override
    public void save(File file) throws IOException {
        File parent = file.getAbsoluteFile().getParentFile();
        if (parent != null) Files.createDirectories(parent.toPath());
        Files.writeString(file.toPath(), saveToString(), StandardCharsets.UTF_8);
    }

    private static Map<String, Object> toMap(YamlConfiguration section) {
        Map<String, Object> result = new LinkedHashMap<>();
        for (Map.Entry<String, Object> entry : section.map.entrySet()) {
            result.put(entry.getKey(), entry.getValue() instanceof YamlConfiguration child ? toMap(child) : entry.getValue());
        }
        return result;
    }
}
