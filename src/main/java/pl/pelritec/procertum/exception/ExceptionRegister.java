package pl.pelritec.procertum.exception;

/**
 * Rejestr wyjatkow zebranych podczas operacji (np. sprawdzania statusu certyfikatow), z ktorych
 * mozna zbudowac jeden komunikat.
 */
public interface ExceptionRegister<E extends Exception> {

    /**
     * Rejestruje wyjatek.
     */
    void register(E e);

    /**
     * Usuwa wszystkie zarejestrowane wyjatki.
     */
    void reset();

    /**
     * Komunikat zbudowany z zarejestrowanych wyjatkow; null, gdy nie ma zadnego.
     */
    String getMessage();
}
