package iaik.security.cipher;

/** This class implements the RC5 symmetric block cipher algorithm.

    */
public class RC5 extends BlockCipherSpi {
  /** Create new RC5 instance */
  public RC5() {
    super(new Rc5Cipher());
  }
}
