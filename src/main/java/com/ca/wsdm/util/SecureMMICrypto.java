package com.ca.wsdm.util;

/**
 * Stand-in for the manager's sign-in: the password token for a secured (https) manager is the
 * plain value of mmi.password in the agent configuration (wsdm_config.properties).
 */
public class SecureMMICrypto {

    private static final SecureMMICrypto instance = new SecureMMICrypto();

    public static SecureMMICrypto getInstance() {
        return instance;
    }

    public String getToken() throws CryptographicException {
        String token = WsdmProperties.getProperty("mmi.password");
        if (token == null || token.length() == 0) {
            throw new CryptographicException("mmi.password is not set in the agent configuration");
        }
        return token;
    }
}
