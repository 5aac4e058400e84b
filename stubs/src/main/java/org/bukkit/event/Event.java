// Stand-in for the Bukkit API (org.bukkit.event.Event): base of all events.
package org.bukkit.event;

public abstract class Event {
}
