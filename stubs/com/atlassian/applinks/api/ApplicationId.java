// Stand-in for the host's API (not served by any reachable registry): only the members this plug-in calls. A real host provides it.
package com.atlassian.applinks.api;

import java.util.UUID;

/**
 * The id of an application link: a UUID in text form. A malformed id is an IllegalArgumentException.
 */
public final class ApplicationId {

    private final String id;

    public ApplicationId(String id) {
        if (id == null) {
            throw new IllegalArgumentException("An application id must not be null");
        }
        this.id = UUID.fromString(id).toString();
    }

    public String get() {
        return id;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ApplicationId && ((ApplicationId) o).id.equals(id);
    }

    @Override
    public int hashCode() {
        return id.hashCode();
    }

    @Override
    public String toString() {
        return id;
    }
}
