// Part of the stand-in for the Paper server API (paper-api is not served here).
package io.papermc.paper.plugin.configuration;

public interface PluginMeta {
    String getName();
    String getVersion();
}
