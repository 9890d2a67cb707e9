// Part of the stand-in Paper server: shows what a client would see, as text. Each clickable part is
// marked [n] (its click event is kept for the console's "click"), hover texts follow in {...}, an item
// hover as "item <id>", and private-use glyph characters as a backslash, u and four hex digits.
package standin;

import java.util.List;

import net.kyori.adventure.key.Keyed;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.TextComponent;
import net.kyori.adventure.text.TranslatableComponent;
import net.kyori.adventure.text.event.ClickEvent;
import net.kyori.adventure.text.event.HoverEvent;
import net.kyori.adventure.text.minimessage.MiniMessage;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

final class Screen {
    /** With --styled, texts are shown as MiniMessage (a line break as one), so colours and decorations can be read. */
    static boolean styled;

    private Screen() {
    }

    static Component legacy(String text) {
        return LegacyComponentSerializer.legacySection().deserialize(text);
    }

    /** The text of a component; its clickable parts are added to clicks. */
    static String show(Component component, List<ClickEvent> clicks) {
        StringBuilder out = new StringBuilder();
        render(component, null, out, clicks);
        return escape(styled ? MiniMessage.miniMessage().serialize(component).replace("<br>", "\n") : out.toString());
    }

    private static void render(Component component, ClickEvent inherited, StringBuilder out, List<ClickEvent> clicks) {
        ClickEvent click = component.clickEvent();
        if (click != null && !click.equals(inherited) && clicks != null) {
            clicks.add(click);
            out.append('[').append(clicks.size()).append(']');
        }
        if (component instanceof TextComponent text) {
            out.append(text.content());
        } else if (component instanceof TranslatableComponent translatable) {
            out.append(translatable.key());
        }
        for (Component child : component.children()) {
            render(child, click != null ? click : inherited, out, clicks);
        }
        HoverEvent<?> hover = component.hoverEvent();
        if (hover != null) {
            out.append(" {").append(hoverText(hover)).append('}');
        }
    }

    private static String hoverText(HoverEvent<?> hover) {
        if (hover.value() instanceof Component text) {
            StringBuilder out = new StringBuilder();
            render(text, null, out, null);
            return out.toString().replace("\n", " / ");
        }
        if (hover.value() instanceof HoverEvent.ShowItem item) {
            return "item " + item.item().asString();
        }
        return hover.value() instanceof Keyed keyed ? keyed.key().asString() : String.valueOf(hover.value());
    }

    private static String escape(String text) {
        StringBuilder out = new StringBuilder(text.length());
        for (char c : text.toCharArray()) {
            if (c >= '\uE000' && c <= '\uF8FF') out.append(String.format("\\u%04X", (int) c));
            else out.append(c);
        }
        return out.toString();
    }
}
