/*
 * Shows one container of the content document by keeping a single fragment, tagged MODULE_TAG in
 * content_container, that is either the container's primary access module or its secondary one
 * (list, keypad or an attach access). When the content service first connects, it plays the
 * container's intro presentation for a result if there is one, and builds the modules once that
 * result returns; without an intro it builds them at once. Only the toggle flag and the secondary
 * module kind pass through saved instance state, while the fragment manager restores the fragment
 * itself. The navigation bar's right button switches modules, and selections from modules or
 * plugin actions are routed to container, presentation or exhibit screens.
 */
package de.ixlavan.sophia;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import de.ixlavan.sophia.access.AccessModule;
import de.ixlavan.sophia.access.AttachAccessModule;
import de.ixlavan.sophia.access.KeypadAccessModule;
import de.ixlavan.sophia.access.ListAccessModule;
import de.ixlavan.sophia.document.Document;
import de.ixlavan.sophia.document.DocumentIdentifier;
import de.ixlavan.sophia.fragment.BaseDocumentFragment;
import de.ixlavan.sophia.model.SACOAccess;
import de.ixlavan.sophia.model.SACOAttachAccess;
import de.ixlavan.sophia.model.SACOContainer;
import de.ixlavan.sophia.model.SACOEntity;
import de.ixlavan.sophia.model.SACOExhibit;
import de.ixlavan.sophia.model.SACOGuidingPresentation;
import de.ixlavan.sophia.model.SACOKeypadAccess;
import de.ixlavan.sophia.model.SACOPresentation;
import de.ixlavan.sophia.service.ContentService;
import de.ixlavan.sophia.util.ModelUtil;
import de.ixlavan.sophia.util.RoutingUtils;
import de.ixlavan.sophia.widget.NavigationBar;

import timber.log.Timber;

/**
 *
 * Handles managing and switching between the primary and the secondary access module of a container.
 * A module may be one of
 *
 * - {@link KeypadAccessModule},
 * - {@link ListAccessModule} or
 * - {@link AttachAccessModule}.
 *
 */
public class ContainerViewActivity extends SOPHiABaseActivity implements AccessModule.AccessModuleHandler, AttachAccessModule.PluginActionHandler {
    /**
     * Used only for the warning about plugin actions that no case handles.
     */
    private static final String LOG_TAG = "ContainerViewActivity";

    /**
     * Read by getContainerId as an int; a missing extra falls back to -1, which is rejected.
     */
    public static final String EXTRA_KEY_CONTAINER_ID = "SOPHiAndroid.containerId";
    /**
     * Set only by the NAV_KEYPAD plugin action; when true, createPrimaryAccessModule builds a
     * keypad whatever the container's primary access is.
     */
    private static final String EXTRA_FORCE_KEYPAD_USAGE = "ContainerViewActivity.forceKeypadUse";

    private static final String DISPLAYING_PRIMARY_MODULE = "ContainerViewActivity.displayingPrimaryModule";
    private static final String SECONDARY_MODULE = "ContainerViewActivity.secondaryAccessModule";

    /**
     * Both module builders replace the content under this tag, and onServiceConnected and
     * setModuleToggleButtonIconFromCurrent find the current module by it.
     */
    private static final String MODULE_TAG = "primary access module";

    // request codes
    private static final int REQUEST_INTRO = 1;

    /**
     * Determines what access module is displayed.  If {@code true} then the
     * container's access module is active.  If {@code false} then the {@link #secondaryAccessModule}
     * (list, keypad, attachment) is active.
     */
    private boolean displayingPrimaryModule = true;

    /**
     * Holds "list", "keypad", an attach access identifier, or null when the container has none; it
     * is set in initializeAccessModules and restored in onCreate.
     */
    private String secondaryAccessModule;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.navigation_with_content);

        // On first creation both fields keep their defaults: primary module shown, no secondary
        // module yet.
        if (savedInstanceState != null) {
            secondaryAccessModule = savedInstanceState.getString(SECONDARY_MODULE);
            displayingPrimaryModule = savedInstanceState.getBoolean(DISPLAYING_PRIMARY_MODULE);
        }
    }

    @Override
    public void onServiceConnected(ContentService service) {
        super.onServiceConnected(service);
        // On first creation the modules are not built while an intro plays; onActivityResult
        // builds them when the intro activity returns.
        if (isInitialLifeCycle()) {
            SACOContainer container = service.getDocument(getDocumentIdentifier())
                    .findFirst(SACOContainer.class, "id", getContainerId());

            SACOGuidingPresentation introPresentation = container.getIntroPresentation();

            if (introPresentation != null) {
                startActivityForResult(GuidingPresentationActivity.createIntroIntent(this,
                        introPresentation, getDocumentIdentifier()), REQUEST_INTRO);
            } else {
                initializeAccessModules(container);
            }
        } else if (getSupportFragmentManager().findFragmentByTag(MODULE_TAG) == null) {
            // recreated while the intro played: its result came before the service connected
            initializeAccessModules(service.getDocument(getDocumentIdentifier())
                    .findFirst(SACOContainer.class, "id", getContainerId()));
        } else {
            // recreated: the modules' state was restored, the navigation bar is new
            initNavigationBar();
        }
    }

    /**
     * The order matters: initNavigationBar reads secondaryAccessModule, so it has to be assigned
     * before the bar is set up.
     */
    private void initializeAccessModules(SACOContainer container) {
        createPrimaryAccessModule();
        secondaryAccessModule = ModelUtil.getSecondaryAccessModule(container);

        initNavigationBar();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case REQUEST_INTRO:
                // If the service is not yet connected, nothing is built here; onServiceConnected
                // then finds no tagged fragment and builds the modules itself.
                if (isContentServiceAvailable()) {
                    initializeAccessModules(getContentService().getDocument(getDocumentIdentifier())
                            .findFirst(SACOContainer.class, "id", getContainerId()));
                }
                break;
            default:
                break;
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean(DISPLAYING_PRIMARY_MODULE, displayingPrimaryModule);
        outState.putString(SECONDARY_MODULE, secondaryAccessModule);
    }

    /**
     * Resolves an identifier taken from plugin data; the parent is passed as null because
     * onChildSelected dispatches on the child alone.
     */
    private void onEntitySelected(Document document, String entityIdentifier) {
        SACOEntity entity = document.findByIdentifier(entityIdentifier);
        if (entity != null) {
            onChildSelected(null, entity);
        } else {
            Timber.w("Failed locate entity '%s'", entityIdentifier);
        }
    }

    @Override
    public void onChildSelected(SACOContainer parent, SACOEntity child) {
        if (child instanceof SACOContainer) {
            RoutingUtils.displayContainer(this, getDocumentIdentifier(), (SACOContainer) child);
        }
        else if (child instanceof SACOPresentation) {
            RoutingUtils.displayPresentation(this, getDocumentIdentifier(), (SACOPresentation) child);
        }
        else if (child instanceof SACOExhibit) {
            RoutingUtils.displayExhibit(this, getDocumentIdentifier(), (SACOExhibit) child);
        }
        else {
            Toast.makeText(this, child.getClass().getSimpleName() + " is currently not supported.", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void handlePluginAction(AttachAccessModule sender, AttachAccessModule.PluginAction action, String data) {
        switch (action) {
            case LOG:
                break;
            case NAV_BACK:
                finish();
                break;
            case NAV_KEYPAD:
                // Opens a fresh instance of this activity for the sender's container with the
                // keypad forced, leaving this instance on the back stack; the new one receives the
                // document identifier bundle, the container id and the flag.
                startActivity(new Intent(this, ContainerViewActivity.class)
                        .putExtra("SOPHiADocumentActivity.documentIdentifier", getDocumentIdentifier().getBundle())
                        .putExtra(EXTRA_KEY_CONTAINER_ID, sender.getContainer().getId())
                        .putExtra(EXTRA_FORCE_KEYPAD_USAGE, true));
                break;
            case NAV_SETTINGS:
                break;
            case SELECT_CONTAINER:
            case SELECT_EXHIBIT:
            case SELECT_ENTITY:
                onEntitySelected((Document) sender.getContainer().getDocument(), data);
                break;
            default:
                Log.w(LOG_TAG, "Unhandled plugin action: " + action.commandText);
        }
    }

    /**
     * Chooses the right button's icon from the secondary module kind: list icon for "list", keypad
     * icon for "keypad" and for an attach access found in the document. With no secondary module,
     * or an identifier that matches nothing, the battery is shown and the button is not wired.
     */
    private void initNavigationBar() {
        boolean showButton = false;
        if (secondaryAccessModule == null) {
            displayBattery();
        } else if ("list".equals(secondaryAccessModule)) {
            navigationBar.setButtonIcon(NavigationBar.RIGHT_BUTTON, R.string.icon_list_ul);
            showButton = true;
        } else if ("keypad".equals(secondaryAccessModule)) {
            navigationBar.setButtonIcon(NavigationBar.RIGHT_BUTTON, R.string.icon_keypad);
            showButton = true;
        } else {
            // Any value other than "list" or "keypad" is taken as the identifier of an
            // SACOAttachAccess in the current document.
            SACOAttachAccess attachAccess = getContentService()
                    .getDocument(getDocumentIdentifier())
                    .findFirst(SACOAttachAccess.class, "identifier", secondaryAccessModule);
            if (attachAccess == null) {
                displayBattery();
            } else {
                navigationBar.setButtonIcon(NavigationBar.RIGHT_BUTTON, R.string.icon_keypad);
                showButton = true;
            }
        }

        // Only when a secondary module was recognised is the button made visible and bound to the
        // toggle.
        if (showButton) {
            navigationBar.setButtonVisibility(NavigationBar.RIGHT_BUTTON, true);
            navigationBar.getRightButton().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) { toggleAccessModules(); }
            });
        }
    }

    /**
     * Runs before the swap, so the icon names the module about to be replaced, which is the one
     * the next press brings back: a ListAccessModule gives the list icon, any other module the
     * keypad icon. If no module is tagged, the icon is left unchanged.
     */
    private void setModuleToggleButtonIconFromCurrent() {
        FragmentManager manager = getSupportFragmentManager();
        Fragment fragment = manager.findFragmentByTag(MODULE_TAG);

        if (fragment != null) {
            if (fragment instanceof ListAccessModule) {
                navigationBar.setButtonIcon(NavigationBar.RIGHT_BUTTON, R.string.icon_list_ul);
            } else {
                navigationBar.setButtonIcon(NavigationBar.RIGHT_BUTTON, R.string.icon_keypad);
            }
        }
    }

    /**
     * The flag is flipped after the new module is built, so it always describes what is now shown;
     * e.g. true builds the secondary module and leaves false.
     */
    private void toggleAccessModules() {
        setModuleToggleButtonIconFromCurrent();
        if (displayingPrimaryModule) {
            createSecondaryAccessModule();
        } else {
            createPrimaryAccessModule();
        }
        displayingPrimaryModule = !displayingPrimaryModule;
    }


    /**
     * Any negative id throws IllegalArgumentException; it is read again on every module build, so
     * an intent without the extra fails the first time a module is made.
     */
    private int getContainerId() {
        int containerId = getIntent().getIntExtra(EXTRA_KEY_CONTAINER_ID, -1);
        if (containerId < 0) { throw new IllegalArgumentException("Cannot proceed without a valid container"); }
        return containerId;
    }

    /**
     * Forced keypad or an SACOKeypadAccess gives a keypad, an SACOAttachAccess gives an attach
     * module, and anything else, including a null primary access, falls back to a list. It needs a
     * connected content service, since the result of getContentService is used directly.
     */
    private void createPrimaryAccessModule() {
        DocumentIdentifier docIdentifier = getDocumentIdentifier();
        int containerId = getContainerId();

        Document document = getContentService().getDocument(docIdentifier);
        SACOContainer container = document.findFirst(SACOContainer.class, "id", containerId);
        boolean forceKeypad = getIntent().getBooleanExtra(EXTRA_FORCE_KEYPAD_USAGE, false);

        SACOAccess primaryAccessModule = container.getPrimaryAccessModule();
        AccessModule fragment;
        if (forceKeypad || primaryAccessModule instanceof SACOKeypadAccess) {
            fragment = new KeypadAccessModule();
        } else if (primaryAccessModule instanceof SACOAttachAccess) {
            fragment = new AttachAccessModule();
        } else {
            fragment = new ListAccessModule();
        }

        // Each module is handed the document identifier bundle and the container id as its
        // fragment arguments.
        Bundle args = new Bundle();
        args.putBundle(BaseDocumentFragment.DOCUMENT_IDENTIFIER, docIdentifier.getBundle());
        args.putInt("AccessModule.contaierId", containerId);
        fragment.setArguments(args);

        // Attach modules take the whole screen with the navigation bar gone; any other module
        // brings the bar back.
        navigationBar.setVisibility(fragment instanceof AttachAccessModule ? View.GONE : View.VISIBLE);

        // replace removes whichever module currently holds the tag, so only one module is ever in
        // content_container.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.content_container, fragment, MODULE_TAG)
                .commit();
    }

    /**
     * "keypad" and "list" map to those modules; any other value, null included, yields an
     * AttachAccessModule that receives the value as its access id.
     */
    private void createSecondaryAccessModule() {
        AccessModule fragment;
        Bundle args = new Bundle();
        if ("keypad".equals(secondaryAccessModule)) {
            fragment = new KeypadAccessModule();
        } else if ("list".equals(secondaryAccessModule)) {
            fragment = new ListAccessModule();
        } else {
            fragment = new AttachAccessModule();
            args.putString("AttachAccessModule.accessId", secondaryAccessModule);
        }

        args.putBundle(BaseDocumentFragment.DOCUMENT_IDENTIFIER, getDocumentIdentifier().getBundle());
        args.putInt("AccessModule.contaierId", getContainerId());
        fragment.setArguments(args);

        navigationBar.setVisibility(fragment instanceof AttachAccessModule ? View.GONE : View.VISIBLE);

        getSupportFragmentManager().beginTransaction()
                .replace(R.id.content_container, fragment, MODULE_TAG)
                .commit();
    }
}
