/*
 * Base for conditions built from child conditions, which subclasses combine over the shared
 * conditions array. fromData and toData store the children as codec-encoded pieces joined by '^',
 * each piece carrying one child's toString text, which at_condition.fromString turns back into a
 * condition. onBattery and onApp report true as soon as any child does.
 */
package ccc71.at.data.conditions.multi;

import app.support.Formatter;
import ccc71.at.data.conditions.at_condition;
import ccc71.codec.ConditionCodec;

abstract public class at_multi_conditions extends at_condition {
    /**
     * Filled by fromData or assigned directly; it may be null, which each method in this file
     * treats as having no children.
     */
    public at_condition[] conditions;

    @Override
    public void fromData(String data) {
        // Null or empty input leaves any existing array in place rather than clearing it.
        if (data != null && data.length() != 0) {
            String[] encoded = Formatter.split(data, '^');
            final int size = encoded.length;
            conditions = new at_condition[size];

            for (int i = 0; i < size; i++) {
                byte[] decoded = ConditionCodec.decode(encoded[i]);
                conditions[i] = at_condition.fromString(new String(decoded));
            }
        }
    }

    @Override
    public String toData() {
        final StringBuilder sb = new StringBuilder();
        if (conditions != null) {
            final int size = conditions.length;
            for (int i = 0; i < size; i++) {
                // The bytes use the platform default charset, matching new String(decoded) in
                // fromData, so text written here reads back the same there.
                byte[] b = conditions[i].toString().getBytes();
                String encoded = ConditionCodec.encode(b);
                sb.append(encoded);

                if (i < size - 1) {
                    sb.append("^");
                }
            }
        }
        return sb.toString();
    }

    @Override
    public boolean onBattery() {
        boolean charging = false;
        if (conditions != null) {
            for (at_condition condition : conditions) {
                // This returns true at the first child that reports battery use; a null or empty
                // array gives false.
                if (condition.onBattery()) {
                    charging = true;
                    break;
                }
            }
        }
        return charging;
    }

    @Override
    public boolean onApp() {
        boolean hasapp = false;
        if (conditions != null) {
            for (at_condition condition : conditions) {
                if (condition.onApp()) {
                    hasapp = true;
                    break;
                }
            }
        }
        return hasapp;
    }
}
