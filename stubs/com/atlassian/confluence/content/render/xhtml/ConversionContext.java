// Stand-in for the host's API (not served by any reachable registry): only the members this plug-in calls. A real host provides it.
package com.atlassian.confluence.content.render.xhtml;

public interface ConversionContext {
}
