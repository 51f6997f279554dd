package com.zalnoren.mbs.services.db;

import java.security.Permission;
import java.util.Set;
import java.util.TreeSet;

/**
 * Permission to use the custom DB with the given alias. The name is the
 * alias, "*" for all aliases or a prefix ending in ".*", as in
 * BasicPermission. The actions are a comma separated list of CREATE, WRITE,
 * BACKUP, RESTORE and DELETE.
 */
public final class DBPermission extends Permission {

    private static final long serialVersionUID = 1L;

    private final Set<String> actions = new TreeSet<String>();

    public DBPermission(String alias, String actions) {
        super(alias);
        if (actions != null) {
            String[] list = actions.split(",");
            for (int i = 0; i < list.length; i++) {
                String action = list[i].trim().toUpperCase();
                if (action.length() > 0) {
                    this.actions.add(action);
                }
            }
        }
    }

    /**
     * Implies the permission if the name covers its alias and the actions
     * hold every action it asks for.
     */
    public boolean implies(Permission p) {
        if (!(p instanceof DBPermission)) {
            return false;
        }
        String name = getName();
        String other = p.getName();
        boolean nameImplied = name.equals("*") || name.equals(other)
                || (name.endsWith(".*") && other.startsWith(name.substring(0, name.length() - 1)));
        return nameImplied && actions.containsAll(((DBPermission) p).actions);
    }

    public String getActions() {
        return String.join(",", actions);
    }

    public boolean equals(Object obj) {
        return obj instanceof DBPermission && getName().equals(((DBPermission) obj).getName())
                && actions.equals(((DBPermission) obj).actions);
    }

    public int hashCode() {
        return getName().hashCode() ^ actions.hashCode();
    }
}
