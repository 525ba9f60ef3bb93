package com.zalrebex.wisp.screens;

import android.os.Bundle;

import com.zalrebex.wisp.AbstractZangiActivity;
import com.zalrebex.wisp.R;
import com.zalrebex.wisp.screens.sms.groupchat.GroupMembersFragment;

/**
 * Hosts the group screen (GroupMembersFragment): a new group of the numbers in the
 * GET_GROUP_CHAT_NUMBERS extra, or the group of GET_GROUP_CHAT; the fragment reads the extras.
 */
public class GroupMembersActivity extends AbstractZangiActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.group_members_activity);
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.main_layout_general, new GroupMembersFragment())
                    .commit();
        }
    }
}
