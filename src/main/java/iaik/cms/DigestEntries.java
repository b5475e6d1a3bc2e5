package iaik.cms;

import iaik.asn1.structures.AlgorithmID;

import java.io.InputStream;
import java.security.NoSuchAlgorithmException;
import java.util.Vector;

/** A list of DigestEntry objects.
 */
class DigestEntries extends Vector {

	private SignedDataStream signedData;

	/**
	 * Computes the digests of all deferred DigestEntrys
	 * from the given content bytes.
	 */
	void computeDigests(byte[] content, boolean force) throws NoSuchAlgorithmException {
		// A null content leaves every digest untouched.
		if (content != null) {
			DigestEntry entry = null;
			SecurityProvider secProvider = signedData.securityProvider_;
			if (secProvider == null) secProvider = SecurityProvider.getSecurityProvider();

			for(int i=0, count=elementCount; i<count; i++) {
				entry = (DigestEntry)elementData[i];
				// Only deferred entries are computed, and unless forced, entries that already have
				// a hash engine are skipped so the stream-based digest is not overwritten.
				if (entry.isDeferred() && (force || (entry.hashEngine == null))) {
					try {
						// Any failure here, not only an unknown algorithm, is reported as
						// NoSuchAlgorithmException.
						entry.digest = secProvider.getHash(entry.algorithmId, content);
					} catch (Exception ex) {
						throw new NoSuchAlgorithmException("No MessageDigest implementation for "+entry.algorithmId.getAlgorithm().getName());
					}
				}
			}
		}
	}

	/**
	 * If intialized with message digests not jet computed,
	 * wrap the inputStream with initialized InputStreamHashEngines
	 */
	InputStream wrapWithHashEngines(InputStream content, boolean forceHashEngineInit) throws NoSuchAlgorithmException {
		if (content != null) {
			SecurityProvider secProvider = signedData.securityProvider_;
			if (secProvider == null) secProvider = SecurityProvider.getSecurityProvider();
			DigestEntry entry = null;
			InputStreamHashEngine hashEngine = null;
			InputStream in = content;
			for(int i=0, count=elementCount; i<count; i++) {
				entry = (DigestEntry)elementData[i];
				// Each chosen entry wraps the stream from the previous one, so reading the
				// returned outermost stream feeds all engines at once.
				if (entry.isDeferred() && (forceHashEngineInit ||(entry.hashEngine == null))) {
					try {
						hashEngine = secProvider.getInputStreamHashEngine(entry.algorithmId, in);
						entry.hashEngine = hashEngine;
						in = hashEngine.getInputStream();
					} catch (Exception ex) {
						throw new NoSuchAlgorithmException(ex.toString());
					}
				}
			}
			// If no entry qualified, the original stream comes back unchanged.
			return in;
		}
		return content;
	}

	/**
	 * Adds all entries and registers them for computing.
	 */
	void addAlgorithms(AlgorithmID[] digestAlgorithmIds) {
		for(int i=0, count=digestAlgorithmIds.length; i<count; i++)
			addDeferredAlgorithm(digestAlgorithmIds[i]);
	}

	void updateDigest(AlgorithmID digestAlgorithm, byte[] value) throws NoSuchAlgorithmException {
		getEntry(digestAlgorithm).setDigest(value);
	}

	AlgorithmID[] getAlgorithmIds() {
		AlgorithmID[] result = new AlgorithmID[elementCount];
		for(int i=0; i<elementCount; i++)
			result[i] = ((DigestEntry)elementData[i]).algorithmId;
		return result;
	}

	private int indexOfAlgorithm(AlgorithmID algorithmId) {
		int result = -1;
			for(int i=0; i<elementCount; i++)
				if (((DigestEntry)elementData[i]).equals(algorithmId)) {
					result = i; break;
				}
		return result;
	}

	/** Get the entry for the given digest algorithm.
	 */
	private DigestEntry getEntry(AlgorithmID digestAlgorithm)
		throws NoSuchAlgorithmException{
		DigestEntry entry = null;
			for(int i=0; i<elementCount;i++) {
				entry = (DigestEntry)elementData[i];
				if (entry.equals(digestAlgorithm))
					return entry;
			}
		throw new NoSuchAlgorithmException("No such MessageDigest: "+digestAlgorithm.getName());
	}

	/**
	 * Get a message digests value, computing it if not jet initialized.
	 */
	byte[] getDigestValue(AlgorithmID digestAlgorithm)
			throws CMSRuntimeException,
			NoSuchAlgorithmException {

		DigestEntry entry = getEntry(digestAlgorithm);
		return entry.getDigest();
	}

	/**
	 * Any exception from the lookup counts as not found.
	 */
	boolean hasEntry(AlgorithmID digestAlgorithm) {
		try {
			getEntry(digestAlgorithm);
			return true;
		} catch (Exception ex) {
			return false;
		}
	}

	void putDigest(AlgorithmID digestAlgorithm, byte[] value) {
		DigestEntry entry = new DigestEntry(signedData, digestAlgorithm, value);
		int index = indexOfAlgorithm(digestAlgorithm);
		// With an existing entry the new one is inserted in front of it and the old one stays, so
		// lookups now return the new value.
		if (index == -1) addElement(entry);
		else insertElementAt(entry, index);
	}

	/**
	 * Adds an entry to the list if no entry for this algorithmId
	 * exists yet and sets its deferred flag to the given value.
	 * <p>
	 * If an entry for the algorithmId exists and deferred is set to true,
	 * the entry is marked as deferred if it was not yet; otherwise
	 * nothing changes and false is returned.
	 * @return true if an entry was added or set to deferred, else false
	 */
	boolean addAlgorithm(AlgorithmID algorithmId, boolean deferred) {
		boolean result = false;

		// Duplicates are avoided: an existing algorithm is only upgraded to deferred, never
		// downgraded or replaced.
		if (!hasEntry(algorithmId)) {
			DigestEntry entry = new DigestEntry(signedData, algorithmId);
			entry.setDeferred(deferred);
			addElement(entry);
			result = true;
		} else if (deferred) {
				try {
				DigestEntry entry = getEntry(algorithmId);
				if (!entry.isDeferred()) {
					entry.setDeferred(deferred);
					result = true;
				}
			} catch (NoSuchAlgorithmException ex) {}
		}

		return result;
	}

	/**
	 * Adds a deferred DigestEntry.
	 * @return True if an entry was added or set to deferred, else false.
	 */
	boolean addDeferredAlgorithm(AlgorithmID digestAlgorithm) {
		return addAlgorithm(digestAlgorithm, true);
	}

	/** The algo ids are converted to DigestEntries
	 */
	 DigestEntries(SignedDataStream signedData, AlgorithmID[] digestAlgorithms) { super();
		this.signedData = signedData;
		addAlgorithms(digestAlgorithms);
	}

	DigestEntries(SignedDataStream signedData) { super(); this.signedData = signedData; }
}
