package iaik.xml.crypto.xades;

import javax.xml.crypto.XMLStructure;

/**
 * Represents an SPUserNotice signature policy qualifier.
 */
public interface SPUserNotice extends XMLStructure {

  /** Returns the notice reference, or null. */
  NoticeRef getNoticeRef();

  /** Returns the explicit text, or null. */
  String getExplicitText();
}
