/*
 * Attribute scopes, each bound to the key prefix that marks keys in that scope.
 */
package com.apptimize;

public enum AttributeScope {
    /**
     * CUSTOM has the same prefix as USER, so the two scopes strip keys in exactly the same way.
     */
    USER("user."), DEVICE("device."), CONFIG("config."), CUSTOM("user.");

    private final String prefix;

    AttributeScope(String prefix) {
        this.prefix = prefix;
    }

    public String getPrefix() {
        return prefix;
    }

    public String getUnqualifiedKey(String key) {
        // For example, DEVICE turns "device.model" into "model" and turns "user.id" into null. A
        // null key throws NullPointerException.
        return key.startsWith(prefix) ? key.substring(prefix.length()) : null;
    }
}
