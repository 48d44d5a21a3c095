/*
 * Request builder for event code 14. Its one extra field, properties, carries a list of attribute
 * maps.
 */
package com.apptimize;

import java.util.List;

class PropertiesRequest extends RequestBuilder<PropertiesRequest, EventRecord> {
    PropertiesRequest() {
        super(14);
    }

    static PropertiesRequest create() {
        return new PropertiesRequest();
    }

    PropertiesRequest setProperties(List<AttributeMap> properties) {
        return set("properties", properties);
    }
}
