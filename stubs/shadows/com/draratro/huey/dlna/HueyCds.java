/*
 * Stand-in part: the ContentDirectory of the media servers in the huey stand-in's network
 * (HueyNetwork). It holds each server's tree as read from stubs/data/network.json and answers
 * Browse and Search the way the native control point does: it writes the result rows into the
 * server's cache database (<db dir>/<udn>.db, created by CdsCursor) through the registered
 * DbAccessCallback and returns a BrowseResult with the counts or the UPnP error.
 *
 * Rows: table children (Browse children: @parentID = the container; Search: @parentID =
 * "search:" + container, as DlnaCds reads them) or metadata (Browse metadata), _num_ =
 * startingIndex + n, property names turned into column names as CdsCursor.nc() does, a column
 * added (ALTER TABLE) for each property first written; extra res values go to table duplicate
 * under the same @parentID. The cachemgr row of the request gets CACHED_ITEMS and TOTAL_MATCHES.
 * A container with an "error" code in the data is protected: a Browse of its children fails with
 * that code and a message, as a server that refuses access does.
 * The callback's SQL interface takes statements only, so values are written as quoted SQL
 * literals.
 */
package com.draratro.huey.dlna;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.annotation.internal.DoNotInstrument;

/**
 * browse and search look up the selected server and the starting node, then sort and page the rows
 * while holding the network's lock. They release that lock before handing the rows to write, which
 * holds a class-wide lock while it opens, fills and closes that server's database, so no two
 * writes overlap. Failures found here record their code and message on the network and return a
 * BrowseResult with that code and no rows; a success clears the error. node builds the tree from
 * the JSON recursively, giving each container its child count and each item its res values.
 */
@DoNotInstrument
final class HueyCds {
    static final int ERROR_NO_SUCH_OBJECT = 701;
    static final int ERROR_INVALID_SEARCH_CRITERIA = 708;
    static final int ERROR_INVALID_SORT_CRITERIA = 709;
    static final int ERROR_NO_SUCH_CONTAINER = 710;
    static final int ERROR_CANNOT_PROCESS = 720;

    /** One object of a server's tree: its DIDL-Lite properties by name, in DIDL order. */
    static final class Node {
        String id;
        String parentId;
        final Map<String, String> props = new LinkedHashMap<String, String>();
        final List<Map<String, String>> extraRes = new ArrayList<Map<String, String>>();
        List<Node> children;
        /** The error a Browse of the children fails with (0: none). */
        int error;

        boolean isContainer() {
            return children != null;
        }

        String get(String name) {
            return props.get(name);
        }
    }

    private HueyCds() {
    }

    static Node node(HueyNetwork net, JSONObject o, String parentId) throws JSONException {
        Node n = new Node();
        n.id = o.getString("id");
        n.parentId = parentId;
        n.error = o.optInt("error", 0);
        JSONArray children = o.optJSONArray("children");
        n.props.put("@id", n.id);
        n.props.put("@parentID", parentId);
        n.props.put("@restricted", "1");
        n.props.put("dc:title", o.getString("title"));
        n.props.put("upnp:class", o.optString("class",
                children != null ? "object.container.storageFolder" : "object.item"));
        if (children != null) {
            n.children = new ArrayList<Node>();
            for (int i = 0; i < children.length(); i++) {
                n.children.add(node(net, children.getJSONObject(i), n.id));
            }
            n.props.put("@childCount", String.valueOf(n.children.size()));
        } else {
            String file = o.getString("file");
            n.props.put("res", net.mediaUrl(file));
            n.props.put("res@protocolInfo", o.has("protocolInfo") ? net.expand(o.getString("protocolInfo"))
                    : protocolInfo(o.getString("mime"), o.optString("pn", null)));
            n.props.put("res@size", String.valueOf(new File(net.mDataDir, "media/" + file).length()));
            putOpt(n, "res@duration", o, "duration");
            putOpt(n, "res@resolution", o, "resolution");
            JSONArray extra = o.optJSONArray("extraRes");
            for (int i = 0; extra != null && i < extra.length(); i++) {
                JSONObject r = extra.getJSONObject(i);
                Map<String, String> res = new LinkedHashMap<String, String>();
                res.put("res", net.mediaUrl(r.getString("file")));
                res.put("res@protocolInfo", protocolInfo(r.getString("mime"), r.optString("pn", null)));
                res.put("res@size", String.valueOf(new File(net.mDataDir, "media/" + r.getString("file")).length()));
                if (r.has("resolution")) {
                    res.put("res@resolution", r.getString("resolution"));
                }
                n.extraRes.add(res);
            }
            if (o.has("albumArt")) {
                String art = o.getString("albumArt");
                n.props.put("upnp:albumArtURI", net.mediaUrl(art));
                n.props.put("upnp:albumArtURI@dlna:profileID", art.endsWith(".png") ? "PNG_TN" : "JPEG_TN");
            }
        }
        putOpt(n, "dc:creator", o, "creator");
        putOpt(n, "upnp:artist", o, "artist");
        putOpt(n, "upnp:album", o, "album");
        putOpt(n, "upnp:genre", o, "genre");
        putOpt(n, "dc:date", o, "date");
        return n;
    }

    private static void putOpt(Node n, String prop, JSONObject o, String key) {
        if (o.has(key)) {
            n.props.put(prop, o.optString(key));
        }
    }

    static String protocolInfo(String mime, String pn) {
        StringBuilder sb = new StringBuilder("http-get:*:").append(mime).append(':');
        if (pn != null && pn.length() > 0) {
            sb.append("DLNA.ORG_PN=").append(pn).append(';');
        }
        if (!mime.startsWith("image/")) {
            sb.append("DLNA.ORG_OP=01;");
        }
        return sb.append("DLNA.ORG_CI=0").toString();
    }

    static Node find(Node n, String id) {
        if (n.id.equals(id)) {
            return n;
        }
        if (n.children != null) {
            for (Node c : n.children) {
                Node f = find(c, id);
                if (f != null) {
                    return f;
                }
            }
        }
        return null;
    }

    /** The same conversion as CdsCursor.nc(). */
    static String nc(String column) {
        return column.replace("'", "_aps_").replace("\"", "_dqu_").replace("@", "_atm_")
                .replace(":", "_col_").replace(".", "_dot_").replace("-", "_min_");
    }

    private static String q(String v) {
        return "'" + v.replace("'", "''") + "'";
    }

    /** Whether the filter (CSV of property names, "*" or empty = all) asks for prop. */
    static boolean wanted(String filter, String prop) {
        if (filter == null || filter.trim().length() == 0 || filter.trim().equals("*")) {
            return true;
        }
        if (prop.equals("@id") || prop.equals("@parentID") || prop.equals("@restricted")
                || prop.equals("dc:title") || prop.equals("upnp:class")
                || prop.equals("res@protocolInfo") && wanted(filter, "res")) {
            return true;
        }
        for (String f : filter.split(",")) {
            f = f.trim();
            if (f.equals(prop) || f.equals("*")) {
                return true;
            }
            // an element comes with any of its attributes asked for
            int at = f.indexOf('@');
            if (at > 0 && prop.equals(f.substring(0, at))) {
                return true;
            }
        }
        return false;
    }

    /** Browse (flag 1 children, 0 metadata) on the selected server. */
    static BrowseResult browse(HueyNetwork net, String objectId, int flag, String filter,
            int start, int count, String sort) {
        HueyNetwork.Device server;
        DbAccessCallback db;
        String dbPath;
        List<Node> rows = new ArrayList<Node>();
        int total;
        synchronized (net) {
            server = net.reach(net.mSelectedServer, true);
            if (server == null) {
                return new BrowseResult(net.mLastError, 0, 0, 0);
            }
            Node n = objectId == null ? null : find(server.root, objectId);
            if (n == null) {
                net.setError(ERROR_NO_SUCH_OBJECT, "No such object: " + objectId);
                return new BrowseResult(ERROR_NO_SUCH_OBJECT, 0, 0, server.systemUpdateId);
            }
            if (flag == 1 && !n.isContainer()) {
                net.setError(ERROR_NO_SUCH_CONTAINER, "No such container: " + objectId);
                return new BrowseResult(ERROR_NO_SUCH_CONTAINER, 0, 0, server.systemUpdateId);
            }
            if (flag == 1 && n.error != 0) {
                net.setError(n.error, "Access denied: " + objectId);
                return new BrowseResult(n.error, 0, 0, server.systemUpdateId);
            }
            if (flag == 1) {
                List<Node> all = new ArrayList<Node>(n.children);
                if (!sort(all, sort)) {
                    net.setError(ERROR_INVALID_SORT_CRITERIA, "Invalid sort criteria: " + sort);
                    return new BrowseResult(ERROR_INVALID_SORT_CRITERIA, 0, 0, server.systemUpdateId);
                }
                total = all.size();
                int end = count <= 0 ? total : Math.min(total, start + count);
                for (int i = Math.max(0, start); i < end; i++) {
                    rows.add(all.get(i));
                }
            } else {
                total = 1;
                rows.add(n);
            }
            db = net.mDb;
            dbPath = net.mDbPath;
        }
        String table = flag == 1 ? "children" : "metadata";
        String key = flag == 1 ? objectId : objectId + ".metadata";
        int err = write(net, db, dbPath, server.udn, table, flag == 1 ? objectId : null, rows, start,
                filter, key, total);
        if (err != 0) {
            return new BrowseResult(err, 0, 0, server.systemUpdateId);
        }
        net.clearError();
        return new BrowseResult(0, rows.size(), total, server.systemUpdateId);
    }

    /** Search below containerId on the selected server; the hits go under "search:" + id. */
    static BrowseResult search(HueyNetwork net, String containerId, String criteria, String filter,
            int start, int count, String sort) {
        HueyNetwork.Device server;
        DbAccessCallback db;
        String dbPath;
        List<Node> rows = new ArrayList<Node>();
        int total;
        synchronized (net) {
            server = net.reach(net.mSelectedServer, true);
            if (server == null) {
                return new BrowseResult(net.mLastError, 0, 0, 0);
            }
            Node n = containerId == null ? null : find(server.root, containerId);
            if (n == null || !n.isContainer()) {
                net.setError(ERROR_NO_SUCH_CONTAINER, "No such container: " + containerId);
                return new BrowseResult(ERROR_NO_SUCH_CONTAINER, 0, 0, server.systemUpdateId);
            }
            HueySearchCriteria c;
            try {
                c = HueySearchCriteria.parse(criteria);
            } catch (IllegalArgumentException e) {
                net.setError(ERROR_INVALID_SEARCH_CRITERIA, "Invalid search criteria: " + e.getMessage());
                return new BrowseResult(ERROR_INVALID_SEARCH_CRITERIA, 0, 0, server.systemUpdateId);
            }
            List<Node> hits = new ArrayList<Node>();
            collect(n, c, hits);
            if (!sort(hits, sort)) {
                net.setError(ERROR_INVALID_SORT_CRITERIA, "Invalid sort criteria: " + sort);
                return new BrowseResult(ERROR_INVALID_SORT_CRITERIA, 0, 0, server.systemUpdateId);
            }
            total = hits.size();
            int end = count <= 0 ? total : Math.min(total, start + count);
            for (int i = Math.max(0, start); i < end; i++) {
                rows.add(hits.get(i));
            }
            db = net.mDb;
            dbPath = net.mDbPath;
        }
        int err = write(net, db, dbPath, server.udn, "children", "search:" + containerId, rows, start,
                filter, null, total);
        if (err != 0) {
            return new BrowseResult(err, 0, 0, server.systemUpdateId);
        }
        net.clearError();
        return new BrowseResult(0, rows.size(), total, server.systemUpdateId);
    }

    private static void collect(Node n, HueySearchCriteria c, List<Node> out) {
        for (Node child : n.children) {
            if (c.matches(child.props)) {
                out.add(child);
            }
            if (child.isContainer()) {
                collect(child, c, out);
            }
        }
    }

    /** Sorts by a UPnP sort criteria ("+dc:title,-dc:date"); false if it is malformed. */
    static boolean sort(List<Node> nodes, String sort) {
        if (sort == null || sort.trim().length() == 0) {
            return true;
        }
        final List<String> keys = new ArrayList<String>();
        for (String k : sort.split(",")) {
            k = k.trim();
            if (k.length() < 2 || (k.charAt(0) != '+' && k.charAt(0) != '-')) {
                return false;
            }
            keys.add(k);
        }
        Collections.sort(nodes, new Comparator<Node>() {
            @Override
            public int compare(Node a, Node b) {
                for (String k : keys) {
                    String p = k.substring(1);
                    String va = a.get(p) == null ? "" : a.get(p).toLowerCase(Locale.ROOT);
                    String vb = b.get(p) == null ? "" : b.get(p).toLowerCase(Locale.ROOT);
                    int r = va.compareTo(vb);
                    if (r != 0) {
                        return k.charAt(0) == '+' ? r : -r;
                    }
                }
                return 0;
            }
        });
        return true;
    }

    /**
     * Writes rows through the DbAccessCallback into <dbPath>/<udn>.db and closes it. parentKey is
     * the @parentID to store (null: each row's own parent, for metadata).
     */
    private static int write(HueyNetwork net, DbAccessCallback db, String dbPath, String udn,
            String table, String parentKey, List<Node> rows, int start, String filter,
            String cacheKey, int total) {
        if (db == null || dbPath == null) {
            net.setError(ERROR_CANNOT_PROCESS, "No database registered");
            return ERROR_CANNOT_PROCESS;
        }
        synchronized (HueyCds.class) {
            if (db.openDatabase(new File(dbPath, udn + ".db").getPath()) != 0) {
                net.setError(ERROR_CANNOT_PROCESS, "Cannot open the cache database of " + udn);
                return ERROR_CANNOT_PROCESS;
            }
            try {
                for (int i = 0; i < rows.size(); i++) {
                    Node n = rows.get(i);
                    String parent = parentKey != null ? parentKey : n.parentId;
                    StringBuilder cols = new StringBuilder("_num_");
                    StringBuilder vals = new StringBuilder(String.valueOf(start + i));
                    for (Map.Entry<String, String> e : n.props.entrySet()) {
                        if (!wanted(filter, e.getKey())) {
                            continue;
                        }
                        String col = nc(e.getKey());
                        ensureColumn(db, table, col);
                        String v = e.getKey().equals("@parentID") ? parent : e.getValue();
                        cols.append(',').append(col);
                        vals.append(',').append(q(v));
                    }
                    db.simpleExec("DELETE FROM " + table + " WHERE _atm_id = " + q(n.id)
                            + " AND _atm_parentID = " + q(parent));
                    db.insert("INSERT INTO " + table + " (" + cols + ") VALUES (" + vals + ")");
                    db.simpleExec("DELETE FROM duplicate WHERE _atm_id = " + q(n.id)
                            + " AND _atm_parentID = " + q(parent));
                    for (Map<String, String> res : n.extraRes) {
                        for (Map.Entry<String, String> e : res.entrySet()) {
                            if (wanted(filter, e.getKey())) {
                                db.insert("INSERT INTO duplicate (_atm_id, _atm_parentID, name, value) VALUES ("
                                        + q(n.id) + "," + q(parent) + "," + q(e.getKey()) + ","
                                        + q(e.getValue()) + ")");
                            }
                        }
                    }
                }
                if (cacheKey != null) {
                    db.simpleExec("UPDATE cachemgr SET CACHED_ITEMS = " + (start + rows.size())
                            + ", TOTAL_MATCHES = " + total + " WHERE ID = " + q(cacheKey));
                }
            } finally {
                db.close();
            }
        }
        return 0;
    }

    private static void ensureColumn(DbAccessCallback db, String table, String col) {
        if (db.columnCount("SELECT COUNT(*) FROM pragma_table_info(" + q(table) + ") WHERE name = "
                + q(col)) == 0) {
            db.simpleExec("ALTER TABLE " + table + " ADD COLUMN " + col + " TEXT");
        }
    }
}
