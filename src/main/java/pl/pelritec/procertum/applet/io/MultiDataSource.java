/*
 * Keeps an ordered list of DataSource objects and downloads them one after another on a single
 * background thread. It exposes one combined status, the source currently being downloaded and
 * that source's progress. The thread starts each source that is not yet retrieved, waits for it,
 * and stops at the first one that ends cancelled or with an error, copying that state and error;
 * otherwise the set becomes RETRIVED. The status is guarded by the object's monitor, while callers
 * read currentSource and currentSourceNumber during the run.
 */
package pl.pelritec.procertum.applet.io;

import java.util.List;
import java.util.Vector;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MultiDataSource
{

	
	private static final Logger log=LoggerFactory.getLogger(MultiDataSource.class);

	/**
	 * Status zrodla danych
	 * 
	 */
	public enum RetriveingStatus {
		EMPTY, 
		RETRIVEING, 
		RETRIVED, 
		ERROR, 
		CANCELED
	};

	private List<DataSource> sources= new Vector<DataSource>();
	
	private DataSource currentSource;
	
	private int currentSourceNumber;

	
	
	/**
	 * Status zrodla danych
	 */
	private RetriveingStatus status = RetriveingStatus.EMPTY;
	/**
	 * Ostatni blad podczas retriveing
	 */
	private Throwable errorMessage;
	
	
	/**
	 * Publiczny konstruktor
	 */
	public MultiDataSource()
	{
	}
	
	
	public int addDataSource(DataSource source)
	{
		// A source that is already downloading is refused.
		if(source.isRetriveing())
		{
			throw new IllegalArgumentException("source could not be retriveing");
		}
		if(sources.add(source))
		{
			// indexOf finds the first occurrence, so adding the same object twice returns its
			// earlier index.
			return sources.indexOf(source);
		}
		return -1;
	}
	
	public void removeDataSource(int index)
	{
		// An index past the end is ignored; a negative index makes the Vector throw
		// ArrayIndexOutOfBoundsException.
		if(index < sources.size())
		{
			sources.remove(index);
		}
	}
	
	public DataSource getDataSource(int index)
	{
		if(index < sources.size())
		{
			return sources.get(index);
		}
		return null;
	}
	
	public DataSource[] toArray()
	{
		return sources.toArray(new DataSource[sources.size()]);
	}
	
	public int getSize()
	{
		return sources.size();
	}
	
	public int getTotalSourcesNumber()
	{
		return getSize();
	}
	
	public int getCurrentSourcesNumber()
	{
		// A 1-based position, for example 2 while the second of three sources runs; it keeps its
		// last value after the run.
		return this.currentSourceNumber;
	}
	
	/**
	 * Rozpoczecie pobierania
	 * @return
	 */
	public RetriveingStatus startRetriveing()
	{
		synchronized(this)
		{
			// The check and the status change happen under one lock, so two callers cannot both
			// start a thread.
			if(false == isRetriveing())
			{
				log.debug("Retriveing was started");
				setRetriveingStatus(RetriveingStatus.RETRIVEING);
				start();
			}
			return getRetriveingStatus();
		}
	}
	
	/**
	 * Zatrzymanie pobierania
	 * @return
	 */
	public RetriveingStatus cancelRetriveing()
	{
		// Only the combined status changes. The loop sees it before moving to the next source, and
		// this method leaves the source already downloading untouched.
		if(isRetriveing())
		{
			log.debug("Retriveing was canceled");
			setRetriveingStatus(RetriveingStatus.CANCELED);
		}
		return getRetriveingStatus();
	}
	
	
	private void start()
	{
		new Thread()
		{
			@Override
			public void run() 
			{
				// getSize is read on every pass, so sources added during the run are also
				// downloaded.
				for(int i = 0; 
					i < getSize() && false == isCancelled(); 
					i++)
				{
					currentSource = getDataSource(i);
					currentSourceNumber = i + 1;
					// Sources already RETRIVED, such as file or byte sources, are skipped without
					// waiting.
					if(false == currentSource.isRetrived())
					{
						currentSource.startRetriveing();
						currentSource.waitWhileRetriveing();
						if(currentSource.isCancelled())
						{
							setRetriveingStatus(MultiDataSource.RetriveingStatus.CANCELED);
							break;
						}
						if(currentSource.isErrorOccured())
						{
							setRetriveingStatus(MultiDataSource.RetriveingStatus.ERROR);
							setErrorMessage(currentSource.getErrorMessage());
							break;
						}
					}
				}
				// An empty list, or one where every source is already retrieved, ends as RETRIVED
				// at once.
				if(false == MultiDataSource.this.isErrorOccured() &&
				   false == MultiDataSource.this.isCancelled())
				{
					MultiDataSource.this.setRetriveingStatus(RetriveingStatus.RETRIVED);
				}
				// Clearing the current source makes the progress getters return -1 and 0.
				currentSource = null;
			}
		}.start();
	}
	
	public long getCurrentSourceTotalDataLength()
	{
		// Copying the field to a local first keeps the null check and the call on the same object
		// while the thread may clear the field.
		DataSource source = currentSource;
		if(source != null)
		{
			return source.getTotalDataLength();
		}
		return -1;
	}
	
	public long getCurrentSourceRetrivedDataLength()
	{
		DataSource source = currentSource;
		if(source != null)
		{
			return source.getRetrivedDataLength();
		}
		return 0;
	}

	/**
	 * Spins without yielding while the combined status is RETRIVEING.
	 */
	public void waitWhileRetriveing()
	{
		while (isRetriveing());
	}

	/**
	 * Stan retoriveing
	 * @return
	 */
	public RetriveingStatus getRetriveingStatus() 
	{
		// This locks on this object, so reads and writes of the status share one lock.
		synchronized(this)
		{
			return this.status;
		}
	}

	/**
	 * Zmiana stanu retoriveing
	 * @param status
	 */
	protected void setRetriveingStatus(RetriveingStatus status) 
	{
		synchronized(this)
		{
			this.status = status;
		}
	}
	
	
	/**
	 * Czy zatrzymane
	 * @return
	 */
	public boolean isCancelled()
	{
		return getRetriveingStatus().equals(RetriveingStatus.CANCELED);
	}
	
	
	/**
	 * Czy pobrane dane
	 * @return
	 */
	public boolean isRetrived()
	{
		return getRetriveingStatus().equals(RetriveingStatus.RETRIVED);
	}

	/**
	 * Czy aktualnie pobieranie
	 * @return
	 */
	public boolean isRetriveing()
	{
		return getRetriveingStatus().equals(RetriveingStatus.RETRIVEING);
	}

	/**
	 * Czy puste
	 * @return
	 */
	public boolean isEmpty()
	{
		return getRetriveingStatus().equals(RetriveingStatus.EMPTY);
	}
	
	/**
	 * czy wystapil blad podczas pobierania
	 * @return
	 */
	public boolean isErrorOccured()
	{
		return getRetriveingStatus().equals(RetriveingStatus.ERROR);
	}

	/**
	 * Podaje wyjatki z pobierania z url
	 * @return
	 */
	public Throwable getErrorMessage() 
	{
		return errorMessage;
	}

	/**
	 * Zapisuje bledy z polecenia
	 * @param errorMessage
	 */
	protected void setErrorMessage(Throwable errorMessage) 
	{
		this.errorMessage = errorMessage;
	}


	/**
	 * Metoda sprawdza czy kolekcja juz zawiera dany element
	 * @param newSource
	 * @return
	 */
	public boolean contains(DataSource newSource)
	{
		boolean contains=false;
		for(DataSource oldSource: sources)
		{
			// Duplicates are judged by proposed output file name, not by identity; two different
			// sources with the same name count as one.
			if(oldSource.getProposedOutputFileName().equals(newSource.getProposedOutputFileName()))
			{
				contains=true;
				break;
			}
		}
		return contains;
	}


	public void removeAll()
	{
		// Cancelling first stops the loop from moving to another source; for indices past the
		// cleared list, getDataSource returns null.
		cancelRetriveing();
		this.sources.clear();
		log.debug("All sources was removed from list");
	}

}
