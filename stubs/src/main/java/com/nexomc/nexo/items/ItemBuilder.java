// Stand-in for Nexo: builds one of its items.
package com.nexomc.nexo.items;

import org.bukkit.inventory.ItemStack;

public final class ItemBuilder {
    private final ItemStack itemStack;

    public ItemBuilder(ItemStack itemStack) {
        this.itemStack = itemStack;
    }

    public ItemStack build() {
        return itemStack;
    }
}
