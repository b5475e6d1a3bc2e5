package pl.pelritec.procertum;

import java.util.Properties;

/**
* Klasa przechowuj¹ca parametry dla operacji podpisu 
*/
public class SignProperties extends BaseProperties
{
  /**
   * Lookups fall back to CommonProperties through BaseProperties.
   */
  public SignProperties() {
  }

  public SignProperties(Properties defaults) {
    super(defaults);
  }


}
