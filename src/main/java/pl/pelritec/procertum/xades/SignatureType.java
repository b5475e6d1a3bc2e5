package pl.pelritec.procertum.xades;

/**
 * Rodzaj podpisu XAdES wzgledem podpisywanych danych.
 */
public enum SignatureType {
    /** Dane poza dokumentem podpisu. */
    DETACHED,
    /** Podpis wewnatrz podpisywanego dokumentu XML. */
    ENVELOPED,
    /** Dane wewnatrz podpisu (element ds:Object). */
    ENVELOPING
}
