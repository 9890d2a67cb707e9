// Stand-in for the Paper API: a scheduled task (nothing here is asked of it).
package org.bukkit.scheduler;

public interface BukkitTask {
}
