/*
 * Keeps a level of a prefix tree of TreeNodes whose paths are attribute-map steps ending in state
 * changes. addRecords inserts each record's steps under a fresh generation number and then drops
 * roots that TreeNode.retainGeneration rejects for it. Matching walks the tree one level at a
 * time: match filters the current nodes against an attribute map and adds each node's count to its
 * running score, while expandAndMatch first steps to the children, carrying the parents' scores
 * forward. The collect and list methods gather the state changes of the current nodes.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class NodeSet {
    private List<TreeNode> nodes;
    /**
     * Running score per node from the matches that led to this set; null for sets built by
     * empty(), in which case earlier scores count as zero.
     */
    private Map<TreeNode, Integer> counts;
    /**
     * Incremented by each addRecords call and passed down with every inserted path, then to
     * retainGeneration.
     */
    private int generation;
    public static boolean breakLoops;

    private NodeSet(List<TreeNode> nodes, Map<TreeNode, Integer> counts) {
        this.nodes = nodes;
        this.counts = counts;
        generation = 0;
    }

    private NodeSet(List<TreeNode> nodes) {
        this(nodes, null);
    }

    public static NodeSet empty() {
        return new NodeSet(new ArrayList<TreeNode>());
    }

    public boolean isEmpty() {
        return nodes.isEmpty();
    }

    /**
     * Returns the first node's id, which after match is the node ScoreComparator puts first; null
     * when the set is empty.
     */
    public Integer getId() {
        if (isEmpty()) {
            return null;
        } else {
            return nodes.get(0).getId();
        }
    }

    public List<StateChange> collectItems() {
        boolean breakLoops = NodeSet.breakLoops;
        List<StateChange> items = new ArrayList<StateChange>();
        for (TreeNode n : nodes) {
            items.addAll(n.collectItems());
            if (breakLoops) {
                break;
            }
        }

        return items;
    }

    /**
     * Keeps items that are instances of klass, subclasses included, in collectItems order, cast to
     * the narrower type.
     */
    private <T extends StateChange> List<T> filterByType(Class<T> klass) {
        boolean breakLoops = NodeSet.breakLoops;
        List<T> items = new ArrayList<T>();
        for (StateChange item : collectItems()) {
            if (klass.isInstance(item))
                items.add(klass.cast(item));
            if (breakLoops)
                break;
        }
        return items;
    }

    public List<RangeItem> listRangeItems() {
        return filterByType(RangeItem.class);
    }

    public List<TriggerAction> listKeyItems() {
        return filterByType(TriggerAction.class);
    }

    // descends into a node matching the step at offset, or adds a new node for the remaining steps
    final void insertPath(List<AttributeMap> steps, List<StateChange> items, int offset, int generation) {
        boolean breakLoops = NodeSet.breakLoops;
        // steps.get(offset) throws if offset is past the end, so callers must leave at least one
        // step to place.
        AttributeMap match = steps.get(offset);
        for (TreeNode n : nodes) {
            if (n.getMatch().equals(match)) {
                n.insertPath(steps, items, offset+1, generation);
                return;
            }
            if (breakLoops) {
                break;
            }
        }
        // Example: inserting [a, b, c] when a root matching a exists recurses into it with offset
        // 1; otherwise a new node for a is built holding [b, c] and the items.
        List<AttributeMap> remainder = steps.subList(offset+1, steps.size());
        TreeNode n = TreeNode.fromPath(remainder, items, match, generation);
        nodes.add(n);
    }

    private void insertPathFrom(List<AttributeMap> steps, List<StateChange> items, int generation) {
        insertPath(steps, items, 0, generation);
    }

    /**
     * Rebuilds nodes with only the roots that accept generation n, and returns true if at least
     * one was kept.
     */
    boolean retainGeneration(int n) {
        boolean breakLoops = NodeSet.breakLoops;
        List<TreeNode> next = new ArrayList<TreeNode>();
        boolean match = false;
        for (TreeNode i : nodes) {
            if (i.retainGeneration(n)) {
                match = true;
                next.add(i);
            }
            if (breakLoops) {
                break;
            }
        }
        nodes = next;
        return match;
    }

    public void addRecords(List<ExperimentInfo> records) {
        boolean breakLoops = NodeSet.breakLoops;
        // The number is raised before inserting so every path touched in this call carries the
        // same new value for the retainGeneration call that follows.
        generation += 1;
        for (ExperimentInfo r : records) {
            insertPathFrom(r.steps, r.changes, generation);
            if (breakLoops) {
                break;
            }
        }
        retainGeneration(generation);
        if (Logger.counter != 0) {
            NodeSet.breakLoops = !breakLoops;
        }
    }

    // keeps the nodes accepted by the matcher, ordered by their accumulated score
    public NodeSet match(AttributeMap map, ValueLookup matcher) {
        boolean breakLoops = NodeSet.breakLoops;
        List<TreeNode> nextNodes = new ArrayList<TreeNode>();
        Map<TreeNode, Integer> nextCounts = new HashMap<TreeNode, Integer>();
        if (!nodes.isEmpty()) {
            for (TreeNode n : nodes) {
                int prev = 0;
                // When counts is present it holds every node in nodes, since match and
                // expandChildren fill both together; prev is the score carried from earlier
                // levels.
                if (counts != null) {
                    prev = counts.get(n);
                }
                int count = n.getMatch().countMatches(map, matcher);
                // A negative count rejects the node, while zero keeps it with an unchanged score;
                // for example prev 2 and count 3 store 5.
                if (count >= 0) {
                    nextNodes.add(n);
                    nextCounts.put(n, prev + count);
                }
                if (breakLoops) {
                    break;
                }
            }
            // Sorting uses the new scores in nextCounts, so getId then reports the first node in
            // ScoreComparator order.
            Collections.sort(nextNodes, new ScoreComparator(this, nextCounts));
        }
        return new NodeSet(nextNodes, nextCounts);
    }

    /**
     * Builds the next level from the children of every node, each child starting with its parent's
     * running score; for example a parent at 5 gives each child 5 before match adds the child's
     * own count.
     */
    private NodeSet expandChildren() {
        boolean breakLoops = NodeSet.breakLoops;
        List<TreeNode> nextNodes = new ArrayList<TreeNode>();
        Map<TreeNode, Integer> nextCounts = new HashMap<TreeNode, Integer>();
        if (!nodes.isEmpty()) {
            for (TreeNode n : nodes) {
                for (TreeNode l : n.children().nodes) {
                    nextNodes.add(l);
                    nextCounts.put(l, counts == null ? 0 : counts.get(n));
                    if (breakLoops) {
                        break;
                    }
                }
                if (breakLoops) {
                    break;
                }
            }
        }
        return new NodeSet(nextNodes, nextCounts);
    }

    /**
     * Descends one level and filters it, so chaining calls walks the tree step by step while
     * scores keep adding up.
     */
    public NodeSet expandAndMatch(AttributeMap map, ValueLookup matcher) {
        return expandChildren().match(map, matcher);
    }
}
