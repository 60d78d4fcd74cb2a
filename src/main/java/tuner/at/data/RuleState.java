package tuner.at.data;

/**
 * One side (before or after) of a ProcessRule: a set of ProcessRule.flagValue* bits, written as
 * its decimal value in the rule's "name|before|after" form.
 */
public final class RuleState {
	public long flags;

	@Override
	public String toString() {
		return String.valueOf(flags);
	}
}
