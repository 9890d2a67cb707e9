// Stand-in for ItemsAdder: custom items, "<id>: <vanilla material>" in plugins/ItemsAdder/contents/<namespace>/items.yml.
package dev.lone.itemsadder.api;

import org.bukkit.inventory.ItemStack;

import standin.PluginFiles;

public final class CustomStack {
    private final ItemStack itemStack;

    private CustomStack(ItemStack itemStack) {
        this.itemStack = itemStack;
    }

    /** namespacedId is "<namespace>:<id>"; null when no such item. */
    public static CustomStack getInstance(String namespacedId) {
        int colon = namespacedId.indexOf(':');
        ItemStack item = colon < 0 ? null : PluginFiles.item("ItemsAdder",
                "contents/" + namespacedId.substring(0, colon) + "/items.yml", namespacedId.substring(colon + 1));
        return item == null ? null : new CustomStack(item);
    }

    public ItemStack getItemStack() { return itemStack; }
}
