/*
 * Collects every container's signature stream, and for explicit signatures its data stream, into
 * parallel lists of streams and file names. It then passes them, with the configured URL, to
 * HttpTransport.doZipPOST. setUrl must be called before execute, which otherwise throws
 * IllegalArgumentException.
 */
package pl.pelritec.procertum.applet.callback;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.pelritec.procertum.applet.Configuration;
import pl.pelritec.procertum.applet.io.SignDataContainer;
import pl.pelritec.procertum.util.transport.HttpTransport;

public class HttpPostCallback implements DataForwardCallback {
	
	private static final Logger log = LoggerFactory.getLogger(HttpPostCallback.class);
	private final ResourceBundle bundle = ResourceBundle.getBundle("pl/pelritec/procertum/applet/Bundle");
	private String url = null;
	private String actionString = null;
	
	public HttpPostCallback() {
		super();
		actionString = bundle.getString("HttpPostCallback.actionString");
	}
	
	public void setActionString(String actionString) {
		this.actionString = actionString;
	}
	
	public void execute(SignDataContainer datas[]) throws Exception {
		if (url == null) {
			throw new IllegalArgumentException("Parameter url is not set");
		}
		
		InputStream inputStreams[] = null;
		String fileNames[] = null;
		List<InputStream> inputStreamsList = new ArrayList<InputStream>();
		List<String> fileNamesList = new ArrayList<String>();
		// Records whether a shared signature is already queued, so containers flagged as sharing
		// one signature add it only once.
		boolean signSended = false;
		try{
			for (SignDataContainer data : datas) {
				String signFileName = data.getSignFileName();
				
				// Wspólny podpis dla wielu danych przekazywany jest tylko raz
				if(data.isOneSignForManyData())
				{
					// Example: three flagged explicit containers yield four entries in this order:
					// the first container's signature, then data1, data2 and data3.
					if(false == signSended)
					{
						inputStreamsList.add(data.getSignInputStream());
						fileNamesList.add(signFileName);
						signSended = true;
					}
				}
				else
				{
					inputStreamsList.add(data.getSignInputStream());
					fileNamesList.add(signFileName);
				}			

				// Data is queued only for SignType.EXPLICIT; for other types the data stream is
				// never opened.
				if (data.getSignType().equals(Configuration.SignType.EXPLICIT)) {
					String dataFileName = data.getDataFileName();
					inputStreamsList.add(data.getDataInputStream());
					fileNamesList.add(dataFileName);
				}
			}
			
			inputStreams = inputStreamsList.toArray(new InputStream[0]);
			fileNames = fileNamesList.toArray(new String[0]);
		
			// new URL can throw MalformedURLException here, after the streams are opened; the
			// finally block still closes them.
			HttpTransport.doZipPOST(
					inputStreams,
					fileNames,
					new URL(url),
					null,
					false
					);
		} finally {
			// Closes every stream opened so far, including those queued before a failure partway
			// through the loop.
			for (InputStream inputStream : inputStreamsList) {
				IOUtils.closeQuietly(inputStream);
			}
		}
	}
	
	public void setUrl(String url) {
		log.debug("Ustawianie adresu URL na: " + url);
		this.url = url;
	}
	
	public String getUrl() {
		return url;
	}

	public String getActionString() {
		return actionString;
	}
}
