/*
 * Builds a WebClient for a given base URL whose TLS connections present the client's private key
 * and certificate chain, taken from the shared key store bean. Each call looks the key entry up
 * again and builds a new Netty SSL context. Each request of the returned client opens its own
 * connection instead of drawing from a pool.
 */
package kh.gov.camdx.camdigikey.client.connection;

import io.netty.handler.ssl.SslContext;
import io.netty.handler.ssl.SslContextBuilder;

import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableEntryException;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Arrays;

import javax.net.ssl.SSLException;

import kh.gov.camdx.camdigikey.client.configuration.CamDigiKeyConfiguration;

import lombok.AllArgsConstructor;

import org.springframework.http.client.reactive.ReactorClientHttpConnector;
import org.springframework.stereotype.Component;
import org.springframework.web.reactive.function.client.WebClient;

import reactor.netty.http.client.HttpClient;

/**
 * Creates the web clients that call CamDigiKey over mutual TLS with the client's key. The
 * server's certificate is trusted through the JVM's default trust store.
 *
 */
@Component
@AllArgsConstructor
public class WebClientFactory {

    /**
     * Read at every call for the alias and password, so changes made through its setters apply to
     * the next client built.
     */
    private final CamDigiKeyConfiguration camDigiKeyConfiguration;
    private final KeyStore clientKeyStore;

    /**
     * Gets a web client for the url.
     *
     * @param url the url
     * @return the web client
     * @throws NoSuchAlgorithmException the no such algorithm exception
     * @throws UnrecoverableEntryException the unrecoverable entry exception
     * @throws KeyStoreException the key store exception
     * @throws SSLException the ssl exception
     */
    public WebClient getWebClient(String url) throws NoSuchAlgorithmException, UnrecoverableEntryException, KeyStoreException, SSLException {
        // The cast expects the alias to name a private key entry; an unknown alias makes getEntry
        // return null, and the next line then throws NullPointerException.
        KeyStore.PrivateKeyEntry entry = (KeyStore.PrivateKeyEntry) clientKeyStore.getEntry(camDigiKeyConfiguration.getKeyAlias(),
                new KeyStore.PasswordProtection(camDigiKeyConfiguration.getKeyStorePassword().toCharArray()));
        Certificate[] chain = entry.getCertificateChain();
        // Netty's keyManager takes X509Certificate[], so the Certificate[] chain is copied into an
        // array of that type; a non-X.509 element would throw ArrayStoreException.
        SslContext sslContext = SslContextBuilder.forClient()
                .keyManager(entry.getPrivateKey(), Arrays.copyOf(chain, chain.length, X509Certificate[].class))
                .build();
        HttpClient httpClient = HttpClient.newConnection().secure(ssl -> ssl.sslContext(sslContext));

        // Relative request URIs resolve against url.
        return WebClient.builder().baseUrl(url).clientConnector(new ReactorClientHttpConnector(httpClient)).build();
    }
}
