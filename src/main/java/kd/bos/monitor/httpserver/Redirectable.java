package kd.bos.monitor.httpserver;

import java.io.IOException;

/**
 * An HttpExchange that can answer with a redirect. A handler reaches it by casting its exchange.
 */
public interface Redirectable {

    /**
     * Sends a redirect to the given URL.
     *
     * @param url the URL to redirect to
     * @throws IOException IOException
     */
    void sendRedirect(String url) throws IOException;
}
