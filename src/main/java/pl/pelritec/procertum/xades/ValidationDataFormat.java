package pl.pelritec.procertum.xades;

/**
 * Format walidowanej sygnatury
 *
 */
public enum ValidationDataFormat {

    /**
     * The second number is a bit set of checks to perform; each higher form includes the bits of
     * lower ones, e.g. XADES_T 3 = 1|2.
     */
    XADES(1, 1),

    XADES_T(2, 3),

    XADES_C(3, 15),

    /**
     * Both X types share level 4 and differ only in flags, so getLevel cannot tell them apart.
     */
    XADES_X_TYPE_1(4, 143),

    XADES_X_TYPE_2(4, 79),

    XADES_X_LONG_TYPE_1(5, 191),

    XADES_X_LONG_TYPE_2(5, 127),

    XADES_A(6, 307);

    /**
     * Okresla zakres walidacji
     */
    private int flags = 0;

    /**
     * Poziom
     */
    private int level = 0;

    private ValidationDataFormat(int level, int flags) {
        this.level = level;
        this.flags = flags;
    }

    /**
     * Zwraca poziom sygnatury XAdES. Na podstawie poziomu podejmowana jest decyzja o wykonaniu walidacji na wyzszym
     * poziomie.
     */
    public int getLevel() {
        return level;
    }
}
