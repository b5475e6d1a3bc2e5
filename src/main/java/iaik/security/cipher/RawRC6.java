package iaik.security.cipher;

import iaik.utils.CriticalObject;
import iaik.utils.CryptoUtils;

import java.security.InvalidKeyException;

/**
 * This is an implementation of the RC/6 algorithm with a block size of 128 bits
 * and key sizes between 40 and 2040 bits.
 */
class RawRC6 extends RawBlockCipher128 {

  private int keyWords[];                // the key as int words
  private int expandedKey[];             // the key schedule
  private int rounds;                    // the total number of rounds

  private static final int DEFAULT_ROUNDS = 20;
  private static final int MAGIC_P32 = 0xb7e15163;
  private static final int MAGIC_Q32 = 0x9e3779b9;


  /**
   * This function allocates the key schedule array for the given
   * number of rounds.
   * The constructor uses the default number of rounds, 20.
   * @param rounds The number of rounds.
   */
  private void allocateKeySchedule(int rounds) {
    // overwrite all data in the expanded key array with garbage to
    // delete old key data from memory.
    CriticalObject.destroy(expandedKey);
    this.rounds = rounds;
    expandedKey = new int[2*rounds+4];
  }


//--------------------------------------------------------------

  /**
   * Called on initialization to set up the key schedule from the key bytes.
   * @param key the key bytes.
   * @param mode the cipher mode.
   * @exception InvalidKeyException
   */
  @Override
  protected void setupKey(int mode, byte key[]) throws InvalidKeyException {
    int B;
    int keyLen = key.length;
    if(keyLen<5 || keyLen>255){
      throw new InvalidKeyException("Key must be between 40 and 2040 bits long!");
    }
    // keyLen now holds the number of key words
    keyLen = CryptoUtils.squashBytesToIntsLEPadZero(key, 0, keyWords, 0, keyLen);


    // key schedule calculation
    int t=(2*rounds + 4);
    expandedKey[0]=MAGIC_P32;
    for(int i=1;i<t;i++) expandedKey[i]=expandedKey[i-1]+MAGIC_Q32;

    int A =0;
    B =0;
    int i = 0;int j=0;
    int n = 3*( (keyLen>t) ? keyLen : t );
    for (int k=0;k<n;k++) {
      A = expandedKey[i] = rotateLeft(expandedKey[i]+A+B,3);
      B = keyWords[j] = rotateLeft(keyWords[j]+A+B,A+B);
      if( ++i>=t) i=0;
      if( ++j>=keyLen) j=0;
    }
  }

//--------------------------------------------------------------

  public static void main (String args[]) {
  }

  /**
   * Encrypts the block passed as argument <var>block</var>.
   */
  @Override
  protected void enc() {
    int A,B,C,D,T,U, temp;
    int i = 0;

    A=block[0];
    B=block[1]+expandedKey[0];
    C=block[2];
    D=block[3]+expandedKey[1];

    for(i=2; i<=(rounds<<1); i+=2) {
      T=B*(B+B+1);
      T=rotateLeft(T,5);
      U=D*(D+D+1);
      U=rotateLeft(U,5);
      A^=T;
      A=rotateLeft(A,U);
      A+=expandedKey[i];
      C^=U;
      C=rotateLeft(C,T);
      C+=expandedKey[i+1];
      temp=A; A=B; B=C; C=D; D=temp;
      //Next Round
    }

    // Final Encryption
    block[0] = A + expandedKey[rounds+rounds+2];
    block[1] = B;
    block[2] = C + expandedKey[rounds+rounds+3];
    block[3] = D;
  }

  /**
   * Destroys the remaining internal (critical) data of the cipher
   * (e.g. the key schedule).
   */
  @Override
  public void destroyCriticalData() {
    super.destroyCriticalData();
    CriticalObject.destroy(expandedKey);
    CriticalObject.destroy(keyWords);
  }

  /**
   * Decrypts the block passed as argument <var>block</var>.
   */
  @Override
  protected void dec() {
    int A, B, C, D, TEMP, T, U, K, V;

    A = 0;
    B = 0;
    C = 0;
    D = 0;

    int i = 0;

    A=block[0]-expandedKey[rounds+rounds+2];
    B=block[1];
    C=block[2]-expandedKey[rounds+rounds+3];
    D=block[3];

    for(i=rounds+rounds ;i>=1;i-=2) {
      TEMP=D;
      D=C; C=B; B=A; A=TEMP;

      T=D*(D+D+1);
      T=rotateLeft(T,5);

      U=B*(B+B+1);
      U=rotateLeft(U,5);

      // rotating left by (32 - n) & 0x1F rotates right by n
      K=U;
      K&=0x1F;
      K = 32-K;
      K = K & 0x1F;
      C-=expandedKey[i+1];
      V=C;
      C=rotateLeft(V,K);
      C^=T;
      K=T;
      K&=0x1F;
      K = 32-K;
      K = K & 0x1F;
      A-=expandedKey[i];
      V=A;
      A=rotateLeft(V,K);
      A^=U;
   }

    block[0] = A;
    block[1] = B - expandedKey[0];
    block[2] = C;
    block[3] = D - expandedKey[1];
  }

  @Override
  protected void encryptRounds() {
    enc();
  }

  @Override
  protected void decryptRounds() {
    dec();
  }

  /**
   * Rotates the value left by the low five bits of the shift.
   */
  private static int rotateLeft(int value, int shift) {
    int n = shift & 0x1f;
    return value << n | value >>> 32 - n;
  }


  //------------------------------------------------------------------------
  // The Constructor
  //-----------------------------------------------------------------------

  RawRC6 () {
    super("RC6", 2);
    allocateKeySchedule(DEFAULT_ROUNDS); // number of rounds
    keyWords = new int[64];       // the user key as int array
  }

}
