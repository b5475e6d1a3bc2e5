package iaik.pkcs.pkcs11.provider.signatures;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.security.Signature;
import java.security.SignatureException;

/***
 * An OutputStream wrapper for java.security.Signature.
 * Use this class to do signature operations while writing to an
 * OutputStream. The underlying Signature gets updated with all
 * data written to the stream.
 */
public class SignatureOutputStream extends FilterOutputStream {

	/**
	 * {@link Signature} engine used for the signature operation.
	 */
	protected Signature signatureEngine_;

	/**
	 * Has this OutputStream been closed ?
	 */
	protected boolean isClosed_;

	/**
	 * The number of bytes which have passed into this class.
	 */
	protected int bytesProcessed_;

	/**
	 * If <code>passThroughClose_</code> is true, the underlying OutputStream is closed too.
	 */
	protected boolean passThroughClose_;

	/**
	 * Is the stream switched on or off?
	 */
	protected boolean on_ = true;


	public SignatureOutputStream (OutputStream os, Signature signatureEngine, boolean closeIsPassThrough) {
		super(os);
		if (os == null) {
			throw new NullPointerException("Argument \"data\" must not be null.");
		}

		this.setSignature(signatureEngine);
		this.passThroughClose_ = closeIsPassThrough;
	}

	/**
	 * Clears the number of bytes processed so far and returns
	 * that number. The {@link #getBytesProcessed} method
	 * returns zero after a call to this method.
	 *
	 * @return the number of bytes processed since the last call to this
	 * method.
	 */
	public int clearBytesProcessed () {
		int retval = bytesProcessed_;
		bytesProcessed_ = 0;
		return retval;
	}

	/**
	 * Marks this output stream as closed and, if configured to pass the
	 * close through, closes the underlying stream.
	 * 
	 * @exception IOException if an I/O error has occurred.  
	 */
	public void close () throws IOException {
		if (passThroughClose_) {
			this.out.close();
		}
		isClosed_ = true;
	}

	/**
	 * Retrieves the number of bytes that have passed into the signature engine.
	 *
	 * @return the number of bytes processed.
	 */
	public int getBytesProcessed() {
		return bytesProcessed_;
	}

	/**
	 * Returns the signature engine used internally by this stream.
	 *
	 * @return the signature engine used internally by this stream.
	 */
	public Signature getSignature () {
		return signatureEngine_;
	}

	/**
	 * Returns true if this stream is actually active, that is
	 * if the signature is being updated on each update/write operation.
	 *
	 * @return true if this stream is actually active.
	 */
	public boolean isOn () {
		return on_;
	}

	/**
	 * Returns <code>true</code> if the {@link #close} method has been invoked,
	 * <code>false</code>, otherwise.
	 *
	 * @return <code>true</code> if the {@link #close} method has been invoked,
	 * <code>false</code>, otherwise.
	 */
	public boolean isStreamClosed() {
		return isClosed_;
	}

	/**
	 * Sets whether this stream is actually active.
	 *
	 * @param on if <code>true</code> then activate this stream.
	 *
	 * @return the old value of the active flag.
	 */
	public boolean setOn(boolean on) {
		boolean old = on_;
		on_ = on;
		return old;
	}

	/**
	 * Sets the signature engine to be used by this stream.
	 *
	 * @param  signatureEngine the signature engine to be used
	 *                         by this stream.
	 */
	public void setSignature(Signature signatureEngine) {
		if (signatureEngine == null) {
			throw new NullPointerException("Argument \"signatureEngine\" must not be null.");
		}

		this.signatureEngine_ = signatureEngine;
	}

	/**
	 * Returns a String representation of the OutputSteam and the underlying
	 * Signature object.
	 *
	 * @return a String representation of the OutputStream
	 */
	public String toString() {
		StringBuffer tmp = new StringBuffer(32);
		tmp.append(this.out.toString());
		tmp.append('|');
		tmp.append(this.signatureEngine_.toString());

		return tmp.toString();
	}

	/**
	 * Write a single byte to the underlying OutputStream and to
	 * the Signature engine. Only done if the SignatureOutputStream
	 * is on. The {@link #bytesProcessed_} attribute is also updated.
	 * 
	 * @param b the byte to write.
	 * 
	 * @exception IOException
	 *              if an I/O error occurs.
	 */
	public void write (int b) throws IOException {
		this.out.write(b);

		if (on_) {
			try {
				signatureEngine_.update( (byte) b);
				bytesProcessed_++;
			}
			catch (SignatureException sex) {
				throw new IOException("Error updating signature engine: " + sex.toString());
			}
		}
	}

	/**
	 * Writes b.length bytes from the specified byte array to this output
	 * stream.
	 *
	 * @param b the byte array to write to the OutputStream.
	 *
	 * @exception IOException
	 *              if an I/O error occurs.
	 */
	public void write (byte[] b) throws IOException {
		this.write(b, 0, b.length);
	}

	/**
	 * Writes len bytes from the specified byte array starting at offset off to
	 * this output stream.
	 *
	 * @param b the byte array to write to the OutputStream.
	 * @param off the offet within b to start the write process.
	 * @param len the number of bytes to write.
	 *
	 * @exception IOException
	 *                if an I/O error occurs.
	 */
	public void write (byte[] b, int off, int len) throws IOException {
		this.out.write(b, off, len);

		if (on_) {
			try {
				signatureEngine_.update(b, off, len);
				bytesProcessed_ += len;
			}
			catch (SignatureException sex) {
				throw new IOException("Error updating signature engine: " + sex.toString());
			}
		}
	}
}
