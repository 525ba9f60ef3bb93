package com.zalrebex.zangi.core.model.http;

import java.util.List;

/**
 * A sticker package: its id, name and sticker ids, and the address its images are under ({url}{id}.png).
 */
public class StickerListItem {
    public int id;
    public String name;
    public List<Integer> stickers;
    public String url;
}
