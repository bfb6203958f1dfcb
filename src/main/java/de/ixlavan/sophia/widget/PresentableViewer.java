/*
 * Shows one presentable inside this frame by building a content player for it, either a video, a
 * single-image slideshow with an audio track, or a transcription text, chosen by the static
 * factory createViewer. The constructor stores the activity and presentable, asks the subclass for
 * its player, adds the player as a child, configures the player's overlay and then attaches the
 * playback listener. The overlay configuration comes from the model, or is built from the
 * presentation's UI, progress, auto-start and auto-dismiss flags. When a follow-up overlay is
 * used, the next presentation is found by walking containers, exhibits and guiding intro or outro
 * links. Its identifier, title and image are cached in fields that the overlay reads back through
 * the attribute provider methods.
 */
package de.ixlavan.sophia.widget;

import android.app.Activity;
import android.net.Uri;
import android.view.View;
import android.widget.FrameLayout;

import de.ixlavan.sophia.VolumeControlledActivity;
import de.ixlavan.sophia.document.Document;
import de.ixlavan.sophia.model.Filter;
import de.ixlavan.sophia.model.SACOAStandardImage;
import de.ixlavan.sophia.model.SACOAdditionalPresentation;
import de.ixlavan.sophia.model.SACOContainer;
import de.ixlavan.sophia.model.SACOEntity;
import de.ixlavan.sophia.model.SACOExhibit;
import de.ixlavan.sophia.model.SACOExhibitContainer;
import de.ixlavan.sophia.model.SACOGuidingPresentation;
import de.ixlavan.sophia.model.SACOPSingleImage;
import de.ixlavan.sophia.model.SACOPTranscription;
import de.ixlavan.sophia.model.SACOPVideo;
import de.ixlavan.sophia.model.SACOPresentable;
import de.ixlavan.sophia.model.SACOPresentation;
import de.ixlavan.sophia.model.SACOStandardPresentation;
import de.ixlavan.sophia.presentation.AssetNotAvailableException;
import de.ixlavan.sophia.presentation.PlaybackStateAdapter;
import de.ixlavan.sophia.util.ModelUtil;
import de.ixlavan.sophia.util.OverlayConfig;
import de.ixlavan.sophia.view.media.TranscriptionView;

import java.io.File;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;

public abstract class PresentableViewer<P extends SACOPresentable> extends FrameLayout implements
        PlayerOverlay.OverlayAttributeProvider {
    /**
     * Orders slideshow images alphabetically by display name, so the order of the image files does
     * not depend on the order in which the model lists them.
     */
    private static final Comparator<SACOAStandardImage> IMAGE_COMPARATOR = (lhs, rhs) -> lhs.getDisplayName().compareTo(
            rhs.getDisplayName());
    private final ContentPlayer player;
    protected final Activity activity;
    protected final P presentable;
    protected PlaybackStateAdapter playbackAdapter;
    /**
     * The three follow-up fields are set together by initFollowUpData and stay null when there is
     * no follow-up or the model's overlay config has no follow-up section.
     */
    private String followUpElementIdentifier = null;
    private File followUpImagePath = null;
    private String followUpElementTitle = null;

    /**
     * Private, so only the nested subclasses below can be created, and only through createViewer.
     */
    private PresentableViewer(Activity activity, P presentable, PlaybackStateAdapter playbackAdapter)
            throws AssetNotAvailableException {
        super(activity);

        this.activity = activity;
        this.presentable = presentable;
        this.playbackAdapter = playbackAdapter;

        // Must run after activity and presentable are assigned because subclass implementations
        // read them, and before setupPlayerOverlay because that method takes the overlay from this
        // player.
        player = initContentPlayer();

        // Every ContentPlayer returned here must also be a View, otherwise this cast fails and no
        // viewer is created.
        addView((View) player);

        setupPlayerOverlay();
        player.setPlaybackStateListener(this.playbackAdapter);

        // The overlay receives the same volume controller in setupPlayerOverlay, so volume
        // feedback is shown there instead of by the custom indicator.
        if (activity instanceof VolumeControlledActivity) {
            VolumeControlledActivity volumeControlledActivity = (VolumeControlledActivity) activity;
            // Disable the custom volume change indicator
            volumeControlledActivity.getVolumeController().setEnableCustomVolumeIndicator(false);
        }
    }

    /**
     * Follow-up data is resolved here, before setConfiguration hands this viewer to the overlay as
     * its attribute provider, so the title and image getters already hold their values when the
     * overlay reads them.
     */
    private void setupPlayerOverlay() {
        PlayerOverlay playerOverlay = player.getPlayerOverlay();
        SACOPresentation presentation = presentable.getPresentation();

        boolean enableUI = presentation.getEnableUI();

        // extract one or more overlay configs from model
        OverlayConfig overlayConfig = ModelUtil.getOverlayConfig(presentation);

        // Default path: the navigation overlay is always present, while the volume overlay appears
        // only with enableUI. For example, with showProgress true and enableUI false, volume is
        // null, the seekbar is DISABLED and the buttons are HIDDEN.
        if (overlayConfig == null) {
            // no config found, build default one

            final OverlayConfig.NavigationOverlayConfig navigationConfig = OverlayConfig.NavigationOverlayConfig.DEFAULTS;

            final OverlayConfig.VolumeOverlayConfig volumeConfig;
            volumeConfig = enableUI ? OverlayConfig.VolumeOverlayConfig.DEFAULTS : null;

            final OverlayConfig.ControlsOverlayConfig controlsConfig;
            if (presentation.getShowProgress()) {
                OverlayConfig.SeekbarSetting seekbarSetting = enableUI ? OverlayConfig.SeekbarSetting.ENABLED
                        : OverlayConfig.SeekbarSetting.DISABLED;
                OverlayConfig.ControlsButtonSetting buttonSetting = enableUI
                        ? OverlayConfig.ControlsOverlayConfig.DEFAULTS.buttonSetting
                        : OverlayConfig.ControlsButtonSetting.HIDDEN;
                controlsConfig = new OverlayConfig.ControlsOverlayConfig(
                        OverlayConfig.ControlsOverlayConfig.DEFAULTS.autoHide, buttonSetting, seekbarSetting);
            } else if (enableUI) {
                OverlayConfig.ControlsButtonSetting buttonSetting = enableUI
                        ? OverlayConfig.ControlsOverlayConfig.DEFAULTS.buttonSetting
                        : OverlayConfig.ControlsButtonSetting.HIDDEN;
                OverlayConfig.SeekbarSetting seekbarSetting = OverlayConfig.SeekbarSetting.HIDDEN;
                controlsConfig = new OverlayConfig.ControlsOverlayConfig(
                        OverlayConfig.ControlsOverlayConfig.DEFAULTS.autoHide, buttonSetting, seekbarSetting);
            } else {
                controlsConfig = null;
            }

            final OverlayConfig.FollowUpOverlayConfig followUpConfig;
            // A follow-up overlay is needed unless the presentation both starts and dismisses
            // itself. For example, autoStart true and autoDismiss false gives true, so the overlay
            // is built.
            final boolean modeTakenFromUI = !presentation.getAutoDismiss() || !presentation.getAutoStart();

            if (modeTakenFromUI) {
                SACOStandardPresentation followUpPresentation = getSucceedingPresentation(presentation);

                initFollowUpData(followUpPresentation);

                // POPUP is used when a succeeding presentation exists, and SIMPLE when none was
                // found.
                if (followUpPresentation != null) {
                    followUpConfig = new OverlayConfig.FollowUpOverlayConfig(
                            OverlayConfig.FollowUpOverlayConfig.DEFAULTS.autoHide,
                            OverlayConfig.FollowUpOverlayConfig.DEFAULTS.autoShow,
                            OverlayConfig.FollowUpType.POPUP);
                } else {
                    followUpConfig = new OverlayConfig.FollowUpOverlayConfig(
                            OverlayConfig.FollowUpOverlayConfig.DEFAULTS.autoHide,
                            OverlayConfig.FollowUpOverlayConfig.DEFAULTS.autoShow,
                            OverlayConfig.FollowUpType.SIMPLE);
                }
            } else {
                followUpConfig = null;
            }

            overlayConfig = new OverlayConfig(navigationConfig, volumeConfig, controlsConfig, followUpConfig, null);

            // The location description is applied only on this default path. A model-supplied
            // overlay config leaves the detail text untouched.
            String descriptionText = ModelUtil.getLocationDescription(presentation);

            if (descriptionText != null) {
                playerOverlay.setDetailText(descriptionText);
            }
        } else if (overlayConfig.followUp != null) {
            // the model defines a follow up overlay, resolve its follow up content
            SACOStandardPresentation followUpPresentation = getSucceedingPresentation(presentation);

            initFollowUpData(followUpPresentation);
        }

        if (activity instanceof VolumeControlledActivity) {
            VolumeControlledActivity volumeControlledActivity = (VolumeControlledActivity) activity;
            playerOverlay.setVolumeController(volumeControlledActivity.getVolumeController());
        }

        playerOverlay.setConfiguration(overlayConfig, this);
    }

    /**
     * Picks what the follow-up display points to. It is the enclosing exhibit container when the
     * presentation is its only child, otherwise its single exhibit if it has exactly one,
     * otherwise the presentation itself. Passing null clears all three follow-up fields.
     */
    private void initFollowUpData(SACOStandardPresentation followUpPresentation) {
        if (followUpPresentation != null) {
            SACOEntity followUpElement = followUpPresentation;
            SACOContainer parentContainer = followUpPresentation.getParentContainer();

            // if the followUp is the only element contained in the ExhibitContainer,
            // choose the exhibit container as target for the follow up display itself
            if (parentContainer instanceof SACOExhibitContainer && parentContainer.getChildren().size() == 1) {
                followUpElement = parentContainer;
            } else {
                // if the followUp belongs to exactly one exhibit, use the exhibit as follow up element
                List<SACOExhibit> exhibits = followUpPresentation.getExhibits();

                if (!exhibits.isEmpty() && exhibits.size() == 1) {
                    followUpElement = exhibits.get(0);
                }
            }

            followUpElementIdentifier = followUpElement.getIdentifier();
            followUpElementTitle = followUpElement.getDisplayName();

            // The image path is resolved through the owning document, using the chosen element's
            // image rather than the presentation's.
            Document document = (Document) followUpElement.getDocument();
            followUpImagePath = document.getPath(followUpElement.getImage());
        } else {
            followUpElementIdentifier = null;
            followUpElementTitle = null;
            followUpImagePath = null;
        }
    }

    /**
     * The caller must make sure the presentation has a parent container. A next sibling that is a
     * container or another kind of entity gives null, not a search inside it.
     */
    private static SACOStandardPresentation getSiblingInParentContainer(final SACOStandardPresentation current) {
        SACOContainer parentContainer = current.getParentContainer();
        SACOEntity nextSibling = getNextSibling(current, parentContainer.getChildren());

        if (nextSibling instanceof SACOStandardPresentation) {
            return (SACOStandardPresentation) nextSibling;
        }

        return null;
    }

    /**
     * Moves to the exhibit container that follows this one in its parent and returns that
     * container's first child, but only when it is a standard presentation. A top-level container
     * with no parent gives null.
     */
    private static SACOStandardPresentation getPresentationFromSiblingExhibitContainer(
            SACOExhibitContainer currentExhibitContainer) {
        SACOContainer parent = currentExhibitContainer.getParentContainer();

        if (parent != null) {

            SACOEntity nextSibling = getNextSibling(currentExhibitContainer, parent.getChildren());

            if (nextSibling instanceof SACOExhibitContainer && !((SACOExhibitContainer) nextSibling).getChildren().isEmpty()) {
                SACOExhibitContainer nextExhibitContainer = (SACOExhibitContainer) nextSibling;
                SACOEntity elementInExhibit = nextExhibitContainer.getChildren().get(0);

                if (elementInExhibit instanceof SACOStandardPresentation) {
                    return (SACOStandardPresentation) elementInExhibit;
                }
            }
        }

        return null;
    }

    /**
     * When the presentation has an outro and ignoreOutro is false, no sibling is looked up and
     * null is returned. Callers pass true when the current element already is that outro. A
     * presentation that is the sole child of an exhibit container continues into the next exhibit
     * container, otherwise into the next sibling.
     */
    private static SACOStandardPresentation getPresentationFromParentContainer(final SACOStandardPresentation current,
            final boolean ignoreOutro) {
        if (ignoreOutro || current.getOutro() == null) {
            SACOContainer parentContainer = current.getParentContainer();

            if (parentContainer instanceof SACOExhibitContainer && parentContainer.getChildren().size() == 1) {
                return getPresentationFromSiblingExhibitContainer((SACOExhibitContainer) parentContainer);
            } else {
                return getSiblingInParentContainer(current);
            }
        }

        return null;
    }

    /**
     * Only the first exhibit is consulted. With several presentations in it, the next one inside
     * the same exhibit is returned, and the last one gives null instead of moving on. With exactly
     * one, the first presentation of the next sibling exhibit is returned. With zero,
     * getNextSibling gives null.
     */
    private static SACOStandardPresentation getNextPresentationFromExhibit(final SACOStandardPresentation currentPresentation) {
        List<SACOExhibit> exhibits = currentPresentation.getExhibits();

        if (!exhibits.isEmpty()) {
            SACOExhibit exhibit = exhibits.get(0);
            List<SACOStandardPresentation> exhibitPresentations = exhibit.getPresentations();

            if (exhibitPresentations.size() != 1) {
                return getNextSibling(currentPresentation, exhibitPresentations);
            } else {
                SACOContainer exhibitParent = exhibit.getParentContainer();

                if (exhibitParent != null) {
                    SACOEntity nextSibling = getNextSibling(exhibit, exhibitParent.getChildren());

                    if (nextSibling instanceof SACOExhibit && !((SACOExhibit) nextSibling).getPresentations().isEmpty()) {
                        return ((SACOExhibit) nextSibling).getPresentations().get(0);
                    }
                }
            }
        }

        return null;
    }

    /**
     * Additional presentations never have a follow-up. Standard presentations inside a container
     * go through the container walk, guiding presentations through their intro and outro links,
     * and standard presentations without a container and without an outro through their exhibit.
     */
    private static SACOStandardPresentation getSucceedingPresentation(SACOPresentation presentation) {
        if (presentation instanceof SACOAdditionalPresentation) {
            return null;
        }

        Document doc = (Document) presentation.getDocument();

        if (presentation.getParentContainer() != null && presentation instanceof SACOStandardPresentation) {
            // the current presentation is contained in a container, the follow up element is possibly its sibling
            return getPresentationFromParentContainer((SACOStandardPresentation) presentation, false);
        } else if (presentation instanceof SACOGuidingPresentation) {
            // the current entity is a guiding presentation, the follow up scenarios are checked in this order:
            // 1. The guiding presentation was the intro of another presentation or the outro, respectively.
            // 2. The guiding presentation was itself an intro to a standard presentation
            // 3. The guiding presentation was itself an outro

            SACOStandardPresentation
                    presentationWithGuide =
                    doc.findFirst(SACOStandardPresentation.class,
                            new Filter(Filter.Type.OR).add(
                                            "sacostandardpresentation__sacoguidingpresentation_intro_id",
                                            presentation.getId())
                                    .add("sacostandardpresentation__sacoguidingpresentation_outro_id",
                                            presentation.getId()));

            // Once some standard presentation references this guide, its result is returned even
            // when that result is null. The intro and outro container checks below run only when
            // no presentation references the guide.
            if (presentationWithGuide != null) {
                // check if it was the intro of the element, otherwise it is the outro
                if (presentationWithGuide.getIntro() == presentation) {
                    return presentationWithGuide;
                } else if (presentationWithGuide.getParentContainer() != null) {
                    // Current element is the outro of the other element having a parent container =>
                    // the other element may have a sibling with a possible follow up presentation
                    return getPresentationFromParentContainer(presentationWithGuide, true);
                } else {
                    // The other presentation is not inside a container,
                    // look for the next presentation of its exhibit.
                    return getNextPresentationFromExhibit(presentationWithGuide);
                }
            }

            // Intro containers take precedence: the outro containers are only checked when the
            // guide introduces no container at all.
            if (!((SACOGuidingPresentation) presentation).getIntroContainers().isEmpty()) {
                // only the first intro container is considered
                SACOContainer guideIntro = ((SACOGuidingPresentation) presentation).getIntroContainers().get(0);

                if (!guideIntro.getChildren().isEmpty()) { // it is possible to have empty containers!
                    SACOEntity elementInContainer = guideIntro.getChildren().get(0);

                    if (elementInContainer instanceof SACOStandardPresentation) {
                        return (SACOStandardPresentation) elementInContainer;
                    }
                }
            } else if (!((SACOGuidingPresentation) presentation).getOutroContainers().isEmpty()) {
                // only the first outro container is considered
                SACOContainer container = ((SACOGuidingPresentation) presentation).getOutroContainers().get(0);

                // An outro container leads to the next exhibit container only when it is an
                // exhibit container holding exactly one child.
                if (container instanceof SACOExhibitContainer && container.getChildren().size() == 1) {
                    return getPresentationFromSiblingExhibitContainer((SACOExhibitContainer) container);
                }
            }
        } else if (((SACOStandardPresentation) presentation).getOutro() == null) {
            // without an outro, the follow up element is looked up via the next element in the exhibit
            return getNextPresentationFromExhibit((SACOStandardPresentation) presentation);
        }

        return null;
    }

    /**
     * Sorts siblingContainer in place with the default entity comparator before searching, so the
     * caller's list order changes. Finds the current element with indexOf, which uses equals. For
     * example, with sorted [a, b, c], b is at index 1 and 2 <= 2 holds, so c is returned. For c, 3
     * <= 2 fails and null is returned. Lists with fewer than two entries and elements that are not
     * found also give null.
     */
    private static <T extends SACOEntity> T getNextSibling(T current, List<T> siblingContainer) {
        if (current == null || siblingContainer == null || siblingContainer.size() < 2) {
            return null;
        }
        Collections.sort(siblingContainer, ModelUtil.DEFAULT_ENTITY_COMPARATOR);

        int indexOfCurrent = siblingContainer.indexOf(current);

        if (indexOfCurrent >= 0 && indexOfCurrent + 1 <= siblingContainer.size() - 1) {
            int indexOfNext = indexOfCurrent + 1;

            return siblingContainer.get(indexOfNext);
        }

        return null;
    }

    @Override
    public String getOverlayAttribute(String key) {
        // Overlay attributes are always read from the presentation that owns the presentable, not
        // from the presentable itself.
        return ModelUtil.getAttribute(key, presentable.getPresentation());
    }

    @Override
    public String getFollowUpTitle() {
        return followUpElementTitle;
    }

    @Override
    public File getFollowUpImagePath() {
        return followUpImagePath;
    }

    public String getFollowUpElementId() {
        return followUpElementIdentifier;
    }

    protected abstract ContentPlayer initContentPlayer() throws AssetNotAvailableException;

    public ContentPlayer getContentPlayer() {
        return player;
    }

    /**
     * A null presentable throws with no file attached, and a presentable of any type not listed
     * here gives null, so callers must handle both outcomes. The exceptions from the subclasses'
     * asset checks also propagate from here.
     */
    public static PresentableViewer createViewer(Activity activity, SACOPresentable presentable,
            PlaybackStateAdapter playbackAdapter) throws AssetNotAvailableException {
        if (presentable == null) {
            // no media asset is available for the presentation
            throw new AssetNotAvailableException(null);
        } else if (presentable instanceof SACOPVideo) {
            return new VideoPresentableViewer(activity, (SACOPVideo) presentable, playbackAdapter);
        } else if (presentable instanceof SACOPSingleImage) {
            return new SingleImagePresentableViewer(activity, (SACOPSingleImage) presentable, playbackAdapter);
        } else if (presentable instanceof SACOPTranscription) {
            return new TranscriptPresentableViewer(activity, (SACOPTranscription) presentable, playbackAdapter);
        }

        return null;
    }

    private static class TranscriptPresentableViewer extends PresentableViewer<SACOPTranscription> {
        private TranscriptPresentableViewer(Activity activity, SACOPTranscription presentable,
                PlaybackStateAdapter playbackAdapter) throws AssetNotAvailableException {
            super(activity, presentable, playbackAdapter);
        }

        @Override
        protected ContentPlayer initContentPlayer() throws AssetNotAvailableException {
            // Built from the activity field, which the base constructor assigns before calling
            // this method. The transcription text is held in memory, so no file check is needed.
            TranscriptionView transcriptionView = new TranscriptionView(this.activity);
            transcriptionView.configure(new TranscriptionView.Config(presentable.getTranscriptionText()));

            return transcriptionView;
        }
    }

    private static class SingleImagePresentableViewer extends PresentableViewer<SACOPSingleImage> {
        private SingleImagePresentableViewer(Activity activity, SACOPSingleImage presentable,
                PlaybackStateAdapter playbackAdapter) throws AssetNotAvailableException {

            super(activity, presentable, playbackAdapter);
        }

        @Override
        protected ContentPlayer initContentPlayer() throws AssetNotAvailableException {
            SingleImageWidget imageView = new SingleImageWidget(getContext());

            Document document = (Document) this.presentable.getDocument();
            File audioFile = document.getPath(this.presentable.getAudioTrack());

            // A missing audio file aborts construction of the whole viewer with the missing file
            // attached to the exception.
            if (!audioFile.exists()) {
                throw new AssetNotAvailableException(audioFile);
            }

            LinkedList<String> imagePaths = new LinkedList<>();
            List<SACOAStandardImage> images = presentable.getImages();
            // Sorts the list object returned by getImages in place. For example, images named "b"
            // and "a" yield the path of "a" first.
            Collections.sort(images, IMAGE_COMPARATOR);

            for (SACOAStandardImage image : images) {
                imagePaths.add(document.getPath(image).getAbsolutePath());
            }

            SingleImageWidget.Config config = new SingleImageWidget.Config(Uri.fromFile(audioFile), imagePaths,
                    presentable.getAnimated(), presentable.getAnimationDuration(),
                    presentable.getAnimationRepeatCount(), ModelUtil.isSwipeEnabled(presentable),
                    ModelUtil.isZoomEnabled(presentable), ModelUtil.isDecorationEnabled(presentable));

            imageView.configure(config);
            // The media source passed here is the audio Uri stored in the config, so the audio
            // track drives playback while the images are shown.
            imageView.setMediaSource(config.mediaSource);

            return imageView;
        }
    }

    private static class VideoPresentableViewer extends PresentableViewer<SACOPVideo> {
        private VideoPresentableViewer(Activity activity, SACOPVideo presentable, PlaybackStateAdapter playbackAdapter)
                throws AssetNotAvailableException {
            super(activity, presentable, playbackAdapter);
        }

        @Override
        protected ContentPlayer initContentPlayer() throws AssetNotAvailableException {
            VideoWidget videoView = new VideoWidget(getContext());
            Document document = (Document) presentable.getDocument();
            File videoFile = document.getPath(presentable.getVideoTrack());

            // The video file must exist on disk, otherwise construction fails with that file
            // attached to the exception.
            if (!videoFile.exists()) {
                throw new AssetNotAvailableException(videoFile);
            }

            videoView.setMediaSource(Uri.fromFile(videoFile));

            return videoView;
        }
    }

}
