/*
 * Names station-level equipment facts; the constant name is written as the field of an SE line.
 */
package geocounts.traffic.formats;

/**
 * Facts about the counting equipment at a station: its ID, type, firmware version and setup.
 */
public enum EquipmentStationElementField {
	counterid, countertype, counterversion, countersetup
}
