package pl.pelritec.procertum.etsi;

/**
 * Rodzaj podpisu CMS: z danymi wewnatrz (IMPLICIT) albo zewnetrzny, bez danych (EXPLICIT).
 */
public enum SignatureType {
    IMPLICIT,
    EXPLICIT
}
