/*
 * Names per-channel equipment facts; the constant name is written as the field of an SEC line.
 */
package geocounts.traffic.formats;

/**
 * Facts about the equipment of one channel, such as the spacing of its sensors in metres.
 */
public enum EquipmentChannelElementField {
	sensorspacing
}
