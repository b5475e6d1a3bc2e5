// Stand-in for the outside CRL distribution point (HTTP GET of the CA's current CRL, built by Bouncy Castle's X509v2CRLBuilder in LocalCa).
package standin.pki;

import com.sun.net.httpserver.HttpExchange;

/**
 * GET /ca.crl answers the CA's CRL signed at the time of the request; GET /ca.crt (or /ca.der)
 * answers the CA certificate (the caIssuers address of the issued certificates).
 */
public class CrlServer extends PkiHttpServer {

    private final LocalCa ca;

    CrlServer(int port, LocalCa ca) {
        super(port);
        this.ca = ca;
    }

    void answer(HttpExchange ex, byte[] body) throws Exception {
        String path = ex.getRequestURI().getPath();
        if (path.endsWith(".crl")) {
            reply(ex, 200, "application/pkix-crl", ca.currentCrl());
        } else if (path.endsWith("/ca.crt") || path.endsWith("/ca.der")) {
            reply(ex, 200, "application/pkix-cert", ca.getCertificate(LocalCa.CA).getEncoded());
        } else {
            reply(ex, 404, "text/plain", ("no such object: " + path + "\n").getBytes("UTF-8"));
        }
    }
}
