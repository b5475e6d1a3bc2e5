/*
 * Extends the commons-io DeferredFileOutputStream so that crossing the in-memory threshold is
 * handed to a listener before the stream switches to disk. The listener can, through the event,
 * change the spill file or raise the threshold. The two setters change private fields of the
 * commons-io parent classes by reflection.
 */
package pl.pelritec.procertum.applet.io;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DeferredFileOutputStream extends org.apache.commons.io.output.DeferredFileOutputStream
{
	private final Logger log=LoggerFactory.getLogger(DeferredFileOutputStream.class);
	private ThresholdExceededListener thresholdExceededListener;

	public DeferredFileOutputStream(int threshold, File file)
	{
		super(threshold, file);
	}

	public void setThresholdExceededListener(ThresholdExceededListener l)
	{
		log.debug("Ustawiono ThresholdExceededListener na "+l);
		this.thresholdExceededListener = l;
	}

	@Override
	protected void thresholdReached() throws IOException
	{

		log.debug("Uruchamianie przeciążonej metody thresholdReached()");
		// Without a listener the commons-io behaviour is kept unchanged.
		if (thresholdExceededListener != null)
		{
			log.debug("thresholdExceededListener jest ustawiony, więc zostanie użyty");
			ThresholdExceededEvent e = new ThresholdExceededEvent(this);			
			thresholdExceededListener.thresholdExceeded(e);
			// A raised threshold means data keeps going to memory, so super is skipped. Otherwise
			// super switches to the file, which is the one set through setFile if the listener set
			// one.
			if (e.isThresholdChanged())
			{
				return;
			}
		}
		log.debug("Uruchamianie metody super.thresholdReached()");
		super.thresholdReached();
	}

	protected void setFile(File outputFile)
	{
		log.debug("Ustawianie nowego pliku docelowego na "+outputFile);
		try
		{
			// outputFile is a private field of the direct parent class; if the lookup fails, the
			// failure is rethrown as a RuntimeException.
			Field outputFileField = this.getClass().getSuperclass().getDeclaredField("outputFile");
			outputFileField.setAccessible(true);
			outputFileField.set(this, outputFile);
			outputFileField.setAccessible(false);
		}
		catch (Exception ex)
		{
			throw new RuntimeException(ex);
		}
	}

	protected void setThreshold(int threshold)
	{
		log.debug("Ustawianie nowego rozmiaru docelowego na "+threshold);
		try
		{
			// threshold and thresholdExceeded are declared two levels up. Clearing
			// thresholdExceeded lets the new limit fire the listener again once it is passed.
			Field thresholdField = this.getClass().getSuperclass().getSuperclass().getDeclaredField("threshold");
			thresholdField.setAccessible(true);
			thresholdField.set(this, threshold);
			thresholdField.setAccessible(false);
			
			Field thresholdExceededField=this.getClass().getSuperclass().getSuperclass().getDeclaredField("thresholdExceeded");
			thresholdExceededField.setAccessible(true);
			thresholdExceededField.set(this, false);
			thresholdExceededField.setAccessible(false);
		}
		catch (Exception ex)
		{
			throw new RuntimeException(ex);
		}
	}
}
