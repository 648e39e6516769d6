/*
 * Loads the list of skin-download sources on a background thread into two shared static
 * collections: the ordered ITEMS list and ITEM_MAP, keyed by id. Both are filled only through
 * addItem. Init reads the remote config, turns each map entry into a GetSkinsItem with a
 * sequential id, and posts the titles to the caller's listener on the main thread. If anything in
 * the load throws, the entries added by that run are removed and a fixed built-in set is added
 * instead. The collections are written from the worker thread, and completion is posted only after
 * that writing ends.
 */
package com.dalsabex.pelnedex.webview;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.dalsabex.pelnedex.NetworkManager;
import com.dalsabex.pelnedex.R;
import com.dalsabex.pelnedex.utils.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SkinFromWebsiteContent {
    /**
     * Grows across calls: each Init appends, so a second call leaves the entries of both runs in
     * the list.
     */
    public static List<GetSkinsItem> ITEMS = new ArrayList<GetSkinsItem>();
    /**
     * Keyed by the string id. Ids restart at "1" on every Init, so a later entry with the same id
     * replaces the earlier map entry while ITEMS keeps both.
     */
    public static Map<String, GetSkinsItem> ITEM_MAP = new HashMap<String, GetSkinsItem>();
    /**
     * One source: id is its position as a string, content is the display title, link is the start
     * page and regex is the pattern from config or the built-in value. toString returns the title,
     * so anything that lists these items by toString shows the title.
     */
    public static class GetSkinsItem {
        public String id;
        public String content;
        public String link;
        public String regex;

        public GetSkinsItem(String id, String content, String link, String regex) {
            this.id = id;
            this.content = content;
            this.link = link;
            this.regex = regex;
        }

        @Override
        public String toString() {
            return content;
        }
    }

    public interface OnCompleteListener {
        void onComplete(boolean success, Object results);
    }

    /**
     * Loads the source config on a new thread and fills ITEMS and ITEM_MAP. On success the titles
     * go to completion on the main thread. On any exception the five built-in sources with ids "1"
     * to "5" are added instead, and their titles go to completion with success false.
     */
    public static void Init(final Context context, final OnCompleteListener completion) {
        // Bound to the main looper, so the listener runs on the UI thread even though loading
        // happens on the worker.
        final Handler handler = new Handler(Looper.getMainLooper());
        Thread t= new Thread(){
            public void run(){
                // List size before this run. Every index from here on was added by this run, and
                // that range is what the catch block rolls back.
                final int start = ITEMS.size();
                try {

                    // A null result makes the for loop below throw NullPointerException, which
                    // takes the fallback path.
                    List list = NetworkManager.instance().GetSkinSourceConfig();
                    Logger.W(Logger.getTag(), "Skin Src : " + list);
                    final ArrayList<String> titleList = new ArrayList<String>();

                    // Ids count only Map elements. A list of [map, "x", map] gives ids "1" and
                    // "2", since non-map elements are skipped without incrementing.
                    int count = 1;
                    for(Object obj : list)
                    {
                        if(obj instanceof Map)
                        {
                            Map map = (Map)obj;
                            // String.valueOf turns a missing key into the text "null" rather than
                            // throwing, so a source without a name or link is still added.
                            String name = String.valueOf(map.get("name"));
                            titleList.add(name);
                            String link = String.valueOf(map.get("link"));
                            // Only the first pattern is kept. A missing or empty "regex" list
                            // throws and sends the whole load to the catch block. Items added
                            // before the throw are removed there, and the fallback items replace them.
                            String regex = String.valueOf(((List)map.get("regex")).get(0));
                            if(name.equalsIgnoreCase("minecraftxl"))
                            {
                            }
                            else if(name.equalsIgnoreCase("planet minecraft"))
                            {
                            }

                            addItem(new GetSkinsItem(String.valueOf(count),
                                    name,
                                    link,
                                    regex));

                            count++;
                        }

                    }
                    if (completion != null){
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                // Success is true, and the titles are in config order, the same
                                // order as the items added.
                                completion.onComplete(true, titleList);
                            }
                        });
                    }
                } catch (Exception e) {
                    Logger.W(Logger.getTag(), "Skin Src failed : " + e);
                    // subList is a live view of ITEMS, so clearing it below removes those entries
                    // from the list itself. The map entries are removed first, by id, while the
                    // view still holds them.
                    List<GetSkinsItem> partial = ITEMS.subList(start, ITEMS.size());
                    for (GetSkinsItem item : partial) {
                        ITEM_MAP.remove(item.id);
                    }
                    partial.clear();
                    addItem(new GetSkinsItem("1",
                            context.getString(R.string.fragment_load_from_website_list_1),
                            "https://minecraftskins.net",
                            "(.*)://www.minecraftskins.net/(.*)/download"));

                    addItem(new GetSkinsItem("2",
                            context.getString(R.string.fragment_load_from_website_list_2),
                            "https://www.minecraftxl.com/skins/",
                            "(.*)://www.minecraftxl.com/skins/skindl.php(.*)"));

                    addItem(new GetSkinsItem("3",
                            context.getString(R.string.fragment_load_from_website_list_3),
                            "http://www.minershoes.com/browse/recent",
                            "(.*)://www.needcoolshoes.com/skin/(.*)/(.*)"));

                    addItem(new GetSkinsItem("4",
                            context.getString(R.string.fragment_load_from_website_list_4),
                            "https://www.planetminecraft.com/resources/skins/",
                            "(.*)://(.*)/static.planetminecraft.com/(.*)"));

                    addItem(new GetSkinsItem("5",
                            context.getString(R.string.fragment_load_from_website_list_5),
                            "http://www.minecraftskins.com",
                            "(.*)://www.minecraftskins.com/downloadnew.php(.*)skid=(.*)"));

                    final ArrayList<String> fallbackTitles = new ArrayList<String>();
                    // Titles are read back from the items just added, so they follow the resource
                    // strings in id order "1" to "5".
                    for (GetSkinsItem item : ITEMS.subList(start, ITEMS.size())) {
                        fallbackTitles.add(item.content);
                    }
                    if (completion != null){
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                completion.onComplete(false, fallbackTitles);
                            }
                        });
                    }
                }
            }
        };
        t.start();
    }

    /**
     * Keeps both collections in step; every insertion in this class goes through here.
     */
    private static void addItem(GetSkinsItem item) {
        ITEMS.add(item);
        ITEM_MAP.put(item.id, item);
    }
}
