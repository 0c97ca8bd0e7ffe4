/*
 * Bundles one session with its groups, which are keyed by string and kept in insertion order, plus
 * a URL; looking up a group by id is the only logic here.
 */
package app.meeting;

import java.util.LinkedHashMap;

import app.util.ViewUtils;

//
// Class to hold a session and its groups
//

public final class SessionGroups {

    private String url;
    private LinkedHashMap<String, GroupInfo> groups;
    private SessionInfo session;

    public SessionGroups(LinkedHashMap<String, GroupInfo> groupsHashMap, SessionInfo sessionHashMap, String url) {
        this.url = "";
        this.session = new SessionInfo();
        this.groups = new LinkedHashMap<>();
        this.groups = groupsHashMap;
        this.session = sessionHashMap;
        this.url = url;
    }


    /**
     * Scans the keys in insertion order and returns the group under the first key that
     * ViewUtils.equalsIgnoreCase matches to id, so each call costs one pass over the map. It
     * returns null when no key matches or the map is empty.
     */
    public final GroupInfo findGroup(String id) {
        for (String key : groups.keySet()) {
            if (ViewUtils.INSTANCE.equalsIgnoreCase(key, id)) {
                return groups.get(key);
            }
        }
        return null;
    }

    public final LinkedHashMap<String, GroupInfo> getGroups() {
        return this.groups;
    }

    public final SessionInfo getSession() {
        return this.session;
    }
}
