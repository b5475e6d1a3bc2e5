/*
 * Checks how URIUtils reads file names and paths from java.net.URI, and how the IAIK URI joins
 * relative references to a base while keeping percent escapes as written.
 */
package pl.pelritec.procertum.util.internet;

import static org.junit.Assert.assertEquals;

import java.net.URI;

import org.junit.Test;

public class URIUtilsTest {

    @Test
    public void fileNameIsTheLastPathSegment() throws Exception {
        assertEquals("a.txt", URIUtils.getRawFileName(new URI("http://host/dir/a.txt")));
        // A path ending in a slash has an empty last segment, so the file name is the empty
        // string.
        assertEquals("", URIUtils.getRawFileName(new URI("http://host/dir/")));
    }

    @Test
    public void fullPathDropsSchemeQueryAndFragment() throws Exception {
        // The result keeps host and port, and %20 comes back decoded as a space.
        assertEquals("host:8080/dir/a b.txt",
                URIUtils.getFullPath(new URI("http://host:8080/dir/a%20b.txt?q=1#frag")));
    }

    @Test
    public void referencesResolveAgainstTheBase() throws Exception {
        iaik.xml.crypto.utils.URI base = new iaik.xml.crypto.utils.URI("http://host/a%20b/doc.xml");
        // The reference replaces the base's last segment, doc.xml, and the escapes %20 and %41
        // stay encoded in the result.
        assertEquals("http://host/a%20b/c%20d.xml?x=%41",
                base.joinUriReference(new iaik.xml.crypto.utils.URI("c%20d.xml?x=%41")).toString());
        // A base with no path still gets a slash before the reference.
        assertEquals("http://host/c.xml", new iaik.xml.crypto.utils.URI("http://host")
                .joinUriReference(new iaik.xml.crypto.utils.URI("c.xml")).toString());
        // A reference made only of a fragment comes back unchanged, not joined to the base.
        assertEquals("#frag", iaik.xml.crypto.utils.URI.absolutizeURI(base,
                new iaik.xml.crypto.utils.URI("#frag")).toString());
    }
}
