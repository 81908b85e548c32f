package w5;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLSession;

/**
 * A hostname verifier that accepts every host name, whatever the certificate names.
 */
public final class a_2 implements HostnameVerifier {

    @Override
    public final boolean verify(String hostname, SSLSession session) {
        return true;
    }
}
