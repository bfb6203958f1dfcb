/*
 * Counts how often each presentable of each document was started, completed, skipped, cancelled or
 * failed, keeps the counts in memory and mirrors them to a JSON file in the app's private files
 * directory. A single instance, created on the first getInstance call, loads that file. Each
 * logEvent updates the counters of the affected document and presentable and then rewrites the
 * whole file. export appends the counts as semicolon-separated CSV rows to a new timestamped file;
 * on success it deletes the JSON file and clears memory, so counting restarts from zero.
 */
package de.ixlavan.sophia.document;

import android.content.Context;
import android.util.Log;

import de.ixlavan.sophia.app.AppState;
import de.ixlavan.sophia.util.ResourceUtil;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public final class DocumentStatistics {
  
  /**
   * Formats one millisecond timestamp, reused through 1$, into a name shaped like
   * SOPHiA_stats_yyyy-mm-dd_hh-mm-ss.csv, with dashes instead of colons in the time.
   */
  private static final String CSV_FILE_NAME_FORMAT = "SOPHiA_stats_%1$tF_%1$tH-%1$tM-%1$tS.csv";
  private static final String CSV_HEADER = "\"Document\";\"Presentation\";\"Total Plays\";\"Completed\";\"Skipped\";\"Cancelled\";\"Failed\";\"Start Date\";\"End Date\"\n";
  /**
   * Arguments 1 to 7 fill the quoted document and presentable ids and the five counters in header
   * order, with started counts under Total Plays and errors under Failed; arguments 8 and 9 are
   * the first and last change times in milliseconds, rendered as date_time like the file name.
   */
  private static final String CSV_FORMAT = "\"%s\";\"%s\";%d;%d;%d;%d;%d;\"%8$tF_%8$tH-%8$tM-%8$tS\";\"%9$tF_%9$tH-%9$tM-%9$tS\"\n";
  
  /**
   * Events accepted by logEvent; each one increments its own counter.
   */
  public enum StatisticsEvent {
    STARTED,
    COMPLETED,
    CANCELED,
    SKIPPED,
    ERROR
  }
  
  /**
   * Counters for one presentable within one document; the string constants are its JSON keys.
   */
  private static class PresentableStatistics {
    
    private static final String PRESENTABLE_ID = "presentableId";
    private static final String STARTED = "started";
    private static final String COMPLETED = "completed";
    private static final String SKIPPED = "skipped";
    private static final String CANCELLED = "cancelled";
    private static final String ERROR = "error";
    
    
    private int startedCount = 0;
    private int completedCount = 0;
    private int skippedCount = 0;
    private int cancelledCount = 0;

    private int errorCount = 0;

    
    private final String presentableId;
    
    private PresentableStatistics(String presentableId) {
      this.presentableId = presentableId;
    }
    
    
    public void started() {
      startedCount++;
    }
    
    public void completed() {
      completedCount++;
    }
    
    public void skipped() {
      skippedCount++;
    }
    
    public void cancelled() {
      cancelledCount++;
    }
    
    public void error() {
      errorCount++;
    }
    
    
    public JSONObject toJson() {
      final HashMap<String, Object> values = new HashMap<String, Object>();
      
      values.put(PRESENTABLE_ID, presentableId);
      values.put(STARTED, startedCount);
      values.put(COMPLETED, completedCount);
      values.put(SKIPPED, skippedCount);
      values.put(CANCELLED, cancelledCount);
      values.put(ERROR, errorCount);

      return new JSONObject(values);
    }
    
    /**
     * Produces one CSV row; the time range belongs to the owning document, so all rows of a
     * document share the same start and end date.
     */
    public String toCsv(String docName, final long firstChange, final long lastChange) {
      return String.format(CSV_FORMAT, docName, presentableId, startedCount, completedCount, skippedCount, cancelledCount, errorCount, firstChange, lastChange);
    }
    
    /**
     * Every key is required: a missing counter throws JSONException instead of defaulting to zero.
     */
    public static PresentableStatistics fromJson(JSONObject json) throws JSONException {
      final PresentableStatistics stats = new PresentableStatistics(json.getString(PRESENTABLE_ID));

      stats.startedCount = json.getInt(STARTED);
      stats.completedCount = json.getInt(COMPLETED);
      stats.skippedCount = json.getInt(SKIPPED);
      stats.cancelledCount = json.getInt(CANCELLED);
      stats.errorCount = json.getInt(ERROR);
      
      return stats;
    }
    
  }
  
  /**
   * Per-document aggregate: a first and last change time plus one PresentableStatistics per
   * presentable id, created on demand.
   */
  private static class SophiaDocumentStatistics {
    
    private static String PRESENTABLES = "presentables";
    private static String DOCUMENT_NAME = "documentName";
    private static final String FIRST_CHANGE = "first_change";
    private static final String LAST_CHANGE = "last_change";
    
    private final String documentName;
    
    /**
     * -1 marks that no event has happened yet; touch replaces it on the first event.
     */
    private long firstChange = -1l;
    private long lastChange = -1l;
    
    
    private final HashMap<String, PresentableStatistics> presentableStatistics;
    
    public SophiaDocumentStatistics(String documentName) {
      this.documentName = documentName;
      presentableStatistics = new HashMap<String, PresentableStatistics>();
    }
    
    
    /**
     * Lazily creates and registers a zero-count entry, so an id seen for the first time reaches 1
     * after its increment.
     */
    private PresentableStatistics getPresentableStats(String presentableId) {
      PresentableStatistics stats = presentableStatistics.get(presentableId);
      if (stats == null) {
        stats = new PresentableStatistics(presentableId);
        presentableStatistics.put(presentableId, stats);
      }
      return stats;
    }
    
    /**
     * Sets lastChange on every event but firstChange only once: events at 1000 and 5000 ms leave
     * first 1000 and last 5000.
     */
    private void touch() {
      lastChange = System.currentTimeMillis();
      if (firstChange < 0) {
        firstChange = lastChange;
      }
    }
    
    
    public void started(String presentableId) {
      touch();
      PresentableStatistics stats = getPresentableStats(presentableId);
      stats.started();
    }
    
    public void completed(String presentableId) {
      touch();
      PresentableStatistics stats = getPresentableStats(presentableId);
      stats.completed();
    }
    
    public void skipped(String presentableId) {
      touch();
      PresentableStatistics stats = getPresentableStats(presentableId);
      stats.skipped();
    }
    
    public void cancelled(String presentableId) {
      touch();
      PresentableStatistics stats = getPresentableStats(presentableId);
      stats.cancelled();
    }
    
    public void error(String presentableId) {
      touch();
      PresentableStatistics stats = getPresentableStats(presentableId);
      stats.error();
    }

    
    
    /**
     * Nests the presentables under their ids, matching what fromJson iterates over when reloading.
     */
    public JSONObject toJson() throws JSONException {
      final JSONObject json = new JSONObject();
      json.put(DOCUMENT_NAME, documentName);
      json.put(FIRST_CHANGE, firstChange);
      json.put(LAST_CHANGE, lastChange);

      final JSONObject statistics = new JSONObject();
      
      for(PresentableStatistics p : presentableStatistics.values()) {
        statistics.put(p.presentableId, p.toJson());
      }
      
      json.put(PRESENTABLES, statistics);
      return json;
    }
    
    
    public String toCsv() {
      StringBuffer csv = new StringBuffer();

      for(PresentableStatistics p : presentableStatistics.values()) {
        csv.append(p.toCsv(documentName, firstChange, lastChange));
      }
      
      return csv.toString();
    }
    
    
    /**
     * Restores times and counters exactly as saved, so events logged after a reload keep extending
     * the saved range instead of starting a new one.
     */
    public static SophiaDocumentStatistics fromJson(JSONObject json) throws JSONException {
      final SophiaDocumentStatistics stats = new SophiaDocumentStatistics(json.getString(DOCUMENT_NAME));
      
      stats.firstChange = json.getLong(FIRST_CHANGE);
      stats.lastChange = json.getLong(LAST_CHANGE);
      
      final JSONObject presentables = json.getJSONObject(PRESENTABLES);
      for (Iterator<String> iter = presentables.keys(); iter.hasNext(); ) {
        final String presentableId = iter.next();
        stats.presentableStatistics.put(presentableId, PresentableStatistics.fromJson((JSONObject) presentables.get(presentableId)));
      }
      
      return stats;
    }
    
  }
  
  private static final String LOG_TAG = "DocumentStatistics";
  
  private static final String STATS_DIR_NAME = "data";
  private static final String STATS_FILE_NAME = "stats.json";
  
  /**
   * Lazily created by getInstance and shared for the rest of the process.
   */
  private static DocumentStatistics instance;

  /**
   * Keyed by the DocumentIdentifier.id passed to logEvent.
   */
  private final HashMap<String, SophiaDocumentStatistics> statisticsData;

  private final Context context;
  
  /**
   * Loads with the caller's context, then keeps only the application context, because a long-lived
   * singleton must not hold on to an activity.
   */
  private DocumentStatistics(Context context) {
    statisticsData = loadJson(context);
    this.context = context.getApplicationContext();
    
  }
  
  /**
   * Later calls ignore their context argument and return the first instance.
   */
  public static DocumentStatistics getInstance(Context context) {
    if (instance != null) {
      return instance;
    } else {
      instance = new DocumentStatistics(context);
      return instance;
    }
  }
  
  
  private SophiaDocumentStatistics getStats(String docName) {
    SophiaDocumentStatistics stats = statisticsData.get(docName);
    if (stats == null) {
      stats = new SophiaDocumentStatistics(docName);
      statisticsData.put(docName, stats);
    }
    return stats;
  }
  
  
  /**
   * Every call writes the whole statistics map to disk, so an event is persisted at once, at the
   * cost of one full file rewrite per event.
   */
  public void logEvent(StatisticsEvent event, DocumentIdentifier document, String presentableId) {
    final SophiaDocumentStatistics stats = getStats(document.id);
    
    switch (event) {
    case STARTED:
      stats.started(presentableId);
      break;
    case COMPLETED:
      stats.completed(presentableId);
      break;
    case CANCELED:
      stats.cancelled(presentableId);
      break;
    case SKIPPED:
      stats.skipped(presentableId);
      break;
    case ERROR:
      stats.error(presentableId);
      break;
    default:
      Log.w(LOG_TAG, "Unhandled statistics event: " + event);
      break;
    }
    save();
  }
  
  
  
  /**
   * Returns an empty map when the file is missing or unreadable; on a parse error, documents
   * already read stay loaded, while the failing one and any not yet reached are dropped.
   */
  private static HashMap<String, SophiaDocumentStatistics> loadJson(Context context) {
    final HashMap<String, SophiaDocumentStatistics> vals = new HashMap<String, SophiaDocumentStatistics>();
    
    File statisticsFile = new File(context.getFilesDir(), STATS_DIR_NAME + File.separator + STATS_FILE_NAME);
    if (statisticsFile.exists()) {
      try {
        String json = ResourceUtil.readTextFile(statisticsFile);
        final JSONTokener tokener = new JSONTokener(json);
        try {
          final JSONObject data = (JSONObject) tokener.nextValue();
          
          for (Iterator<String> iter = data.keys(); iter.hasNext(); ) {
            String docName = iter.next();
            vals.put(docName, SophiaDocumentStatistics.fromJson(data.getJSONObject(docName)));
          }
          
        } catch (JSONException je) {
          Log.e(LOG_TAG, String.format("Failed to parse the saved statisticsData: %s", je));
        }
        
      } catch (IOException ex) {
        Log.e(LOG_TAG, String.format("Failed to read the statisticsData file: %s", ex));
      }
    }
    
    return vals;
  }
  
  /**
   * FileWriter without the append flag replaces the previous content, so the file holds only the
   * latest complete snapshot.
   */
  private static void saveJson(Context context, JSONObject json) throws IOException {
    File dataDir = new File(context.getFilesDir(), STATS_DIR_NAME);
    if (!dataDir.exists()) {
      dataDir.mkdirs();
    }
    
    File statisticsFile = new File(dataDir, STATS_FILE_NAME);
    if (!statisticsFile.exists()) {
      statisticsFile.createNewFile();
    }
    
    BufferedWriter fos = new BufferedWriter(new FileWriter(statisticsFile));
    
    fos.write(json.toString());
    
    fos.flush();
    fos.close();
  }

  private void save() {
    // Skips writing when nothing is recorded, for example right after export cleared the map, so
    // no empty file is recreated.
    if (statisticsData.isEmpty()) {
      return;
    }
    
    try {
      final JSONObject json = new JSONObject();
      
      for (Iterator<String> iter = statisticsData.keySet().iterator(); iter.hasNext(); ) {
        String docName = iter.next();
        
        json.put(docName, statisticsData.get(docName).toJson());
      }
      
      try {
        saveJson(context, json);
        
      } catch (IOException e) {
        Log.e(LOG_TAG, String.format("Failed to write the statisticsData file: %s", e));
        
      }
    } catch (JSONException e) {
      Log.e(LOG_TAG, String.format("Failed to encode document statisticsData: %s", e));
    }
  }

  
  public void export() {
    // The timestamp in the name usually makes this a new file, so the header is written; if the
    // name already exists, rows are appended below the existing header.
    File output = new File(AppState.getStatisticsExportLocation(context), String.format(CSV_FILE_NAME_FORMAT, System.currentTimeMillis()));
    
    BufferedWriter writer = null;
    try {
      boolean writeHeader = !output.exists();
      
      writer = new BufferedWriter(new FileWriter(output, true));
      
      if (writeHeader) {
        writer.write(CSV_HEADER);
      }
      
      for (Iterator<String> iter = statisticsData.keySet().iterator(); iter.hasNext(); ) {
        String documentId = iter.next();
        SophiaDocumentStatistics document = statisticsData.get(documentId);
        
        writer.write(document.toCsv());
      }
      
      // The JSON file and the in-memory map are dropped only after the writer has closed without
      // an IOException, so a failed export keeps the data for another attempt.
      writer.flush();
      writer.close();
      
      
      (new File(context.getFilesDir(), STATS_DIR_NAME + File.separator + STATS_FILE_NAME)).delete();
      statisticsData.clear();
      
    } catch (IOException e) {
      Log.e(LOG_TAG, String.format("Error while exporting the statisticsData: %s", e));
      // Closes the partially written file on a best-effort basis; a close failure is ignored
      // because the export has already failed.
      try {
        if (writer != null) writer.close();
      } catch (IOException closeError) {
      }
    }
    
  }
  
}
