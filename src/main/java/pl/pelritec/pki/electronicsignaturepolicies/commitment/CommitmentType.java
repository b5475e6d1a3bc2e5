/*
 * Decodes and encodes a commitment type: a mandatory object identifier followed by optional
 * context-tagged [0] field of application and [1] semantics texts. The runtime class of each text
 * decides which DirectoryString constructor wraps it. toASN1Object puts the same identifier and
 * strings back under the same tags.
 */
package pl.pelritec.pki.electronicsignaturepolicies.commitment;

import iaik.asn1.ASN1Object;
import iaik.asn1.BMPString;
import iaik.asn1.CON_SPEC;
import iaik.asn1.CodingException;
import iaik.asn1.ObjectID;
import iaik.asn1.PrintableString;
import iaik.asn1.SEQUENCE;
import iaik.asn1.T61String;
import iaik.asn1.UNIString;
import iaik.asn1.UTF8String;

import pl.pelritec.pki.electronicsignaturepolicies.string.DirectoryString;
import pl.pelritec.pki.electronicsignaturepolicies.utils.ParentStructure;

public class CommitmentType extends ParentStructure {
    /**
     * Taken as the ObjectID at component 0 and added back as the first element when encoding.
     */
    private ObjectID identifier;
    /**
     * Optional texts; null means the tag was absent, and a null text is omitted from the encoding.
     */
    private DirectoryString fieldOfApplication = null;
    private DirectoryString semantics = null;

    public CommitmentType(ASN1Object obj) throws CodingException {
        decode(obj);
    }

    public void decode(ASN1Object obj) throws CodingException {
        int count = obj.countComponents();
        // Component 0 must be an ObjectID, or the cast throws ClassCastException.
        this.identifier = (ObjectID) obj.getComponentAt(0);
        // The remaining components must all be CON_SPEC. Tags other than 0 and 1 are skipped, and
        // a repeated tag overwrites the earlier value.
        for (int i = 1; i < count; i++) {
            CON_SPEC conSpec = (CON_SPEC) obj.getComponentAt(i);
            if (conSpec.getAsnType().getTag() == 0) {
                // Accepts T61String, PrintableString, UNIString, UTF8String and BMPString. Any
                // other inner type matches no branch, so fieldOfApplication keeps its previous
                // value, which is null on a first decode.
                Object o = conSpec.getValue();
                if (o instanceof T61String) {
                    this.fieldOfApplication = new DirectoryString((T61String) o);
                    continue;
                }
                if (o instanceof PrintableString) {
                    this.fieldOfApplication = new DirectoryString((PrintableString) o);
                    continue;
                }
                if (o instanceof UNIString) {
                    this.fieldOfApplication = new DirectoryString((UNIString) o);
                    continue;
                }
                if (o instanceof UTF8String) {
                    this.fieldOfApplication = new DirectoryString((UTF8String) o);
                    continue;
                }
                if (o instanceof BMPString) {
                    this.fieldOfApplication = new DirectoryString((BMPString) o);
                    continue;
                }
            } else if (conSpec.getAsnType().getTag() == 1) {
                Object o = conSpec.getValue();
                if (o instanceof T61String) {
                    this.semantics = new DirectoryString((T61String) o);
                    continue;
                }
                if (o instanceof PrintableString) {
                    this.semantics = new DirectoryString((PrintableString) o);
                    continue;
                }
                if (o instanceof UNIString) {
                    this.semantics = new DirectoryString((UNIString) o);
                    continue;
                }
                if (o instanceof UTF8String) {
                    this.semantics = new DirectoryString((UTF8String) o);
                    continue;
                }
                if (o instanceof BMPString) {
                    this.semantics = new DirectoryString((BMPString) o);
                    continue;
                }
            }
        }
    }

    public ASN1Object toASN1Object() throws CodingException {
        SEQUENCE seq = new SEQUENCE();
        seq.addComponent(this.identifier);
        if (this.fieldOfApplication != null) {
            // Explicit tagging (false) keeps the string's own universal tag inside [0], and decode
            // relies on that tag when it checks the inner object's class.
            CON_SPEC con_spec_0 = new CON_SPEC(0, (ASN1Object) this.fieldOfApplication.getDirectoryString(), false);
            seq.addComponent(con_spec_0);
        }
        if (this.semantics != null) {
            CON_SPEC con_spec_1 = new CON_SPEC(1, (ASN1Object) this.semantics.getDirectoryString(), false);
            seq.addComponent(con_spec_1);
        }
        return (ASN1Object) seq;
    }

    @Override
    public String toString() {
        StringBuffer bufffer = new StringBuffer();
        bufffer.append("\nidentifier: ");
        bufffer.append(this.identifier.toString());
        bufffer.append("\tfieldOfApplication: ");
        if (this.fieldOfApplication != null) {
            bufffer.append(this.fieldOfApplication.toString());
        } else {
            bufffer.append("null");
        }
        bufffer.append("\tsemantics: ");
        if (this.semantics != null) {
            bufffer.append(this.semantics.toString());
        } else {
            bufffer.append("null");
        }
        return bufffer.toString();
    }
}
