package pl.pelritec.procertum.etsi;

import java.io.IOException;
import java.security.NoSuchAlgorithmException;

import pl.pelritec.procertum.VerifyProperties;
import pl.pelritec.procertum.exception.PKIException;

/**
 * 
 * <h1>Creates appropriate implementation of AbstractCertificateVerifier according to ValidationDataFormat enum</h1>
 * 
 * <h2>Description</h2>
 * The VerifierFactory class Creates appropriate implementation of AbstractCertificateVerifier (ArchiveVerifier, SignatureTimestampValidator, SignerIntegrityVerifier) according to 
 * ValidationDataFormat enum.
 * 
 * 
 */
class VerifierFactory
{

    /**
     * A null format yields a verifier limited to integrity; qualified is passed on unchanged.
     */
    public static AbstractCertificateVerifier createVerifier(ValidationDataFormat dataFormat,
            VerifyProperties verProperties, boolean qualified) throws IOException, PKIException, NoSuchAlgorithmException
    {
        if (null == dataFormat)
        {
            return new SignerIntegrityVerifier(qualified);
        }

        switch (dataFormat)
        {
            case ES:
            case ES_T:
            case ES_C:
            case ES_X_TYPE_1:
            case ES_X_TYPE_2:
            case ES_X_LONG_TYPE_1:
            case ES_X_LONG_TYPE_2:
                // Every ES level up to the X-Long types 1 and 2 uses the timestamp validator with
                // the final flag true; plain ES_X_LONG alone passes false. ES_A has its own
                // verifier.
                return new SignatureTimestampValidator(qualified, verProperties, dataFormat, true);
            case ES_X_LONG:
                return new SignatureTimestampValidator(qualified, verProperties, dataFormat, false);
            case ES_A:
                return new ArchiveVerifier(qualified, verProperties);
            // Unreachable for current enum values, but any value added later must be mapped here
            // or it is rejected.
            default:
                throw new IllegalArgumentException("Incorrect format parameter value");
        }

    }
}
