/*
 * Builds a chooser filter from a localized description and the cryptogram extensions supplied by
 * EnvelopeUtils, passing both to ExtensionFileFilter.
 */
package pl.pelritec.swing.filefilters;

import java.util.ResourceBundle;

import pl.pelritec.procertum.util.EnvelopeUtils;

/**
 * Filtr plikow akceptujący tylko pliki kryptogramow. 
 * 
 */
public class CryptogramFileFilter extends ExtensionFileFilter{
	
	/**
	 * Loaded when the class initializes; getString in the constructor throws
	 * MissingResourceException if the description key is absent.
	 */
	private static ResourceBundle bundle = ResourceBundle.getBundle("pl/pelritec/swing/Bundle");
	
	private static final String[] EXTENSIONS = EnvelopeUtils.getCryptogramFileExtenstions();
	
	public CryptogramFileFilter() {
		super(bundle.getString("CryptogramFileFilter.description"), true, EXTENSIONS);
	}
	
	
}
