/*
 * Combines child conditions with logical AND, and builds a summary that joins the children's
 * summaries with the localized name that getName returns.
 */
package ccc71.at.data.conditions.multi;

import android.content.Context;

import ccc71.at.data.conditions.at_condition;
import ccc71.pmw2.R;

public class at_and_conditions extends at_multi_conditions {

    @Override
    public boolean isTrue() {
        // A null or empty array gives false rather than a vacuous true; &= calls isTrue on every
        // child with no early exit, so children answering true, false, true are all evaluated and
        // the result is false.
        boolean all = false;
        if (conditions != null && conditions.length != 0) {
            all = true;
            for (at_condition condition : conditions) {
                all &= condition.isTrue();
            }
        }
        return all;
    }

    @Override
    public String getSummary(Context context) {
        StringBuilder sb = new StringBuilder();
        String and = getName(context);
        int sz = conditions != null ? conditions.length : 0;
        for (int i = 0 ; i < sz; i++) {
            if (conditions[i] != null) {
                sb.append(conditions[i].getSummary(context));
                // The separator follows each non-last index, so two children give "S1 name S2"; a
                // null child is skipped but its index still counts.
                if (i < sz - 1) {
                    sb.append(" ").append(and).append(" ");
                }
            }
        }
        return sb.toString();
    }

    @Override
    public String getName(Context context) {
        return context.getString(R.string.text_and);
    }

}
