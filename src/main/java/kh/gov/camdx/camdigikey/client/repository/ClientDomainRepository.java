package kh.gov.camdx.camdigikey.client.repository;

import kh.gov.camdx.camdigikey.client.model.ClientDomain;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

/**
 * The interface Client domain repository.
 *
 */
@Repository
public interface ClientDomainRepository extends JpaRepository<ClientDomain, Long> {
    /**
     * Tells whether the domain is stored.
     *
     * @param domain the domain
     * @return true when it is stored
     */
    boolean existsClientDomainByDomain(String domain);
}
