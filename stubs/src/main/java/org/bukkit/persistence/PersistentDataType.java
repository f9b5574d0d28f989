// Part of the stand-in for the Paper server API (paper-api is not served here).
package org.bukkit.persistence;

public interface PersistentDataType<P, C> {
    PersistentDataType<Byte, Byte> BYTE = () -> Byte.class;
    PersistentDataType<String, String> STRING = () -> String.class;

    /**
     * Only the complex type is kept; Paper's types also convert values to and from the stored
     * primitive.
     */
    Class<C> getComplexType();
}
