/*
 * Holds a signature policy parsed from XML together with the exact bytes it was read from, and can
 * write the policy back out as formatted XML. The stream constructor buffers the input and
 * unmarshals it with DTDs and external entities turned off. It then copies the four policy fields
 * into this instance, which is itself a SignaturePolicy.
 */
package pl.pelritec.procertum.unixades.policy;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.OutputStream;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.bind.Unmarshaller;
import javax.xml.stream.XMLInputFactory;

import org.apache.commons.io.IOUtils;

import pl.pelritec.procertum.unixades.policy.xml.SignaturePolicy;

/**
 * Klasa reprezentuje XMLowa polityke podpisu.
 *
 */

public class XMLSignaturePolicy extends SignaturePolicy {
	
	/**
	 * Keeps its initial value unless the stream constructor succeeds.
	 */
	private byte[] content = "".getBytes();

	/**
	 * Metoda zapisuje do danego strumienia dziedziczona po rodzicu - zawartosc polityki podpisu
	 * @param os Strumien wyjsciowy
	 * @throws JAXBException
	 */
	public void marshal(OutputStream os) throws JAXBException {
		JAXBContext jaxbContext = JAXBContext.newInstance("pl.pelritec.procertum.unixades.policy.xml");
		Marshaller m = jaxbContext.createMarshaller();
		m.setProperty( Marshaller.JAXB_FORMATTED_OUTPUT, true );
		m.marshal(this, os);
	}
	
	public XMLSignaturePolicy() {
	}

	public XMLSignaturePolicy(InputStream is) throws Exception, JAXBException {
		// The whole stream is read into memory first, so the same bytes can be both parsed and
		// kept as content.
		byte[] fileContent = IOUtils.toByteArray(is);
		InputStream tmpis = new ByteArrayInputStream(fileContent);
		JAXBContext context = JAXBContext.newInstance("pl.pelritec.procertum.unixades.policy.xml", this
				.getClass().getClassLoader());
		Unmarshaller u = context.createUnmarshaller();
		// Parser bez obslugi DTD i encji zewnetrznych
		XMLInputFactory xmlInputFactory = XMLInputFactory.newInstance();
		xmlInputFactory.setProperty(XMLInputFactory.SUPPORT_DTD, false);
		xmlInputFactory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
		Object result = u.unmarshal(xmlInputFactory.createXMLStreamReader(tmpis));
		if (result instanceof SignaturePolicy) {
			SignaturePolicy policy = (SignaturePolicy) result;
			this.setSignPolicyDigest(policy.getSignPolicyDigest());
			this.setSignPolicyDigestAlg(policy.getSignPolicyDigestAlg());
			this.setSignPolicyInfo(policy.getSignPolicyInfo());
			this.setTransforms(policy.getTransforms());
			// Set only after the root is confirmed to be a SignaturePolicy; otherwise the
			// constructor throws and no content is kept.
			content = fileContent;

		} else {
			throw new Exception("Invalid document format");
		}

	}

	public byte[] getContent() {
		return content;
	}
	
}
