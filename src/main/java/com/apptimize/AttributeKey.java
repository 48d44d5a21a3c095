package com.apptimize;

import java.util.Map;

public interface AttributeKey {
    boolean accepts(Map.Entry<String, Object> entry);
}
