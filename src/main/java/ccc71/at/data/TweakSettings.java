/*
 * Holder of tweak values covering CPU, GPU, thermal, I/O, memory, display, radio and sound
 * settings. Every field starts as null.
 */
package ccc71.at.data;

public final class TweakSettings {

    /**
     * Brightness bounds; nothing in this class applies them to brightness.
     */
    public static final int BRIGHTNESS_MIN = 15;
    public static final int BRIGHTNESS_MAX = 255;

    public String cpu_governor = null;
    public Integer cpu_min_frequency = null;
    public Integer cpu_max_frequency = null;
    public Integer[] cpu_online = null;

    public String[] cpu_governors = null;
    public Integer[] cpu_min_frequencies = null;
    public Integer[] cpu_max_frequencies = null;
    public String[] gpu_configs = null;
    private int[][] frequencyTable = null;
    public Object[] thermals = null;

    public int[] mp_config = null;

    public String tcp_congestion = null;

    public String[] gammas = null;
    public Integer[] entropy = null;

    public Integer[] sd_read_cache_size = null;

    public String[] sd_io_scheduler = null;

    public String memory_autokill_limits = null;

    public Integer fsync_state = null;
    public Integer fast_charge_state = null;
    public Integer intelli_state = null;
    public Integer s2w_state = null;
    public Integer dt2w_state = null;
    public Integer blx_state = null;

    public Integer brightness = null;
    public Integer screen_timeout = null;
    public Boolean stay_awake = null;
    public Boolean network_check = null;

    public Boolean airplane = null;
    public Boolean wifi = null;
    public Boolean wifi_ap = null;
    public Boolean bt = null;
    public Boolean bt_ap = null;
    public Boolean bt_disco = null;
    public Boolean adb = null;
    public Boolean nfc = null;
    public Integer ringer = null;
    public Boolean vibrate = null;
    public Boolean adb_wifi = null;
    public Boolean usb_ap = null;
    public Boolean bg_data = null;
    public Boolean mobile_data = null;
    public Boolean auto_sync = null;
    public Boolean loc_gps = null;

    public String[] sound = null;

    @Override
    public final String toString() {
        // Because this is empty, EventTrigger writes empty settings segments and WatchEntry
        // encodes an empty byte array.
        return "";
    }
}
