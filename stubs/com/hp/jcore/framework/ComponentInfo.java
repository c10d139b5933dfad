// Stand-in for jcore's ComponentInfo (jcore cannot be had): a component's settings, read from
// properties named "section.key", or "key" when the section is null.
package com.hp.jcore.framework;

import java.util.Properties;

public class ComponentInfo {

    private final Properties properties;

    public ComponentInfo(Properties properties) {
        this.properties = properties;
    }

    public String getString(String section, String key) {
        return properties.getProperty((section == null) ? key : section + "." + key);
    }

    public boolean getBoolean(String section, String key, boolean defaultValue) {
        String value = getString(section, key);
        return (value == null) ? defaultValue : Boolean.parseBoolean(value.trim());
    }

    public int getInteger(String section, String key, int defaultValue) {
        String value = getString(section, key);
        return (value == null) ? defaultValue : Integer.parseInt(value.trim());
    }
}
