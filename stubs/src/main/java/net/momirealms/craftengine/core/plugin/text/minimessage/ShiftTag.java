// Stand-in for CraftEngine: <shift:n> moves the text on by n (shown here as n spaces; nothing when n < 1).
package net.momirealms.craftengine.core.plugin.text.minimessage;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.Context;
import net.kyori.adventure.text.minimessage.ParsingException;
import net.kyori.adventure.text.minimessage.tag.Tag;
import net.kyori.adventure.text.minimessage.tag.resolver.ArgumentQueue;
import net.kyori.adventure.text.minimessage.tag.resolver.TagResolver;

public final class ShiftTag implements TagResolver {
    public static final ShiftTag INSTANCE = new ShiftTag();

    @Override
    public Tag resolve(String name, ArgumentQueue arguments, Context context) throws ParsingException {
        if (!has(name)) return null;
        int shift = arguments.popOr("<shift:n> needs a number").asInt()
                .orElseThrow(() -> context.newException("<shift:n> needs a number", arguments));
        return Tag.selfClosingInserting(Component.text(" ".repeat(Math.max(0, shift))));
    }

    @Override
    public boolean has(String name) {
        return name.equals("shift");
    }
}
