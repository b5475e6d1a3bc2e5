package pl.pelritec.procertum.xades;

import java.io.IOException;
import java.io.InputStream;

import pl.pelritec.procertum.VerifyProperties;
import pl.pelritec.procertum.exception.PKIException;

/**
 * Fabryka służąca do tworzenia obiektów weryfikujących podpisy komputerowe XAdES
 * 
 */
class VerifierFactory {

    /**
     * Tworzy obiekt weryfikujący podpisy komputerowe formatu XAdES w
     * zależności od wybranego formatu weryfikacji
     * @param format wybrany format weryfikacji; gdy jest null tworzony weryfikator wyłącznie sprawdza integralność podpisu 
     * @param signature strumień z podpisem komputerowym formatu XAdES
     * @param props parametry weryfikacji
     * @return null == format ? new XAdESIntegrityVerifier(signature, props) : new XAdESArchiveVerifier(signature, props, format)
     * @throws IOException gdy występuje błąd odczytu strumienia
     * @throws PKIException
     */
    public static AbstractXAdESVerifier create(ValidationDataFormat format, InputStream signature, VerifyProperties props) throws IOException, PKIException {
        
        // A null format means integrity checking only, with no validation data format at all.
        if (null == format) {
            return new XAdESIntegrityVerifier(signature, props);
        }
        // Every listed format, from XADES up to XADES_A, goes to the archive verifier, which
        // delegates the lower levels to its superclasses.
        switch (format) {
        case XADES: 
        case XADES_T: 
        case XADES_C:
        case XADES_X_TYPE_1:
        case XADES_X_TYPE_2:
        case XADES_X_LONG_TYPE_1:
        case XADES_X_LONG_TYPE_2:
        case XADES_A:
            return new XAdESArchiveVerifier(signature, props, format);
        // Any enum constant that is not listed here is rejected rather than quietly falling back
        // to a lower level.
        default:
            throw new IllegalArgumentException("Incorrect format parameter value");
        }
    }
}
