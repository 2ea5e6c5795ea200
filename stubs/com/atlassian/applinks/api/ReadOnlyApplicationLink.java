// Stand-in for the host's API (not served by any reachable registry): only the members this plug-in calls. A real host provides it.
package com.atlassian.applinks.api;

import java.net.URI;

public interface ReadOnlyApplicationLink {

    ApplicationId getId();

    String getName();

    URI getDisplayUrl();

    ApplicationLinkRequestFactory createAuthenticatedRequestFactory();
}
