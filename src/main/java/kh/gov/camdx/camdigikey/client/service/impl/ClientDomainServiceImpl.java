/*
 * Mirrors the list of domain strings served by the configured server into the ClientDomain
 * repository and answers membership checks against that stored copy. refreshClientDomains fetches
 * the list with a blocking GET and replaces every stored row, but only when the response reports
 * error 0. For any other code it leaves the table untouched. existsClientDomain reads only the
 * table, so it sees the domains as of the last successful refresh.
 */
package kh.gov.camdx.camdigikey.client.service.impl;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableEntryException;
import java.util.ArrayList;
import java.util.HashMap;

import javax.net.ssl.SSLException;

import kh.gov.camdx.camdigikey.client.configuration.CamDigiKeyConfiguration;
import kh.gov.camdx.camdigikey.client.connection.WebClientFactory;
import kh.gov.camdx.camdigikey.client.model.ClientDomain;
import kh.gov.camdx.camdigikey.client.repository.ClientDomainRepository;
import kh.gov.camdx.camdigikey.client.service.ClientDomainService;

import lombok.AllArgsConstructor;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.web.reactive.function.client.WebClient;

/**
 * The type Client domain service.
 *
 */
@Service
@AllArgsConstructor
public class ClientDomainServiceImpl implements ClientDomainService {

    private final CamDigiKeyConfiguration camDigiKeyConfiguration;
    private final WebClientFactory webClientFactory;
    private final ObjectMapper objectMapper;
    private final ClientDomainRepository clientDomainRepository;
    /**
     * Refresh client domains.
     *
     * @throws NoSuchAlgorithmException the no such algorithm exception
     * @throws UnrecoverableEntryException the unrecoverable entry exception
     * @throws KeyStoreException the key store exception
     * @throws SSLException the ssl exception
     * @throws JsonProcessingException json processing exception
     */
    @Override
    @Transactional
    public void refreshClientDomains() throws NoSuchAlgorithmException, UnrecoverableEntryException, KeyStoreException, SSLException, JsonProcessingException {
        // The URL is the configured base URL with the fixed endpoint path appended by plain
        // concatenation.
        WebClient connection = webClientFactory.getWebClient(camDigiKeyConfiguration.getServerBasedUrl() + "/api/v3.0/service-account/domain");

        // block() waits for the whole body. With retrieve, a non-2xx status surfaces as an
        // exception that propagates out of the method before any row is touched.
        String responseStr = connection.get().retrieve().bodyToMono(String.class).block();

        HashMap<String, Object> response = objectMapper.readValue(responseStr, HashMap.class);
        // The response is parsed into a raw map, so "error" arrives as a boxed number. A missing
        // key gives null, and unboxing it throws. Any non-zero code skips the refresh.
        if ((Integer)response.get("error") == 0) {
            // The deletes and inserts run in one transaction, so a failed save that throws rolls
            // back to the old rows instead of leaving the table empty.
            clientDomainRepository.deleteAll();
            clientDomainRepository.flush();

            // Each string in "data" becomes one new ClientDomain row. An empty list leaves the
            // table empty.
            for (String clientDomainStr : (ArrayList<String>)response.get("data")) {
                ClientDomain clientDomain = new ClientDomain();
                clientDomain.setDomain(clientDomainStr);
                clientDomainRepository.saveAndFlush(clientDomain);
            }


            clientDomainRepository.findAll();
        }
    }

    @Override
    public boolean existsClientDomain(String domain) {
        // Only the stored table is consulted; no remote call is made here.
        return clientDomainRepository.existsClientDomainByDomain(domain);
    }


}
