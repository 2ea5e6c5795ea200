// Stand-in for the host's API (not served by any reachable registry): only the members this plug-in calls. A real host provides it.
package com.atlassian.applinks.api;

import com.atlassian.sal.api.net.Request.MethodType;

public interface ApplicationLinkRequestFactory {

    /**
     * @param url the path, relative to the linked application's base URL
     */
    ApplicationLinkRequest createRequest(MethodType methodType, String url) throws CredentialsRequiredException;
}
