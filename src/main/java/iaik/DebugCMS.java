package iaik;

/**
 * Debug switch of the CMS classes. Debug output is enabled by the system property
 * <code>iaik.cms.debug</code> set to <code>true</code>.
 */
public final class DebugCMS {

  private DebugCMS() {
  }

  /**
   * Returns whether the CMS classes run in debug mode.
   *
   * @return true if the system property <code>iaik.cms.debug</code> is <code>true</code>
   */
  public static boolean getDebugMode() {
    try {
      return Boolean.getBoolean("iaik.cms.debug");
    } catch (SecurityException e) {
      return false;
    }
  }
}
