// Part of the stand-in for the Paper server API (paper-api is not served here).
package io.papermc.paper.datacomponent.item;

import java.util.UUID;

public interface ResolvableProfile {
    UUID uuid();
    String name();

    static Builder resolvableProfile() { return new Builder(); }

    final class Builder {
        private UUID uuid;
        private String name;

        public Builder uuid(UUID value) { uuid = value; return this; }
        public Builder name(String value) { name = value; return this; }

        public ResolvableProfile build() {
            UUID id = uuid; String profileName = name;
            return new ResolvableProfile() {
                public UUID uuid() { return id; }
                public String name() { return profileName; }
            };
        }
    }
}
