// Part of the stand-in Paper server: the console as a command sender; what it is sent is printed as is.
package standin;

import net.kyori.adventure.text.Component;

import org.bukkit.command.ConsoleCommandSender;

final class ConsoleSender implements ConsoleCommandSender {
    @Override public String getName() { return "CONSOLE"; }
    @Override public boolean hasPermission(String permission) { return true; }
    @Override public boolean isOp() { return true; }

    @Override
    public void sendMessage(String message) {
        sendMessage(Screen.legacy(message));
    }

    @Override
    public void sendMessage(Component message) {
        Out.lines("", Screen.show(message, null));
    }
}
