package iaik.security.cipher;

/** This class implements the RC6 symmetric block cipher algorithm.
 */
public class RC6 extends BlockCipherSpi {
  /** Create new RC6 instance */
  public RC6() {
    super(new RawRC6());
  }
}
