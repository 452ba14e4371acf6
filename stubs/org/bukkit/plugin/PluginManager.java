package org.bukkit.plugin;

import io.papermc.paper.plugin.configuration.PluginMeta;

import java.io.Reader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

import org.bukkit.Server;
import org.bukkit.event.Cancellable;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.plugin.java.JavaPlugin;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;

/**
 * Stand-in for Bukkit's PluginManager: loads plug-ins from their plugin.yml, enables and disables
 * them, and delivers events to the handlers they register.
 */
public class PluginManager {

    private record Handler(Listener listener, Method method, EventHandler settings) {}

    private final Server server;
    private final Map<String, Plugin> plugins = new HashMap<>();
    /** Kept sorted by priority; registration order breaks ties. */
    private final List<Handler> handlers = new ArrayList<>();

    public PluginManager(Server server) {
        this.server = server;
    }

    /** The plug-in with that plugin.yml name, or null when none is loaded. */
    public Plugin getPlugin(String name) {
        return plugins.get(name);
    }

    /**
     * Reads a plugin.yml (name, version, main, commands), builds the main class and gives it its
     * name, data folder and commands, as the server does before enabling it.
     */
    @SuppressWarnings("unchecked")
    public Plugin loadPlugin(Reader descriptor) throws ReflectiveOperationException {
        Map<String, Object> yml = new Yaml(new SafeConstructor(new LoaderOptions())).load(descriptor);
        JavaPlugin plugin = (JavaPlugin) Class.forName(String.valueOf(yml.get("main")))
                .getDeclaredConstructor().newInstance();
        PluginMeta meta = new PluginMeta(String.valueOf(yml.get("name")), String.valueOf(yml.get("version")));
        Map<String, Object> commands = (Map<String, Object>) yml.getOrDefault("commands", Map.of());
        plugin.init(server, meta, commands.keySet());
        plugins.put(meta.getName(), plugin);
        return plugin;
    }

    public void enablePlugin(Plugin plugin) {
        ((JavaPlugin) plugin).setEnabled(true);
    }

    /**
     * Bukkit also unregisters the plug-in's handlers and cancels its tasks; here its handlers
     * still receive events.
     */
    public void disablePlugin(Plugin plugin) {
        ((JavaPlugin) plugin).setEnabled(false);
    }

    /** Registers each @EventHandler method of the listener, by its one parameter's type. */
    public void registerEvents(Listener listener, Plugin plugin) {
        // Only public methods are found; Bukkit also registers the listener class's own non-public
        // handlers.
        for (Method method : listener.getClass().getMethods()) {
            EventHandler settings = method.getAnnotation(EventHandler.class);
            if (settings != null && method.getParameterCount() == 1) {
                handlers.add(new Handler(listener, method, settings));
            }
        }
        handlers.sort(Comparator.comparing(h -> h.settings().priority()));
    }

    /**
     * Calls each handler of the event's type in priority order, skipping a cancelled event for
     * handlers that ignore cancelled ones. A failing handler is logged and the rest still run.
     */
    public void callEvent(Object event) {
        for (Handler handler : handlers) {
            if (!handler.method().getParameterTypes()[0].isInstance(event)) continue;
            if (handler.settings().ignoreCancelled() && event instanceof Cancellable c && c.isCancelled()) continue;
            try {
                handler.method().invoke(handler.listener(), event);
            } catch (InvocationTargetException | IllegalAccessException e) {
                Throwable cause = e instanceof InvocationTargetException ite ? ite.getCause() : e;
                server.getLogger().log(Level.SEVERE, handler.listener().getClass().getSimpleName()
                        + " failed on " + event.getClass().getSimpleName(), cause);
            }
        }
    }
}
