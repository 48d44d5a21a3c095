/*
 * Comparator that orders tree nodes by their score in a shared map, with the highest score first.
 */
package com.apptimize;

import java.util.Comparator;
import java.util.Map;

// Orders nodes by score, best first
class ScoreComparator implements Comparator<TreeNode> {
    final Map<TreeNode, Integer> scores;

    ScoreComparator(NodeSet owner, Map<TreeNode, Integer> scores) {
        this.scores = scores;
    }

    @Override
    public int compare(TreeNode a, TreeNode b) {
        // The arguments are swapped: scores 5 and 3 compare as 3 against 5, so 5 sorts first. An
        // unscored node throws NullPointerException.
        return scores.get(b).compareTo(scores.get(a));
    }
}
