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
 * URI dereferencer that serves registered streams in place of resolving their URIs.
 */
class DataSourceUriDereferencer extends URIDereferencerImpl
{
  private HashMap<String,ReferenceDataSource> sources;
  
  public DataSourceUriDereferencer()
  {
    sources = new HashMap<String,ReferenceDataSource>();
  }

  /**
   * A later put for the same URI replaces the earlier source. The key must match
   * reference.getURI() exactly.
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
        // A new stream is requested on every dereference, so each digest pass reads the data from
        // its start. An IOException is reported as URIReferenceException.
        return new OctetStreamData(referenceDataSource.getInputStream());
      } catch (IOException  e)
      {
        throw new URIReferenceException(e);
      }
    }
  }
}
