// Stand-in for the Paper API: a command that a plug-in declares in its plugin.yml.
package org.bukkit.command;

import java.util.List;

import org.bukkit.plugin.Plugin;

public final class PluginCommand extends Command {
    private final Plugin owner;
    private CommandExecutor executor;
    private TabCompleter tabCompleter;

    public PluginCommand(String name, List<String> aliases, Plugin owner) {
        super(name, aliases);
        this.owner = owner;
    }

    public Plugin getPlugin() { return owner; }
    /**
     * Null until set here; on Paper it defaults to the owning plug-in.
     */
    public CommandExecutor getExecutor() { return executor; }
    public TabCompleter getTabCompleter() { return tabCompleter; }
    public void setExecutor(CommandExecutor executor) { this.executor = executor; }
    public void setTabCompleter(TabCompleter tabCompleter) { this.tabCompleter = tabCompleter; }
}
