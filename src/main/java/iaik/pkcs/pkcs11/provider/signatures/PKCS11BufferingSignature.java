/*
 * Collects the data of every update in a byte buffer and hands it to the token in one C_Sign or
 * C_Verify call at the end. Before that call, the PKCS#11 operation is initialized again if an
 * earlier operation ended it. After the call, the operation is marked uninitialized and finalized,
 * because the token ends a one-part operation whether it succeeds or fails. Subclasses can
 * override takeData to transform the buffered bytes, for example to hash them, before they go to
 * the token.
 */
package iaik.pkcs.pkcs11.provider.signatures;

import iaik.pkcs.pkcs11.TokenException;
import iaik.pkcs.pkcs11.provider.IAIKPkcs11Exception;
import iaik.pkcs.pkcs11.wrapper.PKCS11Constants;
import iaik.pkcs.pkcs11.wrapper.PKCS11Exception;

import java.io.ByteArrayOutputStream;
import java.security.InvalidKeyException;
import java.security.SignatureException;

/**
 * Base of signatures whose mechanism signs the data in one part (raw RSA, PKCS#1, PSS, ...):
 * the data of the update calls is collected and handed to the token in a single C_Sign or
 * C_Verify call.
 */
public abstract class PKCS11BufferingSignature extends PKCS11Signature {

    /**
     * Grows with each update and is emptied by takeData, so one sign or verify hands over the data
     * written since the previous take.
     */
    protected ByteArrayOutputStream buffer_ = new ByteArrayOutputStream();

    protected PKCS11BufferingSignature() {
        super();
    }

    protected void pkcs11Update(byte[] b, int off, int len) throws SignatureException {
        if (!initialized_) {
            throw new SignatureException("Signature object not initialzed");
        }
        // Only the end is checked here: offset 2 with length 3 on a 4-byte array is rejected,
        // while negative values are left to ByteArrayOutputStream.write, which throws
        // IndexOutOfBoundsException.
        if ((off + len) > b.length) {
            throw new IllegalArgumentException("Arguments must satisfy ((offset + length) <= data.length).");
        }
        buffer_.write(b, off, len);
    }

    protected void reinitialize() {
        if (!pkcs11OperationInitialized_) {
            try {
                initializePkcs11Operation();
            } catch (InvalidKeyException ex) {
                // The partly set up operation is finalized before the unchecked exception is
                // raised to the caller.
                finalizePkcs11Operation();
                throw new IAIKPkcs11Exception("Could not reinitialize PKCS#11 signature for next operation: " + ex);
            }
        }
    }

    protected byte[] takeData() {
        byte[] data = buffer_.toByteArray();
        buffer_.reset();
        return data;
    }

    protected byte[] pkcs11Sign() throws SignatureException {
        if (operationState_ != SIGN) {
            throw new SignatureException("Signature object not in sign state");
        }
        if (!initialized_) {
            throw new SignatureException("Signature object not initialzed");
        }
        // A finished sign or verify clears pkcs11OperationInitialized_, so the token operation is
        // started again here before the data is sent.
        reinitialize();
        byte[] data = takeData();
        try {
            byte[] signature = session_.sign(data);
            pkcs11OperationInitialized_ = false;
            return signature;
        } catch (TokenException ex) {
            pkcs11OperationInitialized_ = false;
            throw new SignatureException(ex.toString());
        } finally {
            finalizePkcs11Operation();
        }
    }

    protected boolean pkcs11Verify(byte[] signature) throws SignatureException {
        if (operationState_ != VERIFY) {
            throw new SignatureException("Signature object not in verify state");
        }
        if (!initialized_) {
            throw new SignatureException("Signature object not initialzed");
        }
        reinitialize();
        byte[] data = takeData();
        boolean verified;
        try {
            session_.verify(data, signature);
            verified = true;
        } catch (PKCS11Exception ex) {
            // An invalid signature or one of the wrong length is a normal false result; any other
            // token error becomes a SignatureException after the operation is finalized.
            if (ex.getErrorCode() != PKCS11Constants.CKR_SIGNATURE_INVALID
                && ex.getErrorCode() != PKCS11Constants.CKR_SIGNATURE_LEN_RANGE) {
                pkcs11OperationInitialized_ = false;
                finalizePkcs11Operation();
                throw new SignatureException(ex.toString());
            }
            verified = false;
        } catch (TokenException ex) {
            pkcs11OperationInitialized_ = false;
            finalizePkcs11Operation();
            throw new SignatureException(ex.toString());
        }
        // C_Verify ends the operation in every case
        pkcs11OperationInitialized_ = false;
        finalizePkcs11Operation();
        return verified;
    }
}
