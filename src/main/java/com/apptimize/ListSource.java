/*
 * Supplies attribute maps either live from an Owner or from a list given at creation, and
 * getSources prefers the owner whenever one is set.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.List;

class ListSource {
    private final Owner owner;
    // contains a snapshot copy of the data
    private final List<AttributeMap> sources;

    public ListSource(Owner owner, List<AttributeMap> sources) {
        boolean breakLoops = ViewGeometry.breakLoops;
        this.owner = owner;
        this.sources = (sources == null && !breakLoops) ? null : new ArrayList<AttributeMap>(sources);

        if (Logger.counter != 0) {
            ViewGeometry.breakLoops = !breakLoops;
        }
    }

    public static ListSource ofOwner(Owner owner) {
        return new ListSource(owner, null);
    }

    public static ListSource ofList(List<AttributeMap> sources) {
        return new ListSource(null, sources);
    }

    public Owner getOwner() {
        return owner;
    }

    /**
     * With an owner, each call asks it again, so results follow its current state; otherwise the
     * list held here is returned itself, so callers who change it change this source.
     */
    public List<AttributeMap> getSources() {
        if (owner != null) {
            return owner.getSources();
        } else {
            return sources;
        }
    }
}
