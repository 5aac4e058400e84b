// Stand-in Minecraft server (org.bukkit.entity.Player): an online player driven by the console verbs.
package stubserver;

import java.nio.charset.StandardCharsets;
import java.util.UUID;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.inventory.PlayerInventory;

public class StubPlayer implements Player {
    private final StubServer server;
    private final String name;
    private final UUID uuid;
    private final int entityId;
    private final boolean op;
    private final PlayerInventory inventory = new PlayerInventory();
    volatile Location loc;
    volatile boolean online = true;

    StubPlayer(StubServer server, String name, int entityId, boolean op, Location loc) {
        this.server = server;
        this.name = name;
        this.uuid = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        this.entityId = entityId;
        this.op = op;
        this.loc = loc;
    }

    public int getEntityId() { return entityId; }
    public UUID getUniqueId() { return uuid; }
    public String getName() { return name; }
    public Location getLocation() { return loc.clone(); }
    public Location getEyeLocation() { return getLocation().add(0, 1.62, 0); }
    public EntityType getType() { return EntityType.PLAYER; }
    /**
     * Never dead here, unlike a Bukkit player.
     */
    public boolean isDead() { return false; }
    public World getWorld() { return loc.getWorld(); }
    public PlayerInventory getInventory() { return inventory; }
    public boolean isOnline() { return online; }
    public boolean isOp() { return op; }
    /**
     * Any permission is granted exactly when the player is op; Bukkit checks the permission's own
     * setting and defaults.
     */
    public boolean hasPermission(String permission) { return op; }
    /**
     * Fixed values: always on ground, and never sprinting, sneaking, swimming or gliding, whatever
     * the player does.
     */
    public boolean isOnGround() { return true; }
    public boolean isSprinting() { return false; }
    public boolean isSneaking() { return false; }
    public boolean isSwimming() { return false; }
    public boolean isGliding() { return false; }

    public boolean teleport(Location to) {
        loc = to.clone();
        return true;
    }

    public void sendMessage(String message) { server.print("[to " + name + "] " + message); }

    /** Prints the kick, fires PlayerQuitEvent and removes the player. */
    public void kickPlayer(String reason) {
        server.print("[kick " + name + "] " + reason);
        server.remove(this);
    }
}
