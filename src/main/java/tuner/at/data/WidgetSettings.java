package tuner.at.data;

/**
 * Snapshot of the figures at_service hands out through its TunerInterface
 * (TunerServiceClient.queryTunerData), for the widget previews.
 */
public class WidgetSettings {
	public boolean connected;
	public boolean running;
	public boolean active;
	public boolean busy;
	public boolean enabled;
	public int delay;
	public int refreshInterval;
	public int retryCount;
	public int index;
	public int lastState;
	public int timeoutMs;
	public int status;
	public int timeout;
	public int flags;
	public int batteryLevel;
	public int batteryRate;
	public int batteryScale;
	public float batteryTemp;
	public int pendingId;
	public int attempts;
	public String label;
	public String profileName;
	public String profileType;
}
