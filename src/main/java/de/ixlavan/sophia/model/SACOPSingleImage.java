/*
 * Models a single-image presentable with animation settings, an optional audio track and a list of
 * standard images. The four animation attributes are filled together by mapAttributes, after the
 * inherited presentable attributes, the first time a getter finds attributes uninitialised. The
 * audio track comes from a foreign key into sacoasset. The images are collected through a join
 * table linking images and single-image presentations. Both relations are resolved lazily by
 * mapRelation when their getter calls initRelation.
 */
package de.ixlavan.sophia.model;

import android.database.sqlite.SQLiteDatabase;

import java.util.List;

@DataMapper(SACOPSingleImage.SACOPSingleImageMapper.class)
public class SACOPSingleImage extends SACOPresentable {

	/**
	 * Column names read in mapAttributes as a boolean, a float, a string and an integer
	 * respectively.
	 */
	public static final String ATTR_ANIMATED = "sacopsingleimage__animated";
	public static final String ATTR_ANIMATION_DURATION = "sacopsingleimage__animationduration";
	public static final String ATTR_ANIMATION_IMAGE_ORDER = "sacopsingleimage__animationimageorder";
	public static final String ATTR_ANIMATION_REPEAT_COUNT = "sacopsingleimage__animationrepeatcount";
	public static final String REL_AUDIO_TRACK = "sacopsingleimage__sacoaaudiotrack_audiotrack_id";
	/**
	 * Only used to register and select the images relation; the lookup itself goes through the
	 * join-table columns.
	 */
	private static final String REL_IMAGES = "sacopsingleimage__sacoastandardimage_images_id";
	private Boolean animated;
	private Float animationDuration;
	private String animationImageOrder;
	private Integer animationRepeatCount;
	private SACOAAudioTrack audioTrack;
	private List<SACOAStandardImage> images;

	public SACOPSingleImage(SACOPSingleImageMapper mapper, Integer id) {
		super(mapper, id);
		registerRelations(REL_AUDIO_TRACK,REL_IMAGES);

	}

	public Boolean getAnimated() {
		if (!areAttributesInited())
			initAttributes();
		return animated;
	}

	public Float getAnimationDuration() {
		if (!areAttributesInited())
			initAttributes();
		return animationDuration;
	}

	public String getAnimationImageOrder() {
		if (!areAttributesInited())
			initAttributes();
		return animationImageOrder;
	}

	public Integer getAnimationRepeatCount() {
		if (!areAttributesInited())
			initAttributes();
		return animationRepeatCount;
	}

	public SACOAAudioTrack getAudioTrack() {
		initRelation(REL_AUDIO_TRACK);
		return audioTrack;
	}

	public List<SACOAStandardImage> getImages() {
		initRelation(REL_IMAGES);
		return images;
	}

	public static List<? extends SACOPSingleImage> getAll(
			DocumentBase documentBase, SQLiteDatabase db, Filter filter) {
		return ModelProxy.getAll(documentBase, SACOPSingleImage.class,
				"sacopresentable", db, filter);
	}

	public static class SACOPSingleImageMapper extends SACOPresentableMapper {

		public SACOPSingleImageMapper(SQLiteDatabase db) {
			super(db);
		}

		@Override
		protected void mapAttributes(ModelProxy source) {
			// Presentable attributes are mapped first, so one initAttributes call fills both the
			// inherited fields and these four.
			super.mapAttributes(source);
			SACOPSingleImage sacopSingleImage = (SACOPSingleImage) source;
			sacopSingleImage.animated = getBoolean(ATTR_ANIMATED);
			sacopSingleImage.animationDuration = getFloat(ATTR_ANIMATION_DURATION);
			sacopSingleImage.animationImageOrder = getString(ATTR_ANIMATION_IMAGE_ORDER);
			sacopSingleImage.animationRepeatCount = getInteger(ATTR_ANIMATION_REPEAT_COUNT);
		}

		@Override
		protected void mapRelation(DocumentBase documentBase, String relation,
				ModelProxy source) {
			super.mapRelation(documentBase, relation, source);

			ModelProxy instance;
			ProxyInfo proxyInfo;
			List<? extends ModelProxy> instances;
			List<ProxyInfo> proxyInfos;

			if (relation == null || REL_AUDIO_TRACK.equals(relation)) {
				// A stored audio track id without a matching sacoasset row leaves the field unset.
				proxyInfo = getRelationInfo(getInteger(REL_AUDIO_TRACK),
						"sacoasset");
				if (proxyInfo != null) {
					instance = ModelProxy.getInstance(documentBase, proxyInfo,
							this);
					((SACOPSingleImage) source).audioTrack = (SACOAAudioTrack) instance;
				}
			}
			
			if (relation == null || REL_IMAGES.equals(relation)) {
				// The join table and its image and presentation id columns are passed along with
				// this presentation's id. The resulting proxies are built from sacoasset as
				// SACOAStandardImage instances.
				Integer id = source.getId();
				// many-to-many relation resolved through a join table
				proxyInfos = getRelationInfos(id,
						"sacoasset",
						"sacoastandardimage_singleimagepresentations___sacopsingleimage_images",
						"sacoastandardimage_id", "sacopsingleimage_id");
				instances = ModelProxy.getInstances(documentBase, proxyInfos,
						this, SACOAStandardImage.class);
				((SACOPSingleImage) source).images = (List<SACOAStandardImage>) instances;
			}

		}

	}

}
