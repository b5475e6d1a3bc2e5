/*
 * Converts each container's signature and data into in-memory values and hands them to one
 * JavaScript function through JSEngine. The signature and data results sit at the same index in
 * two arrays, filled in container order. The function named by setFunction is called once with
 * both arrays after the whole batch is read. The base64 and signaturesAsStrings flags, both false
 * by default, choose the form of each value.
 */
package pl.pelritec.procertum.applet.callback;

import java.io.InputStream;
import java.util.ResourceBundle;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.pelritec.procertum.applet.io.SignDataContainer;
import pl.pelritec.procertum.applet.js.JSEngine;
import pl.pelritec.procertum.util.Base64;

public class JavaScriptCallback implements DataForwardCallback {
	private final Logger log = LoggerFactory.getLogger(JavaScriptCallback.class);
	private final ResourceBundle bundle = ResourceBundle.getBundle("pl/pelritec/procertum/applet/Bundle");

	/**
	 * Name of the JavaScript function that receives the results; execute passes it to
	 * JSEngine.callFunction without checking it.
	 */
	private String function;
	private String actionString;
	private Boolean base64 = false;
	private Boolean signaturesAsStrings = false;
	
	public JavaScriptCallback() {
		super();
		actionString = bundle.getString("JavaScriptCallback.actionString");
	}

	public String getFunction() {
		return function;
	}

	public void setFunction(String function) {
		this.function = function;
	}

	public Boolean isBase64() {
		return base64;
	}

	public void setBase64(Boolean base64) {
		this.base64 = base64;
	}
	
	public Boolean isSignaturesAsStrings() {
		return signaturesAsStrings;
	}
	
	public void setSignaturesAsStrings(Boolean asStrings) {
		this.signaturesAsStrings = asStrings;
	}

	@Override
	public void execute(SignDataContainer[] datas) throws Exception {
		log.debug("Przekazywanie wygenerowanych danych do JavaScript");
		log.debug("Konwersja do postaci Base64: {}", base64);
		log.debug("Podpisy jako typ String: {}", signaturesAsStrings);
		int resultsCount = datas.length;
		log.debug("Ilość wyników: {}", resultsCount);
		JSEngine js = JSEngine.getInstance();
		// Jak przesłać dane - b64 (b64 w jsie), surowe
		Object signResult[] = new Object[resultsCount];
		Object dataResult[] = new Object[resultsCount];
		for (int i = 0; i < resultsCount; i++) {
			log.debug("Przetwarzanie wyniku {}", i + 1);
			SignDataContainer dataContainer = datas[i];
			// Both streams are opened up front and closed in the finally block, even if converting
			// either one throws.
			InputStream signIn = dataContainer.getSignInputStream();
			InputStream dataIn = dataContainer.getDataInputStream();
			try {
			if (base64) {
				// Base64
				// Sign
				if (signaturesAsStrings) {
					// This branch reads the signature from signIn as UTF-8 text.
					signResult[i] = IOUtils.toString(signIn, "UTF-8");
				} else {
					// When string mode is off, the signature bytes are encoded with the project
					// Base64 utility; in this mode the data is always encoded that way.
					signResult[i] = Base64.encode(signIn);
				}
				// Data - zawsze
				dataResult[i] = Base64.encode(dataIn);
			} else {
				// Raw mode: the signature becomes UTF-8 text or a byte array, and the data is
				// always a byte array.
				if (signaturesAsStrings) {
					signResult[i] = IOUtils.toString(signIn, "UTF-8");
				} else {
					signResult[i] = IOUtils.toByteArray(signIn);
				}
				dataResult[i] = IOUtils.toByteArray(dataIn);
			}
			} finally {
			IOUtils.closeQuietly(signIn);
			IOUtils.closeQuietly(dataIn);
			}
		}
		// Called only after every container is converted; an exception from any container stops
		// execute before this call, so the function never receives a partial batch.
		js.callFunction(function, signResult, dataResult);
	}
	
	public String getActionString() {
		return actionString;
	}
	
	public void setActionString(String actionString) {
		this.actionString = actionString;
	}
}
