/*
 * run takes the first argument as a job name, and call maps that name to one service method,
 * handing it the remaining arguments. The result, or the class and message of any exception, is
 * printed through the shared ObjectMapper. Every failure, a missing argument included, ends up in
 * that printed JSON and does not stop the run with a stack trace.
 */
package example;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import kh.gov.camdx.camdigikey.client.service.ClientDomainService;
import kh.gov.camdx.camdigikey.client.service.SSOAuthenticationService;
import kh.gov.camdx.camdigikey.client.service.SignerCertificateService;

import lombok.AllArgsConstructor;

import org.springframework.boot.CommandLineRunner;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.builder.SpringApplicationBuilder;

/**
 * The library's example: a Spring Boot application that makes one call on the library's services,
 * named with its arguments on the command line, and prints what came back as JSON. Its settings
 * are in example.properties.
 */
@SpringBootApplication
@AllArgsConstructor
public class CamDigiKeyExample implements CommandLineRunner {

    /**
     * Supplied by the library's auto-configuration and by Boot's Jackson setup, through the Lombok
     * constructor.
     */
    private final ClientDomainService clientDomainService;
    private final SignerCertificateService signerCertificateService;
    private final SSOAuthenticationService ssoAuthenticationService;
    private final ObjectMapper objectMapper;

    public static void main(String[] args) {
        // spring.config.name=example makes Boot read example.properties in place of
        // application.properties, and the camdigikey.* settings are bound from there.
        new SpringApplicationBuilder(CamDigiKeyExample.class).properties("spring.config.name=example").run(args);
    }

    @Override
    public void run(String... args) throws Exception {
        Object result;
        try {
            // With no arguments, args[0] throws ArrayIndexOutOfBoundsException, and the catch
            // below turns it into the printed result.
            result = call(args[0], Arrays.copyOfRange(args, 1, args.length));
        } catch (Exception e) {
            // Map.of refuses null values, so String.valueOf turns a null message into the text
            // null.
            result = Map.of("exception", e.getClass().getName(), "message", String.valueOf(e.getMessage()));
        }
        System.out.println(objectMapper.writerWithDefaultPrettyPrinter().writeValueAsString(result));
    }

    private Object call(String job, String... args) throws Exception {
        switch (job) {
            case "refresh-domains":
                clientDomainService.refreshClientDomains();
                return "refreshed";
            case "domain-exists":
                return clientDomainService.existsClientDomain(args[0]);
            case "signer-certificate":
                X509Certificate certificate = signerCertificateService.signerCertificate();
                // Reduced to the subject name and the expiry, written as an ISO-8601 instant.
                return Map.of("subject", certificate.getSubjectX500Principal().getName(), "notAfter", certificate.getNotAfter().toInstant().toString());
            case "organization-token":
                return ssoAuthenticationService.getOrganizationAccessToken();
            case "login-token":
                Map<String, String> callbackVars = new HashMap<>();
                for (String pair : args) {
                    // The limit of 2 keeps any further = in the value, so a=b=c gives the name a
                    // and the value b=c; a pair without = has no nameValue[1], and the job fails.
                    String[] nameValue = pair.split("=", 2);
                    callbackVars.put(nameValue[0], nameValue[1]);
                }
                // With no pairs, the overload without callback variables is called.
                return callbackVars.isEmpty() ? ssoAuthenticationService.getLoginToken() : ssoAuthenticationService.getLoginToken(callbackVars);
            case "user-access-token":
                return ssoAuthenticationService.getUserAccessToken(args[0]);
            case "user-info":
                return ssoAuthenticationService.getUserInfo(args[0]);
            case "refresh-token":
                return ssoAuthenticationService.refreshUserAccessToken(args[0]);
            case "token-status":
                return ssoAuthenticationService.getAccessTokenStatus(args[0]);
            case "validate-jwt":
                return ssoAuthenticationService.validateJwt(args[0]);
            case "logout":
                return ssoAuthenticationService.logoutAccessToken(args[0]);
            case "lookup":
                // Needs two arguments: the access token, then the personal code to look up.
                return ssoAuthenticationService.lookupUserProfile(args[0], args[1]);
            case "verify-account-token":
                return ssoAuthenticationService.verifyAccountToken(args[0]);
            default:
                // An unknown name comes out as the printed exception JSON.
                throw new IllegalArgumentException("unknown job " + job);
        }
    }
}
