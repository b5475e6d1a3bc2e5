/*
 * Round-trips a repetitive UTF-8 text through zlib CompressedData. compressedDataRoundTrip encodes
 * it with CompressedDataStream inside a ContentInfoStream. The helper decompress parses any
 * encoding back after checking that its algorithm is zlib, so one helper reads both the code's
 * output and the Bouncy Castle generator's.
 */
package iaik.cms;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

import org.bouncycastle.cms.CMSCompressedData;
import org.bouncycastle.cms.CMSCompressedDataGenerator;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.jcajce.ZlibCompressor;
import org.bouncycastle.cms.jcajce.ZlibExpanderProvider;
import org.junit.Test;

/**
 * CompressedData (zlib) round trip through CompressedDataStream, checked against an independent
 * implementation (Bouncy Castle) in both directions; openssl here is built without zlib.
 */
public class CompressedDataStreamTest {

  /**
   * 200 lines that differ only in their counter repeat heavily, which is what lets the size check
   * below expect the encoding to shrink below a quarter of the input.
   */
  private static byte[] content() {
    StringBuilder sb = new StringBuilder();
    for (int i = 0; i < 200; i++) {
      sb.append("Zażółć gęślą jaźń -- compressed line ").append(i).append('\n');
    }
    return sb.toString().getBytes(StandardCharsets.UTF_8);
  }

  private static byte[] decompress(byte[] encoded) throws Exception {
    CompressedDataStream compressed = new CompressedDataStream(new ByteArrayInputStream(encoded));
    assertEquals(CMSAlgorithmID.zlib_compress.getAlgorithm(), compressed.getCompressionAlgorithm().getAlgorithm());
    return compressed.getInputStream().readAllBytes();
  }

  @Test
  public void compressedDataRoundTrip() throws Exception {
    byte[] content = content();
    CompressedDataStream compressed = new CompressedDataStream(new ByteArrayInputStream(content),
        CMSAlgorithmID.zlib_compress, CompressedDataStream.IMPLICIT);
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    new ContentInfoStream(compressed).writeTo(out);
    byte[] encoded = out.toByteArray();
    // The encoded length goes into the failure message; an encoding not under a quarter of the
    // content, CMS overhead included, would show the content was not compressed.
    assertTrue("not compressed: " + encoded.length, encoded.length < content.length / 4);

    assertArrayEquals(content, decompress(encoded));
    // The same bytes must also expand through Bouncy Castle's zlib expander, so the code's
    // encoding is readable by another implementation and not only by itself.
    assertArrayEquals(content, new CMSCompressedData(encoded).getContent(new ZlibExpanderProvider()));

    byte[] other = new CMSCompressedDataGenerator().generate(new CMSProcessableByteArray(content),
        new ZlibCompressor()).getEncoded();
    assertArrayEquals(content, decompress(other));
  }
}
