package pl.pelritec.procertum.applet.ui;

import java.awt.event.ActionListener;

import pl.pelritec.procertum.applet.Configuration;
import pl.pelritec.procertum.applet.FaultListener;
import pl.pelritec.procertum.applet.io.MultiDataSource;
import pl.pelritec.procertum.applet.io.MultiDataSourceTableModel;

/**
 * Okno do pobierania danych z wielu źródeł
 *
 */
public class RetriveDataDialog extends javax.swing.JDialog {

	/**
	 * Held only so initComponents can pass it to the panel constructor; setMultiDataSource later
	 * goes straight to the panel and leaves this field as it was.
	 */
	private MultiDataSource cache;
	private boolean start = false;
        
	/**
	 * Tworzy nowe okno dialogowe
	 */
	public RetriveDataDialog() {
        // Modal with no parent, no data source and no automatic start.
        this(null, true, null, false);
	}
    public RetriveDataDialog(java.awt.Frame parent, boolean modal) {
        this(parent, modal, null, false);
    }
	/**
	 * Tworzy nowy dialog przetwarzający źródła danych zapisane w cache
	 * @param parent Okno rodzica
	 * @param modal Czy okno ma by modalne
	 * @param cache Zasoby
	 */
	public RetriveDataDialog(java.awt.Frame parent, boolean modal, MultiDataSource cache, boolean start) {
		// Fields must be set before initComponents, because it reads cache and start to build the
		// panel.
		super(parent, modal);
        this.cache = cache;
		this.start = start;
		initComponents();
		pack();
		// With a null parent the dialog is centred on the screen.
		setLocationRelativeTo(parent);
	}

	public void setSignType(Configuration.SignType signType) {
		this.retriveDataPanel.setSignType(signType);
	}

	public void setSignMode(Configuration.SignMode signMode) {
		this.retriveDataPanel.setSignMode(signMode);
	}

	public void start() {
		this.retriveDataPanel.start();
	}
	
	public void setMultiDataSource(MultiDataSource cache) {
		this.retriveDataPanel.setMultiDataSource(cache);
	}

	public void addApproveButtonActionListener(ActionListener listener) {
		this.retriveDataPanel.addApproveButtonActionListener(listener);
	}

	public void setProgressBarVisible(boolean visible) {
		this.retriveDataPanel.setProgressBarVisible(visible);
	}

	public void setNewFilesDataContentType(String contentType) {
		this.retriveDataPanel.setNewFilesDataContentType(contentType);
	}

	public void setShowFileSelectComponent(boolean show) {
		this.retriveDataPanel.setShowFileSelectComponent(show);
	}
    @SuppressWarnings("unchecked")
    private void initComponents() {

        // The constructor arguments reach the panel only here; changing them later needs the
        // forwarding setters.
        retriveDataPanel = new pl.pelritec.procertum.applet.ui.RetriveDataPanel(this.cache, start);

        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
        getContentPane().add(retriveDataPanel, java.awt.BorderLayout.CENTER);

        pack();
    }
	/**
	 * Obsługa podłączenia akcji obsługi błędu podczas pobierania danych do podpisania
	 * @param listener Listener
	 */
	public void addRetriveingErrorListener(FaultListener listener) {
		this.retriveDataPanel.addRetriveingErrorListener(listener);
	}

	/**
	 * Odświeża panel
	 */
	public void refresh() {
		this.retriveDataPanel.refresh();
	}
	/**
	 * Określa, które kolumny mają być widoczne
	 * @param columns Kolumny do wyświetlenia
	 */
	public void setColumnsToShow(MultiDataSourceTableModel.Column[] columns) {
		retriveDataPanel.setColumnsToShow(columns);
	}
    private pl.pelritec.procertum.applet.ui.RetriveDataPanel retriveDataPanel;

	public void setShowProgressIndeterminate(boolean show) {
		this.retriveDataPanel.setShowProgressIndeterminate(show) ;
	}
}
