/*
 * Guards incoming notification messages with a shared secret carried in the "secret" query
 * parameter. The constructor stores a non-empty secret as a Jenkins Secret, or null to turn the
 * check off. getQueryString builds the parameter to append to the endpoint URL, and
 * getMaskedQueryString builds the same parameter with a fixed mask for display. validateMessage
 * checks a request against the stored value, and the nested descriptor supplies a freshly
 * generated secret to the configuration page.
 */
package com.cloudbees.opscenter.plugins.notification.endpoint.messages;

import com.cloudbees.opscenter.plugins.notification.endpoint.exceptions.ForbiddenNotificationException;
import com.cloudbees.opscenter.plugins.notification.endpoint.util.HmacUtils;

import edu.umd.cs.findbugs.annotations.Nullable;

import hudson.model.Descriptor;
import hudson.util.Secret;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.kohsuke.stapler.bind.JavaScriptMethod;

public abstract class QueryParamSecretMessageHandler extends MessageHandler {

    private static final Logger LOGGER = Logger.getLogger(QueryParamSecretMessageHandler.class.getName());
    private static final String SECRET_QUERY_PARAM = "secret";
    public static final String SECRET_QUERY_MASK = "XXXXXX";

    @Nullable
    private final Secret secret;

    public QueryParamSecretMessageHandler(String format, boolean enforceWhitelist, String whitelist, String secret){
        super(format, enforceWhitelist, whitelist);
        // An empty string counts as no secret, so a blank field disables validation and both query
        // strings come out empty.
        this.secret = secret != null && !"".equals(secret) ? Secret.fromString(secret) : null;
    }

    public QueryParamSecretMessageHandler(String format) {
        super(format);
        this.secret = null;
    }

    @Override
    public String getQueryString() {
        // The plain text is URL-encoded so characters such as & or = cannot split the parameter;
        // for example, the secret "a&b" yields "?secret=a%26b".
        return this.secret == null ? "" : String.format("?%s=%s", SECRET_QUERY_PARAM, encodeQueryParam(this.secret.getPlainText()));
    }

    @Override
    public String getMaskedQueryString() {
        return this.secret == null ? "" : String.format("?%s=%s", SECRET_QUERY_PARAM, encodeQueryParam(SECRET_QUERY_MASK));
    }

    @Override
    public boolean validateMessage(HttpServletRequest req, String message) throws ForbiddenNotificationException {
        boolean valid = false;
        if (secret == null) { // if no secret then every message is valid
            valid = true;
        } else {
            String[] secretValues = req.getParameterValues(SECRET_QUERY_PARAM);
            // A missing parameter or a repeated one, such as ?secret=x&secret=y, leaves valid
            // false and leads to the exception below.
            if (secretValues == null || secretValues.length != 1) {
                // invalid messages
            } else {
                String secretValue = secretValues[0];
                // Both sides are compared as UTF-8 bytes with MessageDigest.isEqual, whose running
                // time does not depend on where the first mismatch falls.
                if (MessageDigest.isEqual(secret.getPlainText().getBytes(StandardCharsets.UTF_8), secretValue.getBytes(StandardCharsets.UTF_8))){
                    valid = true;
                }
            }
        }
        if (!valid){
           throw new ForbiddenNotificationException("Message signature not valid in query parameter '"+SECRET_QUERY_PARAM+"'");
        }
        // Only true is ever returned; a failed check is reported through the exception.
        return true;
    }

    private static String encodeQueryParam(String plainText) {
        String encoded;
        try {
            encoded = URLEncoder.encode(plainText, StandardCharsets.UTF_8.name());
        } catch (UnsupportedEncodingException e) {
            LOGGER.warning("Failed to convert secret value using " + StandardCharsets.UTF_8.name());
            encoded = plainText;
        }
        return encoded;
    }

    public static class DescriptorImpl extends Descriptor<MessageHandler> {

        @JavaScriptMethod
        public String randomSecret() throws NoSuchAlgorithmException {
            // Called from the browser through Stapler's JavaScript proxy, and returns whatever
            // HmacUtils.generateSecret produces for 32.
            return HmacUtils.generateSecret(32);
        }

    }

}
