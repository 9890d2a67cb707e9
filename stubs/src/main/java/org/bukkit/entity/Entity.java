// Stand-in for the Paper API.
package org.bukkit.entity;

import java.util.UUID;

import org.bukkit.Location;

public interface Entity {
    EntityType getType();
    UUID getUniqueId();
    Location getLocation();
}
