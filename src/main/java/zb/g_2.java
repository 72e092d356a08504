/*
 * OkHttp platform that backs TLS with the Conscrypt provider. u() returns an instance only when
 * the Conscrypt classes load and report that they are available, and null otherwise. For Conscrypt
 * sockets and factories, session tickets, SNI, ALPN, engine-socket mode and the ALPN result go
 * through Conscrypt calls; other sockets fall back to the base Platform. Each SSL context is built
 * on a fresh Conscrypt provider.
 */
package zb;

import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.util.List;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import okhttp3.internal.platform.Platform;

import org.conscrypt.Conscrypt;

public class g_2 extends Platform
{
    private g_2()
    {
    }

    public static g_2 u()
    {
        try
        {
            // Loading the class by name first makes a missing library end in the caught
            // ClassNotFoundException, and u() then returns null.
            Class.forName("org.conscrypt.Conscrypt");
            if (Conscrypt.isAvailable())
            {
                return new g_2();
            }
        }
        catch (ClassNotFoundException ignored)
        {
        }

        return null;
    }

    private Provider v()
    {
        // Called for each context request, so each SSLContext gets its own provider, built with
        // Conscrypt's trust manager.
        return Conscrypt.newProviderBuilder().provideTrustManager().build();
    }

    @Override
    public void configureSslSocketFactory(SSLSocketFactory sslSocketFactory)
    {
        if (Conscrypt.isConscrypt(sslSocketFactory)) Conscrypt.setUseEngineSocket(sslSocketFactory, true);
    }

    @Override
    public void configureTlsExtensions(SSLSocket sslSocket, String hostname, List protocols) throws IOException
    {
        if (Conscrypt.isConscrypt(sslSocket))
        {
            // Enable SNI and session tickets.
            if (hostname != null)
            {
                Conscrypt.setUseSessionTickets(sslSocket, true);
                Conscrypt.setHostname(sslSocket, hostname);
            }

            // Enable ALPN.
            Conscrypt.setApplicationProtocols(sslSocket, (String[]) Platform.alpnProtocolNames(protocols).toArray(new String[0]));
        }
        else
        {
            // Other sockets use the Platform handling.
            super.configureTlsExtensions(sslSocket, hostname, protocols);
        }
    }

    /**
     * @return an SSLContext for TLSv1.3, falling back to TLS
     */
    @Override
    public SSLContext getSSLContext()
    {
        try
        {
            // TLSv1.3 is tried first and then generic TLS. If both fail, the exception from the
            // TLSv1.3 attempt is attached as the cause.
            return SSLContext.getInstance("TLSv1.3", v());
        }
        catch (NoSuchAlgorithmException e)
        {
            try
            {
                return SSLContext.getInstance("TLS", v());
            }
            catch (NoSuchAlgorithmException e1)
            {
                throw new IllegalStateException("No TLS provider", e);
            }
        }
    }

    @Override
    public String getSelectedProtocol(SSLSocket socket)
    {
        if (Conscrypt.isConscrypt(socket))
        {
            return Conscrypt.getApplicationProtocol(socket);
        }
        else
            return super.getSelectedProtocol(socket);
    }
}
