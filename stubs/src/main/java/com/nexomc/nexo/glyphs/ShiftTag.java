// Stand-in for Nexo: <shift:n> moves the text on by n (shown here as n spaces; nothing when n < 1).
package com.nexomc.nexo.glyphs;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.tag.Tag;
import net.kyori.adventure.text.minimessage.tag.resolver.TagResolver;

public final class ShiftTag {
    public static final ShiftTag INSTANCE = new ShiftTag();

    private final TagResolver resolver = TagResolver.resolver("shift", (arguments, context) ->
            Tag.selfClosingInserting(Component.text(" ".repeat(Math.max(0,
                    arguments.popOr("<shift:n> needs a number").asInt().orElseThrow(() -> context.newException("<shift:n> needs a number", arguments)))))));

    public TagResolver getRESOLVER() {
        return resolver;
    }
}
