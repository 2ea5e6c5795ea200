// Stand-in for the host's API (not served by any reachable registry): only the members this plug-in calls. A real host provides it.
package com.atlassian.applinks.api;

public interface ReadOnlyApplicationLinkService {

    Iterable<ReadOnlyApplicationLink> getApplicationLinks(Class<?> type);

    /**
     * @return null when no link has that id
     */
    ReadOnlyApplicationLink getApplicationLink(ApplicationId id);
}
