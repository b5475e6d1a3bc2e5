package pl.pelritec.procertum.xades;

import iaik.xml.crypto.utils.URIDereferencerImpl;

import java.io.IOException;
import java.util.HashMap;

import javax.xml.crypto.Data;
import javax.xml.crypto.OctetStreamData;
import javax.xml.crypto.URIReference;
import javax.xml.crypto.URIReferenceException;
import javax.xml.crypto.XMLCryptoContext;

import pl.pelritec.procertum.util.ReferenceDataSource;

/**
 * Behaves exactly like DataSourceUriDereferencer: registered URIs are served from their sources,
 * and all others are resolved by the superclass.
 */
class DataSourceUriDereferencerAlt extends URIDereferencerImpl
{
  private HashMap<String,ReferenceDataSource> sources;
  
  public DataSourceUriDereferencerAlt()
  {
    sources = new HashMap<String,ReferenceDataSource>();
  }

  /**
   * A later put for the same URI replaces the earlier source.
   */
  public void putSource(String sourceUri, ReferenceDataSource dataSource)
  {
    sources.put(sourceUri, dataSource);
  }

  
  /**
   * If a data source is registered for the URI of the supplied
   * URIReference, returns its stream, else it delegates to the super's
   * dereference() method.
   */
  @Override
  public Data dereference(final URIReference reference,
                          final XMLCryptoContext context)
    throws URIReferenceException
  {
    ReferenceDataSource referenceDataSource = sources.get(reference.getURI());
    if (null == referenceDataSource)
    {
      return super.dereference(reference, context);
    } else 
    {
      try
      {
        // A new stream is requested on every dereference. An IOException is reported as
        // URIReferenceException.
        return new OctetStreamData(referenceDataSource.getInputStream());
      } catch (IOException  e)
      {
        throw new URIReferenceException(e);
      }
    }
  }
}
