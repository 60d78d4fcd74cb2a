package ccc71.at;

/**
 * App-wide constants: ids of the dialogs that offer "don't ask again" (YesNoDialog and
 * ConfirmDialog2 are given the id minus one), the shell script header and the graph kinds.
 */
public final class AtConstants {

    /** First line of every shell script the app writes; lib3c.runScript strips it again. */
    public static final String SCRIPT_HEADER = "#!/system/bin/sh\n";

    /** Same header under its other name. */
    public static final String scriptPrefix = SCRIPT_HEADER;

    /** Kinds of data ccc71_graph_view draws. */
    public enum GraphType {
        Percent, Temperature, Consumption, ConsumptionW, Voltage, PercentHour
    }

    /** Dialog ids; each id is unique, the last one (YES_NO_LIMIT) is also the count. */
    public static final class AppState {
        public static final int firstDialogId = 1;
        public static final int rootWarningId = 2;
        public static final int dozeAskId = 3;
        /** The doze prompt's "don't ask" is read under dozeAskId: both names are one id. */
        public static final int dozeCancel = dozeAskId;
        public static final int chargerSlots = 4;
        public static final int ownersInfoId = 5;
        public static final int usageStatsId = 6;
        public static final int forceStopId = 7;
        public static final int YES_NO_LIMIT = 8;
        /** Same as YES_NO_LIMIT: the number of dialog ids. */
        public static final int dialogIdCount = YES_NO_LIMIT;
    }
}
