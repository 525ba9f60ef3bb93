package com.zalrebex.wisp.utils;

import com.zalrebex.wisp.R;
import com.zalrebex.wisp.model.SmileItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** The emoticon set of the chat's smile panel: each code with its icon, in panel order. */
public class SmileProvider {
    private final List<SmileItem> smiles = new ArrayList<SmileItem>();

    public SmileProvider() {
        smiles.add(new SmileItem(":)", R.drawable.smile_happy));
        smiles.add(new SmileItem(":(", R.drawable.smile_sad));
        smiles.add(new SmileItem(";)", R.drawable.smile_wink));
        smiles.add(new SmileItem(":D", R.drawable.smile_laugh));
        smiles.add(new SmileItem(":P", R.drawable.smile_tongue));
        smiles.add(new SmileItem(":O", R.drawable.smile_surprised));
        smiles.add(new SmileItem(":*", R.drawable.smile_kiss));
        smiles.add(new SmileItem("<3", R.drawable.smile_heart));
    }

    /** The emoticons in panel order, for the panel's adapter. */
    public List<SmileItem> getSmiles() {
        return Collections.unmodifiableList(smiles);
    }
}
