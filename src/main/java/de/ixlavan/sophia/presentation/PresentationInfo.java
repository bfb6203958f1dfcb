/*
 * Holds a presentation's id, an optional state and a skip-to-contents flag. getBundle writes them
 * into an Android Bundle under fixed string keys, and fromBundle reads them back into a new
 * instance.
 */
package de.ixlavan.sophia.presentation;

import android.os.Bundle;

import de.ixlavan.sophia.model.SACOPresentation;

public class PresentationInfo {
    private static final String EXTRA_PRESENTATION_ID = "SOPHiAndroid.presentationId";
    private static final String EXTRA_PRESENTATION_STATE = "SOPHiAndroid.presentationState";
    private static final String EXTRA_SKIP_TO_CONTENT = "SOPHiAndroid.skipToContent";

    public int id            = -1;
    public PresentationState state = null;
    public boolean skipToContents = false;

    private PresentationInfo() {
    }

    public PresentationInfo(SACOPresentation presentation) {
        this.id = presentation.getId();
    }

    public Bundle getBundle() {
        Bundle b = new Bundle();
        // A null state writes no key, and fromBundle turns the missing key back into null.
        if(this.state != null) b.putString(EXTRA_PRESENTATION_STATE, this.state.name());
        b.putInt(EXTRA_PRESENTATION_ID, this.id);
        b.putBoolean(EXTRA_SKIP_TO_CONTENT, this.skipToContents);
        return b;
    }

    public static PresentationInfo fromBundle(Bundle b) {
        PresentationInfo info = new PresentationInfo();
        // A null bundle gives the defaults: id -1, null state and skipToContents false.
        if(b != null) {
            info.id = b.getInt(EXTRA_PRESENTATION_ID, -1);
            String sVal = b.getString(EXTRA_PRESENTATION_STATE);
            // valueOf throws IllegalArgumentException for a name that is not a PresentationState
            // constant.
            if(sVal != null) info.state = PresentationState.valueOf(sVal);
            else info.state = null;
            info.skipToContents = b.getBoolean(EXTRA_SKIP_TO_CONTENT, false);
        }
        return info;
    }
}
