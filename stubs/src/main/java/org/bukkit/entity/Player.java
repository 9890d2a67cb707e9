// Stand-in for the Paper API: an online player (messages and books come through Adventure's Audience).
package org.bukkit.entity;

import org.bukkit.Location;
import org.bukkit.command.CommandSender;

public interface Player extends LivingEntity, CommandSender {
    void playSound(Location location, String sound, float volume, float pitch);
}
