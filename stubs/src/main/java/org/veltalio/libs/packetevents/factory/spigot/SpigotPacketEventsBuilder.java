// Stand-in for PacketEvents (SpigotPacketEventsBuilder): builds the API for a plug-in.
package org.veltalio.libs.packetevents.factory.spigot;

import org.bukkit.plugin.java.JavaPlugin;
import org.veltalio.libs.packetevents.PacketEventsAPI;

public final class SpigotPacketEventsBuilder {
    public static PacketEventsAPI<JavaPlugin> build(JavaPlugin plugin) { return new PacketEventsAPI<>(); }
}
