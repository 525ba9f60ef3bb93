/*
 * Checks the country lookups against rows the database already holds, since no test inserts any.
 * Lookups are by ISO code, by calling code, and by a search that matches the start of a title or
 * of a calling code. Each test reads through one DAO built on the Robolectric application, and the
 * database is reset after every test.
 */
package com.zalrebex.zangi.core.database.dao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.zalrebex.zangi.core.database.TestDatabase;
import com.zalrebex.zangi.core.model.country.Country;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CountriesDaoTest {
    private final CountriesDao dao = new CountriesDao(RuntimeEnvironment.getApplication());

    @After
    public void tearDown() throws Exception {
        TestDatabase.reset();
    }

    @Test
    public void getByIso() {
        // "AM" is expected to be present without any setup, while an unknown code such as "ZZ"
        // gives null rather than an empty country.
        Country armenia = dao.getByIso("AM");
        assertEquals("Armenia", armenia.getTitle());
        assertEquals(374, armenia.getCode());
        assertEquals("AM", armenia.getIso());
        assertNull(dao.getByIso("ZZ"));
    }

    @Test
    public void getByCode() {
        List<String> isos = isos(dao.getByCode(1));
        // Calling code 1 is shared by several countries, so the check is membership plus a count
        // above two rather than an exact list; the list's text is the failure message.
        assertTrue(isos.toString(), isos.size() > 2 && isos.contains("US") && isos.contains("CA"));
        assertEquals(List.of("AM"), isos(dao.getByCode(374)));
        assertTrue(dao.getByCode(999).isEmpty());
    }

    @Test
    public void searchMatchesPrefixOfTitleOrCode() {
        assertEquals(List.of("AM"), isos(dao.search("Arm")));
        assertEquals(List.of("AM"), isos(dao.search("arm")));
        assertEquals(List.of("AM"), isos(dao.search("374")));
        // "rmenia" sits inside "Armenia" but not at its start, so search matches prefixes only.
        assertTrue(dao.search("rmenia").isEmpty());
    }

    @Test
    public void searchMatchesWildcardsLiterally() {
        // A lone "_" or "%" would match every title if passed through as LIKE wildcards; empty
        // results show they are taken as plain characters.
        assertTrue(dao.search("_").isEmpty());
        assertTrue(dao.search("%").isEmpty());
        // unescaped, "_" would stand for the "e" of Armenia
        assertTrue(dao.search("Arm_nia").isEmpty());
        assertEquals(List.of("AM"), isos(dao.search("Arm")));
    }

    /**
     * Maps countries to their ISO codes in the DAO's order, so results compare as plain string
     * lists.
     */
    private static List<String> isos(List<Country> countries) {
        List<String> isos = new ArrayList<>();
        for (Country country : countries) {
            isos.add(country.getIso());
        }
        return isos;
    }
}
