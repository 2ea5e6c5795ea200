// Stand-in for the host's API (not served by any reachable registry): only the members this plug-in calls. A real host provides it.
package com.atlassian.applinks.api;

import com.atlassian.sal.api.net.ResponseException;

public interface ApplicationLinkRequest {

    ApplicationLinkRequest setConnectionTimeout(int milliseconds);

    ApplicationLinkRequest setSoTimeout(int milliseconds);

    <R> R execute(ApplicationLinkResponseHandler<R> responseHandler) throws ResponseException;
}
