/*
 * Stand-in for aacdecoder's handler of icy: URLs, which no registry serves here. An icy: URL
 * names an internet radio stream that is served over HTTP, so it is opened as that HTTP URL.
 */
package com.spoledge.aacdecoder;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

public class IcyURLStreamHandler extends URLStreamHandler {

    @Override
    protected URLConnection openConnection(URL url) throws IOException {
        // Opens a plain HTTP connection; the real handler's connection also accepts servers that
        // answer with an ICY status line.
        return new URL("http", url.getHost(), url.getPort(), url.getFile()).openConnection();
    }
}
