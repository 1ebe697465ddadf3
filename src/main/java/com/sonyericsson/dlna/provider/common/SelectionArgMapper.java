/*
 * Maps the selection-argument names used by the plugin to CDS object class names through one
 * static table. Lookups of unknown names return null, and getPluginSelectionArgNames returns the
 * map's own key view rather than a copy.
 */
package com.sonyericsson.dlna.provider.common;

import com.draratro.huey.dlna.DlnaCdsStore;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class SelectionArgMapper {
    public static final Map<String, String> sCdsSelectionArgMap = new HashMap<String, String>();
    static {
        sCdsSelectionArgMap.put("item_audio",
                DlnaCdsStore.OBJECT_ITEM_AUDIO_ITEM);
        sCdsSelectionArgMap.put("item_image",
                DlnaCdsStore.OBJECT_ITEM_IMAGE_ITEM);
        sCdsSelectionArgMap.put("item_video",
                DlnaCdsStore.OBJECT_ITEM_VIDEO_ITEM);
        sCdsSelectionArgMap.put("container",
                DlnaCdsStore.OBJECT_CONTAINER);
    }

    public static String getRawSelectionArgsName(String pluginSelectionName) {
        return sCdsSelectionArgMap.get(pluginSelectionName);
    }

    public static Set<String> getPluginSelectionArgNames() {
        return sCdsSelectionArgMap.keySet();
    }
}
