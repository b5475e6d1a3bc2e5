/*
 * Shows a table of the sources held in a MultiDataSource and uses a SwingWorker to fetch and
 * prepare all of them in the background. While that runs, two progress bars track the current
 * source's bytes and the count of finished sources. Buttons let the user add, remove, open, save
 * or view the source of one selected row, or approve the set. The panel's shared state
 * (dataSources, worker, signType, signMode, configuration) drives refreshButtons, which recomputes
 * every button's enabled state after each action. Approval goes to registered ActionListeners and
 * retrieval failures go to registered FaultListeners. A source must be set before start() is
 * called, and start() refuses a null source or one already retrieving.
 */
package pl.pelritec.procertum.applet.ui;

import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ResourceBundle;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.event.EventListenerList;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.jdesktop.swingworker.SwingWorker;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.pelritec.commons.lang.SystemUtils;
import pl.pelritec.commons.lang.exception.FaultUtils;
import pl.pelritec.procertum.applet.Configuration;
import pl.pelritec.procertum.applet.FaultListener;
import pl.pelritec.procertum.applet.crypto.ProviderManager;
import pl.pelritec.procertum.applet.io.DataSource;
import pl.pelritec.procertum.applet.io.MultiDataSource;
import pl.pelritec.procertum.applet.io.MultiDataSourceTableModel;
import pl.pelritec.procertum.applet.js.JSEngine;
import pl.pelritec.procertum.dialogs.SignatureDialog;
import pl.pelritec.procertum.dialogs.swing.JErrorDialog;
import pl.pelritec.procertum.dialogs.swing.table.EmptyBorderTableCellRenderer;

/**
 * Klasa odpowiedzialna za wyświetlanie panelu odpowiedzialnego za pobieranie danych w odrębnym wątku. 
 * <p>Panel umożliwia wyświetlanie paska postępu operacji, informacji o trybie operacji (aby podpisać lub skontrasygnawać) oraz 
 * info o pobieranych danych, a także udostępniaja przyciski do wykonywania operacji nadrzędnych.</p>
 */
public class RetriveDataPanel extends javax.swing.JPanel
{
  private static final Logger log = LoggerFactory.getLogger(RetriveDataPanel.class);
  /**
   * All user-visible text is looked up by key in this bundle. A missing key throws
   * MissingResourceException at the call site.
   */
  private static final ResourceBundle bundle = ResourceBundle.getBundle("pl/pelritec/procertum/applet/ui/Bundle");

  /**
   * Obiekt multi data source, przechowujący zbiór plików do podpisu 
   */
  private MultiDataSource dataSources;

  /**
   * SwingWorker reprezentujący rozpoczęte zadanie współbiezne pobierające i przygotowujące źródło danych dla plików do podpisu
   */
  private SwingWorker<Boolean, Object> worker;

  /**
   * Domyślny ContentType nowo dodawanego pliku do podpisu.
   */
  private String newFilesDataContentType = "application/octet-stream";


  /**
   * Lista obiektów (Listeners) aplikacji rejestrujących zdarzenia przycisku akceptacji
   */
  private final EventListenerList approveButtonListeners = new EventListenerList();

  /**
   * Lista obiektów (Listeners) aplikacji rejestrujących zdarzenie niepoprawnego zakończenia działania czasrzędnego
   */
  private final EventListenerList retriveingErrorsListeners = new EventListenerList();
  
  /** 
   * Typ podpisu ustawiany nowo dodawanym plikom
   */
  private Configuration.SignType signType;
  
  /**
   * Obiekt reprezentujący dynamicznie sterowaną konfigurację appleta
   */
  private Configuration configuration;
  
  /**
   * Tworzy nową instację panelu z ustawonym domyślnie trybem podpisu (nie autoUpload).
   */
  public RetriveDataPanel()
  {
    // Starts with no sources and no retrieval. start() will throw until a MultiDataSource is set
    // through setMultiDataSource.
    this(null, false);
  }

  /**
   * Tworzy nową instancję panelu i automatycznie ustawia wskazany zbiór danych do wybierania. Tryb autoUpload zostanie ustawiony domyślnie tj : nie autoUpload.
   * @param data obiekt MultiDataSource przechowujący zbiór plików do podpisu
   */
  public RetriveDataPanel(MultiDataSource data)
  {
    // Shows the given set without starting retrieval. Passing null leaves the table empty.
    this(data, false);
  }

  /**
   * Tworzy nową instancję panelu i automatycznie ustawia wskazany zbiór danych do wybierania oraz ustawia tryb autoUpload.
   * @param data obiekt MultiDataSource przechowujący zbiór plików do podpisu
   * @param startRetriving wybór trybu autoUpload
   */
  public RetriveDataPanel(MultiDataSource data, boolean startRetriving)
  {
    log.debug("Tworzę instancję RetriveDataPanel");
    // Must run first: setMultiDataSource, setMessage and refreshButtons all touch the table model,
    // text field and buttons created there.
    initComponents();
    setMultiDataSource(data);
    setMessage(bundle.getString("RetriveDataPanel.startDownloadingMessage"));

    // With null data and startRetriving set, start throws IllegalArgumentException out of the
    // constructor.
    if (startRetriving) start();
    // Runs after start so the approve, add and remove buttons reflect a retrieval that has already
    // begun.
    refreshButtons();
  }

  /**
   * Method allowing to set Sign type
   */
  public void setSignType(Configuration.SignType signType)
  {
    // Only read when files are added through the add button; sources already in the set keep their
    // own sign type.
    this.signType = signType;
  }

  /**
   * Metoda ustawiająca obiekt MultiDataSource przechowujący pliki do podpisu.
   * @param data obiekt MultiDataSource
   * @throws IllegalArgumentException gdy obiekt jest w trakcie pobierania danych
   */
  public void setMultiDataSource(MultiDataSource data)
  {
    log.debug("Ustawianie MultiDataSource na: " + data);
    // Null is accepted and clears the table. A set that is already retrieving is rejected before
    // any field changes, so the previous set stays in place.
    if(data != null && data.isRetriveing()) {
      throw new IllegalArgumentException(bundle.getString("RetriveDataPanel.dataFileCacheStartedError"));
    }
    dataSources = data;
    // Reloads the table model from the new set, or empties it for null.
    dataSourceTableModel.setData(getMultiDataSource());
    refreshButtons();
  }

  /**
   * Zwraca obiekt MultiDataSource przechowujący dane aktualnie dodanych plików (źródeł danych) do podpisu.
   * @return obiekt MultiDataSource
   */
  public MultiDataSource getMultiDataSource()
  {
    return dataSources;
  }

  /**
   * Rozpoczyna pobieranie i przygotowanie danych wszystkich źródeł danych zawartych w danym 
   * MultiDataSource do podpisu.
   * @throws IllegalArgumentException z powodu niepoprawnegi stanu MultiDataSource
   */
  public void start()
  {
    // Precondition: a set must have been supplied, either through a constructor or through
    // setMultiDataSource.
    if(dataSources == null) {
      throw new IllegalArgumentException(bundle.getString("RetriveDataPanel.dataFileCacheNullError"));
    }

    // Precondition: a second start while the set is still retrieving is refused, so only one
    // worker drives a given set at a time.
    if(dataSources.isRetriveing()) {
      throw new IllegalArgumentException(bundle.getString("RetriveDataPanel.dataFileCacheAlreadyRunningError"));
    }

    log.debug("Rozpoczynam pobieranie danych");
    // doInBackground runs on a worker thread and returns TRUE when the data is ready, or FALSE
    // with throwable set when it is not. done then runs on the event thread and turns that result
    // into messages, button states and listener calls.
    worker = new SwingWorker<Boolean, Object>()
    {
      // Written by doInBackground and read by done, which runs after it; it is handed to the error
      // listeners. It stays null on the cancellation path.
      Throwable throwable = null;
      @Override
      protected Boolean doInBackground() throws Exception
      {
        try
        {
          // A set that is already fully retrieved skips all the work and returns TRUE, so done
          // goes straight to the success message and callback.
          if (!dataSources.isRetrived())
          {
            RetriveDataPanel.this.setCursor(new Cursor(Cursor.WAIT_CURSOR));
            
            // Swing components are changed on the event thread only
            SwingUtilities.invokeLater(new Runnable() {
              public void run() {
                setMessage(bundle.getString("RetriveDataPanel.progressPanel.downloadingMessage"));
              }
            });

            log.debug("Pobieram dane ...");

            // start retriving file data
            dataSources.startRetriveing();

            // After startRetriveing, being neither retrieving nor retrieved means it failed to
            // begin. The set's status text is appended to the error for the listeners. A set that
            // finished synchronously is already retrieved, so it passes this check and skips the
            // polling loop.
            if (!dataSources.isRetriveing() && !dataSources.isRetrived())
            {
              throwable = new IllegalStateException(bundle.getString("RetriveDataPanel.progressPanel.couldNotStartError")+" "+dataSources.getRetriveingStatus());
              return Boolean.FALSE;
            }

            // Bar ranges are set on the event thread before polling begins. The files bar runs
            // from 0 to the total source count, so with 5 sources its maximum is 5.
            SwingUtilities.invokeLater(new Runnable() {
              public void run() {
                // This is the refresh that sees isRetriveing true, so it disables approve, add and
                // remove during the download.
                refreshButtons();

                downloadingProgressBar.setMaximum(100);
                downloadingProgressBar.setMinimum(0);
                downloadingProgressBar.setStringPainted(true);

                filesProgressBar.setMaximum(dataSources.getTotalSourcesNumber());
                filesProgressBar.setMinimum(0);
                filesProgressBar.setStringPainted(true);
              }
            });

            // get progress information, if data is loaded in background

            while (dataSources.isRetriveing())
            {
              // invokeAndWait paces the loop to the event thread
              SwingUtilities.invokeAndWait(new Runnable() {
                public void run() {
                  // Each poll redraws the table, then moves the files bar to the index of the
                  // current source. With current 2 of total 5, the text comes from the bundle
                  // format filled with 2 and 5.
                  dataSourceTableModel.refresh();
                  filesProgressBar.setValue(dataSources.getCurrentSourcesNumber());
                  filesProgressBar.setString(String.format(bundle.getString("RetriveDataPanel.retriveingProgress"), dataSources.getCurrentSourcesNumber(), dataSources.getTotalSourcesNumber()));

                  // A negative total length means the size of the current source is unknown, so
                  // the bar switches to indeterminate mode with an empty label.
                  if (dataSources.getCurrentSourceTotalDataLength() >= 0)
                  {
                    downloadingProgressBar.setIndeterminate(false);
                    // Float division avoids integer truncation before scaling. For 512 of 2048
                    // bytes, 0.25 * 100 gives 25. When both values are 0, 0f/0f is NaN and the int
                    // cast yields 0.
                    int value = (int) ((new Float(dataSources.getCurrentSourceRetrivedDataLength()) / new Float(dataSources.getCurrentSourceTotalDataLength())) * 100);
                    downloadingProgressBar.setValue(value);
                    downloadingProgressBar.setString(value + "%");
                  }
                  else
                  {
                    downloadingProgressBar.setIndeterminate(true);
                    downloadingProgressBar.setString("");
                  }
                }
              });
              // Gives other threads a turn between polls; the loop exits once isRetriveing turns
              // false.
              Thread.yield();
            }

            // A finished download pins the bar at 100% even if the last poll showed less.
            if (dataSources.isRetrived())
            {
              SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                  downloadingProgressBar.setIndeterminate(false);
                  downloadingProgressBar.setValue(100);
                  downloadingProgressBar.setString("100%");
                }
              });
            }
            else
            {
              // The set's error object becomes the throwable reported in done. A cancelled set
              // returns FALSE with throwable left null, which done detects through isCancelled.
              if (dataSources.isErrorOccured())
              {
                throwable = dataSources.getErrorMessage();
                return Boolean.FALSE;
              }
              else if (dataSources.isCancelled())
              {
                return Boolean.FALSE;
              }
            }
          }
        }
        catch (Exception e)
        {
          // Any exception in the steps above, including an interrupted invokeAndWait, is recorded
          // for done and turned into a FALSE result.
          throwable = e;
          log.error("", e);
          return Boolean.FALSE;
        }
        finally
        {
          // Runs on every exit path, including the early returns, so the wait cursor is always
          // cleared and the buttons are recomputed after retrieval stops.
          RetriveDataPanel.this.setCursor(null);
          SwingUtilities.invokeLater(new Runnable() {
            public void run() {
              refreshButtons();
            }
          });
        }
        return Boolean.TRUE;
      }

      @Override
      protected void done()
      {
        try
        {
          // Runs on the event thread once doInBackground has returned. Reading the final state of
          // the set here keeps the table in sync with the last status.
          dataSourceTableModel.refresh();
          downloadingProgressBar.setIndeterminate(false);

          // get() yields the result of doInBackground. If get itself throws, the outer catch
          // passes that exception to the error listeners without a message.
          if (get().booleanValue()) // Done normaly
          {
            setMessage(bundle.getString("RetriveDataPanel.progressPanel.dataDownloadedMessage"));
            log.debug("Dane zostały pobrane");

            if(configuration != null) {
              // The JavaScript callback fires only on success and only when a configuration was
              // supplied. Its function name comes from the configuration.
              JSEngine.getInstance().callFunction(configuration.getJavaScriptCallbackAfterSuccessfulDataRetrieving());
            }

            // The finally block's refreshButtons recomputes these from the selected row. With no
            // row selected they end up disabled again.
            openButton.setEnabled(true);
            saveButton.setEnabled(true);
          }
          else
          {
            // A failed or cancelled run resets the byte bar to its minimum and labels it with that
            // value followed by %.
            downloadingProgressBar.setValue(downloadingProgressBar.getMinimum());
            downloadingProgressBar.setString(downloadingProgressBar.getMinimum() + "%");

            refreshButtons();

            // Cancellation is reported only by a dialog. The error listeners are not called in
            // this case.
            if (dataSources.isCancelled())
            {
              JErrorDialog.show(SwingUtilities.getRoot(RetriveDataPanel.this), bundle.getString("RetriveDataPanel.canceledDownloading.title"), bundle.getString("RetriveDataPanel.canceledDownloading.message"));
            }
            else
            {
              // An exception may have ended the loop while the set was still downloading, so the
              // set is cancelled before the failure is reported.
              if (dataSources.isRetriveing())
              {
                dataSources.cancelRetriveing();
              }
              // The error listeners receive the bundle's download-error text together with
              // throwable, which may be null if the set gave no error object.
              informAllRetriveingErrorListeners(bundle.getString("RetriveDataPanel.errorWhileDownloading.message"), throwable);
            }
          }

          // Both bars are hidden after either outcome. setProgressBarVisible or
          // setShowProgressIndeterminate can show them again.
          downloadingProgressBar.setVisible(false);
          filesProgressBar.setVisible(false);
        }
        catch (Exception e)
        {
          informAllRetriveingErrorListeners(e);
        }
        finally
        {
          refreshButtons();
        }
      }
    };
    worker.execute();
    // This refresh may run before the worker thread has called startRetriveing. The invokeLater
    // refresh inside doInBackground updates the buttons once isRetriveing is true.
    refreshButtons();
  }

  /**
   * Ustawia stan przycisków na ekranie. Powinna zostać wykonana po dodaniu, usunięciu, rozpoczęciu
   * lub zakończęniu pobrania i przygotowania danych wybranego/zaznaczonego pliku do podpisu.
   */
  private void refreshButtons()
  {
    log.debug("Odswiezam stany przyciskow");

    // Open, show-source and save act on one row. They are enabled only for a selected source that
    // is non-null, non-empty and fully retrieved.
    int row = dataSourceTable.getSelectedRow();
    if (row >= 0)
    {
      DataSource dataSource = dataSourceTableModel.getDataSource(row);
      if (dataSource != null && !dataSource.isEmpty() && dataSource.isRetrived())
      {
        this.openButton.setEnabled(true);
        this.showSourceButton.setEnabled(true);
        this.saveButton.setEnabled(true);
      }
      else
      {
        this.openButton.setEnabled(false);
        this.showSourceButton.setEnabled(false);
        this.saveButton.setEnabled(false);
      }
    }
    else
    {
      openButton.setEnabled(false);
      showSourceButton.setEnabled(false);
      saveButton.setEnabled(false);
    }
    // Approve, add and remove are locked while retrieval runs or after an error. With no set at
    // all they stay enabled.
    if (dataSources != null && (dataSources.isRetriveing() || dataSources.isErrorOccured()))
    {
      approveButton.setEnabled(false);
      addFileButton.setEnabled(false);
      removeFileButton.setEnabled(false);
    }
    else
    {
      approveButton.setEnabled(true);
      addFileButton.setEnabled(true);
      removeFileButton.setEnabled(true);
    }
    // The approve button reads as a download action when the set is cancelled or empty, and shows
    // its normal text otherwise, including when the set is null.
    if (dataSources != null && (dataSources.isCancelled() || dataSources.isEmpty()))
    {
      approveButton.setText(bundle.getString("RetriveDataPanel.approveButton.download"));
    }
    else
    {
      approveButton.setText(bundle.getString("RetriveDataPanel.approveButton.text"));
    }
  }

  /**
   * Dołącza obiekty Listeners (słuchające) reagujące na zdarzenie akceptacji plików do podpisu i potwierdzenie danego obiektu.
   * @param listener obiekt Listeners
   */
  public void addApproveButtonActionListener(ActionListener listener)
  {
    // A null listener is ignored, but the buttons are still refreshed.
    if (listener != null)
    {
      approveButtonListeners.add(ActionListener.class, listener);
    }
    refreshButtons();
  }

  /**
   * Ustawia wartość parametru visible paska postępu.
   * @param visible gdy true zmienia wartość parametru visible paska posepu na true, dla false ustawia wartość na false.
   */
  public void setProgressBarVisible(boolean visible)
  {
    // Both bars always change together.
    downloadingProgressBar.setVisible(visible);
    filesProgressBar.setVisible(visible);
  }

  /** This method is called from within the constructor to
   * initialize the form.
   */
  private void initComponents()
  {//GEN-BEGIN:initComponents
    java.awt.GridBagConstraints gridBagConstraints;

    // The model must exist before the table is given it further down. setData(null) then starts it
    // empty.
    dataSourceTableModel = new pl.pelritec.procertum.applet.io.MultiDataSourceTableModel();
    jPanel3 = new javax.swing.JPanel();
    shortInfoTextField = new javax.swing.JTextField();
    downloadingProgressBar = new javax.swing.JProgressBar();
    filesProgressBar = new javax.swing.JProgressBar();
    jScrollPane1 = new javax.swing.JScrollPane();
    dataSourceTable = new javax.swing.JTable();
    jSeparator1 = new javax.swing.JSeparator();
    jPanel2 = new javax.swing.JPanel();
    openButton = new javax.swing.JButton();
    saveButton = new javax.swing.JButton();
    approveButton = new javax.swing.JButton();
    addFileButton = new javax.swing.JButton();
    removeFileButton = new javax.swing.JButton();
    jPanel1 = new javax.swing.JPanel();
    showSourceButton = new javax.swing.JButton();

    dataSourceTableModel.setData(null);

    setLayout(new java.awt.GridBagLayout());

    jPanel3.setLayout(new java.awt.GridBagLayout());

    // Matching the panel background and disabling focus lets the field serve as a read-only status
    // line that setMessage writes to.
    shortInfoTextField.setBackground(jPanel3.getBackground());
    shortInfoTextField.setFocusable(false);
    gridBagConstraints = new java.awt.GridBagConstraints();
    gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
    gridBagConstraints.weightx = 1.0;
    gridBagConstraints.insets = new java.awt.Insets(10, 10, 0, 10);
    jPanel3.add(shortInfoTextField, gridBagConstraints);

    downloadingProgressBar.setString("");
    downloadingProgressBar.setStringPainted(true);
    gridBagConstraints = new java.awt.GridBagConstraints();
    gridBagConstraints.gridx = 0;
    gridBagConstraints.gridy = 2;
    gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
    gridBagConstraints.weightx = 1.0;
    gridBagConstraints.insets = new java.awt.Insets(5, 10, 0, 10);
    jPanel3.add(downloadingProgressBar, gridBagConstraints);
    // Both bars start hidden. start() does not show them: setProgressBarVisible or
    // setShowProgressIndeterminate does, and done hides them again.
    downloadingProgressBar.setVisible(false);

    filesProgressBar.setString("");
    filesProgressBar.setStringPainted(true);
    gridBagConstraints = new java.awt.GridBagConstraints();
    gridBagConstraints.gridx = 0;
    gridBagConstraints.gridy = 3;
    gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
    gridBagConstraints.weightx = 1.0;
    gridBagConstraints.insets = new java.awt.Insets(5, 10, 10, 10);
    jPanel3.add(filesProgressBar, gridBagConstraints);
    filesProgressBar.setVisible(false);

    dataSourceTable.setModel(dataSourceTableModel);
    dataSourceTable.setFillsViewportHeight(true);
    dataSourceTable.setIntercellSpacing(new java.awt.Dimension(0, 0));
    // Single selection matches the row handlers, which each act on the one index from
    // getSelectedRow.
    dataSourceTable.setSelectionMode(javax.swing.ListSelectionModel.SINGLE_SELECTION);
    dataSourceTable.setShowHorizontalLines(false);
    dataSourceTable.setShowVerticalLines(false);
    dataSourceTable.setDefaultRenderer(Object.class,new EmptyBorderTableCellRenderer()
    );
    // Button state follows the selection through mouse presses, since refreshButtons runs on each
    // press.
    dataSourceTable.addMouseListener(new java.awt.event.MouseAdapter()
    {
      public void mousePressed(java.awt.event.MouseEvent evt)
      {
        dataSourceTableMousePressed(evt);
      }
    });
    jScrollPane1.setViewportView(dataSourceTable);

    gridBagConstraints = new java.awt.GridBagConstraints();
    gridBagConstraints.gridx = 0;
    gridBagConstraints.gridy = 1;
    gridBagConstraints.fill = java.awt.GridBagConstraints.BOTH;
    gridBagConstraints.weightx = 1.0;
    gridBagConstraints.weighty = 1.0;
    gridBagConstraints.insets = new java.awt.Insets(5, 10, 5, 10);
    // jPanel3 stacks the status field, the table, then the byte bar and the files bar. Only the
    // table row has vertical weight, so it takes any extra height.
    jPanel3.add(jScrollPane1, gridBagConstraints);

    gridBagConstraints = new java.awt.GridBagConstraints();
    gridBagConstraints.fill = java.awt.GridBagConstraints.BOTH;
    gridBagConstraints.weightx = 1.0;
    gridBagConstraints.weighty = 1.0;
    add(jPanel3, gridBagConstraints);

    gridBagConstraints = new java.awt.GridBagConstraints();
    gridBagConstraints.gridx = 0;
    gridBagConstraints.gridy = 1;
    gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
    gridBagConstraints.weightx = 1.0;
    gridBagConstraints.insets = new java.awt.Insets(0, 10, 0, 10);
    add(jSeparator1, gridBagConstraints);

    jPanel2.setLayout(new java.awt.GridBagLayout());

    // Loads the same bundle as the static field.
    java.util.ResourceBundle bundle = java.util.ResourceBundle.getBundle("pl/pelritec/procertum/applet/ui/Bundle");
    openButton.setText(bundle.getString("RetriveDataPanel.openButton.text"));
    openButton.addActionListener(new java.awt.event.ActionListener()
    {
      public void actionPerformed(java.awt.event.ActionEvent evt)
      {
        openButtonActionPerformed(evt);
      }
    });
    gridBagConstraints = new java.awt.GridBagConstraints();
    gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
    jPanel2.add(openButton, gridBagConstraints);

    saveButton.setText(bundle.getString("RetriveDataPanel.saveButton.text"));
    saveButton.addActionListener(new java.awt.event.ActionListener()
    {
      public void actionPerformed(java.awt.event.ActionEvent evt)
      {
        saveButtonActionPerformed(evt);
      }
    });
    gridBagConstraints = new java.awt.GridBagConstraints();
    gridBagConstraints.gridx = 2;
    gridBagConstraints.gridy = 0;
    gridBagConstraints.insets = new java.awt.Insets(5, 0, 5, 5);
    jPanel2.add(saveButton, gridBagConstraints);

    approveButton.setText(bundle.getString("RetriveDataPanel.approveButton.text"));
    approveButton.addActionListener(new java.awt.event.ActionListener()
    {
      public void actionPerformed(java.awt.event.ActionEvent evt)
      {
        approveButtonActionPerformed(evt);
      }
    });
    gridBagConstraints = new java.awt.GridBagConstraints();
    gridBagConstraints.gridx = 6;
    gridBagConstraints.gridy = 0;
    gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
    jPanel2.add(approveButton, gridBagConstraints);

    addFileButton.setText(bundle.getString("RetriveDataPanel.addFileButton.text"));
    addFileButton.addActionListener(new java.awt.event.ActionListener()
    {
      public void actionPerformed(java.awt.event.ActionEvent evt)
      {
        addFileButtonActionPerformed(evt);
      }
    });
    gridBagConstraints = new java.awt.GridBagConstraints();
    gridBagConstraints.gridx = 3;
    gridBagConstraints.gridy = 0;
    gridBagConstraints.insets = new java.awt.Insets(5, 0, 5, 5);
    jPanel2.add(addFileButton, gridBagConstraints);

    removeFileButton.setText(bundle.getString("RetriveDataPanel.removeFileButton.text"));
    removeFileButton.addActionListener(new java.awt.event.ActionListener()
    {
      public void actionPerformed(java.awt.event.ActionEvent evt)
      {
        removeFileButtonActionPerformed(evt);
      }
    });
    gridBagConstraints = new java.awt.GridBagConstraints();
    gridBagConstraints.gridx = 4;
    gridBagConstraints.gridy = 0;
    gridBagConstraints.insets = new java.awt.Insets(5, 0, 5, 5);
    jPanel2.add(removeFileButton, gridBagConstraints);

    // An empty spacer with weightx 1 in column 5 takes all spare width. This pushes approve, in
    // column 6, to the right edge while columns 0 to 4 stay left.
    jPanel1.setMinimumSize(new java.awt.Dimension(0, 0));
    jPanel1.setPreferredSize(new java.awt.Dimension(0, 0));
    gridBagConstraints = new java.awt.GridBagConstraints();
    gridBagConstraints.gridx = 5;
    gridBagConstraints.gridy = 0;
    gridBagConstraints.fill = java.awt.GridBagConstraints.BOTH;
    gridBagConstraints.weightx = 1.0;
    gridBagConstraints.insets = new java.awt.Insets(5, 0, 5, 0);
    jPanel2.add(jPanel1, gridBagConstraints);

    showSourceButton.setText(bundle.getString("RetriveDataPanel.showSourceButton.text"));
    showSourceButton.addActionListener(new java.awt.event.ActionListener()
    {
      public void actionPerformed(java.awt.event.ActionEvent evt)
      {
        showSourceButtonActionPerformed(evt);
      }
    });
    gridBagConstraints = new java.awt.GridBagConstraints();
    gridBagConstraints.gridx = 1;
    gridBagConstraints.gridy = 0;
    gridBagConstraints.insets = new java.awt.Insets(5, 0, 5, 5);
    jPanel2.add(showSourceButton, gridBagConstraints);

    gridBagConstraints = new java.awt.GridBagConstraints();
    gridBagConstraints.gridx = 0;
    gridBagConstraints.gridy = 2;
    gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
    gridBagConstraints.weightx = 1.0;
    gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
    add(jPanel2, gridBagConstraints);

  }//GEN-END:initComponents

  /**
   * Opens the selected source. A source that exists only in memory must first be saved through the
   * save handler. IOException from showFile is shown to the user.
   */
  private void openButtonActionPerformed(java.awt.event.ActionEvent evt)//GEN-FIRST:event_openButtonActionPerformed
  {//GEN-HEADEREND:event_openButtonActionPerformed

    try
    {
      setCursor(Configuration.WAIT_CURSOR);
      DataSource dataSource = null;
      final int row = dataSourceTable.getSelectedRow();
      // Returning here still runs the finally block, so the cursor is reset and the buttons are
      // refreshed.
      if (row < 0) return; // Nie ma wybranego pliku na liście

      dataSource = dataSourceTableModel.getDataSource(row);
      if (dataSource.getFile() != null)
      {
        showFile(dataSource.getFile());
      }
      else
      {
        int ans = JOptionPane.showConfirmDialog(SwingUtilities.getRoot(RetriveDataPanel.this), bundle.getString("RetriveDataPanel.savingInfoMessage.message"), bundle.getString("RetriveDataPanel.savingInfoMessage.title"), JOptionPane.YES_NO_OPTION);
        if (ans == JOptionPane.YES_OPTION)
        {
          // doClick runs the save handler synchronously on this thread, so the save dialog
          // finishes before the file check that follows.
          saveButton.doClick();
          // Jesli po pojawieniu sie okna zapisywania jeszcze nie zapisano pliku to nie udalo sie go odtworzyc
          if (dataSource.getFile() != null)
            showFile(dataSource.getFile());
        }
      }
    }
    catch (IOException ex)
    {
      log.error("Bład podczas otwierania pliku", ex);
      FaultUtils.showFault(SwingUtilities.getRoot(RetriveDataPanel.this), ex);
    }
    finally
    {
      refreshButtons();
      setCursor(null);
    }
  }//GEN-LAST:event_openButtonActionPerformed


  /**
   * SIGN is the default. Any other mode makes showFile open the signature dialog instead of the
   * system viewer.
   */
  private Configuration.SignMode signMode = Configuration.SignMode.SIGN;

  /**
   * Set sign mode. Dependently on this value opening file properties are set.
   */
  public void setSignMode(Configuration.SignMode signMode)
  {
    this.signMode = signMode;
  }

  /**
   * This method is used for showing previously saved data.
   * If sign mode is set to SIGN then the file is opened read-only by system default viewer,
   * otherwise the signature dialog with its structure is opened
   *
   * @param file To file containing documnet to show.
   * @throws IOException Exception fired in file input operations.
   */
  protected void showFile(File file) throws IOException
  {
    // A null file does nothing.
    if (file != null)
    {
      if (signMode.equals(Configuration.SignMode.SIGN))
      {
        int opt = JOptionPane.showConfirmDialog(
          SwingUtilities.getRoot(RetriveDataPanel.this),
          bundle.getString("RetriveDataPanel.showFile.previewInfo"),
          bundle.getString("RetriveDataPanel.showFile.information"),
          JOptionPane.OK_CANCEL_OPTION);

        if (opt == JOptionPane.OK_OPTION)
        {
          // The original writability is captured first so it can be restored. setWritable(false)
          // returns false when the flag could not be changed; the file is then still opened, after
          // a warning.
          boolean canWrite = file.canWrite();
          boolean changed = file.setWritable(false);

          try
          {
            if (!changed)
            {
              JOptionPane.showMessageDialog(
                SwingUtilities.getRoot(RetriveDataPanel.this),
                bundle.getString("RetriveDataPanel.showFile.previewWarn"),
                bundle.getString("RetriveDataPanel.showFile.warn"),
                JOptionPane.WARNING_MESSAGE);
            }
            SystemUtils.showFile(file, true);
          }
          finally
          {
            // Writability is restored only if this method changed it, so a file that was already
            // read-only is left as it was.
            if (changed)
            {
              file.setWritable(canWrite);
            }
          }
        }
      }
      else
      {
        FileInputStream is = null;
        try
        {
          // Providers are set up before the signature dialog parses the stream. In this branch any
          // failure is only logged, with no dialog, and the stream is closed quietly either way.
          ProviderManager.getInstance().setupProviders();
          is = new FileInputStream(file);
          SignatureDialog dialog = new SignatureDialog(is);
          dialog.setVisible(true);
        }
        catch (Exception ex)
        {
          log.error("Bład podczas wyświetlania podpisu do kontrasygnowania", ex);
        }
        finally
        {
          IOUtils.closeQuietly(is);
        }
      }
    }
  }

  private void saveButtonActionPerformed(java.awt.event.ActionEvent evt)//GEN-FIRST:event_saveButtonActionPerformed
  {//GEN-HEADEREND:event_saveButtonActionPerformed
    try
    {
      setCursor(Configuration.WAIT_CURSOR);
      DataSource dataSource = null;
      final int row = dataSourceTable.getSelectedRow();
      if (row < 0) return; // Nie ma wybranego pliku na liście

      dataSource = dataSourceTableModel.getDataSource(row);
      final JFileChooser chooser = new JFileChooser();
      // Preselects the name the source proposes for its output.
      chooser.setSelectedFile(new File("", dataSource.getProposedOutputFileName()));
      int ans = chooser.showSaveDialog(SwingUtilities.getRoot(RetriveDataPanel.this));
      if (ans == JFileChooser.APPROVE_OPTION)
      {

        // Jesli plik istnieje to zamiast nadpisac wybrana nazwe najpierw go zmieniamy
        final String[] keys =
        {
          bundle.getString("RetriveDataPanel.optionPane.alreadyExists.changeNameButton"),
          bundle.getString("RetriveDataPanel.optionPane.alreadyExists.rewriteButton"),
          bundle.getString("RetriveDataPanel.optionPane.alreadyExists.cancelButton")
        };

        boolean save = true;
        // Repeats while the chosen file exists. For example, picking an existing a.pdf, choosing
        // change name and then picking a new b.pdf ends the loop with save true. Closing the
        // prompt returns CLOSED_OPTION, which matches no branch, so the prompt appears again.
        while (chooser.getSelectedFile().exists())
        {
          ans = JOptionPane.showOptionDialog(SwingUtilities.getRoot(RetriveDataPanel.this), String.format(bundle.getString("RetriveDataPanel.optionPane.alreadyExists.message"), chooser.getSelectedFile().getName()), bundle.getString("RetriveDataPanel.optionPane.alreadyExists.title"), JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE, null, keys, keys[0]);
          if (ans == JOptionPane.YES_OPTION)
          // zmien nazwe
          {
            ans = chooser.showSaveDialog(SwingUtilities.getRoot(RetriveDataPanel.this));
            //jest wybrana nazwa pliku
            if (ans == JFileChooser.APPROVE_OPTION)
            {
              save = true;
              // sprawdzamy dalej czy istnieje
              continue;
            }
            // anulowano wybor nazwy
            else
            {
              save = false;
              break;
            }
          }
          else if (ans == JOptionPane.NO_OPTION)
          // nadpisz
          {
            save = true;
            break;
          }
          // anuluj
          else if (ans == JOptionPane.CANCEL_OPTION)
          {
            save = false;
            break;
          }
        }

        if (save)
        {
          try
          {
            // Write failures get a dialog with a bundle message. Failures elsewhere in this
            // handler reach the outer catch and are only logged.
            dataSource.saveDataTo(chooser.getSelectedFile());
          }
          catch (Exception ex)
          {
            log.error("Błąd podczas zapisywania pliku", ex);
            FaultUtils.showFault(SwingUtilities.getRoot(RetriveDataPanel.this), bundle.getString("RetriveDataPanel.saveButtonActionPerformed.errorMessage"), ex);
          }
        }
      }
    }
    catch (Throwable ex)
    {
      log.error("", ex);
    }
    finally
    {
      refreshButtons();
      setCursor(null);
    }
  }//GEN-LAST:event_saveButtonActionPerformed

  /**
   * All six buttons are disabled before the listeners are notified. Nothing here re-enables them;
   * that is left to a later refreshButtons call.
   */
  private void approveButtonActionPerformed(java.awt.event.ActionEvent event)//GEN-FIRST:event_approveButtonActionPerformed
  {//GEN-HEADEREND:event_approveButtonActionPerformed

    this.openButton.setEnabled(false);
    this.showSourceButton.setEnabled(false);
    this.saveButton.setEnabled(false);
    this.addFileButton.setEnabled(false);
    this.removeFileButton.setEnabled(false);
    this.approveButton.setEnabled(false);

    ActionListener[] listeners = approveButtonListeners.getListeners(ActionListener.class);
    for (ActionListener listener : listeners)
    {
      // Every registered listener gets the original button event.
      listener.actionPerformed(event);
    }

  }//GEN-LAST:event_approveButtonActionPerformed

  private void addFileButtonActionPerformed(java.awt.event.ActionEvent evt)//GEN-FIRST:event_addFileButtonActionPerformed
  {//GEN-HEADEREND:event_addFileButtonActionPerformed
    try
    {
      setCursor(Configuration.WAIT_CURSOR);
      final JFileChooser chooser = new JFileChooser();
      // Several regular files can be chosen at once; directories cannot be selected.
      chooser.setMultiSelectionEnabled(true);
      chooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
      int ans = chooser.showOpenDialog(SwingUtilities.getRoot(RetriveDataPanel.this));
      if (ans == JFileChooser.APPROVE_OPTION)
      {
        for (File file : chooser.getSelectedFiles())
        {

          try
          {
            // Each new source gets the panel's default content type and the current sign type. A
            // file that cannot be opened is logged and skipped, and the remaining files are still
            // processed.
            DataSource source = new DataSource(file);
            source.setDataContentType(newFilesDataContentType);
            source.setSignType(signType);

            // A source the set reports as already contained is not added again; a warning names
            // its proposed output file.
            if (!dataSources.contains(source))
            {
              dataSources.addDataSource(source);
            }
            else
            {
              JOptionPane.showMessageDialog(SwingUtilities.getRoot(RetriveDataPanel.this), String.format(bundle.getString("RetriveDataPanel.addingNewFile.extist.message"), source.getProposedOutputFileName()), bundle.getString("RetriveDataPanel.addingNewFile.extist.title"), JOptionPane.WARNING_MESSAGE);
            }

          }
          catch (FileNotFoundException ex)
          {
            log.error("", ex);
            continue;
          }
        }
        shortInfoTextField.setText(bundle.getString("RetriveDataPanel.addingNewFiles"));
        // The model is reloaded once, after all chosen files have been handled.
        dataSourceTableModel.setData(dataSources);
      }
      else
      {
        shortInfoTextField.setText(bundle.getString("RetriveDataPanel.addingNewFilesCanceled"));
      }
    }
    finally
    {
      refreshButtons();
      setCursor(null);
    }
  }//GEN-LAST:event_addFileButtonActionPerformed

  private void showSourceButtonActionPerformed(java.awt.event.ActionEvent evt)//GEN-FIRST:event_showSourceButtonActionPerformed
  {//GEN-HEADEREND:event_showSourceButtonActionPerformed
    try
    {
      setCursor(Configuration.WAIT_CURSOR);
      final int row = dataSourceTable.getSelectedRow();
      if (row < 0)
      {
        return; // Nie ma wybranego pliku na liście
      }

      final DataSource dataSource = dataSourceTableModel.getDataSource(row);
      // A modal viewer with no owner; it is disposed when closed.
      final JListerDialog frame = new JListerDialog(null, true);
      frame.setTitle(bundle.getString("SignerApplet.showPanel.SingProgresPanel.showSource.title"));
      frame.setDefaultCloseOperation(JListerDialog.DISPOSE_ON_CLOSE);
      // Only a content type of text/xml, in any letter case, turns on syntax coloring.
      if (dataSource.getDataContentType().equalsIgnoreCase("text/xml"))
      {
        frame.setSyntaxColorEnabled(true);
      }
      // A source with no backing file shows its in-memory bytes decoded as UTF-8. Otherwise the
      // viewer reads the file itself.
      if (dataSource.getFile() == null)
      {
        frame.setText(new String(dataSource.getData(), "UTF-8"));
      }
      else
      {
        frame.setSourceFile(dataSource.getFile());
      }
      // Opens at 640 by 480, centered over the applet's root component.
      frame.setSize(new Dimension(640, 480));
      frame.setLocationRelativeTo(SwingUtilities.getRoot(RetriveDataPanel.this));
      frame.setVisible(true);
    }
    catch (Throwable t)
    {
      log.error("Błąd podczas pokazywania źródła dokumentu", t);
      FaultUtils.showFault(SwingUtilities.getRoot(RetriveDataPanel.this), t);
    }
    finally
    {
      refreshButtons();
      setCursor(null);
    }
  }//GEN-LAST:event_showSourceButtonActionPerformed

  private void dataSourceTableMousePressed(java.awt.event.MouseEvent evt)//GEN-FIRST:event_dataSourceTableMousePressed
  {//GEN-HEADEREND:event_dataSourceTableMousePressed
    refreshButtons();
  }//GEN-LAST:event_dataSourceTableMousePressed

  private void removeFileButtonActionPerformed(java.awt.event.ActionEvent evt)//GEN-FIRST:event_removeFileButtonActionPerformed
  {//GEN-HEADEREND:event_removeFileButtonActionPerformed
    try
    {
      setCursor(Configuration.WAIT_CURSOR);
      int row = dataSourceTable.getSelectedRow();
      if (row < 0) return; // Nie ma wybranego pliku na liście

      // Removes by the row's index in the model. The status line then reports the change.
      dataSourceTableModel.removeDataSource(row);
      shortInfoTextField.setText(bundle.getString("RetriveDataPanel.removingFiles"));
    }
    finally
    {
      refreshButtons();
      setCursor(null);
    }
  }//GEN-LAST:event_removeFileButtonActionPerformed

  public void setMessage(String message)
  {
    shortInfoTextField.setText(message);
  }

  /**
   * Affects only files added later through the add button; the default is
   * application/octet-stream.
   */
  public void setNewFilesDataContentType(String contentType)
  {
    this.newFilesDataContentType = contentType;
  }

  /**
   * Only visibility changes; refreshButtons still controls whether these buttons are enabled.
   */
  public void setShowFileSelectComponent(boolean show)
  {
    addFileButton.setVisible(show);
    removeFileButton.setVisible(show);
  }

  /**
   * Always switches the files bar to a visible, label-less indeterminate bar. A later done call
   * turns indeterminate off only on the byte bar and hides both bars.
   */
  public void setShowProgressIndeterminate(boolean show)
  {
    filesProgressBar.setStringPainted(false);
    filesProgressBar.setIndeterminate(true);
    filesProgressBar.setVisible(true);
  }

  private pl.pelritec.procertum.applet.io.MultiDataSourceTableModel dataSourceTableModel;
  private javax.swing.JButton addFileButton;
  private javax.swing.JButton approveButton;
  private javax.swing.JTable dataSourceTable;
  private javax.swing.JProgressBar downloadingProgressBar;
  private javax.swing.JProgressBar filesProgressBar;
  private javax.swing.JPanel jPanel1;
  private javax.swing.JPanel jPanel2;
  private javax.swing.JPanel jPanel3;
  private javax.swing.JScrollPane jScrollPane1;
  private javax.swing.JSeparator jSeparator1;
  private javax.swing.JButton openButton;
  private javax.swing.JButton removeFileButton;
  private javax.swing.JButton saveButton;
  private javax.swing.JTextField shortInfoTextField;
  private javax.swing.JButton showSourceButton;
  // End of variables declaration//GEN-END:variables

  public void addRetriveingErrorListener(FaultListener listener)
  {
    // A null listener is ignored by EventListenerList.add.
    retriveingErrorsListeners.add(FaultListener.class, listener);
  }

  private void informAllRetriveingErrorListeners(final Throwable exception)
  {
    // A null message makes every listener receive the single-argument error call.
    informAllRetriveingErrorListeners(null, exception);
  }

  private void informAllRetriveingErrorListeners(final String message, final Throwable e)
  {
    for (FaultListener listener : retriveingErrorsListeners.getListeners(FaultListener.class))
    {
      // A null, empty or whitespace-only message selects the single-argument error call; otherwise
      // the message is passed along with the throwable.
      if (StringUtils.isBlank(message))
        listener.error(e);
      else
        listener.error(message, e);
    }
  }

  /**
   * Metoda nakazująca modelowi tabeli odświeżenie wyświetlanej listy plików.
   */
  public void refresh()
  {
    // Redraws the table from the current state of the set without replacing it.
    this.dataSourceTableModel.refresh();
  }

  /**
   * Ustawia kolumny, które mają byc wyświetlane w tabeli z listą plików do podpisu.
   * @param columns tablica elementó - kolumn do wyświetlenia
   */
  public void setColumnsToShow(final MultiDataSourceTableModel.Column[] columns)
  {
    // Passes the column choice to the model, which decides how the table shows it.
    this.dataSourceTableModel.setColumnsToShow(columns);
  }

  /**
   * Ustawia konfigurację appleta
   * @param configuration obienkt reprezentujący dynamicznie sterowaną konfigurację appleta
   */
  public void setConfiguration(Configuration configuration)
  {
    // Read only in done, to look up the JavaScript callback after a successful retrieval. Null
    // disables the callback.
    this.configuration = configuration;
  }
}
