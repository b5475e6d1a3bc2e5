package iaik.security.random;

import java.awt.AWTEvent;
import java.awt.Component;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;

import org.bouncycastle.crypto.digests.SHA1Digest;

/**
 * Collects seed material from user input: key and mouse events of a component (and its
 * listener registrations) are mixed, with their timing, into a SHA-1 pool.
 */
public class AWT11SeedGenerator {

  private final SHA1Digest pool = new SHA1Digest();
  private final AwtSeedEventListener listener = new AwtSeedEventListener(this);
  private int events;

  public AWT11SeedGenerator() {
  }

  /** Starts collecting the events of the given component. */
  public void listenTo(Component component) {
    component.addKeyListener(listener);
    component.addMouseListener(listener);
    component.addMouseMotionListener(listener);
  }

  /** Stops collecting the events of the given component. */
  public void stopListening(Component component) {
    component.removeKeyListener(listener);
    component.removeMouseListener(listener);
    component.removeMouseMotionListener(listener);
  }

  /** Mixes one event into the pool. */
  synchronized void addEvent(AWTEvent e) {
    long time = System.nanoTime();
    int value = e.getID();
    if (e instanceof MouseEvent) {
      MouseEvent me = (MouseEvent) e;
      value = value * 31 + (me.getX() << 16) + me.getY();
    } else if (e instanceof KeyEvent) {
      value = value * 31 + ((KeyEvent) e).getKeyChar();
    }
    for (int i = 0; i < 8; i++) {
      pool.update((byte) (time >>> (8 * i)));
    }
    for (int i = 0; i < 4; i++) {
      pool.update((byte) (value >>> (8 * i)));
    }
    events++;
  }

  /** Returns the number of events collected so far. */
  public synchronized int getEventCount() {
    return events;
  }

  /** Returns the seed collected so far (20 bytes) and restarts the pool with it. */
  public synchronized byte[] getSeed() {
    byte[] seed = new byte[pool.getDigestSize()];
    pool.doFinal(seed, 0);
    pool.update(seed, 0, seed.length);
    return seed;
  }
}
