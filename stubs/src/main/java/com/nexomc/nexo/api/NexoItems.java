// Stand-in for Nexo: its items, "<id>: <vanilla material>" in plugins/Nexo/items.yml.
package com.nexomc.nexo.api;

import com.nexomc.nexo.items.ItemBuilder;

import org.bukkit.inventory.ItemStack;

import standin.PluginFiles;

public final class NexoItems {
    private NexoItems() {
    }

    public static boolean exists(String id) {
        return PluginFiles.item("Nexo", "items.yml", id) != null;
    }

    /** null when no item has that id. */
    public static ItemBuilder itemFromId(String id) {
        ItemStack item = PluginFiles.item("Nexo", "items.yml", id);
        return item == null ? null : new ItemBuilder(item);
    }
}
