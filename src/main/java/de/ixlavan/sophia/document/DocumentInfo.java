/*
 * Describes a document package, a directory whose name ends in .sophia, by reading its JSON
 * manifest into a record of name, identifier, language count and tour count. readInfo is the only
 * way to build one. It returns null when the directory or the manifest is absent. Otherwise it
 * returns an instance, flagged obsolete when the manifest cannot be read or parsed. The obsolete
 * flag then gates canBeOpened and takes part in equals alongside the superclass's own comparison.
 */
package de.ixlavan.sophia.document;

import android.util.Log;

import de.ixlavan.sophia.content.ContentInfo;
import de.ixlavan.sophia.util.ResourceUtil;

import java.io.File;
import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class DocumentInfo extends ContentInfo {
  
  /**
   * isDocument checks for this suffix: a directory named tours.sophia qualifies, while a plain
   * file of that name does not.
   */
  public static final String DOCUMENT_FILE_EXTENSION = ".sophia";
  
  /**
   * Manifest file that readInfo looks up directly inside the package directory.
   */
  private static final String JSON_FILE_NAME = "SOPHiAContent.json";
  
  private static final String KEY_DOC_NAME = "SODocumentName";
  private static final String KEY_DOC_VERSION = "SODocumentVersion";
  private static final String KEY_LANG_COUNT = "SODocumentLanguageCount";
  private static final String KEY_TOUR_COUNT = "SODocumentTourCount";
  
  private static final String LOG_TAG = "DocumentInfo"; 
  
  public final String fileName;
  public final String documentName;
  public final int languageCount;
  public final int tourCount;
  /**
   * True when readInfo could not read every manifest key; such an instance may carry null or zero
   * values in the other fields.
   */
  public final boolean isObsolete;
  
  /**
   * Private so that instances come only from readInfo.
   */
  private DocumentInfo(DocumentIdentifier identifier, File documentFile, String documentName, int languageCount, int tourCount, boolean isObsolete) {
    super(identifier, documentFile);
    
    this.fileName = documentFile.getName();
    this.documentName = documentName;
    this.languageCount = languageCount;
    this.tourCount = tourCount;
    this.isObsolete = isObsolete;
    
  }
  
  public String getFileName() {
    return this.fileName;
  }
  
  @Deprecated
  public File getDocumentFile() {
    return contentPath;
  }
  
  @Deprecated
  public DocumentIdentifier getIdentifier() {
    return (DocumentIdentifier) identifier;
  }
  
  public String getDocumentName() {
    return this.documentName;
  }
  
  @Deprecated
  public String getDocumentID() {
    // Falls back to null when the manifest failed before the identifier was built.
    return identifier != null ? identifier.id : null;
  }
  
  @Deprecated
  public int getDocumentVersion() {
    // Falls back to 0 when no identifier could be built from the manifest.
    return identifier != null ? identifier.version : 0;
  }
  
  public int getLanguageCount() {
    return this.languageCount;
  }
  
  public int getTourCount() {
    return this.tourCount;
  }
  
  public boolean isObsolete() {
    return this.isObsolete;
  }

  public boolean canBeOpened() {
    // Both conditions must hold: an obsolete record is refused even if its path still exists, and
    // a valid record is refused once its path is gone.
    return !this.isObsolete() && this.contentPath.exists();
  }
  
  @Override
  public String toString() {
    StringBuffer buf = new StringBuffer();
    buf.append("DocumentInfo { ");
    buf.append("path: ").append(contentPath.toString());
    buf.append(", id: ").append(getDocumentID());
    buf.append(", name: ").append(getDocumentName());
    buf.append(", version: ").append(getDocumentVersion());
    buf.append(", languages: ").append(getLanguageCount());
    buf.append(", tours: ").append(getTourCount());
    buf.append(" }");
    return buf.toString();
  }
  
  
  
  /**
   * A non-null documentName overrides the manifest's own name as the identifier id, while the
   * documentName field still receives the manifest name.
   */
  public static DocumentInfo readInfo(File documentPackage, String documentName) {
    DocumentIdentifier identifier = null;
    
    // Starts as true and is cleared only after every manifest key was read, so any exception
    // leaves the record obsolete.
    boolean isObsolete = true;
    String docName = null;
    int languageCount = 0;
    int tourCount = 0;
    
    if (documentPackage.exists() && documentPackage.isDirectory()) {   
      File metaDataFile = new File(documentPackage, JSON_FILE_NAME);
      if (metaDataFile.exists() && metaDataFile.isFile()) {
        try {
          String json = ResourceUtil.readTextFile(metaDataFile);
          JSONTokener tokener = new JSONTokener(json);
          try {
            JSONObject jsonData = (JSONObject) tokener.nextValue();
            
            docName = jsonData.getString(KEY_DOC_NAME);
            // a given name takes the place of the manifest name as the identifier's id
            String documentId = (documentName != null) ? documentName : docName;
            identifier = new DocumentIdentifier(documentId, jsonData.getInt(KEY_DOC_VERSION));
            
            // If one of these keys is missing, docName and identifier set above survive into the
            // obsolete record while the counts stay 0.
            languageCount = jsonData.getInt(KEY_LANG_COUNT);
            tourCount = jsonData.getInt(KEY_TOUR_COUNT);
            
            isObsolete = false;
            
          } catch (JSONException e) {
            Log.w(LOG_TAG, "Error while parsing document info: " + e);
          }
        } catch (IOException e) {
          Log.w(LOG_TAG, "Error while reading document info: " + e);
        }
        // Reached whenever the manifest file exists, whether reading succeeded or not.
        return new DocumentInfo(identifier, documentPackage, docName, languageCount, tourCount, isObsolete);
      }
    }
    
    // Null signals that the path is not a directory or holds no manifest file.
    return null;
  }
  
  public static boolean isDocument(File docPackage) {
    return docPackage.isDirectory() && docPackage.getName().endsWith(DOCUMENT_FILE_EXTENSION);
  }
  
  @Override
  public boolean equals(Object object) {
    if (object instanceof DocumentInfo == false) {
      return false;
    }
    
    DocumentInfo info = (DocumentInfo) object;
    // Exclusive or: records whose obsolete flags differ are never equal, whatever the superclass
    // comparison would say.
    if (this.isObsolete() ^ info.isObsolete()) {
      return false;
    }

    return super.equals(info);
    
  }
  
}
