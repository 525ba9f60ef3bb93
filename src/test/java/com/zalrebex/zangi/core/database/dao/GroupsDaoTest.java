/*
 * Exercises the group tables through three DAOs sharing one database. GroupsDao stores a group
 * together with its member list, GroupMembersDao reads and edits those members by group id or by
 * role, and BlockedNumbersDao keeps blocked numbers keyed by the number string. Each test builds
 * its DAOs on the Robolectric application, and the database is reset after every test.
 */
package com.zalrebex.zangi.core.database.dao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.zalrebex.zangi.core.database.TestDatabase;
import com.zalrebex.zangi.core.model.block.number.ZangiBlockNumber;
import com.zalrebex.zangi.core.model.sms.GroupInfo;
import com.zalrebex.zangi.core.model.sms.GroupMember;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GroupsDaoTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() throws Exception {
        TestDatabase.reset();
    }

    @Test
    public void groupSavedWithMembersThenMemberUpdatedAndRemoved() {
        GroupsDao groups = new GroupsDao(context);
        GroupMembersDao members = new GroupMembersDao(context);
        GroupInfo info = new GroupInfo();
        info.setRoomUid("room-1");
        info.setTitle("Friends");
        info.setMembers(Arrays.asList(new GroupMember("111@msg", GroupMember.Role.GROUP_OWNER),
                new GroupMember("222@msg", GroupMember.Role.GROUP_USER)));
        // insertGroup writes the members along with the group and sets the new row id on the
        // passed object, which the next assertion compares.
        groups.insertGroup(info);

        GroupInfo stored = groups.getByUid("room-1");
        assertEquals(info.getId(), stored.getId());
        assertEquals("Friends", stored.getTitle());
        List<GroupMember> saved = members.getByGroupId(stored.getId());
        assertEquals(2, saved.size());
        // Each stored member carries the group's room uid as its chat jid, although none was set
        // on the members.
        assertEquals("room-1", saved.get(0).getChatJid());

        GroupMember kicked = saved.get(1);
        // Roles are stored as the enum's ordinal, so the kicked role is set by its ordinal here.
        kicked.setRole(GroupMember.Role.KICKED_USER.ordinal());
        members.update(kicked);
        // getKickedMembers returns just the member whose role was changed, and the comparison
        // relies on GroupMember's equality.
        assertEquals(Arrays.asList(kicked), members.getKickedMembers());

        members.delete(saved.get(0));
        // After the owner is deleted, only the kicked member is left under the group id.
        assertEquals(Arrays.asList(kicked), members.getByGroupId(stored.getId()));
    }

    @Test
    public void unknownUidCreatesTheGroupAndUpdateReplacesItsMembers() {
        GroupsDao groups = new GroupsDao(context);
        // For an unknown uid, getByUid creates and stores the group rather than returning null, so
        // its id is already positive.
        GroupInfo created = groups.getByUid("room-2");
        assertTrue(created.getId() > 0);

        created.setTitle("Renamed");
        created.setMembers(Arrays.asList(new GroupMember("333@msg", GroupMember.Role.GROUP_USER)));
        // update returns true, and it replaces the two-member list with the single new member, as
        // the count of one shows.
        assertTrue(groups.update(created));
        assertEquals("Renamed", groups.getById(created.getId()).getTitle());
        assertEquals(1, new GroupMembersDao(context).getByGroupId(created.getId()).size());

        // deleteAll removes the members as well as the groups, so neither lookup finds anything
        // afterwards.
        groups.deleteAll();
        assertNull(groups.getById(created.getId()));
        assertTrue(new GroupMembersDao(context).getByGroupId(created.getId()).isEmpty());
    }

    @Test
    public void numberBlockedFoundAndUnblocked() {
        BlockedNumbersDao blocked = new BlockedNumbersDao(context);
        ZangiBlockNumber number = new ZangiBlockNumber();
        // The row id is set to the same digits as the blocked number string.
        number.setId(37499123456L);
        number.setBlockedNumber("37499123456");
        number.setBlockedExField("");
        blocked.insert(number);

        assertEquals("37499123456", blocked.getById("37499123456").getBlockedNumber());
        assertNull(blocked.getById("wisp"));
        // A string that would match every row if spliced into SQL finds nothing, because the
        // lookup treats it as a literal number.
        assertNull(blocked.getById("1 OR 1=1"));
        assertEquals(1, blocked.getAll().size());

        blocked.deleteByNumber("37499123456");
        assertNull(blocked.getById("37499123456"));
        assertTrue(blocked.getAll().isEmpty());
    }
}
