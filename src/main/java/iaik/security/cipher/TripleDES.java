package iaik.security.cipher;

/**
 * The EDE Triple-DES cipher with two or three DES keys (16 or 24 bytes).
 */
public class TripleDES extends BlockCipherSpi {

  public TripleDES() {
    super(new TripleDesCipher());
  }
}
