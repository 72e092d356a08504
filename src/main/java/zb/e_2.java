package zb;

import android.net.ssl.SSLSockets;

import java.io.IOException;
import java.util.List;

import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;

/**
 * Android supports {@code SSLParameters.setApplicationProtocols()} to configure
 * ALPN and {@code SSLSocket.getApplicationProtocol()} to query the agreed
 * protocol.
 */
class e_2 extends f_2
{
    e_2(Class<?> sslParametersClass)
    {
        super(sslParametersClass, null, null, null, null, null);
    }

    /**
     * Create an Android specific platform attempting to use sockets with
     * applicationProtocol property configured, or null if unsupported.
     */
    public static j_2 w()
    {
        // Returns null unless j_2.p() holds.
        if (!j_2.p()) return null;

        try
        {
            // Requires f_2.x() of at least 29 and the Conscrypt parameters class. If that class is
            // absent, null is returned.
            if (f_2.x() >= 29)
            {
                Class<?> sslParametersClass = Class.forName("com.android.org.conscrypt.SSLParametersImpl");
                return new e_2(sslParametersClass);
            }
        }
        catch (ReflectiveOperationException ignored)
        {
        }
        return null;
    }

    /**
     * Allow {@code socket} to use the TLS session ticket extension.
     */
    private void y(SSLSocket socket)
    {
        // Sockets that SSLSockets does not support are left without session tickets.
        if (SSLSockets.isSupportedSocket(socket))
        {
            SSLSockets.setUseSessionTickets(socket, true);
        }

    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void g(SSLSocket sslSocket, String hostname, List protocols)
    {
        try
        {
            // Enable TLS session tickets on the socket
            y(sslSocket);

            // Configure Application-Layer Protocol Negotiation (ALPN)
            SSLParameters sslParameters = sslSocket.getSSLParameters();
            // Only the protocols kept by j_2.b are offered.
            sslParameters.setApplicationProtocols((String[]) j_2.b(protocols).toArray(new String[0]));
            sslSocket.setSSLParameters(sslParameters);
        }
        catch (IllegalArgumentException e)
        {
            // bad arg
            throw sneakyThrow(new IOException("Android internal error", e));
        }
    }

    @Override
    public String n(SSLSocket socket)
    {
        String selectedProtocol = socket.getApplicationProtocol();
        // The platform returns an empty string when no protocol was agreed. This maps it to null,
        // so callers check one value.
        return (selectedProtocol == null || selectedProtocol.isEmpty()) ? null : selectedProtocol;
    }

    // Throws a checked exception from a method that does not declare it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
    {
        // The IOException escapes unchecked. The return type lets callers write "throw
        // sneakyThrow(...)".
        throw (T) thrown;
    }
}
