// Replacement of the absent toolkit class iaik.pkcs.pkcs11.wrapper.PKCS11Exception, written from its callers in this tree.
package iaik.pkcs.pkcs11.wrapper;

import iaik.pkcs.pkcs11.TokenException;

/**
 * A PKCS#11 function returned an error code (CKR_...). The message is the name of the code.
 */
public class PKCS11Exception extends TokenException {

    private static final long serialVersionUID = 1L;

    protected long errorCode_;

    public PKCS11Exception(long errorCode) {
        super(errorName(errorCode));
        errorCode_ = errorCode;
    }

    public PKCS11Exception(long errorCode, String message) {
        super(message != null ? message : errorName(errorCode));
        errorCode_ = errorCode;
    }

    public long getErrorCode() {
        return errorCode_;
    }

    private static String errorName(long errorCode) {
        java.lang.reflect.Field[] fields = PKCS11Constants.class.getFields();
        for (int i = 0; i < fields.length; i++) {
            if (fields[i].getName().startsWith("CKR_") && fields[i].getType() == long.class) {
                try {
                    if (fields[i].getLong(null) == errorCode) {
                        return fields[i].getName();
                    }
                } catch (IllegalAccessException ex) {
                    // public constants; not reached
                }
            }
        }
        return "0x" + Functions.toFullHexString(errorCode);
    }
}
