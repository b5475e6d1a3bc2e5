package iaik.security.cipher;

/**
 * IDEA block cipher.
 */
public class IDEA extends BlockCipherSpi {

	/**
	 * Creates a new IDEA block cipher instance ready to begin encryption.
	 */
	public IDEA() {
		super(new IDEAEngine());
	}
}
