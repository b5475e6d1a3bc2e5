/*
 * Event whose source is a DeferredFileOutputStream; through it a listener can inspect and change
 * that stream's output file and size threshold. The setters write straight to the stream and
 * record in flags that a change happened. isThresholdChanged exposes the threshold flag within the
 * package.
 */
package pl.pelritec.procertum.applet.io;

import java.io.File;
import java.util.EventObject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ThresholdExceededEvent extends EventObject {

  private final Logger log = LoggerFactory.getLogger(ThresholdExceededEvent.class);

  private boolean thresholdChanged = false;
  private boolean outputFileChanged = false;

  protected ThresholdExceededEvent(DeferredFileOutputStream stream) {
    super(stream);
    log.debug("Stworzono ThresholdExceededEvent dla " + stream);
  }

  @Override
  public DeferredFileOutputStream getSource() {
    return (DeferredFileOutputStream) super.getSource();
  }

  public boolean isFileSelected() {
    return getFile() != null;
  }

  public File getFile() {
    return getSource().getFile();
  }

  /**
   * A null file is rejected. A file equal to the current one returns early, without touching the
   * stream or marking the file as changed.
   */
  public void setFile(File outputFile) throws IllegalArgumentException {
    // sprawdzanie, czy na pewno to nowy plik
    if (outputFile == null) {
      throw new IllegalArgumentException("Output file must be not-null");
    }

    log.debug("Ustawianie nowego pliku docelowego na " + outputFile);

    File oldOutputFile = getFile();

    if (oldOutputFile != null && oldOutputFile.equals(outputFile)) {
      return;
    }

    getSource().setFile(outputFile);
    outputFileChanged = true;
  }

  public int getThreshold() {
    return getSource().getThreshold();
  }

  /**
   * Only a smaller value is rejected, so an equal value is accepted: with threshold 1024, setting
   * 1024 or 2048 marks the threshold changed, while 512 throws.
   */
  public void setThreshold(int newThreshold) throws IllegalArgumentException {
    // sprawdzanie, czy na pewno rozmiar wzrasta
    if (newThreshold < getThreshold()) {
      throw new IllegalArgumentException("New threshold must be greater than previous");
    }

    log.debug("Ustawianie nowego rozmiaru docelowego na " + newThreshold);

    getSource().setThreshold(newThreshold);
    thresholdChanged = true;
  }

  /**
   * Sprawdzenie, czy prog zostal zmieniony.
   *
   * @return prawda, jesli prog zostal zmieniony
   */
  protected boolean isThresholdChanged() {
    return thresholdChanged;
  }

}
