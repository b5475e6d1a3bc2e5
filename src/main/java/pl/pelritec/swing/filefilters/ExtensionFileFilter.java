package pl.pelritec.swing.filefilters;

import java.io.File;

import javax.swing.filechooser.FileFilter;

/**
 * Filtr plikow akceptujacy pliki o podanych rozszerzeniach (bez kropki, wielkosc liter bez
 * znaczenia).
 */
public class ExtensionFileFilter extends FileFilter {

    private final String description;
    private final boolean acceptDirectories;
    private final String[] extensions;

    /**
     * @param description opis filtra widoczny w oknie wyboru pliku
     * @param acceptDirectories czy pokazywac katalogi (potrzebne do poruszania sie po drzewie)
     * @param extensions akceptowane rozszerzenia, np. "pdf"
     */
    public ExtensionFileFilter(String description, boolean acceptDirectories, String[] extensions) {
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
        return hasExtension(f.getName(), extensions);
    }

    @Override
    public String getDescription() {
        return description;
    }

    public String[] getExtensions() {
        return extensions.clone();
    }

    /**
     * Whether the name ends with "." and one of the extensions, ignoring case.
     */
    static boolean hasExtension(String name, String[] extensions) {
        String lower = name.toLowerCase();
        for (String ext : extensions) {
            if (ext == null || ext.length() == 0) {
                continue;
            }
            String e = ext.startsWith(".") ? ext : "." + ext;
            if (lower.endsWith(e.toLowerCase()) && lower.length() > e.length()) {
                return true;
            }
        }
        return false;
    }
}
