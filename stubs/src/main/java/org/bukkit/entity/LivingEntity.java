// Stand-in for the Paper API.
package org.bukkit.entity;

public interface LivingEntity extends Entity {
    /** The player who killed this entity, or null. */
    Player getKiller();
}
