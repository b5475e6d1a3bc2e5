/*
 * Implements a Triple-DES key wrap as a CipherSpi built from two DESede/CBC/NoPadding ciphers. The
 * update methods only buffer input, and all work happens in engineDoFinal; engineWrap and
 * engineUnwrap route through it and turn its failures into InvalidKeyException. Wrapping appends
 * an 8-byte SHA-1 checksum, encrypts under a random IV with cipher1_, prefixes that IV, reverses
 * all bytes and encrypts again with cipher2_ under CMS_KEY_WRAP_IV. Unwrapping undoes these steps
 * in the opposite order. An engineInit overload must run first, since it keys the inner ciphers
 * and sets opmode_, which selects the path.
 */
package iaik.xml.crypto.alg.cipher;

import iaik.security.cipher.DESKeyGenerator;
import iaik.security.md.SHA;
import iaik.security.random.SHA1Random;
import iaik.utils.CriticalObject;
import iaik.utils.CryptoUtils;
import iaik.utils.Util;
import iaik.xml.crypto.XSecProvider;

import java.io.ByteArrayOutputStream;
import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.CipherSpi;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.ShortBufferException;
import javax.crypto.spec.IvParameterSpec;

/**
 * The TripleDES key wrap algorithm of the W3C XML Encryption specification.
 */
public class DESedeKWProxyCipher
    extends CipherSpi
{

    //~ Static fields ==========================================================

    /**
     * The default IV according to CMS key wrap.
     * <PRE>
     * CMSKeyWrapIV =
     * 0x4ADDA22C79E82105
     * </PRE>
     */
    public final static byte[] CMS_KEY_WRAP_IV = {
        (byte)0x4a, (byte)0xdd, (byte)0xa2, (byte)0x2c,
        (byte)0x79, (byte)0xe8, (byte)0x21, (byte)0x05
    };

    //~ Instance fields ========================================================

    /**
     * The key.
     */
    protected Key key_;

    /**
     * The init opmode.
     */
    protected int opmode_;

    /**
     * The SecureRandom to use.
     */
    protected SecureRandom secureRandom_;

    /**
     * The underlying CBC cipher.
     */
    protected Cipher cipher2_;

    /**
     * The underlying CBC cipher.
     */
    protected Cipher cipher1_;
    
    /**
     * The buffer for the data to be wrapped.
     */
    protected ByteArrayOutputStream buffer_;

    /**
     * The CMS checksum length.
     */
    public final int CKS_LENGTH = 8;

    //~ Methods ================================================================

    private byte[] prepareWrap(Key cek) throws InvalidKeyException {
        // Turns a Triple-DES key into the 24-byte, parity-adjusted form that gets wrapped; only
        // RAW-encoded keys of 16 or 24 bytes pass.
        byte[] cekData = cek.getEncoded();
        if (!cek.getFormat().equals("RAW")) {
            throw new InvalidKeyException(
                "Content encryption key format must be RAW");
        }
        int cekDataLength = cekData.length;
        byte[] keyBytes = new byte[24];
        if (cekDataLength == 192/8) {            
          System.arraycopy(cekData, 0, keyBytes, 0, 24);
        } else if (cekDataLength == 128/8) {
          // A 16-byte two-key value K1|K2 becomes K1|K2|K1 by repeating its first 8 bytes at
          // offset 16.
          System.arraycopy(cekData, 0, keyBytes, 0, 16);
          System.arraycopy(cekData, 0, keyBytes, 16, 8);
        } else {
          throw new InvalidKeyException("Triple-DES content encryption key must be 16 or 24 bytes long!");    
        }

        // Parity is set on each of the three 8-byte DES keys at offsets 0, 8 and 16, matching the
        // per-key parity check in engineUnwrap.
        DESKeyGenerator.adjustParity(keyBytes, 0);
        DESKeyGenerator.adjustParity(keyBytes, 8);
        DESKeyGenerator.adjustParity(keyBytes, 16);
        return keyBytes; 
    }

    /**
     * Returns the wrapped key.
     *
     * @param key the key to be wrapped
     *
     * @return The wrapped key
     * 
     * @exception InvalidKeyException 
     * @exception IllegalBlockSizeException
     */
    protected byte[] engineWrap(Key key)
        throws InvalidKeyException, IllegalBlockSizeException
    {
        // The encoded key must be a non-empty multiple of 8 bytes because the inner CBC ciphers
        // use no padding.
        byte[] data = key.getEncoded();
        if (data == null || data.length == 0) {
            throw new InvalidKeyException("Failed to encode key.");
        }
        if (data.length%8 != 0) {
            throw new InvalidKeyException("The key length must be a multiple of 8.");
        }

        // Triple-DES keys, named by JCA name or XML Encryption URI, are replaced by their
        // normalized 24-byte form; any other key is wrapped as encoded.
        if ("DESede".equals(key.getAlgorithm())
                || "http://www.w3.org/2001/04/xmlenc#tripledes-cbc".equals(key.getAlgorithm())) {
            data = prepareWrap(key);
        }

        try {
            // Both checked failures of engineDoFinal are rethrown as InvalidKeyException with the
            // original message.
            return engineDoFinal(data, 0, data.length);
        } catch (IllegalBlockSizeException ibse) {
            throw new InvalidKeyException(ibse.getMessage());
        } catch (BadPaddingException bpe) {
            throw new InvalidKeyException(bpe.getMessage());
        }
    }

    /* (non-Javadoc)
     * @see javax.crypto.CipherSpi#engineUpdate(byte[], int, int, byte[], int)
     */
    protected int engineUpdate(byte[] in, int inOffset, int inLen,
            byte[] out, int outOffset) throws ShortBufferException {
        // Input is only collected and 0 bytes are reported, because the checksum needs the whole
        // key before anything can be encrypted.
        buffer_.write(in, inOffset , inLen);
        return 0;
    }

    /* (non-Javadoc)
     * @see javax.crypto.CipherSpi#engineUpdate(byte[], int, int)
     */
    protected byte[] engineUpdate(byte[] in, int inOffset, int inLen) {
        // Returns null as no output exists until engineDoFinal.
        buffer_.write(in, inOffset , inLen);
        return null;
    }
    
    /**
     * Unwraps the key.
     */
    protected Key engineUnwrap(
        byte[] wrappedKey,
        String wrappedKeyAlgorithm,
        int wrappedKeyType
    )
        throws NoSuchAlgorithmException, InvalidKeyException
    {
        // A null or non-8-aligned input is rejected here, before it reaches engineDoFinal.
        if (wrappedKey == null || wrappedKey.length%8 != 0) {
            throw new InvalidKeyException("The wrapped key length must be a multiple of 8.");
        }
        byte[] keyData = null;
        try {
            // This takes the unwrap path because engineInit stored UNWRAP_MODE or DECRYPT_MODE in
            // opmode_; a checksum mismatch arrives as BadPaddingException.
            keyData = engineDoFinal(wrappedKey, 0, wrappedKey.length);
        } catch (IllegalBlockSizeException ibse) {
            throw new InvalidKeyException(ibse.getMessage());
        } catch (BadPaddingException bpe) {
            throw new InvalidKeyException(bpe.getMessage());
        }

        /*
         * Check TripleDES key settings.
         * For suitable tripleDES only.
         */
        if ("DESede".equals(wrappedKeyAlgorithm)
                || "http://www.w3.org/2001/04/xmlenc#tripledes-cbc".equals(wrappedKeyAlgorithm)) {
            // A Triple-DES result must be exactly 24 bytes with each 8-byte key parity-correct, so
            // a 16-byte two-key result is rejected here.
            if (keyData.length != 24) {
                throw new InvalidKeyException("Invalid TripleDESKey; wrong length.");
            }
            for (int i = 0; i < 3; i++) {
                if (!DESKeyGenerator.checkParity(keyData, i*8, true)) {
                    throw new InvalidKeyException("TripleDESKey not (odd) parity adjusted.");
                }
            }
        }

        return Util.decodeKey(wrappedKeyType, wrappedKeyAlgorithm, keyData);
    }

    /**
     * Not supported.
     * @param padding not supported
     */
    protected void engineSetPadding(String padding)
        throws NoSuchPaddingException
    {
        // Padding is fixed: the inner ciphers use none, and the appended 8-byte checksum keeps
        // 8-aligned input aligned.
        throw new NoSuchPaddingException("Padding " + padding + " not supported.");
    }

    /**
     * Not supported - only CBC mode is available.
     * @param mode not supported.
     */
    protected void engineSetMode(String mode)
        throws NoSuchAlgorithmException
    {
        throw new NoSuchAlgorithmException("Mode " + mode + " not supported.");
    }

    /**
     * Inner ciphers see WRAP_MODE as ENCRYPT_MODE and UNWRAP_MODE as DECRYPT_MODE. For encryption
     * an IvParameterSpec, if given, becomes the inner IV and other parameter types are rejected;
     * for decryption any parameters are rejected.
     */
    protected void engineInit(
        int opmode,
        Key key,
        AlgorithmParameterSpec params,
        SecureRandom random
    )
        throws InvalidAlgorithmParameterException, InvalidKeyException
    {
        // opmode_ keeps the caller's mode for engineDoFinal, and key_ is kept because unwrapping
        // re-keys cipher2_ on each call.
        opmode_ = opmode;
        key_ = key;
        // A mode outside these four leaves opmode unchanged, so it falls to the decrypt branch
        // below.
        switch (opmode) {
        case Cipher.ENCRYPT_MODE:
            opmode = Cipher.ENCRYPT_MODE;
            break;
        case Cipher.WRAP_MODE:
            opmode = Cipher.ENCRYPT_MODE;
            break;          
        case Cipher.DECRYPT_MODE:
            opmode = Cipher.DECRYPT_MODE;
            break;          
        case Cipher.UNWRAP_MODE:
            opmode = Cipher.DECRYPT_MODE;
            break;         
        }
        if (opmode == Cipher.ENCRYPT_MODE) {
            if (params != null) {
                if (params instanceof IvParameterSpec) {
                    cipher1_.init(opmode, key, params);
                } else {
                    throw new InvalidAlgorithmParameterException(
                        "AlgorithmParameters '"
                            + params.getClass()
                            + "' not supported."
                    );
                }
             } else {
                // Without a given IV, 8 bytes from the caller's SecureRandom, or from
                // secureRandom_ when none is passed, form the inner IV that engineDoFinal prepends
                // to the ciphertext.
                SecureRandom sr = random != null ? random : this.secureRandom_;
                byte[] iv = new byte[8];
                sr.nextBytes(iv);
                cipher1_.init(opmode,key,new IvParameterSpec(iv));
            }
            // cipher2_ is the outer layer and is keyed with the fixed CMS IV.
            cipher2_.init(opmode,key,new IvParameterSpec(CMS_KEY_WRAP_IV));
        } else {
            if (params != null) {
              throw new InvalidAlgorithmParameterException(
                      "AlgorithmParameters '"
                          + params.getClass()
                          + "' not supported."
                  );
            } 
            // Only the outer layer is keyed for decryption; cipher2_'s IV is recovered from the
            // data in engineDoFinal.
            cipher1_.init(opmode,key,new IvParameterSpec(CMS_KEY_WRAP_IV));
        }
    }

    protected void engineInit(int opmode, Key key, SecureRandom random) throws InvalidKeyException {
        opmode_ = opmode;
        key_ = key;
        switch (opmode) {
        case Cipher.ENCRYPT_MODE:
            opmode = Cipher.ENCRYPT_MODE;
            break;
        case Cipher.WRAP_MODE:
            opmode = Cipher.ENCRYPT_MODE;
            break;          
        case Cipher.DECRYPT_MODE:
            opmode = Cipher.DECRYPT_MODE;
            break;          
        case Cipher.UNWRAP_MODE:
            opmode = Cipher.DECRYPT_MODE;
            break;         
        }
      
        try {
            if (opmode == Cipher.ENCRYPT_MODE) {
                SecureRandom sr = random != null ? random : this.secureRandom_;
                byte[] iv = new byte[8];
                sr.nextBytes(iv);
                cipher1_.init(opmode,key,new IvParameterSpec(iv));
                cipher2_.init(opmode,key,new IvParameterSpec(CMS_KEY_WRAP_IV));
            } else {
                cipher1_.init(opmode,key,new IvParameterSpec(CMS_KEY_WRAP_IV));
            }
        } catch (InvalidAlgorithmParameterException e) {
           // A rejected IV is rethrown unchecked, as this overload declares only
           // InvalidKeyException.
           throw new RuntimeException(e.getMessage());
        }
    }

    /**
     * Accepts only null AlgorithmParameters and otherwise keys the ciphers like the overload
     * without parameters.
     */
    protected void engineInit(
        int opmode,
        Key key,
        AlgorithmParameters params,
        SecureRandom random
    )
        throws InvalidAlgorithmParameterException, InvalidKeyException
    {
      opmode_ = opmode;
      key_ = key;
      if (params != null) {
        throw new InvalidAlgorithmParameterException(
                "AlgorithmParameters '"
                    + params.getClass()
                    + "' not supported."
            );
      }
      switch (opmode) {
      case Cipher.ENCRYPT_MODE:
          opmode = Cipher.ENCRYPT_MODE;
          break;
      case Cipher.WRAP_MODE:
          opmode = Cipher.ENCRYPT_MODE;
          break;          
      case Cipher.DECRYPT_MODE:
          opmode = Cipher.DECRYPT_MODE;
          break;          
      case Cipher.UNWRAP_MODE:
          opmode = Cipher.DECRYPT_MODE;
          break;         
      }
      if (opmode == Cipher.ENCRYPT_MODE) {
        SecureRandom sr = random != null ? random : this.secureRandom_;
        byte[] iv = new byte[8];
        sr.nextBytes(iv);
        cipher1_.init(opmode,key,new IvParameterSpec(iv));
        cipher2_.init(opmode,key,new IvParameterSpec(CMS_KEY_WRAP_IV));
      } else {
        cipher1_.init(opmode,key,new IvParameterSpec(CMS_KEY_WRAP_IV));
      }
    }

    /**
     * No parameters object is built; the inner IV is available through engineGetIV.
     */
    protected AlgorithmParameters engineGetParameters() {
        return null;
    }

    /**
     * Reports 0 for any length; by the trace in engineDoFinal, wrapping n bytes yields n + 16 (8
     * checksum bytes, 8 IV bytes).
     */
    protected int engineGetOutputSize(int inputLen) {
        return 0;
    }

    protected int engineGetKeySize(Key key) throws InvalidKeyException {
        // 168 is three DES keys of 56 effective bits each, reported for any key.
        return 168;
    }

    protected byte[] engineGetIV() {
        // After encrypt init this is the inner IV (random or given); after decrypt init it is
        // CMS_KEY_WRAP_IV.
        return cipher1_.getIV();
    }

    protected int engineGetBlockSize() {
      return 0;
    }

    protected int engineDoFinal(
        byte[] inBuf,
        int inOffset,
        int inLen,
        byte[] outBuf,
        int outOffset
    )
        throws BadPaddingException,
        IllegalBlockSizeException,
        ShortBufferException
    {
        // Copies the array result into outBuf; e.g. a 40-byte result at outOffset 0 in a 32-byte
        // buffer throws ShortBufferException.
        byte[] buf = engineDoFinal(inBuf,inOffset,inLen);
        if (buf == null) {
            return 0;
        } else if (buf.length > outBuf.length - outOffset) {
            throw new ShortBufferException();
        } else {
            System.arraycopy(buf,0,outBuf,outOffset,buf.length);
            return buf.length;
        }        
    }

    /**
     * Wraps (key | checksum) with a random IV, reverses (IV | ciphertext) and
     * encrypts it again under the CMS key wrap IV; unwrapping does the reverse.
     */
    protected byte[] engineDoFinal(byte[] inBuf, int inOffset, int inLen)
        throws BadPaddingException,IllegalBlockSizeException
    {  
      // The check is on the buffered bytes plus inLen, which together must be a multiple of 8
      // bytes.
      if ((inBuf == null && buffer_.size() == 0) || (buffer_.size() + inLen)%8 != 0) {
          throw new IllegalBlockSizeException();
      }
      
      // opmode_ holds the caller's mode, so ENCRYPT_MODE and WRAP_MODE wrap and every other mode
      // unwraps.
      if (opmode_ == Cipher.ENCRYPT_MODE || opmode_ == Cipher.WRAP_MODE) {
        byte[] clear = null;
        byte[] b;
        if (buffer_.size() == 0) {
            // With nothing buffered, the input array is used directly when the slice covers all of
            // it; otherwise the slice is copied.
            if (inOffset == 0 && inLen == inBuf.length) {
                clear = inBuf;
            } else {
                clear = new byte[inLen];
                System.arraycopy(inBuf, inOffset, clear, 0, inLen);
            }
        } else {
            if (inBuf != null) {
                buffer_.write(inBuf, inOffset, inLen);
            }
            // Buffered and final input are taken as one array and the buffer is reset for the next
            // operation.
            clear = buffer_.toByteArray();
            buffer_.reset();
        }

        // Example: a 24-byte key gives a 32-byte keyForPrep, the key followed by the first 8 bytes
        // of its SHA-1 digest.
        byte[] keyForPrep = new byte[clear.length + 8];
        System.arraycopy(clear, 0, keyForPrep, 0, clear.length);
        cmsKeyCheckSum(clear, keyForPrep, clear.length, 8);

        // Without padding, the inner CBC output keeps the input length, 32 bytes in the example.
        byte[] second = cipher1_.doFinal(keyForPrep);
        byte[] iv = cipher1_.getIV();
        // b is IV | ciphertext, 8 + 32 = 40 bytes in the example.
        b = new byte[iv.length+second.length];
        System.arraycopy(iv, 0, b, 0, iv.length);
        System.arraycopy(second, 0, b, iv.length, second.length);

        // The 40 bytes are reversed in place before the outer encryption with the fixed IV, which
        // also yields 40 bytes.
        CryptoUtils.reverseArray(b, 0, b.length);
        byte [] tmp = cipher2_.doFinal(b);
        
        CriticalObject.destroy(clear);
        CriticalObject.destroy(keyForPrep);
        CriticalObject.destroy(second);
        return tmp;
      } else {
          byte[] iv, out, keydata, cks;
          if (inBuf != null) {
              buffer_.write(inBuf, inOffset, inLen);
          }
          // The outer layer comes off first with the CMS IV; a 40-byte input gives 40 bytes.
          byte[] tmpRet = cipher1_.doFinal(buffer_.toByteArray());
          buffer_.reset();
          // Reversing again restores IV | inner ciphertext as built by the wrap path.
          CryptoUtils.reverseArray(tmpRet, 0, tmpRet.length);

          // The first 8 bytes are the inner IV and the remaining 32 (in the example) the inner
          // ciphertext.
          iv = new byte[CKS_LENGTH];
          out = new byte[tmpRet.length - iv.length];
          System.arraycopy(tmpRet, 0, iv, 0, iv.length);
          System.arraycopy(tmpRet, iv.length, out, 0, out.length);
          try {
            // cipher2_ is re-keyed on each unwrap with the recovered IV and the key_ saved by
            // engineInit.
            cipher2_.init(Cipher.DECRYPT_MODE, key_, new IvParameterSpec(iv));
          } catch (InvalidAlgorithmParameterException e) {
              throw new RuntimeException(e.getMessage());
          } catch (InvalidKeyException e) {
              throw new RuntimeException(e.getMessage());
          }
          tmpRet = cipher2_.doFinal(out);
          // key data | cks
          keydata = new byte[tmpRet.length - CKS_LENGTH];
          System.arraycopy(tmpRet, 0, keydata, 0, keydata.length);

          // out is reused as scratch: its first 8 bytes receive the recomputed checksum.
          cks = out;
          cmsKeyCheckSum(keydata, cks, 0, CKS_LENGTH);

          // The recomputed checksum must equal the received one at offset keydata.length; a
          // mismatch, from a wrong key or altered data, is a BadPaddingException.
          if (!CryptoUtils.equalsBlock(cks, 0, tmpRet, keydata.length, CKS_LENGTH)) {
              throw new BadPaddingException("Could not unwrap key: CMS checksum error!");
          }

          CriticalObject.destroy(iv);
          CriticalObject.destroy(cks);
          CriticalObject.destroy(tmpRet);
          return keydata;
     }   
  }

    /**
     * Writes the first len bytes of the SHA-1 digest of in to out.
     */
    private void cmsKeyCheckSum(byte[] in, byte[] out, int outOff, int len) {
      // A negative len falls back to CKS_LENGTH; more than 20 bytes cannot come from a 20-byte
      // SHA-1 digest.
      if (len < 0) {
          len = CKS_LENGTH;
      }
      if (len > 20) {
          throw new IndexOutOfBoundsException(
              "Only 20 bytes available from SHA-1!"
          );
      }
      byte[] tmp = new SHA().digest(in);
      // out needs room for len bytes at outOff.
      System.arraycopy(tmp, 0, out, outOff, len);
  }

     /**
     * @exception NoSuchPaddingException, NoSuchProviderException, NoSuchAlgorithmException
     */
  public DESedeKWProxyCipher()
            throws NoSuchPaddingException, NoSuchProviderException, NoSuchAlgorithmException 
    {
      // Two separate instances are needed since the inner and outer layers use different IVs and
      // keep their own state.
      String cipherName = "DESede/CBC/NoPadding";
      String delegationProvider = 
        XSecProvider.getDelegationProvider (cipherName);
      // When XSecProvider names a delegation provider, both instances come from it; otherwise the
      // default JCA lookup chooses.
      if (delegationProvider != null) {
          cipher1_ = Cipher.getInstance ("DESede/CBC/NoPadding", delegationProvider);
          cipher2_ = Cipher.getInstance ("DESede/CBC/NoPadding", delegationProvider);          
      } else {
          cipher1_ = Cipher.getInstance ("DESede/CBC/NoPadding");
          cipher2_ = Cipher.getInstance ("DESede/CBC/NoPadding");  
      }
      // secureRandom_ supplies the inner IV whenever init gets no SecureRandom.
      secureRandom_ = new SHA1Random();
      buffer_ = new ByteArrayOutputStream();
 
    }
}
