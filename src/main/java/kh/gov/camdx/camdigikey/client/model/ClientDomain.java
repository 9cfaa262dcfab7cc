/*
 * JPA entity holding one domain that CamDigiKey lists for the client, under a generated id;
 * existence checks query it by domain.
 */
package kh.gov.camdx.camdigikey.client.model;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;

import lombok.Data;

/**
 * A domain of the client, as CamDigiKey lists it.
 *
 */
@Data
@Entity
public class ClientDomain {
    @Id
    @GeneratedValue
    private Long id;
    private String domain;
}
