/*
 * Keeps one shared javax.activation map that answers content-type lookups by filename. It is
 * filled once, at class load, first from the built-in extension lines below and then from an
 * optional classpath mime.types resource. The static block finishes before getContentType can run,
 * so every lookup sees the full table. Nothing in this class changes the map after initialization.
 */
package pl.pelritec.procertum.util.internet;

import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.io.IOUtils;
import org.apache.commons.io.LineIterator;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Statyczny wrapper na javax.activation.MimetypesFileTypeMap z dodatkowymi mime-types, uzupełniany o wpisy z zasobu mime.types.
 *
 */
public class MimetypesFileTypeMap {
	
	/**
	 * Used only to report a failure while reading the optional resource.
	 */
	private static final Logger LOG = LoggerFactory.getLogger(MimetypesFileTypeMap.class);

	/**
	 * The no-argument constructor also loads the library's standard mime.types locations. Entries
	 * added with addMimeTypes are consulted before those.
	 */
	private static javax.activation.MimetypesFileTypeMap mimeTypeMap = new javax.activation.MimetypesFileTypeMap();

	static {
		// Each line is a type followed by space-separated extensions. Extensions are matched
		// exactly, so upper and lower forms are both listed: "a.CSS" and "a.css" give text/css,
		// but "a.Css" is not found here.
		mimeTypeMap.addMimeTypes("text/css CSS css");
		mimeTypeMap.addMimeTypes("application/x-iphone III iii");
		mimeTypeMap.addMimeTypes("application/x-csh CSH csh");
		mimeTypeMap.addMimeTypes("application/vnd.ms-excel XLA xla XLC xlc XLM xlm XLS xls XLT xlt XLW xlw");
		mimeTypeMap.addMimeTypes("application/x-bcpio BCPIO bcpio");
		mimeTypeMap.addMimeTypes("image/tiff TIF tif TIFF tiff");
		mimeTypeMap.addMimeTypes("audio/x-aiff AIF aif AIFC aifc AIFF aiff");
		mimeTypeMap.addMimeTypes("application/x-tex TEX tex");
		mimeTypeMap.addMimeTypes("application/vnd.ms-powerpoint POT pot PPS pps PPT ppt");
		// Single-letter extensions work like longer ones, so "page.t" resolves to
		// application/x-troff.
		mimeTypeMap.addMimeTypes("application/x-troff ROFF roff T t TR tr");
		mimeTypeMap.addMimeTypes("image/x-cmu-raster RAS ras");
		mimeTypeMap.addMimeTypes("application/x-gtar GTAR gtar");
		mimeTypeMap.addMimeTypes("application/vnd.ms-pkiseccat CAT cat");
		mimeTypeMap.addMimeTypes("image/gif GIF gif");
		mimeTypeMap.addMimeTypes("application/olescript AXS axs");
		mimeTypeMap.addMimeTypes("image/pipeg JFIF jfif");
		mimeTypeMap.addMimeTypes("audio/mpeg MP3 mp3");
		// One type can take several extensions; mht, mhtml and nws all resolve to message/rfc822.
		mimeTypeMap.addMimeTypes("message/rfc822 MHT mht MHTML mhtml NWS nws");
		mimeTypeMap.addMimeTypes("application/x-hdf HDF hdf");
		mimeTypeMap.addMimeTypes("image/x-portable-anymap PNM pnm");
		mimeTypeMap.addMimeTypes("application/x-compress Z z");
		mimeTypeMap.addMimeTypes("application/x-msterminal TRM trm");
		mimeTypeMap.addMimeTypes("x-world/x-vrml FLR flr VRML vrml WRL wrl WRZ wrz XAF xaf XOF xof");
		mimeTypeMap.addMimeTypes("text/x-setext ETX etx");
		mimeTypeMap.addMimeTypes("application/x-dvi DVI dvi");
		// These give the same answer the library returns for an unknown extension. Listing them
		// means exe, bin and the others are answered here rather than by lower-priority mime.types
		// files.
		mimeTypeMap.addMimeTypes("application/octet-stream * * BIN bin CLASS class DMS dms EXE exe LHA lha LZH lzh");
		// Certificate files with cer, crt or der resolve to application/x-x509-ca-cert.
		mimeTypeMap.addMimeTypes("application/x-x509-ca-cert CER cer CRT crt DER der");
		mimeTypeMap.addMimeTypes("application/set-registration-initiation SETREG setreg");
		mimeTypeMap.addMimeTypes("video/x-la-asf LSF lsf LSX lsx");
		mimeTypeMap.addMimeTypes("application/rtf RTF rtf");
		mimeTypeMap.addMimeTypes("application/x-compressed TGZ tgz");
		mimeTypeMap.addMimeTypes("audio/x-wav WAV wav");
		mimeTypeMap.addMimeTypes("application/x-mspublisher PUB pub");
		mimeTypeMap.addMimeTypes("application/vnd.ms-pkistl STL stl");
		mimeTypeMap.addMimeTypes("application/x-troff-ms MS ms");
		mimeTypeMap.addMimeTypes("image/x-xwindowdump XWD xwd");
		mimeTypeMap.addMimeTypes("application/x-pkcs7-certificates P7B p7b SPC spc");
		mimeTypeMap.addMimeTypes("image/x-rgb RGB rgb");
		mimeTypeMap.addMimeTypes("application/x-wais-source SRC src");
		mimeTypeMap.addMimeTypes("application/hta HTA hta");
		mimeTypeMap.addMimeTypes("application/x-tcl TCL tcl");
		mimeTypeMap.addMimeTypes("application/x-troff-me ME me");
		mimeTypeMap.addMimeTypes("audio/x-pn-realaudio RA ra RAM ram");
		mimeTypeMap.addMimeTypes("application/x-pkcs7-certreqresp P7R p7r");
		mimeTypeMap.addMimeTypes("application/msword DOC doc DOT dot");
		mimeTypeMap.addMimeTypes("video/x-msvideo AVI avi");
		mimeTypeMap.addMimeTypes("image/cis-cod COD cod");
		mimeTypeMap.addMimeTypes("application/vnd.ms-works WCM wcm WDB wdb WKS wks WPS wps");
		mimeTypeMap.addMimeTypes("text/richtext RTX rtx");
		mimeTypeMap.addMimeTypes("application/x-shockwave-flash SWF swf");
		mimeTypeMap.addMimeTypes("application/x-texinfo TEXI texi TEXINFO texinfo");
		mimeTypeMap.addMimeTypes("image/svg+xml SVG svg");
		mimeTypeMap.addMimeTypes("application/x-javascript JS js");
		mimeTypeMap.addMimeTypes("application/x-sv4cpio SV4CPIO sv4cpio");
		mimeTypeMap.addMimeTypes("application/x-internet-signup INS ins ISP isp");
		mimeTypeMap.addMimeTypes("application/x-msaccess MDB mdb");
		mimeTypeMap.addMimeTypes("application/x-troff-man MAN man");
		// Source extensions c and h are treated as plain text alongside txt.
		mimeTypeMap.addMimeTypes("text/plain BAS bas C c H h TXT txt");
		mimeTypeMap.addMimeTypes("video/quicktime MOV mov QT qt");
		mimeTypeMap.addMimeTypes("application/fractals FIF fif");
		mimeTypeMap.addMimeTypes("application/vnd.ms-project MPP mpp");
		mimeTypeMap.addMimeTypes("application/x-mswrite WRI wri");
		mimeTypeMap.addMimeTypes("image/bmp BMP bmp");
		mimeTypeMap.addMimeTypes("application/futuresplash SPL spl");
		mimeTypeMap.addMimeTypes("image/x-portable-graymap PGM pgm");
		mimeTypeMap.addMimeTypes("application/pdf PDF pdf");
		mimeTypeMap.addMimeTypes("application/x-msmetafile WMF wmf");
		mimeTypeMap.addMimeTypes("application/x-mscardfile CRD crd");
		mimeTypeMap.addMimeTypes("application/x-tar TAR tar");
		mimeTypeMap.addMimeTypes("application/winhlp HLP hlp");
		mimeTypeMap.addMimeTypes("application/x-cdf CDF cdf");
		mimeTypeMap.addMimeTypes("image/x-portable-bitmap PBM pbm");
		mimeTypeMap.addMimeTypes("application/x-sh SH sh");
		mimeTypeMap.addMimeTypes("application/x-pkcs12 P12 p12 PFX pfx");
		mimeTypeMap.addMimeTypes("application/zip ZIP zip");
		mimeTypeMap.addMimeTypes("text/x-component HTC htc");
		// The map keeps one entry per extension, and a later line replaces an earlier one, so
		// "x.cdf" resolves to application/x-netcdf.
		mimeTypeMap.addMimeTypes("application/x-netcdf CDF cdf NC nc"); // CDF zduplikowane z application/x-cdf
		mimeTypeMap.addMimeTypes("text/scriptlet SCT sct");
		mimeTypeMap.addMimeTypes("application/x-director DCR dcr DIR dir DXR dxr");
		mimeTypeMap.addMimeTypes("application/x-msmediaview M13 m13 M14 m14 MVB mvb");
		mimeTypeMap.addMimeTypes("application/ynd.ms-pkipko PKO pko");
		mimeTypeMap.addMimeTypes("application/x-sv4crc SV4CRC sv4crc");
		mimeTypeMap.addMimeTypes("application/vnd.ms-pkicertstore SST sst");
		mimeTypeMap.addMimeTypes("application/x-msschedule SCD scd");
		mimeTypeMap.addMimeTypes("text/html HTM htm HTML html STM stm");
		mimeTypeMap.addMimeTypes("image/ief IEF ief");
		mimeTypeMap.addMimeTypes("application/x-perfmon PMA pma PMC pmc PML pml PMR pmr PMW pmw");
		mimeTypeMap.addMimeTypes("image/x-icon ICO ico");
		mimeTypeMap.addMimeTypes("application/envoy EVY evy");
		mimeTypeMap.addMimeTypes("application/x-pkcs7-signature P7S p7s");
		mimeTypeMap.addMimeTypes("image/jpeg JPE jpe JPEG jpeg JPG jpg");
		mimeTypeMap.addMimeTypes("application/pics-rules PRF prf");
		mimeTypeMap.addMimeTypes("application/x-pkcs7-mime P7C p7c P7M p7m");
		mimeTypeMap.addMimeTypes("application/pkix-crl CRL crl");
		mimeTypeMap.addMimeTypes("image/x-xbitmap XBM xbm");
		mimeTypeMap.addMimeTypes("video/x-sgi-movie MOVIE movie");
		mimeTypeMap.addMimeTypes("text/x-vcard VCF vcf");
		mimeTypeMap.addMimeTypes("application/x-latex LATEX latex");
		mimeTypeMap.addMimeTypes("application/postscript AI ai EPS eps PS ps");
		mimeTypeMap.addMimeTypes("image/x-xpixmap XPM xpm");
		mimeTypeMap.addMimeTypes("image/x-portable-pixmap PPM ppm");
		mimeTypeMap.addMimeTypes("application/mac-binhex40 HQX hqx");
		mimeTypeMap.addMimeTypes("video/x-ms-asf ASF asf ASR asr ASX asx");
		mimeTypeMap.addMimeTypes("application/x-msdownload DLL dll");
		mimeTypeMap.addMimeTypes("image/x-cmx CMX cmx");
		mimeTypeMap.addMimeTypes("application/x-msclip CLP clp");
		mimeTypeMap.addMimeTypes("application/internet-property-stream ACX acx");
		mimeTypeMap.addMimeTypes("audio/mid MID mid RMI rmi");
		mimeTypeMap.addMimeTypes("application/x-stuffit SIT sit");
		mimeTypeMap.addMimeTypes("application/x-ustar USTAR ustar");
		mimeTypeMap.addMimeTypes("application/x-gzip GZ gz");
		mimeTypeMap.addMimeTypes("application/pkcs10 P10 p10");
		// Extensions may be purely numeric; "call.323" resolves to text/h323.
		mimeTypeMap.addMimeTypes("text/h323 323 323");
		mimeTypeMap.addMimeTypes("application/x-shar SHAR shar");
		mimeTypeMap.addMimeTypes("application/x-msmoney MNY mny");
		mimeTypeMap.addMimeTypes("application/set-payment-initiation SETPAY setpay");
		mimeTypeMap.addMimeTypes("application/x-cpio CPIO cpio");
		mimeTypeMap.addMimeTypes("text/webviewhtml HTT htt");
		mimeTypeMap.addMimeTypes("audio/x-mpegurl M3U m3u");
		mimeTypeMap.addMimeTypes("text/tab-separated-values TSV tsv");
		mimeTypeMap.addMimeTypes("audio/basic AU au SND snd");
		mimeTypeMap.addMimeTypes("video/mpeg MP2 mp2 MPA mpa MPE mpe MPEG mpeg MPG mpg MPV2 mpv2");
		mimeTypeMap.addMimeTypes("text/iuls ULS uls");
		mimeTypeMap.addMimeTypes("application/oda ODA oda");
		mimeTypeMap.addMimeTypes("application/vnd.ms-outlook MSG msg");
		mimeTypeMap.addMimeTypes("text/xml XML xml");
		// This is the last built-in entry. Resource lines are added after it, so a resource line
		// for an extension already listed here replaces the built-in mapping.
		mimeTypeMap.addMimeTypes("application/vnd.openofficeorg.extension ODT odt OXT oxt");
		// wczytywanie dodatkowych mime-types z zasobu mime.types, jeśli jest dostępny
		InputStream mimeTypesStream = MimetypesFileTypeMap.class.getClassLoader().getResourceAsStream("pl/pelritec/procertum/util/internet/mime.types");
		// A missing resource yields null, and the class then works with the built-in entries only.
		if (mimeTypesStream != null) {
			try {
				// The resource is decoded as UTF-8 and handled one line at a time.
				LineIterator mimeTypesItr = IOUtils.lineIterator(mimeTypesStream, "UTF-8");
				while (mimeTypesItr.hasNext()) {
					String mimeTypeLine = mimeTypesItr.next();
					// The test uses trimmed text, so indented "#" lines are skipped too. Lines
					// that pass are handed on untrimmed.
					if (!mimeTypeLine.trim().startsWith("#")) { // blokuj komentarze
						mimeTypeMap.addMimeTypes(mimeTypeLine);
					}
				}
			} catch (IOException e) {
				// The error is logged instead of rethrown, so class initialization still completes
				// and the entries added so far remain usable.
				LOG.error("", e);
			} finally {
				// Runs on both the normal and the failing path. Errors while closing are ignored.
				IOUtils.closeQuietly(mimeTypesStream);
			}
		}
	}

	/**
	 * Metoda wrapujaca {@link javax.activation.MimetypesFileTypeMap#getContentType(String)}
	 * 
	 * @param filename plik dla ktorego szukamy mimetype'a
	 * @return
	 */
	public static String getContentType(String filename) {
		// The library takes the text after the last dot as the extension and looks it up. A name
		// with no dot, or an unregistered extension, gets application/octet-stream. For example,
		// "report.PDF" gives application/pdf, while "report.Pdf" falls back to the default.
		return mimeTypeMap.getContentType(filename);
	}

}
