/*
 * Checks ContactStore against a real database: lookups by number, id, user id and jid, listing and
 * filtering by type, favourite marks through updates and address-book syncs, and name and number
 * search. setUp saves three contacts holding four numbers, two of them marked zangi: Mary Ann's
 * only number and bob's second. tearDown clears the database singletons so each test starts with
 * empty files.
 */
package com.zalrebex.zangi.core.database.dao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.zalrebex.zangi.core.database.TestDatabase;
import com.zalrebex.zangi.core.enums.ContactType;
import com.zalrebex.zangi.core.model.contact.ZangiContact;
import com.zalrebex.zangi.core.model.contact.ZangiFavoriteNumber;
import com.zalrebex.zangi.core.model.contact.ZangiNumber;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TreeSet;

@RunWith(RobolectricTestRunner.class)
public class ContactStoreTest {
    private ContactStore store;

    @Before
    public void setUp() {
        store = new ContactStore(RuntimeEnvironment.getApplication());
        store.saveContacts(Arrays.asList(
                contact(1L, "Mary Ann", number("099 12 34 56", "37499123456", true)),
                contact(2L, "bob", number("+1 555 0100", "15550100", false), number("077 00 00 01", "37477000001", true)),
                contact(3L, "Anna", number("055 11 22 33", "37455112233", false))), false);
    }

    @After
    public void tearDown() throws Exception {
        TestDatabase.reset();
    }

    @Test
    public void contactsAreReadBackWithTheirNumbers() {
        ZangiContact bob = store.getContact("+37477000001");
        assertEquals(Long.valueOf(2L), bob.getExtId());
        assertEquals(Arrays.asList("+1 555 0100", "077 00 00 01"), numbers(bob.getNumbers()));
        // With country code 374, the international "+37477000001" is matched back to the number as
        // it was entered.
        assertEquals("077 00 00 01", bob.getRealNumber("+37477000001", "374"));

        assertEquals("Mary Ann", store.getContactById(1L).getName());
        // The user id lookup takes a full number as a long: 15550100 is bob's first number.
        assertEquals("bob", store.getContactByUserId(15550100L).getName());
        assertEquals("077 00 00 01", store.getNumberByValue("37477000001").getNumber());
        assertNull(store.getContact("+37400000000"));

        // Sorted ignoring case: a plain character order would put "bob" after "Mary Ann".
        assertEquals(Arrays.asList("Anna", "bob", "Mary Ann"), names(store.getContacts()));
        // Anna is left out because her only number is not marked zangi.
        assertEquals(Arrays.asList("bob", "Mary Ann"), names(store.getRegisteredContacts()));
        assertEquals(Arrays.asList("099 12 34 56", "077 00 00 01"), numbers(store.getNumbers(ContactType.ZANGI)));

        // The jid is Mary Ann's full number followed by a host, and deleting it removes her
        // contact and her number.
        store.deleteContactByJid("37499123456@msg.example");
        assertNull(store.getContactById(1L));
        assertNull(store.getNumberByValue("099 12 34 56"));
        // Four numbers were saved and Mary Ann's one is gone.
        assertEquals(4 - 1, store.getNumbers(ContactType.ALL).size());
    }

    @Test
    public void favouriteIsListedKeptBySyncAndRemoved() {
        ZangiContact anna = store.getContactById(3L);
        anna.getNumbers().get(0).setFavorite(true);
        store.updateContact(anna, false);
        ZangiContact bob = store.getContactById(2L);
        bob.getNumbers().get(1).setFavorite(true);
        store.updateContact(bob, false);

        // Both marked numbers are listed, whatever their zangi flag.
        assertEquals(Arrays.asList("055 11 22 33", "077 00 00 01"), numbers(store.getFavoriteNumbers(ContactType.ALL)));
        TreeSet<ZangiFavoriteNumber> zangiFavorites = store.getFavoriteNumbers(ContactType.ZANGI);
        assertEquals(1, zangiFavorites.size());
        // Under ZANGI only bob's zangi number remains.
        assertEquals(Long.valueOf(2L), zangiFavorites.first().getContactExtId());

        // the address-book sync knows no favourites, and keeps the stored mark
        store.saveContact(contact(3L, "Anna B", number("055 11 22 33", "37455112233", false)), true);
        assertTrue(store.getContactById(3L).getNumbers().get(0).isFavorite());
        assertFalse(store.getContactById(3L).isAnyNotFavoriteNumber());

        // The first favourite is Anna's number; unmarking and saving it takes it off the list.
        ZangiNumber favorite = store.getFavoriteNumbers(ContactType.ALL).first();
        favorite.setFavorite(false);
        store.saveNumber(favorite);
        assertEquals(Arrays.asList("077 00 00 01"), numbers(store.getFavoriteNumbers(ContactType.ALL)));
        // Unmarking keeps the number on the contact.
        assertEquals(1, store.getContactById(3L).getNumbers().size());
    }

    @Test
    public void searchMatchesNamePrefixes() {
        // "an" starts the name "Anna" and the word "Ann" in "Mary Ann"; the second call skips the
        // first result.
        assertEquals(Arrays.asList("Anna", "Mary Ann"), names(store.searchContacts("an", 0, false)));
        assertEquals(Arrays.asList("Mary Ann"), names(store.searchContacts("an", 1, false)));
        // With the last argument true numbers are searched as well, so "555" finds bob's "+1 555
        // 0100".
        assertEquals(Arrays.asList("bob"), names(store.searchContacts("555", 0, true)));
        assertTrue(store.searchContacts("555", 0, false).isEmpty());
        // A percent sign finds nothing, so it is matched as a character, not used as a wildcard
        // that would match every name.
        assertTrue(store.searchContacts("%", 0, false).isEmpty());

        store.clearContacts();
        // After clearing, even an empty query with number search on returns nothing.
        assertTrue(store.searchContacts("", 0, true).isEmpty());
    }

    private static ZangiContact contact(long extId, String name, ZangiNumber... numbers) {
        ZangiContact contact = new ZangiContact();
        contact.setExtId(extId);
        contact.setName(name);
        // Copied into an ArrayList, since the list from Arrays.asList alone cannot be resized.
        contact.setNumbers(new ArrayList<>(Arrays.asList(numbers)));
        return contact;
    }

    private static ZangiNumber number(String number, String fullNumber, boolean zangi) {
        ZangiNumber zangiNumber = new ZangiNumber();
        zangiNumber.setNumber(number);
        zangiNumber.setFullNumber(fullNumber);
        zangiNumber.setZangi(zangi);
        return zangiNumber;
    }

    private static List<String> names(List<ZangiContact> contacts) {
        List<String> names = new ArrayList<>();
        for (ZangiContact contact : contacts) {
            names.add(contact.getName());
        }
        return names;
    }

    private static List<String> numbers(Iterable<? extends ZangiNumber> numbers) {
        List<String> result = new ArrayList<>();
        for (ZangiNumber number : numbers) {
            result.add(number.getNumber());
        }
        return result;
    }
}
