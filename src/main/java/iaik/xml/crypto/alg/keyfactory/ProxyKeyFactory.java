/*
 * Implements a KeyFactorySpi that hands key translation, key spec extraction and public or private
 * key generation to a KeyFactory chosen at construction. The algorithm name from the subclass
 * picks both the delegation provider and the factory.
 */
package iaik.xml.crypto.alg.keyfactory;

import iaik.xml.crypto.XSecProvider;

import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.KeyFactorySpi;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;

/**
 * ProxyKeyFactory is a proxy the corresponding java.security.KeyFactory delegation class.
 */
public abstract class ProxyKeyFactory extends KeyFactorySpi {

  /**
   * Assigned once in the constructor; every engine method uses it.
   */
  protected KeyFactory keyfac_;

  protected abstract String getKeyFactoryName();

  @Override
  protected Key engineTranslateKey(Key key) throws InvalidKeyException {
    return keyfac_.translateKey(key);
  }
  @Override
  protected KeySpec engineGetKeySpec(Key key, Class keySpec) throws InvalidKeySpecException {
    return keyfac_.getKeySpec(key, keySpec);
  }

  @Override
  protected PublicKey engineGeneratePublic(KeySpec keySpec) throws InvalidKeySpecException {
    return keyfac_.generatePublic(keySpec);
  }

  @Override
  protected PrivateKey engineGeneratePrivate(KeySpec keySpec) throws InvalidKeySpecException {
    return keyfac_.generatePrivate(keySpec);
  }

  public ProxyKeyFactory() throws NoSuchProviderException, NoSuchAlgorithmException {
    // Calls the subclass hook before subclass fields are set, so overrides must return a constant.
    String keyFacName = getKeyFactoryName();
    // find delegation provider
    String delegationProvider = XSecProvider.getDelegationProvider(keyFacName);
    if (delegationProvider != null) {
      // use given algorithm provider
      keyfac_ = KeyFactory.getInstance(keyFacName, delegationProvider);
    } else {
      // use default provider
      keyfac_ = KeyFactory.getInstance(keyFacName);
    }
  }

}
