/*
 * Abstract base of the model types stored in the sacoentity table, holding their shared attributes
 * (access code, display name, identifier, descriptions, sort hint and ten custom name/value pairs)
 * and four to-one relations, all loaded lazily. Attribute getters check areAttributesInited and
 * call initAttributes, and the mapper's mapAttributes sets all of these fields in one pass.
 * Relation getters call initRelation with their relation name, and mapRelation fills the field for
 * a matching name, or every relation when the name is null. getAll and collectValues both query
 * the sacoentity table.
 */
package de.ixlavan.sophia.model;

import android.database.sqlite.SQLiteDatabase;

import java.util.List;

/**
 * Rows of sacoentity carry a type value, and getAll accepts seven of them; subclass mappers extend
 * the attribute and relation mapping by calling the methods of SACOEntityMapper first.
 */
public abstract class SACOEntity extends ModelProxy
{
	/* To-one relation image */
	private SACOAStandardImage image;

	/* To-one relation language */
	private SACOLanguage language;

	/* To-one relation parentContainer */
	private SACOContainer parentContainer;

	/* To-one relation thumbnail */
	private SACOAThumbnailImage thumbnail;

	/* Own attributes */
	private String accessCode;
	/**
	 * The custom fields form ten slots, 0 to 9, each a name string and a value string read from
	 * the matching columns, for example custom3name and custom3value for slot 3.
	 */
	private String custom0Name;
	private String custom0Value;
	private String custom1Name;
	private String custom1Value;
	private String custom2Name;
	private String custom2Value;
	private String custom3Name;
	private String custom3Value;
	private String custom4Name;
	private String custom4Value;
	private String custom5Name;
	private String custom5Value;
	private String custom6Name;
	private String custom6Value;
	private String custom7Name;
	private String custom7Value;
	private String custom8Name;
	private String custom8Value;
	private String custom9Name;
	private String custom9Value;
	private String displayName;
	private String identifier;
	private String longDescriptionText;
	private String shortDescriptionText;
	/**
	 * Boxed Integer, so it may be null; unboxing it into an int without a check throws
	 * NullPointerException.
	 */
	private Integer sortHint;

	/* Base table name */
	public static final String BASE_TABLE_NAME = "sacoentity";

	/* Relation names */
	public static final String REL_IMAGE = "sacoastandardimage_image_id";
	public static final String REL_LANGUAGE = "sacolanguage_language_id";
	/**
	 * This column is the one SACOContainer's children relation searches by, so parentContainer and
	 * children are the two ends of one link.
	 */
	public static final String REL_PARENT_CONTAINER = "sacocontainer_parentcontainer_id";
	public static final String REL_THUMBNAIL = "sacoathumbnailimage_thumbnail_id";

	/* Attribute names */
	public static final String ATTR_ACCESS_CODE = "accesscode";
	/**
	 * Attribute names are the sacoentity column names read by mapAttributes; unlike subclass
	 * attributes such as sacocontainer__childordering they carry no type prefix.
	 */
	public static final String ATTR_CUSTOM_0_NAME = "custom0name";
	public static final String ATTR_CUSTOM_0_VALUE = "custom0value";
	public static final String ATTR_CUSTOM_1_NAME = "custom1name";
	public static final String ATTR_CUSTOM_1_VALUE = "custom1value";
	public static final String ATTR_CUSTOM_2_NAME = "custom2name";
	public static final String ATTR_CUSTOM_2_VALUE = "custom2value";
	public static final String ATTR_CUSTOM_3_NAME = "custom3name";
	public static final String ATTR_CUSTOM_3_VALUE = "custom3value";
	public static final String ATTR_CUSTOM_4_NAME = "custom4name";
	public static final String ATTR_CUSTOM_4_VALUE = "custom4value";
	public static final String ATTR_CUSTOM_5_NAME = "custom5name";
	public static final String ATTR_CUSTOM_5_VALUE = "custom5value";
	public static final String ATTR_CUSTOM_6_NAME = "custom6name";
	public static final String ATTR_CUSTOM_6_VALUE = "custom6value";
	public static final String ATTR_CUSTOM_7_NAME = "custom7name";
	public static final String ATTR_CUSTOM_7_VALUE = "custom7value";
	public static final String ATTR_CUSTOM_8_NAME = "custom8name";
	public static final String ATTR_CUSTOM_8_VALUE = "custom8value";
	public static final String ATTR_CUSTOM_9_NAME = "custom9name";
	public static final String ATTR_CUSTOM_9_VALUE = "custom9value";
	public static final String ATTR_DISPLAY_NAME = "displayname";
	public static final String ATTR_IDENTIFIER = "identifier";
	public static final String ATTR_LONG_DESCRIPTION_TEXT = "longdescriptiontext";
	public static final String ATTR_SHORT_DESCRIPTION_TEXT = "shortdescriptiontext";
	/**
	 * The only attribute read with getInteger; the others are read with getString.
	 */
	public static final String ATTR_SORT_HINT = "sorthint";

	/* Constructor */
	public SACOEntity(SACOEntityMapper m, Integer id)
	{
		// Registers the four to-one relation names; subclass constructors register their own names
		// after this call returns.
		super(m, id);
		this.registerRelations(REL_IMAGE, REL_LANGUAGE, REL_PARENT_CONTAINER, REL_THUMBNAIL);
	}

	/**
	 * The attribute "accessCode".
	 */
	public String getAccessCode()
	{
		// Attributes load all together: the first getter called runs initAttributes, which covers
		// every field here, and later calls skip it while areAttributesInited reports true.
		if (!this.areAttributesInited())
			this.initAttributes();
		return this.accessCode;
	}

	/**
	 * The attribute "custom0Name".
	 */
	public String getCustom0Name()
	{
		// Every custom getter uses the same check, so reading getCustom0Name first also loads
		// custom0Value and the other slots.
		if (!this.areAttributesInited())
			this.initAttributes();
		return this.custom0Name;
	}

	/**
	 * The attribute "custom0Value".
	 */
	public String getCustom0Value()
	{
		if (!this.areAttributesInited())
			this.initAttributes();
		return this.custom0Value;
	}

	/**
	 * The attribute "custom1Name".
	 */
	public String getCustom1Name()
	{
		if (!this.areAttributesInited())
			this.initAttributes();
		return this.custom1Name;
	}

	/**
	 * The attribute "custom1Value".
	 */
	public String getCustom1Value()
	{
		if (!this.areAttributesInited())
			this.initAttributes();
		return this.custom1Value;
	}

	/**
	 * The attribute "custom2Name".
	 */
	public String getCustom2Name()
	{
		if (!this.areAttributesInited())
			this.initAttributes();
		return this.custom2Name;
	}

	/**
	 * The attribute "custom2Value".
	 */
	public String getCustom2Value()
	{
		if (!this.areAttributesInited())
			this.initAttributes();
		return this.custom2Value;
	}

	/**
	 * The attribute "custom3Name".
	 */
	public String getCustom3Name()
	{
		if (!this.areAttributesInited())
			this.initAttributes();
		return this.custom3Name;
	}

	/**
	 * The attribute "custom3Value".
	 */
	public String getCustom3Value()
	{
		if (!this.areAttributesInited())
			this.initAttributes();
		return this.custom3Value;
	}

	/**
	 * The attribute "custom4Name".
	 */
	public String getCustom4Name()
	{
		if (!this.areAttributesInited())
			this.initAttributes();
		return this.custom4Name;
	}

	/**
	 * The attribute "custom4Value".
	 */
	public String getCustom4Value()
	{
		if (!this.areAttributesInited())
			this.initAttributes();
		return this.custom4Value;
	}

	/**
	 * The attribute "custom5Name".
	 */
	public String getCustom5Name()
	{
		if (!this.areAttributesInited())
			this.initAttributes();
		return this.custom5Name;
	}

	/**
	 * The attribute "custom5Value".
	 */
	public String getCustom5Value()
	{
		if (!this.areAttributesInited())
			this.initAttributes();
		return this.custom5Value;
	}

	/**
	 * The attribute "custom6Name".
	 */
	public String getCustom6Name()
	{
		if (!this.areAttributesInited())
			this.initAttributes();
		return this.custom6Name;
	}

	/**
	 * The attribute "custom6Value".
	 */
	public String getCustom6Value()
	{
		if (!this.areAttributesInited())
			this.initAttributes();
		return this.custom6Value;
	}

	/**
	 * The attribute "custom7Name".
	 */
	public String getCustom7Name()
	{
		if (!this.areAttributesInited())
			this.initAttributes();
		return this.custom7Name;
	}

	/**
	 * The attribute "custom7Value".
	 */
	public String getCustom7Value()
	{
		if (!this.areAttributesInited())
			this.initAttributes();
		return this.custom7Value;
	}

	/**
	 * The attribute "custom8Name".
	 */
	public String getCustom8Name()
	{
		if (!this.areAttributesInited())
			this.initAttributes();
		return this.custom8Name;
	}

	/**
	 * The attribute "custom8Value".
	 */
	public String getCustom8Value()
	{
		if (!this.areAttributesInited())
			this.initAttributes();
		return this.custom8Value;
	}

	/**
	 * The attribute "custom9Name".
	 */
	public String getCustom9Name()
	{
		if (!this.areAttributesInited())
			this.initAttributes();
		return this.custom9Name;
	}

	/**
	 * The attribute "custom9Value".
	 */
	public String getCustom9Value()
	{
		if (!this.areAttributesInited())
			this.initAttributes();
		return this.custom9Value;
	}

	/**
	 * The attribute "displayName".
	 */
	public String getDisplayName()
	{
		if (!this.areAttributesInited())
			this.initAttributes();
		// Returns null until initAttributes has run; the check above ensures that has happened
		// before the read.
		return this.displayName;
	}

	/**
	 * The attribute "identifier".
	 */
	public String getIdentifier()
	{
		if (!this.areAttributesInited())
			this.initAttributes();
		return this.identifier;
	}

	/**
	 * The attribute "longDescriptionText".
	 */
	public String getLongDescriptionText()
	{
		if (!this.areAttributesInited())
			this.initAttributes();
		return this.longDescriptionText;
	}

	/**
	 * The attribute "shortDescriptionText".
	 */
	public String getShortDescriptionText()
	{
		if (!this.areAttributesInited())
			this.initAttributes();
		return this.shortDescriptionText;
	}

	/**
	 * The attribute "sortHint".
	 */
	public Integer getSortHint()
	{
		if (!this.areAttributesInited())
			this.initAttributes();
		// May be null, see the field.
		return this.sortHint;
	}

	/**
	 * The relation "image".
	 */
	public SACOAStandardImage getImage()
	{
		// initRelation must run before the field is read; if getRelationInfo finds nothing for the
		// stored id, image keeps its prior value, null on a new proxy.
		this.initRelation(REL_IMAGE);
		return this.image;
	}

	/**
	 * The relation "language".
	 */
	public SACOLanguage getLanguage()
	{
		this.initRelation(REL_LANGUAGE);
		return this.language;
	}

	/**
	 * The relation "parentContainer".
	 */
	public SACOContainer getParentContainer()
	{
		// The referenced row must map to a SACOContainer subtype, otherwise the cast in
		// mapRelation throws ClassCastException.
		this.initRelation(REL_PARENT_CONTAINER);
		return this.parentContainer;
	}

	/**
	 * The relation "thumbnail".
	 */
	public SACOAThumbnailImage getThumbnail()
	{
		this.initRelation(REL_THUMBNAIL);
		return this.thumbnail;
	}

	/**
	 * Returns a list containing all instances of type SACOEntity.
	 */
	public static List<? extends SACOEntity> getAll(DocumentBase db, SQLiteDatabase ddb, Filter filter)
	{
		// Wraps the caller's filter: for a filter X the query matches (type is one of the seven
		// names) AND X, so a SACOExhibit row is returned only if it also passes X.
		filter = new Filter(Filter.Type.AND)
				.add(new Filter(Filter.Type.OR)
						.add("type", "SACOExhibitContainer")
						.add("type", "SACOSubject")
						.add("type", "SACOTourContainer")
						.add("type", "SACOGuidingPresentation")
						.add("type", "SACOStandardPresentation")
						.add("type", "SACOExhibit")
						.add("type", "SACOAdditionalPresentation")
				)
				.add(filter);

		// The result mixes several concrete classes under the abstract type; concrete classes such
		// as SACOExhibit call ModelProxy.getAll instead.
		return ModelProxy.getAllSubtypes(db, SACOEntity.class, SACOEntity.BASE_TABLE_NAME, ddb, filter);
	}

	/**
	 * Collects the values of the given attribute from the instances matching the filter.
	 */
	public static List<String> collectValues(String attr, SQLiteDatabase ddb, Filter filter)
	{
		// Reads the given attribute column from matching sacoentity rows and returns the values as
		// strings; unlike getAll, no type restriction is added here.
		return Mapper.collectValues(attr, SACOEntity.BASE_TABLE_NAME, ddb, filter);
	}

	/**
	 * The corresponding mapper class.
	 */
	public static abstract class SACOEntityMapper extends Mapper
	{
		/* Constructor */
		public SACOEntityMapper(SQLiteDatabase ddb)
		{
			// mapAttributes below assigns all 26 attribute fields, each with getString except
			// sortHint, and calls no super method.
			super(ddb);
		}

		/**
		 * Performs the initialization of attributes.
		 */
		protected void mapAttributes(ModelProxy entity)
		{
			((SACOEntity) entity).accessCode = this.getString(ATTR_ACCESS_CODE);
			((SACOEntity) entity).custom0Name = this.getString(ATTR_CUSTOM_0_NAME);
			((SACOEntity) entity).custom0Value = this.getString(ATTR_CUSTOM_0_VALUE);
			((SACOEntity) entity).custom1Name = this.getString(ATTR_CUSTOM_1_NAME);
			((SACOEntity) entity).custom1Value = this.getString(ATTR_CUSTOM_1_VALUE);
			((SACOEntity) entity).custom2Name = this.getString(ATTR_CUSTOM_2_NAME);
			((SACOEntity) entity).custom2Value = this.getString(ATTR_CUSTOM_2_VALUE);
			((SACOEntity) entity).custom3Name = this.getString(ATTR_CUSTOM_3_NAME);
			((SACOEntity) entity).custom3Value = this.getString(ATTR_CUSTOM_3_VALUE);
			((SACOEntity) entity).custom4Name = this.getString(ATTR_CUSTOM_4_NAME);
			((SACOEntity) entity).custom4Value = this.getString(ATTR_CUSTOM_4_VALUE);
			((SACOEntity) entity).custom5Name = this.getString(ATTR_CUSTOM_5_NAME);
			((SACOEntity) entity).custom5Value = this.getString(ATTR_CUSTOM_5_VALUE);
			((SACOEntity) entity).custom6Name = this.getString(ATTR_CUSTOM_6_NAME);
			((SACOEntity) entity).custom6Value = this.getString(ATTR_CUSTOM_6_VALUE);
			((SACOEntity) entity).custom7Name = this.getString(ATTR_CUSTOM_7_NAME);
			((SACOEntity) entity).custom7Value = this.getString(ATTR_CUSTOM_7_VALUE);
			((SACOEntity) entity).custom8Name = this.getString(ATTR_CUSTOM_8_NAME);
			((SACOEntity) entity).custom8Value = this.getString(ATTR_CUSTOM_8_VALUE);
			((SACOEntity) entity).custom9Name = this.getString(ATTR_CUSTOM_9_NAME);
			((SACOEntity) entity).custom9Value = this.getString(ATTR_CUSTOM_9_VALUE);
			((SACOEntity) entity).displayName = this.getString(ATTR_DISPLAY_NAME);
			((SACOEntity) entity).identifier = this.getString(ATTR_IDENTIFIER);
			((SACOEntity) entity).longDescriptionText = this.getString(ATTR_LONG_DESCRIPTION_TEXT);
			((SACOEntity) entity).shortDescriptionText = this.getString(ATTR_SHORT_DESCRIPTION_TEXT);
			((SACOEntity) entity).sortHint = this.getInteger(ATTR_SORT_HINT);
		}

		/**
		 * Performs the initialization of relations.
		 */
		protected void mapRelation(DocumentBase db, String name, ModelProxy entity)
		{
			// Each block runs when the name matches or is null, so a call with REL_LANGUAGE fills
			// only language while a null name fills all four; no super method is called here.
			if (name == null || REL_IMAGE.equals(name))
			{
				// getInteger reads the foreign key id from the column named by REL_IMAGE; image
				// and thumbnail both resolve in sacoasset, and the cast selects the expected asset
				// type.
				Integer id = this.getInteger(REL_IMAGE);
				ProxyInfo info = this.getRelationInfo(id, "sacoasset");
				if (info != null)
					((SACOEntity) entity).image = (SACOAStandardImage) ModelProxy.getInstance(db, info, this);
			}
			if (name == null || REL_LANGUAGE.equals(name))
			{
				Integer id = this.getInteger(REL_LANGUAGE);
				ProxyInfo info = this.getRelationInfo(id, "sacolanguage");
				if (info != null)
					((SACOEntity) entity).language = (SACOLanguage) ModelProxy.getInstance(db, info, this);
			}
			if (name == null || REL_PARENT_CONTAINER.equals(name))
			{
				Integer id = this.getInteger(REL_PARENT_CONTAINER);
				// The parent is resolved in sacoentity itself, since containers are stored in the
				// same table as their children.
				ProxyInfo info = this.getRelationInfo(id, SACOEntity.BASE_TABLE_NAME);
				if (info != null)
					((SACOEntity) entity).parentContainer = (SACOContainer) ModelProxy.getInstance(db, info, this);
			}
			if (name == null || REL_THUMBNAIL.equals(name))
			{
				Integer id = this.getInteger(REL_THUMBNAIL);
				// Resolved in sacoasset like image, but cast to SACOAThumbnailImage.
				ProxyInfo info = this.getRelationInfo(id, "sacoasset");
				if (info != null)
					((SACOEntity) entity).thumbnail = (SACOAThumbnailImage) ModelProxy.getInstance(db, info, this);
			}
		}

		/**
		 * Returns the base table name.
		 */
		protected String getBaseTableName()
		{
			// SACOContainerMapper and SACOExhibitMapper inherit this, so their types share the
			// sacoentity table, the same table they pass to getAll.
			return SACOEntity.BASE_TABLE_NAME;
		}
	}
}
