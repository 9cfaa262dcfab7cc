package kh.gov.camdx.camdigikey.client.service;

import java.nio.file.Path;
import java.util.List;

import org.springframework.boot.SpringBootConfiguration;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;

import standin.SsoStandIn;

/**
 * Runs the library as a Spring Boot application wires it (auto-configuration, H2 in memory)
 * against the SSO server stand-in, started once for all tests.
 */
@SpringBootTest(classes = StandInTest.Application.class)
abstract class StandInTest {
    static SsoStandIn standIn;

    @SpringBootConfiguration
    @EnableAutoConfiguration
    static class Application {
    }

    @DynamicPropertySource
    static void serverBasedUrl(DynamicPropertyRegistry registry) throws Exception {
        // Property registration runs for each test context, so the null check keeps it to one
        // server per JVM.
        if (standIn == null) {
            // Port 0 lets the system pick a free port, and the key files must already exist under
            // target/keys.
            standIn = new SsoStandIn(0, Path.of("target/keys"), List.of("app.example.kh", "shop.example.kh"));
        }
        registry.add("camdigikey.server-based-url", () -> "https://localhost:" + standIn.port());
    }
}
