package com.welvoza.iiyh;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.URI;
import java.util.List;

/**
 * A lost connection while it is open: every request goes through a proxy that hangs up at once,
 * so each one fails as it would on a dropped network.
 */
public final class Offline implements AutoCloseable {
    private final ProxySelector before = ProxySelector.getDefault();
    private final ServerSocket hangUp;

    public Offline() throws IOException {
        hangUp = new ServerSocket(0);
        Thread t = new Thread(() -> {
            while (true) {
                try (Socket s = hangUp.accept()) {
                } catch (IOException e) {
                    return;
                }
            }
        });
        t.setDaemon(true);
        t.start();
        final Proxy proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", hangUp.getLocalPort()));
        ProxySelector.setDefault(new ProxySelector() {
            public List<Proxy> select(URI uri) {
                return List.of(proxy);
            }

            public void connectFailed(URI uri, SocketAddress sa, IOException e) {
            }
        });
    }

    @Override
    public void close() throws IOException {
        ProxySelector.setDefault(before);
        hangUp.close();
    }
}
