package pl.pelritec.procertum.etsi;

/**
 * Factory for UniETSI instances.
 */
public class UniETSIFactory {
	/**
	 * Tworzy instancje operacji podpisywania zgodnie z ETSI.
	 */
	static public UniETSI getInstance(){
		// Each call returns a new instance, so settings made on one do not reach another.
		return new UniETSIImpl();
	}
}
