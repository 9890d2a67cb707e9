/*
 * Installs the plugin's default language, config, book and example category files into the data
 * folder, picking bundled templates by locale. A locale starting with "pt" maps to pt_BR, and
 * anything else, null included, maps to en_US. en_US templates sit at the resource root and pt_BR
 * ones under templates/pt_BR/. installInitial only writes files that are absent, while
 * applyLanguageTemplates overwrites config.yml, book.yml and the example categories. Missing
 * resources and write errors are logged as warnings rather than thrown.
 */
package com.velleFen.vbestiary.lang;

import com.velleFen.vbestiary.VBestiaryPlugin;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.Locale;

public final class LocalizedDefaultsManager {
    /**
     * Example category files copied into categories/; each name is also its template path under
     * categories/ in the bundled resources.
     */
    private static final List<String> EXAMPLE_CATEGORIES = List.of(
            "exemple_image.yml",
            "exemple_image_nexo.yml",
            "exemple_no_image.yml"
    );

    private LocalizedDefaultsManager() {
    }

    /**
     * Case-insensitive prefix test: "PT-pt", "pt_BR" and "portuguese" all give pt_BR, while
     * "es_ES" or null give en_US.
     */
    public static String normalizeLocale(String locale) {
        if (locale != null && locale.toLowerCase(Locale.ROOT).startsWith("pt")) {
            return "pt_BR";
        }
        return "en_US";
    }

    /**
     * Both bundled language files are saved only when absent, so files a server owner edited
     * survive restarts.
     */
    public static void ensureLanguageFiles(VBestiaryPlugin plugin) {
        saveResourceIfMissing(plugin, "lang/en_US.yml");
        saveResourceIfMissing(plugin, "lang/pt_BR.yml");
    }

    /**
     * First-setup path: book.yml is written only if absent, and the examples only when categories/
     * does not exist yet, so a deleted example file is not brought back while the folder remains.
     */
    public static void installInitial(VBestiaryPlugin plugin, String locale) {
        String normalized = normalizeLocale(locale);
        installBook(plugin, normalized, false);
        installExampleCategoriesIfFolderMissing(plugin, normalized);
    }

    /**
     * Switches language by replacing config.yml, book.yml and each example category with the
     * locale's templates, so edits to those files are lost; other files in categories/ are
     * untouched.
     */
    public static void applyLanguageTemplates(VBestiaryPlugin plugin, String locale) {
        String normalized = normalizeLocale(locale);
        copyTemplate(plugin, normalized, "config.yml", new File(plugin.getDataFolder(), "config.yml"), true);
        installBook(plugin, normalized, true);
        installExampleCategories(plugin, normalized, true);
    }

    public static void installBook(VBestiaryPlugin plugin, String locale, boolean overwrite) {
        copyTemplate(plugin, normalizeLocale(locale), "book.yml", new File(plugin.getDataFolder(), "book.yml"), overwrite);
    }

    private static void installExampleCategoriesIfFolderMissing(VBestiaryPlugin plugin, String locale) {
        File categoriesDir = new File(plugin.getDataFolder(), "categories");
        if (categoriesDir.exists()) {
            return;
        }
        // mkdirs can return false when the folder appeared in the meantime; the second exists
        // check treats that as success.
        if (!categoriesDir.mkdirs() && !categoriesDir.exists()) {
            plugin.getLogger().warning("Could not create categories folder.");
            return;
        }
        installExampleCategories(plugin, locale, false);
    }

    private static void installExampleCategories(VBestiaryPlugin plugin, String locale, boolean overwrite) {
        File categoriesDir = new File(plugin.getDataFolder(), "categories");
        if (!categoriesDir.exists() && !categoriesDir.mkdirs()) {
            plugin.getLogger().warning("Could not create categories folder.");
            return;
        }
        for (String fileName : EXAMPLE_CATEGORIES) {
            File target = new File(categoriesDir, fileName);
            copyTemplate(plugin, normalizeLocale(locale), "categories/" + fileName, target, overwrite);
        }
    }

    private static void saveResourceIfMissing(VBestiaryPlugin plugin, String resourcePath) {
        File target = new File(plugin.getDataFolder(), resourcePath);
        if (target.exists()) {
            return;
        }
        try {
            plugin.saveResource(resourcePath, false);
        } catch (IllegalArgumentException e) {
            plugin.getLogger().warning("Missing bundled resource: " + resourcePath);
        }
    }

    private static void copyTemplate(VBestiaryPlugin plugin, String locale, String relativePath, File target, boolean overwrite) {
        // Checked before opening the resource, so an existing file is kept without reading the
        // jar; without overwrite, Files.copy would also throw FileAlreadyExistsException for an
        // existing target, which the IOException handler logs.
        if (!overwrite && target.exists()) {
            return;
        }
        String normalized = normalizeLocale(locale);
        // Example: locale "pt" with "categories/exemple_image.yml" reads
        // templates/pt_BR/categories/exemple_image.yml, while en_US reads
        // categories/exemple_image.yml.
        String templatePath = normalized.equals("en_US")
                ? relativePath
                : "templates/" + normalized + "/" + relativePath;
        try (InputStream in = plugin.getResource(templatePath)) {
            if (in == null) {
                plugin.getLogger().warning("Missing language template: " + templatePath);
                return;
            }
            // Creates missing parent folders such as categories/ so the copy does not fail when
            // the folder was removed.
            File parent = target.getParentFile();
            if (parent != null) {
                Files.createDirectories(parent.toPath());
            }
            if (overwrite) {
                Files.copy(in, target.toPath(), StandardCopyOption.REPLACE_EXISTING);
            } else {
                Files.copy(in, target.toPath());
            }
        } catch (IOException e) {
            plugin.getLogger().warning("Could not write template " + templatePath + ": " + e.getMessage());
        }
    }
}
