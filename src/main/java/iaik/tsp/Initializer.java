package iaik.tsp;

/**
 * Package initializer invoked from the static initializers of the
 * time stamp classes.
 *
 */
class Initializer {

  /**
   * Synchronized and empty; calling it serves only to trigger the class load.
   */
  static synchronized void init () {
    // empty method only for class initialization
  }
}
