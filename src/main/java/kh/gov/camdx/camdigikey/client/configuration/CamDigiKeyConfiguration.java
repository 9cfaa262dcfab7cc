/*
 * Holds the camdigikey.* settings and turns two of them into shared beans: the PKCS12 client key
 * store, which WebClientFactory opens for mutual TLS, and the trusted root certificate that the
 * signer certificate chain is checked against. Both bean methods run after the properties are
 * bound to this object and read their files once, when the context starts, so a missing file or a
 * wrong password stops startup instead of failing later calls.
 */
package kh.gov.camdx.camdigikey.client.configuration;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import lombok.Getter;
import lombok.Setter;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * The CamDigiKey client settings, bound to the {@code camdigikey.*} properties.
 *
 */
@Getter
@Setter
@Configuration
@ConfigurationProperties(prefix = "camdigikey")
public class CamDigiKeyConfiguration {

    /**
     * Base URL of the CamDigiKey server; request paths such as /login are appended to it.
     */
    private String serverBasedUrl;
    private String clientId;
    private String clientDomain;
    /**
     * Path of the PKCS12 key store that holds the client's private key and certificate chain.
     */
    private String keyStorePath;
    /**
     * Opens the key store here and also unlocks the private key entry in WebClientFactory, so the
     * store and the key entry must share this password.
     */
    private String keyStorePassword;
    private String keyAlias;
    /**
     * Path of the PEM file of the root certificate that the signer certificate chain must verify against.
     */
    private String trustedRootCertPath;

    /**
     * The client key store, loaded once.
     *
     * @return the key store
     * @throws GeneralSecurityException the general security exception
     * @throws IOException the io exception
     */
    @Bean
    public KeyStore clientKeyStore() throws GeneralSecurityException, IOException {
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream inputStream = new FileInputStream(keyStorePath)) {
            keyStore.load(inputStream, keyStorePassword.toCharArray());
        }
        return keyStore;
    }

    /**
     * The trusted root certificate.
     *
     * @return the x509 certificate
     * @throws GeneralSecurityException the general security exception
     * @throws IOException the io exception
     */
    @Bean
    public X509Certificate trustedRootCert() throws GeneralSecurityException, IOException {
        try (InputStream inputStream = new FileInputStream(trustedRootCertPath)) {
            // generateCertificate reads the first certificate in the stream, PEM or DER, and the
            // cast holds because the factory is X.509.
            return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(inputStream);
        }
    }
}
