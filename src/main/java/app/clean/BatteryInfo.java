package app.clean;

/** The battery's last reported level and temperature (tenths of a degree), as text. */
public class BatteryInfo {
    public static String level;
    public static String temperature;
}
