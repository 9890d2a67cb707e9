// Part of the stand-in Paper server: Adventure's ClickCallback.Provider (found through
// META-INF/services, as a real server provides one). A callback becomes a command that the
// console's "click" runs, for as many uses and as long as its options allow.
package standin;

import java.time.Instant;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import net.kyori.adventure.audience.Audience;
import net.kyori.adventure.text.event.ClickCallback;
import net.kyori.adventure.text.event.ClickEvent;

public final class Callbacks implements ClickCallback.Provider {
    static final String COMMAND = "/standin:callback ";

    private record Entry(ClickCallback<Audience> callback, AtomicInteger usesLeft, Instant expires) {
    }

    private static final Map<String, Entry> CALLBACKS = new ConcurrentHashMap<>();

    @Override
    public ClickEvent create(ClickCallback<Audience> callback, ClickCallback.Options options) {
        String id = UUID.randomUUID().toString();
        CALLBACKS.put(id, new Entry(callback, new AtomicInteger(options.uses()), Instant.now().plus(options.lifetime())));
        return ClickEvent.runCommand(COMMAND + id);
    }

    /** Runs the callback named by the command; false when it is unknown, used up or expired. */
    static boolean run(String command, Audience audience) {
        Entry entry = CALLBACKS.get(command.substring(COMMAND.length()).trim());
        if (entry == null || Instant.now().isAfter(entry.expires())) return false;
        if (entry.usesLeft().get() != ClickCallback.UNLIMITED_USES && entry.usesLeft().getAndDecrement() <= 0) {
            return false;
        }
        entry.callback().accept(audience);
        return true;
    }
}
