/*
 * A RequestBuilder whose setters store a set of ids under ids and an audiences map under
 * audiences; each returns set's IdsRequest result, so calls can chain.
 */
package com.apptimize;

import java.util.Map;
import java.util.Set;

class IdsRequest extends RequestBuilder<IdsRequest, EventRecord> {
    IdsRequest() {
        super(8);
    }

    static IdsRequest create() {
        return new IdsRequest();
    }

    IdsRequest setIds(Set<Long> ids) {
        return set("ids", ids);
    }

    IdsRequest setAudiences(Map<String, Object> audiences) {
        return set("audiences", audiences);
    }
}
