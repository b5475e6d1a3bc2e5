package pl.pelritec.procertum.util.tasks;

/**
 * Stan zadania (kroku weryfikacji).
 */
public enum Status {
    /** Zadanie jeszcze nie wykonane. */
    TODO,
    /** Zadanie wykonane z powodzeniem. */
    SUCCEEDED,
    /** Zadanie zakonczone niepowodzeniem. */
    FAILED
}
