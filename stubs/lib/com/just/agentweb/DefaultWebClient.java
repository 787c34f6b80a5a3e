// Stand-in for AgentWeb's DefaultWebClient (com.just.agentweb), which no registry serves: only
// the choice HSWebViewActivity passes for links that would open other apps.
package com.just.agentweb;

public final class DefaultWebClient {

    public enum OpenOtherPageWays {
        DISALLOW
    }

    private DefaultWebClient() {
    }
}
