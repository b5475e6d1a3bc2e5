/*
 * Builds a chooser filter from a localized description and a fixed list of image extensions,
 * passing both to ExtensionFileFilter; both spellings of JPEG and TIFF are listed.
 */
package pl.pelritec.swing.filefilters;

import java.util.ResourceBundle;

/**
 * Filtr plikow graficznych.
 * 
 */
public class GraphicsFileFilter extends ExtensionFileFilter {
	private static ResourceBundle bundle = ResourceBundle.getBundle("pl/pelritec/swing/Bundle");
	
	//Rozszerzenia plikow graficznych.
	private final static String[] EXTENSIONS = new String[]{"bmp", "odg", "jpeg", "jpg", "png", "gif", "tif", "tiff"}; 
	
	public GraphicsFileFilter() {
		super(bundle.getString("GraphicsFileFilter.description"), true, EXTENSIONS);
	}
	
	
}
