package pl.pelritec.procertum;

import java.util.ArrayList;

/**
 * Lista informacji o podpisach (wynik weryfikacji).
 */
public class SignatureInfoList extends ArrayList<SignatureInfo> {

    private static final long serialVersionUID = 1L;

    public SignatureInfoList() {
    }
}
