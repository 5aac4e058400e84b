// Stand-in Minecraft server for running and testing WidAC: loads plug-ins (plugin.yml), runs 20 ticks a
// second with sync/async tasks, dispatches events and commands, keeps bans and reads console verbs.
package stubserver;

import java.io.*;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.*;
import java.util.concurrent.*;
import org.bukkit.*;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.event.*;
import org.bukkit.event.block.Action;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.veltalio.libs.packetevents.PacketEvents;
import org.veltalio.libs.packetevents.protocol.packettype.PacketType;
import org.veltalio.libs.packetevents.protocol.packettype.PacketTypeCommon;
import org.yaml.snakeyaml.Yaml;

public class StubServer implements Server, PluginManager, BanList {
    private static final PrintStream OUT = new PrintStream(System.out, true, StandardCharsets.UTF_8);
    private static volatile StubServer instance;

    private record Handler(Plugin plugin, Listener listener, Method method, EventHandler info) {}

    private final Path plugins;
    private final List<String> output = new ArrayList<>();
    private final List<JavaPlugin> loaded = new CopyOnWriteArrayList<>();
    private final List<Handler> handlers = new CopyOnWriteArrayList<>();
    private final Map<String, StubPlayer> players = new LinkedHashMap<>();
    private final Map<String, String> bans = new ConcurrentHashMap<>();
    private final Queue<String> queue = new ConcurrentLinkedQueue<>();
    private final StubScheduler scheduler = new StubScheduler(this);
    private final World world = () -> "world";
    private final ConsoleCommandSender console = new ConsoleCommandSender() {
        public void sendMessage(String message) { print(message); }
        public boolean isOp() { return true; }
        public boolean hasPermission(String permission) { return true; }
        public String getName() { return "CONSOLE"; }
    };
    private int joins, entityIds;
    private volatile boolean running = true;

    /** A server whose plug-ins live in root/plugins; it becomes StubServer.get() and Bukkit's server. */
    public StubServer(Path root) {
        plugins = root.resolve("plugins");
        instance = this;
        Bukkit.setServer(this);
    }

    public static StubServer get() { return instance; }

    /** Writes the line to stdout and records it for output(). */
    public void print(String line) {
        synchronized (output) {
            output.add(line);
            OUT.println(line);
        }
    }

    /** A copy of every line printed so far. */
    public List<String> output() {
        synchronized (output) {
            return new ArrayList<>(output);
        }
    }

    public static void main(String[] args) throws InterruptedException {
        StubServer s = new StubServer(Path.of(args.length > 0 ? args[0] : "."));
        s.loadPlugins();
        s.enablePlugins();
        Thread console = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                for (String l; (l = in.readLine()) != null; ) {
                    String[] w = l.trim().split("\\s+");
                    if (w[0].equals("wait") && w.length > 1) Thread.sleep(Long.parseLong(w[1]) * 50);
                    else s.queue.add(l);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            s.queue.add("stop");
        }, "console");
        console.setDaemon(true);
        console.start();
        for (long next = System.nanoTime(); s.running; ) {
            s.tick();
            next += 50_000_000L;
            long ms = (next - System.nanoTime()) / 1_000_000;
            if (ms > 0) Thread.sleep(ms);
        }
        System.exit(0);
    }

    /** Loads every plugins/*.jar in name order. */
    public void loadPlugins() {
        File[] jars = plugins.toFile().listFiles((d, n) -> n.endsWith(".jar"));
        if (jars == null) return;
        // Jars load in file-name order, and plugin.yml depend, softdepend and loadbefore entries
        // are not read; Bukkit orders loading by those entries.
        Arrays.sort(jars);
        for (File jar : jars) {
            try {
                loadPlugin(new URLClassLoader(new URL[]{jar.toURI().toURL()}, StubServer.class.getClassLoader()));
            } catch (Exception e) {
                print("[server] Could not load " + jar.getName() + ": " + e);
            }
        }
    }

    /** Loads the plug-in described by the plugin.yml on cl: instantiates main, init, onLoad. */
    public JavaPlugin loadPlugin(ClassLoader cl) {
        URL url = cl instanceof URLClassLoader u ? u.findResource("plugin.yml") : cl.getResource("plugin.yml");
        try (InputStream in = Objects.requireNonNull(url, "no plugin.yml").openStream()) {
            Map<?, ?> yml = new Yaml().load(in);
            String name = String.valueOf(yml.get("name"));
            JavaPlugin p = Class.forName(String.valueOf(yml.get("main")), true, cl)
                    .asSubclass(JavaPlugin.class).getConstructor().newInstance();
            Collection<?> cmds = yml.get("commands") instanceof Map<?, ?> m ? m.keySet() : Set.of();
            p.init(name, plugins.resolve(name).toFile(), cmds, this::print);
            p.onLoad();
            loaded.add(p);
            return p;
        } catch (IOException | ReflectiveOperationException e) {
            throw new IllegalStateException("Could not load plug-in: " + e, e);
        }
    }

    /** onEnable for each loaded plug-in; one that throws is printed and disabled. */
    public void enablePlugins() {
        for (JavaPlugin p : loaded) {
            if (p.isEnabled()) continue;
            print("[server] Enabling " + p.getName());
            try {
                p.setEnabled(true);
            } catch (Throwable t) {
                print("[server] Error enabling " + p.getName() + ": " + t);
                t.printStackTrace();
                disable(p);
            }
        }
    }

    private void disable(JavaPlugin p) {
        try {
            p.setEnabled(false);
        } catch (Throwable t) {
            print("[server] Error disabling " + p.getName() + ": " + t);
            t.printStackTrace();
        }
    }

    /** onDisable for every enabled plug-in, then the async pool shuts down and the loop ends. */
    public void stop() {
        running = false;
        for (JavaPlugin p : loaded) {
            if (!p.isEnabled()) continue;
            print("[server] Disabling " + p.getName());
            disable(p);
        }
        scheduler.shutdown();
    }

    /** One tick: queued console lines (loop mode), then due tasks. */
    public void tick() {
        for (String l; running && (l = queue.poll()) != null; ) run(l);
        scheduler.tick();
    }

    /** Runs one console line on this thread; errors are printed. */
    public void run(String line) {
        try {
            exec(line.stripLeading());
        } catch (RuntimeException e) {
            print("[server] Error in '" + line + "': " + e);
            e.printStackTrace();
        }
    }

    private void exec(String line) {
        if (line.isBlank() || line.startsWith("#")) return;
        String[] w = line.trim().split("\\s+");
        switch (w[0]) {
            case "join" -> join(w[1], w.length > 2 && w[2].equals("op"));
            case "as" -> dispatch(need(w[1]), rest(line, 2));
            case "look" -> {
                StubPlayer p = need(w[1]);
                p.loc.setYaw(Float.parseFloat(w[2]));
                p.loc.setPitch(Float.parseFloat(w[3]));
                inject(p, PacketType.Play.Client.PLAYER_ROTATION);
            }
            case "move" -> {
                StubPlayer p = need(w[1]);
                p.loc.setX(Double.parseDouble(w[2]));
                p.loc.setY(Double.parseDouble(w[3]));
                p.loc.setZ(Double.parseDouble(w[4]));
                inject(p, PacketType.Play.Client.PLAYER_POSITION_AND_ROTATION);
            }
            case "hit" -> callEvent(new EntityDamageByEntityEvent(need(w[1]), need(w[2]), 1.0));
            case "use" -> {
                StubPlayer p = need(w[1]);
                p.getInventory().setHeldItemSlot(Integer.parseInt(w[2]));
                ItemStack item = p.getInventory().getItemInMainHand();
                callEvent(new PlayerInteractEvent(p, Action.RIGHT_CLICK_AIR, item.getType() == Material.AIR ? null : item));
            }
            case "quit" -> {
                StubPlayer p = need(w[1]);
                remove(p);
                print("[server] " + p.getName() + " left");
            }
            case "tab" -> tab(rest(line, 1));
            case "wait" -> {
                for (int i = Integer.parseInt(w[1]); i > 0; i--) {
                    tick();
                    try {
                        Thread.sleep(50);
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                        return;
                    }
                }
            }
            case "stop" -> stop();
            default -> dispatch(console, line);
        }
    }

    /** The line without its first n words (a trailing space is kept). */
    private static String rest(String line, int n) {
        return line.replaceFirst("^\\s*(\\S+\\s+){" + n + "}", "");
    }

    private void inject(StubPlayer p, PacketTypeCommon type) {
        Location l = p.getLocation();
        PacketEvents.injectReceive(p, type, l.getX(), l.getY(), l.getZ(), l.getYaw(), l.getPitch());
    }

    private void join(String name, boolean op) {
        String reason = bans.get(key(name));
        if (reason != null) print("[server] " + name + " can't join: banned: " + reason);
        else if (player(name) != null) print("[server] " + name + " is already online");
        else {
            // No PlayerLoginEvent or PlayerJoinEvent is fired when a player joins here, although
            // quitting fires PlayerQuitEvent; Bukkit fires both on a join.
            StubPlayer p = new StubPlayer(this, name, ++entityIds, op, new Location(world, 3 * joins++, 64, 0));
            synchronized (players) {
                players.put(key(name), p);
            }
            print("[server] " + name + " joined");
        }
    }

    /** Fires PlayerQuitEvent and takes the player off the server. */
    void remove(StubPlayer p) {
        callEvent(new PlayerQuitEvent(p));
        p.online = false;
        synchronized (players) {
            players.remove(key(p.getName()), p);
        }
    }

    /** The online player with that name (any case), or null. */
    public StubPlayer player(String name) {
        synchronized (players) {
            return players.get(key(name));
        }
    }

    private StubPlayer need(String name) {
        StubPlayer p = player(name);
        if (p == null) throw new IllegalArgumentException("no player " + name);
        return p;
    }

    private static String key(String name) { return name.toLowerCase(Locale.ROOT); }

    private static String label(String word) { return word.startsWith("/") ? word.substring(1) : word; }

    private PluginCommand command(String label) {
        for (JavaPlugin p : loaded) {
            PluginCommand c = p.isEnabled() ? p.getCommand(label) : null;
            if (c != null) return c;
        }
        return null;
    }

    /** Runs a command line as the sender; an unknown command sends "Unknown command". */
    public void dispatch(CommandSender sender, String line) {
        String[] w = line.trim().split("\\s+");
        String label = label(w[0]);
        PluginCommand c = command(label);
        // Neither the command's permission nor the executor's return value is checked: Bukkit
        // refuses a sender who lacks the command's permission, and it sends the usage message when
        // onCommand returns false.
        if (c == null || c.getExecutor() == null) sender.sendMessage("Unknown command");
        else c.getExecutor().onCommand(sender, c, label, Arrays.copyOfRange(w, 1, w.length));
    }

    private void tab(String line) {
        String[] w = line.split(" ", -1);
        String label = label(w[0]);
        PluginCommand c = command(label);
        List<String> r = c == null || c.getTabCompleter() == null ? null
                : c.getTabCompleter().onTabComplete(console, c, label, Arrays.copyOfRange(w, 1, w.length));
        print("[tab] " + (r == null ? "" : String.join(", ", r)));
    }

    // Server

    public ConsoleCommandSender getConsoleSender() { return console; }
    public BukkitScheduler getScheduler() { return scheduler; }
    public PluginManager getPluginManager() { return this; }
    /**
     * The type is ignored, so IP bans land in this same name list; Bukkit keeps a separate list
     * for BanList.Type.IP.
     */
    public BanList getBanList(BanList.Type type) { return this; }

    public Collection<? extends Player> getOnlinePlayers() {
        synchronized (players) {
            return new ArrayList<>(players.values());
        }
    }

    public Player getPlayer(UUID id) {
        for (Player p : getOnlinePlayers()) if (p.getUniqueId().equals(id)) return p;
        return null;
    }

    // PluginManager

    /** Registers the listener's @EventHandler methods that take one Event. */
    public void registerEvents(Listener listener, Plugin plugin) {
        // Registration is accepted from a plug-in that is not enabled, where Bukkit throws
        // IllegalPluginAccessException. Handlers are also kept after their plug-in is disabled and
        // are only skipped in callEvent; Bukkit unregisters them, but here they act again if the
        // plug-in is re-enabled.
        Set<Method> methods = new LinkedHashSet<>(Arrays.asList(listener.getClass().getMethods()));
        methods.addAll(Arrays.asList(listener.getClass().getDeclaredMethods()));
        for (Method m : methods) {
            EventHandler info = m.getAnnotation(EventHandler.class);
            if (info == null || m.getParameterCount() != 1 || !Event.class.isAssignableFrom(m.getParameterTypes()[0])) continue;
            m.setAccessible(true);
            handlers.add(new Handler(plugin, listener, m, info));
        }
    }

    public boolean isPluginEnabled(String name) {
        // Always true for PlaceholderAPI, whether or not it is loaded; Bukkit answers true only
        // for a plug-in that is loaded and enabled.
        if (name.equals("PlaceholderAPI")) return true;
        for (JavaPlugin p : loaded) if (p.getName().equals(name) && p.isEnabled()) return true;
        return false;
    }

    /** Calls the enabled plug-ins' handlers for the event, LOWEST to MONITOR. */
    public void callEvent(Event event) {
        List<Handler> hs = new ArrayList<>(handlers);
        hs.sort(Comparator.comparing((Handler h) -> h.info().priority()));
        for (Handler h : hs) {
            if (!h.plugin().isEnabled() || !h.method().getParameterTypes()[0].isInstance(event)) continue;
            if (h.info().ignoreCancelled() && event instanceof Cancellable c && c.isCancelled()) continue;
            try {
                h.method().invoke(h.listener(), event);
            } catch (InvocationTargetException e) {
                print("[SEVERE] Could not pass event " + event.getClass().getSimpleName() + " to " + h.plugin().getName() + ": " + e.getCause());
                e.getCause().printStackTrace();
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    // BanList (NAME)

    public void addBan(String target, String reason, Date expires, String source) {
        // The expiry and source are dropped, so a ban here never runs out; Bukkit stores both and
        // stops counting a ban once its expiry has passed.
        bans.put(key(target), reason == null ? "" : reason);
    }

    public boolean isBanned(String target) { return bans.containsKey(key(target)); }
}
