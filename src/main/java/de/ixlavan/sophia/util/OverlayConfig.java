/*
 * Groups the settings for several overlays into one immutable value: navigation, volume, controls,
 * follow-up and a list of labels. Each nested config keeps final fields set once in its
 * constructor and offers a DEFAULTS instance. The enums give the allowed choices for the controls'
 * seekbar and buttons, the follow-up style and the label size.
 */
package de.ixlavan.sophia.util;

import java.util.List;

public class OverlayConfig {

    public static class NavigationOverlayConfig {
        /**
         * Defaults auto-hide the navigation overlay and use "displayName" as titleProperty.
         */
        public static final NavigationOverlayConfig DEFAULTS =
                new NavigationOverlayConfig(true, "displayName");
        public final boolean autoHide;
        public final String titleProperty;

        public NavigationOverlayConfig(boolean autoHide, String titleProperty) {
            this.autoHide = autoHide;
            this.titleProperty = titleProperty;
        }
    }

    /**
     * This is a compile-time constant, so it is already set when VolumeOverlayConfig.DEFAULTS is
     * built.
     */
    public static final boolean DEFAULT_VOLUME_AUTO_HIDE = false;

    public static class VolumeOverlayConfig {
        public static final VolumeOverlayConfig DEFAULTS = new VolumeOverlayConfig(DEFAULT_VOLUME_AUTO_HIDE);
        public final boolean autoHide;

        public VolumeOverlayConfig(boolean autoHide) {
            this.autoHide = autoHide;
        }
    }

    /**
     * Three seekbar states, used by ControlsOverlayConfig.
     */
    public enum SeekbarSetting {
        ENABLED,
        DISABLED,
        HIDDEN
    }

    public enum ControlsButtonSetting {
        ENABLED,
        SKIP_DISABLED,
        HIDDEN
    }

    public static class ControlsOverlayConfig {
        /**
         * Defaults auto-hide, use SKIP_DISABLED buttons and an ENABLED seekbar.
         */
        public static final ControlsOverlayConfig DEFAULTS =
                new ControlsOverlayConfig(true, ControlsButtonSetting.SKIP_DISABLED, SeekbarSetting.ENABLED);

        public final boolean autoHide;
        public final ControlsButtonSetting buttonSetting;
        public final SeekbarSetting seekbarSetting;

        public ControlsOverlayConfig(boolean autoHide, ControlsButtonSetting buttonSetting,
                                     SeekbarSetting seekbarSetting) {
            this.autoHide = autoHide;
            this.buttonSetting = buttonSetting;
            this.seekbarSetting = seekbarSetting;
        }
    }

    public enum FollowUpType {
        POPUP,
        SIMPLE
    }

    public static class FollowUpOverlayConfig {
        /**
         * Defaults show the follow-up automatically, never auto-hide it, and use the POPUP style.
         */
        public static final FollowUpOverlayConfig DEFAULTS =
                new FollowUpOverlayConfig(false, true, FollowUpType.POPUP);
        public final boolean autoHide;
        public final boolean autoShow;
        public final FollowUpType type;

        public FollowUpOverlayConfig(boolean autoHide, boolean autoShow, FollowUpType type) {
            this.autoHide = autoHide;
            this.autoShow = autoShow;
            this.type = type;
        }
    }

    public enum OverlayLabelSize {
        MINI,
        NORMAL,
        LARGE,
        JUMBO
    }

    public static class OverlayLabelConfig {
        /**
         * Defaults: no auto-hide, an empty attribute name, NORMAL size, color 0xFFFFFFFF and one
         * line.
         */
        public static final OverlayLabelConfig DEFAULTS =
                new OverlayLabelConfig(false, "", OverlayLabelSize.NORMAL, 0xFFFFFFFF, 1);
        public final boolean autoHide;
        public final String attributeName;
        public final OverlayLabelSize size;
        public final int color;
        public final int maxLines;

        public OverlayLabelConfig(
                boolean autoHide, String attributeName, OverlayLabelSize size, int color, int maxLines) {
            this.autoHide = autoHide;
            this.attributeName = attributeName;
            this.size = size;
            this.color = color;
            this.maxLines = maxLines;
        }
    }

    public final NavigationOverlayConfig navigation;
    public final VolumeOverlayConfig volume;
    public final ControlsOverlayConfig controls;
    public final FollowUpOverlayConfig followUp;
    /**
     * The list is kept as passed, not copied, so later changes the caller makes to it show through
     * here.
     */
    public final List<OverlayLabelConfig> labels;

    /**
     * Arguments are stored unchecked, so a null part stays null.
     */
    public OverlayConfig(NavigationOverlayConfig navigation, VolumeOverlayConfig volume,
                         ControlsOverlayConfig controls, FollowUpOverlayConfig followUp, List<OverlayLabelConfig> labels) {
        this.navigation = navigation;
        this.volume = volume;
        this.controls = controls;
        this.followUp = followUp;
        this.labels = labels;
    }
}
