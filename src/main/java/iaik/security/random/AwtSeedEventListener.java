/*
 * Passes typed keys and mouse press, move and drag events from AWT components to the seed
 * generator supplied at construction, while releases, clicks, enter/exit and key press/release are
 * ignored, so each keystroke and each button press is forwarded only once.
 */
package iaik.security.random;

import java.awt.AWTEvent;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;

/**
 * Forwards selected key and mouse events to the seed generator.
 */
class AwtSeedEventListener implements KeyListener, MouseListener, MouseMotionListener 
{


  public void mouseReleased (MouseEvent e) { }


  public void mousePressed (MouseEvent e) {
    forwardEvent (e);
  }

  public void mouseMoved  (MouseEvent e) {
    forwardEvent (e);
  }

  public void mouseExited (MouseEvent e) { }

  public void mouseEntered (MouseEvent e) { }

  public void mouseDragged (MouseEvent e) {
    forwardEvent (e);
  }

  public void mouseClicked (MouseEvent e) { }

  public void keyTyped (KeyEvent e) {
    forwardEvent (e);
  }

  public void keyReleased (KeyEvent e) { }

  public void keyPressed (KeyEvent e) { }

  /**
   * Single path for every forwarded event; the generator must be non-null, or the first event
   * throws NullPointerException.
   */
  private void forwardEvent (final AWTEvent e) {
    seedGenerator.addEvent (e);
  }


  AwtSeedEventListener (AWT11SeedGenerator seedGenerator) { this.seedGenerator = seedGenerator; }


  // Attributes
  AWT11SeedGenerator seedGenerator;

}
