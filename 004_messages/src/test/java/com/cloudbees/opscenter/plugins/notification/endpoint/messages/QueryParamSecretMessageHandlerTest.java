/*
 * Tests QueryParamSecretMessageHandler, which expects a shared secret in the "secret" query
 * parameter. It covers how the query string is encoded and masked, which requests validateMessage
 * accepts or refuses, and the descriptor's random secret. Handlers are made as empty anonymous
 * subclasses. Requests are Mockito mocks that answer only getParameterValues("secret").
 */
package com.cloudbees.opscenter.plugins.notification.endpoint.messages;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.cloudbees.opscenter.plugins.notification.endpoint.exceptions.ForbiddenNotificationException;

import javax.servlet.http.HttpServletRequest;

import org.junit.jupiter.api.Test;

class QueryParamSecretMessageHandlerTest {

    private static QueryParamSecretMessageHandler handler(String secret) {
        // The arguments are format "json", no whitelist enforcement, no whitelist, and the secret
        // under test.
        return new QueryParamSecretMessageHandler("json", false, null, secret) {
        };
    }

    private static HttpServletRequest request(String... secrets) {
        HttpServletRequest req = mock(HttpServletRequest.class);
        // Every other request method returns Mockito's default, so the handler sees only the
        // secret values.
        when(req.getParameterValues("secret")).thenReturn(secrets);
        return req;
    }

    @Test
    void secretTravelsEncodedInTheQueryStringAndIsMasked() throws Exception {
        QueryParamSecretMessageHandler handler = handler("a&b=c");

        // The secret is URL-encoded, with "&" becoming %26 and "=" becoming %3D, so it cannot
        // split into extra parameters. The masked form is always six X characters, which hides the
        // secret's length too.
        assertEquals("?secret=a%26b%3Dc", handler.getQueryString());
        assertEquals("?secret=XXXXXX", handler.getMaskedQueryString());
        // Validation compares the decoded value that the request returns, not the encoded text of
        // the query string.
        assertTrue(handler.validateMessage(request("a&b=c"), "{}"));
    }

    @Test
    void noSecretGivesNoQueryStringAndAcceptsEveryRequest() throws Exception {
        // A null secret, an empty secret and the one-argument constructor all mean no secret: both
        // query strings are empty, and a request without the parameter is accepted.
        for (QueryParamSecretMessageHandler handler : new QueryParamSecretMessageHandler[] {handler(null), handler(""), new QueryParamSecretMessageHandler("json") { }}) {
            assertEquals("", handler.getQueryString());
            assertEquals("", handler.getMaskedQueryString());
            assertTrue(handler.validateMessage(request((String[]) null), "{}"));
        }
    }

    @Test
    void missingWrongOrRepeatedSecretIsForbidden() {
        QueryParamSecretMessageHandler handler = handler("s3cret");

        assertThrows(ForbiddenNotificationException.class, () -> handler.validateMessage(request((String[]) null), "{}"));
        assertThrows(ForbiddenNotificationException.class, () -> handler.validateMessage(request("wrong"), "{}"));
        // Sending the right secret twice is refused too, so exactly one value is required.
        assertThrows(ForbiddenNotificationException.class, () -> handler.validateMessage(request("s3cret", "s3cret"), "{}"));
    }

    @Test
    void randomSecretForTheConfigurationForm() throws Exception {
        QueryParamSecretMessageHandler.DescriptorImpl descriptor = new QueryParamSecretMessageHandler.DescriptorImpl();
        String secret = descriptor.randomSecret();

        // Two 32-character draws from 62 symbols coincide with negligible chance, so checking that
        // they differ is reliable.
        assertEquals(32, secret.length());
        assertNotEquals(secret, descriptor.randomSecret());
    }
}
