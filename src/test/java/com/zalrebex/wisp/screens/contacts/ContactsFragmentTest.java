/*
 * Robolectric tests of the contacts list fragment, run against the test server that setUp starts
 * and tearDown stops for each test. Each test begins with openContactsTab, which fills the fake
 * phone contacts provider, registers ME and ANNA on the server, stores ME's account, launches the
 * home screen and waits until Anna is listed. The tests then drive the list through the static
 * helpers: rowOf finds a row index by name or by a predicate over the adapter's ContactWrapper
 * items, and row builds that row's view from the adapter. TestServer.await polls until the app's
 * asynchronous work with the server shows, so checks never race the sync. Bob is only a phone
 * contact and is never registered on the server.
 */
package com.zalrebex.wisp.screens.contacts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.zalrebex.wisp.R;
import com.zalrebex.wisp.Start;
import com.zalrebex.wisp.screens.HomeActivity;
import com.zalrebex.wisp.service.ScreenService;
import com.zalrebex.zangi.App;
import com.zalrebex.zangi.TestServer;
import com.zalrebex.zangi.core.messaging.service.RegistrationServiceImpl;
import com.zalrebex.zangi.core.model.account.Credentials;
import com.zalrebex.zangi.core.model.contact.ContactWrapper;

import com.zalrebex.zangi.core.service.impl.ContactServiceImplTest.PhoneContactsProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.function.Predicate;

@RunWith(RobolectricTestRunner.class)
public class ContactsFragmentTest {
    /**
     * ME is the country code 374 followed by the local number "99000111" that saveCredentials
     * receives; the phone rows below hold local forms such as "099 000222", which the app is
     * expected to match to ANNA.
     */
    static final String ME = "37499000111";
    static final String ANNA = "37499000222";
    /**
     * Owns the test server and the launched screens; the static helpers take it as a parameter, so
     * they only work after setUp has started the server.
     */
    private final Start start = new Start();

    @Before
    public void setUp() throws Exception {
        start.startServer();
    }

    @After
    public void tearDown() throws Exception {
        start.stopServer();
    }

    /**
     * Signs in as ME with the phone's contacts below and opens the home screen's contacts tab, once the
     * engine's sign-in has had the home screen sync the contacts with the server.
     */
    static ContactsFragment openContactsTab(Start start) throws Exception {
        // the phone's contacts (contact id, name, number)
        PhoneContactsProvider.rows.clear();
        // Anna's row carries contact id 1, which the contact info intent is later expected to
        // carry.
        PhoneContactsProvider.rows.add(new Object[]{1L, "Anna", "099 000222"});
        PhoneContactsProvider.rows.add(new Object[]{2L, "Bob", "099 000333"});
        // A second row under the same contact id 2 gives Bob two numbers as one contact, so
        // tapping him later yields id 2.
        PhoneContactsProvider.rows.add(new Object[]{2L, "Bob", "+1 202 555 0100"});
        // Registered under the contacts authority so the app's queries for phone contacts read
        // these rows; this must happen before launch.
        Robolectric.setupContentProvider(PhoneContactsProvider.class, "com.android.contacts");
        // Granted before launch, so the permission is already held when the home screen syncs the
        // contacts.
        shadowOf((Application) RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
        start.getServer().registerUser(ME, "secret");
        start.getServer().registerUser(ANNA, "secret");
        // as the registration leaves it: the account stored
        new RegistrationServiceImpl().saveCredentials(new Credentials(ME, "secret"), "99000111", "374", "Armenia", true);
        HomeActivity home = (HomeActivity) start.launch();
        ((ViewPager) home.findViewById(R.id.pager)).setCurrentItem(2);
        // Right after launch the fragment may not exist yet or may have no view, and Anna only
        // appears after the sync. The null check runs first, so rowOf is never called on a missing
        // tab.
        TestServer.await(() -> contactsTab(home) != null && rowOf(contactsTab(home), "Anna") >= 0);
        return contactsTab(home);
    }

    @Test
    public void usersMarkedFilteredSearchedAndFavouritesKeptWithTheServer() throws Exception {
        ContactsFragment tab = openContactsTab(start);
        View screen = tab.getView();
        ListView list = (ListView) screen.findViewById(R.id.contact_list_view);
        // the service's users only, at first; Anna is marked as one
        assertEquals(-1, rowOf(tab, "Bob"));
        // The row view is built fresh from the adapter, so its badge shows the adapter's binding
        // for Anna, not an on-screen child.
        assertEquals(View.VISIBLE, row(list, rowOf(tab, "Anna")).findViewById(R.id.contact_badge).getVisibility());

        // "show all" on the contacts' title
        row(list, rowOf(tab, ContactWrapper::isABCObj)).performClick();
        // The list refills after the tap, so Bob's row is awaited before it is read; a GONE badge
        // marks him as no service user.
        TestServer.await(() -> rowOf(tab, "Bob") >= 0);
        assertEquals(View.GONE, row(list, rowOf(tab, "Bob")).findViewById(R.id.contact_badge).getVisibility());

        // the letter bubble follows the first contact in sight
        list.setSelection(rowOf(tab, "Bob"));
        // a list one row tall, so the row selected is the first in sight
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(64, View.MeasureSpec.EXACTLY));
        // Only a laid-out list has a first visible row, which is what the letter bubble is based
        // on.
        list.layout(0, 0, 480, 64);
        // "B" is the first letter of Bob, the row selected above.
        assertEquals("B", ((TextView) screen.findViewById(R.id.abc_letter)).getText().toString());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.abc_letter_conteiner).getVisibility());

        // search
        SearchView search = (SearchView) ((Toolbar) tab.getActivity().findViewById(R.id.toolbar)).getMenu().findItem(R.id.search).getActionView();
        // Passing false filters without submitting; "bo" matches Bob and not Anna. The result is
        // awaited rather than checked at once.
        search.setQuery("bo", false);
        TestServer.await(() -> rowOf(tab, "Anna") < 0 && rowOf(tab, "Bob") >= 0);
        // An empty query brings back the full list of service users, Anna among them.
        search.setQuery("", false);
        TestServer.await(() -> rowOf(tab, "Anna") >= 0);

        // a favourite added from the favourites' row, the server told
        row(list, rowOf(tab, ContactWrapper::isSubListFavorite)).performClick();
        // followNext returns the screen the tap started, here the list of favourite candidates.
        Activity add = start.followNext();
        ListView candidates = (ListView) add.findViewById(R.id.favorite_candidates_list);
        // Tapping the first candidate is expected to add ANNA, since Anna is the only service user
        // among the phone's contacts.
        candidates.performItemClick(null, 0, 0);
        // Both the server's record and the tab's favourite row are awaited, because the server
        // call and the list refresh finish separately.
        TestServer.await(() -> start.getServer().favorites(ME).contains(ANNA) && rowOf(tab, r -> r.getFavoriteObj() != null) >= 0);

        // a tap on the favourite opens the contact's info, a long press removes it, the server told
        row(list, rowOf(tab, r -> r.getFavoriteObj() != null)).performClick();
        // Pops the intent the tap started; the screen class travels as an extra because screens
        // open through ScreenService.
        Intent info = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(ContactInfoScreen.class, info.getSerializableExtra(ScreenService.EXTRA_SCREEN_CLASS));
        // 1L is Anna's contact id in the phone rows.
        assertEquals(1L, info.getLongExtra("com.zalrebex.wisp.selectedcontactextid", -1));
        row(list, rowOf(tab, r -> r.getFavoriteObj() != null)).performLongClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The positive button confirmed the removal; as when adding, the server and the list are
        // awaited separately.
        TestServer.await(() -> start.getServer().favorites(ME).isEmpty() && rowOf(tab, r -> r.getFavoriteObj() != null) < 0);

        // a tap on a contact opens its info
        int bob = rowOf(tab, "Bob");
        // Goes through the list's item click listener rather than the row's own click; the
        // position and the id are both Bob's row index.
        list.performItemClick(row(list, bob), bob, bob);
        info = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // 2L is Bob's contact id, shared by both of his number rows.
        assertEquals(2L, info.getLongExtra("com.zalrebex.wisp.selectedcontactextid", -1));
    }

    @Test
    public void aFavouriteRemovedAsTheUserLeavesIsRemovedAndItsSuccessAnnounced() throws Exception {
        ContactsFragment tab = openContactsTab(start);
        ListView list = (ListView) tab.getView().findViewById(R.id.contact_list_view);
        row(list, rowOf(tab, ContactWrapper::isSubListFavorite)).performClick();
        ((ListView) start.followNext().findViewById(R.id.favorite_candidates_list)).performItemClick(null, 0, 0);
        TestServer.await(() -> start.getServer().favorites(ME).contains(ANNA) && rowOf(tab, r -> r.getFavoriteObj() != null) >= 0);

        // the user removes it and leaves before the server has answered
        row(list, rowOf(tab, r -> r.getFavoriteObj() != null)).performLongClick();
        // The confirm and the closing of the screens run while this thread holds the server
        // object's lock, so a server reply that takes the same lock can only come after the
        // screens are gone.
        synchronized (start.getServer()) {
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            start.closeScreens();
        }
        // The removal still reaches the server even though its screen has closed.
        TestServer.await(() -> start.getServer().favorites(ME).isEmpty());
        // Success is announced as a broadcast, so every broadcast sent so far is searched for this
        // action.
        TestServer.await(() -> shadowOf((Application) RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
                .anyMatch(i -> "com.zalrebex.wisp.info_contact_delete_favorite_success".equals(i.getAction())));
    }

    @Test
    public void aTypedNumberThatIsNoContactIsCheckedWithTheServer() throws Exception {
        ContactsFragment tab = openContactsTab(start);
        // Registered after the sync, so this user is not among the listed contacts and can only be
        // found by typing the number.
        start.getServer().registerUser("37499000444", "secret");
        // a new chat from the chats tab: its contacts picker
        ((ViewPager) tab.getActivity().findViewById(R.id.pager)).setCurrentItem(0);
        tab.getActivity().findViewById(R.id.fabButton).performClick();
        Activity chat = start.followNext();
        ContactsFragment picker = null;
        // Keeps the last ContactsFragment found, and leaves picker null if there is none.
        for (Fragment fragment : ((FragmentActivity) chat).getSupportFragmentManager().getFragments()) {
            picker = fragment instanceof ContactsFragment ? (ContactsFragment) fragment : picker;
        }
        // An effectively final copy, so the lambdas below can use it.
        ContactsFragment pick = picker;
        searchView(chat.getWindow().getDecorView()).setQuery("099 000444", false);
        // A typed number that matches no contact shows up as a row that carries the number as its
        // not-found object.
        TestServer.await(() -> rowOf(pick, r -> r.getNotFoundObj() != null) >= 0);
        ListView list = (ListView) pick.getView().findViewById(R.id.contact_list_view);
        int typed = rowOf(pick, r -> r.getNotFoundObj() != null);
        list.performItemClick(row(list, typed), typed, typed);
        // the server knows the number as a user: it is picked and marked as one
        LinearLayout members = (LinearLayout) pick.getView().findViewById(R.id.group_chat_members_layout);
        // Each picked member adds one child view to this layout.
        TestServer.await(() -> members.getChildCount() == 1);
        // Checking the number with the server stores it under its full form, flagged as a service
        // user.
        assertTrue(App.getInstance().getStorageService().getNumberByValue("37499000444").isZangi());

        // a number the server does not know: the user is told, nothing is picked
        searchView(chat.getWindow().getDecorView()).setQuery("099 000555", false);
        // Waits for the row holding this exact text, since the row for 000444 may still be listed
        // before the filter updates.
        TestServer.await(() -> rowOf(pick, r -> "099 000555".equals(r.getNotFoundObj())) >= 0);
        int other = rowOf(pick, r -> r.getNotFoundObj() != null);
        list.performItemClick(row(list, other), other, other);
        TestServer.await(() -> chat.getString(R.string.titel_not_zangi_number).equals(ShadowToast.getTextOfLatestToast()));
        // The count stays at 1, so the unknown number was not added.
        assertEquals(1, members.getChildCount());
    }

    /**
     * Searches the view tree depth first in child order and returns the first SearchView found, or
     * null when there is none.
     */
    private static SearchView searchView(View view) {
        if (view instanceof SearchView) {
            return (SearchView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                SearchView found = searchView(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Builds a new row view from the adapter with no view to reuse, detached from the list; clicks
     * on it reach that row's own listeners.
     */
    public static View row(ListView list, int position) {
        return list.getAdapter().getView(position, null, list);
    }

    /**
     * Only rows holding a contact object can match, and only by exact name.
     */
    public static int rowOf(ContactsFragment tab, String name) {
        return rowOf(tab, r -> r.getContactObj() != null && name.equals(r.getContactObj().getName()));
    }

    /**
     * Returns the index of the first item that passes the test, or -1 when none passes or the list
     * is empty.
     */
    public static int rowOf(ContactsFragment tab, Predicate<ContactWrapper> test) {
        ListView list = (ListView) tab.getView().findViewById(R.id.contact_list_view);
        for (int i = 0; i < list.getCount(); i++) {
            if (test.test((ContactWrapper) list.getItemAtPosition(i))) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Skips fragments that have no view, such as pages the pager is not showing, and returns null
     * when no ContactsFragment has one.
     */
    public static ContactsFragment contactsTab(HomeActivity home) {
        for (Fragment fragment : home.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof ContactsFragment && fragment.getView() != null) {
                return (ContactsFragment) fragment;
            }
        }
        return null;
    }
}
