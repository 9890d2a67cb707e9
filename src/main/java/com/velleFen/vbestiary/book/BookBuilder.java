/*
 * Builds the bestiary's written-book pages as Adventure components and opens them for players one
 * page at a time. The index page lists the categories a player may view, placed in fixed line
 * slots. Clicking a category leads either to a paged mob list or straight to the first visible
 * mob. Each mob page shows stats and loot tabs, or, with the details layout enabled, overview,
 * description, stats and loot tabs. Every button is a click callback that plays a configured sound
 * and reopens a freshly built page through BookOpener, so the page, tab and image index travel in
 * the callback's captured arguments. Text goes through the ItemsAdder, CraftEngine and Nexo
 * resolvers before TextParser, and the class also keeps per-player index caches and a set of sound
 * names already warned about.
 */
package com.velleFen.vbestiary.book;

import com.velleFen.vbestiary.VBestiaryPlugin;
import com.velleFen.vbestiary.category.Category;
import com.velleFen.vbestiary.category.LootEntry;
import com.velleFen.vbestiary.category.MobEntry;
import com.velleFen.vbestiary.category.MobImageEntry;
import com.velleFen.vbestiary.color.TextParser;
import com.velleFen.vbestiary.item.ItemResolver;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.TextComponent;
import net.kyori.adventure.text.event.ClickCallback;
import net.kyori.adventure.text.event.ClickEvent;
import net.kyori.adventure.text.event.HoverEvent;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.format.TextDecoration;

import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/**
 * Page-building and opening methods read the current book config, categories and progress each
 * time they run, so a page opened by a click reflects state at click time rather than at render
 * time.
 */
public class BookBuilder {
    private static final int INDEX_CATEGORY_LINES_PER_PAGE = 10;
    /**
     * Mob names per mob-list page. appendDetailsBackToMobList also uses it to find the list page
     * holding a mob; for example, mob index 17 is on list page 1.
     */
    private static final int MOB_LIST_LINES_PER_PAGE = 9;
    /**
     * Loot entries per classic loot page. They are laid out two per row, so a full page is two
     * rows.
     */
    private static final int LOOT_ENTRIES_PER_PAGE = 4;
    /**
     * Loot entries per details-layout loot page, one per line. Shorter pages are padded with blank
     * lines up to this count so the footer keeps its position.
     */
    private static final int DETAILS_LOOT_ENTRIES_PER_PAGE = 8;
    /**
     * Budget of estimated visual lines for one description page, measured with
     * estimateDescriptionVisualLines.
     */
    private static final int DESCRIPTION_VISUAL_LINES_PER_PAGE = 8;
    /**
     * Assumed characters per rendered book line when estimating how many lines a description
     * string wraps to.
     */
    private static final int DESCRIPTION_CHARACTERS_PER_LINE = 18;
    /**
     * Target line for the details back button. appendDetailsBackToMob pads with blank lines from
     * the caller's used-line count up to this line.
     */
    private static final int DETAILS_BACK_BUTTON_LINE = 12;

    private final VBestiaryPlugin plugin;
    private final ItemsAdderResolver itemsAdderResolver;
    private final NexoGlyphResolver nexoGlyphResolver;
    private final CraftEngineResolver craftEngineResolver;
    /**
     * Per-player list holding index page 0, filled lazily by getMasterBook and removed by the
     * invalidate methods.
     */
    private final Map<UUID, List<Component>> masterBookCache = new ConcurrentHashMap<>();
    /**
     * Per-player map from category id to starting book page, read by getCategoryMobListStartPage.
     * When a player has no map there, that method computes the page instead.
     */
    private final Map<UUID, Map<String, Integer>> categoryStartPageCache = new ConcurrentHashMap<>();
    /**
     * Names of sounds whose playback already threw. Each failing sound is logged once instead of
     * on every click.
     */
    private final Set<String> soundWarnings = ConcurrentHashMap.newKeySet();

    /**
     * Each resolver is created once per builder, so its cache lives as long as this builder and is
     * emptied through clearItemsAdderCache.
     */
    public BookBuilder(VBestiaryPlugin plugin) {
        this.plugin = plugin;
        this.itemsAdderResolver = new ItemsAdderResolver(plugin);
        this.nexoGlyphResolver = new NexoGlyphResolver(plugin);
        this.craftEngineResolver = new CraftEngineResolver(plugin);
    }

    /**
     * Builds index page 0 once per player UUID and reuses it until invalidatePlayerCache or
     * invalidateAllCaches runs. The page reflects the player's permissions and progress at the
     * first call, so later changes appear only after an invalidation.
     */
    public List<Component> getMasterBook(Player player) {
        return masterBookCache.computeIfAbsent(player.getUniqueId(),
                ignored -> List.of(buildIndexPage(player, 0)));
    }

    /**
     * Drops both cached entries for one player, so the next getMasterBook call rebuilds from
     * current permissions and progress.
     */
    public void invalidatePlayerCache(UUID uuid) {
        masterBookCache.remove(uuid);
        categoryStartPageCache.remove(uuid);
    }

    /**
     * Clears every player's cached data and the three resolver caches, so the next build resolves
     * placeholders and glyphs again.
     */
    public void invalidateAllCaches() {
        masterBookCache.clear();
        categoryStartPageCache.clear();
        clearItemsAdderCache();
    }

    /**
     * Uncached counterpart of getMasterBook that builds index page 0 fresh on each call.
     */
    public List<Component> buildMasterIndexBook(Player player) {
        return List.of(buildIndexPage(player, 0));
    }

    /**
     * Renders one index page: the title, a blank line, then exactly INDEX_CATEGORY_LINES_PER_PAGE
     * lines filled from the slot list, then the previous/next footer. A requested page out of
     * range is clamped, so asking for page 7 of a 3-page index renders page 2.
     */
    private Component buildIndexPage(Player player, int requestedPage) {
        BookConfig cfg = plugin.getBookConfig();
        List<Category> categorySlots = buildCategoryLineSlots(getVisibleCategories(player));
        int totalPages = Math.max(1, getIndexPagesCount(categorySlots));
        int pageIndex = clampPageIndex(requestedPage, totalPages);

        TextComponent.Builder page = Component.text();
        page.append(deserializeText(cfg.getTitle()));
        page.append(Component.newline())
                .append(Component.newline());

        // With no visible categories, the page shows only the configured empty message and no
        // navigation footer.
        if (categorySlots.isEmpty()) {
            page.append(deserializeText(cfg.getIndexNoCategories()));
        } else {
            int baseSlot = pageIndex * INDEX_CATEGORY_LINES_PER_PAGE;
            for (int line = 0; line < INDEX_CATEGORY_LINES_PER_PAGE; line++) {
                int slotIndex = baseSlot + line;
                Category cat = slotIndex < categorySlots.size() ? categorySlots.get(slotIndex) : null;
                if (cat != null) {
                    page.append(buildCategoryIndexLine(cat));
                }
                page.append(Component.newline());
            }
            // Both callbacks are built even at the edges; on page 0 the previous event targets -1,
            // but appendListNavigationFooter appends only the buttons whose target page exists.
            appendListNavigationFooter(page, pageIndex, totalPages,
                    openIndexPageClickEvent(pageIndex - 1, cfg.getNavigationPreviousSound()),
                    openIndexPageClickEvent(pageIndex + 1, cfg.getNavigationNextSound()));
        }

        return page.build();
    }

    /**
     * Keeps categories that pass both the permission check and the progression unlock, in the
     * iteration order of the category manager's map.
     */
    private List<Category> getVisibleCategories(Player player) {
        List<Category> visibleCategories = new ArrayList<>();

        for (Category cat : plugin.getCategoryManager().getAll().values()) {
            if (canViewCategory(player, cat)) {
                visibleCategories.add(cat);
            }
        }

        return visibleCategories;
    }

    private List<Category> buildCategoryLineSlots(List<Category> categories) {
        List<Category> slots = new ArrayList<>();
        List<Category> automatic = new ArrayList<>();

        for (Category cat : categories) {
            if (cat.getLine() > 0) {
                placeCategoryInSlot(slots, cat, cat.getLine() - 1);
            } else {
                automatic.add(cat);
            }
        }

        for (Category cat : automatic) {
            placeCategoryInSlot(slots, cat, 0);
        }

        // Strips any trailing empty slots, so the page count depends on the last occupied slot
        // only.
        for (int i = slots.size() - 1; i >= 0 && slots.get(i) == null; i--) {
            slots.remove(i);
        }

        return slots;
    }

    /**
     * Pads the list with nulls up to the preferred slot, then walks downward past occupied slots,
     * growing the list as needed, and stores the category in the first empty slot. A negative
     * preference is treated as slot 0.
     */
    private void placeCategoryInSlot(List<Category> slots, Category cat, int preferredSlot) {
        int slot = Math.max(0, preferredSlot);
        while (slots.size() <= slot) {
            slots.add(null);
        }
        while (slot < slots.size() && slots.get(slot) != null) {
            slot++;
            if (slots.size() <= slot) {
                slots.add(null);
            }
        }

        slots.set(slot, cat);
    }

    /**
     * Collapses the slot list into display order with gaps removed; page counting walks categories
     * in this order.
     */
    private List<Category> getOrderedCategoriesFromSlots(List<Category> slots) {
        List<Category> ordered = new ArrayList<>();
        for (Category cat : slots) {
            if (cat != null) {
                ordered.add(cat);
            }
        }
        return ordered;
    }

    /**
     * Ceiling division of the slot count, gaps included: 21 slots gives (21 + 9) / 10 = 3 pages.
     * An empty list still counts as one page.
     */
    private int getIndexPagesCount(List<Category> categorySlots) {
        if (categorySlots.isEmpty()) {
            return 1;
        }

        return (categorySlots.size() + INDEX_CATEGORY_LINES_PER_PAGE - 1) / INDEX_CATEGORY_LINES_PER_PAGE;
    }

    /**
     * Counts pages over the player's visible mobs only, so undiscovered mobs in progression
     * categories take no list space.
     */
    private int getMobListPageCount(Player player, Category cat) {
        return getMobListPageCount(getVisibleMobs(player, cat).size());
    }

    /**
     * Ceiling division: 19 mobs gives (19 + 8) / 9 = 3 pages. Zero mobs still needs one page to
     * show the empty message.
     */
    private int getMobListPageCount(int count) {
        if (count == 0) {
            return 1;
        }

        return (count + MOB_LIST_LINES_PER_PAGE - 1) / MOB_LIST_LINES_PER_PAGE;
    }

    /**
     * Clamps a requested page into [0, totalPages - 1], treating a total below 1 as 1. With 3
     * pages, a request for 5 becomes 2 and a request for -1 becomes 0.
     */
    private int clampPageIndex(int requestedPage, int totalPages) {
        return Math.max(0, Math.min(requestedPage, Math.max(1, totalPages) - 1));
    }

    /**
     * Returns the 1-based book page where a category's mob list would begin. It assumes a layout
     * of all index pages followed by each visible category's mob-list pages in slot order.
     * Example: with 2 index pages and category A (19 mobs, 3 pages) before B, A starts at page 3
     * and B at page 6. The result is 1 when mob lists are disabled or the category is not visible.
     */
    public int getCategoryMobListStartPage(Player player, String categoryId) {
        if (!plugin.getBookConfig().isCategoryMobListEnabled()) {
            return 1;
        }

        // A per-player precomputed map takes precedence, and an id missing from it yields 1
        // without falling back to computation.
        Map<String, Integer> cached = categoryStartPageCache.get(player.getUniqueId());
        if (cached != null) {
            return cached.getOrDefault(categoryId, 1);
        }

        List<Category> categorySlots = buildCategoryLineSlots(getVisibleCategories(player));
        int nextPage = getIndexPagesCount(categorySlots) + 1;
        for (Category cat : getOrderedCategoriesFromSlots(categorySlots)) {
            if (cat.getId().equals(categoryId)) {
                return nextPage;
            }

            nextPage += getMobListPageCount(player, cat);
        }

        return 1;
    }

    /**
     * The category name opens the category when clicked. A hover with the name and lore is added
     * only when the category has its tooltip enabled.
     */
    private Component buildCategoryIndexLine(Category cat) {
        String catDisplay = cat.getDisplayName();
        Component lineComp = deserializeText(catDisplay)
                .clickEvent(openCategoryClickEvent(cat.getId(), plugin.getBookConfig().getCategorySound()));
        if (cat.isTooltip()) {
            lineComp = lineComp.hoverEvent(HoverEvent.showText(buildCategoryTooltip(cat, catDisplay)));
        }
        return lineComp;
    }

    /**
     * Returns the single-page master index.
     */
    @Deprecated
    public List<Component> buildIndexPages(Player player) {
        return buildMasterIndexBook(player);
    }

    /**
     * Returns the single-page master index whatever category, mob or tab is passed.
     */
    @Deprecated
    public List<Component> buildFullCategoryBook(Player player, Category cat, String activeMobId, String activeTab) {
        return buildMasterIndexBook(player);
    }

    @Deprecated
    public List<Component> buildMobPage(Player player, Category category, MobEntry mob, String tab) {
        return Collections.emptyList();
    }

    /**
     * For progression categories, keeps only mobs whose internal id is in the player's discovered
     * set, using a case-sensitive match. Other categories keep every mob in map order. Navigation
     * indexes elsewhere always refer to positions in this filtered list.
     */
    public List<MobEntry> getVisibleMobs(Player player, Category cat) {
        Set<String> discovered = cat.isProgression()
                ? plugin.getProgressManager().getProgress(player.getUniqueId(), cat.getId())
                : null;

        List<MobEntry> mobs = new ArrayList<>();
        for (MobEntry mob : cat.getMobs().values()) {
            if (discovered != null && !discovered.contains(mob.getInternalId())) {
                continue;
            }
            mobs.add(mob);
        }
        return mobs;
    }

    /**
     * One stats page per visible mob, each showing the first image; a category with no visible
     * mobs gives an empty list.
     */
    public List<Component> buildCategoryStatsBook(Player player, Category cat) {
        List<MobEntry> mobs = getVisibleMobs(player, cat);
        List<Component> pages = new ArrayList<>();
        for (int i = 0; i < mobs.size(); i++) {
            pages.add(buildMobStatsPage(cat, mobs, i, 0));
        }
        return pages;
    }

    /**
     * One loot page per visible mob, each on loot page 0 with the first image.
     */
    public List<Component> buildCategoryLootBook(Player player, Category cat) {
        List<MobEntry> mobs = getVisibleMobs(player, cat);
        List<Component> pages = new ArrayList<>();
        for (int i = 0; i < mobs.size(); i++) {
            pages.add(buildMobLootPage(cat, mobs, i, 0, 0));
        }
        return pages;
    }

    /**
     * Classic stats page: header with image and tab bar, one line per configured stat, then the
     * mob footer with no spacer lines.
     */
    private Component buildMobStatsPage(Category cat, List<MobEntry> mobs, int mobIndex, int imageIndex) {
        BookConfig cfg = plugin.getBookConfig();
        MobEntry mob = mobs.get(mobIndex);
        TextComponent.Builder page = Component.text();

        appendHeader(page, cat, mob, "stats", imageIndex, 0);
        appendConfiguredStats(page, cfg, mob);
        appendMobNavigationFooter(page, cat, mobs, mobIndex, 0);
        return page.build();
    }

    /**
     * Classic loot tab: entries shown two per row, LOOT_ENTRIES_PER_PAGE per page, with a blank
     * line between rows. A null or empty loot list counts as one page and shows the configured
     * no-loot text followed by the mob footer.
     */
    private Component buildMobLootPage(Category cat, List<MobEntry> mobs, int mobIndex, int requestedLootPage, int imageIndex) {
        BookConfig cfg = plugin.getBookConfig();
        MobEntry mob = mobs.get(mobIndex);
        TextComponent.Builder page = Component.text();
        List<LootEntry> lootEntries = mob.getLoot();
        int totalLootPages = lootEntries == null || lootEntries.isEmpty() ? 1 : getLootPageCount(lootEntries.size());
        int lootPageIndex = clampPageIndex(requestedLootPage, totalLootPages);

        appendHeader(page, cat, mob, "loot", imageIndex, lootPageIndex);

        page.append(Component.newline());
        if (lootEntries == null || lootEntries.isEmpty()) {
            page.append(deserializeText(cfg.getLootNoLoot()));
            page.append(Component.newline());
            appendMobNavigationFooter(page, cat, mobs, mobIndex, 2);
        } else {
            // Example: 10 entries on loot page 2 gives start 8 and end 10, so one row with cells
            // numbered 9 and 10; cell numbers are 1-based.
            int start = lootPageIndex * LOOT_ENTRIES_PER_PAGE;
            int end = Math.min(start + LOOT_ENTRIES_PER_PAGE, lootEntries.size());
            int displayedEntries = end - start;

            // The row loop steps by two. The second cell is added only if it exists, and a blank
            // separator line follows only when another row comes after.
            for (int i = start; i < end; i += 2) {
                page.append(buildLootCell(i + 1, lootEntries.get(i)));

                if (i + 1 < end) {
                    page.append(Component.text("       "));
                    page.append(buildLootCell(i + 2, lootEntries.get(i + 1)));
                }

                page.append(Component.newline());

                if (i + 2 < end) {
                    page.append(Component.newline());
                }
            }

            // Row count is the ceiling of displayed / 2. A single-row page gets two spacer lines
            // so its footer lands where a two-row page's footer would.
            int lootRows = (displayedEntries + 1) / 2;
            // With several loot pages, the footer pages through this mob's loot, and the
            // previous/next-mob buttons are not shown on this page.
            if (totalLootPages > 1) {
                appendLootNavigationFooter(page, cat, mob, lootPageIndex, totalLootPages, imageIndex, lootRows >= 2 ? 0 : 2);
            } else {
                appendMobNavigationFooter(page, cat, mobs, mobIndex, lootRows >= 2 ? 0 : 2);
            }
        }

        return page.build();
    }

    /**
     * Details overview: the mob name, then the image without tooltip or name fallback, five spacer
     * lines, the three-tab bar, and a button back to the mob-list page.
     */
    private Component buildMobDetailsOverviewPage(Category cat, List<MobEntry> mobs, int mobIndex, int imageIndex) {
        BookConfig cfg = plugin.getBookConfig();
        MobEntry mob = mobs.get(mobIndex);
        TextComponent.Builder page = Component.text();

        appendDetailsMobName(page, cfg, mob);
        appendImageOrName(page, cfg, cat, mob, "overview", imageIndex, 0, false, false);
        appendBlankLines(page, 5);
        appendDetailsTabBar(page, cat, mob, "overview", imageIndex);
        appendDetailsBackToMobList(page, cat, mobIndex);
        return page.build();
    }

    /**
     * Details stats page. The section header counts as 4 lines and each shown stat as 1; the total
     * lets the back button land on DETAILS_BACK_BUTTON_LINE. For example, 5 stats gives 9 used
     * lines and 3 padding lines.
     */
    private Component buildMobDetailsStatsPage(Category cat, List<MobEntry> mobs, int mobIndex, int imageIndex) {
        BookConfig cfg = plugin.getBookConfig();
        MobEntry mob = mobs.get(mobIndex);
        TextComponent.Builder page = Component.text();

        int displayedStats = appendDetailsSectionHeader(page, cfg, mob, cfg.getTabStatsSelected());
        displayedStats += appendConfiguredStats(page, cfg, mob);
        appendDetailsBackToMob(page, cat, mob, imageIndex, displayedStats);
        return page.build();
    }

    /**
     * Details description page. The requested page arrives through openMobBook's lootPage
     * argument, and the lore is split by buildDescriptionPages.
     */
    private Component buildMobDetailsDescriptionPage(Category cat, List<MobEntry> mobs, int mobIndex, int requestedDescriptionPage, int imageIndex) {
        BookConfig cfg = plugin.getBookConfig();
        MobEntry mob = mobs.get(mobIndex);
        TextComponent.Builder page = Component.text();

        // Null lore becomes an empty list, which yields a single empty page and the configured
        // no-description text.
        List<String> lore = mob.getLore() == null ? List.of() : mob.getLore();
        List<List<String>> descriptionPages = buildDescriptionPages(lore);
        int totalPages = descriptionPages.size();
        int descriptionPageIndex = clampPageIndex(requestedDescriptionPage, totalPages);
        List<String> displayedLore = descriptionPages.get(descriptionPageIndex);

        int usedLines = appendDetailsSectionHeader(page, cfg, mob, cfg.getTabDescriptionSelected());
        int descriptionLines = 0;
        if (lore.isEmpty()) {
            page.append(deserializeText(cfg.getDescriptionNoDescription()))
                    .append(Component.newline());
            descriptionLines = 1;
        } else {
            for (String line : displayedLore) {
                page.append(deserializeText(line))
                        .append(Component.newline());
                // Counts estimated wrapped lines rather than strings, so the padding below matches
                // the rendered height.
                descriptionLines += estimateDescriptionVisualLines(line);
            }
        }
        usedLines += descriptionLines;

        if (totalPages > 1) {
            appendBlankLines(page, Math.max(0, DESCRIPTION_VISUAL_LINES_PER_PAGE - descriptionLines));
            appendDetailsDescriptionNavigation(page, cat, mob, descriptionPageIndex, totalPages, imageIndex);
            page.append(Component.newline());
            usedLines = DETAILS_BACK_BUTTON_LINE + 1;
        }
        appendDetailsBackToMob(page, cat, mob, imageIndex, usedLines);
        return page.build();
    }

    /**
     * Packs lines greedily: a new page starts when the next line would push the total past 8
     * estimated visual lines. A line larger than the budget still goes onto a page of its own and
     * is never split. Sizes 3, 3, 3 give pages [3, 3] and [3].
     */
    private List<List<String>> buildDescriptionPages(List<String> lore) {
        if (lore == null || lore.isEmpty()) {
            // Empty or null lore yields one empty page, so callers can always index page 0.
            return List.of(List.of());
        }

        List<List<String>> pages = new ArrayList<>();
        List<String> currentPage = new ArrayList<>();
        int usedLines = 0;
        for (String line : lore) {
            int lineSize = estimateDescriptionVisualLines(line);
            if (!currentPage.isEmpty() && usedLines + lineSize > DESCRIPTION_VISUAL_LINES_PER_PAGE) {
                pages.add(List.copyOf(currentPage));
                currentPage.clear();
                usedLines = 0;
            }
            currentPage.add(line);
            usedLines += lineSize;
        }
        if (!currentPage.isEmpty()) {
            pages.add(List.copyOf(currentPage));
        }
        return pages;
    }

    /**
     * Null or blank lines count as one line. Otherwise the method strips ampersand hex colour
     * codes, single-character ampersand codes and anything in angle brackets, trims, and takes
     * ceil(length / 18). "&aA fearsome beast of the deep" leaves 28 characters, so (28 + 17) / 18
     * = 2. A string that is empty after stripping still counts as 1.
     */
    private int estimateDescriptionVisualLines(String line) {
        if (line == null || line.isBlank()) {
            return 1;
        }

        String plain = line
                .replaceAll("(?i)&#[0-9a-f]{6}", "")
                .replaceAll("(?i)&[0-9a-fk-or]", "")
                .replaceAll("<[^>]+>", "")
                .trim();
        return Math.max(1, (plain.length() + DESCRIPTION_CHARACTERS_PER_LINE - 1) / DESCRIPTION_CHARACTERS_PER_LINE);
    }

    /**
     * Details loot page: one entry per line, 8 per page. Both the empty and the filled branch take
     * exactly 8 lines, so usedLines is 4 + 8, plus 1 when the navigation row is present.
     */
    private Component buildMobDetailsLootPage(Category cat, List<MobEntry> mobs, int mobIndex, int requestedLootPage, int imageIndex) {
        BookConfig cfg = plugin.getBookConfig();
        MobEntry mob = mobs.get(mobIndex);
        TextComponent.Builder page = Component.text();
        List<LootEntry> lootEntries = mob.getLoot() == null ? List.of() : mob.getLoot();
        int totalPages = Math.max(1, getDetailsLootPageCount(lootEntries.size()));
        int lootPageIndex = clampPageIndex(requestedLootPage, totalPages);

        int usedLines = appendDetailsSectionHeader(page, cfg, mob, cfg.getTabLootSelected());
        if (lootEntries.isEmpty()) {
            page.append(deserializeText(cfg.getLootNoLoot()))
                    .append(Component.newline());
            // The no-loot message uses one of the 8 entry lines, so 7 blank lines complete the
            // block.
            appendBlankLines(page, DETAILS_LOOT_ENTRIES_PER_PAGE - 1);
        } else {
            // Example: 19 entries on page 2 gives start 16 and end 19, so entries 17 to 19
            // followed by 5 blank lines.
            int start = lootPageIndex * DETAILS_LOOT_ENTRIES_PER_PAGE;
            int end = Math.min(start + DETAILS_LOOT_ENTRIES_PER_PAGE, lootEntries.size());
            for (int i = start; i < end; i++) {
                page.append(buildLootCell(i + 1, lootEntries.get(i)))
                        .append(Component.newline());
            }
            appendBlankLines(page, DETAILS_LOOT_ENTRIES_PER_PAGE - (end - start));
        }

        if (totalPages > 1) {
            appendDetailsLootNavigation(page, cat, mob, lootPageIndex, totalPages, imageIndex);
            page.append(Component.newline());
        }
        usedLines += DETAILS_LOOT_ENTRIES_PER_PAGE + (totalPages > 1 ? 1 : 0);
        appendDetailsBackToMob(page, cat, mob, imageIndex, usedLines);
        return page.build();
    }

    /**
     * Ceiling division by 4: 9 entries gives (9 + 3) / 4 = 3 pages, and 0 entries gives 1.
     */
    private int getLootPageCount(int count) {
        if (count == 0) {
            return 1;
        }

        return (count + LOOT_ENTRIES_PER_PAGE - 1) / LOOT_ENTRIES_PER_PAGE;
    }

    /**
     * Ceiling division by 8: 17 entries gives (17 + 7) / 8 = 3 pages, and 0 entries gives 1.
     */
    private int getDetailsLootPageCount(int count) {
        if (count == 0) {
            return 1;
        }

        return (count + DETAILS_LOOT_ENTRIES_PER_PAGE - 1) / DETAILS_LOOT_ENTRIES_PER_PAGE;
    }

    /**
     * Variant of appendHeader fixed to the first image and the first loot page.
     */
    private void appendHeaderInline(TextComponent.Builder page, Category cat, MobEntry mob, String activeTab, int backToPage) {
        BookConfig cfg = plugin.getBookConfig();
        page.append(Component.newline());
        appendImageOrName(page, cfg, cat, mob, activeTab, 0, 0);
        page.append(deserializeText(cfg.getSeparator()));
        page.append(Component.newline());
        appendTabBar(page, cat, mob, activeTab, 0);
    }

    /**
     * Classic header: a leading newline, the image or name, the configured separator, then the
     * stats/loot tab bar. lootPage is passed on so that cycling the image keeps the current loot
     * page.
     */
    private void appendHeader(TextComponent.Builder page, Category cat, MobEntry mob, String activeTab, int imageIndex, int lootPage) {
        BookConfig cfg = plugin.getBookConfig();

        page.append(Component.newline());
        appendImageOrName(page, cfg, cat, mob, activeTab, imageIndex, lootPage);
        page.append(deserializeText(cfg.getSeparator()));
        page.append(Component.newline());
        appendTabBar(page, cat, mob, activeTab, imageIndex);
    }

    /**
     * Classic layout defaults: hover tooltip on and the name shown when there is no image.
     */
    private void appendImageOrName(TextComponent.Builder page, BookConfig cfg, Category cat, MobEntry mob, String activeTab, int imageIndex, int lootPage) {
        appendImageOrName(page, cfg, cat, mob, activeTab, imageIndex, lootPage, true, true);
    }

    /**
     * Picks the current image entry, with imageIndex clamped to the image list. When the list is
     * empty it uses the mob's single image instead. ItemsAdder placeholders are resolved and the
     * glyph is rendered white. Clicking the glyph opens the next image, wrapping from last to
     * first: index 2 of 3 goes to 0. The branch without a name fallback emits four blank lines,
     * the same height as the name branch.
     */
    private void appendImageOrName(TextComponent.Builder page, BookConfig cfg, Category cat, MobEntry mob, String activeTab,
                                   int imageIndex, int lootPage, boolean showTooltip, boolean showNameFallback) {
        List<MobImageEntry> images = mob.getImages();
        // Math.max keeps the clamp valid for an empty image list, where the index becomes 0.
        int currentImageIndex = clampPageIndex(imageIndex, Math.max(1, images.size()));
        MobImageEntry imageEntry = images.isEmpty() ? null : images.get(currentImageIndex);
        String image = imageEntry != null ? imageEntry.getImage() : mob.getImage();
        String resolvedImage = parseItemsAdderPlaceholders(image);
        boolean hasImage = resolvedImage != null && !resolvedImage.isBlank();
        if (hasImage) {
            Component glyphLine = applyDefaultVisualColor(deserializeVisual(resolvedImage));
            if (showTooltip) {
                glyphLine = glyphLine.hoverEvent(HoverEvent.showText(buildMobTooltip(mob)));
            }
            // && binds tighter than ||, so the glyph is clickable when there are several images,
            // or when the current entry has a non-blank sound. The click plays that sound at
            // volume and pitch 1.
            if (imageEntry != null && (images.size() > 1
                    || imageEntry.getSound() != null && !imageEntry.getSound().isBlank())) {
                int nextImageIndex = images.isEmpty() ? 0 : (currentImageIndex + 1) % images.size();
                glyphLine = glyphLine.clickEvent(openMobImageClickEvent(cat.getId(), mob.getInternalId(), activeTab,
                        lootPage, nextImageIndex,
                        new BookConfig.ButtonSound(imageEntry.getSound(), 1.0F, 1.0F)));
            }
            page.append(Component.newline());
            page.append(glyphLine)
                    .append(Component.newline());
            for (int i = 0; i < 3; i++) {
                page.append(Component.newline());
            }
        } else if (showNameFallback) {
            // The configured format's {name} token is replaced with the mob's display name before
            // parsing.
            String nameText = cfg.getStatsMobNameFormat().replace("{name}", mob.getDisplayName());
            Component nameComp = deserializeText(nameText);
            nameComp = nameComp.hoverEvent(HoverEvent.showText(buildMobTooltip(mob)));
            page.append(nameComp)
                    .append(Component.newline());
            for (int i = 0; i < 3; i++) {
                page.append(Component.newline());
            }
        } else {
            appendBlankLines(page, 4);
        }
    }

    /**
     * Classic tab bar: stats, separator, loot. The active tab is shown with its selected label and
     * cannot be clicked.
     */
    private void appendTabBar(TextComponent.Builder page, Category cat, MobEntry mob, String activeTab, int imageIndex) {
        BookConfig cfg = plugin.getBookConfig();

        Component statsTab = buildTabComponent(cfg.getTabStatsSelected(), cfg.getTabStatsUnselected(),
                "stats", activeTab, cat, mob, imageIndex);
        Component lootTab = buildTabComponent(cfg.getTabLootSelected(), cfg.getTabLootUnselected(),
                "loot", activeTab, cat, mob, imageIndex);

        Component sep = deserializeText(cfg.getTabSeparator());

        page.append(statsTab)
                .append(sep)
                .append(lootTab);

        page.append(Component.newline());
    }

    /**
     * Details tab bar: the description tab on its own indented line, then stats, separator and
     * loot on the next. No trailing newline is added, because appendDetailsBackToMobList starts
     * with one.
     */
    private void appendDetailsTabBar(TextComponent.Builder page, Category cat, MobEntry mob, String activeTab, int imageIndex) {
        BookConfig cfg = plugin.getBookConfig();
        Component separator = deserializeText(cfg.getTabSeparator());
        page.append(Component.text("  "));
        page.append(buildDetailsTabComponent(cfg.getTabDescriptionSelected(), cfg.getTabDescriptionUnselected(),
                "description", activeTab, cat, mob, imageIndex));
        page.append(Component.newline());
        page.append(buildDetailsTabComponent(cfg.getTabStatsSelected(), cfg.getTabStatsUnselected(),
                "stats", activeTab, cat, mob, imageIndex));
        page.append(separator);
        page.append(buildDetailsTabComponent(cfg.getTabLootSelected(), cfg.getTabLootUnselected(),
                "loot", activeTab, cat, mob, imageIndex));
    }

    /**
     * Returns 1, the number of lines added, for the callers' line accounting.
     */
    private int appendDetailsMobName(TextComponent.Builder page, BookConfig cfg, MobEntry mob) {
        String nameText = cfg.getStatsMobNameFormat().replace("{name}", mob.getDisplayName());
        page.append(deserializeText(nameText))
                .append(Component.newline());
        return 1;
    }

    /**
     * Writes the name, a blank line, the label with a colon, and a blank line; the return value 4
     * is that line count.
     */
    private int appendDetailsSectionHeader(TextComponent.Builder page, BookConfig cfg, MobEntry mob, String sectionLabel) {
        appendDetailsMobName(page, cfg, mob);
        page.append(Component.newline());
        page.append(deserializeText(sectionLabel))
                .append(Component.text(":"))
                .append(Component.newline());
        page.append(Component.newline());
        return 4;
    }

    private void appendDetailsBackToMob(TextComponent.Builder page, Category cat, MobEntry mob, int imageIndex, int usedLines) {
        BookConfig cfg = plugin.getBookConfig();
        appendBlankLines(page, Math.max(0, DETAILS_BACK_BUTTON_LINE - usedLines));
        page.append(buildNavigationButton(cfg.getNavigationBackLabel(),
                openMobClickEvent(cat.getId(), mob.getInternalId(), "overview", cfg.getNavigationBackSound(), imageIndex),
                cfg.getNavigationBackMobHover()));
    }

    /**
     * Returns to the mob-list page that holds this mob: mob index 17 gives list page 17 / 9 = 1.
     */
    private void appendDetailsBackToMobList(TextComponent.Builder page, Category cat, int mobIndex) {
        BookConfig cfg = plugin.getBookConfig();
        int listPage = Math.max(0, mobIndex / MOB_LIST_LINES_PER_PAGE);
        page.append(Component.newline());
        page.append(buildNavigationButton(cfg.getNavigationBackLabel(),
                openCategoryListPageClickEvent(cat.getId(), listPage, cfg.getNavigationBackSound()),
                cfg.getNavigationBackListHover()));
    }

    /**
     * The active tab gets its selected label and no click. Other tabs open their tab for the same
     * mob and image, with that tab's sound and a "tab-switch-hover" hover from the language
     * manager. Underline is forced off in both cases.
     */
    private Component buildDetailsTabComponent(String selectedLabel, String unselectedLabel, String tabId,
                                               String activeTab, Category cat, MobEntry mob, int imageIndex) {
        boolean selected = tabId.equals(activeTab);
        Component component = deserializeText(selected ? selectedLabel : unselectedLabel)
                .decoration(TextDecoration.UNDERLINED, TextDecoration.State.FALSE);
        if (!selected) {
            component = component
                    .clickEvent(openMobClickEvent(cat.getId(), mob.getInternalId(), tabId,
                            getDetailsTabSound(tabId), imageIndex))
                    .hoverEvent(HoverEvent.showText(plugin.getLangManager()
                            .getComponent("tab-switch-hover", "tab", tabId)));
        }
        return component;
    }

    /**
     * Any tab id other than description or loot, including overview, uses the stats sound.
     */
    private BookConfig.ButtonSound getDetailsTabSound(String tabId) {
        BookConfig cfg = plugin.getBookConfig();
        return switch (tabId) {
            case "description" -> cfg.getTabDescriptionSound();
            case "loot" -> cfg.getTabLootSound();
            default -> cfg.getTabStatsSound();
        };
    }

    /**
     * Classic tabs are only stats and loot, so the sound is chosen between those two; the rest
     * matches buildDetailsTabComponent.
     */
    private Component buildTabComponent(String selectedLabel, String unselectedLabel, String tabId,
                                        String activeTab, Category cat, MobEntry mob, int imageIndex) {
        BookConfig cfg = plugin.getBookConfig();
        boolean selected = tabId.equals(activeTab);
        String label = selected ? selectedLabel : unselectedLabel;

        Component comp = deserializeText(label)
                .decoration(TextDecoration.UNDERLINED, TextDecoration.State.FALSE);

        if (!selected) {
            BookConfig.ButtonSound sound = "stats".equals(tabId)
                    ? cfg.getTabStatsSound() : cfg.getTabLootSound();
            comp = comp
                    .clickEvent(openMobClickEvent(cat.getId(), mob.getInternalId(), tabId, sound, imageIndex))
                    .hoverEvent(HoverEvent.showText(plugin.getLangManager()
                            .getComponent("tab-switch-hover", "tab", tabId)));
        }

        return comp;
    }

    /**
     * Builds the previous/home/next row for moving between visible mobs. Each button opens the
     * neighbour's stats tab at image 0. With infinite navigation the ends wrap: previous from
     * index 0 goes to the last mob, and next from the last goes to index 0. An empty mob list
     * returns before any spacer is added.
     */
    private void appendMobNavigationFooter(TextComponent.Builder page, Category cat, List<MobEntry> mobs, int mobIndex, int spacerLines) {
        BookConfig cfg = plugin.getBookConfig();

        if (mobs.isEmpty()) {
            return;
        }

        boolean infiniteNavigation = cfg.isInfiniteMobNavigationEnabled();
        boolean hasPrevious = infiniteNavigation || mobIndex > 0;
        boolean hasNext = infiniteNavigation || mobIndex + 1 < mobs.size();
        MobEntry previous = hasPrevious
                ? (mobIndex > 0 ? mobs.get(mobIndex - 1) : mobs.get(mobs.size() - 1))
                : null;
        MobEntry next = hasNext
                ? (mobIndex + 1 < mobs.size() ? mobs.get(mobIndex + 1) : mobs.get(0))
                : null;

        // Spacer lines come first so the footer can be pushed down on short pages.
        appendBlankLines(page, spacerLines);

        if (hasPrevious) {
            page.append(buildNavigationButton(cfg.getNavigationPreviousLabel(),
                    openMobClickEvent(cat.getId(), previous.getInternalId(), "stats", cfg.getNavigationPreviousSound()),
                    cfg.getNavigationPreviousHover()));
        } else {
            // Without a previous button, two spaces take its place.
            page.append(Component.text("  "));
        }

        // The home button is padded by ten spaces on each side. When it is disabled, a single run
        // of 22 spaces takes its place.
        if (cfg.isHomeButtonEnabled()) {
            page.append(Component.text("          "));
            page.append(buildNavigationButton(cfg.getNavigationHomeLabel(),
                    openIndexClickEvent(cfg.getNavigationHomeSound()),
                    cfg.getNavigationHomeHover()));
            page.append(Component.text("          "));
        } else {
            page.append(Component.text("                      "));
        }

        if (hasNext) {
            page.append(buildNavigationButton(cfg.getNavigationNextLabel(),
                    openMobClickEvent(cat.getId(), next.getInternalId(), "stats", cfg.getNavigationNextSound()),
                    cfg.getNavigationNextHover()));
        }
    }

    /**
     * Same row layout as the mob footer, but previous and next move between this mob's loot pages
     * and keep the current image. An edge page has no button in that direction.
     */
    private void appendLootNavigationFooter(TextComponent.Builder page, Category cat, MobEntry mob, int lootPageIndex, int totalLootPages, int imageIndex, int spacerLines) {
        BookConfig cfg = plugin.getBookConfig();
        boolean hasPrevious = lootPageIndex > 0;
        boolean hasNext = lootPageIndex + 1 < totalLootPages;

        appendBlankLines(page, spacerLines);

        if (hasPrevious) {
            page.append(buildNavigationButton(cfg.getNavigationPreviousLabel(),
                    openMobLootPageClickEvent(cat.getId(), mob.getInternalId(), lootPageIndex - 1,
                            cfg.getLootPreviousPageSound(), imageIndex),
                    cfg.getLootPreviousPageHover()));
        } else {
            page.append(Component.text("  "));
        }

        if (cfg.isHomeButtonEnabled()) {
            page.append(Component.text("          "));
            page.append(buildNavigationButton(cfg.getNavigationHomeLabel(),
                    openIndexClickEvent(cfg.getNavigationHomeSound()),
                    cfg.getNavigationHomeHover()));
            page.append(Component.text("          "));
        } else {
            page.append(Component.text("                      "));
        }

        if (hasNext) {
            page.append(buildNavigationButton(cfg.getNavigationNextLabel(),
                    openMobLootPageClickEvent(cat.getId(), mob.getInternalId(), lootPageIndex + 1,
                            cfg.getLootNextPageSound(), imageIndex),
                    cfg.getLootNextPageHover()));
        }
    }

    /**
     * Details loot paging row: a button appears only where an adjacent page exists. 22 spaces
     * separate two buttons, and 25 spaces sit beside a lone button.
     */
    private void appendDetailsLootNavigation(TextComponent.Builder page, Category cat, MobEntry mob,
                                             int lootPageIndex, int totalLootPages, int imageIndex) {
        BookConfig cfg = plugin.getBookConfig();
        boolean hasPrevious = lootPageIndex > 0;
        boolean hasNext = lootPageIndex + 1 < totalLootPages;

        if (hasPrevious) {
            page.append(buildNavigationButton(cfg.getNavigationPreviousLabel(),
                    openMobLootPageClickEvent(cat.getId(), mob.getInternalId(), lootPageIndex - 1,
                            cfg.getLootPreviousPageSound(), imageIndex),
                    cfg.getLootPreviousPageHover()));
        }

        page.append(Component.text(hasPrevious && hasNext
                ? "                      "
                : "                         "));

        if (hasNext) {
            page.append(buildNavigationButton(cfg.getNavigationNextLabel(),
                    openMobLootPageClickEvent(cat.getId(), mob.getInternalId(), lootPageIndex + 1,
                            cfg.getLootNextPageSound(), imageIndex),
                    cfg.getLootNextPageHover()));
        }
    }

    /**
     * Description paging row with the same layout as the details loot row. The target page travels
     * through openMobBook's lootPage argument.
     */
    private void appendDetailsDescriptionNavigation(TextComponent.Builder page, Category cat, MobEntry mob,
                                                    int pageIndex, int totalPages, int imageIndex) {
        BookConfig cfg = plugin.getBookConfig();
        boolean hasPrevious = pageIndex > 0;
        boolean hasNext = pageIndex + 1 < totalPages;

        if (hasPrevious) {
            page.append(buildNavigationButton(cfg.getNavigationPreviousLabel(),
                    openMobDescriptionPageClickEvent(cat.getId(), mob.getInternalId(), pageIndex - 1,
                            cfg.getNavigationPreviousSound(), imageIndex),
                    cfg.getNavigationPreviousHover()));
        }

        page.append(Component.text(hasPrevious && hasNext
                ? "                      "
                : "                         "));

        if (hasNext) {
            page.append(buildNavigationButton(cfg.getNavigationNextLabel(),
                    openMobDescriptionPageClickEvent(cat.getId(), mob.getInternalId(), pageIndex + 1,
                            cfg.getNavigationNextSound(), imageIndex),
                    cfg.getNavigationNextHover()));
        }
    }

    /**
     * A count of zero or below appends nothing.
     */
    private void appendBlankLines(TextComponent.Builder page, int count) {
        for (int i = 0; i < count; i++) {
            page.append(Component.newline());
        }
    }

    /**
     * Both the label and the hover text go through deserializeText, so placeholders and glyphs are
     * resolved in each.
     */
    private Component buildNavigationButton(String label, ClickEvent clickEvent, String hoverText) {
        return deserializeText(label)
                .clickEvent(clickEvent)
                .hoverEvent(HoverEvent.showText(deserializeText(hoverText)));
    }

    /**
     * Appends nothing when there is only one page. Otherwise it shows whichever of previous and
     * next have a target, separated by 22 spaces when both appear and 25 when only one does.
     */
    private void appendListNavigationFooter(TextComponent.Builder page, int pageIndex, int totalPages,
                                            ClickEvent previousClick, ClickEvent nextClick) {
        BookConfig cfg = plugin.getBookConfig();
        boolean hasPrevious = pageIndex > 0;
        boolean hasNext = pageIndex + 1 < totalPages;

        if (!hasPrevious && !hasNext) {
            return;
        }

        if (hasPrevious) {
            page.append(buildNavigationButton(cfg.getNavigationPreviousLabel(), previousClick,
                    cfg.getNavigationPreviousHover()));
        }

        page.append(Component.text(hasPrevious && hasNext
                ? "                      "
                : "                         "));

        if (hasNext) {
            page.append(buildNavigationButton(cfg.getNavigationNextLabel(), nextClick,
                    cfg.getNavigationNextHover()));
        }
    }

    /**
     * Mob-list page: the category name, a blank line, up to 9 clickable mob names with tooltips,
     * padding so the back button keeps its line, then back-to-index plus previous/next when there
     * are several pages. Each name opens the mob at the initial tab for the current layout.
     */
    private Component buildCategoryMobListPage(Player player, Category cat, int requestedPage) {
        BookConfig cfg = plugin.getBookConfig();
        List<MobEntry> mobs = getVisibleMobs(player, cat);
        int totalPages = Math.max(1, getMobListPageCount(mobs.size()));
        int pageIndex = clampPageIndex(requestedPage, totalPages);
        TextComponent.Builder page = Component.text();

        page.append(deserializeText(cat.getDisplayName()));
        page.append(Component.newline())
                .append(Component.newline());

        if (mobs.isEmpty()) {
            page.append(deserializeText(cfg.getMobListNoMobs()));
            appendBlankLines(page, MOB_LIST_LINES_PER_PAGE);
        } else {
            int start = pageIndex * MOB_LIST_LINES_PER_PAGE;
            int end = Math.min(start + MOB_LIST_LINES_PER_PAGE, mobs.size());
            for (int i = start; i < end; i++) {
                MobEntry mob = mobs.get(i);
                page.append(deserializeText(mob.getDisplayName())
                        .clickEvent(openMobClickEvent(cat.getId(), mob.getInternalId(), getInitialMobTab(), cfg.getMobListSound()))
                        .hoverEvent(HoverEvent.showText(buildMobTooltip(mob))));
                page.append(Component.newline());
            }
            // Example: 20 mobs on page 2 gives start 18 and end 20, so 2 names followed by 7 blank
            // lines.
            appendBlankLines(page, Math.max(0, MOB_LIST_LINES_PER_PAGE - (end - start)));
        }

        page.append(buildNavigationButton(cfg.getNavigationBackLabel(),
                openIndexClickEvent(cfg.getNavigationBackSound()),
                cfg.getNavigationBackIndexHover()));

        // Page buttons share the back button's line. The spacer before next is wider when no
        // previous button precedes it.
        if (totalPages > 1) {
            if (pageIndex > 0) {
                page.append(Component.text("      "));
                page.append(buildNavigationButton(cfg.getNavigationPreviousLabel(),
                        openCategoryListPageClickEvent(cat.getId(), pageIndex - 1, cfg.getNavigationPreviousSound()),
                        cfg.getNavigationPreviousHover()));
            }
            if (pageIndex + 1 < totalPages) {
                page.append(Component.text(pageIndex > 0 ? "          " : "                  "));
                page.append(buildNavigationButton(cfg.getNavigationNextLabel(),
                        openCategoryListPageClickEvent(cat.getId(), pageIndex + 1, cfg.getNavigationNextSound()),
                        cfg.getNavigationNextHover()));
            }
        }

        return page.build();
    }

    /**
     * Callbacks act only when the clicking audience is a Player. UNLIMITED_USES lets the same
     * button work on every click, not only the first.
     */
    private ClickEvent openIndexClickEvent(BookConfig.ButtonSound sound) {
        return ClickEvent.callback(audience -> {
            if (audience instanceof Player player) {
                playButtonSound(player, sound);
                openIndexPage(player, 0);
            }
        }, options -> options.uses(ClickCallback.UNLIMITED_USES));
    }

    /**
     * Uses the configured next-page sound.
     */
    private ClickEvent openIndexPageClickEvent(int pageIndex) {
        return openIndexPageClickEvent(pageIndex, plugin.getBookConfig().getNavigationNextSound());
    }

    private ClickEvent openIndexPageClickEvent(int pageIndex, BookConfig.ButtonSound sound) {
        return ClickEvent.callback(audience -> {
            if (audience instanceof Player player) {
                playButtonSound(player, sound);
                openIndexPage(player, pageIndex);
            }
        }, options -> options.uses(ClickCallback.UNLIMITED_USES));
    }

    /**
     * Chooses between the mob list and the first mob at click time, so the config in force when
     * clicked decides.
     */
    private ClickEvent openCategoryClickEvent(String categoryId, BookConfig.ButtonSound sound) {
        return ClickEvent.callback(audience -> {
            if (audience instanceof Player player) {
                playButtonSound(player, sound);
                if (plugin.getBookConfig().isCategoryMobListEnabled()) {
                    openCategoryList(player, categoryId, 0);
                } else {
                    openFirstMob(player, categoryId);
                }
            }
        }, options -> options.uses(ClickCallback.UNLIMITED_USES));
    }

    /**
     * Plays the category sound and opens the mob list at page 0, whatever the mob-list setting.
     */
    private ClickEvent openCategoryListClickEvent(String categoryId) {
        return ClickEvent.callback(audience -> {
            if (audience instanceof Player player) {
                playButtonSound(player, plugin.getBookConfig().getCategorySound());
                openCategoryList(player, categoryId, 0);
            }
        }, options -> options.uses(ClickCallback.UNLIMITED_USES));
    }

    /**
     * Opens the given mob-list page; openCategoryList clamps an out-of-range page.
     */
    private ClickEvent openCategoryListPageClickEvent(String categoryId, int pageIndex, BookConfig.ButtonSound sound) {
        return ClickEvent.callback(audience -> {
            if (audience instanceof Player player) {
                playButtonSound(player, sound);
                openCategoryList(player, categoryId, pageIndex);
            }
        }, options -> options.uses(ClickCallback.UNLIMITED_USES));
    }

    /**
     * Opens the tab with the first image.
     */
    private ClickEvent openMobClickEvent(String categoryId, String mobId, String tab, BookConfig.ButtonSound sound) {
        return openMobClickEvent(categoryId, mobId, tab, sound, 0);
    }

    /**
     * Opens the tab at its first loot or description page while keeping the image index.
     */
    private ClickEvent openMobClickEvent(String categoryId, String mobId, String tab, BookConfig.ButtonSound sound, int imageIndex) {
        return ClickEvent.callback(audience -> {
            if (audience instanceof Player player) {
                playButtonSound(player, sound);
                openMobBook(player, categoryId, mobId, tab, 0, imageIndex);
            }
        }, options -> options.uses(ClickCallback.UNLIMITED_USES));
    }

    /**
     * Loot page change with the first image.
     */
    private ClickEvent openMobLootPageClickEvent(String categoryId, String mobId, int lootPage, BookConfig.ButtonSound sound) {
        return openMobLootPageClickEvent(categoryId, mobId, lootPage, sound, 0);
    }

    /**
     * Opens the loot tab at the given page, keeping the image index so paging does not reset the
     * picture.
     */
    private ClickEvent openMobLootPageClickEvent(String categoryId, String mobId, int lootPage, BookConfig.ButtonSound sound, int imageIndex) {
        return ClickEvent.callback(audience -> {
            if (audience instanceof Player player) {
                playButtonSound(player, sound);
                openMobBook(player, categoryId, mobId, "loot", lootPage, imageIndex);
            }
        }, options -> options.uses(ClickCallback.UNLIMITED_USES));
    }

    /**
     * The description page is passed in openMobBook's lootPage slot, which the description builder
     * reads as its page index.
     */
    private ClickEvent openMobDescriptionPageClickEvent(String categoryId, String mobId, int descriptionPage,
                                                        BookConfig.ButtonSound sound, int imageIndex) {
        return ClickEvent.callback(audience -> {
            if (audience instanceof Player player) {
                playButtonSound(player, sound);
                openMobBook(player, categoryId, mobId, "description", descriptionPage, imageIndex);
            }
        }, options -> options.uses(ClickCallback.UNLIMITED_USES));
    }

    /**
     * Keeps the tab and loot page while switching to the given image, so cycling images does not
     * change what is shown below.
     */
    private ClickEvent openMobImageClickEvent(String categoryId, String mobId, String tab, int lootPage, int imageIndex, BookConfig.ButtonSound sound) {
        return ClickEvent.callback(audience -> {
            if (audience instanceof Player player) {
                playButtonSound(player, sound);
                openMobBook(player, categoryId, mobId, tab, lootPage, imageIndex);
            }
        }, options -> options.uses(ClickCallback.UNLIMITED_USES));
    }

    /**
     * Builds the requested index page fresh; masterBookCache is not read here.
     */
    private void openIndexPage(Player player, int pageIndex) {
        BookOpener.open(player, plugin.getBookConfig().getTitle(), plugin.getBookConfig().getAuthor(),
                List.of(buildIndexPage(player, pageIndex)));
    }

    /**
     * Returns false, opening nothing, when the category is missing or not visible. With mob lists
     * off, it also returns false when the category has no visible mobs.
     */
    public boolean openCategory(Player player, String categoryId) {
        if (plugin.getBookConfig().isCategoryMobListEnabled()) {
            return openCategoryList(player, categoryId, 0);
        }
        return openFirstMob(player, categoryId);
    }

    /**
     * Opens at the overview tab in the details layout and at the stats tab otherwise. The mob id
     * is matched case-insensitively among visible mobs only.
     */
    public boolean openMob(Player player, String categoryId, String mobId) {
        return openMobBook(player, categoryId, mobId, getInitialMobTab());
    }

    /**
     * Returns false without opening anything when the category is missing or the player cannot
     * view it.
     */
    private boolean openCategoryList(Player player, String categoryId, int pageIndex) {
        Category cat = plugin.getCategoryManager().getCategory(categoryId);
        if (cat == null || !canViewCategory(player, cat)) {
            return false;
        }

        BookOpener.open(player, plugin.getBookConfig().getTitle(), plugin.getBookConfig().getAuthor(),
                List.of(buildCategoryMobListPage(player, cat, pageIndex)));
        return true;
    }

    /**
     * Opens the first visible mob on its stats tab; false when there is none or the category is
     * not viewable.
     */
    private boolean openFirstMob(Player player, String categoryId) {
        Category cat = plugin.getCategoryManager().getCategory(categoryId);
        if (cat == null || !canViewCategory(player, cat)) {
            return false;
        }

        List<MobEntry> visibleMobs = getVisibleMobs(player, cat);
        if (visibleMobs.isEmpty()) {
            return false;
        }

        return openMobBook(player, categoryId, visibleMobs.get(0).getInternalId(), "stats");
    }

    /**
     * Opens the tab at its first page with the first image.
     */
    private boolean openMobBook(Player player, String categoryId, String mobId, String tab) {
        return openMobBook(player, categoryId, mobId, tab, 0, 0);
    }

    /**
     * Opens at the given page with the first image.
     */
    private boolean openMobBook(Player player, String categoryId, String mobId, String tab, int lootPage) {
        return openMobBook(player, categoryId, mobId, tab, lootPage, 0);
    }

    /**
     * Re-checks access and unlock at click time, then finds the mob by case-insensitive id in the
     * visible list. Undiscovered or unknown mobs return false. lootPage also serves as the
     * description page index.
     */
    private boolean openMobBook(Player player, String categoryId, String mobId, String tab, int lootPage, int imageIndex) {
        Category cat = plugin.getCategoryManager().getCategory(categoryId);
        if (cat == null || !canViewCategory(player, cat)) {
            return false;
        }

        List<MobEntry> visibleMobs = getVisibleMobs(player, cat);
        int mobIndex = -1;
        for (int i = 0; i < visibleMobs.size(); i++) {
            if (visibleMobs.get(i).getInternalId().equalsIgnoreCase(mobId)) {
                mobIndex = i;
                break;
            }
        }

        if (mobIndex == -1) {
            return false;
        }

        // In the details layout the tab is lower-cased and any unknown tab shows the overview. In
        // the classic layout, only "loot" in any case shows loot, and everything else shows stats.
        Component page = plugin.getBookConfig().isMobDetailsLayoutEnabled()
                ? switch (tab.toLowerCase(Locale.ROOT)) {
                case "stats" -> buildMobDetailsStatsPage(cat, visibleMobs, mobIndex, imageIndex);
                case "description" -> buildMobDetailsDescriptionPage(cat, visibleMobs, mobIndex, lootPage, imageIndex);
                case "loot" -> buildMobDetailsLootPage(cat, visibleMobs, mobIndex, lootPage, imageIndex);
                default -> buildMobDetailsOverviewPage(cat, visibleMobs, mobIndex, imageIndex);
            }
                : tab.equalsIgnoreCase("loot")
                ? buildMobLootPage(cat, visibleMobs, mobIndex, lootPage, imageIndex)
                : buildMobStatsPage(cat, visibleMobs, mobIndex, imageIndex);

        BookOpener.open(player, plugin.getBookConfig().getTitle(), plugin.getBookConfig().getAuthor(), List.of(page));
        return true;
    }

    /**
     * The details layout opens mobs on overview, and the classic layout opens them on stats.
     */
    private String getInitialMobTab() {
        return plugin.getBookConfig().isMobDetailsLayoutEnabled() ? "overview" : "stats";
    }

    /**
     * Walks the configured labels in the config map's order and skips stats the mob lacks (null).
     * It returns the number of lines added so details pages can position the back button.
     */
    private int appendConfiguredStats(TextComponent.Builder page, BookConfig cfg, MobEntry mob) {
        int displayed = 0;
        for (Map.Entry<String, String> label : cfg.getStatLabels().entrySet()) {
            Object value = mob.getStat(label.getKey());
            if (value == null) {
                continue;
            }

            appendStatLine(page, label.getValue(), value);
            displayed++;
        }
        return displayed;
    }

    private void appendStatLine(TextComponent.Builder page, String template, Object value) {
        // The formatted value replaces {value} before parsing, so the value text is parsed along
        // with the template.
        page.append(deserializeText(template.replace("{value}", formatStatValue(value))));
        page.append(Component.newline());
    }

    /**
     * Numbers go through formatNumber; any other value uses String.valueOf, so null becomes
     * "null".
     */
    private String formatStatValue(Object value) {
        if (value instanceof Number number) {
            return formatNumber(number.doubleValue());
        }

        return String.valueOf(value);
    }

    /**
     * The prefix is either the entry's resolved image in white or a dark red "n:" number. When the
     * material resolves to an item, hovering the prefix shows that item. Amount and chance follow.
     * For cell 3 with no image, amount "2-4" and chance "50%", it shows "3: 2-4 50%", with the
     * value text in dark gray.
     */
    private Component buildLootCell(int number, LootEntry loot) {
        ItemStack resolved = ItemResolver.resolve(loot.getMaterial());

        String image = parseItemsAdderPlaceholders(loot.getImage());
        boolean hasImage = image != null && !image.isEmpty();
        Component prefixComp;

        if (hasImage) {
            prefixComp = applyDefaultVisualColor(deserializeVisual(image));
        } else {
            prefixComp = Component.text(number + ":").color(NamedTextColor.DARK_RED);
        }

        if (resolved != null) {
            prefixComp = prefixComp.hoverEvent(resolved.asHoverEvent());
        }

        return Component.text()
                .append(prefixComp)
                .append(buildLootValue(loot.getAmount()))
                .append(buildLootChance(loot.getChance()))
                .build();
    }

    /**
     * A null or blank amount adds nothing.
     */
    private Component buildLootValue(String value) {
        if (value == null || value.isBlank()) {
            return Component.empty();
        }

        return buildLootText(value);
    }

    /**
     * A null chance becomes an empty string, which still renders as a single dark gray space.
     */
    private Component buildLootChance(String chance) {
        String value = chance == null ? "" : chance;
        return buildLootText(value);
    }

    /**
     * Text with formatting or glyph syntax is parsed after a plain leading space. Plain text keeps
     * the leading space and is coloured dark gray.
     */
    private Component buildLootText(String value) {
        if (hasVisualOrFormattingSyntax(value)) {
            return Component.text(" ").append(deserializeText(value));
        }

        return Component.text(" " + value).color(NamedTextColor.DARK_GRAY);
    }

    /**
     * Detects an ampersand, a section sign, an angle bracket, or a colon-delimited token with no
     * spaces or colons inside; "x :skull: y" matches. Null or empty text counts as plain.
     */
    private boolean hasVisualOrFormattingSyntax(String text) {
        if (text == null || text.isEmpty()) {
            return false;
        }

        return text.indexOf('&') >= 0
                || text.indexOf('§') >= 0
                || text.indexOf('<') >= 0
                || text.matches(".*:[^\\s:]+:.*");
    }

    /**
     * The tooltip is the category name followed by each lore line on its own line.
     */
    private Component buildCategoryTooltip(Category cat, String displayName) {
        TextComponent.Builder tooltip = Component.text();
        tooltip.append(deserializeText(displayName));

        for (String line : cat.getLore()) {
            tooltip.append(Component.newline());
            tooltip.append(deserializeText(line));
        }

        return tooltip.build();
    }

    /**
     * Clears the ItemsAdder, Nexo and CraftEngine resolver caches.
     */
    public void clearItemsAdderCache() {
        itemsAdderResolver.clearCache();
        nexoGlyphResolver.clearCache();
        craftEngineResolver.clearCache();
    }

    /**
     * Does nothing for a null player, a null sound, or a sound whose canPlay is false. A
     * RuntimeException from playback is logged only the first time for each sound name, since
     * Set.add returns true only once per name.
     */
    private void playButtonSound(Player player, BookConfig.ButtonSound sound) {
        if (player == null || sound == null || !sound.canPlay()) {
            return;
        }

        try {
            player.playSound(player.getLocation(), sound.sound(), sound.volume(), sound.pitch());
        } catch (RuntimeException ex) {
            if (soundWarnings.add(sound.sound())) {
                plugin.getLogger().warning("Could not play bestiary button sound '"
                        + sound.sound() + "': " + ex.getMessage());
            }
        }
    }

    private String parseItemsAdderPlaceholders(String text) {
        return itemsAdderResolver.resolve(text);
    }

    /**
     * Resolves ItemsAdder placeholders first, then lets the CraftEngine resolver deserialize. Its
     * fallback runs the Nexo resolver, which in turn is given TextParser.parse.
     */
    private Component deserializeText(String text) {
        String resolved = parseItemsAdderPlaceholders(text);
        return craftEngineResolver.deserialize(resolved,
                remaining -> nexoGlyphResolver.deserializeText(remaining, TextParser::parse));
    }

    /**
     * Same chain as deserializeText without the ItemsAdder step; the image callers have already
     * resolved placeholders.
     */
    private Component deserializeVisual(String text) {
        return craftEngineResolver.deserialize(text,
                remaining -> nexoGlyphResolver.deserializeText(remaining, TextParser::parse));
    }

    /**
     * Forces white on the component so glyph images are not tinted by an inherited colour.
     */
    private Component applyDefaultVisualColor(Component component) {
        return component.color(NamedTextColor.WHITE);
    }

    /**
     * The tooltip is the mob's display name, followed by each lore line when lore is present.
     */
    private Component buildMobTooltip(MobEntry mob) {
        TextComponent.Builder tooltip = Component.text();
        tooltip.append(deserializeText(mob.getDisplayName()));

        if (mob.getLore() != null && !mob.getLore().isEmpty()) {
            for (String line : mob.getLore()) {
                tooltip.append(Component.newline());
                tooltip.append(deserializeText(line));
            }
        }

        return tooltip.build();
    }

    /**
     * A non-blank category permission is checked directly. Otherwise the config key
     * default-category-permission, trimmed and lower-cased with "op" as default, decides. "all"
     * admits everyone, and any other value requires operator status.
     */
    private boolean hasAccessToCategory(Player player, Category category) {
        String perm = category.getPermission();
        if (perm != null && !perm.isBlank()) {
            return player.hasPermission(perm);
        }

        String behavior = plugin.getConfig().getString("default-category-permission", "op")
                .trim().toLowerCase(Locale.ROOT);
        return "all".equals(behavior) || player.isOp();
    }

    /**
     * A category is viewable only when the player both has access and has unlocked it.
     */
    private boolean canViewCategory(Player player, Category category) {
        return hasAccessToCategory(player, category) && isCategoryUnlocked(player, category);
    }

    /**
     * Non-progression categories are always unlocked. A progression category unlocks once the
     * player has at least one discovered entry in it.
     */
    private boolean isCategoryUnlocked(Player player, Category category) {
        if (!category.isProgression()) {
            return true;
        }

        return !plugin.getProgressManager().getProgress(player.getUniqueId(), category.getId()).isEmpty();
    }

    /**
     * Whole values drop the fractional part: 5.0 gives "5", while 2.5 stays "2.5".
     */
    private String formatNumber(double value) {
        if (value == (long) value) {
            return String.valueOf((long) value);
        }

        return String.valueOf(value);
    }

}
