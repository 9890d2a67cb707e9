// Stand-in for the Paper API: an item; as on Paper, it can be shown as an Adventure item hover.
package org.bukkit.inventory;

import java.util.function.UnaryOperator;

import net.kyori.adventure.text.event.HoverEvent;
import net.kyori.adventure.text.event.HoverEventSource;

import org.bukkit.Material;

public class ItemStack implements HoverEventSource<HoverEvent.ShowItem> {
    private final Material type;
    private final int amount;

    public ItemStack(Material type) {
        this(type, 1);
    }

    public ItemStack(Material type, int amount) {
        this.type = type;
        this.amount = amount;
    }

    @Override
    public HoverEvent<HoverEvent.ShowItem> asHoverEvent(UnaryOperator<HoverEvent.ShowItem> op) {
        return HoverEvent.showItem(op.apply(HoverEvent.ShowItem.showItem(type.key(), amount)));
    }
}
