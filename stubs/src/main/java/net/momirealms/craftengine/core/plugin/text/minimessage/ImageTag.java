// Stand-in for CraftEngine: <image:namespace:id> gives the image's character,
// "<namespace:id>: <character>" in plugins/CraftEngine/images.yml.
package net.momirealms.craftengine.core.plugin.text.minimessage;

import java.util.ArrayList;
import java.util.List;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.Context;
import net.kyori.adventure.text.minimessage.ParsingException;
import net.kyori.adventure.text.minimessage.tag.Tag;
import net.kyori.adventure.text.minimessage.tag.resolver.ArgumentQueue;
import net.kyori.adventure.text.minimessage.tag.resolver.TagResolver;

import standin.PluginFiles;

public final class ImageTag implements TagResolver {
    public static final ImageTag INSTANCE = new ImageTag();

    @Override
    public Tag resolve(String name, ArgumentQueue arguments, Context context) throws ParsingException {
        if (!has(name)) return null;
        List<String> parts = new ArrayList<>();
        while (arguments.hasNext()) parts.add(arguments.pop().value());
        String id = String.join(":", parts);
        String character = PluginFiles.read("CraftEngine", "images.yml").getString(id);
        if (character == null) throw context.newException("Unknown image " + id, arguments);
        return Tag.selfClosingInserting(Component.text(character));
    }

    @Override
    public boolean has(String name) {
        return name.equals("image");
    }
}
