/*
 * Builds the page that lists indexed DICOM studies grouped by patient, narrows them with a search
 * field and filters, and acts on the selected row. Typed text, after a 200 ms debounce, and chip
 * clicks, header clicks, disclosure toggles and index-service notifications all lead to refresh().
 * refresh() regroups only when its inputs changed, filters studies through prepared matchers,
 * rebuilds the rows and restores the selection by content key. It then updates counts, status, the
 * empty state, the shown columns and the details pane. BodyLayout places that pane on a layer
 * above the table, docked or as a drawer. Receive status comes through static fields that
 * registerReceive sets, reaching the instance on screen tracked between addNotify and
 * removeNotify.
 */
package org.almelin.dicom.explorer.index;

import com.formdev.flatlaf.extras.FlatSVGIcon;
import com.formdev.flatlaf.util.UIScale;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.KeyboardFocusManager;
import java.awt.LayoutManager;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.nio.file.Path;
import java.text.MessageFormat;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.CompletableFuture;
import java.util.function.Predicate;
import java.util.function.Supplier;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.DefaultListModel;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JLayeredPane;
import javax.swing.JList;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.ScrollPaneConstants;
import javax.swing.Scrollable;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.TransferHandler;
import javax.swing.border.Border;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

import net.miginfocom.swing.MigLayout;

import org.osgi.framework.BundleContext;
import org.osgi.framework.InvalidSyntaxException;
import org.almelin.core.api.gui.util.AppProperties;
import org.almelin.core.api.gui.util.GuiExecutor;
import org.almelin.core.api.gui.util.GuiUtils;
import org.almelin.core.ui.pref.PreferenceDialog;
import org.almelin.core.ui.tp.raven.datetime.DatePicker;
import org.almelin.core.ui.util.AoDesign;
import org.almelin.core.ui.util.AoFonts;
import org.almelin.core.ui.util.AppShell;
import org.almelin.core.ui.util.ColorLayerUI;
import org.almelin.dicom.explorer.DicomModel;
import org.almelin.dicom.explorer.HangingProtocols;
import org.almelin.dicom.explorer.Messages;
import org.almelin.dicom.explorer.exp.DicomExport;
import org.almelin.dicom.explorer.exp.DicomExportFactory;
import org.almelin.dicom.explorer.imp.ImportToolBar;
import org.almelin.dicom.explorer.imp.OpenDisc;

/**
 * The Local tab body and the app's start page: a table of indexed studies grouped by patient,
 * with a search field, filters, and a details pane that follows the selection. The details pane
 * docks beside the table on a wide window and floats over it as a drawer on a narrow one.
 */
public final class StudiesHome extends JPanel {

  /**
   * Base spacing unit in unscaled pixels, shared by the header, filter row, renderer padding and
   * the folder dialog.
   */
  private static final int GAP = 8;

  /**
   * Gap between the index status and the receive status in the footer.
   */
  private static final int GAP_LARGE = 16;

  /** Window width at which the detail drawer docks inline (see {@link BodyLayout}). */
  static final int DETAILS_INLINE_WIDTH = 980;

  /**
   * Unscaled width of the details pane; BodyLayout caps it at the body width and fitToWidth
   * subtracts it from the table width while the pane is docked.
   */
  private static final int DETAILS_WIDTH = 320;

  /**
   * Unscaled row height, tall enough for the two-line patient cell that StudyRenderer builds from
   * a two-row grid.
   */
  private static final int ROW_HEIGHT = 48;

  // Columns, identified by model index.
  private static final int C_PATIENT = 0;
  /**
   * These indexes must follow the order of StudyTableModel.COLUMNS, the widths array in buildTable
   * and SORT_COLUMNS, since all four are read by the same model index.
   */
  private static final int C_ID = 1;
  private static final int C_DATE = 2;
  private static final int C_STUDY = 3;
  private static final int C_MODALITY = 4;
  private static final int C_IMAGES = 5;
  private static final int C_WHERE = 6;

  /** Column order matches {@link StudyRows.SortBy}. */
  private static final StudyRows.SortBy[] SORT_COLUMNS = StudyRows.SortBy.values();

  /** Indent per group level, and the zone whose click toggles a patient. */
  private static final int LEVEL_INDENT = 20;

  /**
   * Unscaled x limit, in table coordinates, of the click area that toggles a patient row; the
   * mouse handler counts it only in the patient column.
   */
  private static final int ARROW_ZONE = 30;

  /** The separator between the parts of a row's second line. */
  private static final String SEPARATOR = "  \u00b7  ";

  /**
   * Card names for tableCards; showRowsOrEmptyState picks one after each refresh.
   */
  private static final String CARD_TABLE = "table";
  private static final String CARD_EMPTY = "empty";

  /**
   * Passed on to import, disc opening, study opening and the export dialog.
   */
  private final DicomModel model;

  /**
   * Shared index service: the source of saved studies, merge state, scan status and folders read
   * by refresh.
   */
  private final PatientIndexService service = PatientIndexService.getInstance();

  /**
   * Free-text search; refresh splits it into words with PatientMatcher.words, and each edit
   * restarts the debounce timer.
   */
  private final JTextField query = new JTextField();

  private final StudyTableModel tableModel = new StudyTableModel();
  /**
   * Shows tableModel's rows; its column model holds only the columns fitToWidth decides to show.
   */
  private final JTable table = new JTable(tableModel);
  /**
   * Every column built in buildTable, in model order, so fitToWidth can remove them all and re-add
   * the wanted ones in the same order.
   */
  private final List<TableColumn> columns = new ArrayList<>();

  /**
   * Patient and study counts, rewritten by refresh with or without the match count.
   */
  private final JLabel count = new JLabel(" ");
  /**
   * Footer text for scan progress or the finished index, with a merge warning in front when merges
   * are distrusted.
   */
  private final JLabel status = new JLabel(" ");

  /**
   * Open button inside the details pane; headerOpen is the same action in the header, shown only
   * while the pane is not docked.
   */
  private final JButton openButton = new JButton(Messages.getString("index.open.study"));
  private final JButton headerOpen = new JButton(Messages.getString("index.open.study"));
  /**
   * Toggles the drawer; fitToWidth shows it only when there are rows and the pane is not docked.
   */
  private final JButton detailsButton = new JButton(Messages.getString("index.details"));
  private final JButton exportButton = new JButton(Messages.getString("index.export"));
  private final JButton sendButton = new JButton(Messages.getString("index.send"));
  private final JButton telegramButton = new JButton(Messages.getString("index.telegram"));
  private final JButton burnButton = new JButton(Messages.getString("index.burn"));
  /**
   * Enabled by updateSelection only while a once-only search holds studies from a known folder.
   */
  private final JMenuItem keepItem = new JMenuItem(Messages.getString("index.keep"));
  /**
   * Its enabled state is re-read from OpenDisc each time the More button opens the menu.
   */
  private final JMenuItem saveCdItem = new JMenuItem(Messages.getString("index.save.cd"));
  /**
   * Enabled by refresh only while the service reports a running scan.
   */
  private final JMenuItem cancelScan = new JMenuItem(Messages.getString("index.cancelScan"));

  /** Receive status, and the button that opens its preference page. */
  private final JLabel receiveStatus = new JLabel();

  /**
   * Opens the preference page named by receivePage; visible only once that title is non-null.
   */
  private final JButton receiveButton = new JButton(Messages.getString("index.receive"));

  // Table and empty state swap in place.
  private final CardLayout tableCards = new CardLayout();
  /**
   * Holds the scrolled table and the empty state as two cards of tableCards.
   */
  private final JPanel tableArea = new JPanel(tableCards);

  /**
   * Empty-state action shown when a search with text or field filters found nothing; it clears
   * them and returns focus to the search.
   */
  private final JButton clearSearch = new JButton(Messages.getString("index.clearSearch"));
  /**
   * Empty-state action shown when matches exist outside the chosen dates; it switches the period
   * to ALL.
   */
  private final JButton allDates = new JButton(Messages.getString("index.filter.allDates"));

  // Filters
  private final Map<StudyFilter.Period, JToggleButton> periods = new EnumMap<>(StudyFilter.Period.class);
  /**
   * Custom date fields, visible only for the CUSTOM period; currentFilter parses their text and
   * markDate outlines them when it does not parse.
   */
  private final JTextField dateFrom = filterField("index.filter.from", 11);
  private final JTextField dateTo = filterField("index.filter.to", 11);

  /**
   * Shown by currentFilter only while the typed custom dates give no valid filter.
   */
  private final JLabel dateError = new JLabel(Messages.getString("index.filter.date.invalid"));

  /** Red for error text drawn on a light surface. */
  private static final Color ERROR_TEXT = new Color(0xA4262C);

  /** The last filter that parsed: a mid-typed date keeps the previous window. */
  private StudyFilter lastValidFilter = StudyFilter.NONE;

  /**
   * Field filters fed into StudyFilter together with the period range and the modality.
   */
  private final JTextField nameFilter = filterField("index.filter.name", 10);
  private final JTextField idFilter = filterField("index.filter.mrn", 8);
  private final JTextField accessionFilter = filterField("index.filter.accession", 8);

  /**
   * Its text, naming the chosen modality or "all", is rewritten on each refresh.
   */
  private final JButton modalityButton = new JButton();
  /**
   * Enabled by refresh only when there is search text or a filter beyond dates.
   */
  private final JButton clearFilters = new JButton(Messages.getString("index.filter.clear"));

  /**
   * Starts on TODAY, so the first view lists only the studies whose dates fall in today's range.
   */
  private StudyFilter.Period period = StudyFilter.Period.TODAY;
  /**
   * The empty string stands for any modality; showModalities never offers it as a named choice.
   */
  private String modality = "";

  // Empty state
  private final JPanel emptyActions = new JPanel(new FlowLayout(FlowLayout.CENTER, GAP, 0));
  /**
   * Title and text of the empty state, chosen by showRowsOrEmptyState and emptyTitle.
   */
  private final JLabel emptyTitle = new JLabel(" ", SwingConstants.CENTER);
  private final JLabel emptyText = new JLabel(" ", SwingConstants.CENTER);

  /**
   * The details pane; BodyLayout sets its bounds and visibility, buildDetails fills it.
   */
  private final JPanel details = new JPanel();
  /**
   * Large wrapping heading of the details pane: the study or patient name, or a no-selection text.
   */
  private final JTextArea detailName = valueArea();
  // Key/value rows of the details pane.
  private final JPanel detailRows = new JPanel();

  /**
   * Kept in a field so removeNotify removes the same Runnable instance that addNotify registered.
   */
  private final Runnable indexChanged = this::refresh;

  /**
   * Only matters while the pane is not docked; fitToWidth forces it false when docked or when
   * there are no rows.
   */
  private boolean drawerOpen;

  /**
   * Each document change in the search or filter fields restarts this timer, so refresh runs once
   * after typing has paused 200 ms; buildHeader makes it non-repeating.
   */
  private final Timer debounce = new Timer(200, e -> refresh());
  /**
   * Studies from the last once-only scan, merged with the saved ones in regroup; a new list
   * reference makes regroup run again.
   */
  private List<StudyEntry> temporary = List.of();
  /**
   * Folder of the once-only scan, kept so keepTemporaryFolder can make it a persistent index
   * folder.
   */
  private Path temporaryFolder;

  /**
   * Reads either the selected-study or the selected-patient heading, set by showDetails.
   */
  private final JLabel detailTitle = new JLabel(Messages.getString("index.selected"));

  // Merge UI
  private final JPanel patientActions = new JPanel();
  /**
   * patientsNow lets the merge UI ask for the groups as they stand at the time of the call.
   */
  private final PatientMergeUi mergeUi = new PatientMergeUi(this, service, this::patientsNow);

  // The inputs of the last grouping: regrouping runs only when one of them changed.
  private List<StudyEntry> groupedSaved;
  private List<StudyEntry> groupedTemporary;
  /**
   * The three inputs are compared by reference in regroup: a new list or merge-state object from
   * the service triggers regrouping even when its contents are unchanged.
   */
  private MergeState groupedMerges;

  /**
   * The patient groups from PatientGrouper, input to StudyRows.build, the merge actions and the
   * merged-patients list.
   */
  private List<PatientGrouper.PatientGroup> groups = List.of();

  /**
   * One prepared matcher per study of the current groups; its size is the total count shown in the
   * header, and a study without an entry never passes the filter.
   */
  private Map<StudyEntry, PatientMatcher.Prepared> prepared = Map.of();

  // Group disclosures, kept by patient id so they survive a refresh. While
  // searching, groups are open unless listed in closedInSearch.
  private final Set<String> openPatients = new HashSet<>();
  private final Set<String> closedInSearch = new HashSet<>();
  /**
   * True while there are search words or a filter beyond dates; it decides which of the two
   * disclosure sets isOpen reads.
   */
  private boolean searching;

  // Set while refresh() rebuilds the rows, so the selection listener stays quiet.
  private boolean refreshing;

  private StudyRows.Sort sort = StudyRows.Sort.DEFAULT;
  /**
   * Set the first time the torn-tail warning is shown, so this view shows it only once.
   */
  private boolean tornTailTold;

  // Receive status, published by the plugin that runs the receiver through these
  // statics; "current" is the view on screen, or null.
  private static volatile String receivePage;
  /**
   * Defaults to an empty supplier so refreshReceive works before any receiver has registered.
   */
  private static volatile Supplier<String> receiveState = () -> "";
  /**
   * Set in addNotify and cleared in removeNotify, so registerReceive updates only a view that is
   * attached.
   */
  private static volatile StudiesHome current;

  /**
   * Registers the receiver under {@code pageTitle} (the preference page the button opens) and
   * {@code state}, which supplies the status text. A null title hides the button.
   */
  public static void registerReceive(String pageTitle, Supplier<String> state) {
    // The fields are volatile and the view update goes through GuiExecutor, so this may be called
    // off the event thread.
    receivePage = pageTitle;
    receiveState = state;
    StudiesHome home = current;
    if (home != null) {
      GuiExecutor.execute(home::refreshReceive);
    }
  }

  /**
   * Re-reads the supplier each time, so the footer shows the receiver's state as of the latest
   * refresh.
   */
  private void refreshReceive() {
    receiveStatus.setText(receiveState.get());
    receiveButton.setVisible(receivePage != null);
  }

  /**
   * @param fileDrop drag-and-drop handler for the panel and the table
   */
  public StudiesHome(DicomModel model, TransferHandler fileDrop) {
    // The three regions are built first; buildTable then configures the table that buildBody
    // already placed in its scroll pane.
    super(new BorderLayout());
    this.model = model;

    setBackground(AoDesign.WORK_PAGE);
    setFocusable(false);
    add(buildHeader(), BorderLayout.NORTH);
    add(buildBody(), BorderLayout.CENTER);
    add(buildFooter(), BorderLayout.SOUTH);
    buildTable();
    // The same drop handler goes on the page and the table so files can be dropped on either.
    setTransferHandler(fileDrop);
    table.setTransferHandler(fileDrop);

    AoDesign.lightSurface(this);
    AoDesign.lightSurface(table.getTableHeader());
    // Hides the header open and details buttons after styling; fitToWidth shows them again when
    // the width and rows need them.
    styleAfterLightSurface();

    addComponentListener(new ComponentAdapter() {
      @Override
      public void componentResized(ComponentEvent e) {
        // Each resize re-decides docking, header buttons and visible columns.
        fitToWidth();
      }
    });

    // Start the index service off the EDT, then refresh once it is ready.
    CompletableFuture.runAsync(service::start).thenRun(() -> GuiExecutor.execute(this::refresh));
    // Shows whatever the service holds now, before its start has finished.
    refresh();
  }

  @Override
  public void addNotify() {
    super.addNotify();
    // Published so a later registerReceive can refresh this view.
    current = this;
    service.addListener(indexChanged);
    // Catches up with index changes that happened while the view was detached and not listening.
    refresh();
  }

  @Override
  public void removeNotify() {
    // Stopping the debounce keeps a pending refresh from running on a detached view.
    service.removeListener(indexChanged);
    if (current == this) {
      current = null;
    }
    debounce.stop();
    super.removeNotify();
  }

  @Override
  public boolean requestFocusInWindow() {
    // Focusing the page focuses the search field, so typing starts a search at once.
    return query.requestFocusInWindow();
  }

  private JPanel buildHeader() {
    JLabel title = new JLabel(Messages.getString("index.title"));
    title.setFont(AoFonts.semibold(20));
    title.putClientProperty("ao.keepFont", Boolean.TRUE);
    count.setForeground(AoDesign.WORK_TEXT_SECONDARY);
    // Title on the left and the count beside it; the count takes the remaining width.
    JPanel names = new JPanel(new BorderLayout(GuiUtils.getScaleLength(16), 0));
    names.setOpaque(false);
    names.add(title, BorderLayout.WEST);
    names.add(count, BorderLayout.CENTER);

    // Opens a study disc through OpenDisc; the empty state has its own copy of this button.
    JButton cd = new JButton(Messages.getString("index.open.cd"), discIcon());
    cd.setMnemonic(KeyEvent.VK_C);
    cd.setToolTipText(Messages.getString("index.open.cd.tip"));
    cd.addActionListener(e -> openCd());

    JButton importButton = new JButton(Messages.getString("index.import"));

    importButton.setMnemonic(KeyEvent.VK_I);
    // The same import action the empty state offers.
    importButton.addActionListener(e -> ImportToolBar.showAction(this, model, null, false));

    // Shown only when a receiver has registered.
    receiveButton.setMnemonic(KeyEvent.VK_R);
    receiveButton.addActionListener(e -> openReceive());
    // Hidden until a receiver registers; refreshReceive updates it later.
    receiveButton.setVisible(receivePage != null);
    JPopupMenu moreMenu = buildMoreMenu();
    JButton more = new JButton(Messages.getString("index.more"));
    more.addActionListener(e -> {
      // Re-checked on each opening, since unsaved disc content can appear at any time.
      saveCdItem.setEnabled(OpenDisc.hasUnsaved());
      moreMenu.show(more, 0, more.getHeight());
    });

    headerOpen.setMnemonic(KeyEvent.VK_O);
    headerOpen.addActionListener(e -> openSelected());
    AoDesign.primary(headerOpen);

    // The drawer state flips and setDrawerOpen lets BodyLayout show or hide the pane.
    detailsButton.addActionListener(e -> setDrawerOpen(!drawerOpen));

    // Trailing flow, so the actions sit right-aligned when on the title line.
    JPanel actions = new JPanel(new FlowLayout(FlowLayout.TRAILING, GAP, 0));
    actions.setOpaque(false);
    actions.add(headerOpen);
    actions.add(detailsButton);
    actions.add(cd);
    actions.add(importButton);
    actions.add(receiveButton);
    actions.add(more);

    // Left: title and count. Right: the actions, which move below the title on a
    // narrow window.
    JPanel row = new JPanel(new BorderLayout(GAP, GuiUtils.getScaleLength(GAP)));
    row.setOpaque(false);
    row.add(names, BorderLayout.CENTER);
    row.add(actions, BorderLayout.EAST);

    query.setToolTipText(Messages.getString("index.query.tip"));
    query.putClientProperty("JTextField.placeholderText", Messages.getString("index.placeholder"));
    query.putClientProperty("JTextField.showClearButton", Boolean.TRUE);
    query.putClientProperty("JTextField.leadingIcon", searchIcon());
    // One delayed refresh per pause in typing instead of a refresh every 200 ms.
    debounce.setRepeats(false);
    // Margins are scaled by UIScale so the field keeps its proportions at higher display scales.
    query.setMargin(new Insets(UIScale.scale(6), UIScale.scale(9), UIScale.scale(6), UIScale.scale(9)));
    query.getDocument().addDocumentListener(new DocumentListener() {
      @Override
      public void insertUpdate(DocumentEvent e) {
        debounce.restart();
      }

      @Override
      public void removeUpdate(DocumentEvent e) {
        debounce.restart();
      }

      @Override
      public void changedUpdate(DocumentEvent e) {
        debounce.restart();
      }
    });
    // The placeholder text doubles as the accessible name, since the field has no visible label.
    query
        .getAccessibleContext()
        .setAccessibleName(Messages.getString("index.placeholder"));
    // Enter applies a pending filter first, so it opens what the table shows.
    query.addActionListener(e -> {
      if (debounce.isRunning()) {
        debounce.stop();
        refresh();
      }
      // With no selection and a single row, openSelected uses that row, so Enter after a precise
      // search opens it.
      openSelected();
    });
    // Up and Down in the search field move the table selection.
    bindMoveSelection(KeyEvent.VK_DOWN, 1);
    // Steps of +1 and -1 are clamped to the table's row range in bindMoveSelection.
    bindMoveSelection(KeyEvent.VK_UP, -1);

    JPanel header = new JPanel(new BorderLayout(0, GuiUtils.getScaleLength(GAP)));
    header.setOpaque(false);
    // Scaled 24px sides match the body's side borders, so header, table and footer line up.
    int side = GuiUtils.getScaleLength(24);
    int top = GuiUtils.getScaleLength(12);
    header.setBorder(BorderFactory.createEmptyBorder(top, side, GuiUtils.getScaleLength(8), side));
    JPanel find = new JPanel(new BorderLayout(0, GuiUtils.getScaleLength(GAP)));
    find.setOpaque(false);
    // Search on top, filter row beneath it.
    find.add(query, BorderLayout.NORTH);
    find.add(buildFilters(), BorderLayout.CENTER);

    header.add(row, BorderLayout.NORTH);
    header.add(find, BorderLayout.SOUTH);

    // Stack the actions under the title when both do not fit on one line.
    row.addComponentListener(
        new ComponentAdapter() {
          @Override
          public void componentResized(ComponentEvent e) {
            // Example: a title block 300 wide and actions 500 wide stack when the row is narrower
            // than 300 + 500 + 8 = 808.
            boolean stacked =
                row.getWidth() < names.getPreferredSize().width + actions.getPreferredSize().width + GAP;
            BorderLayout layout = (BorderLayout) row.getLayout();
            String position = stacked ? BorderLayout.SOUTH : BorderLayout.EAST;
            // The actions are re-added only when their position changes; re-adding on every resize
            // would revalidate each time.
            if (!position.equals(layout.getConstraints(actions))) {
              row.add(actions, position);
              row.revalidate();
            }
          }
        });
    return header;
  }

  /** The filter row: period chips, custom dates, field filters, modality and clear. */
  private JPanel buildFilters() {
    // Chips, date fields and filter boxes wrap to extra lines on a narrow window.
    JPanel row = new JPanel(new WrapLayout(GuiUtils.getScaleLength(GAP)));
    row.setOpaque(false);

    JLabel date = new JLabel(Messages.getString("index.filter.date"));
    // Secondary colour marks the date label as a caption, not a control.
    date.setForeground(AoDesign.WORK_TEXT_SECONDARY);
    row.add(date);

    // The group keeps exactly one period chip selected at a time.
    ButtonGroup group = new ButtonGroup();
    for (StudyFilter.Period p : StudyFilter.Period.values()) {
      // The message key comes from the lower-cased period name, so each Period needs a matching
      // index.period entry.
      JToggleButton chip = new JToggleButton(Messages.getString("index.period." + p.name().toLowerCase()));
      AoDesign.chip(chip);
      // The chip of the starting period, TODAY, begins selected.
      chip.setSelected(p == period);
      chip.addActionListener(e -> choosePeriod(p));
      group.add(chip);
      periods.put(p, chip);
      row.add(chip);
    }

    dateFrom.setToolTipText(Messages.getString("index.filter.date.tip"));
    dateTo.setToolTipText(Messages.getString("index.filter.date.tip"));
    // Both date fields get a calendar button and Alt+Down.
    addCalendar(dateFrom);
    addCalendar(dateTo);
    row.add(dateFrom);
    row.add(dateTo);
    row.add(dateError);

    row.add(nameFilter);
    row.add(idFilter);
    row.add(accessionFilter);

    // The menu is built on each click from the studies present at that moment.
    modalityButton.addActionListener(e -> showModalities());
    row.add(modalityButton);

    // Clears search and field filters and the modality but keeps the chosen period.
    clearFilters.addActionListener(e -> clearFilters());
    row.add(clearFilters);

    // Custom dates are shown only while the custom period is chosen.
    dateFrom.setVisible(false);
    dateTo.setVisible(false);
    dateError.setVisible(false);

    // Re-measure on resize so the wrapped rows get their new height.
    row.addComponentListener(
        new ComponentAdapter() {
          @Override
          public void componentResized(ComponentEvent e) {
            row.revalidate();
          }
        });
    return row;
  }

  /** A filter box with a placeholder label that refreshes the table as it is typed in. */
  private JTextField filterField(String key, int columns) {
    // Called from field initializers; the listener reads the debounce field only when text
    // changes, by which time construction has finished.
    JTextField field = new JTextField(columns);
    String label = Messages.getString(key);
    field.putClientProperty("JTextField.placeholderText", label);
    // The clear button's edit reaches the document listener like typing does, so it also restarts
    // the debounce.
    field.putClientProperty("JTextField.showClearButton", Boolean.TRUE);
    field.getAccessibleContext().setAccessibleName(label);
    field
        .getDocument()
        .addDocumentListener(
            new DocumentListener() {
              @Override
              public void insertUpdate(DocumentEvent e) {
                debounce.restart();
              }

              @Override
              public void removeUpdate(DocumentEvent e) {
                debounce.restart();
              }

              @Override
              public void changedUpdate(DocumentEvent e) {
                debounce.restart();
              }
            });
    return field;
  }

  /** A calendar button inside a date field, plus Alt+Down to open the calendar. */
  private void addCalendar(JTextField field) {
    String tip = Messages.getString("index.filter.calendar");
    // The calendar icon, tinted in the secondary text colour.
    JButton open = new JButton(calendarIcon());
    open.setToolTipText(tip);
    open.getAccessibleContext().setAccessibleName(tip);
    open.putClientProperty("JButton.buttonType", "toolBarButton");
    // Not focusable, so Tab moves between fields rather than stopping on the button.
    open.setFocusable(false);
    open.addActionListener(e -> showCalendar(field));
    // The button sits inside the field's right edge instead of taking its own place in the row.
    field.putClientProperty("JTextField.trailingComponent", open);

    // The same key names the input-map entry and its action.
    String key = "ao.calendar";
    field
        .getInputMap(JComponent.WHEN_FOCUSED)
        .put(KeyStroke.getKeyStroke(KeyEvent.VK_DOWN, InputEvent.ALT_DOWN_MASK), key);
    field.getActionMap().put(key, new AbstractAction() {
      @Override
      public void actionPerformed(ActionEvent e) {
        // Alt+Down offers the calendar from the keyboard, since the button itself takes no focus.
        showCalendar(field);
      }
    });
  }

  private static Icon calendarIcon() {
    // Loaded through AoDesign's class loader, where the icon resources live.
    FlatSVGIcon icon =
        new FlatSVGIcon("ao/icons/tool/calendar.svg", 16, 16, AoDesign.class.getClassLoader());
    icon.setColorFilter(new FlatSVGIcon.ColorFilter(c -> AoDesign.WORK_TEXT_SECONDARY));
    return icon;
  }

  /**
   * A date picker popup on the field, opened on the typed date if any, writing the picked day
   * back in {@link #CALENDAR_DATE} form.
   */
  private void showCalendar(JTextField field) {
    // A fresh picker per opening, so no state carries over between fields.
    DatePicker picker = new DatePicker();
    picker.setStartWeekOnMonday(true);
    // The popup closes as soon as a day is picked.
    picker.setCloseAfterSelected(true);
    // parseDate gives the date in basic ISO form, or null when the text does not parse. The picker
    // is preset only for a parsed, non-empty result that is a real day: parseDate lets 31/04 pass.
    String typed = StudyFilter.parseDate(field.getText());
    if (typed != null && !typed.isEmpty()) {
      try {
        picker.setSelectedDate(LocalDate.parse(typed, DateTimeFormatter.BASIC_ISO_DATE));
      } catch (DateTimeParseException e) {
        // The calendar opens on no date.
      }
    }
    picker.addDateSelectionListener(
        e -> {
          LocalDate day = picker.getSelectedDate();
          if (day != null) {
            // Setting the text fires the field's document listener, so the new date takes effect
            // after the debounce like a typed one.
            field.setText(day.format(CALENDAR_DATE));
            field.requestFocusInWindow();
          }
        });
    // Styled for the light surface before it is shown.
    AoDesign.lightPicker(picker);
    picker.showPopup(field);
  }

  /** The date shape the calendar writes into a date field. */
  static final DateTimeFormatter CALENDAR_DATE = DateTimeFormatter.ofPattern("dd/MM/yyyy");

  private void choosePeriod(StudyFilter.Period chosen) {
    // The period is stored before refresh so currentFilter reads the new range.
    period = chosen;
    // Also needed for programmatic calls from allDates and searchOnce, where no chip was clicked.
    periods.get(chosen).setSelected(true);
    boolean custom = chosen == StudyFilter.Period.CUSTOM;
    dateFrom.setVisible(custom);
    dateTo.setVisible(custom);
    // The wrapping filter row must re-measure because two fields appeared or vanished.
    if (dateFrom.getParent() != null) {
      dateFrom.getParent().revalidate();
    }
    if (custom) {
      // Choosing CUSTOM moves focus straight into the first date field.
      dateFrom.requestFocusInWindow();
    }
    refresh();
  }

  private void showModalities() {
    JPopupMenu menu = new JPopupMenu();
    // A sorted set, so each modality appears once and in alphabetical order.
    Set<String> choices = new TreeSet<>();
    // Temporary studies count too, so modalities found by a once-only search are offered.
    StudyEntry.merge(service.studies(), temporary)
        .forEach(s -> choices.addAll(StudyFilter.modalitiesOf(s)));
    // The current choice stays in the menu even when no study has it any more; adding "" here is
    // undone by the next line.
    choices.add(modality);
    choices.remove("");
    JMenuItem any = new JMenuItem(Messages.getString("index.filter.modality.all"));
    // The "all" item selects the empty string, which means no modality filter.
    any.addActionListener(e -> chooseModality(""));
    menu.add(any);
    for (String choice : choices) {
      JMenuItem item = new JMenuItem(choice);
      item.addActionListener(e -> chooseModality(choice));
      menu.add(item);
    }
    AoDesign.lightMenu(menu);
    menu.show(modalityButton, 0, modalityButton.getHeight());
  }

  private void chooseModality(String chosen) {
    // Each choice applies at once, without the debounce.
    modality = chosen;
    refresh();
  }

  private void clearFilters() {
    query.setText("");
    nameFilter.setText("");
    idFilter.setText("");
    accessionFilter.setText("");
    modality = "";
    // The setText calls above restarted the debounce; stopping it avoids a second refresh after
    // the one below.
    debounce.stop();
    refresh();
  }

  /**
   * The filter as typed. When a custom date does not parse, the last valid filter stays in
   * effect and the date error is shown.
   */
  private StudyFilter currentFilter() {
    // The period range is computed against today's date on each call, so TODAY follows the clock
    // across midnight.
    String[] range = period.range(LocalDate.now());
    StudyFilter fields = new StudyFilter(range[0], range[1], nameFilter.getText(),
        idFilter.getText(), accessionFilter.getText(), modality);
    // Only CUSTOM reads the typed dates; other periods keep the range computed above.
    boolean custom = period == StudyFilter.Period.CUSTOM;
    Optional<StudyFilter> filter =
        custom ? StudyFilter.withTypedDates(fields, dateFrom.getText(), dateTo.getText())
            : Optional.of(fields);
    // Both fields are re-marked on each call, which also clears their outline when the period is
    // not CUSTOM.
    markDate(dateFrom, custom);
    markDate(dateTo, custom);
    dateError.setForeground(ERROR_TEXT);
    // Visibility changes, and the row revalidates, only when the error state actually flips.
    if (dateError.isVisible() != filter.isEmpty()) {
      dateError.setVisible(filter.isEmpty());
      if (dateError.getParent() != null) {
        dateError.getParent().revalidate();
      }
    }
    // A filter that parsed becomes the fallback for later mid-typed dates.
    filter.ifPresent(f -> lastValidFilter = f);
    return filter.orElse(lastValidFilter);
  }

  /** Outlines a custom date field in red when its text does not parse. */
  private static void markDate(JTextField field, boolean custom) {
    // Only a custom date whose text gives no parse result counts as wrong; outside CUSTOM the
    // outline is cleared.
    boolean wrong = custom && StudyFilter.parseDate(field.getText()) == null;
    field.putClientProperty("JComponent.outline", wrong ? "error" : null);
  }

  /** The More menu: one-time search, folders, scanning, merged patients and clearing. */
  private JPopupMenu buildMoreMenu() {
    // Searches a chosen folder once without adding it to the index folders.
    JMenuItem once = new JMenuItem(Messages.getString("index.once"));
    once.setToolTipText(Messages.getString("index.once.tip"));
    once.addActionListener(e -> searchOnce());
    keepItem.setToolTipText(Messages.getString("index.keep.tip"));
    // Turns the last once-only folder into a kept folder.
    keepItem.addActionListener(e -> keepTemporaryFolder());
    JMenuItem folders = new JMenuItem(Messages.getString("index.folders"));
    folders.addActionListener(e -> editFolders());
    JMenuItem rescan = new JMenuItem(Messages.getString("index.rescan"));
    rescan.setToolTipText(Messages.getString("index.rescan.tip"));
    // Scans every kept folder again.
    rescan.addActionListener(e -> service.rescanAll());
    // Enabled only while a scan runs (see refresh).
    cancelScan.addActionListener(e -> service.cancel());
    JMenuItem clear = new JMenuItem(Messages.getString("index.clear"));
    clear.setToolTipText(Messages.getString("index.clear.tip"));
    // Asks for confirmation before the index is cleared.
    clear.addActionListener(e -> clearIndex());
    saveCdItem.setToolTipText(Messages.getString("index.save.cd.tip"));
    // Saves the content of opened discs; its enabled state is set when the menu opens.
    saveCdItem.addActionListener(e -> OpenDisc.saveOpened());

    JPopupMenu moreMenu = new JPopupMenu();
    moreMenu.add(once);
    moreMenu.add(keepItem);
    moreMenu.add(saveCdItem);
    moreMenu.addSeparator();
    moreMenu.add(folders);
    moreMenu.add(rescan);
    moreMenu.add(cancelScan);
    moreMenu.addSeparator();
    JMenuItem merged = new JMenuItem(Messages.getString("merge.list.title"));
    merged.setToolTipText(Messages.getString("merge.list.tip"));
    // Lists merged patients from the groups of the last regrouping.
    merged.addActionListener(e -> mergeUi.showMergedPatients(groups));
    moreMenu.add(merged);
    moreMenu.addSeparator();
    moreMenu.add(clear);
    // Styled for the light surface so it matches the page.
    AoDesign.lightMenu(moreMenu);
    return moreMenu;
  }

  private JComponent buildBody() {
    // The table's own scroll pane becomes the table card.
    JScrollPane scroll = new JScrollPane(table);
    tableArea.setOpaque(false);
    tableArea.add(scroll, CARD_TABLE);
    tableArea.add(buildEmptyState(), CARD_EMPTY);

    JPanel left = new JPanel(new BorderLayout());
    left.setOpaque(false);
    int side = GuiUtils.getScaleLength(24);
    // Side borders of 24 scaled px, matching the header; fitToWidth subtracts 48 for them.
    left.setBorder(BorderFactory.createEmptyBorder(0, side, GuiUtils.getScaleLength(8), side));
    left.add(tableArea, BorderLayout.CENTER);

    // Built before it is added to the layered pane below.
    buildDetails();

    // The details pane sits on a layer above the table, so as a drawer it can float over it.
    JLayeredPane body = new JLayeredPane();
    // The custom layout, not the layered pane's, sets the bounds of both the table side and the
    // details pane.
    body.setLayout(new BodyLayout(left));
    body.add(left, JLayeredPane.DEFAULT_LAYER);
    body.add(details, JLayeredPane.PALETTE_LAYER);
    return body;
  }

  /** Lays the table out beside or under the detail drawer, whichever the width affords. */
  private final class BodyLayout implements LayoutManager {

    /**
     * The table side, sized by layoutContainer beside or under the details pane.
     */
    private final JComponent left;

    BodyLayout(JComponent left) {
      this.left = left;
    }

    @Override
    public void layoutContainer(Container parent) {
      int w = parent.getWidth();
      int h = parent.getHeight();
      // The drawer never claims more than the pane it stands in.
      int detailWidth = Math.min(w, GuiUtils.getScaleLength(DETAILS_WIDTH));
      boolean inline = isDetailsInline();
      // Docked, the table side leaves room for the pane; otherwise it takes the full width and the
      // drawer covers its right edge.
      left.setBounds(0, 0, inline ? w - detailWidth : w, h);
      // The pane is shown when docked or when the drawer is open, and hidden otherwise.
      details.setVisible(inline || drawerOpen);
      // The pane is always placed at the right edge, at full height.
      details.setBounds(w - detailWidth, 0, detailWidth, h);
    }

    @Override
    public Dimension preferredLayoutSize(Container parent) {
      // Only the table side sets the preferred size, so the drawer never widens the page.
      return left.getPreferredSize();
    }

    @Override
    public Dimension minimumLayoutSize(Container parent) {
      // A zero minimum lets the body shrink freely; layoutContainer handles small widths.
      return new Dimension(0, 0);
    }

    @Override
    public void addLayoutComponent(String name, Component comp) {}

    @Override
    public void removeLayoutComponent(Component comp) {}
  }

  /** Whether the details pane docks beside the table: there are rows and the panel is wide. */
  private boolean isDetailsInline() {
    // Uses the whole page width, not the body's. Example: at scale 1 the pane docks from 980 px
    // wide, and with no rows it never docks.
    return tableModel.getRowCount() > 0 && getWidth() >= GuiUtils.getScaleLength(DETAILS_INLINE_WIDTH);
  }

  private void setDrawerOpen(boolean open) {
    // Read by BodyLayout on the next layout pass.
    drawerOpen = open;
    // The drawer's own revalidation reaches the layered body above it, whose layout shows or
    // hides it; revalidating this page alone leaves that still-valid body as it was.
    details.revalidate();
    // Repaints the area the drawer covered or uncovered.
    repaint();
  }

  private void buildDetails() {
    details.setLayout(new BorderLayout());
    // The card colour and a left hairline set the pane apart from the page behind it.
    details.setBackground(AoDesign.WORK_CARD);
    details.setBorder(BorderFactory.createMatteBorder(0, 1, 0, 0, AoDesign.WORK_HAIRLINE));

    openButton.setMnemonic(KeyEvent.VK_O);
    openButton.addActionListener(e -> openSelected());
    AoDesign.primary(openButton);

    exportButton.setMnemonic(KeyEvent.VK_E);
    // Each share button opens the same export dialog on a different page, named by its message
    // key.
    exportButton.addActionListener(e -> share(Messages.getString("LocalExport.local_dev")));

    sendButton.setMnemonic(KeyEvent.VK_S);
    sendButton.addActionListener(e -> share(Messages.getString("index.send.page")));
    // Shown only when the Send plugin's service is registered; updateSelection checks again later.
    sendButton.setVisible(sendIsInstalled());

    telegramButton.addActionListener(e -> share(Messages.getString("TelegramExport.title")));
    burnButton.addActionListener(e -> share(Messages.getString("DicomExport.burn_page")));
    // Burn is shown only when DicomExport reports burning as installed.
    burnButton.setVisible(DicomExport.burnIsInstalled());

    detailName.setFont(AoFonts.semibold(16));
    // The flag marks this font to keep after the light-surface pass, as for the other fixed fonts.
    detailName.putClientProperty("ao.keepFont", Boolean.TRUE);

    // Labels take their preferred width and values grow, so a long value wraps
    // instead of widening the pane.
    detailRows.setOpaque(false);
    detailRows.setLayout(
        new MigLayout("wrap 2, fillx, ins 0, gapy 4lp", "[pref!][grow,fill]"));

    // The content tracks the viewport width so long values wrap rather than scroll sideways.
    TrackingPanel content = new TrackingPanel();
    content.setOpaque(false);
    // Insets are top, left, bottom, right; the wider right inset keeps text clear of the vertical
    // scroll bar.
    content.setLayout(new MigLayout("wrap 1, fillx, ins 16lp 24lp 16lp 16lp, gapy 8lp", "[grow,fill]"));
    content.add(detailTitle);
    // A zero minimum width lets the name wrap instead of forcing the pane wider.
    content.add(detailName, "wmin 0");
    content.add(openButton);
    // The share buttons, two per row at one width; hidden ones take no space.
    JPanel share = new JPanel(new MigLayout(
        "wrap 2, ins 0, fillx, hidemode 3, gapx 8lp",
        "[grow,fill,sg share][grow,fill,sg share]"));
    share.setOpaque(false);
    share.add(exportButton);
    share.add(sendButton);
    share.add(telegramButton);
    share.add(burnButton);
    content.add(share);
    // Rebuilt on each selection by showDetails.
    content.add(detailRows, "gaptop 8lp, wmin 0");
    patientActions.setOpaque(false);
    // Filled by the merge UI for the selected row.
    content.add(patientActions, "gaptop 8lp, wmin 0");

    JScrollPane scroll = new JScrollPane(content);
    scroll.setBorder(BorderFactory.createEmptyBorder());
    scroll.setOpaque(false);
    scroll.getViewport().setOpaque(false);
    // Never a horizontal bar, since the content tracks the viewport width and wraps.
    scroll.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
    details.add(scroll, BorderLayout.CENTER);

    // Esc closes the drawer while focus is inside it.
    details.registerKeyboardAction(
        e -> setDrawerOpen(false),
        KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0),
        JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
  }

  /** A scrollable panel that tracks the viewport's width but keeps its own height. */
  private static final class TrackingPanel extends JPanel implements Scrollable {
    @Override
    public Dimension getPreferredScrollableViewportSize() {
      // Asks for its preferred size; the pane's layout decides the real viewport size.
      return getPreferredSize();
    }

    @Override
    public int getScrollableUnitIncrement(Rectangle visibleRect, int orientation, int direction) {
      // One wheel step scrolls 16 scaled px.
      return GuiUtils.getScaleLength(16);
    }

    @Override
    public int getScrollableBlockIncrement(Rectangle visibleRect, int orientation, int direction) {
      // A page step scrolls one visible height.
      return visibleRect.height;
    }

    @Override
    public boolean getScrollableTracksViewportWidth() {
      // The panel always takes the viewport's width, which makes long values wrap.
      return true;
    }

    @Override
    public boolean getScrollableTracksViewportHeight() {
      // Its own height is kept, so tall content scrolls vertically.
      return false;
    }
  }

  /** A read-only, borderless, unfocusable text area that wraps on word boundaries. */
  static JTextArea valueArea() {
    JTextArea area = new JTextArea();
    // Read-only and unfocusable, so values can be read but never edited or tabbed to.
    area.setEditable(false);
    area.setFocusable(false);
    area.setOpaque(false);
    area.setLineWrap(true);
    // Wraps at word boundaries rather than mid-word.
    area.setWrapStyleWord(true);
    area.setBorder(BorderFactory.createEmptyBorder());
    return area;
  }

  /** The empty state: first-use actions, or ways out of a search with no result. */
  private JPanel buildEmptyState() {
    // The title keeps its semibold 16 font through the light-surface pass.
    emptyTitle.setFont(AoFonts.semibold(16));
    emptyTitle.putClientProperty("ao.keepFont", Boolean.TRUE);
    emptyText.setForeground(AoDesign.WORK_TEXT_SECONDARY);

    JButton cd = new JButton(Messages.getString("index.open.cd"), discIcon());
    cd.addActionListener(e -> openCd());
    // The disc button is the primary action on first use.
    AoDesign.primary(cd);
    // A white icon on the primary button.
    cd.setToolTipText(Messages.getString("index.open.cd.tip"));
    // The icon is replaced after the primary styling so it reads on the filled button.
    cd.setIcon(tinted("ao/icons/disc.svg", Color.WHITE));
    JButton importButton = new JButton(Messages.getString("index.import"));
    importButton.addActionListener(e -> ImportToolBar.showAction(this, model, null, false));
    JButton folders = new JButton(Messages.getString("index.folders"));
    // Here the Folders button runs the first-use flow with suggested folders, not the plain folder
    // editor.
    folders.addActionListener(e -> firstUse());
    emptyActions.setOpaque(false);
    emptyActions.add(cd);
    emptyActions.add(importButton);
    emptyActions.add(folders);

    clearSearch.addActionListener(
        e -> {
          clearFilters();
          query.requestFocusInWindow();
        });
    allDates.addActionListener(e -> choosePeriod(StudyFilter.Period.ALL));
    // Going to all dates is the primary way out of a date-only search with no result.
    AoDesign.primary(allDates);

    // Every item is centred; with hidemode 3 hidden items take no space, so only the chosen
    // actions appear.
    JPanel center = new JPanel(new MigLayout("wrap 1, ins 0, gapy 8lp", "[center]"));
    center.setOpaque(false);
    center.add(emptyTitle);
    center.add(emptyText);
    center.add(emptyActions, "gaptop 8lp, hidemode 3");
    center.add(allDates, "gaptop 8lp, hidemode 3");
    center.add(clearSearch, "gaptop 8lp, hidemode 3");

    // GridBagLayout with one child centres the message in the card.
    JPanel state = new JPanel(new GridBagLayout());
    state.setBackground(AoDesign.WORK_CARD);
    state.setBorder(BorderFactory.createLineBorder(AoDesign.WORK_HAIRLINE));
    state.add(center);
    return state;
  }

  private JPanel buildFooter() {
    status.setForeground(AoDesign.WORK_TEXT_SECONDARY);
    receiveStatus.setForeground(AoDesign.WORK_TEXT_SECONDARY);
    // Index status on the left, receive status on the right.
    JPanel footer = new JPanel(new BorderLayout(GAP_LARGE, 0));
    footer.setBackground(AoDesign.WORK_PAGE);
    int side = GuiUtils.getScaleLength(24);
    footer.setBorder(
        BorderFactory.createCompoundBorder(
            BorderFactory.createMatteBorder(1, 0, 0, 0, AoDesign.WORK_HAIRLINE),
            BorderFactory.createEmptyBorder(GuiUtils.getScaleLength(4), side, GuiUtils.getScaleLength(4), side)));
    footer.add(status, BorderLayout.CENTER);
    footer.add(receiveStatus, BorderLayout.EAST);
    return footer;
  }

  private void buildTable() {
    // Single selection: selectedRow, keyOf and the details pane deal with one row only.
    table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
    table.setRowHeight(GuiUtils.getScaleLength(ROW_HEIGHT));
    table.setShowVerticalLines(false);
    table.setShowHorizontalLines(true);
    // One pixel of vertical spacing leaves room for the horizontal grid line.
    table.setIntercellSpacing(new Dimension(0, 1));
    // Resizing one column changes only those after it, keeping the patient column steady.
    table.setAutoResizeMode(JTable.AUTO_RESIZE_SUBSEQUENT_COLUMNS);
    // Reordering is off, so the patient column stays at view index 0, which the mouse handler and
    // renderer compare with C_PATIENT.
    table.getTableHeader().setReorderingAllowed(false);
    table
        .getSelectionModel()
        .addListSelectionListener(
            e -> {
              // refresh resets rows and selection and calls updateSelection itself at the end, so
              // events fired mid-rebuild are ignored.
              if (!refreshing) {
                updateSelection();
              }
            });
    table.addMouseListener(
        new MouseAdapter() {
          @Override
          public void mouseClicked(MouseEvent e) {
            // A click below the last row gives -1 and is ignored, as is any button but the left.
            int row = table.rowAtPoint(e.getPoint());
            if (!SwingUtilities.isLeftMouseButton(e) || row < 0) {
              return;
            }
            // A click on a patient's arrow toggles it; a double click elsewhere opens.
            boolean onArrow =
                tableModel.get(row) instanceof StudyRows.PatientRow
                    && table.columnAtPoint(e.getPoint()) == C_PATIENT
                    && e.getX() < GuiUtils.getScaleLength(ARROW_ZONE);
            // A single click on the arrow toggles the patient; a double click elsewhere opens, and
            // a double click on the arrow does nothing more.
            if (onArrow && e.getClickCount() == 1) {
              toggle(tableModel.get(row).patient().id());
            } else if (!onArrow && e.getClickCount() == 2) {
              openSelected();
            }
          }
        });
    table
        .getTableHeader()
        .addMouseListener(
            new MouseAdapter() {
              @Override
              public void mouseClicked(MouseEvent e) {
                // A click on the header re-sorts by the column under the pointer.
                int column = table.columnAtPoint(e.getPoint());
                if (SwingUtilities.isLeftMouseButton(e) && column >= 0) {
                  // The view index is converted because the column model holds only the shown
                  // columns.
                  sort = sort.clicked(SORT_COLUMNS[table.convertColumnIndexToModel(column)]);
                  // Sorting rebuilds the rows at once, and the selection is kept by its key.
                  refresh();
                }
              }
            });
    // The sorted column shows an arrow for its direction.
    TableCellRenderer headerRenderer = table.getTableHeader().getDefaultRenderer();
    table.getTableHeader().setDefaultRenderer(
        (t, value, selected, focus, row, column) -> {
          Component c = headerRenderer.getTableCellRendererComponent(t, value, selected, focus, row, column);
          if (c instanceof JLabel label) {
            // Only the column whose sort key is the current sort gets the arrow; others lose any
            // icon from earlier paints.
            boolean sorted = SORT_COLUMNS[t.convertColumnIndexToModel(column)] == sort.by();
            // 0 points up, 2 points down (see ArrowIcon).
            label.setIcon(sorted ? new ArrowIcon(sort.ascending() ? 0 : 2) : null);
            // Leading text position puts the arrow after the header text.
            label.setHorizontalTextPosition(SwingConstants.LEADING);
          }
          return c;
        });
    // Right opens a patient, Left closes it.
    bindOpenClose(KeyEvent.VK_RIGHT, true);
    bindOpenClose(KeyEvent.VK_LEFT, false);
    // Tab and Shift+Tab leave the table instead of moving between cells.
    table.setFocusTraversalKeys(
        KeyboardFocusManager.FORWARD_TRAVERSAL_KEYS,
        Set.of(KeyStroke.getKeyStroke(KeyEvent.VK_TAB, 0)));
    table.setFocusTraversalKeys(
        KeyboardFocusManager.BACKWARD_TRAVERSAL_KEYS,
        Set.of(KeyStroke.getKeyStroke(KeyEvent.VK_TAB, InputEvent.SHIFT_DOWN_MASK)));
    // Enter opens, like a double click.
    table
        .getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT)
        .put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), "openStudy");
    table.getActionMap().put("openStudy", new AbstractAction() {
      @Override
      public void actionPerformed(ActionEvent e) {
        // Same path as a double click and Enter in the search field.
        openSelected();
      }
    });

    // Widths before scaling.
    int[] widths = {280, 120, 144, 220, 80, 64, 220};
    // One renderer instance serves every column and branches on the model column.
    StudyRenderer renderer = new StudyRenderer();
    for (int i = 0; i < widths.length; i++) {
      TableColumn column = table.getColumnModel().getColumn(i);
      column.setPreferredWidth(GuiUtils.getScaleLength(widths[i]));
      column.setCellRenderer(renderer);
      // ID and date may shrink by only 8 unscaled px, e.g. ID to 112 and date to 136, so their
      // short text stays readable.
      if (i == C_ID || i == C_DATE) {
        column.setMinWidth(GuiUtils.getScaleLength(widths[i] - 8));
      }
      // The full list is kept even when fitToWidth later hides some columns.
      columns.add(column);
    }
  }

  // Opens or closes the selected row's patient; closing also selects the patient row.
  private void bindOpenClose(int key, boolean open) {
    // Two distinct action names, so the Right and Left bindings do not overwrite each other.
    String name = open ? "openPatient" : "closePatient";
    table.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(KeyStroke.getKeyStroke(key, 0), name);
    table.getActionMap().put(name, new AbstractAction() {
      @Override
      public void actionPerformed(ActionEvent e) {
        StudyRows.Row row = selectedRow();
        // With no selection, or a patient that StudyRows.isSingle reports, there is nothing to
        // open or close.
        if (row == null || StudyRows.isSingle(row.patient())) {
          return;
        }
        String id = row.patient().id();
        // Acts only when the state differs from the wanted one, so Right on an open patient does
        // nothing.
        if (isOpen(id) != open) {
          if (!open) {
            // Selecting the patient row first means that after the collapse refresh keeps it
            // selected by its key instead of losing the hidden study row.
            selectKey("p:" + id, true);
          }
          toggle(id);
        }
      }
    });
  }

  private boolean isOpen(String patientId) {
    // While searching, groups are open unless closed in the search; otherwise closed unless
    // opened.
    return searching ? !closedInSearch.contains(patientId) : openPatients.contains(patientId);
  }

  private void toggle(String patientId) {
    // Toggling writes to the set that isOpen reads in the current mode.
    Set<String> set = searching ? closedInSearch : openPatients;
    // remove returns false when the id was absent, so membership flips in one step.
    if (!set.remove(patientId)) {
      set.add(patientId);
    }
    // The disclosure takes effect through a full row rebuild.
    refresh();
  }

  /** Runs after the light-surface pass; fitToWidth shows these buttons when they are needed. */
  private void styleAfterLightSurface() {
    // Both start hidden; fitToWidth decides from rows and width whether they appear.
    detailsButton.setVisible(false);
    headerOpen.setVisible(false);
  }

  // Up and Down in the search field move the table selection.
  private void bindMoveSelection(int key, int step) {
    query.getInputMap(JComponent.WHEN_FOCUSED).put(KeyStroke.getKeyStroke(key, 0), "move" + step);
    query.getActionMap().put("move" + step, new AbstractAction() {
      @Override
      public void actionPerformed(ActionEvent e) {
        // Nothing happens on an empty table.
        int rows = table.getRowCount();
        if (rows > 0) {
          // Example: with no selection (-1), Down gives 0 and Up gives -2, clamped to 0; on the
          // last row Down stays there.
          int row = Math.clamp(table.getSelectedRow() + step, 0, rows - 1);
          // Selecting through changeSelection also scrolls the row into view.
          table.changeSelection(row, C_PATIENT, false, false);
        }
      }
    });
  }

  /** Model indexes of the columns shown at a given unscaled table width. */
  static Set<Integer> columnsFor(int tableWidth) {
    // Patient, ID and date are always shown. Example: at 650 the study column is added; from 900
    // all seven columns appear.
    Set<Integer> shown = new TreeSet<>(List.of(C_PATIENT, C_ID, C_DATE));
    if (tableWidth >= 620) {
      shown.add(C_STUDY);
    }
    if (tableWidth >= 700) {
      shown.add(C_MODALITY);
    }
    if (tableWidth >= 780) {
      shown.add(C_IMAGES);
    }
    if (tableWidth >= 900) {
      shown.add(C_WHERE);
    }
    return shown;
  }

  /** Fits the header buttons, the drawer and the visible columns to the current width. */
  private void fitToWidth() {
    // Docking depends on width and row count, so this runs after each resize and each refresh.
    boolean inline = isDetailsInline();
    boolean hasRows = tableModel.getRowCount() > 0;
    headerOpen.setVisible(hasRows && !inline);
    detailsButton.setVisible(hasRows && !inline);
    if (inline || !hasRows) {
      // The drawer is closed when docked or empty, so it does not reappear on a later narrowing.
      drawerOpen = false;
    }

    // The 48 covers the body's two 24 px side borders.
    int side = GuiUtils.getScaleLength(48);
    // Example at scale 1: width 1400 with rows docks, 1400 - 48 - 320 = 1032 shows all columns;
    // width 900 does not dock, 852 hides only Where.
    int tableWidth = getWidth() - side - (inline ? GuiUtils.getScaleLength(DETAILS_WIDTH) : 0);
    // columnsFor takes unscaled widths, so its thresholds hold at any display scale.
    Set<Integer> wanted = columnsFor(UIScale.unscale(tableWidth));
    TableColumnModel columnModel = table.getColumnModel();
    // The thresholds are nested, so the count alone tells which set is wanted, and the columns are
    // rebuilt only when it changes.
    if (columnModel.getColumnCount() != wanted.size()) {
      // Removing all and re-adding in model order keeps the column order fixed.
      for (TableColumn column : columns) {
        columnModel.removeColumn(column);
      }
      for (TableColumn column : columns) {
        if (wanted.contains(column.getModelIndex())) {
          columnModel.addColumn(column);
        }
      }
    }
    // The new column set and button visibility need a layout pass.
    revalidate();
  }

  private void openCd() {
    // Disc opening is delegated to OpenDisc with this page as parent.
    OpenDisc.open(this, model);
  }

  private static Icon discIcon() {
    return tinted("ao/icons/disc.svg", AoDesign.WORK_TEXT);
  }

  private static Icon searchIcon() {
    return tinted("ao/icons/search.svg", AoDesign.WORK_TEXT_SECONDARY);
  }

  /** A 16px SVG icon drawn entirely in one colour. */
  private static Icon tinted(String path, Color color) {
    // 16 px at the base scale, loaded through AoDesign's class loader.
    FlatSVGIcon icon = new FlatSVGIcon(path, 16, 16, AoDesign.class.getClassLoader());
    // The filter maps every colour of the SVG to the one colour given.
    icon.setColorFilter(new FlatSVGIcon.ColorFilter(c -> color));
    return icon;
  }

  private static String title() {
    // Shared title for dialogs and messages from this page.
    return Messages.getString("index.title");
  }

  /** First use: propose the usual folders, confirm, search now. */
  private void firstUse() {
    // The service proposes the usual folders; an empty list gets a note instead of checkboxes.
    List<Path> suggested = PatientIndexService.suggestedFolders();
    JPanel panel = new JPanel();
    panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
    panel.add(new JLabel(Messages.getString("index.firstUse")));
    List<JCheckBox> boxes = new ArrayList<>();
    for (Path p : suggested) {
      // Every suggestion starts ticked.
      JCheckBox box = new JCheckBox(p.toString(), true);
      boxes.add(box);
      panel.add(box);
    }
    if (suggested.isEmpty()) {
      panel.add(new JLabel(Messages.getString("index.noSuggestion")));
    }
    // Cancel or closing the dialog leaves the folders as they were.
    if (JOptionPane.showConfirmDialog(this, panel, title(), JOptionPane.OK_CANCEL_OPTION,
            JOptionPane.PLAIN_MESSAGE)
        != JOptionPane.OK_OPTION) {
      return;
    }
    List<Path> chosen = new ArrayList<>();
    // boxes and suggested share indexes, so each ticked box maps back to its path.
    for (int i = 0; i < boxes.size(); i++) {
      if (boxes.get(i).isSelected()) {
        chosen.add(suggested.get(i));
      }
    }
    if (chosen.isEmpty()) {
      // Nothing ticked opens the full folder editor instead.
      editFolders();
    } else {
      // The empty page also shows when kept folders hold no studies, so the suggestions join them.
      List<Path> folders = new ArrayList<>(service.folders());
      folders.addAll(chosen);
      service.setFolders(folders);
      // A rescan starts right away; the service's listener refreshes the page as results arrive.
      service.rescanAll();
    }
  }

  // Search

  private void refresh() {
    // Remember the selection by identity, so it follows its row when rows move.
    String selectedKey = keyOf(selectedRow());
    // The service's current list; regroup compares its reference with the last one it grouped.
    List<StudyEntry> saved = service.studies();
    // Merge state is read fresh, so a change in merges also triggers regrouping.
    regroup(saved, service.merges().state());

    // Besides returning the filter, this updates the date error and the field outlines.
    StudyFilter filter = currentFilter();
    List<String> words = PatientMatcher.words(query.getText());
    // A study passes when it has a prepared matcher, fits the filter and contains every search
    // word.
    Predicate<StudyEntry> passes =
        s -> {
          PatientMatcher.Prepared p = prepared.get(s);
          return p != null && filter.matches(p) && p.matchesAll(words);
        };
    // Narrowed includes date-only filters and switches the count text; searching, below, excludes
    // them and switches the disclosure mode.
    boolean narrowed = !words.isEmpty() || !filter.equals(StudyFilter.NONE);
    boolean wasSearching = searching;
    searching = !words.isEmpty() || !filter.isDateOnly();
    // Leaving a search forgets the groups closed during it.
    if (!searching && wasSearching) {
      closedInSearch.clear();
    }
    // Rows are built from all groups, with passes deciding matches and isOpen the disclosure, in
    // the current sort.
    List<StudyRows.Row> rows = StudyRows.build(groups, passes, this::isOpen, sort);
    int total = prepared.size();
    // Counts matching studies across all groups, whether their rows are open or not.
    int found = (int) prepared.keySet().stream().filter(passes).count();
    // Top-level rows are counted as patients, including patients shown as a single study row.
    int patients = (int) rows.stream().filter(r -> r.level() == 0).count();

    // With a date filter, count the matches that lie outside the dates.
    int onOtherDates = 0;
    if (filter.hasDates()) {
      StudyFilter anyDate = filter.withDates("", "");
      // Example: 10 studies match the words and field filters with any date, 3 of them inside the
      // chosen dates, so 7 lie on other dates.
      onOtherDates = (int) prepared.values().stream()
          .filter(p -> anyDate.matches(p) && p.matchesAll(words)).count() - found;
    }

    modalityButton.setText(MessageFormat.format(Messages.getString("index.filter.modality"),
        modality.isEmpty() ? Messages.getString("index.filter.modality.all") : modality));
    // Enabled only when there is something besides the period to clear.
    clearFilters.setEnabled(!query.getText().isBlank() || !filter.isDateOnly());

    refreshing = true;
    try {
      tableModel.set(rows);
      // Restores the earlier selection without scrolling; if its row is gone, the table stays
      // unselected after the data change.
      selectKey(selectedKey, false);
    } finally {
      refreshing = false;
    }
    // Counts read patients, then studies found and total, or only patients and total when nothing
    // narrows.
    count.setText(
        narrowed
            ? MessageFormat.format(Messages.getString("merge.count.matches"), patients, found, total)
            : MessageFormat.format(Messages.getString("merge.count"), patients, total));

    PatientIndexService.Status s = service.status();
    String text;
    if (s.running()) {
      // Running: files seen, DICOM files found, and the folder being scanned, blank when unknown.
      text =
          String.format(
              Messages.getString("index.status.scanning"),
              s.filesSeen(),
              s.dicomFound(),
              s.folder() == null ? "" : s.folder());
    } else {
      // Done: studies indexed and number of kept folders, plus the count of items not indexed when
      // any.
      text =
          String.format(
              Messages.getString("index.status.done"), saved.size(), service.folders().size());
      if (!service.notIndexed().isEmpty()) {
        text += " " + String.format(Messages.getString("index.status.archives"), service.notIndexed().size());
      }
    }
    MergeLog.Health health = service.merges().health();
    if (health == MergeLog.Health.DISTRUSTED) {
      // The warning goes first so it is read before the counts.
      text = Messages.getString("merge.distrusted.status") + " " + text;
    }
    // Grey status, red when the merges cannot be trusted.
    status.setForeground(health == MergeLog.Health.DISTRUSTED ? ERROR_TEXT : AoDesign.WORK_TEXT_SECONDARY);
    status.setText(text);
    status.setToolTipText(text);
    refreshReceive();
    // Cancel in the More menu only makes sense during a scan.
    cancelScan.setEnabled(s.running());

    // No rows shows the empty state, tailored to scanning, to an empty index and to dates with
    // matches elsewhere.
    showRowsOrEmptyState(rows.isEmpty(), s.running(), total == 0, filter, onOtherDates);
    // Runs after the rows change, since docking and header buttons depend on the row count.
    fitToWidth();
    // The selection listener was muted during the rebuild, so the details catch up here.
    updateSelection();

    // The warning shows only while the page is on screen, and the flag is set before the modal
    // dialog so it is not shown twice.
    if (service.merges().tornTailSeen() && !tornTailTold && isShowing()) {
      tornTailTold = true;
      JOptionPane.showMessageDialog(this, Messages.getString("merge.torn"), title(), JOptionPane.WARNING_MESSAGE);
    }
  }

  /** The groups as they stand now. */
  private List<PatientGrouper.PatientGroup> patientsNow() {
    // Regroups first if anything changed since the last refresh.
    regroup(service.studies(), service.merges().state());
    return groups;
  }

  private void regroup(List<StudyEntry> saved, MergeState merges) {
    // Regroup only when the saved studies, the temporary ones or the merges changed.
    if (saved == groupedSaved && temporary == groupedTemporary && merges == groupedMerges) {
      return;
    }
    groupedSaved = saved;
    groupedTemporary = temporary;
    groupedMerges = merges;
    List<StudyEntry> all =
        temporary.isEmpty() ? saved : StudyEntry.merge(saved, temporary);
    groups = PatientGrouper.group(all, merges);
    // A merged group's studies are also matched on the group's MRN.
    Map<StudyEntry, PatientMatcher.Prepared> ready = new IdentityHashMap<>();
    for (PatientGrouper.PatientGroup g : groups) {
      // Only merged groups pass an MRN; others pass the empty string.
      String authoritative = g.isMerged() ? g.mrn() : "";
      for (StudyEntry study : g.studies()) {
        ready.put(study, PatientMatcher.Prepared.of(study, authoritative));
      }
    }
    // Swapped in whole, so readers never see a half-filled map.
    prepared = ready;
  }

  /** A key that identifies a row's content independently of its position. */
  private static String keyOf(StudyRows.Row row) {
    // The prefixes keep patient, source and study keys apart even when their ids coincide.
    return switch (row) {
      case null -> null;
      case StudyRows.PatientRow p -> "p:" + p.patient().id();
      // A source key joins the patient id with the source key's value, so equal sources under
      // different patients stay distinct.
      case StudyRows.SourceRow r -> "r:" + r.patient().id() + r.source().key().value();
      case StudyRows.StudyRow r -> "s:" + r.study().studyUid();
    };
  }

  /** Selects the row with the given key, if present, and optionally scrolls to it. */
  private void selectKey(String key, boolean reveal) {
    // A null key ends the loop at once, leaving nothing selected.
    for (int i = 0; key != null && i < tableModel.getRowCount(); i++) {
      if (key.equals(keyOf(tableModel.get(i)))) {
        table.getSelectionModel().setSelectionInterval(i, i);
        if (reveal) {
          // Revealing scrolls the table so the selected row is visible.
          table.scrollRectToVisible(table.getCellRect(i, 0, true));
        }
        return;
      }
    }
  }

  /** Shows the table, or the empty state with the message and actions that fit. */
  private void showRowsOrEmptyState(
      boolean none, boolean scanning, boolean noStudies, StudyFilter filter, int onOtherDates) {
    if (none) {
      // Field criteria are search text or a filter beyond dates.
      boolean fields = !query.getText().isBlank() || !filter.isDateOnly();
      // Searched means the index holds studies but narrowing hid them all; otherwise the index
      // itself is empty.
      boolean searched = !noStudies && (fields || filter.hasDates());
      // First-use actions show only for an empty index and never while a scan runs.
      emptyActions.setVisible(!searched && !scanning);
      clearSearch.setVisible(searched && fields);
      // The way out to all dates shows only when some matches lie on other dates.
      allDates.setVisible(searched && onOtherDates > 0);
      emptyTitle.setText(emptyTitle(searched, fields, scanning));
      // Text order: empty index; matches on other dates, with their count; no field match; nothing
      // in the period.
      emptyText.setText(!searched
          ? Messages.getString("index.empty.text")
          : onOtherDates > 0
              ? MessageFormat.format(Messages.getString("index.empty.otherDates"), onOtherDates)
              : Messages.getString(fields ? "index.empty.nomatch.text" : "index.empty.period.text"));
    }
    // The card switches even when there are rows, bringing the table back after an empty state.
    tableCards.show(tableArea, none ? CARD_EMPTY : CARD_TABLE);
  }

  private String emptyTitle(boolean searched, boolean fields, boolean scanning) {
    if (!searched) {
      // While an empty index is being scanned, the title says it is looking instead of being
      // empty.
      return Messages.getString(scanning ? "index.empty.looking" : "index.empty.title");
    }
    if (fields) {
      return Messages.getString("index.empty.nomatch");
    }
    // A date-only miss names today when TODAY is chosen, otherwise the period.
    return Messages.getString(period == StudyFilter.Period.TODAY
        ? "index.empty.today" : "index.empty.period");
  }

  private void updateSelection() {
    // Only a study row yields a study; patient and source rows give null.
    StudyEntry s = selected();
    boolean selected = s != null;
    // Local pictures can be opened, sent by Telegram or burned, but not exported or sent.
    boolean study = selected && !s.isLocalPicture();
    openButton.setEnabled(selected);
    headerOpen.setEnabled(selected);
    exportButton.setEnabled(study);
    sendButton.setEnabled(study);
    telegramButton.setEnabled(selected);
    burnButton.setEnabled(selected);
    // The plugin check runs on every selection change, so its button follows the installed
    // services.
    sendButton.setVisible(sendIsInstalled());
    // Keep needs both a once-only folder and studies found in it.
    keepItem.setEnabled(temporaryFolder != null && !temporary.isEmpty());
    showDetails(selectedRow());
  }

  private void showDetails(StudyRows.Row row) {
    // Label rows and merge actions are rebuilt from scratch for each selection.
    detailRows.removeAll();
    patientActions.removeAll();
    if (row == null) {
      detailTitle.setText(Messages.getString("index.selected"));
      detailName.setText(Messages.getString("index.none.selected"));
    } else if (row instanceof StudyRows.StudyRow study) {
      detailTitle.setText(Messages.getString("index.selected"));
      detailName.setText(PatientMergeUi.orUnknown(study.study().displayName()));
      // A study row shows the study's name and its details within its patient group.
      studyDetails(study.study(), study.patient());
    } else {
      detailTitle.setText(Messages.getString("merge.selected.patient"));
      // Patient and source rows both show the patient group's name and details.
      detailName.setText(PatientMergeUi.orUnknown(PatientMatcher.displayName(row.patient().name())));
      patientDetails(row.patient());
    }
    if (row != null) {
      // Merge actions are offered for any selected row, against the current groups.
      mergeUi.fillActions(patientActions, row, groups);
    }
    // The rebuilt components need the light surface styling again.
    AoDesign.lightSurface(detailRows);
    AoDesign.lightSurface(patientActions);
    // Both containers revalidate and repaint after their children were replaced.
    detailRows.revalidate();
    detailRows.repaint();
    patientActions.revalidate();
    patientActions.repaint();
  }

  private void studyDetails(StudyEntry s, PatientGrouper.PatientGroup patient) {
    // For a merged patient, show the group's MRN and the study's own.
    if (patient.isMerged()) {
      // A merged patient shows both the group's MRN and the ID the study itself carries.
      addDetail("merge.mrn.authoritative", patient.mrn());
      addDetail("merge.mrn.source", s.patientId());
    } else {
      addDetail("index.col.id", s.patientId());
    }
    addDetail("merge.col.hospital", s.institution());
    // Issuer appears only when present; other blank values read as unknown.
    if (s.issuer() != null && !s.issuer().isBlank()) {
      addDetail("merge.col.issuer", s.issuer());
    }
    addDetail("index.col.birth", PatientMatcher.displayDate(s.birthDate()));
    addDetail("index.col.sex", s.sex());
    addDetail("index.col.date", s.displayDateTime());
    addDetail("index.col.description", s.studyDescription());
    addDetail("index.col.modality", s.modalities());
    addDetail("index.col.images", String.valueOf(s.imageCount()));
    // Each place of the study on its own line.
    addDetail("index.col.where", String.join("\n", s.places()));
    if (s.identityConflict()) {
      addDetail("merge.identity.conflict", Messages.getString("merge.identity.conflict.text"));
    }
  }

  private void patientDetails(PatientGrouper.PatientGroup patient) {
    // Birth date and sex come from the group's first source.
    MergeState.Source first = patient.sources().getFirst().identity();
    // The ID label says authoritative MRN for a merged group and plain ID otherwise.
    addDetail(patient.isMerged() ? "merge.mrn.authoritative" : "index.col.id", patient.mrn());
    addDetail("index.col.birth", PatientMatcher.displayDate(first.birthDate()));
    addDetail("index.col.sex", first.sex());
    addDetail("merge.col.studies", String.valueOf(patient.studyCount()));
    // For a merged patient, one entry per source with its study count.
    if (patient.isMerged()) {
      // Sources are numbered from 1 in the order the group lists them.
      int n = 1;
      for (PatientGrouper.SourceGroup source : patient.sources()) {
        addDetailText(
            MessageFormat.format(Messages.getString("merge.source.n"), n++),
            PatientMergeUi.sourceLine(source.identity())
                + "\n"
                + MessageFormat.format(
                    Messages.getString("merge.studies.count"), source.studies().size()));
      }
    }
  }

  /** One label/value pair; a blank value reads as unknown. */
  private void addDetail(String key, String value) {
    // The key is looked up as the label; addDetailText handles the value.
    addDetailText(Messages.getString(key), value);
  }

  private void addDetailText(String name, String value) {
    JLabel label = new JLabel(name);
    label.setForeground(AoDesign.WORK_TEXT_SECONDARY);
    JTextArea area = valueArea();
    // Null or blank values show the unknown text, so no row is left empty.
    area.setText(value == null || value.isBlank() ? Messages.getString("index.unknown") : value);
    // Labels align to the top, next to values that may wrap over several lines.
    detailRows.add(label, "aligny top");
    // Minimum width zero lets the value wrap in the growing column.
    detailRows.add(area, "wmin 0");
  }

  private StudyRows.Row selectedRow() {
    int row = table.getSelectedRow();
    // The bounds check guards against a selection index left over after the rows shrank.
    return row >= 0 && row < tableModel.getRowCount() ? tableModel.get(row) : null;
  }

  private StudyEntry selected() {
    // The selected study, or null for no selection or a patient or source row.
    return selectedRow() instanceof StudyRows.StudyRow study ? study.study() : null;
  }

  // Open

  private void openSelected() {
    StudyRows.Row row = selectedRow();
    // With no selection and a single row, use that row; a patient row only toggles.
    if (row == null && tableModel.getRowCount() == 1) {
      // With no selection and one row, that row stands in, so opening works after a search left
      // one result.
      row = tableModel.get(0);
    }
    if (row instanceof StudyRows.PatientRow patient) {
      // A patient row toggles its disclosure instead of opening.
      toggle(patient.patient().id());
    }
    if (!(row instanceof StudyRows.StudyRow studyRow)) {
      return;
    }
    StudyEntry s = studyRow.study();
    // A study, unless a local picture, needs at least one readable container file; otherwise a
    // warning shows and nothing opens.
    if (!s.isLocalPicture() && s.containers().stream().noneMatch(c -> new File(c).canRead())) {
      JOptionPane.showMessageDialog(this, Messages.getString("index.unavailable"), title(), JOptionPane.WARNING_MESSAGE);
      return;
    }
    // Unmerged patients open at once.
    if (!studyRow.patient().isMerged()) {
      open(s, studyRow.patient());
      return;
    }
    // A merged patient opens only if the merge still stands.
    service.whenStillMerged(
        studyRow.patient().merged(),
        () -> open(s, studyRow.patient()),
        answer ->
            JOptionPane.showMessageDialog(
                this,
                Messages.getString(
                    answer == MergeLog.Still.BUSY ? "merge.busy.open" : "merge.changed"),
                title(),
                JOptionPane.WARNING_MESSAGE));
  }

  private void open(StudyEntry s, PatientGrouper.PatientGroup patient) {
    // Opening a study switches to the viewer; local pictures open without it.
    if (!s.isLocalPicture()) {
      // The viewer shows before loading, so the user sees the study appear there.
      AppShell.getInstance().showViewer();
    }
    PatientIndexService.open(s, model);
    // List the patient's other studies too, except for local pictures.
    if (!s.isLocalPicture()) {
      // The patient's other studies are listed too, using the group, so merged sources are
      // included.
      PatientIndexService.listOthers(patient, s, model);
    }
  }

  /** Whether the optional Send plugin (org.almelin.dicom.send) is installed. */
  private boolean sendIsInstalled() {
    // Without a bundle context the plugin counts as absent.
    BundleContext context = AppProperties.getBundleContext(getClass());
    try {
      return context != null
          && !context
              .getServiceReferences(
                  DicomExportFactory.class,
                  "(component.name=org.almelin.dicom.send.SendDicomFactory)")
              .isEmpty();
    } catch (InvalidSyntaxException e) {
      // A bad filter counts as not installed rather than failing the caller.
      return false;
    }
  }

  /** Export, Send, Telegram and Burn share one dialog; only the page differs. */
  private void share(String page) {
    StudyEntry s = selected();
    // Share actions need a study row; for patient and source rows nothing happens.
    if (s == null) {
      return;
    }
    // Loads the study into the model without opening a viewer, so the dialog can find it.
    PatientIndexService.load(s, model, HangingProtocols.OpeningViewer.NONE);
    // Queued behind the load on the loading executor, so the dialog sees the loaded study.
    DicomModel.LOADING_EXECUTOR.execute(
        () ->
            SwingUtilities.invokeLater(
                () -> {
                  DicomExport dialog =
                      new DicomExport(SwingUtilities.getWindowAncestor(this), model, s.studyUid());
                  // With nothing to select for this study, the dialog is dropped and a warning
                  // shown.
                  if (dialog.getTreeModel().getDefaultSelectedPaths().isEmpty()) {
                    dialog.dispose();
                    JOptionPane.showMessageDialog(
                        this, Messages.getString("index.unavailable"), title(),
                        JOptionPane.WARNING_MESSAGE);
                    return;
                  }
                  // Opens on the page named by the button that was used.
                  dialog.showPage(page);
                  // The dialog is shown centred over a layer that dims this page.
                  ColorLayerUI.showCenterScreen(dialog, ColorLayerUI.createTransparentLayerUI(this));
                }));
  }

  /** Opens the preferences on the receive page, then refreshes. */
  private void openReceive() {
    Window window = SwingUtilities.getWindowAncestor(this);
    PreferenceDialog dialog = new PreferenceDialog(window);
    // The page title comes from registerReceive.
    dialog.showPage(receivePage);
    ColorLayerUI.showCenterScreen(dialog, ColorLayerUI.createTransparentLayerUI(this));
    // The page is refreshed after the preferences call, re-reading the receive status among
    // others.
    refresh();
  }

  // Folders

  /**
   * Lets the user choose a folder. Returns {@code null} when cancelled or when the folder is
   * refused, after showing the reason.
   */
  private Path chooseFolder() {
    JFileChooser chooser = new JFileChooser();
    // Only directories can be picked.
    chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
    // Cancel, or an approve with no file, returns null.
    if (chooser.showOpenDialog(this) != JFileChooser.APPROVE_OPTION || chooser.getSelectedFile() == null) {
      return null;
    }
    Path folder = chooser.getSelectedFile().toPath();
    // A non-null refusal text explains why the service rejects the folder, and is shown to the
    // user.
    String refusal = PatientIndexService.refusal(folder);
    if (refusal != null) {
      JOptionPane.showMessageDialog(this, refusal, title(), JOptionPane.WARNING_MESSAGE);
      return null;
    }
    return folder;
  }

  private void searchOnce() {
    Path folder = chooseFolder();
    if (folder == null) {
      return;
    }
    // Stored before the scan, so Keep can later add this folder.
    temporaryFolder = folder;
    service.scanOnce(
        folder,
        found -> {
          // Replaces earlier temporary studies; the new list reference makes regroup run on the
          // next refresh.
          temporary = found;
          if (found.isEmpty()) {
            refresh();
          } else {
            // Show all dates so the found studies are not hidden by the period.
            choosePeriod(StudyFilter.Period.ALL);
          }
        });
  }

  /** Turns the once-only folder into a persistent one. */
  private void keepTemporaryFolder() {
    // Nothing to keep without a once-only folder.
    if (temporaryFolder == null) {
      return;
    }
    List<Path> folders = new ArrayList<>(service.folders());
    folders.add(temporaryFolder);
    service.setFolders(folders);
    // The temporary studies are dropped, since the rescan indexes the folder for good.
    temporary = List.of();
    temporaryFolder = null;
    service.rescanAll();
    refresh();
  }

  private void editFolders() {
    // The editor works on a copy; the service sees changes only after OK.
    DefaultListModel<Path> list = new DefaultListModel<>();
    service.folders().forEach(list::addElement);
    JList<Path> jlist = new JList<>(list);
    jlist.setVisibleRowCount(8);
    JButton add = new JButton(Messages.getString("index.add"));
    add.addActionListener(
        e -> {
          Path p = chooseFolder();
          // A folder already listed is not added twice.
          if (p != null && !list.contains(p)) {
            list.addElement(p);
          }
        });
    JButton suggest = new JButton(Messages.getString("index.addSuggested"));
    suggest.setToolTipText(Messages.getString("index.addSuggested.tip"));
    suggest.addActionListener(
        e ->
            PatientIndexService.suggestedFolders().stream()
                .filter(p -> !list.contains(p))
                .forEach(list::addElement));
    JButton remove = new JButton(Messages.getString("index.remove"));
    // Removes every selected folder at once.
    remove.addActionListener(e -> jlist.getSelectedValuesList().forEach(list::removeElement));
    JPanel buttons = new JPanel(new FlowLayout(FlowLayout.LEADING));
    buttons.add(add);
    buttons.add(suggest);
    buttons.add(remove);
    JPanel panel = new JPanel(new BorderLayout(GAP / 2, GAP / 2));
    panel.add(new JLabel(Messages.getString("index.folders.hint")), BorderLayout.NORTH);
    JScrollPane scroll = new JScrollPane(jlist);
    // A fixed, unscaled preferred size for the list of folders.
    scroll.setPreferredSize(new Dimension(560, 180));
    panel.add(scroll, BorderLayout.CENTER);
    panel.add(buttons, BorderLayout.SOUTH);
    if (JOptionPane.showConfirmDialog(this, panel, Messages.getString("index.folders"),
            JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE)
        != JOptionPane.OK_OPTION) {
      return;
    }
    // The list model's order becomes the folder order given to the service.
    List<Path> folders = new ArrayList<>();
    for (int i = 0; i < list.size(); i++) {
      folders.add(list.get(i));
    }
    service.setFolders(folders);
    // Saving the folders starts a full rescan.
    service.rescanAll();
  }

  private void clearIndex() {
    if (JOptionPane.showConfirmDialog(this, Messages.getString("index.clear.confirm"), title(),
            JOptionPane.YES_NO_OPTION)
        == JOptionPane.YES_OPTION) {
      // Runs only on Yes; the service's listener refreshes the page afterwards.
      service.clear();
    }
  }

  /** A solid triangle: direction 0 points up, 1 points right, anything else points down. */
  private record ArrowIcon(int direction) implements Icon {

    /**
     * Unscaled width and height of the arrow.
     */
    private static final int SIZE = 10;

    @Override
    public void paintIcon(Component c, Graphics g, int x, int y) {
      int s = GuiUtils.getScaleLength(SIZE);
      // Half the size: the apex's offset on the axis across the arrow.
      int h = s / 2;
      Graphics2D g2 = (Graphics2D) g.create();
      g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
      g2.setColor(AoDesign.WORK_TEXT_SECONDARY);
      int[] xs;
      int[] ys;
      switch (direction) {
        // Up: base at the bottom, apex at the top centre. Example with s = 10: (x, y+8), (x+10,
        // y+8), (x+5, y+2).
        case 0:
          xs = new int[] {x, x + s, x + h};
          ys = new int[] {y + s - 2, y + s - 2, y + 2};
          break;
        case 1:
          // Right: base on the left, apex at the right centre. Example with s = 10: (x+2, y),
          // (x+2, y+10), (x+8, y+5).
          xs = new int[] {x + 2, x + 2, x + s - 2};
          ys = new int[] {y, y + s, y + h};
          break;
        default:
          // Down, for every other value: base at the top, apex at the bottom centre.
          xs = new int[] {x, x + s, x + h};
          ys = new int[] {y + 2, y + 2, y + s - 2};
          break;
      }
      g2.fillPolygon(xs, ys, 3);
      // The copy made by create is disposed, leaving the caller's graphics unchanged.
      g2.dispose();
    }

    @Override
    public int getIconWidth() {
      return GuiUtils.getScaleLength(SIZE);
    }

    @Override
    public int getIconHeight() {
      return GuiUtils.getScaleLength(SIZE);
    }
  }

  /**
   * Renders the table cells: the patient column as two lines (name and details), indented by
   * level; the other columns as plain text.
   */
  private final class StudyRenderer extends DefaultTableCellRenderer {

    /**
     * Shared two-line panel for the patient column; a grid gives name and sub line equal halves of
     * the row.
     */
    private final JPanel twoLines = new JPanel(new GridLayout(2, 1));
    private final JLabel name = new JLabel();
    private final JLabel sub = new JLabel();

    StudyRenderer() {
      name.setFont(AoFonts.semibold(14));
      sub.setFont(AoFonts.regular(12));
      twoLines.add(name);
      twoLines.add(sub);
    }

    @Override
    public Component getTableCellRendererComponent(
        JTable t, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
      // Branches on the model column, since the view holds only the shown columns.
      int modelColumn = t.convertColumnIndexToModel(column);
      StudyRows.Row r = tableModel.get(row);
      // A study row that does not pass the filter, shown for context under its patient, is drawn
      // in grey.
      boolean grey = r instanceof StudyRows.StudyRow study && !study.passes();
      // Nested rows stand on the page colour, top-level rows on the card colour.
      Color background = isSelected ? AoDesign.WORK_SELECTION : r.level() > 0 ? AoDesign.WORK_PAGE : AoDesign.WORK_CARD;

      // The patient column uses the two-line panel; the others use this renderer itself.
      boolean needsLayout = false;
      int indent = 0;
      JComponent cell;
      if (modelColumn == C_PATIENT) {
        fillPatientCell(r);
        name.setForeground(grey ? AoDesign.WORK_TEXT_SECONDARY : AoDesign.WORK_TEXT);
        sub.setForeground(AoDesign.WORK_TEXT_SECONDARY);
        // The table asks the cell's own component, the two-line panel, for its tooltip.
        twoLines.setToolTipText(name.getText());
        twoLines.setBackground(background);
        cell = twoLines;
        needsLayout = true;
        // Indent grows with depth. Example: a level-2 row is indented 40 unscaled px.
        indent = GuiUtils.getScaleLength(r.level() * LEVEL_INDENT);
      } else {
        // hasFocus is passed as false so the default focus border is skipped; a green one is added
        // below.
        cell = (JComponent) super.getTableCellRendererComponent(t, value, isSelected, false, row, column);
        setFont(AoFonts.regular(13));
        setBackground(background);
        setForeground(grey ? AoDesign.WORK_TEXT_SECONDARY : AoDesign.WORK_TEXT);
        // The full value as tooltip, for text cut off by a narrow column.
        setToolTipText(value == null ? null : value.toString());
      }

      int pad = GuiUtils.getScaleLength(GAP);
      // Padding on both sides, plus the level indent on the left.
      Border inner = BorderFactory.createEmptyBorder(0, pad + indent, 0, pad);
      // A green bar marks the selected row on its first column.
      if (isSelected && column == C_PATIENT) {
        inner =
            BorderFactory.createCompoundBorder(
                BorderFactory.createMatteBorder(0, GuiUtils.getScaleLength(3), 0, 0, AoDesign.GREEN), inner);
      }
      // The focused cell gets a one-pixel green frame outside its padding.
      if (hasFocus) {
        inner =
            BorderFactory.createCompoundBorder(
                BorderFactory.createLineBorder(AoDesign.GREEN, GuiUtils.getScaleLength(1)), inner);
      }
      cell.setBorder(inner);

      // The two-line panel needs a size and a layout pass before it is painted.
      if (needsLayout) {
        // The renderer panel is not in a container, so it needs the cell's size before its
        // children can be laid out.
        cell.setSize(t.getColumnModel().getColumn(column).getWidth(), t.getRowHeight(row));
        cell.doLayout();
      }
      return cell;
    }

    private void fillPatientCell(StudyRows.Row r) {
      // The shared label is cleared first; only patient rows set an arrow again.
      name.setIcon(null);
      switch (r) {
        case StudyRows.PatientRow p -> {
          PatientGrouper.PatientGroup patient = p.patient();
          // Down when open, right when closed.
          name.setIcon(new ArrowIcon(p.open() ? 2 : 1));
          name.setText(PatientMergeUi.orUnknown(PatientMatcher.displayName(patient.name())));
          MergeState.Source first = patient.sources().getFirst().identity();
          // Birth date and sex of the first source, then the studies matching out of all.
          String text = subLine(first.birthDate(), first.sex()) + SEPARATOR + studiesShown(p.matching(), patient.studyCount());
          if (patient.isMerged()) {
            text +=
                SEPARATOR + MessageFormat.format(Messages.getString("merge.row.merged"), patient.sources().size());
          }
          // Each extra mark is appended with the separator only when it applies.
          if (patient.hasUnchecked()) {
            text += SEPARATOR + Messages.getString("merge.row.unchecked");
          }
          if (!patient.cameFrom().isEmpty()) {
            text += SEPARATOR + Messages.getString("merge.row.cameFrom");
          }
          if (!patient.takenOut().isEmpty()) {
            text +=
                SEPARATOR
                    + MessageFormat.format(Messages.getString("merge.row.takenOut"), patient.takenOut().size());
          }
          sub.setText(text);
        }
        case StudyRows.SourceRow s -> {
          // A source row names its hospital, then the patient name and study count.
          MergeState.Source source = s.source().identity();
          name.setText(
              source.institution() == null || source.institution().isBlank()
                  ? Messages.getString("merge.row.hospital.unknown")
                  : source.institution().strip());
          sub.setText(
              PatientMergeUi.orUnknown(PatientMatcher.displayName(source.name()))
                  + SEPARATOR
                  + (s.source().studies().isEmpty()
                      ? Messages.getString("merge.source.empty")
                      : MessageFormat.format(Messages.getString("merge.studies.count"), s.source().studies().size()))
                  + (s.source().takenOut().isEmpty()
                      ? ""
                      : SEPARATOR
                          + MessageFormat.format(
                              Messages.getString("merge.row.takenOut"), s.source().takenOut().size())));
        }
        // This case must stay ahead of the plain StudyRow case, which would otherwise take
        // top-level study rows too.
        case StudyRows.StudyRow s when s.level() == 0 -> {
          // A patient with a single study shows as one top-level study row.
          name.setText(PatientMergeUi.orUnknown(s.study().displayName()));
          sub.setText(
              subLine(s.study().birthDate(), s.study().sex())
                  + (s.source().cameFrom(s.study().studyUid()).isPresent()
                      ? SEPARATOR + Messages.getString("merge.row.cameFrom")
                      : "")
                  + (s.study().identityConflict()
                      ? SEPARATOR + Messages.getString("merge.identity.conflict")
                      : ""));
        }
        // Nested study rows lead with date and description instead of a name.
        case StudyRows.StudyRow s -> {
          StudyEntry study = s.study();
          // Falls back to the modalities when the description is blank.
          String what =
              study.studyDescription() == null || study.studyDescription().isBlank()
                  ? study.modalities()
                  : study.studyDescription();
          // Strip removes the separator spaces when date or description is blank.
          name.setText((study.displayDateTime() + "  " + what).strip());
          sub.setText(
              s.unchecked()
                  ? Messages.getString("merge.row.unchecked")
                  : s.source().cameFrom(study.studyUid()).isPresent()
                      ? Messages.getString("merge.row.cameFrom")
                      : study.identityConflict()
                          ? Messages.getString("merge.identity.conflict")
                          : s.passes() ? " " : Messages.getString("merge.row.outside"));
        }
      }
    }

    private static String studiesShown(int matching, int all) {
      // Example: 2 of 5 studies matching uses the "some" text; 5 of 5 shows just the count.
      return matching == all
          ? MessageFormat.format(Messages.getString("merge.studies.count"), all)
          : MessageFormat.format(Messages.getString("merge.studies.some"), matching, all);
    }

    private static String subLine(String birthDate, String sex) {
      // Unknown birth when the displayed date is null or blank; sex is appended after a comma when
      // present.
      String born = PatientMatcher.displayDate(birthDate);
      String text =
          born == null || born.isBlank()
              ? Messages.getString("index.born.unknown")
              : MessageFormat.format(Messages.getString("index.born"), born);
      return sex == null || sex.isBlank() ? text : text + ", " + sex;
    }
  }

  // The table model

  /** The rows of the table: patients, sources and studies, one column set for all. */
  private static final class StudyTableModel extends AbstractTableModel {

    /**
     * Message keys for the headers, in the model order set by the C_ constants.
     */
    private static final String[] COLUMNS = {
      "index.col.patient",
      "index.col.id",
      "index.col.date",
      "index.col.description",
      "index.col.modality",
      "index.col.images",
      "index.col.where"
    };

    /**
     * Replaced whole by set; never changed in place.
     */
    private List<StudyRows.Row> rows = List.of();

    void set(List<StudyRows.Row> newRows) {
      rows = newRows;
      // A full data-change event, which also clears the table's selection; refresh restores it by
      // key right after.
      fireTableDataChanged();
    }

    StudyRows.Row get(int row) {
      return rows.get(row);
    }

    @Override
    public int getRowCount() {
      return rows.size();
    }

    @Override
    public int getColumnCount() {
      return COLUMNS.length;
    }

    @Override
    public String getColumnName(int column) {
      return Messages.getString(COLUMNS[column]);
    }

    @Override
    public Object getValueAt(int row, int column) {
      // Each row kind fills the columns from its own data.
      return switch (rows.get(row)) {
        case StudyRows.PatientRow p -> ofPatient(p.patient(), column);
        case StudyRows.SourceRow s -> ofSource(s.source(), column);
        case StudyRows.StudyRow s -> ofStudy(s.study(), column);
      };
    }

    private static Object ofStudy(StudyEntry s, int column) {
      return switch (column) {
        case C_PATIENT -> s.displayName();
        case C_ID -> PatientMergeUi.orUnknown(s.patientId());
        case C_DATE -> s.displayDateTime();
        case C_STUDY -> s.studyDescription();
        case C_MODALITY -> s.modalities();
        case C_IMAGES -> s.imageCount();
        // The default branch covers C_WHERE.
        default -> where(s);
      };
    }

    private static Object ofPatient(PatientGrouper.PatientGroup p, int column) {
      List<StudyEntry> studies = p.studies();
      return switch (column) {
        case C_PATIENT -> PatientMatcher.displayName(p.name());
        case C_ID -> p.isMerged()
            ? MessageFormat.format(Messages.getString("merge.row.mrn"), p.mrn())
            : PatientMergeUi.orUnknown(p.mrn());
        case C_DATE -> PatientMatcher.displayDate(p.newestDate());
        case C_STUDY -> MessageFormat.format(Messages.getString("merge.studies.count"), studies.size());
        case C_MODALITY -> {
          Set<String> all = new TreeSet<>();
          // Modalities of all the patient's studies, sorted and without repeats, joined by
          // slashes.
          studies.forEach(s -> all.addAll(StudyFilter.modalitiesOf(s)));
          yield String.join("/", all);
        }
        // The patient's image total is the sum over its studies.
        case C_IMAGES -> studies.stream().mapToInt(StudyEntry::imageCount).sum();
        // Patients have no single location, so Where stays blank.
        default -> "";
      };
    }

    /** Source rows show the hospital, the MRN and the issuer. */
    private static Object ofSource(PatientGrouper.SourceGroup source, int column) {
      return switch (column) {
        case C_PATIENT -> source.identity().institution();
        case C_ID -> PatientMergeUi.orUnknown(source.identity().mrn());
        case C_STUDY -> source.identity().issuer();
        // Columns a source has no value for stay blank.
        default -> "";
      };
    }

    private static String where(StudyEntry s) {
      String first = s.places().isEmpty() ? "" : s.places().getFirst();
      // Example: three places show the first one and "(+2)"; one place shows it alone.
      String more = s.places().size() > 1 ? " (+" + (s.places().size() - 1) + ")" : "";
      // A temporary study gets the temporary label before its location.
      return (s.temporary() ? Messages.getString("index.temporary") + " " : "") + first + more;
    }
  }
}
