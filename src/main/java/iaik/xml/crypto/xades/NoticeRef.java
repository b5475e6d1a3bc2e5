package iaik.xml.crypto.xades;

import java.util.List;

import javax.xml.crypto.XMLStructure;

/**
 * Represents the NoticeRef element of an SPUserNotice.
 */
public interface NoticeRef extends XMLStructure {

  /** Returns the organization. */
  String getOrganization();

  /** Returns the notice numbers (BigInteger objects). */
  List getNoticeNumbers();
}
