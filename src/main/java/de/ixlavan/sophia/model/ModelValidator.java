/*
 * Checks the database's version tables against versions the subclass supplies. Both version tables
 * must exist, the first model version row must equal getModelVersion, and every entity row must
 * match the map entry for its name. The number of entity rows must also equal the map size. Any
 * mismatch logs an error and returns false; no exception is raised.
 */
package de.ixlavan.sophia.model;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.util.Map;

/**
 * Validiert die Version des Datenmodells.
 * 
 */
public abstract class ModelValidator {
    private static final String LOG_TAG = "ModelValidator";
    

    protected abstract String getModelVersion();

    protected abstract Map<String, String> getTypeVersionMap();

    
    public boolean isValid(SQLiteDatabase database) {
        Cursor versionCursor = database.rawQuery(
                "SELECT name FROM sqlite_master WHERE type='table' AND (name='_sophia_entity_versions' OR name='_sophia_model_versions')", null);

        int count = versionCursor.getCount();
        versionCursor.close();

        // The query only matches these two names, so 2 means both tables exist.
        if (count != 2) {
            Log.e(LOG_TAG, "The model version tables could not be found.");
            
            return false;
        }
        
        versionCursor = database.rawQuery("SELECT version FROM _sophia_model_versions LIMIT 1", null);
        if (versionCursor.moveToFirst() == false) {
            versionCursor.close();
            
            Log.e(LOG_TAG, "Model version not found.");
            
            return false;
        }
        
        String version = versionCursor.getString(0);
        versionCursor.close();
        
        if (version.equals(getModelVersion()) == false) {
            Log.e(LOG_TAG, String.format("Incompatible model version. Expected %s, found %s.", getModelVersion(), version));
            
            return false;
        }
        
        versionCursor = database.rawQuery("SELECT name, version FROM _sophia_entity_versions", null);
        Map<String, String> typeVersionMap = getTypeVersionMap();
        count = 0;
        while (versionCursor.moveToNext()) {
            String type = versionCursor.getString(0);
            String typeVersion = versionCursor.getString(1);
            
            // A type name missing from the map gives null from get, so equals is false and the
            // check fails.
            if (typeVersion.equals(typeVersionMap.get(type)) == false) {
                versionCursor.close();
                
                Log.e(LOG_TAG, String.format("Incompatible type versions. Type: %s, Expected: %s, Found: %s.", type, typeVersionMap.get(type), typeVersion));
                
                return false;
            }
            
            ++count;
        }
        
        versionCursor.close();
        
        // For example, a map with 3 types and 2 matching rows gives 2 ≠ 3, so the check fails.
        if (count != typeVersionMap.size()) {
            Log.e(LOG_TAG, String.format("Failed to validate all model types. Total: %d, Validated: %d.", typeVersionMap.size(), count));
            
            return false;
        }
        
        return true;
    }
}
