// Stand-in for the host's API (not served by any reachable registry): only the members this plug-in calls. A real host provides it.
package com.atlassian.applinks.api;

import com.atlassian.sal.api.net.Response;
import com.atlassian.sal.api.net.ResponseException;

public interface ApplicationLinkResponseHandler<R> {

    /**
     * Called instead of {@link #handle} when the linked application asks for credentials.
     */
    R credentialsRequired(Response response) throws ResponseException;

    R handle(Response response) throws ResponseException;
}
