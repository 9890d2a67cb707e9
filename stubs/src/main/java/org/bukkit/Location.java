// Stand-in for the Paper API: a position, only handed back to playSound.
package org.bukkit;

public record Location(double x, double y, double z) {
}
