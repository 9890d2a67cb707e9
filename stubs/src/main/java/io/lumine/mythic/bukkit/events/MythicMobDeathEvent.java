// Stand-in for MythicMobs: fired when a MythicMobs mob dies (the stand-in server's "mythickill").
package io.lumine.mythic.bukkit.events;

import io.lumine.mythic.api.mobs.MythicMob;

import org.bukkit.entity.LivingEntity;
import org.bukkit.event.Event;

public class MythicMobDeathEvent extends Event {
    private final LivingEntity killer;
    private final MythicMob mobType;

    public MythicMobDeathEvent(LivingEntity killer, MythicMob mobType) {
        this.killer = killer;
        this.mobType = mobType;
    }

    public LivingEntity getKiller() { return killer; }
    public MythicMob getMobType() { return mobType; }
}
