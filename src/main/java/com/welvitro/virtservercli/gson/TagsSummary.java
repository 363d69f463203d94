/*
 * A tag compared by name only, so contains and remove in lists match any tag with an equal name,
 * null included.
 */
package com.welvitro.virtservercli.gson;

import java.util.Objects;

public class TagsSummary {
    public String name;

    public TagsSummary(String name) {
        this.name = name;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof TagsSummary && Objects.equals(name, ((TagsSummary) o).name);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(name);
    }
}
