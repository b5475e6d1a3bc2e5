package iaik.cms;

import iaik.asn1.DerInputStream;
import iaik.asn1.ObjectID;
import iaik.asn1.structures.Attribute;
import iaik.asn1.structures.Name;
import iaik.cms.attributes.CMSMessageDigest;
import iaik.security.provider.IAIK;
import iaik.utils.CryptoUtils;
import iaik.utils.RFC2253NameParserException;
import iaik.utils.Util;
import iaik.x509.X509Certificate;
import iaik.x509.X509ExtensionInitException;
import iaik.x509.extensions.AuthorityKeyIdentifier;
import iaik.x509.extensions.SubjectKeyIdentifier;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.Provider;
import java.security.Security;
import java.security.cert.CertificateException;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * This class encapsulates some utility methods for the CMS package.
 */
public class Utils {
	/**
	 * Add a MessageDigest signed attribute if it doesn't exist yet in the attribute set.
	 */
	static Attribute[] addMessageDigestAttribute(Attribute[] attributes, byte[] digestValue) throws CMSException {
		// A null or empty attribute array is returned unchanged, so no message digest attribute is
		// added in that case.
		if (attributes != null && attributes.length > 0) {
			boolean found = false;
			int length = attributes.length;
			for (int i = 0; i < length && !found; i++)
				if (attributes[i].getType().equals(ObjectID.messageDigest))
					found = true;
			if (!found) {
				try {
					// The array grows by one and the new attribute goes at the old length, after
					// all existing ones.
					attributes = (Attribute[])Util.resizeArray(attributes, length + 1);
					attributes[length] = new Attribute(new CMSMessageDigest(digestValue));
				} catch (Exception ex) {
					throw new CMSException("Unable to calculate MessageDigest attribute: "+ex.getMessage());
				}
			}
		}
		return attributes;
	}

	private Utils() {};

	/**
	 * Convenience method to print a string into a given StringBuffer.
	 * The text is split at line breaks and every following line is prefixed with a blank.
	 *
	 * @param text The string to append to the stringbuffer.
	 * @param addLeadingSpace If true a leading blank is added before the text.
	 * @param buff The buffer to write to.
	 */
	public static void printIndented(String text, boolean addLeadingSpace, StringBuffer buff) {
		// Shorthand for a single blank prefix.
		printIndented(text, addLeadingSpace, " ", buff);
	}

	/**
	 * Convenience method to print a string into a non-null buffer.
	 * The text is split at line breaks and every following line is prefixed.
	 *
	 * @param text The string to print.
	 * @param addLeadingSpace If true the prefix is also added before the first line.
	 * @param prefix The prefix to write.
	 * @param buff The buffer to write to.
	 */
	public static void printIndented(String text, boolean addLeadingSpace, String prefix, StringBuffer buff) {
		// StringTokenizer skips empty tokens, so blank lines are dropped, and text with no
		// non-newline character makes nextToken throw NoSuchElementException.
		if (prefix == null) prefix = "";
		StringTokenizer lines = new StringTokenizer(text, "\n");
		String line = lines.nextToken();
		if (!addLeadingSpace)
			buff.append(line);
		else buff.append(prefix+line);
		while (lines.hasMoreTokens()) {
			buff.append("\n" + prefix + lines.nextToken());
		}
	}

	/**
	 * Convenience method to return a printable string.
	 * The text is split at line breaks and every following line is prefixed.
	 *
	 * @param text The string to print.
	 * @param addLeadingSpace If true the prefix is also added before the first line.
	 * @param prefix The prefix.
	 * @return The printable string.
	 */
	public static String printIndented(String text, boolean addLeadingSpace, String prefix) {
		StringBuffer  buff = new StringBuffer();
		printIndented(text, addLeadingSpace, prefix, buff);
		return buff.toString();
	}

	/**
	 * Convenience method to return a printable string.
	 * The text is split at line breaks and every following line is prefixed with a blank.
	 *
	 * @param text The string to print.
	 * @param addLeadingSpace If true a leading blank is added before the text.
	 * @return The printable string.
	 */
	public static String printIndented(String text, boolean addLeadingSpace) {
		return printIndented(text, addLeadingSpace, " ");
	}

	/**
	 * The value -1 marks "not yet read"; the first successful lookup is cached for all later
	 * calls.
	 */
	static double cachedIaikVersion = -1;

	public static double getIaikProviderVersion()
	{
		if (cachedIaikVersion != -1) return cachedIaikVersion;

		Provider iaikProvider = Security.getProvider("IAIK");
		// Falls back to a fresh provider instance when none is registered under the name "IAIK",
		// so a version is returned even then.
		if (iaikProvider == null) iaikProvider = new IAIK();

		cachedIaikVersion = iaikProvider.getVersion();
		return cachedIaikVersion;
	}
	
	/**
	 * Builds a chain starting at the user certificate by following issuer names through the given
	 * certificates; it stops at a self-issued certificate, a missing issuer, a key identifier
	 * mismatch or the step limit.
	 */
	static X509Certificate[] buildCertificateChain(X509Certificate userCertificate, X509Certificate[] chainCertificates) throws CertificateException {

		if (userCertificate == null) {
			throw new NullPointerException("Argument \"userCertificate\" must not be null.");
		}

		if ((chainCertificates == null) || (chainCertificates.length == 0)) {
			return new X509Certificate[]{userCertificate};
		}

		Vector chainVector = new Vector(4);

		try {
			// Keyed by subject DN string, so among certificates with the same subject only the
			// last one is kept.
			Hashtable hashTable = new Hashtable(chainCertificates.length+2);
			for (int i=0; i<chainCertificates.length;i++) {
				if (chainCertificates[i] instanceof X509Certificate ) {
					X509Certificate certificate = chainCertificates[i];
					hashTable.put(((Name)certificate.getSubjectDN()).getRFC2253String(), certificate);
				}
			}

			X509Certificate issuer;
			X509Certificate certificate = userCertificate;
			chainVector.addElement(certificate);

			// With 20, at most 20 issuers are appended after the user certificate, which bounds
			// cycles such as A issued by B and B issued by A.
			int safetyCnt = 20; // prevent from infinite loop build
			while (((issuer = (X509Certificate)hashTable.get(((Name)certificate.getIssuerDN()).getRFC2253String())) != null) &&
						(!certificate.equals(issuer)) && (safetyCnt-- > 0))
			{
				AuthorityKeyIdentifier akiExt = (AuthorityKeyIdentifier)certificate.getExtension(AuthorityKeyIdentifier.oid);
				SubjectKeyIdentifier skiExt  = (SubjectKeyIdentifier)issuer.getExtension(SubjectKeyIdentifier.oid);
				// The issuer is rejected only if both key identifier extensions are present and
				// differ; a missing extension on either side lets the name match stand.
				if ((akiExt != null) && (skiExt != null) && (!CryptoUtils.equalsBlock(akiExt.getKeyIdentifier(), skiExt.get())) ) {
					break; // aki does not match ski
				}
				
 
				chainVector.addElement(issuer);
				certificate = issuer;
			}
		} catch (RFC2253NameParserException ex) {
			throw new CertificateException("Error parsing dn: "+ex.toString());
		} catch (X509ExtensionInitException ex) {
			throw new CertificateException("Error parsing cert extension: "+ex.toString());
		}

		X509Certificate[] chain = new X509Certificate[chainVector.size()];
		chainVector.copyInto(chain);
		return chain;
	}

	/**
	 * Write all bytes from the given InputStream to the given OutputStream.
	 * It is the user's responsibility to close the streams.
	 *
	 * @param source The source stream to read from.
	 * @param destination The destination to write to. If this parameter is <code>null</code>,
	 * all bytes are just read from the source stream, and skipped afterwards.
	 * @param buffer Buffer to be used  for writing the streams. If this argument is null,
	 * a new buffer is allocated.
	 * @throws IOException If reading or writing fails.
	 */
	public static void copyStream(InputStream source, OutputStream destination, byte[] buffer) throws IOException {
		if (source == null) {
			throw new NullPointerException("Argument \"source\" must not be null.");
		}
		if (buffer == null) {
			buffer = new byte[4096];
		}
		int bytesRead;
		if (destination != null) {
			// A read of 0 bytes writes nothing and loops again; only -1 ends the copy.
			while ((bytesRead = source.read(buffer)) >= 0) {
				destination.write(buffer, 0, bytesRead);
			}
		} else {
			// The source is read to end of stream even without a destination, so any wrapping
			// digest streams see every byte.
			while ((bytesRead = source.read(buffer)) >= 0) {
				// just skip it
			}
		}
	}

	/**
	 * Finds the innermost inputstream
	 *
	 * @param in
	 *            The stream to examine
	 * @return The innermost input stream
	 * @throws IOException
	 *             Signals that an I/O exception has occurred.
	 */
	static InputStream getInnermostStream(DerInputStream in)
			throws IOException {
		DerInputStream tmpIn = in;
		InputStream resultStream;

		// Unwraps nested octet strings until the result is no longer a DerInputStream, which is
		// the innermost content stream.
		while ((resultStream = tmpIn.readOctetString()) instanceof DerInputStream) {
			tmpIn = (DerInputStream) resultStream;
		}
		return resultStream;
	}
}
