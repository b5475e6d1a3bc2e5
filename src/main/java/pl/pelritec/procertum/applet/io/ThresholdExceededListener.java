/*
 * Callback receiving a ThresholdExceededEvent, through which the stream's threshold or output file
 * can be changed.
 */
package pl.pelritec.procertum.applet.io;

public interface ThresholdExceededListener {

  void thresholdExceeded(ThresholdExceededEvent event);

}
