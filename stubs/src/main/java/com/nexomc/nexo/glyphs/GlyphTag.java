// Stand-in for Nexo: <glyph:id> gives the glyph's character, "<id>: <character>" in plugins/Nexo/glyphs.yml.
package com.nexomc.nexo.glyphs;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.tag.Tag;
import net.kyori.adventure.text.minimessage.tag.resolver.TagResolver;

import standin.PluginFiles;

public final class GlyphTag {
    public static final GlyphTag INSTANCE = new GlyphTag();

    private final TagResolver resolver = TagResolver.resolver("glyph", (arguments, context) -> {
        String id = arguments.popOr("<glyph:id> needs an id").value();
        String character = PluginFiles.read("Nexo", "glyphs.yml").getString(id);
        if (character == null) throw context.newException("Unknown glyph " + id, arguments);
        // Inserts plain text with no font, unlike Nexo, whose glyphs carry their own font.
        return Tag.selfClosingInserting(Component.text(character));
    });

    public TagResolver getRESOLVER() {
        return resolver;
    }
}
