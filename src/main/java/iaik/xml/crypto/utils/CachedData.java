/*
 * Wraps a Data result so that it can be consumed once and replayed later. The constructor replaces
 * an octet stream or a node set with a caching wrapper, which is exposed through getOutput. After
 * the caller has read that output, getCachedData builds a fresh Data from the recorded content.
 * Any other Data type passes through unchanged and is not cached.
 */
package iaik.xml.crypto.utils;

import iaik.xml.filter.impl.CachedInputStream;
import iaik.xml.filter.impl.CachedIterator;

import javax.xml.crypto.Data;
import javax.xml.crypto.NodeSetData;
import javax.xml.crypto.OctetStreamData;

public class CachedData 
{
    CachedIterator cit_;
    CachedInputStream cis_;
    Data output_;

    public Data getOutput() {
       return output_;
    }


    /**
     * The return depends on the input type: 
     * 1. OctetStreamData -- a javax.xml.crypto.OctetStreamData
     * 2. NodeSetData -- a javax.xml.crypto.NodeSetData
     * 
     * @return the cached data.
     **/ 
    public Data getCachedData() {

       // Each call creates a new stream or iterator over the recorded content, so it can be called
       // more than once. Returns null when the input was neither an octet stream nor a node set.
       if (cis_ != null) {
          java.io.ByteArrayInputStream bais = 
                     new java.io.ByteArrayInputStream(cis_.getCachedBytes());

          return new javax.xml.crypto.OctetStreamData(bais);
       } else if (cit_ != null) {
          java.util.List nodes = cit_.getCachedObjects();
          return (Data)new iaik.xml.crypto.dom.DOMNodeSetData(nodes.iterator());
       }

       return null;
    }



    /**
     * 
     * @param result Data that should be cached
     **/ 
    public CachedData(Data result) {
       
       // At most one of cis_ and cit_ is set here, and getCachedData uses that to choose which
       // kind of Data to return.
       if (result instanceof javax.xml.crypto.OctetStreamData) {
          cis_ = new CachedInputStream(((OctetStreamData)result).getOctetStream());
          output_ = (Data)new OctetStreamData(cis_);                    
       } else if (result instanceof javax.xml.crypto.NodeSetData) {
          cit_ = new CachedIterator(((NodeSetData)result).iterator());
          output_ = (Data)new iaik.xml.crypto.dom.DOMNodeSetData(cit_);
       } else {
          output_ = result;
       } 
       
    }
}
