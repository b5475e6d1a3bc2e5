/*
 * Builds and reads minimal MIME header blocks for a file attachment. createMimeContentDescription
 * turns a filename, optional content type and optional description into a fixed sequence of Header
 * objects and joins their string forms with the platform line separator.
 * getContentDispositionFilename scans arbitrary mail text line by line and pulls the quoted
 * filename out of the first matching Content-Disposition line.
 */
package pl.pelritec.procertum.util.internet;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.codec.EncoderException;
import org.apache.commons.codec.net.QCodec;
import org.apache.commons.io.LineIterator;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.SystemUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MIMEUtils {

	private static final Logger LOG = LoggerFactory.getLogger(MIMEUtils.class);
	
    /**
     * Metoda zwraca nazwę pliku z linii nagłówka Content-Disposition.
     *
     * @param mailAsString
     * @return nazwa pliku lub null jeśli nie znaleziona linia z nagłówkiem Content-Disposition, która zawiera w sobie nazwę pliku.
     */
    public static String getContentDispositionFilename(String mailAsString) {
        String filename = null;
        // A null mailAsString fails here, because StringReader rejects null with a
        // NullPointerException.
        LineIterator lineIterator = new LineIterator(new StringReader(mailAsString));
        String line = null;
        Pattern pattern = null;
        Matcher matcher = null;
        while (lineIterator.hasNext()) {
            line = lineIterator.next();
            // The prefix test is case-sensitive while the pattern below ignores case, so a
            // lowercase "content-disposition" line is never tried.
            if (line.startsWith("Content-Disposition")) {
                // Only the exact form "Content-Disposition: filename=..." matches, so a line such
                // as "Content-Disposition: attachment; filename=\"a.txt\"" is skipped. The
                // non-greedy group stops at the first closing quote: filename="a.txt" gives a.txt.
                pattern = Pattern.compile("Content-Disposition: filename=\"(.*?)\"", Pattern.CASE_INSENSITIVE);
                matcher = pattern.matcher(line);
                if (matcher.find()) {
                    filename = matcher.group(1);
                    break;
                }
            }
        }
        return filename;
    }



    public static String createMimeContentDescription(String filename, String contentType, String description) throws EncoderException {
        if (filename == null) { // upewnij się że filename to nie null
            throw new IllegalArgumentException("filename is null");
        }

        List<Header> mimeHeaders = new ArrayList<Header>();
        mimeHeaders.add(new Header("MIME-Version", "1.0"));

        // A null or blank content type falls back to application/octet-stream, so the Content-Type
        // header is always present.
        if (StringUtils.isNotBlank(contentType)) {
            mimeHeaders.add(new Header("Content-Type", contentType));
        } else if (StringUtils.isBlank(contentType)) {
            mimeHeaders.add(new Header("Content-Type", "application/octet-stream"));
        }

        mimeHeaders.add(new Header("Content-Transfer-Encoding", "binary"));

        if (StringUtils.isNotBlank(description)) {
            String encodedDescripiton = description;
            // A description containing anything outside printable ASCII is Q-encoded with
            // ISO-8859-2 as an encoded word, so that non-ASCII characters can be carried in the
            // header.
            if (!StringUtils.isAsciiPrintable(description)) {
                QCodec qcodec = new QCodec("ISO-8859-2");
                encodedDescripiton = qcodec.encode(description);
            }
            mimeHeaders.add(new Header("Content-Description", encodedDescripiton));
        }

        // The filename goes in verbatim between quotes, with no escaping.
        mimeHeaders.add(new Header("Content-Disposition", "filename=\"" + filename + "\""));

        return StringUtils.join(mimeHeaders, SystemUtils.LINE_SEPARATOR);
    }

}
