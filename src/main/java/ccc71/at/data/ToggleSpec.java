/*
 * A toggle's name and its enabled, persistent and hidden flags, stored as an underscore-separated
 * string; equals and hashCode both go through that string.
 */
package ccc71.at.data;

import app.billing.FormatUtils;
import app.billing.Parsers;

public final class ToggleSpec {
    public String name;
    public boolean enabled;
    public boolean persistent;
    public boolean hidden;

    /**
     * "wifi_true_false" gives name "wifi" with enabled and persistent parsed by
     * Parsers.parseBoolean, and hidden keeps false when the fourth part is absent. An empty first
     * part gives a null name, and fewer than three parts leaves every field at its default.
     */
    public ToggleSpec(String encoded) {
        if (encoded != null) {
            String[] parts = FormatUtils.split(encoded, '_');
            if (parts.length > 2) {
            	name = parts[0];
            	if (name.length() == 0)
            		name = null;
                enabled = Parsers.parseBoolean(parts[1]);
                persistent = Parsers.parseBoolean(parts[2]);
                if (parts.length > 3)
                	hidden = Parsers.parseBoolean(parts[3]);
            }
        }
    }

    @Override
    public final String toString() {
    	StringBuilder sb = new StringBuilder();
    	// A null name writes nothing before the first underscore, so it parses back as null, e.g.
    	// "_true_false_false".
    	if (name != null)
    		sb.append(name);
    	sb.append('_');
    	sb.append(enabled);
    	sb.append('_');
    	sb.append(persistent);
    	sb.append('_');
    	sb.append(hidden);
    	return sb.toString();
    }

    @Override
    public final boolean equals(Object o) {
        // Non-ToggleSpec arguments fall back to Object identity equality.
        if (o == null || !(o instanceof ToggleSpec))
        	return super.equals(o);
        return ((ToggleSpec) o).toString().equals(this.toString());
    }

    @Override
    public final int hashCode() {
        // Matches equals because both use the same string.
        return this.toString().hashCode();
    }
}
