// Stand-in for the host's API (not served by any reachable registry): only the members this plug-in calls. A real host provides it.
package com.atlassian.sal.api.net;

public interface Request {

    enum MethodType {
        GET
    }
}
