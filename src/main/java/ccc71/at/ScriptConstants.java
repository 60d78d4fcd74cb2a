package ccc71.at;

/**
 * Script and file-copy constants, and the dialog ids some callers reach under these names (the
 * values are those of AtConstants.AppState, so each dialog keeps a single id).
 */
public final class ScriptConstants {

    public static final String SCRIPT_HEADER = AtConstants.SCRIPT_HEADER;
    public static final String scriptHeader = AtConstants.SCRIPT_HEADER;

    /** Size of the buffers used to copy files. */
    public static final int bufferSize = 8192;

    public static final class Ids {
        public static final int firstDialogId = AtConstants.AppState.firstDialogId;
    }

    public static final class defaults {
        public static final int rootWarningId = AtConstants.AppState.rootWarningId;
    }

    public static final class dialogIds {
        public static final int ownersInfoId = AtConstants.AppState.ownersInfoId;
        public static final int usageStatsId = AtConstants.AppState.usageStatsId;
        public static final int forceStopId = AtConstants.AppState.forceStopId;
    }
}
