/*
 * Holds one alternative of a directory-string choice. Each constructor fills exactly one of five
 * string fields and leaves the rest null. getDirectoryString and toString both find that field by
 * testing the fields in the same fixed order.
 */
package pl.pelritec.pki.electronicsignaturepolicies.string;

import iaik.asn1.BMPString;
import iaik.asn1.PrintableString;
import iaik.asn1.T61String;
import iaik.asn1.UNIString;
import iaik.asn1.UTF8String;

/**
 * 
 * DirectoryString ::= CHOICE { teletexString TeletexString (SIZE
 * (1..MAX)), printableString PrintableString (SIZE (1..MAX)), universalString
 * UniversalString (SIZE (1..MAX)), utf8String UTF8String (SIZE (1..MAX)),
 * bmpString BMPString (SIZE (1..MAX)) }
 * 
 */
public class DirectoryString {

	/**
	 * No code path assigns a second field, so at most one of these is non-null; a constructor
	 * given null leaves all five null.
	 */
	private T61String t61String = null;
	private PrintableString printableString = null;
	private UNIString uniString = null;
	private UTF8String utf8String = null;
	private BMPString bmpString = null;

	public DirectoryString(T61String t61String) {
		this.t61String = t61String;
	}

	public DirectoryString(PrintableString printableString) {
		this.printableString = printableString;
	}

	public DirectoryString(UNIString uniString) {
		this.uniString = uniString;
	}

	public DirectoryString(UTF8String utf8String) {
		this.utf8String = utf8String;
	}

	public DirectoryString(BMPString bmpString) {
		this.bmpString = bmpString;
	}

	/**
	 * Returns the stored string typed as Object, so callers must cast to the concrete type;
	 * returns null when the constructor was given null.
	 */
	public Object getDirectoryString() {
		if (t61String != null)
			return t61String;
		if (printableString != null)
			return printableString;
		if (uniString != null)
			return uniString;
		if (utf8String != null)
			return utf8String;
		if (bmpString != null)
			return bmpString;
		return null;
	}

	/**
	 * With no field set, the result holds only the label.
	 */
	public String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append("\nDirectoryString: ");
		if (t61String != null) {
			sb.append(t61String.toString());
		} else if (printableString != null) {
			sb.append(printableString.toString());
		} else if (uniString != null) {
			sb.append(uniString.toString());
		} else if (utf8String != null) {
			sb.append(utf8String.toString());
		} else if (bmpString != null) {
			sb.append(bmpString.toString());
		}
		return sb.toString();
	}
}
