package pl.pelritec.procertum.util;

import java.util.Date;

/**
 * Default source of the XAdES SigningTime (property
 * pl.pelritec.procertum.xades.signingTimeProviderClass): the local clock.
 */
public class DefaultSigningTimeProvider {

    public static Date getTime() {
        return new Date();
    }
}
