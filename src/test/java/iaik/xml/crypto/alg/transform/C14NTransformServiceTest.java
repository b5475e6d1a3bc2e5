package iaik.xml.crypto.alg.transform;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import javax.xml.crypto.OctetStreamData;
import javax.xml.crypto.dom.DOMCryptoContext;
import javax.xml.crypto.dsig.CanonicalizationMethod;
import javax.xml.crypto.dsig.TransformService;

import org.apache.commons.io.IOUtils;
import org.junit.Test;

import iaik.xml.crypto.XSecProvider;

public class C14NTransformServiceTest {

    /** Example 3.3 (start and end tags) of the W3C Canonical XML 1.0 recommendation. */
    @Test
    public void canonicalFormOfTheW3CStartAndEndTagsExample() throws Exception {
        String input = "<!DOCTYPE doc [<!ATTLIST e9 attr CDATA \"default\">]>\n"
            + "<doc>\n"
            + "   <e1   />\n"
            + "   <e2   ></e2>\n"
            + "   <e3   name = \"elem3\"   id=\"elem3\"   />\n"
            + "   <e4   name=\"elem4\"   id=\"elem4\"   ></e4>\n"
            + "   <e5 a:attr=\"out\" b:attr=\"sorted\" attr2=\"all\" attr=\"I'm\"\n"
            + "      xmlns:b=\"http://www.ietf.org\"\n"
            + "      xmlns:a=\"http://www.w3.org\"\n"
            + "      xmlns=\"http://example.org\"/>\n"
            + "   <e6 xmlns=\"\" xmlns:a=\"http://www.w3.org\">\n"
            + "      <e7 xmlns=\"http://www.ietf.org\">\n"
            + "         <e8 xmlns=\"\" xmlns:a=\"http://www.w3.org\">\n"
            + "            <e9 xmlns=\"\" xmlns:a=\"http://www.ietf.org\"/>\n"
            + "         </e8>\n"
            + "      </e7>\n"
            + "   </e6>\n"
            + "</doc>\n";
        String expected = "<doc>\n"
            + "   <e1></e1>\n"
            + "   <e2></e2>\n"
            + "   <e3 id=\"elem3\" name=\"elem3\"></e3>\n"
            + "   <e4 id=\"elem4\" name=\"elem4\"></e4>\n"
            + "   <e5 xmlns=\"http://example.org\" xmlns:a=\"http://www.w3.org\" xmlns:b=\"http://www.ietf.org\" attr=\"I'm\" attr2=\"all\" b:attr=\"sorted\" a:attr=\"out\"></e5>\n"
            + "   <e6 xmlns:a=\"http://www.w3.org\">\n"
            + "      <e7 xmlns=\"http://www.ietf.org\">\n"
            + "         <e8 xmlns=\"\">\n"
            + "            <e9 xmlns:a=\"http://www.ietf.org\" attr=\"default\"></e9>\n"
            + "         </e8>\n"
            + "      </e7>\n"
            + "   </e6>\n"
            + "</doc>";
        TransformService c14n = TransformService.getInstance(CanonicalizationMethod.INCLUSIVE, "DOM",
            new XSecProvider());
        c14n.init(null);
        OctetStreamData result = (OctetStreamData) c14n.transform(
            new OctetStreamData(new ByteArrayInputStream(input.getBytes(StandardCharsets.UTF_8))),
            new DOMCryptoContext() { });
        assertEquals(expected, new String(IOUtils.toByteArray(result.getOctetStream()), StandardCharsets.UTF_8));
    }
}
