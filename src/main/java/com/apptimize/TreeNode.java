/*
 * Builds a NodeSet trie from lists of path steps. insertPath walks the steps by offset, hands the
 * remaining steps to the child set, and stamps each node it touches with a generation number. A
 * later retainGeneration pass uses that number to drop what an older insertion left behind. Ids
 * come from one counter shared by all nodes.
 */
package com.apptimize;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

// One step of a view path in a NodeSet trie, with the changes of the paths that end here
class TreeNode {
    private static final AtomicInteger ids = new AtomicInteger();
    private final AttributeMap match;
    private final NodeSet children = NodeSet.empty();
    private List<StateChange> items = Collections.emptyList();
    private Integer id;
    private int generation;
    private int itemGeneration;

    private TreeNode(AttributeMap match) {
        this.match = match;
    }

    /**
     * Steps are inserted from index 0 under the new node, so with an empty step list the node
     * itself takes the items.
     */
    static TreeNode fromPath(List<AttributeMap> steps, List<StateChange> items, AttributeMap match, int generation) {
        TreeNode node = new TreeNode(match);
        node.insertPath(steps, items, 0, generation);
        return node;
    }

    final void insertPath(List<AttributeMap> steps, List<StateChange> items, int offset, int generation) {
        this.generation = generation;
        // When offset reaches the step count, the path ends at this node, which takes the items
        // and a fresh id. Otherwise the child set inserts the remaining steps from that offset.
        if (offset == steps.size()) {
            this.items = items;
            this.itemGeneration = generation;
            // Every replacement of the items here draws a new id, so getId changes whenever these
            // items are replaced.
            this.id = ids.incrementAndGet();
        } else {
            children.insertPath(steps, items, offset, generation);
        }
    }

    // Keeps what the given generation inserted; false if nothing of it is left here
    boolean retainGeneration(int generation) {
        // A node this generation did not touch is left unchanged.
        if (this.generation != generation) {
            return false;
        }
        // The node lies on a newer path but its own items are older, so the items and id are
        // cleared while the children are kept.
        if (itemGeneration != generation) {
            items = Collections.emptyList();
            id = null;
        }
        children.retainGeneration(generation);
        return true;
    }

    Integer getId() {
        // Falls back to the child set's id when no path ends at this node.
        return id != null ? id : children.getId();
    }

    AttributeMap getMatch() {
        return match;
    }

    List<StateChange> collectItems() {
        return items;
    }

    NodeSet children() {
        return children;
    }
}
