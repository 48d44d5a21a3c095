/*
 * A node in a tree of entries: a visitor handles it through accept, and any child nodes are
 * reached through getChildren.
 */
package com.apptimize;

import java.util.List;

public interface EntryItem {
    boolean accept(Visitor visitor);

    List<EntryItem> getChildren();
}
