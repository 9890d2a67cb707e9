// Stand-in for MythicMobs: its items, "<id>: <vanilla material>" in plugins/MythicMobs/items.yml.
package io.lumine.mythic.bukkit;

import org.bukkit.inventory.ItemStack;

import standin.PluginFiles;

public final class MythicBukkit {
    private static final MythicBukkit INSTANCE = new MythicBukkit();

    public static MythicBukkit inst() {
        return INSTANCE;
    }

    public Items getItemManager() {
        return new Items();
    }

    public static final class Items {
        /** The item, or null when no item has that id. */
        public ItemStack getItemStack(String id) {
            return PluginFiles.item("MythicMobs", "items.yml", id);
        }
    }
}
