// Stand-in for PacketEvents (PacketWrapper): base of packets; toString prints the class name and its own fields.
package org.veltalio.libs.packetevents.wrapper;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Arrays;
import java.util.StringJoiner;

/**
 * Holds no buffer and has no read or write, unlike PacketEvents' PacketWrapper; here it only
 * prints.
 */
public abstract class PacketWrapper<T extends PacketWrapper<T>> {
    @Override
    public String toString() {
        StringJoiner s = new StringJoiner(", ", getClass().getSimpleName() + "{", "}");
        for (Field f : getClass().getDeclaredFields()) {
            if (Modifier.isStatic(f.getModifiers())) continue;
            f.setAccessible(true);
            try {
                Object v = f.get(this);
                s.add(f.getName() + "=" + (v instanceof int[] a ? Arrays.toString(a) : String.valueOf(v)));
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
        return s.toString();
    }
}
