package iaik.pkcs.pkcs11.provider;

import java.security.AlgorithmParameters;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.security.Signature;
import java.util.ArrayList;
import java.util.List;

import javax.crypto.KeyAgreement;
import javax.crypto.Mac;
import javax.crypto.SecretKeyFactory;

/**
 * Source of software engines for work the token cannot do (software keys, unsupported
 * mechanisms, parameter objects). With a fixed provider only that one is asked; otherwise the
 * installed providers are asked in order, skipping the PKCS#11 providers themselves. Every getter
 * returns null when no provider has the algorithm.
 */
public class DelegateProvider {

    protected Provider provider_;

    /** A delegate asking the installed software providers. */
    public DelegateProvider() {
    }

    /** A delegate asking only the given provider. */
    public DelegateProvider(Provider provider) {
        provider_ = provider;
    }

    public Provider getProvider() {
        return provider_;
    }

    protected List<Provider> candidates() {
        List<Provider> result = new ArrayList<Provider>();
        if (provider_ != null) {
            result.add(provider_);
        } else {
            Provider[] providers = Security.getProviders();
            for (int i = 0; i < providers.length; i++) {
                if (!(providers[i] instanceof IAIKPkcs11)) {
                    result.add(providers[i]);
                }
            }
        }
        return result;
    }

    public MessageDigest getMessageDigest(String algorithm) {
        for (Provider p : candidates()) {
            try {
                return MessageDigest.getInstance(algorithm, p);
            } catch (Exception ex) {
                // try the next one
            }
        }
        return null;
    }

    public Signature getSignature(String algorithm) {
        for (Provider p : candidates()) {
            try {
                return Signature.getInstance(algorithm, p);
            } catch (Exception ex) {
                // try the next one
            }
        }
        return null;
    }

    public KeyFactory getKeyFactory(String algorithm) {
        for (Provider p : candidates()) {
            try {
                return KeyFactory.getInstance(algorithm, p);
            } catch (Exception ex) {
                // try the next one
            }
        }
        return null;
    }

    public SecretKeyFactory getSecretKeyFactory(String algorithm) {
        for (Provider p : candidates()) {
            try {
                return SecretKeyFactory.getInstance(algorithm, p);
            } catch (Exception ex) {
                // try the next one
            }
        }
        return null;
    }

    public Mac getMac(String algorithm) {
        for (Provider p : candidates()) {
            try {
                return Mac.getInstance(algorithm, p);
            } catch (Exception ex) {
                // try the next one
            }
        }
        return null;
    }

    public KeyAgreement getKeyAgreement(String algorithm) {
        for (Provider p : candidates()) {
            try {
                return KeyAgreement.getInstance(algorithm, p);
            } catch (Exception ex) {
                // try the next one
            }
        }
        return null;
    }

    public AlgorithmParameters getParameters(String algorithm) {
        for (Provider p : candidates()) {
            try {
                return AlgorithmParameters.getInstance(algorithm, p);
            } catch (Exception ex) {
                // try the next one
            }
        }
        return null;
    }

    /** A software random generator; null asks for the default algorithm. */
    public SecureRandom getSecureRandom(String algorithm) {
        if (algorithm == null) {
            for (Provider p : candidates()) {
                for (Provider.Service s : p.getServices()) {
                    if (s.getType().equals("SecureRandom")) {
                        try {
                            return SecureRandom.getInstance(s.getAlgorithm(), p);
                        } catch (Exception ex) {
                            // try the next one
                        }
                    }
                }
            }
            return null;
        }
        for (Provider p : candidates()) {
            try {
                return SecureRandom.getInstance(algorithm, p);
            } catch (Exception ex) {
                // try the next one
            }
        }
        return null;
    }
}
