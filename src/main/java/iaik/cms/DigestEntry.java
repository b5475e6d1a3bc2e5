package iaik.cms;

import iaik.asn1.structures.AlgorithmID;

/**
 * Holds a message digest value that may be computed later.
 * For deferred computation an InputStreamHashEngine wraps the content
 * inputStream; reading the engine's inputStream computes the digest.
 */
class DigestEntry {

	AlgorithmID algorithmId;
	byte[] digest;

	boolean deferred;

	// used to share message digest computable shared inputStream.
	InputStreamHashEngine hashEngine;

	void setDigest(byte[] digest) { this.digest = digest; }

	private SignedDataStream signedData;

	DigestEntry(SignedDataStream signedDataStream, AlgorithmID algorithmId, byte[] digest) {
		this(signedDataStream);
		this.algorithmId = algorithmId;
		this.digest = digest;
		// A digest given up front is final and not recomputed by DigestEntries.
		deferred = false;
	}

	DigestEntry(SignedDataStream signedDataStream, AlgorithmID algorithmId) {
		this(signedDataStream);
		this.algorithmId = algorithmId;
	}

	DigestEntry(SignedDataStream signedDataStream) { super();
		this.signedData = signedDataStream;
		// New entries are deferred unless a digest value is supplied.
		deferred = true;
	}

	byte[] getDigest() throws CMSRuntimeException{
		if (digest == null) {
			if (hashEngine != null) {
				// The hash is taken from the engine the first time, so the content stream must
				// have been read fully beforehand or the digest is of partial data.
				if (hashEngine.getInputStream() != null)
					digest = hashEngine.getHash();
				else
					throw new CMSRuntimeException("Cannot calculate message digest value. InputStream not set yet!");
			} else throw new CMSRuntimeException("MessageDigest engine not initialized yet!");
		}
		return digest;
	}

	void setDeferred(boolean value) { deferred = value; }

	boolean isDeferred() { return deferred; } 

	/**
	 * Compares by implementation name against another entry or a bare AlgorithmID; any exception
	 * means not equal.
	 */
	public boolean equals(Object o){
		try {
			if (o instanceof DigestEntry) {
				return algorithmId.getImplementationName().equals(
						((DigestEntry)o).algorithmId.getImplementationName());
			} else if (o instanceof AlgorithmID) {
				return algorithmId.getImplementationName().equals(
						((AlgorithmID)o).getImplementationName());
			}
		} catch (Exception ex) {}
		return false;
	}

	/**
	 * Hashes the implementation name, as equals compares implementation names.
	 */
	public int hashCode() {
		try {
			return algorithmId.getImplementationName().hashCode();
		} catch (Exception ex) {
			return 0;
		}
	}
}
