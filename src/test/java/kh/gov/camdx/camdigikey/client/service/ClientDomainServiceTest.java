/*
 * Checks that refreshing client domains from the configured server stores the listed domain and no
 * other. The second refresh checks that replacing an already stored list still works.
 */
package kh.gov.camdx.camdigikey.client.service;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

class ClientDomainServiceTest extends StandInTest {
    @Autowired
    ClientDomainService clientDomainService;

    @Test
    void refreshStoresTheListedDomains() throws Exception {
        clientDomainService.refreshClientDomains();
        clientDomainService.refreshClientDomains();

        assertTrue(clientDomainService.existsClientDomain("shop.example.kh"));
        assertFalse(clientDomainService.existsClientDomain("other.example.kh"));
    }
}
