package tb;

import javax.net.ssl.SSLSocket;

import okhttp3.internal.connection.c_2;

import sb.h0_2;
import sb.l_2;
import sb.m_2;
import sb.x_2;

/**
 * Abstract hooks over builder, pool, request and call types; callers reach them through the static
 * a.
 */
public abstract class a_2 {
    public static a_2 a;

    public abstract void a(x_2.a_2 builder, String line);

    public abstract void b(x_2.a_2 builder, String name, String value);

    public abstract void c(m_2 tls, SSLSocket sslSocket, boolean isFallback);

    public abstract okhttp3.internal.connection.f_2 h(l_2 pool);

    public abstract void g(h0_2.a_2 builder, c_2 call);

    public abstract c_2 f(h0_2 request);

    public abstract boolean e(sb.a_2 cache1, sb.a_2 cache2);

    public abstract int d(h0_2.a_2 builder);
}
