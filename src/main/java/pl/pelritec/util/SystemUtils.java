package pl.pelritec.util;

import java.io.File;
import java.util.Arrays;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Klasa użytkowa dla zagadnień systemowych
 * 
 */
public class SystemUtils {

	private static final Logger logger = LoggerFactory.getLogger(SystemUtils.class);


	/**
	 * Poszukuje biblioteki, podanej jako nazwa parametr nazwaBiblioteki w katalogu biezacym
	 * oraz w katalogach java.library.path
	 * @param nazwaBiblioteki
	 * @return pelna ściezka do pliku biblioteki lub null
	 * w przypadku nieodnalezienia biblioteki
	 */
	public static String findLibraryPathByName(String nazwaBiblioteki)
	{	 
		/**
		 * Przejdz przez sciezki katalogów, gdzie znajdowalny ma być plik biblioteki
		 */
		for (String lpath : Arrays.asList((new File("").getAbsolutePath() + File.pathSeparator + System.getProperty("java.library.path")).split(File.pathSeparator))) 
		{ 
			//Sprawdzenie nazwy biblioteki wlasciwej dla danego systemu operacyjnego
			try {
				logger.debug("Przeszukiwanie katalogu "+ new File(lpath).getAbsolutePath());
				// mapLibraryName adds platform naming, for example "foo" becomes "foo.dll" on
				// Windows and "libfoo.so" on Linux.
				String p = lpath + File.separator + System.mapLibraryName(nazwaBiblioteki);
				if (new File(p).exists()) {
					logger.info("Biblioteka " + nazwaBiblioteki + " zostala odnaleziona w " + lpath);
					return p;
				}
			} catch (Throwable t){
				logger.error("Błąd podczas sprawdzania istnienia sterownika", t);				
			}
			
			/**
			 * Poza systemem Windows szukany jest dodatkowo plik <nazwaBiblioteki>.so,
			 * DOPIERO gdy nie odnaleziono biblioteki o nazwie wlasciwej dla systemu
			 */
			if (! org.apache.commons.lang.SystemUtils.IS_OS_WINDOWS) {
				try {				
					String p = lpath + File.separator + nazwaBiblioteki + ".so";
					if (new File(p).exists()) {
						logger.info("Biblioteka " + nazwaBiblioteki + " zostala odnaleziona w " + lpath);
						return p;
					}
				} catch (Throwable t){			
				}
			}
		}
		
		logger.debug("Biblioteka " + nazwaBiblioteki + " nie zostala odnaleziona w systemie.");
		// Null means the library was found in no searched directory. Callers must handle it.
		return null;
	}
}
