package pl.pelritec.procertum.util.internet;

import static org.junit.Assert.assertEquals;

import java.net.URI;

import org.junit.Test;

public class URIUtilsTest {

    @Test
    public void fileNameIsTheLastPathSegment() throws Exception {
        assertEquals("a.txt", URIUtils.getRawFileName(new URI("http://host/dir/a.txt")));
        assertEquals("", URIUtils.getRawFileName(new URI("http://host/dir/")));
    }

    @Test
    public void fullPathDropsSchemeQueryAndFragment() throws Exception {
        assertEquals("host:8080/dir/a b.txt",
                URIUtils.getFullPath(new URI("http://host:8080/dir/a%20b.txt?q=1#frag")));
    }
}
