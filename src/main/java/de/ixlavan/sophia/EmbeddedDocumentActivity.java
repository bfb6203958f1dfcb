package de.ixlavan.sophia;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import de.ixlavan.sophia.access.AccessModule;
import de.ixlavan.sophia.access.AttachAccessModule;
import de.ixlavan.sophia.access.KeypadAccessModule;
import de.ixlavan.sophia.access.ListAccessModule;
import de.ixlavan.sophia.app.AppConfig;
import de.ixlavan.sophia.content.ContentIdentifier;
import de.ixlavan.sophia.content.ContentListener;
import de.ixlavan.sophia.content.ContentState;
import de.ixlavan.sophia.document.Document;
import de.ixlavan.sophia.document.DocumentIdentifier;
import de.ixlavan.sophia.fragment.BaseDocumentFragment;
import de.ixlavan.sophia.fragment.ContentDownloadFragment;
import de.ixlavan.sophia.fragment.ExhibitFragment;
import de.ixlavan.sophia.fragment.LanguageSelectionFragment;
import de.ixlavan.sophia.fragment.LanguageViewFragment;
import de.ixlavan.sophia.fragment.TourFragment;
import de.ixlavan.sophia.fragment.TourSelectionFragment;
import de.ixlavan.sophia.model.Filter;
import de.ixlavan.sophia.model.SACOAccess;
import de.ixlavan.sophia.model.SACOAttachAccess;
import de.ixlavan.sophia.model.SACOContainer;
import de.ixlavan.sophia.model.SACOEntity;
import de.ixlavan.sophia.model.SACOExhibit;
import de.ixlavan.sophia.model.SACOGuidingPresentation;
import de.ixlavan.sophia.model.SACOKeypadAccess;
import de.ixlavan.sophia.model.SACOLanguage;
import de.ixlavan.sophia.model.SACOPresentation;
import de.ixlavan.sophia.service.ContentService;
import de.ixlavan.sophia.util.ModelUtil;
import de.ixlavan.sophia.util.RoutingUtils;
import de.ixlavan.sophia.widget.NavigationBar;

import java.io.File;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import timber.log.Timber;

/**
 * Embedded document activity used to display documents within an {@link SOPHiATabbedActivity}
 */
public class EmbeddedDocumentActivity extends SOPHiADocumentActivity implements LanguageSelectionFragment.LanguageSelectionListener,
                                                                                TourSelectionFragment.TourSelectionListener,
                                                                                TourFragment.TourListener,
                                                                                AccessModule.AccessModuleHandler,
                                                                                AttachAccessModule.PluginActionHandler,
                                                                                SOPHiATabbedActivity.BackButtonHandler,
                                                                                LanguageViewFragment.LanguageViewListener,
                                                                                ContentListener {
	/** The name for the root title key */
	public static final String ROOT_TITLE = "EmbeddedDocumentActivity.rootTitle";
	/** Key value for a tab's name */
	public static final String TAB_NAME = "EmbeddedDocumentActivity.tabName";
	/** The key for the document content */
	public static final String DOCUMENT_CONTENT = "EmbeddedDocumentActivity.documentContent";
	/** Key value for the HTML file name */
	public static final String HTML_FILE_NAME = "EmbeddedDocumentActivity.htmlFileName";
	/** Key value for the HTML tab content */
	public static final String HTML_TAB_CONTENT = "EmbeddedDocumentActivity.htmlTabContent";
	/** Key value for force the use of a the keypad when navigating the root containers */
	public static final String FORCE_KEYPAD = "EmbeddedDocumentActivity.forceKeypad";
	/** Key value for choosing whether the use keypad switch should be used */
	public static final String USE_KEYPAD_SWITCH = "EmbeddedDocumentActivity.useKeypadSwitch";

	private static final String LOG_TAG = "sophia";
	/** Key name for whether the back button is currently being displayed */
	private static final String IS_DISPLAYING_BACK_BUTTON = "EmbeddedDocumentActivity.isDisplayingBackButton";
	/** Key name for the currently selected language (by it's language code) */
	private static final String ACTIVE_LANGUAGE = "EmbeddedDocumentActivity.activeLanguageCode";
	/** Key name for whether the secondary access module is being displayed instead of the primary one */
	private static final String IS_DISPLAYING_SECONDARY_ACCESS_MODULE = "EmbeddedDocumentActivity.isDisplayingSecondaryAccessModule";
	/** Key name for the displayed title */
	private static final String DISPLAYED_TITLE = "EmbeddedDocumentActivity.displayedTitle";
	/** Key name for the currently replaced fragment's tag */
	private static final String REPLACED_FRAGMENT_TAG = "replacedFragmentTag";
	/** The fragment tag used by the download view */
	private static final String DOWNLOAD_VIEW = "downloadView";
	/** The fragment tag used by the language selection view */
	private static final String LANGUAGE_SELECTION = "languageSelection";
	/** The fragment tag used by the tour selection view */
	private static final String TOUR_SELECTION = "tourSelection";
	/** The fragment tag used by the tour view */
	private static final String TOUR_VIEW = "tourView";
	/** The fragment tag used by the container view */
	private static final String CONTAINER_VIEW = "containerView";
	/** The fragment tag used by the exhibit view */
	private static final String EXHIBIT_VIEW = "exhibitView";
	/** The fragment tag used by the language view */
	private static final String LANGUAGE_VIEW = "languageSelection";
	/** Bundle key name for the container ID */
	private static final String CONTAINER_ID = "containerID";
	/**
	 * {@link Bundle} key name for the secondary access module if one has been specified.
	 */
	private static final String SECONDARY_ACCESS_MODULE = "secondaryAccessModule";
	/** Bundle key name for the exhibit identifier */
	private static final String EXHIBIT_ID = "exhibitId";
	/** Key value for whether the container is forced to display the keypad */
	private static final String CONTAINER_KEYPAD_FORCED = "containerKeypadForced";
	/** Key value for whether a root fragment is displayed */
	private static final String HAS_ROOT_FRAGMENT = "hasRootFragment";
	/** Request code for a container's introduction */
	private static final int REQUEST_INTRO = 1;
	/** Request code for an exhibit's first presentation */
	private static final int REQUEST_EXHIBIT_INTRO = 2;
	/** Generic no ID value */
	private static final int NO_ID = 0;
	/** Whether the back button is currently being displayed */
	private boolean isDisplayingBackButton;
	/**
	 * Title for the root view, read from the intent.
	 */
	private String rootTitle;
	/**
	 * Document content from the intent, passed on to the download view.
	 */
	private Bundle docContent;
	/** The language code of the selected language */
	private String activeLanguageCode;
	/** The name given to this activity's tab */
	private String tabName;
	/**
	 * Whether the secondary access module is being displayed instead
	 * of the primary one.
	 */
	private boolean isDisplayingSecondaryAccessModule;
	/**
	 * The secondary access module if one has been specified.
	 */
	private String secondaryAccessModule;
	/** The name of the currently replaced fragment */
	private String replacedFragmentTag;
	/** The currently displayed exhibit ID */
	private int exhibitId;
	/** The currently displayed container ID */
	private int containerID;
	/** Whether a container requires the container to be displayed using the keypad */
	private boolean containerKeypadForced;
	/** Whether the root container should be shown on the keypad or not */
	private boolean forceRootKeypad;
	/** Whether to use the keypad switch button, even if a secondary access module is not defined */
	private boolean useKeypadSwitch;
	/** The title being displayed */
	private CharSequence displayedTitle;
	/** Whether content has been checked */
	private boolean isContentChecked;
	/**
	 * Whether a root fragment is shown; later fragments are pushed onto the back stack.
	 */
	private boolean hasRootFragment = false;

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		final Intent intent = getIntent();
		rootTitle = intent.getStringExtra(ROOT_TITLE);
		tabName = intent.getStringExtra(TAB_NAME);
		docContent = intent.getBundleExtra(DOCUMENT_CONTENT);
		forceRootKeypad = getIntent().getBooleanExtra(FORCE_KEYPAD, false);
		useKeypadSwitch = getIntent().getBooleanExtra(USE_KEYPAD_SWITCH, false);

		// Navigation state comes from the saved state, while title, tab name, content and keypad
		// options are always read from the intent.
		if (savedInstanceState != null) {
			activeLanguageCode = savedInstanceState.getString(ACTIVE_LANGUAGE);
			displayedTitle = savedInstanceState.getCharSequence(DISPLAYED_TITLE);
			isDisplayingSecondaryAccessModule = savedInstanceState.getBoolean(IS_DISPLAYING_SECONDARY_ACCESS_MODULE, false);
			replacedFragmentTag = savedInstanceState.getString(REPLACED_FRAGMENT_TAG);
			isDisplayingBackButton = savedInstanceState.getBoolean(IS_DISPLAYING_BACK_BUTTON);
			containerID = savedInstanceState.getInt(CONTAINER_ID);
			exhibitId = savedInstanceState.getInt(EXHIBIT_ID);
			hasRootFragment = savedInstanceState.getBoolean(HAS_ROOT_FRAGMENT);
			secondaryAccessModule = savedInstanceState.getString(SECONDARY_ACCESS_MODULE);
			containerKeypadForced = savedInstanceState.getBoolean(CONTAINER_KEYPAD_FORCED);
		}

		// A back button handler is registered with the parent only when a tab name was given, and
		// onDestroy removes it under the same name.
		if (tabName != null) {
			((SOPHiATabbedActivity)getParent()).addBackButtonHandler(tabName, this);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		// The title is shown by the parent, so it is reapplied on every resume; displayedTitle may
		// be null on first start.
		getParent().setTitle(displayedTitle);

		// Content is checked once per resume, because onPause clears the flag. Without a bound
		// service the check is left to onServiceConnected.
		if (!isContentChecked && isContentServiceAvailable()) {
			checkContent();
		}
	}

	@Override
	protected void onPostResume() {
		super.onPostResume();

		// The download view gets the post-resume callback passed on explicitly, if it is shown.
		final ContentDownloadFragment fragment = (ContentDownloadFragment)getSupportFragmentManager().findFragmentByTag(DOWNLOAD_VIEW);

		if (fragment != null) {
			fragment.onPostResume();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();

		// The navigation bar belongs to the parent and is shared, so the switch this tab showed is
		// hidden on pause. checkContent shows it again on the next resume under the same
		// condition.
		if ((secondaryAccessModule != null) || (useKeypadSwitch && hasRootFragment && (getSupportFragmentManager().getBackStackEntryCount() == 0))) {
			hideAccessModuleSwitch();
		}

		isContentChecked = false;
	}

	@Override
	public void onServiceConnected(final ContentService service) {
		// A saved language is reapplied only when the document has none active. Fragments are
		// built only on the initial life cycle, because on recreation the restored fragments are
		// already present.
		if (checkContent()) {
			if (activeLanguageCode != null) {
				final Document document = service.getDocument(getDocumentIdentifier());
				if ((document != null) && (document.getActiveLanguageCode() == null)) {
					document.activateLanguageByCode(activeLanguageCode);
				}
			}

			if (isInitialLifeCycle()) {
				onContentAvailable();
			}
		}
	}

	/**
	 * Method for checking whether the content is available by obtaining the {@link ContentService}
	 * for the document and then checking if the document is otherwise available.
	 * If the content is not available, then a {@link ContentDownloadFragment} is used to download or
	 * wait for the required content.
	 *
	 * @return {@code true} if the content is available, {@code false} if not
	 */
	@SuppressWarnings("ConstantConditions")
	private boolean checkContent() {
		isContentChecked = true;

		final ContentService contentService = getContentService();
		final Document document = contentService.getDocument(getDocumentIdentifier());

		if (document == null) {
			ContentDownloadFragment fragment = (ContentDownloadFragment)getSupportFragmentManager().findFragmentByTag(DOWNLOAD_VIEW);

			if (fragment == null) {

				final FragmentManager fragmentManager = getSupportFragmentManager();
				// Clears the whole back stack: popping inclusively from entry 0 removes every
				// entry. The download view then replaces the content as the new root.
				fragmentManager.popBackStack(0, FragmentManager.POP_BACK_STACK_INCLUSIVE);

				final Bundle htmlTabBundle = getIntent().getBundleExtra(HTML_TAB_CONTENT);
				final String htmlFile;

				if (htmlTabBundle != null) {
					final AppConfig.TabContent tabContent = AppConfig.TabContent.fromBundle(htmlTabBundle);
					final ContentIdentifier tabContentIdentifier = tabContent.getContentIdentifier();

					if (contentService.getContentState(tabContentIdentifier) == ContentState.INSTALLED) {
						final String contentPath = contentService.getContentPath(tabContentIdentifier);
						final String htmlPath = getIntent().getStringExtra(HTML_FILE_NAME);
						htmlFile = Uri.fromFile(new File(contentPath, htmlPath)).toString();
					} else {
						// If the exact tab content is not installed, the closest installed match
						// is used. With no match the download view gets a null file.
						final ContentIdentifier bestMatch = contentService.findBestMatch(tabContentIdentifier);

						if (bestMatch != null) {
							final String contentPath = contentService.getContentPath(bestMatch);
							final String htmlPath = getIntent().getStringExtra(HTML_FILE_NAME);
							htmlFile = Uri.fromFile(new File(contentPath, htmlPath)).toString();
						} else {
							htmlFile = null;
						}
					}
				} else {
					htmlFile = null;
				}

				final Bundle bundle = new Bundle();
				bundle.putString("htmlFile", htmlFile);
				bundle.putBundle("documentContent", docContent);

				fragment = new ContentDownloadFragment();
				fragment.setArguments(bundle);
				fragmentManager.beginTransaction().replace(android.R.id.content, fragment, DOWNLOAD_VIEW).commit();
				// The download view is not counted as a root, so the first fragment shown once
				// content is ready becomes the root again.
				hasRootFragment = false;

				isDisplayingSecondaryAccessModule = false;
				replacedFragmentTag = null;

				setTitle(rootTitle);
			}
		} else if ((secondaryAccessModule != null) || (useKeypadSwitch && hasRootFragment && (getSupportFragmentManager().getBackStackEntryCount() == 0))) {
			showAccessModuleSwitch();
		}

		// A document that exists but is not open returns false without showing the download view.
		return (document != null) && document.isOpen();
	}

	@Override
	protected void onSaveInstanceState(final Bundle outState) {
		super.onSaveInstanceState(outState);

		if (activeLanguageCode != null) {
			outState.putString(ACTIVE_LANGUAGE, activeLanguageCode);
		}

		if (displayedTitle != null) {
			outState.putCharSequence(DISPLAYED_TITLE, displayedTitle);
		}

		outState.putBoolean(IS_DISPLAYING_BACK_BUTTON, isDisplayingBackButton);

		if (tabName != null) {
			outState.putString(TAB_NAME, tabName);
		}

		outState.putBoolean(IS_DISPLAYING_SECONDARY_ACCESS_MODULE, isDisplayingSecondaryAccessModule);
		outState.putString(SECONDARY_ACCESS_MODULE, secondaryAccessModule);
		outState.putInt(CONTAINER_ID, containerID);
		outState.putBoolean(CONTAINER_KEYPAD_FORCED, containerKeypadForced);
		outState.putString(REPLACED_FRAGMENT_TAG, replacedFragmentTag);
		outState.putInt(EXHIBIT_ID, exhibitId);
		outState.putBoolean(HAS_ROOT_FRAGMENT, hasRootFragment);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		if (tabName != null) {
			((SOPHiATabbedActivity)getParent()).removeBackButtonListener(tabName);
		}
	}

	@Override
	public boolean handleBackButtonPressed() {
		// Returns false when no back button is shown, so the parent handles the press.
		if (isDisplayingBackButton) {
			return popTopFragment();
		} else {
			return false;
		}
	}

	@Override
	public void onBackPressed() {
		// Back presses go to the parent, which decides whether this tab pops a fragment.
		getParent().onBackPressed();
	}

	private boolean popTopFragment() {
		final FragmentManager fragmentManager = getSupportFragmentManager();
		fragmentManager.findFragmentById(android.R.id.content);
		// Popped immediately rather than queued, so the fragment now in the content area can be
		// inspected right below.
		final boolean result = fragmentManager.popBackStackImmediate();
		if (result) {

			// The secondary module is added with a plain add and no back stack entry, so popping
			// the stack leaves it in place over the restored fragment; it has to be removed here
			// and the toggle state reset.
			if (isDisplayingSecondaryAccessModule) {
				final Fragment displayedFragment = fragmentManager.findFragmentByTag(SECONDARY_ACCESS_MODULE);
				if (displayedFragment != null) {
					// Remove the access module fragment that was added on top of the primary access module
					// (The secondary one should never be added to the back stack by itself.)
					final FragmentManager fm = getSupportFragmentManager();
					fm.beginTransaction().remove(displayedFragment).commit();
				}

				isDisplayingSecondaryAccessModule = false;
				replacedFragmentTag = null;
			}

			final boolean noBackStack;
			if (fragmentManager.getBackStackEntryCount() == 0) {
				noBackStack = true;
			} else {
				noBackStack = false;
			}

			if (noBackStack) {
				setBackButtonVisibility(false);
				if (useKeypadSwitch) {
					showAccessModuleSwitch();
				}
			}

			final Fragment nextFragment = fragmentManager.findFragmentById(android.R.id.content);
			// Attach modules take the whole screen, so tabs and navigation are hidden and any
			// orientation is allowed.
			if (nextFragment instanceof AttachAccessModule) {
				((SOPHiATabbedActivity)getParent()).hideTabsAndNavigation();
				requestOrientation(ActivityOrientation.UNSPECIFIED);
			} else {

				// The switch state stored in the fields belonged to the popped fragment, so it is
				// derived again from the container of the module that is now visible.
				if (nextFragment instanceof AccessModule) {
					final AccessModule accessModule = (AccessModule)nextFragment;

					final SACOContainer container = accessModule.getContainer();

					if (container != null) {
						secondaryAccessModule = ModelUtil.getSecondaryAccessModule(container);
						isDisplayingSecondaryAccessModule = SECONDARY_ACCESS_MODULE.equals(nextFragment.getTag());
						containerID = container.getId();

						if (secondaryAccessModule != null) {
							showAccessModuleSwitch();
						} else {
							hideAccessModuleSwitch();
						}
					} else {
						secondaryAccessModule = null;
						isDisplayingSecondaryAccessModule = false;
						containerID = NO_ID;

						// At the root with the keypad switch enabled the switch was just shown
						// above, so it is left visible there.
						if (!noBackStack && !useKeypadSwitch) {
							hideAccessModuleSwitch();
						}
					}
				}

				((SOPHiATabbedActivity)getParent()).showTabsAndNavigation();
				restoreOrientation();
			}
		}

		return result;
	}

	private void displayNewFragment(final Fragment fragment, final String tag) {

		if (fragment instanceof AttachAccessModule) {
			((SOPHiATabbedActivity)getParent()).hideTabsAndNavigation();
			requestOrientation(ActivityOrientation.UNSPECIFIED);
		} else {
			((SOPHiATabbedActivity)getParent()).showTabsAndNavigation();
			restoreOrientation();
		}

		final FragmentManager fm = getSupportFragmentManager();
		final FragmentTransaction ft = fm.beginTransaction();
		ft.replace(android.R.id.content, fragment, tag);

		// The first fragment becomes the root and gets no back stack entry. Every later one is
		// pushed and shows the back button, so popping always stops at the root.
		if (!hasRootFragment) {
			hasRootFragment = true;
		} else {
			ft.addToBackStack(null);
			setBackButtonVisibility(true);
		}

		ft.commit();

		// secondaryAccessModule must already hold the value for the new fragment when this runs,
		// which is why displayContainerImmediately sets it first.
		if (!useKeypadSwitch && (secondaryAccessModule == null)) {
			hideAccessModuleSwitch();
		} else {
			showAccessModuleSwitch();
		}
	}

	/**
	 * Called when switching from one access module to another in order to hide the icon
	 * in the navigation bar that toggles the access module.
	 */
	private void hideAccessModuleSwitch() {
		((SOPHiATabbedActivity)getParent()).getNavigationBar()
										   .setButtonVisibility(NavigationBar.MIDDLE_BUTTON, false).getMiddleButton()
										   .setOnClickListener(null);
	}

	/**
	 * Called when switching from one access module to another in order to show the icon
	 * in the navigation bar that toggles the access module.
	 */
	private void showAccessModuleSwitch() {
		// The container ID is captured when the switch is shown. A later change to containerID
		// only reaches the listener once the switch is shown again.
		final int id = containerID;
		updateAccessModuleToggleIcon();
		((SOPHiATabbedActivity)getParent()).getNavigationBar()
										   .setButtonVisibility(NavigationBar.MIDDLE_BUTTON, true)
										   .getMiddleButton().setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				toggleAccessModule(id);
			}
		});
	}

	void toggleAccessModule(final int containerId) {

		final FragmentManager fm = getSupportFragmentManager();
		if (isDisplayingSecondaryAccessModule) {
			// The secondary module sits on top of the detached original fragment, which keeps its
			// state; switching back removes the secondary and attaches the fragment recorded by
			// tag. Neither step touches the back stack.
			final Fragment activeFragment = fm.findFragmentByTag(SECONDARY_ACCESS_MODULE);
			// Restore fragment from before
			Fragment fragment = fm.findFragmentByTag(replacedFragmentTag);
			fm.beginTransaction().remove(activeFragment).attach(fragment).commit();

			replacedFragmentTag = null;
		} else {
			// Display the secondary module
			Fragment currentFragment = fm.findFragmentById(android.R.id.content);
			// Record the current container view fragment
			replacedFragmentTag = currentFragment.getTag();

			final Bundle bundle = new Bundle();
			bundle.putBundle(BaseDocumentFragment.DOCUMENT_IDENTIFIER, getDocumentIdentifier().getBundle());
			bundle.putString(BaseDocumentFragment.DOCUMENT_LANGUAGE, activeLanguageCode);

			// NO_ID (0) and negative IDs are left out of the arguments rather than passed as a
			// container.
			if (containerId > 0) {
				bundle.putInt("AccessModule.contaierId", containerId);
			}

			final Fragment secondaryFragment;
			// A null or "keypad" value gives the keypad and "list" gives the list. Any other value
			// is looked up as the identifier of an attach access in the document, and falls back
			// to the keypad when none matches.
			if ((secondaryAccessModule == null) || "keypad".equals(secondaryAccessModule)) {
				secondaryFragment = new KeypadAccessModule();
			} else if ("list".equals(secondaryAccessModule)) {
				secondaryFragment = new ListAccessModule();
			} else {
				final Document document = getContentService().getDocument(getDocumentIdentifier());
				final SACOAttachAccess sacoAttachAccess = document.findFirst(SACOAttachAccess.class, "identifier", secondaryAccessModule);
				if (sacoAttachAccess != null) {
					bundle.putString("AttachAccessModule.accessId", secondaryAccessModule);
					secondaryFragment = new AttachAccessModule();
				} else {
					Log.e(LOG_TAG, String.format("No attach module found for the ID '%s'", secondaryAccessModule));
					secondaryFragment = new KeypadAccessModule();
				}
			}

			secondaryFragment.setArguments(bundle);

			// Push current view under the new secondary access module
			fm.beginTransaction().detach(currentFragment).add(android.R.id.content, secondaryFragment, SECONDARY_ACCESS_MODULE).commit();
		}

		// Flipped after either branch, so it reflects the new state even though the commits above
		// run later.
		isDisplayingSecondaryAccessModule = !isDisplayingSecondaryAccessModule;
		updateAccessModuleToggleIcon();
	}
	private void updateAccessModuleToggleIcon() {
		// For example, with secondary "keypad" the keypad icon shows while the primary is
		// displayed and the list icon while the keypad is displayed. An attach secondary gets the
		// list icon unless the keypad switch is in use and the primary is displayed.
		final boolean showKeypadIcon = (useKeypadSwitch && !isDisplayingSecondaryAccessModule) ||
									   ("keypad".equals(secondaryAccessModule) && !isDisplayingSecondaryAccessModule) ||
									   ("list".equals(secondaryAccessModule) && isDisplayingSecondaryAccessModule);
		((SOPHiATabbedActivity)getParent()).getNavigationBar().setButtonIcon(NavigationBar.MIDDLE_BUTTON, showKeypadIcon ? R.string.icon_keypad : R.string.icon_list_ul);
	}

	@Override
	public void onContentAvailable() {
		Log.d(LOG_TAG, "Content is available - attempting to display it.");

		final Document document = getContentService().getDocument(getDocumentIdentifier());
		((SOPHiATabbedActivity)getParent()).onDocumentAvailabilityChanged(getDocumentIdentifier(), true);
		activeLanguageCode = null;

		// The identifier is taken from the loaded document itself before any fragment arguments
		// are built from it.
		setDocumentIdentifier((DocumentIdentifier)document.getInfo().identifier);

		final List<SACOLanguage> languages = document.getLanguages();
		// With several languages the user chooses, unless the keypad is forced. Otherwise the
		// first language is taken, so at least one language is required.
		if ((languages.size() > 1) && !forceRootKeypad) {
			final Bundle bundle = new Bundle();
			bundle.putBundle(BaseDocumentFragment.DOCUMENT_IDENTIFIER, getDocumentIdentifier().getBundle());

			if (rootTitle != null) {
				bundle.putCharSequence(BaseDocumentFragment.DISPLAY_TITLE, rootTitle);
			}

			final LanguageSelectionFragment languageSelectionFragment = new LanguageSelectionFragment();
			languageSelectionFragment.setArguments(bundle);
			displayNewFragment(languageSelectionFragment, LANGUAGE_SELECTION);
		} else {
			final SACOLanguage language = languages.get(0);
			onLanguageSelected(document, language);
		}
	}


	@Override
	public void onLanguageSelected(final Document document, final SACOLanguage language) {
		activeLanguageCode = language.getLangCode();
		document.activateLanguage(language);

		// A forced root keypad skips the help view and the root container choice and opens the
		// keypad without a container.
		if (forceRootKeypad) {
			setTitle(rootTitle);
			displayContainer(getDocumentIdentifier(), null, forceRootKeypad);
		} else {

			if (language.getHelpPresentation() != null) {
				final Bundle bundle = new Bundle();
				bundle.putBundle(BaseDocumentFragment.DOCUMENT_IDENTIFIER, getDocumentIdentifier().getBundle());
				bundle.putString(BaseDocumentFragment.DOCUMENT_LANGUAGE, activeLanguageCode);

				if (rootTitle != null) {
					bundle.putCharSequence(BaseDocumentFragment.DISPLAY_TITLE, rootTitle);
				}

				final LanguageViewFragment languageViewFragment = new LanguageViewFragment();
				languageViewFragment.setArguments(bundle);
				displayNewFragment(languageViewFragment, LANGUAGE_SELECTION);
			} else {
				displayRootContainers();
			}
		}
	}

	@Override
	public void onTourSelected(final DocumentIdentifier identifier, final SACOContainer tour) {
		displayTour(identifier, tour);
	}

	@Override
	public void onTourStarted(final DocumentIdentifier identifier, final SACOContainer tour) {
		// Starting from the tour view always uses the container's own module and skips its intro.
		containerKeypadForced = false;
		displayContainerImmediately(tour);
	}

	/**
	 * Fetches the root-level containers and then either displays the one, if only one was found,
	 * or it displays an overview of the available containers otherwise.
	 */
	private void displayRootContainers() {

		final Document document = getContentService().getDocument(getDocumentIdentifier());
		// A null parent container ID selects the root-level containers. Exactly one is opened
		// directly; none or several lead to the selection view.
		final List<SACOContainer> rootContainers = document.find(SACOContainer.class, new Filter("sacocontainer_parentcontainer_id", null));
		if (rootContainers.size() == 1) {
			onTourSelected(getDocumentIdentifier(), rootContainers.get(0));
		} else {
			// Display menu to select which tour to start
			final Bundle bundle = new Bundle();
			bundle.putBundle(BaseDocumentFragment.DOCUMENT_IDENTIFIER, getDocumentIdentifier().getBundle());
			bundle.putString(BaseDocumentFragment.DOCUMENT_LANGUAGE, activeLanguageCode);
			// The root title is passed only when this view becomes the root fragment.
			if (!hasRootFragment && (rootTitle != null)) {
				bundle.putCharSequence(BaseDocumentFragment.DISPLAY_TITLE, rootTitle);
			}

			final TourSelectionFragment tourSelectionFragment = new TourSelectionFragment();
			tourSelectionFragment.setArguments(bundle);
			displayNewFragment(tourSelectionFragment, TOUR_SELECTION);
		}
	}

	/**
	 * Displays the given tour by either immediately displaying the appropriate {@link AccessModule} or
	 * displays an introduction first, if one is available and this the tour does not specify that the
	 * introduction should autostart.
	 *
	 * @param identifier      The document identifier of the document that the tour belongs to.
	 * @param tour The tour that which is to be displayed.
	 */
	private void displayTour(final DocumentIdentifier identifier, final SACOContainer tour) {
		final SACOGuidingPresentation introduction = tour.getIntroPresentation();

		// An autostarting intro is not shown here; displayContainer starts it as a separate
		// activity before the container.
		if ((introduction == null) || introduction.getAutoStart()) {
			displayContainer(identifier, tour, false);
		} else {
			final Bundle bundle = new Bundle();
			bundle.putBundle(TourFragment.DOCUMENT_IDENTIFIER, identifier.getBundle());
			bundle.putString(BaseDocumentFragment.DOCUMENT_LANGUAGE, activeLanguageCode);
			bundle.putInt("TourFragment.tourId", tour.getId());

			final TourFragment tourFragment = new TourFragment();
			tourFragment.setArguments(bundle);
			displayNewFragment(tourFragment, TOUR_VIEW);
		}
	}

	@SuppressWarnings("ConstantConditions")
	private void displayContainer(final DocumentIdentifier identifier, final SACOContainer container, final boolean containerKeypadForced) {
		// containerID is stored before the intro starts, so the REQUEST_INTRO result can look the
		// container up again.
		containerID = container != null ? container.getId() : NO_ID;
		this.containerKeypadForced = containerKeypadForced;

		if (container != null) {

			final SACOGuidingPresentation introduction = container.getIntroPresentation();

			if (introduction != null) {
				final Intent intent = GuidingPresentationActivity.createIntroIntent(this, introduction, getDocumentIdentifier());
				intent.putExtra(FORCE_KEYPAD, containerKeypadForced);
				startActivityForResult(intent, REQUEST_INTRO);
			} else {
				displayContainerImmediately(container);
			}
		} else if (containerKeypadForced) {
			displayContainerImmediately(null);
		} else {
			Toast.makeText(this, "Invalid container", Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Displays the passed in {@link SACOContainer} immediately by finding it's primary access module
	 * and displaying it to the user.
	 *
	 * @param container The container which is to be displayed.
	 */
	private void displayContainerImmediately(final SACOContainer container) {
		final AccessModule accessModule;

		final SACOAccess accessModel = container != null ? container.getPrimaryAccessModule() : null;
		// A forced keypad overrides the container's own primary module. A null container that is
		// not forced gets the list module.
		if (containerKeypadForced || (accessModel instanceof SACOKeypadAccess)) {
			accessModule = new KeypadAccessModule();
		} else if (accessModel instanceof SACOAttachAccess) {
			accessModule = new AttachAccessModule();
		} else {
			accessModule = new ListAccessModule();
		}

		// A forced keypad drops the secondary module, so no switch is offered for it.
		if (!containerKeypadForced) {
			secondaryAccessModule = ModelUtil.getSecondaryAccessModule(container);
		} else {
			secondaryAccessModule = null;
		}
		containerID = container != null ? container.getId() : NO_ID;
		isDisplayingSecondaryAccessModule = false;

		final Bundle bundle = new Bundle();
		bundle.putBundle(BaseDocumentFragment.DOCUMENT_IDENTIFIER, getDocumentIdentifier().getBundle());
		bundle.putString(BaseDocumentFragment.DOCUMENT_LANGUAGE, activeLanguageCode);
		bundle.putInt("AccessModule.contaierId", containerID);

		accessModule.setArguments(bundle);
		displayNewFragment(accessModule, CONTAINER_VIEW);
	}

	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		switch (requestCode) {
			case REQUEST_INTRO:
				// The container is shown after its intro whatever the result code.
				displayContainerImmediately(getContentService().getDocument(getDocumentIdentifier()).findFirst(SACOContainer.class, "id", containerID));
				break;

			case REQUEST_EXHIBIT_INTRO:
				// The exhibit view follows its first presentation only on RESULT_OK. exhibitId was
				// stored in displayExhibit and survives recreation through the saved state.
				if (resultCode == RESULT_OK) {
					final Document document = getContentService().getDocument(getDocumentIdentifier());
					final SACOExhibit exhibit = document.findFirst(SACOExhibit.class, "id", exhibitId);
					displayExhibitImmediately(exhibit);
				}

				break;
		}
	}

	@Override
	public void handlePluginAction(final AttachAccessModule attachAccessModule, final AttachAccessModule.PluginAction action, final String data) {

		switch (action) {
			case LOG:
				// Not handled at this time
				break;

			case NAV_BACK:
				popTopFragment();
				break;

			case NAV_KEYPAD:
				// Shows the attach module's container again, with the keypad forced.
				displayContainer(getDocumentIdentifier(), attachAccessModule.getContainer(), true);
				break;

			case NAV_SETTINGS:
				((SOPHiATabbedActivity)getParent()).displayStoreSettings();
				break;

			case SELECT_CONTAINER:
			case SELECT_EXHIBIT:
			case SELECT_ENTITY:
				// All selection actions resolve the entity by its identifier string in the
				// module's document.
				final Document document = (Document)attachAccessModule.getContainer().getDocument();
				onEntitySelected(document, data);
				break;

			default:
				Log.w(LOG_TAG, "Unhandled plugin action: " + action.commandText);
		}
	}

	private void onEntitySelected(final Document document, final String data) {
		final SACOEntity entity = document.findByIdentifier(data);

		if (entity != null) {
			onChildSelected(null, entity);
		} else {
			Timber.w("Failed locate entity '%s'", data);
		}
	}

	@Override
	public void onChildSelected(final SACOContainer parentContainer, final SACOEntity childEntity) {
		if (childEntity instanceof SACOContainer) {
			displayContainer(getDocumentIdentifier(), (SACOContainer) childEntity, false);
		} else if (childEntity instanceof SACOPresentation) {
			RoutingUtils.displayPresentation(this, getDocumentIdentifier(), (SACOPresentation) childEntity);
		} else if (childEntity instanceof SACOExhibit) {
			displayExhibit((SACOExhibit)childEntity);
		} else {
			Toast.makeText(this, childEntity.getClass().getSimpleName() + " is currently not supported.", Toast.LENGTH_SHORT).show();
		}
	}

	private void displayExhibit(final SACOExhibit exhibit) {
		exhibitId = exhibit.getId();
		// Copied so that the sort below does not reorder the exhibit's own list.
		final List<SACOPresentation> presentations = new LinkedList<SACOPresentation>(exhibit.getPresentations());

		if (presentations.size() == 0) {
			return;
		}

		// For example, 3 presentations with autostart and hidden first presentation: the sorted
		// first one is started for a result, and the exhibit view follows on RESULT_OK. With only
		// 1, it is shown alone and no exhibit view follows. With 0 nothing is shown, but exhibitId
		// is still updated.
		boolean displayStandAlone = exhibit.getAutoStartFirstPresentation() && ModelUtil.getHideFirstPresentation(exhibit);
		boolean expectResult = displayStandAlone && ((presentations.size() - 1) > 0);

		if (displayStandAlone) {
			Collections.sort(presentations, ModelUtil.DEFAULT_ENTITY_COMPARATOR);

			if (!expectResult) {
				RoutingUtils.displayPresentation(this, getDocumentIdentifier(), presentations.get(0));
			} else {
				RoutingUtils.displayPresentationForResult(this, getDocumentIdentifier(), presentations.get(0), REQUEST_EXHIBIT_INTRO);
			}
		} else {
			displayExhibitImmediately(exhibit);
		}
	}

	/**
	 * Displays the given {@link SACOExhibit} by obtaining it's presentations and displaying them in a
	 * {@link ExhibitFragment}.
	 *
	 * @param exhibit The exhibit that should be displayed.
	 */
	@SuppressWarnings("ConstantConditions")
	private void displayExhibitImmediately(final SACOExhibit exhibit) {
		final Bundle bundle = new Bundle();
		bundle.putBundle(BaseDocumentFragment.DOCUMENT_IDENTIFIER, getDocumentIdentifier().getBundle());
		bundle.putString(BaseDocumentFragment.DOCUMENT_LANGUAGE, activeLanguageCode);
		bundle.putInt("ExhibitFragment.exhibitId", exhibit.getId());

		final ExhibitFragment exhibitFragment = new ExhibitFragment();
		exhibitFragment.setArguments(bundle);
		displayNewFragment(exhibitFragment, EXHIBIT_VIEW);
	}

	@Override
	public void setTitle(final CharSequence title) {
		// Recorded so onResume can show the title again on the parent.
		displayedTitle = title;
		getParent().setTitle(title);
	}

	private void setBackButtonVisibility(final boolean visible) {
		// The flag is kept in step with the parent's button, because handleBackButtonPressed
		// decides on it.
		isDisplayingBackButton = visible;
		((SOPHiATabbedActivity)getParent()).setBackButtonVisible(visible);
	}

	@Override
	public void onLanguageViewSelection() {
		displayRootContainers();
	}

	@Override
	public boolean isDisplayingBackButton() {
		return isDisplayingBackButton;
	}
}
