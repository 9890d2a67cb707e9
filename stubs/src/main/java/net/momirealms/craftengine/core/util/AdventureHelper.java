// Stand-in for CraftEngine: a component back to MiniMessage text.
package net.momirealms.craftengine.core.util;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.MiniMessage;

public final class AdventureHelper {
    private AdventureHelper() {
    }

    public static String componentToMiniMessage(Component component) {
        return MiniMessage.miniMessage().serialize(component);
    }
}
