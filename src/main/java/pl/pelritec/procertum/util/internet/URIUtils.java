/*
 * Extracts parts of a java.net.URI by reparsing its ASCII form with the iaik URI class: either the
 * last path segment, or the unescaped authority followed by the unescaped path. Any exception
 * while reparsing yields an empty string.
 */
package pl.pelritec.procertum.util.internet;

import java.net.URI;

public class URIUtils {

    public static String getRawFileName(URI uri) {
        iaik.xml.crypto.utils.URI tmpURI = null;

        try {
            tmpURI = new iaik.xml.crypto.utils.URI(uri.toASCIIString());
        } catch (Exception e) {
            return "";
        }

        String uriPath = tmpURI.getPath();

        int pathSeparatorCharPos = uriPath.lastIndexOf("/");

        // For the path "/a/b/doc.xml" this returns "doc.xml"; a path with no "/" is returned
        // whole.
        if (-1 != pathSeparatorCharPos) {
            return uriPath.substring(pathSeparatorCharPos+1);
        }

        return uriPath;
    }

    public static String getFullPath(URI uri) {
        iaik.xml.crypto.utils.URI tmpURI = null;

        try {
            tmpURI = new iaik.xml.crypto.utils.URI(uri.toASCIIString());
        } catch (Exception e) {
            return "";
        }

        String uriPath = "";

        String uriAuthority = tmpURI.getAuthorityUnescaped();

        // A null authority or path part is skipped, so either piece may be missing from the
        // result.
        if (null != uriAuthority) {
            uriPath += uriAuthority;
        }

        String uriPathPart = tmpURI.getPathUnescaped();

        if (null != uriPathPart) {
            uriPath += uriPathPart;
        }

        return uriPath;
    }

}
