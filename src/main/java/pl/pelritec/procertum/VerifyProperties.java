package pl.pelritec.procertum;

import java.util.Properties;

/**
* Klasa przechowuj¹ca parametry dla operacji weryfikacji podpisu.
*/
public class VerifyProperties extends BaseProperties
{
  /**
   * Lookups fall back to CommonProperties through BaseProperties.
   */
  public VerifyProperties() {
  }

  public VerifyProperties(Properties defaults) {
    super(defaults);
  }
}
