// Part of the stand-in for the Paper server API (paper-api is not served here).
package org.bukkit.block.data;

public interface Openable extends BlockData {
    boolean isOpen();
    void setOpen(boolean open);
}
