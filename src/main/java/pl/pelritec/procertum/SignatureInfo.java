package pl.pelritec.procertum;

import java.security.cert.X509Certificate;
import java.util.List;

/**
 * Informacja o czêœci sk³adowej podpisu elektronicznego
 */
public interface SignatureInfo 
{
  /**
   * Zwraca unikalny identyfikator składnika podpisu
   * @return identyfikator
   */
  public String getId();

  /**
   * Zwraca certyfikat podpisuj¹cego
   * @return certyfikat podpisującego
   */
  public X509Certificate getCertificate();

  /**
   * Zwraca listê kontrasygnat dla podpisu
   * @return lista kontrasygnat
   */
  public List<SignatureInfo> getCounterSignatures();

  /**
   * Lista czêœci sk³adowych daych zawartych w podpisie elektronicznym
   * @return lista odwołań do podpisanych danych
   */
  public List<SignedDataReference> getSignedDataReferences();
}
