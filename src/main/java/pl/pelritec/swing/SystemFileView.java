/*
 * Gives a JFileChooser the operating system's display names, type descriptions, icons and
 * traversability, each looked up per file through the chooser's current FileSystemView.
 */
package pl.pelritec.swing;

import java.io.File;

import javax.swing.Icon;
import javax.swing.JFileChooser;
import javax.swing.filechooser.FileSystemView;
import javax.swing.filechooser.FileView;

/**
 * Widok plikow dla JFileChooser korzystajacy z ikon, nazw i opisow systemu operacyjnego.
 */
public class SystemFileView extends FileView {

    private final JFileChooser chooser;

    public SystemFileView(JFileChooser chooser) {
        this.chooser = chooser;
    }

    /**
     * The chooser is asked on every call, so a view set on it later is used; the platform default
     * is the fallback when it has none.
     */
    private FileSystemView fsv() {
        FileSystemView v = chooser.getFileSystemView();
        return v != null ? v : FileSystemView.getFileSystemView();
    }

    @Override
    public String getName(File f) {
        String name = fsv().getSystemDisplayName(f);
        // An empty display name is turned into null, which lets the chooser fall back to its own
        // naming.
        return (name == null || name.length() == 0) ? null : name;
    }

    @Override
    public String getTypeDescription(File f) {
        return fsv().getSystemTypeDescription(f);
    }

    @Override
    public Icon getIcon(File f) {
        return fsv().getSystemIcon(f);
    }

    @Override
    public Boolean isTraversable(File f) {
        return fsv().isTraversable(f);
    }
}
