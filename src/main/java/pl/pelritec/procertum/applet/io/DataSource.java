/*
 * Wraps one piece of input data, given as a file, a byte array or a URL, and hands it back as a
 * stream, a byte array or a file, together with its SHA1 digest and length. File and byte-array
 * sources are read, written and digested in the constructor and end in RETRIVED. URL sources stay
 * EMPTY until startRetriveing starts a background thread that downloads the body into a
 * DeferredFileOutputStream. That stream keeps data in memory up to 5 MB and then, through a Swing
 * dialog, asks the user where to save the rest. The status field, read and written under the
 * object's monitor, is what links that thread to callers, who poll it or block in
 * waitWhileRetriveing before reading the data.
 */
package pl.pelritec.procertum.applet.io;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.util.ResourceBundle;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.pelritec.procertum.applet.Configuration;
import pl.pelritec.procertum.dialogs.swing.JErrorDialog;
import pl.pelritec.procertum.util.Digest;

public class DataSource
{

	

	/**
	 * Typ zrodla
	 * 
	 */
	private enum Source {
		/**
		 * File
		 */
		FILE,
		/**
		 * byte[]
		 */
		BYTE,
		/**
		 * URL
		 */
		URL
	};


	private static final Logger log=LoggerFactory.getLogger(DataSource.class);
	
	/**
	 * Supplies the localized download error text and the save-dialog texts; getBundle throws
	 * MissingResourceException if the bundle is absent, so construction then fails.
	 */
	private final ResourceBundle bundle=ResourceBundle.getBundle("pl/pelritec/procertum/applet/Bundle");


	/**
	 * Status zrodla danych
	 * 
	 */
	public enum RetriveingStatus {
		/**
		 * The download loop keeps reading only while the status is RETRIVEING, so any other status
		 * set during a download stops it after the current chunk.
		 */
		EMPTY, RETRIVEING, RETRIVED, ERROR, CANCELED
	};

	/**
	 * Status zrodla danych
	 */
	private RetriveingStatus status = RetriveingStatus.EMPTY;

	/**
	 * Typ zrodla
	 */
	private Source source;

	/**
	 * Typ podpisu dla podpisywanych danych
	 */
	private Configuration.SignType signType;

	/**
	 * Plik z danymi
	 */
	private File file;

	/**
	 * byte[]
	 */
	private byte[] bytes;

	/**
	 * URL
	 */
	private URL url;

	/**
	 * Pobrane dane
	 */
	private DeferredFileOutputStream data;

	/**
	 * Ostatni blad podczas retriveing
	 */
	private Throwable errorMessage;

	/**
	 * Nazwa pliku proponowana przy zapisywaniu
	 */
	private String proposedOutputFileName;
	
	private String description;
	
	private String xPath;

	/**
	 * Llosc danych
	 */
	private long totalDataLength = -1;

	/**
	 * Counts bytes held so far. The file and byte constructors set it equal to totalDataLength at
	 * once; the download thread resets it to 0 and adds each chunk, and other threads read it
	 * without a lock to show progress.
	 */
	private long retrivedDataLength = 0;

	/**
	 * Typ tresci danych
	 */
	private String dataContentType="application/octet-stream";
	
	/**
	 * Skrut danych
	 */
	private byte[] digest;

	/**
	 * Konstruktor prywatny
	 */
	private DataSource()
	{
	}

	/**
	 * publiczny konstruktor
	 * @param sourceFile
	 * @throws FileNotFoundException
	 */
	public DataSource(File sourceFile) throws FileNotFoundException
	{
		log.debug("Tworzenie zrodla danych z File");
		// A null file is rejected before any field is set.
		if (sourceFile == null)
		{
			throw new IllegalArgumentException("Argument file could't be null");
		}
		this.source = Source.FILE;
		this.proposedOutputFileName=sourceFile.getName();
		this.file = sourceFile;
		
						// Any digest failure other than a missing file is only logged, leaving
						// digest null, and the source still becomes RETRIVED.
						InputStream is = null;
						try
						{
							is = new FileInputStream(sourceFile);
							this.digest = Digest.digest(is, "SHA1");
						}
						catch (FileNotFoundException ex)
						{
							// A missing file is rethrown, so construction fails instead of
							// yielding a source with no data.
							throw ex;
						}
						catch (Exception ex)
						{
							log.error("", ex);
						}
						finally
						{
							IOUtils.closeQuietly(is);
						}
						// Both lengths are equal from the start because the whole file is already
						// available.
						this.totalDataLength = this.retrivedDataLength = file.length();
		setRetriveingStatus(RetriveingStatus.RETRIVED);
		log.debug("Zrodla danych zostalo utworzone");
	}

	/**
	 * Publiczny konstruktor
	 * @param bytes
	 */
	public DataSource(byte[] bytes)
	{
		// With no destination file the bytes stay in memory.
		this(bytes, null);
	}

	/**
	 * Publiczny kosntruktro
	 * @param bytes
	 * @param destinationFile
	 */
	public DataSource(byte[] bytes, File destinationFile)
	{
		log.debug("Tworzenie zrodla danych z byte[]");
		if (bytes == null)
		{
			throw new IllegalArgumentException("Argument bytes could't be null");
		}
		// The status is RETRIVEING while the optional write to disk runs.
		setRetriveingStatus(RetriveingStatus.RETRIVEING);
		this.source = Source.BYTE;
		if (destinationFile == null)
		{
			// Plain assignment keeps the caller's array itself, so later changes to it show
			// through getData and getInputStream.
			this.bytes = bytes;
		}
		else
		{
			try
			{
				// Once written, getData and getInputStream read from this file instead of the
				// array.
				FileUtils.writeByteArrayToFile(destinationFile, bytes);
				this.file = destinationFile;
				this.proposedOutputFileName=destinationFile.getName();
			}
			catch (Exception ex)
			{
				// Any write failure aborts construction, wrapped as IllegalArgumentException.
				throw new IllegalArgumentException("Could't write to selected destination file", ex);
			}
		}
		
			try
			{
				// The digest is always taken from the in-memory array, even when the data was also
				// written to a file.
				this.digest = Digest.digest(bytes, "SHA1");
			}
			catch (Exception ex)
			{
				log.error("", ex);
			}

			this.totalDataLength = this.retrivedDataLength = bytes.length;
			setRetriveingStatus(RetriveingStatus.RETRIVED);
			log.debug("Zrodla danych zostalo utworzone");
	}

	/**
	 * Publiczny konstruktor
	 * @param url
	 */
	public DataSource(URL url)
	{
		this(url, null);
	}

	/**
	 * Publiczny konstruktro
	 * @param dataURL
	 * @param destinationFile
	 */
	public DataSource(URL dataURL, File destinationFile)
	{
		log.debug("Tworzenie zrodla danych z URL");
		// No connection is made here; the status stays EMPTY until startRetriveing.
		this.url = dataURL;
		this.file = destinationFile;
		this.source = Source.URL;
		if (destinationFile != null)
		{
			this.proposedOutputFileName=destinationFile.getName();
		}else
		{
			// URL.getFile keeps the query, so for a path of /docs/a.pdf?x=1 the proposed name is
			// a.pdf?x=1; for a path of / the name is blank and the field stays null.
			File tmpFile=new File(dataURL.getFile());
			if(StringUtils.isNotBlank(tmpFile.getName()))
			{
				this.proposedOutputFileName=tmpFile.getName();
			}
		}
		log.debug("Zrodla danych zostalo utworzone");
	}

	/**
	 * Typ podpisu dla podpisywanego pliku
	 * @return
	 */
	public Configuration.SignType getSignType()
	{
		return this.signType;
	}

	/**
	 * Typ podpisu dla podpisywanego pliku
	 * @param signType
	 */
	public void setSignType(Configuration.SignType signType)
	{
		this.signType = signType;
	}

	/**
	 * Strumien do danych zrodla
	 */
	public InputStream getInputStream() throws Exception
	{
		try
		{
			InputStream stream = null;
			// Each call opens a new stream that the caller must close. For a URL source the result
			// is null unless the download finished and left data.
			switch (this.source)
			{
			case FILE:
				stream = new FileInputStream(this.file);
				break;
			case BYTE:
				if (this.file == null)
				{
					stream = new ByteArrayInputStream(this.bytes);
				}
				else
				{
					stream = new FileInputStream(this.file);
				}
				break;
			case URL:
				if (isRetrived() && this.data != null)
				{
					if (this.data.isInMemory())
					{
						stream = new ByteArrayInputStream(this.data.getData());
					}
					else
					{
						stream = new FileInputStream(this.data.getFile());
					}
				}
				break;
			default:
				stream = null;
			}
			return stream;
		}
		catch (Exception e)
		{
			log.error("Error while creating InputStream", e);
			// The exception is logged and rethrown unchanged.
			throw e;
		}
	}

	/**
	 * Reads never throw here: a failed read, or a URL source not yet retrieved, yields an empty
	 * array. A byte source without a file returns its internal array itself.
	 */
	public byte[] getData()
	{
		try
		{
			switch (this.source)
			{
			case FILE:
				return FileUtils.readFileToByteArray(file);
			case BYTE:
				if (this.file == null)
				{
					return this.bytes;
				}
				else
				{
					return FileUtils.readFileToByteArray(file);
				}
			case URL:
				if (isRetrived() && this.data != null)
				{
					if (this.data.isInMemory())
					{
						return this.data.getData();
					}
					else
					{
						return FileUtils.readFileToByteArray(this.data.getFile());
					}
				}
			}
			return new byte[0];
		}
		catch (Exception e)
		{
			log.error("Error while geting data bytes", e);
			return new byte[0];
		}
	}

	/**
	 * For a URL source this returns the spill file when the data went to disk. When the data is
	 * still in memory it returns the file field only if that file exists, for example after
	 * saveDataTo; otherwise it returns null.
	 */
	public File getFile()
	{
		switch (this.source)
		{
		case FILE:
			return this.file;
		case BYTE:
			return this.file;
		case URL:
			if (isRetrived() && this.data != null)
			{
				if (this.data.isInMemory())
				{
					if (this.file != null && this.file.exists())
					{
						return this.file;
					}
				}
				else
				{
					return this.data.getFile();
				}
			}
		}
		return null;
	}

	/**
	 * Runs the whole download on a new thread. It returns early on setup or read errors, and the
	 * finally block closes the buffer, streams and connection on every path.
	 */
	private void start()
	{
		new Thread()
		{
			@Override
			public void run()
			{
				HttpURLConnection conn = null;
				DigestInputStream din = null;
				InputStream in = null;
				try
				{
					// Closes any buffer from an earlier run so a restart begins with an empty one.
					IOUtils.closeQuietly(data);
					// The threshold is 5 * 1024 * 1024 = 5,242,880 bytes. Past it, the stream
					// switches from memory to the file, which the listener may replace.
					data = new DeferredFileOutputStream(5 * 1024 * 1024, file);
					data.setThresholdExceededListener(thresholdExceededListener);

					try
					{
						conn = (HttpURLConnection) url.openConnection();
						conn.setRequestMethod("GET");
						conn.setUseCaches(false);

						conn.setDoInput(true);
						conn.setDoOutput(false);

						conn.connect();
						int statusCode = conn.getResponseCode();
						// Any code other than 200 fails the download; for example, both 204 and
						// 404 become an IOException that carries the code and the URL.
						if (statusCode != HttpURLConnection.HTTP_OK)
						{
							throw new IOException("Wystąpił błąd [ResponseCode:" + statusCode + ";ResponseMessage:" + conn.getResponseMessage() + "] podczas próby pobrania danych z adresu: " + url);
						}
						// A 200 response can still report a server error through a ServletError
						// header of true, in which case the body holds the error text.
						if (conn.getHeaderField("ServletError")!=null && conn.getHeaderField("ServletError").equalsIgnoreCase("true"))
						{
							//dane jaki blad
							
							String encoding = conn.getContentEncoding();
							// The charset comes from the content encoding or else from a charset
							// parameter in Content-Type; for example, text/plain;
							// charset=ISO-8859-2 gives ISO-8859-2, and if several are present the
							// last one wins.
							if (StringUtils.isBlank(encoding))
							{
								String contentType = conn.getContentType();
								if (StringUtils.isNotBlank(contentType))
								{
									String[] strings = contentType.split(";");
									for (String string : strings)
									{
										string = string.trim();
										if (string.startsWith("charset="))
										{
											encoding = string.substring("charset=".length());
										}
									}
								}
							}
							if(StringUtils.isBlank(encoding))
							{
								encoding="UTF-8";
							}
							String tmp=null;
							byte[] msg= IOUtils.toByteArray(conn.getInputStream());
							try
							{
								tmp = new String(msg,encoding);
							}
							catch(UnsupportedEncodingException ex)
							{
								log.warn("", ex);
								// An unknown charset name falls back to UTF-8 instead of failing
								// the decode.
								tmp = new String(msg,"UTF-8");
							}
							
							// The decoded server text and the URL are filled into the bundle's
							// message pattern and reported as the download error.
							throw new IOException(String.format(bundle.getString("DataSource.retriveing.errorMessage"), tmp,url));
						}
						int size = conn.getContentLength();
						// The content length is kept only if no length is known yet; it is -1 when
						// the server sends none, so the total may stay -1.
						if (DataSource.this.totalDataLength <= 0)
						{
							DataSource.this.totalDataLength = size;
						}
						in = conn.getInputStream();
						if (in == null)
						{
							throw new NullPointerException("Nie mozna pobrac strumienia wejsciowego do danych ze wskazanego adresu URL");
						}
						// The digest is computed while reading, so no second pass over the data is
						// needed.
						din = new DigestInputStream(in, MessageDigest.getInstance("SHA1"));
					}
					catch (Exception ex)
					{
						log.error("Blad podczas tworzenia strumienia wejsciowego do danych z URL", ex);
						// The error is stored before the status changes, so a caller that sees
						// ERROR can read it.
						setErrotMessage(ex);
						setRetriveingStatus(RetriveingStatus.ERROR);
						return;

					}

					try
					{
						log.debug("Pobieranie danych z URL ...");
						int size = 0;
						byte[] buff = new byte[1024 * 5];
						retrivedDataLength = 0;
						// The status is checked before each 5 KB read, so a status change made
						// from outside ends the loop.
						while (isRetriveing())
						{
							size = din.read(buff);
							if (size < 0)
							{
								break;
							}
							// Crossing the threshold inside write runs the save dialog on this
							// download thread, and the download pauses until the user answers.
							data.write(buff, 0, size);
							data.flush();
							retrivedDataLength += size;
						}
						log.debug("Zakonczono pobieranie danych z URL ...");
						// The digest and RETRIVED are set only when the loop ended for a reason
						// other than cancellation.
						if (!isCancelled())
						{
							digest = din.getMessageDigest().digest();
							setRetriveingStatus(RetriveingStatus.RETRIVED);
						}
						else
						{
							digest = null;
						}

					}
					catch (Throwable ex)
					{
						log.error("Wystapil blad podczas pobierania danych z URL", ex);
						setErrotMessage(ex);
						setRetriveingStatus(RetriveingStatus.ERROR);
						return;
					}
				}
				finally
				{
					IOUtils.closeQuietly(data);
					IOUtils.closeQuietly(din);
					IOUtils.closeQuietly(in);
					if (conn != null)
					{
						conn.disconnect();
					}
				}

			}
		}.start();
	}

	/**
	 * Skrøt danych
	 * @return
	 */
	public byte[] getDigest()
	{
		return this.digest;
	}

	/**
	 * Rozpoczecie pobierania
	 * @return
	 */
	public RetriveingStatus startRetriveing()
	{
		// Only URL sources with a URL start a thread. File and byte sources just report their
		// status, which is already RETRIVED.
		if (this.source.equals(Source.URL) && this.url != null)
		{
			// A download that is still running is not started twice; a finished or failed one is
			// downloaded again from the start.
			if (!isRetriveing())
			{
				log.debug("Retriveing was started");
				setRetriveingStatus(RetriveingStatus.RETRIVEING);
				start();
			}
		}
		return getRetriveingStatus();
	}

	/**
	 * Czekiaj az skonczy sie pobieranie
	 */
	public void waitWhileRetriveing()
	{
		// Spins, yielding on each pass, while the status is RETRIVEING. It returns at once for a
		// source that was never started (EMPTY).
		while (isRetriveing())
		{
			Thread.yield();
		}
	}

	/**
	 * Stan retoriveing
	 * @return
	 */
	public RetriveingStatus getRetriveingStatus()
	{
		// The monitor makes a status written by the download thread visible to callers on other
		// threads.
		synchronized (this)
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
		synchronized (this)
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
		// Holds the cause of the last failed download; starting again does not clear it.
		return errorMessage;
	}

	/**
	 * Zapisuje bledy z polecenia
	 * @param errorMessage
	 */
	protected void setErrotMessage(Throwable errorMessage)
	{
		this.errorMessage = errorMessage;
	}

	/**
	 * Podaje nazwę pliku proponowaną do zapisu
	 * 
	 * @return
	 */
	public String getProposedOutputFileName()
	{
		return proposedOutputFileName;
	}

	/**
	 * Pozwala zmienic nazwę pliku wyjsciowego
	 * @param name
	 */
	public void setProposedOutputFileName(String name)
	{
		this.proposedOutputFileName = name;
	}

	/**
	 * Zapisuje do pliku
	 * @param destinationFile
	 * @throws Exception
	 */
	public void saveDataTo(File destinationFile) throws Exception
	{
		// Data is copied only when the source is RETRIVED; otherwise only the file field changes.
		if (isRetrived())
		{

			OutputStream os = null;
			InputStream is = null;
			try
			{
				os = new FileOutputStream(destinationFile);
				is = getInputStream();
				IOUtils.copy(is, os);
			}
			finally
			{
				IOUtils.closeQuietly(is);
				IOUtils.closeQuietly(os);
			}
		}
		// The file field is replaced even if nothing was copied. For file and byte sources, later
		// reads then come from this file.
		this.file = destinationFile;
	}

	public long getTotalDataLength()
	{
		return totalDataLength;
	}

	public long getRetrivedDataLength()
	{
		return retrivedDataLength;
	}

	/**
	 * Called from the buffer's write on the download thread when 5 MB is crossed. It asks the user
	 * until a writable file is chosen or the user declines. A new file, or an existing file the
	 * user agrees to overwrite, is test-opened; on success it becomes the spill file, and on
	 * failure an error is shown and the question is asked again.
	 */
	private ThresholdExceededListener thresholdExceededListener = new ThresholdExceededListener()
	{

		public void thresholdExceeded(ThresholdExceededEvent e)
		{
			while (true)
			{
				int answer = JOptionPane.showConfirmDialog(null, 
								bundle.getString("DataSource.thresholdExceededListener.askForFileSave.message"), 
								bundle.getString("DataSource.thresholdExceededListener.askForFileSave.title"), 
								JOptionPane.YES_NO_OPTION, 
								JOptionPane.WARNING_MESSAGE);
				if (answer == JOptionPane.YES_OPTION)
				{

					JFileChooser chooser = new JFileChooser();
					if (StringUtils.isNotBlank(DataSource.this.getProposedOutputFileName()))
					{
						// Pre-fills the chooser with the proposed file name.
						chooser.setSelectedFile(new File("", DataSource.this.getProposedOutputFileName()));
					}						
					chooser.setMultiSelectionEnabled(false);
					answer = chooser.showSaveDialog(null);
					File selectedFile = chooser.getSelectedFile();
					if (answer == JFileChooser.APPROVE_OPTION && selectedFile != null)
					{
						boolean setFile = false;
						if (selectedFile.exists())
						{
							int shouldOverride = JOptionPane.showConfirmDialog(null, 
											bundle.getString("DataSource.thresholdExceededListener.askForFileSave.fileExists.message"), 
											bundle.getString("DataSource.thresholdExceededListener.askForFileSave.title"), 
											JOptionPane.YES_NO_OPTION, 
											JOptionPane.WARNING_MESSAGE);
							if (shouldOverride == JOptionPane.YES_OPTION)
							{
								setFile = true;
							}
						}
						else
						{
							setFile = true;
						}

						if (setFile)
						{
							FileOutputStream out = null;
							try
							{
								// Opening the stream proves the file can be written; it also
								// creates or truncates the file.
								out = FileUtils.openOutputStream(selectedFile);
								e.setFile(selectedFile);
								break;
							}
							catch (IOException ex)
							{
								log.warn("Brak uprawnień zapisu do wybranego pliku: " + selectedFile.getAbsolutePath(), ex);
								JErrorDialog.show(null, bundle.getString("DataSource.thresholdExceededListener.askForFileSave.title"), bundle.getString("DataSource.thresholdExceededListener.askForFileSave.canNotWrite.message"), ex);
							}
							finally
							{
								IOUtils.closeQuietly(out);
							}
						}
					}
				}
				else
				{
					break;
				}
			}

			// With no file chosen, the threshold is raised to Integer.MAX_VALUE (2,147,483,647
			// bytes) through the event, so the rest of the download also stays in memory.
			if (false == e.isFileSelected())
			{
				e.setThreshold(Integer.MAX_VALUE);
			}

		}

	};

	public void setDescription(String description)
	{
		this.description=description;

	}
	
	public String getDescription()
	{
		return description;
	}

	public String getDataContentType()
	{
		return this.dataContentType;
	}
	
	public void setDataContentType(String dataContentType)
	{
		this.dataContentType=dataContentType;
	}

	public String getXPath()
	{
		return this.xPath;
	}
	
	public void setXPath(String xPath)
	{
		this.xPath=xPath;
	}
}
