package com.zalrebex.zangi.core.model.http;

import java.util.List;

/**
 * The sticker packages the market offers.
 */
public class StickersServiceResultItem {
    public List<StickerListItem> packages;
}
