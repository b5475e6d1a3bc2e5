package pl.pelritec.procertum.util;

import iaik.asn1.structures.AlgorithmID;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.apache.commons.io.IOUtils;
import org.apache.commons.io.output.NullOutputStream;

/**
 * Klasa pomocnicza.
 *
 */
public class Digest {
	
	/**
	 * Method digest.
	 * @param is				data to digest
	 * @param digestAlgorithm	digest algorithm name, JDK compliant
	 * @return					digest bytes
	* @throws IOException 
	* @throws NoSuchAlgorithmException 
	 */
	public static byte[] digest(InputStream is, String digestAlgorithm)
	throws IOException, NoSuchAlgorithmException {
		MessageDigest digest = MessageDigest.getInstance(digestAlgorithm);
		DigestInputStream dis = new DigestInputStream(is, digest);
		IOUtils.copy(dis, new NullOutputStream());
		byte[] digestValue = digest.digest();
		return digestValue;
	}

	public static byte[] digest(InputStream is, AlgorithmID digestAlgorithm)
	throws IOException, NoSuchAlgorithmException {
		return Digest.digest(is, digestAlgorithm.getName());
	}

	/**
	 * Method digest.
	 * @param data
	 * @param mdAlgorithmID	digest algorithm name, JDK compliant
	 * @return byte[]		digest bytes
	* @throws IOException 
	* @throws NoSuchAlgorithmException 
	 */
	public static byte[] digest(byte[] data, String mdAlgorithmID) throws NoSuchAlgorithmException, IOException {
		InputStream is = new ByteArrayInputStream(data);
		return Digest.digest(is, mdAlgorithmID);
	}
	
}
