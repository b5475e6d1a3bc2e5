package pl.pelritec.swing.filefilters;

import java.io.File;

import javax.swing.filechooser.FileFilter;

/**
 * Filtr plikow akceptujacy wszystkie pliki poza plikami o podanych rozszerzeniach.
 */
public class AcceptAllExceptExtensionFileFilter extends FileFilter {

    private final String description;
    private final boolean acceptDirectories;
    private final String[] extensions;

    /**
     * @param description opis filtra widoczny w oknie wyboru pliku
     * @param acceptDirectories czy pokazywac katalogi
     * @param extensions odrzucane rozszerzenia, np. "sig"
     */
    public AcceptAllExceptExtensionFileFilter(String description, boolean acceptDirectories, String[] extensions) {
        this.description = description;
        this.acceptDirectories = acceptDirectories;
        this.extensions = extensions == null ? new String[0] : extensions.clone();
    }

    @Override
    public boolean accept(File f) {
        if (f == null) {
            return false;
        }
        if (f.isDirectory()) {
            return acceptDirectories;
        }
        return !ExtensionFileFilter.hasExtension(f.getName(), extensions);
    }

    @Override
    public String getDescription() {
        return description;
    }

    public String[] getExtensions() {
        return extensions.clone();
    }
}
