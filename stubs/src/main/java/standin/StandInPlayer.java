// Part of the stand-in Paper server: an online player. What the player is shown goes to the console
// as "[<name>] ..."; the clickable parts of the last book, or of a later message that has some, are kept for "click".
package standin;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.kyori.adventure.inventory.Book;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.event.ClickEvent;

import org.bukkit.Location;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;

final class StandInPlayer implements Player {
    private final StandInServer server;
    private final String name;
    private final UUID uuid;
    private final boolean op;
    final Map<String, Boolean> permissions = new ConcurrentHashMap<>();
    volatile List<ClickEvent> clicks = List.of();

    StandInPlayer(StandInServer server, String name, boolean op) {
        this.server = server;
        this.name = name;
        // As an offline-mode server does, the id follows from the name, so it is the same after a restart.
        this.uuid = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        this.op = op;
    }

    @Override public String getName() { return name; }
    @Override public UUID getUniqueId() { return uuid; }
    @Override public boolean isOp() { return op; }
    @Override public EntityType getType() { return EntityType.PLAYER; }
    @Override public Player getKiller() { return null; }
    @Override public Location getLocation() { return new Location(0, 64, 0); }

    @Override
    public boolean hasPermission(String permission) {
        Boolean explicit = permissions.get(permission.toLowerCase(Locale.ROOT));
        return explicit != null ? explicit : server.permissionDefault(permission, op);
    }

    @Override
    public void sendMessage(String message) {
        sendMessage(Screen.legacy(message));
    }

    @Override
    public void sendMessage(Component message) {
        List<ClickEvent> shown = new ArrayList<>();
        String text = Screen.show(message, shown);
        // A chat line leaves an open book as it is, unless the line itself can be clicked.
        if (!shown.isEmpty()) clicks = shown;
        Out.lines("[" + name + "] ", text);
    }

    @Override
    public void openBook(Book book) {
        List<ClickEvent> shown = new ArrayList<>();
        StringBuilder text = new StringBuilder("book: ").append(Screen.show(book.title(), null))
                .append(" by ").append(Screen.show(book.author(), null));
        for (int i = 0; i < book.pages().size(); i++) {
            text.append("\npage ").append(i + 1).append(':');
            for (String line : Screen.show(book.pages().get(i), shown).split("\n", -1)) {
                text.append("\n| ").append(line);
            }
        }
        clicks = shown;
        Out.lines("[" + name + "] ", text.toString());
    }

    @Override
    public void playSound(Location location, String sound, float volume, float pitch) {
        Out.lines("[" + name + "] ", "sound " + sound + " " + volume + " " + pitch);
    }
}
