package iaik.xml.crypto.utils;

import iaik.xml.crypto.dom.DOMNodeSetData;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.xml.crypto.Data;
import javax.xml.crypto.NodeSetData;
import javax.xml.crypto.OctetStreamData;

import org.w3c.dom.Node;

/**
 * Utility class for debugging and testing. When dealing with input- and outputstreams in the Transforms
 * it is sometimes necessary to follow input and output streams before and after execution of the Transform.
 * <p>
 * A proxy Transform can wrap another Transform, print its input and output data to a given
 * OutputStream and hand on copies of the data, so that the printed data can still be processed.
 * <p>
 * This class provides functions to wrap input- and output data for such a proxy.
 * A simple proxy Transform looks like this:
 * 
 * <pre>
 * public static class ProxyTransform extends TransformService
 * {
 *   static OutputStream o = System.out;
 *   Transform t_;
 *   
 *   public ProxyTransform (Transform t)
 *   {
 *     t_ = t;
 *   }
 *
 *   public AlgorithmParameterSpec getParameterSpec ()
 *   {
 *     return t_.getParameterSpec ();
 *   }
 *   
 *   public void init (TransformParameterSpec p) throws InvalidAlgorithmParameterException
 *   {
 *     t_.init (p);
 *   }
 *   
 *   public boolean isFeatureSupported (String f)
 *   {
 *     return t_.isFeatureSupported (f);
 *   }
 *   
 *   public void marshalParams (XMLStructure p, XMLCryptoContext c) throws MarshalException
 *   {
 *     t_.marshalParams (p, c);
 *   }
 *   
 *   public Data transform (Data d, XMLCryptoContext c) throws IOException
 *   {
 *     return Debug.data (t_.transform (Debug.data (d, o), c), o);
 *   }
 *
 *   public Data transform (Data d, XMLCryptoContext c, OutputStream os) throws IOException
 *   {
 *     return Debug.data (t_.transform (Debug.data (d, o), c, os), o);
 *   }
 *   
 *   public void unmarshalParams (XMLStructure p) throws TransformException
 *   {
 *     t_.unmarshalParams (p);
 *   }
 * }  
 * </pre>
 * 
 */
public class Debug {
	public static Iterator nodeIterator(Iterator it, OutputStream o)
			throws IOException {
		OutputStreamWriter w = new OutputStreamWriter(o);
		w.write("------------------------------ NodeSetData -------------------------------\n");
		w.flush();
		int i = 0;
		List<Node> l = new ArrayList<Node>();
		while (it.hasNext()) {
			Node n = (Node) it.next();
			l.add(n);
			w.write("Node " + ++i + " : " + n.toString() + "\n");
		}

		w.write("--------------------------------------------------------------------------\n");
		w.flush();

		return l.iterator(); // re-insert the list of nodes
	}

	public static InputStream inputStream(InputStream i, OutputStream o)
			throws IOException {
		OutputStreamWriter w = new OutputStreamWriter(o);
		w.write("--------------------------- OctetStreamData ------------------------------\n");
		w.flush();

		ByteArrayOutputStream b = new ByteArrayOutputStream();
		byte[] buf = new byte[1024];
		int s;
		while ((s = i.read(buf)) != -1) {
			b.write(buf, 0, s);
			o.write(buf, 0, s);
		}

		w.write("\n--------------------------------------------------------------------------\n");
		w.flush();

		return new ByteArrayInputStream(b.toByteArray()); // this resets the
															// stream
	}

	public static Data data(Data d, OutputStream o) throws IOException {
		if (d instanceof OctetStreamData)
			return new OctetStreamData(inputStream(((OctetStreamData) d)
					.getOctetStream(), o), ((OctetStreamData) d).getURI(),
					((OctetStreamData) d).getMimeType());
		if (d instanceof NodeSetData)
			return new DOMNodeSetData(nodeIterator(((NodeSetData) d).iterator(), o));

		return d;
	}

}
