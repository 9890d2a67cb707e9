/*
 * Turns drop lines of the form "id amount chance" into loot entries with an empty image. Null or
 * blank lines are skipped silently. Lines it cannot handle are skipped with a warning through the
 * given logger. A null list yields an empty list rather than null.
 */
package com.velleFen.vbestiary.importer;

import com.velleFen.vbestiary.category.LootEntry;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

public final class DropParser {

    private DropParser() {
    }

    public static List<LootEntry> parse(List<String> dropLines, Logger logger) {
        List<LootEntry> entries = new ArrayList<>();
        if (dropLines == null) return entries;

        for (String line : dropLines) {
            if (line == null || line.isBlank()) continue;
            String trimmed = line.trim();

            // Lines with braces or a leading dash are treated as complex drop syntax and are
            // rejected before any splitting.
            if (trimmed.contains("{") || trimmed.contains("}") || trimmed.startsWith("-")) {
                logger.warning("Drop complexo ignorado: '" + trimmed + "'. Configure manualmente.");
                continue;
            }

            // Tokens after the third are ignored, so "stone 2 0.1 extra" still gives id stone,
            // amount 2 and chance 10%.
            String[] parts = trimmed.split("\\s+");
            if (parts.length < 3) {
                logger.warning("Drop with insufficient parts ignored: '" + trimmed + "'");
                continue;
            }

            String id = parts[0];
            String amount = parts[1];
            String chance = parts[2];

            // A fraction is turned into a percent, so "0.5" becomes "50%". Other text gets a "%".
            if (!chance.endsWith("%")) {
                try {
                    // The conversion is exact decimal, not floating point. "0.25" becomes "25%".
                    // "1" moves to 100, strips to 1E+2 and prints plainly as "100%".
                    chance = new BigDecimal(chance).movePointRight(2).stripTrailingZeros().toPlainString() + "%";
                } catch (NumberFormatException e) {
                    // Non-numeric text such as "abc" is kept and only suffixed, giving "abc%".
                    chance = chance + "%";
                }
            }

            // The amount is kept as raw text, so ranges like "1-3" pass through unchanged.
            entries.add(new LootEntry(id, "", amount, chance));
        }
        return entries;
    }
}
