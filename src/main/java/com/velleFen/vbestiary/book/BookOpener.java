/*
 * Shows a player a written book made from prepared page components, with title and author parsed
 * by TextParser. openAtPage rotates the page list so the requested page comes first.
 */
package com.velleFen.vbestiary.book;

import com.velleFen.vbestiary.color.TextParser;

import java.util.ArrayList;
import java.util.List;

import net.kyori.adventure.inventory.Book;
import net.kyori.adventure.text.Component;

import org.bukkit.entity.Player;

public final class BookOpener {

    private BookOpener() {}

    public static void open(Player player, String title, String author, List<Component> pages) {
        openAtPage(player, title, author, pages, 1);
    }

    public static void openAtPage(Player player, String title, String author, List<Component> pages, int targetPage1Indexed) {
        // An empty page list opens nothing.
        if (pages.isEmpty()) return;
        // Clamps the 1-based target to a valid 0-based index; e.g. 7 with 5 pages gives 4, and 0
        // or a negative value gives 0.
        int idx = Math.max(0, Math.min(targetPage1Indexed - 1, pages.size() - 1));
        List<Component> visiblePages = pages;
        // Rotate the pages so the target page is shown first when the book opens
        if (idx > 0) {
            visiblePages = new ArrayList<>(pages.size());
            visiblePages.addAll(pages.subList(idx, pages.size()));
            visiblePages.addAll(pages.subList(0, idx));
        }
        Book book = Book.book(
                TextParser.parse(title),
                TextParser.parse(author),
                visiblePages
        );
        player.openBook(book);
    }
}
