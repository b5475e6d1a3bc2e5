/*
 * Key selector that ignores the KeyInfo, purpose, algorithm and context and answers every
 * selection with the one key given to the constructor, wrapped in a small result object; the key
 * is stored without any null check, so a null key is handed back as is.
 */
package pl.pelritec.procertum.xades;

import java.security.Key;

import javax.xml.crypto.AlgorithmMethod;
import javax.xml.crypto.KeySelector;
import javax.xml.crypto.KeySelectorResult;
import javax.xml.crypto.XMLCryptoContext;
import javax.xml.crypto.dsig.keyinfo.KeyInfo;

class StaticKeySelector extends KeySelector
{

  /** The key returned for every selection. */
  private Key key;
  
  public StaticKeySelector(Key key)
  {
    this.key = key;
  }
  
  /**
   * Each call builds a new KeyResult, but every result holds the same key reference.
   */
  @Override
  public KeySelectorResult select(final KeyInfo keyInfo,
                                  final KeySelector.Purpose purpose,
                                  final AlgorithmMethod method,
                                  final XMLCryptoContext context)
  {
    return new KeyResult(key);
  }
  
  /**
   * Result of the key selection holding the fixed key.
   */
  private static class KeyResult implements KeySelectorResult
  {

    private Key key;

    public KeyResult(final Key key)
    {
      this.key = key;
    }

    public Key getKey()
    {
      return key;
    }
  }  
}
