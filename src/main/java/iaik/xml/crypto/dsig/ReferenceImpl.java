/*
 * Represents a ds:Reference and produces or checks its digest. The data to digest comes either
 * from dereferencing the URI through the context's dereferencer or from an already transformed
 * result given on creation. dereferenceAndCanonicalize applies the transforms, turns a node-set
 * into canonical octets and caches those bytes, which digest then hands to the DigestMethod.
 * generateReference writes the computed value into the DigestValue child, while validateReference
 * compares it with the stored value and remembers the outcome. The DigestMethod and DigestValue
 * fields are filled either by the constructors or by putChildStructure while unmarshalling.
 */
package iaik.xml.crypto.dsig;

import java.security.GeneralSecurityException;
import java.security.NoSuchAlgorithmException;
import iaik.xml.crypto.dom.DOMStructure;
import iaik.xml.filter.impl.CachedInputStream;
import iaik.xml.filter.impl.dsig.CanonInputStream;
import iaik.xml.filter.impl.dsig.Canonicalizer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.util.List;

import javax.xml.crypto.Data;
import javax.xml.crypto.MarshalException;
import javax.xml.crypto.NodeSetData;
import javax.xml.crypto.OctetStreamData;
import javax.xml.crypto.URIReferenceException;
import javax.xml.crypto.XMLCryptoContext;
import javax.xml.crypto.dom.DOMCryptoContext;
import javax.xml.crypto.dsig.DigestMethod;
import javax.xml.crypto.dsig.Reference;
import javax.xml.crypto.dsig.TransformException;
import javax.xml.crypto.dsig.XMLSignatureException;
import javax.xml.crypto.dsig.XMLValidateContext;

import org.w3c.dom.Node;

/**
 * The ds:Reference element: dereferences and transforms the referenced data, digests it and
 * checks the digest.
 */
public class ReferenceImpl extends ReferenceType implements Reference {

    /**
     * Set by a constructor or, during unmarshalling, by putChildStructure; the unmarshalling
     * constructor fails if it stays null.
     */
    protected DigestMethodImpl digestMethod_;

    /**
     * Holds the expected or generated digest; the creating constructors always set it, possibly
     * empty until generateReference fills it.
     */
    protected DigestValueImpl digestValue_;

    /**
     * Digest computed by the last generateReference or validateReference run; it stays null when
     * generateReference finds a value already present.
     */
    protected byte[] calculatedDigestValue_;

    /**
     * Already transformed data passed to the last constructor; when set, the URI is not
     * dereferenced.
     */
    protected Data data_;

    /**
     * Data as returned by the URI dereferencer before any transform; stays null when data_ is used
     * instead.
     */
    protected Data dereferencedData_;

    /**
     * Holds the exact octets that were digested, so getDigestInputStream can hand out readable
     * copies afterwards.
     */
    protected CachedInputStream digestInput_;

    /**
     * Together with valid_ this memoizes validateReference: once true, later calls return valid_
     * without dereferencing again.
     */
    protected boolean validated_;

    protected boolean valid_;

    public String getNamespace() {
        return "http://www.w3.org/2000/09/xmldsig#";
    }

    public String getLocalName() {
        return "Reference";
    }

    public DigestMethod getDigestMethod() {
        return digestMethod_;
    }

    public byte[] getDigestValue() {
        byte[] v = digestValue_ != null ? digestValue_.getDigestValue() : null;
        // Returns a copy so callers cannot alter the stored digest bytes.
        return v == null ? null : v.clone();
    }

    public byte[] getCalculatedDigestValue() {
        return calculatedDigestValue_ == null ? null : calculatedDigestValue_.clone();
    }

    public Data getDereferencedData() {
        return dereferencedData_;
    }

    /**
     * Returns the bytes that were digested (after dereferencing, transforming and
     * canonicalizing), or null before the reference was generated or validated.
     */
    public InputStream getDigestInputStream() {
        // Each call returns a new stream over the cached bytes, so the digested data can be read
        // repeatedly.
        return digestInput_ == null ? null : new ByteArrayInputStream(digestInput_
            .getCachedBytes());
    }

    protected void putChildStructure(DOMStructure child) throws MarshalException {
        // The superclass records the Transforms child; this override also picks out the
        // DigestMethod and DigestValue children.
        super.putChildStructure(child);
        if (child instanceof DigestMethodImpl) {
            digestMethod_ = (DigestMethodImpl) child;
        } else if (child instanceof DigestValueImpl) {
            digestValue_ = (DigestValueImpl) child;
        }
    }

    protected List getChildStructures() {
        // Order matters when marshalling: the superclass children come first, then DigestMethod,
        // then DigestValue.
        List children = super.getChildStructures();
        if (digestMethod_ != null) {
            children.add(digestMethod_);
        }
        if (digestValue_ != null) {
            children.add(digestValue_);
        }
        return children;
    }

    /**
     * Dereferences the URI (or takes the data given on creation), applies the transforms and
     * returns the resulting octets; a node-set result is canonicalized with C14N 1.0.
     */
    public InputStream dereferenceAndCanonicalize(XMLCryptoContext context)
            throws NoSuchAlgorithmException, URIReferenceException, TransformException {
        Data data;
        {
            // A pre-transformed result skips dereferencing, and its transforms are run only when
            // the list is non-empty.
            if (data_ != null) {
                data = data_;
                if (transforms_ != null && transforms_.transforms_ != null
                    && !transforms_.transforms_.isEmpty()) {
                    data = transforms_.applyTransforms(context, data);
                }
            } else {
                // The data is kept before transforming so getDereferencedData can return it.
                Data deref = dereferenceURI(context);
                dereferencedData_ = deref;
                data = deref;
                if (transforms_ != null) {
                    data = transforms_.applyTransforms(context, data);
                }
            }
        }
        InputStream in;
        // Octet streams are digested as they are and node-sets go through the canonicalizer; any
        // other Data type, or null after the transforms, is rejected.
        if (data instanceof OctetStreamData) {
            in = ((OctetStreamData) data).getOctetStream();
        } else if (data instanceof NodeSetData) {
            in = new CanonInputStream(new Canonicalizer(((NodeSetData) data).iterator(), false,
                false, null));
        } else {
            throw new TransformException("Unsupported data type "
                + (data == null ? "null" : data.getClass().getName()) + " for reference '"
                + getURI() + "'.");
        }
        try {
            // All octets are read into the cache here, so a runtime failure raised while
            // canonicalizing surfaces as a TransformException.
            digestInput_ = new CachedInputStream(in);
        } catch (RuntimeException e) {
            throw new TransformException(e.getMessage(), e);
        }
        // A fresh stream over the cached copy is returned, leaving digestInput_ intact for
        // getDigestInputStream.
        return new ByteArrayInputStream(digestInput_.getCachedBytes());
    }

    /**
     * Maps each failure of dereferencing, transforming or digesting to an XMLSignatureException; a
     * NoSuchAlgorithmException is a GeneralSecurityException and gets the dereferencing message.
     */
    private byte[] digest(XMLCryptoContext context) throws XMLSignatureException {
        try {
            InputStream in = dereferenceAndCanonicalize(context);
            return digestMethod_.calculateDigestValue(in);
        } catch (IOException e) {
            throw new XMLSignatureException(e);
        } catch (GeneralSecurityException e) {
            throw new XMLSignatureException("Dereferencing URI '" + getURI() + "' failed: "
                + e.getMessage(), e);
        } catch (URIReferenceException e) {
            throw new XMLSignatureException("Dereferencing URI '" + getURI() + "' failed: "
                + e.getMessage(), e);
        } catch (TransformException e) {
            throw new XMLSignatureException("Transforming the data of reference '" + getURI()
                + "' failed: " + e.getMessage(), e);
        }
    }

    /**
     * Computes the digest value and puts it into the DigestValue element.
     */
    public void generateReference(DOMCryptoContext context) throws MarshalException,
            XMLSignatureException {
        // A digest value already present, from the digestValue constructor or from unmarshalling,
        // is kept and nothing is recomputed, so calculatedDigestValue_ stays null then.
        if (digestValue_ != null && digestValue_.getDigestValue() != null) {
            return;
        }
        calculatedDigestValue_ = digest(context);
        if (digestValue_ == null) {
            digestValue_ = new DigestValueImpl();
        }
        digestValue_.appendValue(context, calculatedDigestValue_);
    }

    /**
     * Recomputes the digest and compares it with the DigestValue element.
     */
    public boolean validateReference(XMLValidateContext context) throws XMLSignatureException {
        if (!validated_) {
            calculatedDigestValue_ = digest(context);
            byte[] value = digestValue_ != null ? digestValue_.getDigestValue() : null;
            // A missing stored value counts as invalid; otherwise both arrays must match in length
            // and every byte.
            valid_ = value != null && MessageDigest.isEqual(value, calculatedDigestValue_);
            validated_ = true;
        }
        return valid_;
    }

    public boolean validate(XMLValidateContext context) throws XMLSignatureException {
        if (context == null) {
            throw new NullPointerException("Argument 'context' must not be null.");
        }
        return validateReference(context);
    }

    /**
     * Unmarshals a ds:Reference element.
     */
    public ReferenceImpl(DOMCryptoContext context, Node node) throws MarshalException {
        super(node);
        // Unmarshalling needs the context, so a null context is rejected before any child is read.
        if (context == null) {
            throw new NullPointerException("Argument 'context' must not be null.");
        }
        unmarshal(context);
        // Both DigestMethod and DigestValue children must be present; Transforms is optional.
        if (digestMethod_ == null || digestValue_ == null) {
            throw new MarshalException("The content of element '" + node + "' is not complete.");
        }
    }

    public ReferenceImpl(String uri, DigestMethodImpl digestMethod, List transforms, String type,
            String id) {
        super(uri, transforms, type, id);
        if (digestMethod == null) {
            throw new NullPointerException("Argument 'digestMethod' must not be null.");
        }
        digestMethod_ = digestMethod;
        // Starts with an empty DigestValue that generateReference fills in.
        digestValue_ = new DigestValueImpl();
    }

    public ReferenceImpl(String uri, DigestMethodImpl digestMethod, List transforms, String type,
            String id, byte[] digestValue) {
        super(uri, transforms, type, id);
        if (digestMethod == null) {
            throw new NullPointerException("Argument 'digestMethod' must not be null.");
        }
        if (digestValue == null) {
            throw new NullPointerException("Argument 'digestValue' must not be null.");
        }
        digestMethod_ = digestMethod;
        // The caller's array is cloned so later changes to it do not alter this reference.
        digestValue_ = new DigestValueImpl(digestValue.clone());
    }

    public ReferenceImpl(String uri, DigestMethodImpl digestMethod, List transforms, Data result,
            List appliedTransforms, String type, String id) {
        // Both transform lists go into the Transforms child, applied ones first, while result
        // replaces dereferencing of uri.
        super(uri, appliedTransforms, transforms, type, id);
        if (digestMethod == null) {
            throw new NullPointerException("Argument 'digestMethod' must not be null.");
        }
        if (result == null) {
            throw new NullPointerException("Argument 'result' must not be null.");
        }
        digestMethod_ = digestMethod;
        digestValue_ = new DigestValueImpl();
        data_ = result;
    }
}
