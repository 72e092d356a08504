/*
 * Abstract bridge to OkHttp internals. A concrete subclass, assigned to the static field a,
 * exposes header parsing, TLS spec application, connection-pool access and exchange handling
 * through short-named methods.
 */
package tb;

import javax.net.ssl.SSLSocket;

import okhttp3.Address;
import okhttp3.ConnectionPool;
import okhttp3.ConnectionSpec;
import okhttp3.Headers;
import okhttp3.Response;
import okhttp3.internal.connection.Exchange;
import okhttp3.internal.connection.RealConnectionPool;

public abstract class a_2 {
    /**
     * Nothing here assigns it, so it must be set before any caller uses it.
     */
    public static a_2 a;

    public abstract void a(Headers.Builder builder, String line);

    public abstract void b(Headers.Builder builder, String name, String value);

    public abstract void c(ConnectionSpec tls, SSLSocket sslSocket, boolean isFallback);

    public abstract RealConnectionPool h(ConnectionPool pool);

    public abstract void g(Response.Builder builder, Exchange call);

    public abstract Exchange f(Response request);

    public abstract boolean e(Address cache1, Address cache2);

    public abstract int d(Response.Builder builder);
}
