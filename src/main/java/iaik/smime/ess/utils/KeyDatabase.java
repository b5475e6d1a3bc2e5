package iaik.smime.ess.utils;

/**
 * A store of private keys with their certificate chains and of certificates, looked up by
 * the identifiers used in CMS recipient and signer infos.
 *
 * @see KeyStoreDatabase
 */
public interface KeyDatabase {
}
