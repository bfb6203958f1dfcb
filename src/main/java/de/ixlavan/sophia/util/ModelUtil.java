package de.ixlavan.sophia.util;

import android.graphics.Color;

import de.ixlavan.sophia.drawable.GradientBackground;
import de.ixlavan.sophia.model.SACOContainer;
import de.ixlavan.sophia.model.SACOEntity;
import de.ixlavan.sophia.model.SACOExhibit;
import de.ixlavan.sophia.model.SACOLanguage;
import de.ixlavan.sophia.model.SACOPSingleImage;
import de.ixlavan.sophia.model.SACOPresentation;
import de.ixlavan.sophia.widget.Keypad;
import de.ixlavan.sophia.widget.ListItemSize;
import de.ixlavan.sophia.widget.ListItemStyle;
import de.ixlavan.sophia.widget.adapter.StyledListAdapter;

import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * This class contains utility methods relevant to the data model of the Sophia framework and its 
 * Sophia Content Object (SACO).
 */
public class ModelUtil {
	
	public static final String ACCESS_KEYPAD = "keypad";
	public static final String ACCESS_LIST = "list";
	
	@Deprecated
	private static final String ATTR_ARTIST_NAME = "artistName";
	public static final String ATTR_BANNER_IMAGE_ID = "bannerImageIdentifier";
	private static final String ATTR_DISPLAY_NAME_LONG = "displayNameLong";
	private static final String ATTR_ENABLE_AUTO_ROTATION = "enableAutoRotation";
	private static final String ATTR_FORCE_LANDSCAPE = "forceLandscape";
	private static final String ATTR_HIDE_FIRST_PRESENTATION = "hideFirstPresentation";
	private static final String ATTR_IMAGE_DECORATION_ENABLED = "imageCount";
	private static final String ATTR_IMAGE_SWIPE_ENABLED = "imageSwipe";
	private static final String ATTR_IMAGE_ZOOM_ENABLED = "imageZoom";
	private static final String ATTR_KEYPAD_COLORS = "keypadColors";
	@Deprecated
	private static final String ATTR_KEYPAD_COLOR_INVALID = "keypadColorInvalid";
	@Deprecated
	private static final String ATTR_KEYPAD_COLOR_NORMAL = "keypadColorNormal";
	@Deprecated
	private static final String ATTR_KEYPAD_COLOR_VALID = "keypadColorValid";
	private static final String ATTR_KEYPAD_IS_GLOBAL = "keypadIsGlobal";
	private static final String ATTR_KEYPAD_LOOKUP_LATENCY = "keypadLookupLatency";
	private static final String ATTR_KEYPAD_SHOULD_DISPLAY_ITEM_TITLE = "keypadShouldDisplayItemTitle";
	private static final String ATTR_KEYPAD_SHOULD_INDICATE_ACTIVITY = "keypadShouldIndicateActivity";
	private static final String ATTR_KEYPAD_SHOULD_PLAY_KEY_SOUND = "keypadShouldPlayKeySound";
	@Deprecated
	private static final String ATTR_LIST_CELL_CLASSIC_ICON_BORDER_COLOR = "listCellClassicIconBorderColor";
	@Deprecated
	private static final String ATTR_LIST_CELL_CLASSIC_ICON_BORDER_WIDTH = "listCellClassicIconBorderWidth";
	@Deprecated
	private static final String ATTR_LIST_CELL_CLASSIC_ICON_CORNER_RADIUS = "listCellClassicIconCornerRadius";
	private static final String ATTR_LIST_CELL_GRADIENT = "listCellGradient";
	private static final String ATTR_LIST_CELL_ICON_SETTINGS = "listCellIconSettings";
	private static final String ATTR_LIST_CELL_SELECTED_GRADIENT = "listCellSelectedGradient";
	private static final String ATTR_LIST_CELL_SHOWS_ACCESSORY = "listCellShowsAccessory";
	private static final String ATTR_LIST_CELL_SIZE = "listCellSize";
	private static final String ATTR_LIST_CELL_STYLE = "listCellStyle";
	private static final String ATTR_LIST_CELL_TEXT_COLORS = "listCellTextColors";
	private static final String ATTR_LIST_MIN_ROWS = "listMinimumVisibleRows";
	private static final String ATTR_LOCATION_DESCRIPTION = "locationDescription";
	private static final String ATTR_OVERLAY_CONFIG = "overlayConfiguration";
	private static final String ATTR_SECONDARY_ACCESS_MODULE = "secondaryAccessModule";
	private static final String ATTR_TEXT_COLORS = "textColors";
	
	private static final String SIZE_JUMBO = "jumbo";
	private static final String SIZE_LARGE = "large";
	private static final String SIZE_MINI = "mini";
	private static final String SIZE_NORMAL = "normal";
	private static final String STYLE_CLASSIC = "classic";
	private static final String STYLE_CLASSIC_REVERSE = "classic-reverse";
	private static final String STYLE_MODERN = "modern";
	private static final String STYLE_MODERN_REVERSE = "modern-reverse";
	private static final String STYLE_SEGMENTED = "seg-button";
	
	/**
	 * These exact values are returned only for the null cases. Callers must test the sign of the
	 * result, not compare it with GREATER_THAN or LESS_THAN.
	 */
	private static int VALUES_EQUAL = 0;
	private static int GREATER_THAN = 1; 
	private static int LESS_THAN = -1;
	
	/** 
	 * Compares {@link SACOEntity}s in the default way (by sort hint, access code, identifier, and display name).<br>
	 * <br>
	 * null component values are handled as follows: If only the first entity has a null value in one of its 
	 * components, it is considered to be less than the second one; if only the second entity has a 
	 * null value, it is considered to be less than the first one; if both have, the component counts as equal.
	 */
	public static final Comparator<SACOEntity> DEFAULT_ENTITY_COMPARATOR = (entity1, entity2) -> {
			// Sort hints are compared first and must not be null. The later steps compare strings
			// lexicographically, so access codes "10" and "9" sort with "10" first. The result
			// carries only a sign; beyond the null cases it is not limited to -1, 0 and 1.
			int result = entity1.getSortHint().compareTo(entity2.getSortHint());
			 
			if (result == VALUES_EQUAL) {
				String accessCode1 = entity1.getAccessCode();
				
				// A null access code sorts before any non-null one. Two nulls count as equal, and
				// the comparison falls through to the identifier.
				if ((accessCode1 == null) && (entity2.getAccessCode() != null)) {
					result = LESS_THAN;					
				}
				else {
					String accessCode2 = entity2.getAccessCode();

					if ((accessCode2 == null) && (accessCode1 != null)) {
						result = GREATER_THAN;						
					}
					else {
						// This point is reached with both values null or both non-null. So if
						// accessCode1 is null here, accessCode2 is null too, and compareTo is
						// never called with a null argument.
						result = (accessCode1 == null) ? VALUES_EQUAL : accessCode1.compareTo(accessCode2);
						
						if (result == VALUES_EQUAL) {
							String identifier1 = entity1.getIdentifier();
							
							if ((identifier1 == null) && (entity2.getIdentifier() != null)) {
								result = LESS_THAN;
							}
							else {
								String identifier2 = entity2.getIdentifier();
								
								if ((identifier2 == null) && (identifier1 != null)) {
									result = GREATER_THAN;
								}
								else {
									result = (identifier1 == null) ? VALUES_EQUAL : identifier1.compareTo(identifier2);

									if (result == VALUES_EQUAL) {
										String displayName1 = entity1.getDisplayName();
										
										if ((displayName1 == null) && (entity2.getDisplayName() != null)) {
											result = LESS_THAN;
										}
										else {
											String displayName2 = entity2.getDisplayName();
											
											if ((displayName2 == null) && (displayName1 != null)) {
												result = GREATER_THAN;
											}
											else {
												result = (displayName1 == null) ? VALUES_EQUAL : displayName1.compareTo(displayName2);
											}
										}
									}
								}
							}
						}
					}
				}
			}
			
			return result;
	};

	/**
	 * Compares {@link SACOEntity}s as expected in a tour (by sort hint, identifier, access code, and display name).<br>
	 * <br>
	 * null component values are handled as follows: If only the first entity has a null value in one of its 
	 * components, it is considered to be less than the second one; if only the second entity has a 
	 * null value, it is considered to be less than the first one; if both have, the component counts as equal.
	 */
	public static final Comparator<SACOEntity> TOUR_COMPARATOR = (entity1, entity2) -> {
			// This follows the same null rules as DEFAULT_ENTITY_COMPARATOR, but the identifier
			// decides before the access code. Entities with equal sort hints are therefore ordered
			// by identifier.
			int result = entity1.getSortHint().compareTo(entity2.getSortHint());
			 
			if (result == VALUES_EQUAL) {
				String identifier1 = entity1.getIdentifier();
				
				if ((identifier1 == null) && (entity2.getIdentifier() != null)) {
					result = LESS_THAN;
				}
				else {
					String identifier2 = entity2.getIdentifier();
					
					if ((identifier2 == null) && (identifier1 != null)) {
						result = GREATER_THAN;
					}
					else {
						result = (identifier1 == null) ? VALUES_EQUAL : identifier1.compareTo(identifier2);
						
						if (result == VALUES_EQUAL) {
							String accessCode1 = entity1.getAccessCode();
							
							if ((accessCode1 == null) && (entity2.getAccessCode() != null)) {
								result = LESS_THAN;
							}
							else {
								String accessCode2 = entity2.getAccessCode();

								if ((accessCode2 == null) && (accessCode1 != null)) {
									result = GREATER_THAN;
								}
								else {
									result = (accessCode1 == null) ? VALUES_EQUAL : accessCode1.compareTo(accessCode2);

									if (result == VALUES_EQUAL) {
										String displayName1 = entity1.getDisplayName();
										
										if ((displayName1 == null) && (entity2.getDisplayName() != null)) {
											result = LESS_THAN;
										}
										else {
											String displayName2 = entity2.getDisplayName();

											if ((displayName2 == null) && (displayName1 != null)) {
												result = GREATER_THAN;
											}
											else {
												result = (displayName1 == null) ? VALUES_EQUAL : displayName1.compareTo(displayName2);
											}
										}
									}
								}
							}
						}
					}
				}
			}
			
			return result;
	};

	/** 
	 * Compares {@link SACOLanguage}s by language code and locale identifier.<br>
	 * <br>
	 * null values are handled as follows: If only the first language has a null value for the locale 
	 * identifier, it is considered to be less than the second one; if only the second language 
	 * has a null value, it is considered to be less than the first one; if both have, they count as equal.
	 */
	public static final Comparator<SACOLanguage> LANGUAGE_COMPARATOR = (language1, language2) -> {
			String langCode1 = language1.getLangCode();			
			// Language codes must not be null. Only the locale identifier gets the null handling.
			int result = langCode1.compareTo(language2.getLangCode());
			 
			if (result == VALUES_EQUAL) {
				String localeIdentifier1 = language1.getLocaleIdentifier();
				
				if ((localeIdentifier1 == null) && (language2.getLocaleIdentifier() != null)) {
					result = LESS_THAN;
				}
				else {
					String localeIdentifier2 = language2.getLocaleIdentifier();
					
					if ((localeIdentifier2 == null) && (localeIdentifier1 != null)) {
						result = GREATER_THAN;
					}
					else {
						result = (localeIdentifier1 == null) ? VALUES_EQUAL : localeIdentifier1.compareTo(localeIdentifier2);
					}
				}
			}
			
			return result;
	};

	/**
	 * Returns the value of a custom attribute of an entity, or null, if it does not exist.
	 */
	private static String getCustomAttribute(String name, SACOEntity entity) {
		// A null name returns null before the entity is touched. Otherwise the entity must not be
		// null, because its slot names are read without a check.
		if (name == null) {
			return null;
		}
		
		String value = null;
		
		// Slots are checked from 0 to 9, and the first one whose name matches, ignoring case,
		// wins. A slot with a null name never matches. A matching slot with a null value still
		// ends the search and returns null.
		if (name.equalsIgnoreCase(entity.getCustom0Name())) {
			value = entity.getCustom0Value();
		}
		else if (name.equalsIgnoreCase(entity.getCustom1Name())) {
			value = entity.getCustom1Value();
		}
		else if (name.equalsIgnoreCase(entity.getCustom2Name())) {
			value = entity.getCustom2Value();
		}
		else if (name.equalsIgnoreCase(entity.getCustom3Name())) {
			value = entity.getCustom3Value();
		}
		else if (name.equalsIgnoreCase(entity.getCustom4Name())) {
			value = entity.getCustom4Value();
		}
		else if (name.equalsIgnoreCase(entity.getCustom5Name())) {
			value = entity.getCustom5Value();
		}
		else if (name.equalsIgnoreCase(entity.getCustom6Name())) {
			value = entity.getCustom6Value();
		}
		else if (name.equalsIgnoreCase(entity.getCustom7Name())) {
			value = entity.getCustom7Value();
		}
		else if (name.equalsIgnoreCase(entity.getCustom8Name())) {
			value = entity.getCustom8Value();
		}
		else if (name.equalsIgnoreCase(entity.getCustom9Name())) {
			value = entity.getCustom9Value();
		}
		
		return value;
	}

	/**
	 * HashMap subclass with only one difference: all methods take a key's toString() result
	 * and treat that result in a case-insensitive manner. The lower-case string representation
	 * is used as key to access the underlying Map.
	 */
	private static class CaseInsensitiveMap extends HashMap<String, String> {
		/**
		 * Note: if the specified Map contains keys that are identical, ignoring case, only one
		 * of those keys will find its way into the new one (the selection of which is 
		 * unpredictable).
		 */
		public CaseInsensitiveMap(Map<? extends String, ? extends String> map) {
			super(map.size());
			
			// Entries go through the overriding put so that each key is lower-cased. Keys equal
			// ignoring case collapse into one entry.
			for (Map.Entry<? extends String, ? extends String> entry : map.entrySet()) put(entry.getKey(), entry.getValue());
		}
		
		public CaseInsensitiveMap(int size) {
			super(size);
		}
				
		@Override
		public String put(String key, String value)	{
			// Keys are lower-cased when stored and when looked up, so "ListCellSize" and
			// "listcellsize" address the same entry. keySet and entrySet show the lower-cased
			// keys.
			return super.put((key == null ? null : key.toLowerCase()), value);
		}

		@Override
		public String get(Object key) {
			return super.get((key == null ? null : key.toString().toLowerCase()));
		}

		@Override
		public boolean containsKey(Object key) {
			return super.containsKey((key == null ? null : key.toString().toLowerCase()));
		}

		@Override
		public String remove(Object key) {
			return super.remove((key == null ? null : key.toString().toLowerCase()));
		}
	}
	
	/**
	 * Creates a map with lower-case keys that contains the existing custom attributes of an entity.
	 */
	private static CaseInsensitiveMap getAttributeMap(SACOEntity entity) {
		// Slots with a null value are skipped. Unlike getCustomAttribute, a later slot overwrites
		// an earlier one whose name matches ignoring case, so with duplicate names the two lookups
		// can return different values. The initial size of 10 matches the number of slots.
		CaseInsensitiveMap attributeMap = new CaseInsensitiveMap(10);
		
		String value = entity.getCustom0Value();
		
		if (value != null) {
			attributeMap.put(entity.getCustom0Name(), value);
		}
		
		value = entity.getCustom1Value();
		
		if (value != null) {
			attributeMap.put(entity.getCustom1Name(), value);
		}

		value = entity.getCustom2Value();
		
		if (value != null) {
			attributeMap.put(entity.getCustom2Name(), value);
		}

		value = entity.getCustom3Value();
		
		if (value != null) {
			attributeMap.put(entity.getCustom3Name(), value);
		}
		
		value = entity.getCustom4Value();
		
		if (value != null) {
			attributeMap.put(entity.getCustom4Name(), value);
		}
		
		value = entity.getCustom5Value();
		
		if (value != null) {
			attributeMap.put(entity.getCustom5Name(), value);
		}
		
		value = entity.getCustom6Value();
		
		if (value != null) {
			attributeMap.put(entity.getCustom6Name(), value);
		}
		
		value = entity.getCustom7Value();
		
		if (value != null) {
			attributeMap.put(entity.getCustom7Name(), value);
		}
		
		value = entity.getCustom8Value();
		
		if (value != null) {
			attributeMap.put(entity.getCustom8Name(), value);
		}
		
		value = entity.getCustom9Value();
		
		if (value != null) {
			attributeMap.put(entity.getCustom9Name(), value);
		}
		
		return attributeMap;
	}

	/**
	 * Parses the specified string or the default value on failure. Does not accept
	 * arithmetic expressions (like "1+1").
	 */
	private static int parseInt(String input, int defaultValue) {
		if (input != null) {
			try {
				// Integer.parseInt accepts an optional sign but no surrounding spaces. "-3" gives
				// -3, while " 3" and "3.0" give the default.
				return Integer.parseInt(input);
			}
			catch (NumberFormatException e) { }
		}
		
		return defaultValue;
	}

	/**
	 * Returns an integer attribute's value from an entity or the specified default value,
	 * if no such attribute exists.
	 */
	private static int getIntAttribute(String attributeName, SACOEntity entity, int defaultValue) {
		if (entity != null) {
			return parseInt(getCustomAttribute(attributeName, entity), defaultValue);
		}
		else {
			return defaultValue;
		}
	}
	
	/**
	 * Returns an integer attribute's value from a map or the specified default value,
	 * if no such attribute exists.
	 */
	private static int getIntAttribute(String attributeName, Map<String, String> map, int defaultValue) {
		// The lookup uses the map's own get, so the name's case matters unless the map is a
		// CaseInsensitiveMap.
		if (map != null) {
			return parseInt(map.get(attributeName), defaultValue);
		}
		else
			return defaultValue;
	}

	/**
	 * Parses a boolean string ("yes", "1", "true") or returns the specified default value,
	 * if the string is null. Note that this method takes any non-null string that is not one
	 * of the three accepted values, including "no", "0", "false", and "#$%", as false!
	 */
	private static boolean parseBoolean(String input, boolean defaultValue) {
		boolean value;
		
		if (input != null) {
			// Only "yes" and "true" ignore case. "1" must match exactly, and values such as "on"
			// or "Y" count as false.
			value = "yes".equalsIgnoreCase(input) || "1".equals(input) || Boolean.parseBoolean(input);
		}
		else {
			value = defaultValue;
		}
		
		return value;
	}

	/**
	 * Returns a boolean attribute's value from an entity or the specified default value,
	 * if no such attribute exists.
	 */
	private static boolean getBooleanAttribute(String attributeName, SACOEntity entity, boolean defaultValue) {
		if (entity != null) {
			return parseBoolean(getCustomAttribute(attributeName, entity), defaultValue);
		}
		else {
			return defaultValue;
		}
	}

	/**
	 * Returns a boolean attribute's value from a map or the specified default value,
	 * if no such attribute exists.
	 */	
	private static boolean getBooleanAttribute(String attributeName, Map<String, String> map, boolean defaultValue) {
		if (map != null) {
			return parseBoolean(map.get(attributeName), defaultValue);
		}
		else {
			return defaultValue;
		}
	}

	/**
	 * Parses the specified string or the default value on failure. Does not accept
	 * arithmetic expressions (like "1+1").
	 */
	private static float parseFloat(String input, float defaultValue) {
		if (input != null) {
			try {
				// Float.parseFloat ignores surrounding whitespace, unlike parseInt. So " 4.5"
				// parses here, while " 4" as an int does not.
				return Float.parseFloat(input);
			}
			catch (NumberFormatException e) { }
		}
		
		return defaultValue;
	}

	/*
	 * Separators, property names, values and component names of the overlay configuration syntax.
	 */
	private static final String SEMICOLON = ";";
	private static final String COMMA = ",";
	private static final String EQUAL_SIGN = "=";
	private static final String OPENING_PARENTHESIS = "(";
	private static final String CLOSING_PARENTHESIS = ")";
	private static final String VAL_DISABLED = "disabled";
	private static final String VAL_ENABLED = "enabled";
	private static final String VAL_HIDDEN = "hidden";
	private static final String VAL_POPUP = "popup";
	private static final String VAL_SIMPLE = "simple";
	private static final String VAL_SKIP_DISABLED = "skip-disabled";
	private static final String VAL_JUMBO = "jumbo";
	private static final String VAL_LARGE = "large";
	private static final String VAL_MINI = "mini";
	private static final String VAL_NORMAL = "normal";
	private static final String PROP_AUTO_HIDE = "autoHide";
	private static final String PROP_AUTO_SHOW = "autoshow";
	private static final String PROP_TITLE = "title";
	private static final String PROP_BUTTONS = "buttons";
	private static final String PROP_SEEK_BAR = "seekBar";
	private static final String PROP_TYPE = "type";
	private static final String PROP_ATTRIBUTE = "attribute";
	private static final String PROP_SIZE = "size";
	private static final String PROP_COLOR = "color";
	private static final String PROP_MAX_LINES = "maxLines";
	private static final String OVERLAY_NAVIGATION = "navigation";
	private static final String OVERLAY_VOLUME = "volume";
	private static final String OVERLAY_CONTROLS = "controls";
	private static final String OVERLAY_FOLLOW_UP = "followUp";
	private static final String OVERLAY_LABEL = "label";
	
	/**
	 * Returns the first component, i.e., the first non-null string that starts with the specified
	 * string (case-sensitive), from an array of components or null, if none starts with the
	 * specified string.
	 */
	private static String findFirstComponent(String prefix, String[] components) {
		// The prefix test also accepts longer names. For example, "volumeX(autoHide=0)" matches
		// "volume", and "labels(...)" counts as a label component.
		for (int i = 0; i < components.length; i++) {
			if ((components[i] != null) && components[i].startsWith(prefix)) {
				return components[i];
			}
		}
		
		return null;
	}
	
	/**
	 * Parses the component string and returns a case-insensitive map containing the 'properties' 
	 * specified in its parentheses in the form of 'name=value'. Individual properties are expected
	 * to be separated by commas; malformed properties are ignored.<br>
	 * Returns null, if the component does not end with a closing parenthesis, contains no opening
	 * parenthesis, or has no properties between them.
	 */
	private static CaseInsensitiveMap getComponentProperties(String component) {
		if (!component.endsWith(CLOSING_PARENTHESIS)) {
			return null;
		}
		
		int openingParenthesisIndex = component.indexOf(OPENING_PARENTHESIS);
		
		// An opening parenthesis right before the closing one leaves nothing between them. For
		// "navigation()" the index is 10 and the length is 12, so 10 >= 10 returns null, and the
		// caller uses that component's defaults.
		if ((openingParenthesisIndex < 0) || (openingParenthesisIndex >= (component.length() - 2))) {
			return null;
		}
		
		String componentProperties = component.substring(openingParenthesisIndex + 1, component.length() - 1);
		// A property value cannot contain a comma, because the comma separates properties. Color
		// values must therefore be single colors here.
		String[] componentProps = componentProperties.split(COMMA);
		CaseInsensitiveMap props = new CaseInsensitiveMap(componentProps.length);
		
		for (String prop : componentProps) {
			// A pair must split into exactly two parts, so "autoHide" without a value, or "a=b=c",
			// is dropped. Neither side is trimmed, so "autoHide = 1" is stored under "autohide "
			// and is never found by name.
			String[] pair = prop.split(EQUAL_SIGN);
			
			if (pair.length == 2) {
				props.put(pair[0], pair[1]);
			}
		}
		
		return props;
	}
	
	/**
	 * Returns an overlay configuration object filled with a) the configuration attribute's defaults
	 * and b) any specified model properties from the presentation, or null, if no overlay configuration
	 * property is found or if the existing configuration property cannot be parsed.
	 */
	public static OverlayConfig getOverlayConfig(SACOPresentation presentation) {
		String overlayConfig = getCustomAttribute(ATTR_OVERLAY_CONFIG, presentation);
		
		if (overlayConfig == null) {
			return null;
		}
		
		try {
			return parseOverlayConfig(overlayConfig);
		}
		catch (RuntimeException e) {
			return null;
		}
	}
	
	/**
	 * Parses the overlay configuration and returns an overlay configuration object with 
	 * overridden default property values in it.<br>
	 * Components are separated by semicolons and identified by their name prefix; only the first
	 * navigation, volume, controls and follow-up component is used, while all label components are
	 * collected in their order. Properties are given in parentheses as comma-separated 'name=value'
	 * pairs. A component without valid properties uses its default values, components that are not
	 * specified are null.<br>
	 * <br>
	 * Example: "navigation(autoHide=1,title=displayName);volume(autoHide=0);controls(seekBar=hidden);label(autoHide=0,size=mini,attribute=displayName)"
	 */
	private static OverlayConfig parseOverlayConfig(String overlayConfig) throws RuntimeException {
		// Components are not trimmed. A space after a semicolon stops the next component from
		// matching its prefix, because prefix matching is case-sensitive and starts at the first
		// character.
		String[] components = overlayConfig.split(SEMICOLON);
		
		String componentSubstring = findFirstComponent(OVERLAY_NAVIGATION, components);
		OverlayConfig.NavigationOverlayConfig navigationOverlayConfig;
		
		if (componentSubstring != null) {
			CaseInsensitiveMap componentProperties = getComponentProperties(componentSubstring);
			
			if (componentProperties == null) {
				navigationOverlayConfig = OverlayConfig.NavigationOverlayConfig.DEFAULTS;
			}
			else {				
				// The title value is kept as given, case included. Only property names ignore
				// case.
				String titleSetting = componentProperties.get(PROP_TITLE);
								
				navigationOverlayConfig = new OverlayConfig.NavigationOverlayConfig(
					parseBoolean(componentProperties.get(PROP_AUTO_HIDE), OverlayConfig.NavigationOverlayConfig.DEFAULTS.autoHide), 
					(titleSetting == null) ? OverlayConfig.NavigationOverlayConfig.DEFAULTS.titleProperty : titleSetting
				);
			}
		}
		else {
			navigationOverlayConfig = null;
		}

		componentSubstring = findFirstComponent(OVERLAY_VOLUME, components);
		OverlayConfig.VolumeOverlayConfig volumeOverlayConfig;
		
		if (componentSubstring != null) {
			CaseInsensitiveMap componentProperties = getComponentProperties(componentSubstring);

			if (componentProperties == null) {
				volumeOverlayConfig = OverlayConfig.VolumeOverlayConfig.DEFAULTS;
			}
			else {
				volumeOverlayConfig = new OverlayConfig.VolumeOverlayConfig(
					parseBoolean(componentProperties.get(PROP_AUTO_HIDE), OverlayConfig.VolumeOverlayConfig.DEFAULTS.autoHide)
				);
			}
		}
		else {
			volumeOverlayConfig = null;
		}

		componentSubstring = findFirstComponent(OVERLAY_CONTROLS, components);
		OverlayConfig.ControlsOverlayConfig controlsOverlayConfig;

		if (componentSubstring != null) {
			CaseInsensitiveMap componentProperties = getComponentProperties(componentSubstring);
			
			if (componentProperties == null) {
				controlsOverlayConfig = OverlayConfig.ControlsOverlayConfig.DEFAULTS;
			}
			else {
				String prop = componentProperties.get(PROP_BUTTONS);
				
				// An unknown value falls back to the default, the same as a missing one. The same
				// rule applies to the seek bar, follow-up type and label size.
				OverlayConfig.ControlsButtonSetting buttonsProperty = ((prop == null) ? OverlayConfig.ControlsOverlayConfig.DEFAULTS.buttonSetting :
					("enabled".equalsIgnoreCase(prop) ? OverlayConfig.ControlsButtonSetting.ENABLED : 
					("skip-disabled".equalsIgnoreCase(prop) ? OverlayConfig.ControlsButtonSetting.SKIP_DISABLED :
					("hidden".equalsIgnoreCase(prop) ? OverlayConfig.ControlsButtonSetting.HIDDEN : 
					OverlayConfig.ControlsOverlayConfig.DEFAULTS.buttonSetting))));
				
				prop = componentProperties.get(PROP_SEEK_BAR);
				
				OverlayConfig.SeekbarSetting seekbarProperty = ((prop == null) ? OverlayConfig.ControlsOverlayConfig.DEFAULTS.seekbarSetting : 
					("enabled".equalsIgnoreCase(prop) ? OverlayConfig.SeekbarSetting.ENABLED : 
					("disabled".equalsIgnoreCase(prop) ? OverlayConfig.SeekbarSetting.DISABLED : 
					("hidden".equalsIgnoreCase(prop) ? OverlayConfig.SeekbarSetting.HIDDEN :
					OverlayConfig.ControlsOverlayConfig.DEFAULTS.seekbarSetting))));				
				
				controlsOverlayConfig = new OverlayConfig.ControlsOverlayConfig(
					parseBoolean(componentProperties.get(PROP_AUTO_HIDE), OverlayConfig.ControlsOverlayConfig.DEFAULTS.autoHide),
					buttonsProperty,
					seekbarProperty
				);
			}
		}
		else {
			controlsOverlayConfig = null;
		}

		componentSubstring = findFirstComponent(OVERLAY_FOLLOW_UP, components);
		OverlayConfig.FollowUpOverlayConfig followUpOverlayConfig;
		
		if (componentSubstring != null) {
			CaseInsensitiveMap componentProperties = getComponentProperties(componentSubstring);
			
			if (componentProperties == null) {
				followUpOverlayConfig = OverlayConfig.FollowUpOverlayConfig.DEFAULTS;
			}
			else {
				String prop = componentProperties.get(PROP_TYPE);
				OverlayConfig.FollowUpType typeProperty = ((prop == null) ? OverlayConfig.FollowUpOverlayConfig.DEFAULTS.type : 
					("popup".equalsIgnoreCase(prop) ? OverlayConfig.FollowUpType.POPUP :
					("simple".equalsIgnoreCase(prop) ? OverlayConfig.FollowUpType.SIMPLE :
					OverlayConfig.FollowUpOverlayConfig.DEFAULTS.type)));
				
				followUpOverlayConfig = new OverlayConfig.FollowUpOverlayConfig(
					parseBoolean(componentProperties.get(PROP_AUTO_HIDE), OverlayConfig.FollowUpOverlayConfig.DEFAULTS.autoHide),
					parseBoolean(componentProperties.get(PROP_AUTO_SHOW), OverlayConfig.FollowUpOverlayConfig.DEFAULTS.autoShow),
					typeProperty
				);
			}
		}
		else {
			followUpOverlayConfig = null;
		}
		
		List<OverlayConfig.OverlayLabelConfig> overlayLabelConfigs = null;
		List<String> overlayLabels = new LinkedList<String>();
		
		// Every label component is kept, in the order given. For the other components, only the
		// first match counts.
		for (int i = 0; i < components.length; i++) {
			// null components are ignored
			if ((components[i] != null) && components[i].startsWith(OVERLAY_LABEL)) {
				overlayLabels.add(components[i]);
			}
		}
		
		if (!overlayLabels.isEmpty()) {
			overlayLabelConfigs = new LinkedList<OverlayConfig.OverlayLabelConfig>();
			
			for (String componentString : overlayLabels) {
				CaseInsensitiveMap componentProperties = getComponentProperties(componentString);
				OverlayConfig.OverlayLabelConfig overlayLabelConfig;
				
				if (componentProperties == null) {
					overlayLabelConfig = OverlayConfig.OverlayLabelConfig.DEFAULTS;
				}
				else {
					String prop = componentProperties.get(PROP_SIZE);
					OverlayConfig.OverlayLabelSize labelSizeProperty = ((prop == null) ? OverlayConfig.OverlayLabelConfig.DEFAULTS.size : 
						("mini".equalsIgnoreCase(prop) ? OverlayConfig.OverlayLabelSize.MINI :
						("normal".equalsIgnoreCase(prop) ? OverlayConfig.OverlayLabelSize.NORMAL :
						("large".equalsIgnoreCase(prop) ? OverlayConfig.OverlayLabelSize.LARGE :
						("jumbo".equalsIgnoreCase(prop) ? OverlayConfig.OverlayLabelSize.JUMBO :
						OverlayConfig.OverlayLabelConfig.DEFAULTS.size)))));
					
					prop = componentProperties.get(PROP_ATTRIBUTE);
					
					overlayLabelConfig = new OverlayConfig.OverlayLabelConfig(
						parseBoolean(componentProperties.get(PROP_AUTO_HIDE), OverlayConfig.OverlayLabelConfig.DEFAULTS.autoHide),
						(prop == null ? OverlayConfig.OverlayLabelConfig.DEFAULTS.attributeName : prop),
						labelSizeProperty,
						parseColor(componentProperties.get(PROP_COLOR), OverlayConfig.OverlayLabelConfig.DEFAULTS.color),
						parseInt(componentProperties.get(PROP_MAX_LINES), OverlayConfig.OverlayLabelConfig.DEFAULTS.maxLines)
						
					);
				}

				overlayLabelConfigs.add(overlayLabelConfig);
			}
		}
		
		// Components absent from the string are passed as null. The label list is null, not empty,
		// when there is no label component.
		return new OverlayConfig(navigationOverlayConfig, volumeOverlayConfig, controlsOverlayConfig, followUpOverlayConfig, overlayLabelConfigs);
	}

	/**
	 * Returns the value of the attribute of the presentation element with the specified name. The 
	 * name of the attribute is not case-sensitive. null is returned if no such attribute exists.<br>
	 * <br>
	 * Supported, non-custom, attributes are:<br>
	 * <br>
	 * identifier ({@link SACOEntity#getIdentifier()})<br>
	 * displayname ({@link SACOEntity#getDisplayName()})<br>
	 * accesscode ({@link SACOEntity#getAccessCode()})<br>
	 * shortdescriptiontext ({@link SACOPresentation#getShortDescriptionText()})<br>
	 * longdescriptiontext ({@link SACOPresentation#getLongDescriptionText()})<br>
	 * <br>
	 * All other names are treated as names of custom attributes. 
	 */
	public static String getAttribute(String attributeName, SACOPresentation presentation) {
		// An empty name returns null before the custom lookup. The built-in names take precedence
		// over a custom attribute with the same name, ignoring case.
		if ((attributeName == null) || (attributeName.length() == 0)) {
			return null;
		}
		
		if ("displayname".equalsIgnoreCase(attributeName)) {
			return presentation.getDisplayName();
		}
		else if ("identifier".equalsIgnoreCase(attributeName)) {
			return presentation.getIdentifier();
		}
		else if ("accesscode".equalsIgnoreCase(attributeName)) {
			return presentation.getAccessCode();
		}
		else if ("shortdescriptiontext".equalsIgnoreCase(attributeName)) {
			return presentation.getShortDescriptionText();
		}
		else if ("longdescriptiontext".equalsIgnoreCase(attributeName)) {
			return presentation.getLongDescriptionText();
		}
		else {
			return getCustomAttribute(attributeName, presentation); // returns null if no such attribute exists
		}
	}
	
	/**
	 * Parses a comma-separated string representation of a {@link ColorPair} and returns it. Returns 
	 * {@link ColorPair#DEFAULT_TEXT_COLORS} for a null string; colors that are missing or cannot be 
	 * parsed are taken from the default colors.
	 */
	private static ColorPair parseColorPair(String colorPair) {
		if (colorPair != null) {
			String[] colorStrings = colorPair.split(COMMA);

			// split drops trailing empty strings, so "," yields an empty array and the defaults.
			// An empty string yields one empty element whose parse fails, which gives the default
			// first color. Entries after the second are ignored. For example, "#000000" gives
			// black plus the default second color.
			if (colorStrings.length > 0) {
				if (colorStrings.length == 1) { // accept only one color (and use the default second color)
					return new ColorPair(parseColor(colorStrings[0], ColorPair.DEFAULT_TEXT_COLORS.first), ColorPair.DEFAULT_TEXT_COLORS.second);
				}
				else {
					return new ColorPair(parseColor(colorStrings[0], ColorPair.DEFAULT_TEXT_COLORS.first), parseColor(colorStrings[1], ColorPair.DEFAULT_TEXT_COLORS.second));
				}
			}
		}
		
		return ColorPair.DEFAULT_TEXT_COLORS;		
	}

	/**
	 * Parses the specified string or the default color on failure.<br>
	 * <br>
	 * Note that this method uses {@link Color#parseColor(String)} after trimming the string.
	 */
	public static int parseColor(String colorString, int defaultColor) {
		if (colorString != null) {
			try {
				return Color.parseColor(colorString.trim()); // trim() removes leading and trailing spaces
			}
			catch (IllegalArgumentException e) { }
		}
		
		return defaultColor;
	}

	/**
	 * Returns the value of the textColors attribute of a presentation element. If this attribute is not
	 * specified, or if its (string) value is not correctly formatted, default colors are returned.
	 */
	public static ColorPair getTextColors(SACOEntity entity) {
		return parseColorPair(getCustomAttribute(ATTR_TEXT_COLORS, entity));
	}

	/**
	 * Returns the value of the locationDescription attribute of a presentation element.
	 */
	public static String getLocationDescription(SACOEntity entity) {
		return getCustomAttribute(ATTR_LOCATION_DESCRIPTION, entity);
	}

	/**
	 * Returns the value of the displayNameLong attribute of a presentation element.
	 */
	public static String getLongDisplayName(SACOEntity entity) {
		return getCustomAttribute(ATTR_DISPLAY_NAME_LONG, entity);
	}

	/**
	 * @deprecated The attribute artistName is considered deprecated and should no longer be used.
	 */
	@Deprecated
	public static String getArtistName(SACOEntity entity) {
		return getCustomAttribute(ATTR_ARTIST_NAME, entity);
	}
	
	/**
	 * Returns the value of the listMinimumVisibleRows attribute of a presentation container.<br>
	 * This settings controls the minimum number of visible rows of container lists.
	 */
	public static int getMinimumListRows(SACOContainer container, int defaultValue) {
		// A null container or a non-integer value gives defaultValue.
		return getIntAttribute(ATTR_LIST_MIN_ROWS, container, defaultValue);
	}

	/**
	 * Returns the value of the listMinimumVisibleRows attribute of a presentation exhibit.<br>
	 * This settings controls the minimum number of visible rows of exhibit lists.
	 */
	public static int getMinimumListRows(SACOExhibit exhibit, int defaultValue) {
		return getIntAttribute(ATTR_LIST_MIN_ROWS, exhibit, defaultValue);
	}
	
	/**
	 * Returns the value of the secondaryAccessModule custom attribute of the specified container,
	 * or null, if no such attribute exists.
	 */
	public static String getSecondaryAccessModule(SACOContainer container) {
		return getCustomAttribute(ATTR_SECONDARY_ACCESS_MODULE, container);
	}
	
	/**
	 * Returns an object with the specified thumbnail frame settings, or the default settings
	 * if the values equal them.
	 */
	private static ImageFrameSettings getIconStyle(int borderWidth, int borderColor, float cornerRadius) {
		// The shared default instance is returned when all three values equal it. The radius is
		// compared as an exact float, so 4.0 and 4.0001 differ.
		if ((ImageFrameSettings.DEFAULT_SETTINGS.borderWidth == borderWidth) && (ImageFrameSettings.DEFAULT_SETTINGS.borderColor == borderColor) 
				&& (ImageFrameSettings.DEFAULT_SETTINGS.cornerRadius == cornerRadius))
		{
			return ImageFrameSettings.DEFAULT_SETTINGS;
		}
		else {
			return new ImageFrameSettings(borderWidth, borderColor, cornerRadius);
		}
	}

	/**
	 * Builds a list item template by parsing its style attributes from a key-value map. Keys are
	 * not case-sensitive, but values might be.
	 */
	public static StyledListAdapter.ListItemTemplate createListItemTemplate(Map<String, String> attributeMap) {
		// The caller's map is copied rather than changed, and it must not be null. A map that is
		// already case-insensitive is used directly.
		if (!(attributeMap instanceof CaseInsensitiveMap)) {
			attributeMap = new CaseInsensitiveMap(attributeMap);
		}
		
		StyledListAdapter.ListItemTemplate listItemTemplate = new StyledListAdapter.ListItemTemplate();
		String attribute;
		
		// An unrecognised or missing size or style leaves the template's own default in place.
		attribute = attributeMap.get(ATTR_LIST_CELL_SIZE);
		
		if (attribute != null) {
			if (SIZE_MINI.equalsIgnoreCase(attribute)) {
				listItemTemplate.size = ListItemSize.MINI;
			}
			else if (SIZE_NORMAL.equalsIgnoreCase(attribute)) {
				listItemTemplate.size = ListItemSize.NORMAL;
			}
			else if (SIZE_LARGE.equalsIgnoreCase(attribute)) {
				listItemTemplate.size = ListItemSize.LARGE;
			}
			else if (SIZE_JUMBO.equalsIgnoreCase(attribute)) {
				listItemTemplate.size = ListItemSize.JUMBO;
			}
		}
		
		attribute = attributeMap.get(ATTR_LIST_CELL_STYLE);
		
		if (attribute != null) {
			if (STYLE_CLASSIC.equalsIgnoreCase(attribute)) {
				listItemTemplate.style = ListItemStyle.CLASSIC;
			}
			else if (STYLE_CLASSIC_REVERSE.equalsIgnoreCase(attribute)) {
				listItemTemplate.style = ListItemStyle.CLASSIC_REVERSE;
			}
			else if (STYLE_MODERN.equalsIgnoreCase(attribute)) {
				listItemTemplate.style = ListItemStyle.MODERN;
			}
			else if (STYLE_MODERN_REVERSE.equalsIgnoreCase(attribute)) {
				listItemTemplate.style = ListItemStyle.MODERN_REVERSE;
			}
			else if (STYLE_SEGMENTED.equalsIgnoreCase(attribute)) {
				listItemTemplate.style = ListItemStyle.SEGMENTED_BUTTON;
			}
		}

		attribute = attributeMap.get(ATTR_LIST_CELL_GRADIENT);
		
		if (attribute != null) {
			listItemTemplate.enabledStyle = GradientBackground.DEFAULT_STYLE.mutate(attribute);
		}
		
		attribute = attributeMap.get(ATTR_LIST_CELL_SELECTED_GRADIENT);
		
		if (attribute != null) {
			listItemTemplate.pressedStyle = GradientBackground.PRESSED_STYLE.mutate(attribute);
		}
		
		attribute = attributeMap.get(ATTR_LIST_CELL_TEXT_COLORS);
		
		// This is assigned even when the attribute is missing. In that case it receives the
		// default text colors.
		listItemTemplate.textColorsEnabled = ModelUtil.parseColorPair(attribute);
		
		attribute = attributeMap.get(ATTR_LIST_CELL_ICON_SETTINGS);
		
		if (attribute != null) {
			// The combined setting takes precedence, for example "1,#FF0000,4.5" for border width,
			// border color and corner radius. With any other count the defaults apply, and the
			// deprecated separate attributes are not read.
			String[] iconSettings = attribute.split(COMMA);
			
			if (iconSettings.length == 3) {
				listItemTemplate.iconStyle = ModelUtil.getIconStyle(ModelUtil.parseInt(iconSettings[0], ImageFrameSettings.DEFAULT_SETTINGS.borderWidth), 
					ModelUtil.parseColor(iconSettings[1], ImageFrameSettings.DEFAULT_SETTINGS.borderColor), ModelUtil.parseFloat(iconSettings[2], ImageFrameSettings.DEFAULT_SETTINGS.cornerRadius));
			}
			else {
				listItemTemplate.iconStyle = ImageFrameSettings.DEFAULT_SETTINGS;
			}
		}
		else {
			// The deprecated attributes are used only if the width or the radius is present. A
			// border color given alone keeps the default frame.
			if (attributeMap.containsKey(ATTR_LIST_CELL_CLASSIC_ICON_BORDER_WIDTH) || attributeMap.containsKey(ATTR_LIST_CELL_CLASSIC_ICON_CORNER_RADIUS)) { // both or one provided
				listItemTemplate.iconStyle = ModelUtil.getIconStyle(ModelUtil.getIntAttribute(ATTR_LIST_CELL_CLASSIC_ICON_BORDER_WIDTH, attributeMap, ImageFrameSettings.DEFAULT_SETTINGS.borderWidth), 
					ModelUtil.parseColor(attributeMap.get(ATTR_LIST_CELL_CLASSIC_ICON_BORDER_COLOR), ImageFrameSettings.DEFAULT_SETTINGS.borderColor), 
					ModelUtil.parseFloat(attributeMap.get(ATTR_LIST_CELL_CLASSIC_ICON_CORNER_RADIUS), ImageFrameSettings.DEFAULT_SETTINGS.cornerRadius));
			}
			else {
				listItemTemplate.iconStyle = ImageFrameSettings.DEFAULT_SETTINGS;
			}
		}
		
		/*
		 * The accessory setting is only applied to classic styles.
		 */
		if (listItemTemplate.style.isClassic) {
			// This must run after the style is resolved above. Otherwise it would test the
			// template's initial style instead of the configured one.
			listItemTemplate.enableDecoration = ModelUtil.getBooleanAttribute(ATTR_LIST_CELL_SHOWS_ACCESSORY, attributeMap, listItemTemplate.enableDecoration);
		}	
			
		return listItemTemplate;
	}
	
	/**
	 * Returns a new ListItemTemplate with attributes as defined in the specified entity.
	 */
	public static StyledListAdapter.ListItemTemplate getListItemTemplate(SACOContainer entity) {
		return createListItemTemplate(getAttributeMap(entity));
	}

	/**
	 * Returns a new ListItemTemplate with attributes as defined in the specified entity.
	 */
	public static StyledListAdapter.ListItemTemplate getListItemTemplate(SACOExhibit entity) {
		return createListItemTemplate(getAttributeMap(entity));
	}
	
	/**
	 * Returns whether the first presentation of the specified exhibit should be hidden
	 * (true, if the attribute is not specified).
	 */
	public static boolean getHideFirstPresentation(SACOExhibit exhibit) {
		// A missing attribute or a null exhibit gives true. Any present value other than yes, 1 or
		// true shows the first presentation.
		return ModelUtil.getBooleanAttribute(ModelUtil.ATTR_HIDE_FIRST_PRESENTATION, exhibit, true);
	}
	
	/**
	 * Returns whether the keypad of the specified topic container is a global one or a local one 
	 * (only accepting input corresponding to the associated topic).
	 */
	public static boolean getKeypadIsGlobal(SACOContainer topic, boolean defaultValue) {
		/*
		 * Without a container, the keypad is always global and the default value is not applied.
		 */
		return ((topic == null) ? true : ModelUtil.getBooleanAttribute(ModelUtil.ATTR_KEYPAD_IS_GLOBAL, topic, defaultValue));
	}

	/**
	 * Returns whether the keypad of the specified topic container should display the item title.
	 */
	public static boolean getKeypadDisplaysItemTitle(SACOContainer topic, boolean defaultValue) {
		// A null topic gives defaultValue here, unlike getKeypadIsGlobal, which forces true.
		return ModelUtil.getBooleanAttribute(ModelUtil.ATTR_KEYPAD_SHOULD_DISPLAY_ITEM_TITLE, topic, defaultValue);
	}

	/**
	 * Returns whether the keypad of the specified topic container should indicate activity while
	 * looking up the corresponding exhibit.
	 */
	public static boolean getKeypadIndicatesActivity(SACOContainer topic, boolean defaultValue) {
		return ModelUtil.getBooleanAttribute(ModelUtil.ATTR_KEYPAD_SHOULD_INDICATE_ACTIVITY, topic, defaultValue);
	}

	/**
	 * Returns whether the keypad of the specified topic container should play a key sound when a
	 * key is entered.
	 */
	public static boolean getKeypadPlaysKeySound(SACOContainer topic, boolean defaultValue) {
		return ModelUtil.getBooleanAttribute(ModelUtil.ATTR_KEYPAD_SHOULD_PLAY_KEY_SOUND, topic, defaultValue);
	}

	/**
	 * Returns the latency between keypad key input and the start of the search for a
	 * corresponding exhibit.
	 */
	public static int getKeypadLookupLatency(SACOContainer topic, int defaultValue) {
		// A missing attribute, a null topic or a non-integer value gives defaultValue. Negative
		// values are passed through unchanged.
		return ModelUtil.getIntAttribute(ModelUtil.ATTR_KEYPAD_LOOKUP_LATENCY, topic, defaultValue);
	}
	
	/**
	 * Combines the specified values to a keypad colors object, or returns the default colors
	 * if the values equal them.
	 */
	private static Keypad.KeypadColors getKeypadColors(int colorNormal, int colorValid, int colorInvalid) {
		if ((Keypad.KeypadColors.DEFAULT_COLORS.normal == colorNormal) && (Keypad.KeypadColors.DEFAULT_COLORS.valid == colorValid) 
				&& (Keypad.KeypadColors.DEFAULT_COLORS.invalid == colorInvalid))
		{
			return Keypad.KeypadColors.DEFAULT_COLORS;
		}
		else {
			return new Keypad.KeypadColors(colorNormal, colorValid, colorInvalid);
		}		
	}

	/**
	 * Returns a Keypad.KeypadColors instance with normal, valid, and invalid keypad colors of 
	 * the specified container, or the default colors, if the specified container reference is null
	 * or the keypadColors attribute does not contain exactly three colors.
	 */
	public static Keypad.KeypadColors getKeypadColors(SACOContainer topic) {
		if (topic == null) {
			return Keypad.KeypadColors.DEFAULT_COLORS;
		}
		else {
			String customKeypadColors = getCustomAttribute(ModelUtil.ATTR_KEYPAD_COLORS, topic);
					
			if (customKeypadColors != null) {
				// Exactly three comma-separated colors are expected, in the order normal, valid,
				// invalid, for example "#FFFFFF,#00FF00,#FF0000". Any other count returns the
				// defaults without reading the deprecated attributes. A single unparsable entry
				// falls back to its own default only.
				String[] keypadColorStrings = customKeypadColors.split(COMMA);
				
				if (keypadColorStrings.length == 3) {
					return getKeypadColors(ModelUtil.parseColor(keypadColorStrings[0], Keypad.KeypadColors.DEFAULT_COLORS.normal), ModelUtil.parseColor(keypadColorStrings[1], Keypad.KeypadColors.DEFAULT_COLORS.valid),
							ModelUtil.parseColor(keypadColorStrings[2], Keypad.KeypadColors.DEFAULT_COLORS.invalid));
				}
				else {
					return Keypad.KeypadColors.DEFAULT_COLORS;
				}
			}
			else {
				// The deprecated single-color attributes are read only when keypadColors is
				// absent. Each one falls back to its own default.
				return getKeypadColors(ModelUtil.getColorAttribute(ModelUtil.ATTR_KEYPAD_COLOR_NORMAL, topic, Keypad.KeypadColors.DEFAULT_COLORS.normal),
										ModelUtil.getColorAttribute(ModelUtil.ATTR_KEYPAD_COLOR_VALID, topic, Keypad.KeypadColors.DEFAULT_COLORS.valid),
										ModelUtil.getColorAttribute(ModelUtil.ATTR_KEYPAD_COLOR_INVALID, topic, Keypad.KeypadColors.DEFAULT_COLORS.invalid));
			}
		}
	}

	/**
	 * Returns the color denoted by the specified color string attribute value or defaultColor,
	 * if no such attribute exists or it cannot be parsed.
	 */
	private static int getColorAttribute(String attributeName, SACOEntity entity, int defaultColor) {
		// A missing or unparsable value gives defaultColor. The string is trimmed before parsing.
		if (entity != null) {
			return parseColor(getCustomAttribute(attributeName, entity), defaultColor);
		}
		else {
			return defaultColor;
		}
	}

	/**
	 * Returns the identifier of the banner image of the entity, or null, if no banner image is 
	 * associated with this entity.
	 */
	public static String getBannerImageIdentifier(SACOEntity entity) {
		return getCustomAttribute(ModelUtil.ATTR_BANNER_IMAGE_ID, entity);
	}

	/**
	 * Returns a map containing all UI strings of this language, parsed from its JSON representation,
	 * or null, if no UI strings are specified or they cannot be parsed.
	 */
	public static Map<String, String> getUIStrings(SACOLanguage languageObject) {
		String uiStringsJSON = languageObject.getUiStrings();
		
		if (uiStringsJSON != null) {
			final JSONTokener tokener = new JSONTokener(uiStringsJSON);
			
			try {
				// A JSONException on any entry discards the whole map and returns null. No partial
				// map is returned.
				final JSONObject jsonObject = (JSONObject) tokener.nextValue();
				final HashMap<String, String> map = new HashMap<String, String>();
				final Iterator<String> idIterator = jsonObject.keys();
				
				while (idIterator.hasNext()) {
					String id = idIterator.next();
					map.put(id, jsonObject.getString(id));
				}
				
				return map;
			}
			catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
		return null;
	}

	/**
	 * Returns whether auto rotation is enabled for the specified presentation (false by default).
	 */
	public static boolean isAutoRotationEnabled(SACOPresentation presentation) {
		return parseBoolean(getCustomAttribute(ATTR_ENABLE_AUTO_ROTATION, presentation), false);
	}

	/**
	 * Returns whether landscape orientation is forced for the specified presentation (false by default).
	 */
	public static boolean isLandscapeOrientationForced(SACOPresentation presentation) {
		return parseBoolean(getCustomAttribute(ATTR_FORCE_LANDSCAPE, presentation), false);
	}

	/**
	 * Returns whether swiping is enabled for the presentation of the specified image (false by default).
	 */
	public static boolean isSwipeEnabled(SACOPSingleImage image) {
		// The attribute is read from the image's presentation, not from the image itself. The same
		// applies to zoom and decoration.
		return parseBoolean(getCustomAttribute(ATTR_IMAGE_SWIPE_ENABLED, image.getPresentation()), false);
	}

	/**
	 * Returns whether zooming is enabled for the presentation of the specified image (false by default).
	 */
	public static boolean isZoomEnabled(SACOPSingleImage image) {
		return parseBoolean(getCustomAttribute(ATTR_IMAGE_ZOOM_ENABLED, image.getPresentation()), false);
	}

	/**
	 * Returns whether the image decoration is enabled for the presentation of the specified image
	 * (false by default).
	 */
	public static boolean isDecorationEnabled(SACOPSingleImage image) {
		return parseBoolean(getCustomAttribute(ATTR_IMAGE_DECORATION_ENABLED, image.getPresentation()), false);
	}
	
}
