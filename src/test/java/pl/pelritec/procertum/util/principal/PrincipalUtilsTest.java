package pl.pelritec.procertum.util.principal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import iaik.asn1.structures.Name;
import iaik.utils.RFC2253NameParser;

import javax.security.auth.x500.X500Principal;

import org.junit.Test;

public class PrincipalUtilsTest {

    private static final String DN = "CN=Jan Kowalski,SERIALNUMBER=PNOPL-123,O=Firma\\, S.A.,C=PL";

    @Test
    public void rfc2253NameSurvivesPrintingAndParsing() throws Exception {
        X500Principal jdk = new X500Principal(DN);
        Name parsed = new RFC2253NameParser(DN).parse();

        // the parsed name encodes to the same name the JDK builds from the string
        assertTrue(PrincipalUtils.equals(jdk, new X500Principal(parsed.getEncoded())));
        // its printed form reads back as the same name
        assertEquals(DN, parsed.getRFC2253String());
        assertTrue(PrincipalUtils.equals(parsed.getRFC2253String(), jdk));
        assertFalse(PrincipalUtils.equals("CN=Jan Nowak,O=Firma\\, S.A.,C=PL", jdk));

        assertEquals("C=PL; O=Firma\\, S.A.; SERIALNUMBER=PNOPL-123; CN=Jan Kowalski",
            PrincipalUtils.format(jdk, "; "));
    }
}
