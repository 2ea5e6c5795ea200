// Stand-in for the host's API (not served by any reachable registry): only the members this plug-in calls. A real host provides it.
package com.atlassian.sal.api.net;

import java.io.InputStream;

public interface Response {

    int getStatusCode();

    boolean isSuccessful();

    InputStream getResponseBodyAsStream() throws ResponseException;

    String getResponseBodyAsString() throws ResponseException;
}
