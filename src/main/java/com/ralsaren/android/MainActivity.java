package com.ralsaren.android;

import android.Manifest;
import android.app.SearchManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.widget.CursorAdapter;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;

import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.getbase.floatingactionbutton.FloatingActionButton;
import com.mikepenz.materialdrawer.Drawer;
import com.mikepenz.materialdrawer.DrawerBuilder;
import com.mikepenz.materialdrawer.holder.BadgeStyle;
import com.mikepenz.materialdrawer.holder.StringHolder;
import com.mikepenz.materialdrawer.model.DividerDrawerItem;
import com.mikepenz.materialdrawer.model.PrimaryDrawerItem;
import com.mikepenz.materialdrawer.model.interfaces.IDrawerItem;
import com.ralsaren.android.chat.ChatFragment;
import com.ralsaren.android.core.database.Dispatcher;
import com.ralsaren.android.core.database.Group;
import com.ralsaren.android.core.database.Radio;
import com.ralsaren.android.core.database.util.DatabaseHelper;
import com.ralsaren.android.core.database.util.Subscriber;
import com.ralsaren.android.core.extention.License;
import com.ralsaren.android.glide.TrboGlideModule;
import com.ralsaren.android.jobs.JobsFragment;
import com.ralsaren.android.maps.MapFragmentHelper;
import com.ralsaren.android.maps.MapFragmentMain;
import com.ralsaren.android.preferences.Preferences;
import com.ralsaren.android.preferences.PreferencesActivity;
import com.ralsaren.android.utils.LifeCycleUtils;

import org.slf4j.LoggerFactory;

public class MainActivity extends TrboActivity implements
        ActivityCompat.OnRequestPermissionsResultCallback,
        SubscriberSelectFragment.Callbacks,
        Drawer.OnDrawerItemClickListener,
        SearchView.OnQueryTextListener,
        SearchView.OnCloseListener,
        SearchView.OnSuggestionListener {
    /**
     * The canonical class name is used as a prefix so these extra keys do not collide with keys
     * from other components.
     */
    public static final String DATA_KEY_SELECTED_TAB = MainActivity.class.getCanonicalName() + ".DATA_KEY_SELECTED_TAB";
    public static final String DATA_KEY_PLAY_NOTIF_SOUND = MainActivity.class.getCanonicalName() + ".DATA_KEY_PLAY_NOTIF_SOUND";

    /**
     * These are also the drawer item identifiers and the values accepted by DATA_KEY_SELECTED_TAB.
     */
    public static final int SECTION_RADIO = 0;
    public static final int SECTION_JOBS = 1;
    public static final int SECTION_MAPS = 2;
    public static final int SECTION_TEXT = 3;

    public static final int SECTION_SETTINGS = 5;
    public static final int SECTION_INFO = 6;
    public static final int SECTION_EXIT = 7;

    /**
     * Each request code must be distinct, because onRequestPermissionsResult switches on it.
     */
    private static final int REQUEST_ACCESS_LOCATION = 101;
    private static final int REQUEST_ACCESS_PHONE_STATE = 102;
    private static final int REQUEST_RECORD_AUDIO = 103;
    private static final String EXTRA_SHOULD_REQUEST_LOCATION_PERMISSION = "EXTRA_SHOULD_REQUEST_LOCATION_PERMISSION";
    private static final String EXTRA_SHOULD_REQUEST_PHONE_STATE_PERMISSION = "EXTRA_SHOULD_REQUEST_PHONE_STATE_PERMISSION";
    private static final String EXTRA_SHOULD_REQUEST_RECORD_AUDIO_PERMISSION = "EXTRA_SHOULD_REQUEST_RECORD_AUDIO_PERMISSION";

    private FloatingActionButton mFloatingActionButton;
    private Drawer mMaterialDrawer;
    private Fragment mRadioFragment;
    private Fragment mJobsFragment;
    private Fragment mMapsFragment;
    private Fragment mTextFragment;
    private Fragment mVisibleFragment;
    private MenuItem mMenuItemMap;
    private MenuItem mMenuItemSearch;
    private SearchView mSearchView;

    private boolean mShouldRequestLocationPermission;
    private boolean mShouldRequestPhoneStatePermission;
    private boolean mShouldRequestRecordPermission;

    private BroadcastReceiver mBroadcastReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // All four sections are added hidden in one transaction. selectItem then shows exactly
        // one, so switching sections only toggles visibility and each fragment keeps its state.
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();

        if (savedInstanceState == null) {
            mRadioFragment = new SubscriberSelectFragment();
            mJobsFragment = new JobsFragment();
            // The helper may return a fragment other than MapFragmentMain, so code that needs map
            // features checks with instanceof before casting.
            mMapsFragment = MapFragmentHelper.checkAndCreateMapFragmentMain(this);
            mTextFragment = new ChatFragment();

            transaction.add(R.id.frameLayout1, mRadioFragment, SubscriberSelectFragment.class.getCanonicalName());
            transaction.add(R.id.frameLayout1, mJobsFragment, JobsFragment.class.getCanonicalName());
            transaction.add(R.id.frameLayout1, mMapsFragment, MapFragmentMain.class.getCanonicalName());
            transaction.add(R.id.frameLayout1, mTextFragment, ChatFragment.class.getCanonicalName());

            // Play notification sound, if it was requested in the intent
            if (getIntent().getBooleanExtra(DATA_KEY_PLAY_NOTIF_SOUND, false)) {
                NotificationUpdaterReceiver.updateMessages(this, true);
            }

            mShouldRequestLocationPermission = true;
            mShouldRequestPhoneStatePermission = true;
            mShouldRequestRecordPermission = true;
        }
        else {
            // On recreation the fragment manager has already restored the fragments. They are
            // looked up under the same canonical-name keys that onSaveInstanceState used with
            // putFragment, so the keys must stay in step.
            mRadioFragment = getSupportFragmentManager().getFragment(savedInstanceState, SubscriberSelectFragment.class.getCanonicalName());
            mJobsFragment = getSupportFragmentManager().getFragment(savedInstanceState, JobsFragment.class.getCanonicalName());
            mMapsFragment = getSupportFragmentManager().getFragment(savedInstanceState, MapFragmentMain.class.getCanonicalName());
            mTextFragment = getSupportFragmentManager().getFragment(savedInstanceState, ChatFragment.class.getCanonicalName());

            // A missing key defaults to true, so the permission is asked for again on this
            // instance.
            mShouldRequestLocationPermission = savedInstanceState.getBoolean(EXTRA_SHOULD_REQUEST_LOCATION_PERMISSION, true);
            mShouldRequestPhoneStatePermission = savedInstanceState.getBoolean(EXTRA_SHOULD_REQUEST_PHONE_STATE_PERMISSION, true);
            mShouldRequestRecordPermission = savedInstanceState.getBoolean(EXTRA_SHOULD_REQUEST_RECORD_AUDIO_PERMISSION, true);
        }

        // This runs for both fresh and restored starts, so every section starts hidden and only
        // selectItem decides which one is visible.
        transaction.hide(mRadioFragment);
        transaction.hide(mJobsFragment);
        transaction.hide(mMapsFragment);
        transaction.hide(mTextFragment);
        transaction.commit();

        setContentView(R.layout.drawer_layout);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_actionbar);
        setSupportActionBar(toolbar);

        // get material floating action button and set click listener
        mFloatingActionButton = (FloatingActionButton) findViewById(R.id.floating_action_button);
        mFloatingActionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendAlarm();
            }
        });

        TrboGlideModule.load("actionbar/alarm2.svg", this, new SimpleTarget<Bitmap>() {
            @Override
            public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation) {
                mFloatingActionButton.setIconDrawable(new BitmapDrawable(getResources(), resource));
            }
        }, getResources().getDimensionPixelSize(R.dimen.floating_action_button_size));

        // The receiver is registered once here and unregistered in onDestroy, which keeps
        // registration and removal paired over the activity's life.
        if (mBroadcastReceiver == null) {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("com.ralsaren.action.ACTION_GOT_TEXT_MESSAGE");
            intentFilter.addAction("com.ralsaren.action.ACTION_GOT_JOBS_MESSAGE");
            intentFilter.addAction("com.ralsaren.action.ACTION_UPDATE_JOBS_MESSAGE");

            mBroadcastReceiver = new GotTextMessageBroadcastReceiver();
            registerReceiver(mBroadcastReceiver, intentFilter);
        }

        // The drawer must exist before selectItem and the badge updates, because both dereference
        // mMaterialDrawer.
        setupMaterialDrawer(toolbar, savedInstanceState);

        if (savedInstanceState == null) {
            selectItem(SECTION_RADIO);
        }
        else {
            // On restore, the drawer's current selection is a section identifier, so it maps
            // straight to the section shown before recreation.
            selectItem(mMaterialDrawer.getCurrentSelection());
        }

        Preferences.putMainActivityOpened(this, true);
    }

    @Override
    protected void onPause() {
        super.onPause();
        LifeCycleUtils.writeOnPause(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        LifeCycleUtils.writeOnStop(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        LifeCycleUtils.writeOnResume(this);

        // Location is requested when either coarse or fine is missing, and at most once per
        // activity instance unless the flag is set again.
        if ((ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED
                ||
                ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED)
                &&
                mShouldRequestLocationPermission) {

            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION}, REQUEST_ACCESS_LOCATION);
            // The flag is cleared before the result arrives. The permission dialog pauses and
            // resumes the activity, and without this, onResume would request again in a loop.
            mShouldRequestLocationPermission = false;
        }

        if ((ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED
                ||
                ActivityCompat.checkSelfPermission(this, Manifest.permission.PROCESS_OUTGOING_CALLS) != PackageManager.PERMISSION_GRANTED)
                &&
                mShouldRequestPhoneStatePermission) {

            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_PHONE_STATE, Manifest.permission.PROCESS_OUTGOING_CALLS}, REQUEST_ACCESS_PHONE_STATE);
            mShouldRequestPhoneStatePermission = false;
        }

        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED
                &&
                mShouldRequestRecordPermission) {

            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.RECORD_AUDIO}, REQUEST_RECORD_AUDIO);
            mShouldRequestRecordPermission = false;
        }

        // This is re-read on every resume, so a change made in PreferencesActivity takes effect
        // when the user returns.
        if (Preferences.isKeepScreenOn(this)) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
        else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }

        ((SubscriberSelectFragment)mRadioFragment).notifyHideGroupSystemChanged();

        // Only MapFragmentMain has setMapType. Any other fragment from MapFragmentHelper is left
        // alone.
        if (mMapsFragment instanceof MapFragmentMain) {
            ((MapFragmentMain)mMapsFragment).setMapType(Preferences.getMapType(this));
        }

        // Badges are refreshed on resume because broadcasts that arrived while the activity was
        // not running were not seen by the receiver.
        updateMessageCounter();
        updateJobCounter();
    }

    /**
     * Each section's identifier equals its SECTION_ constant. selectItem, updateBadge and
     * getCurrentSelection all rely on that mapping.
     */
    private void setupMaterialDrawer(Toolbar toolbar, Bundle savedInstanceState) {
        final int icon_size = getResources().getDimensionPixelSize(R.dimen.nav_item_icon_height);

        final PrimaryDrawerItem radioSection;
        final PrimaryDrawerItem jobSection;
        final PrimaryDrawerItem mapSection;
        final PrimaryDrawerItem textSection;

        radioSection = new PrimaryDrawerItem()
                .withName(R.string.radio)
                .withIdentifier(SECTION_RADIO)
                .withTextColorRes(R.color.ralsaren_material_row_primary)
                .withSelectedTextColorRes(R.color.ralsaren_material_row_primary);
        jobSection = new PrimaryDrawerItem()
                .withName(R.string.jobs)
                .withIdentifier(SECTION_JOBS)
                .withTextColorRes(R.color.ralsaren_material_row_primary)
                .withSelectedTextColorRes(R.color.ralsaren_material_row_primary)
                .withBadgeStyle(new BadgeStyle().withTextColor(Color.WHITE).withColorRes(R.color.material_color_primary));
        mapSection = new PrimaryDrawerItem()
                .withName(R.string.maps)
                .withIdentifier(SECTION_MAPS)
                .withTextColorRes(R.color.ralsaren_material_row_primary)
                .withSelectedTextColorRes(R.color.ralsaren_material_row_primary);
        textSection = new PrimaryDrawerItem()
                .withName(R.string.text)
                .withIdentifier(SECTION_TEXT)
                .withTextColorRes(R.color.ralsaren_material_row_primary)
                .withSelectedTextColorRes(R.color.ralsaren_material_row_primary)
                .withBadgeStyle(new BadgeStyle().withTextColor(Color.WHITE).withColorRes(R.color.material_color_primary));

        DrawerBuilder drawerBuilder = new DrawerBuilder()
                .withActivity(this)
                .withRootView(R.id.drawer_container1)
                .withSavedInstance(savedInstanceState)
                .withActionBarDrawerToggleAnimated(true)
                .withOnDrawerItemClickListener(this)
                .withToolbar(toolbar);

        drawerBuilder.addDrawerItems(radioSection);

        // Jobs, maps and text items are added only when their license is allowed, so those
        // sections may be absent from the drawer.
        if (getTrboApplication().isLicenseAllowed(License.Job))
            drawerBuilder.addDrawerItems(jobSection);

        if (getTrboApplication().isLicenseAllowed(License.Location))
            drawerBuilder.addDrawerItems(mapSection);

        if (getTrboApplication().isLicenseAllowed(License.Text))
            drawerBuilder.addDrawerItems(textSection);

        // Settings, about and exit are not selectable. Clicking them keeps the previous section
        // highlighted, and getCurrentSelection still names a fragment section.
        drawerBuilder.addDrawerItems(
                new DividerDrawerItem(),
                new PrimaryDrawerItem()
                        .withName(R.string.settings)
                        .withIdentifier(SECTION_SETTINGS)
                        .withTextColorRes(R.color.ralsaren_material_row_primary)
                        .withSelectedTextColorRes(R.color.ralsaren_material_row_primary)
                        .withSelectable(false),
                new PrimaryDrawerItem()
                        .withName(R.string.about)
                        .withIdentifier(SECTION_INFO)
                        .withTextColorRes(R.color.ralsaren_material_row_primary)
                        .withSelectedTextColorRes(R.color.ralsaren_material_row_primary)
                        .withSelectable(false),
                new PrimaryDrawerItem()
                        .withName(R.string.shutdown)
                        .withIdentifier(SECTION_EXIT)
                        .withTextColorRes(R.color.ralsaren_material_row_primary)
                        .withSelectedTextColorRes(R.color.ralsaren_material_row_primary)
                        .withSelectable(false)
        );

        mMaterialDrawer = drawerBuilder.build();

        // Icons load asynchronously. Each callback sets the icon and calls updateItem so the
        // already-built drawer redraws that row.
        TrboGlideModule.load("icons/menu_radios_selected.svg", this, new SimpleTarget<Bitmap>() {
            @Override
            public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation) {
                Drawable image1_selected = new BitmapDrawable(getResources(), resource);
                radioSection.withIcon(image1_selected);
                radioSection.withSelectedIcon(image1_selected);
                mMaterialDrawer.updateItem(radioSection);
            }
        }, icon_size);
        TrboGlideModule.load("icons/menu_job_selected.svg", this, new SimpleTarget<Bitmap>() {
            @Override
            public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation) {
                Drawable image2_selected = new BitmapDrawable(getResources(), resource);
                jobSection.withIcon(image2_selected);
                jobSection.withSelectedIcon(image2_selected);
                mMaterialDrawer.updateItem(jobSection);
            }
        }, icon_size);
        TrboGlideModule.load("icons/menu_map_selected.svg", this, new SimpleTarget<Bitmap>() {
            @Override
            public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation) {
                Drawable image3_selected = new BitmapDrawable(getResources(), resource);
                mapSection.withIcon(image3_selected);
                mapSection.withSelectedIcon(image3_selected);
                mMaterialDrawer.updateItem(mapSection);
            }
        }, icon_size);
        TrboGlideModule.load("icons/menu_text_selected.svg", this, new SimpleTarget<Bitmap>() {
            @Override
            public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation) {
                Drawable image4_selected = new BitmapDrawable(getResources(), resource);
                textSection.withIcon(image4_selected);
                textSection.withSelectedIcon(image4_selected);
                mMaterialDrawer.updateItem(textSection);
            }
        }, icon_size);
    }

    /**
     * A count of zero passes null, which removes the badge instead of showing "0".
     */
    private void updateMessageCounter() {
        int unreadMessagesCount = DatabaseHelper.get(this).getUnreadMessages().size();

        if (unreadMessagesCount > 0)
            mMaterialDrawer.updateBadge(SECTION_TEXT, new StringHolder(String.valueOf(unreadMessagesCount)));
        else
            mMaterialDrawer.updateBadge(SECTION_TEXT, null);
    }

    private void updateJobCounter() {
        int unreadJobsCount = DatabaseHelper.get(this).getUnreadJobs().size();

        if (unreadJobsCount > 0)
            mMaterialDrawer.updateBadge(SECTION_JOBS, new StringHolder(String.valueOf(unreadJobsCount)));
        else
            mMaterialDrawer.updateBadge(SECTION_JOBS, null);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // -1 marks an intent without a requested tab, and the current selection is then left
        // unchanged.
        int tab = intent.getIntExtra(DATA_KEY_SELECTED_TAB, -1);

        if (tab != -1)
            mMaterialDrawer.setSelection(tab);
    }

    /**
     * Back first closes the drawer, then collapses an open search. Only when neither is open does
     * it finish and clear the opened flag.
     */
    @Override
    public void onBackPressed() {
        if (mMaterialDrawer != null && mMaterialDrawer.isDrawerOpen())
            mMaterialDrawer.closeDrawer();
        else if (mSearchView != null && !mSearchView.isIconified())
            MenuItemCompat.collapseActionView(mMenuItemSearch);
        else {
            finish();
            Preferences.putMainActivityOpened(this, false);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (mBroadcastReceiver != null) {
            unregisterReceiver(mBroadcastReceiver);
            mBroadcastReceiver = null;
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The drawer writes its selection into the bundle it returns. onCreate reads that
        // selection back through withSavedInstance and getCurrentSelection.
        Bundle outBundle = mMaterialDrawer.saveInstanceState(outState);
        getSupportFragmentManager().putFragment(outBundle, SubscriberSelectFragment.class.getCanonicalName(), mRadioFragment);
        getSupportFragmentManager().putFragment(outBundle, JobsFragment.class.getCanonicalName(), mJobsFragment);
        getSupportFragmentManager().putFragment(outBundle, MapFragmentMain.class.getCanonicalName(), mMapsFragment);
        getSupportFragmentManager().putFragment(outBundle, ChatFragment.class.getCanonicalName(), mTextFragment);

        // These keys must match the getBoolean keys read in onCreate.
        outBundle.putBoolean(EXTRA_SHOULD_REQUEST_LOCATION_PERMISSION, mShouldRequestLocationPermission);
        outBundle.putBoolean(EXTRA_SHOULD_REQUEST_PHONE_STATE_PERMISSION, mShouldRequestPhoneStatePermission);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.chat, menu);

        MenuItem menuItemAlarm = menu.findItem(R.id.action_send_alarm);
        TrboGlideModule.load("actionbar/alarm.svg", menuItemAlarm, this);

        mMenuItemMap = menu.findItem(R.id.action_map_filter);
        // The map filter starts hidden. onPrepareOptionsMenu and selectItem show it only for the
        // maps section.
        mMenuItemMap.setVisible(false);

        SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);

        mMenuItemSearch = menu.findItem(R.id.action_search);

        Drawable icon = mMenuItemSearch.getIcon();
        if (icon != null)
            icon.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);

        // The search view routes query, close and suggestion events to this activity, which
        // forwards them to the visible fragment.
        mSearchView = (SearchView) MenuItemCompat.getActionView(mMenuItemSearch);
        mSearchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
        mSearchView.setOnQueryTextListener(this);
        mSearchView.setOnCloseListener(this);
        mSearchView.setOnSuggestionListener(this);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean consumed = true;

        switch (item.getItemId()) {
            case R.id.action_map_filter:
                MapFilterDialogFragment.show(this, getSupportFragmentManager());
                break;
            case R.id.action_send_alarm:
                sendAlarm();
                break;
            default:
                consumed = super.onOptionsItemSelected(item);
                break;
        }

        return consumed;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);

        if (mMaterialDrawer.getCurrentSelection() == SECTION_MAPS)
            showFilterMenuItem();

        return true;
    }

    @Override
    public void onRadioSelected(Radio radio) {
        if (radio != null)
            ConversationActivity.start(this, Subscriber.fromRadio(radio));
    }

    @Override
    public void onGroupSelected(Group group) {
        if (group != null)
            ConversationActivity.start(this, Subscriber.fromGroup(group));
    }

    @Override
    public void onDispatcherSelected(Dispatcher dispatcher) {
        if (dispatcher != null)
            ConversationActivity.start(this, Subscriber.fromDispatcher(dispatcher));
    }

    /**
     * The alarm is sent only after the user confirms in the yes/no dialog.
     */
    private void sendAlarm() {
        TrboAlertDialog.showYesNo(this, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                TrboService.sendAlarm(MainActivity.this);
            }
        }, R.string.alarm_confirmation);
    }

    private void hideFilterMenuItem() {
        if (mMenuItemMap != null)
            mMenuItemMap.setVisible(false);
    }

    private void showFilterMenuItem() {
        if (mMenuItemMap != null)
            mMenuItemMap.setVisible(true);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode) {
            case REQUEST_ACCESS_LOCATION: {
                boolean accessLocationPermissionGranted = false;

                // Location counts as granted if any of the requested results is granted, so coarse
                // alone is enough to show the user's location and start the listener.
                for (int result : grantResults) {
                    if (result == PackageManager.PERMISSION_GRANTED) {
                        accessLocationPermissionGranted = true;
                    }
                }

                if (accessLocationPermissionGranted) {
                    if (mMapsFragment instanceof MapFragmentMain)
                        ((MapFragmentMain)mMapsFragment).showMyLocation();

                    TrboService.startLocationListener(this);
                }
                else {
                    LoggerFactory.getLogger(getClass()).debug("ACCESS_COARSE_LOCATION and ACCESS_FINE_LOCATION permissions were NOT granted.");
                }

                break;
            }
            case REQUEST_ACCESS_PHONE_STATE: {
                // The call receiver is registered whatever the grant results are.
                getTrboApplication().registerTrboPhonecallReceiver();
                break;
            }
            case REQUEST_RECORD_AUDIO: {
                // Only a single granted result sets the flag back to true. This lets a later
                // resume ask again if RECORD_AUDIO is still not held.
                if (grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    mShouldRequestRecordPermission = true;
                }
                break;
            }
        }
    }

    /**
     * Forwards the submitted query from the {@link SearchView} to the visible fragment,
     * which must implement {@link SearchView.OnQueryTextListener}.
     */
    @Override
    public boolean onQueryTextSubmit(String query) {
        return ((SearchView.OnQueryTextListener) mVisibleFragment).onQueryTextSubmit(query);
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        // The visible fragment must implement SearchView.OnQueryTextListener, otherwise the cast
        // throws ClassCastException.
        return ((SearchView.OnQueryTextListener) mVisibleFragment).onQueryTextChange(newText);
    }

    @Override
    public boolean onClose() {
        // The visible fragment must implement SearchView.OnCloseListener, for the same reason.
        return ((SearchView.OnCloseListener) mVisibleFragment).onClose();
    }

    /**
     * This can only be called after onCreateOptionsMenu has created mSearchView.
     */
    public void setSuggestionsAdapter(CursorAdapter cursorAdapter) {
        mSearchView.setSuggestionsAdapter(cursorAdapter);
    }

    /**
     * Forwards the suggestion selection to the map fragment when the maps section is selected.
     */
    @Override
    public boolean onSuggestionSelect(int position) {
        boolean handled = false;

        // Suggestions are handled only in the maps section. Elsewhere false is returned, so the
        // search view falls back to its default handling.
        if (mMaterialDrawer.getCurrentSelection() == SECTION_MAPS) {
            // Hide the keyboard and collapse the search view
            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(mSearchView.getWindowToken(), 0);
            MenuItemCompat.collapseActionView(mMenuItemSearch);

            // In the maps section the visible fragment is mMapsFragment, and this cast requires it
            // to be a MapFragmentMain.
            handled = ((MapFragmentMain)mVisibleFragment).onSuggestionSelect(position);
        }

        return handled;
    }

    @Override
    public boolean onSuggestionClick(int position) {
        // A click is treated the same as a selection.
        return onSuggestionSelect(position);
    }

    public String getSearchViewQuery() {
        // This returns null before the options menu has been created.
        return mSearchView != null ? mSearchView.getQuery().toString() : null;
    }

    /**
     * Shows the section with the given drawer item identifier.
     */
    private void selectItem(int position) {
        if (position == SECTION_RADIO) {
            hideFilterMenuItem();

            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();

            if (mVisibleFragment != null)
                transaction.hide(mVisibleFragment);

            mVisibleFragment = mRadioFragment;
            transaction.show(mVisibleFragment);
            transaction.commit();
        }
        else if (position == SECTION_JOBS) {
            hideFilterMenuItem();

            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();

            if (mVisibleFragment != null)
                transaction.hide(mVisibleFragment);

            mVisibleFragment = mJobsFragment;
            transaction.show(mVisibleFragment);
            transaction.commit();
        }
        else if (position == SECTION_TEXT) {
            hideFilterMenuItem();

            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();

            if (mVisibleFragment != null)
                transaction.hide(mVisibleFragment);

            mVisibleFragment = mTextFragment;
            transaction.show(mVisibleFragment);
            transaction.commit();
        }
        else if (position == SECTION_MAPS) {
            showFilterMenuItem();

            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();

            if (mVisibleFragment != null)
                transaction.hide(mVisibleFragment);

            mVisibleFragment = mMapsFragment;
            transaction.show(mVisibleFragment);

            transaction.commit();
        }
        else if (position == SECTION_INFO) {
            Intent aboutIntent = new Intent(this, InfoActivity.class);
            startActivity(aboutIntent);
        }
        else if (position == SECTION_SETTINGS) {
            Intent settingsIntent = new Intent(this, PreferencesActivity.class);
            startActivity(settingsIntent);
        }
        else if (position == SECTION_EXIT) {
            getTrboApplication().destroyTrboService();
            NotificationUpdaterReceiver.clear(this);

            // CLEAR_TASK with CLEAR_TOP restarts LaunchActivity in a fresh task, so no activity of
            // the old stack remains after exit.
            Intent intent = new Intent(this, LaunchActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);

            finish();

            Preferences.putMainActivityOpened(this, false);
        }

        // This runs after every switch so the floating button stays drawn above the section
        // fragments.
        mFloatingActionButton.bringToFront();
    }

    @Override
    public boolean onItemClick(View view, int position, IDrawerItem drawerItem) {
        if (drawerItem != null)
            selectItem(drawerItem.getIdentifier());

        // Returning false lets the drawer go on with its default click handling.
        return false;
    }

    /**
     * This is an inner class so it can refresh the badges of the live activity for text and job
     * broadcasts.
     */
    private class GotTextMessageBroadcastReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if ("com.ralsaren.action.ACTION_GOT_TEXT_MESSAGE".equals(intent.getAction()))
                updateMessageCounter();
            else if ("com.ralsaren.action.ACTION_GOT_JOBS_MESSAGE".equals(intent.getAction()) ||
                    "com.ralsaren.action.ACTION_UPDATE_JOBS_MESSAGE".equals(intent.getAction()))
                updateJobCounter();
        }
    }
}
