package pl.pelritec.procertum.util.tasks.sigver;

/**
 * Kroki weryfikacji podpisu (CAdES i XAdES), ktorych stan zapisuje SigVerCheckList.
 */
public enum SigVerTask {
    /** Weryfikacja integralnosci (wartosci) podpisu. */
    INTEGRITY_VERIFICATION,
    /** Zgodnosc podpisu z polityka i jego struktura. */
    SIGNATURE_POLICY_AND_STRUCTURE_VERIFICATION,
    /** Budowa sciezki certyfikacji podpisujacego. */
    SIGNER_CERT_PATH_BUILDING,
    /** Status sciezki podpisujacego na chwile obecna. */
    SIGNER_CERT_PATH_CURRENT_STATUS_VERIFICATION,
    /** Status sciezki podpisujacego na czas ze znacznika czasu podpisu. */
    SIGNER_CERT_PATH_TST_TIME_STATUS_VERIFICATION,
    /** Status sciezki podpisujacego na czas znacznika, na podstawie wartosci zapisanych w podpisie. */
    SIGNER_CERT_PATH_TST_TIME_ON_VALUES_STATUS_VERIFICATION,
    /** Integralnosc znacznika czasu podpisu. */
    SIGNATURE_TST_INTEGRITY_VERIFICATION,
    /** Budowa sciezki certyfikacji urzedu znacznika czasu podpisu. */
    SIGNATURE_TST_CERT_PATH_BUILDING,
    /** Status sciezki urzedu znacznika czasu podpisu na chwile obecna. */
    SIGNATURE_TST_CERT_PATH_CURRENT_STATUS_VERIFICATION,
    /** Status sciezki urzedu znacznika czasu podpisu na czas znacznika X (T1). */
    SIGNATURE_TST_CERT_PATH_X_T1_TIME_STATUS_VERIFICATION,
    /** Status sciezki urzedu znacznika czasu podpisu na czas znacznika archiwalnego. */
    SIGNATURE_TST_CERT_PATH_ARCHIVE_TST_TIME_STATUS_VERIFICATION,
    /** Referencje do certyfikatow i danych o uniewaznieniu sa poprawne. */
    CERT_AND_REV_REFS_OK,
    /** Wartosci certyfikatow i danych o uniewaznieniu sa poprawne. */
    CERT_AND_REV_VALUES_OK,
    /** Dodanie wartosci certyfikatow i danych o uniewaznieniu. */
    CERT_AND_REV_VALUES_ADDING,
    /** Integralnosc znacznika czasu podpisu i referencji. */
    SIG_AND_REFS_TIMESTAMP_INTEGRITY_VERIFICATION,
    /** Znacznik czasu podpisu i referencji - status na chwile obecna. */
    SIG_AND_REFS_TIMESTAMP_CURRENT_VERIFICATION,
    /** Znacznik czasu podpisu i referencji - status na czas znacznika archiwalnego. */
    SIG_AND_REFS_TIMESTAMP_ARCHIVE_TST_TIME_STATUS_VERIFICATION,
    /** Integralnosc znacznika czasu samych referencji. */
    REFS_ONLY_TIMESTAMP_INTEGRITY_VERIFICATION,
    /** Znacznik czasu samych referencji - status na chwile obecna. */
    REFS_ONLY_TIMESTAMP_CURRENT_VERIFICATION,
    /** Znacznik czasu samych referencji - status na czas znacznika archiwalnego. */
    REFS_ONLY_TIMESTAMP_ARCHIVE_TST_TIME_STATUS_VERIFICATION
}
