/*
 * Parses one vehicle line field by field, checks that its axle lists fit its axle count, and
 * converts it to a Vehicle with optional axles and temperature. Any bad number or missing field
 * throws from the constructor, and the file reader turns that into a skipped or failed line.
 */
package com.deus.wim.mikros;

import com.wellalin.traffic.common.Vehicle;

import geocounts.traffic.formats.RawFmtUtils;

/**
 * One vehicle of a Mikros XTX file:
 *
 * <pre>
 * V;time (yyyy-MM-dd HH:mm:ss.SSS);lane (from 1);class;speed (kph);length (m);axles;
 *   air temperature (C, empty when not measured);axle spacings (m, each to the axle before, separated by
 *   spaces);axle weights (kg, front first, separated by spaces; empty without weights)
 * </pre>
 */
public class MikrosXTXVehicleRecord {
    public final long time;
    public final int lane, vehClassCode, axles;
    public final double speedKph, lengthM, temperatureC;
    public final double[] spacingsM, weightsKg;

    MikrosXTXVehicleRecord(String[] f) throws Exception {
        time = RawFmtUtils.parseUniversalDateTime23(f[1]);
        lane = Integer.parseInt(f[2].trim());
        vehClassCode = Integer.parseInt(f[3].trim());
        speedKph = Double.parseDouble(f[4].trim());
        lengthM = Double.parseDouble(f[5].trim());
        axles = Integer.parseInt(f[6].trim());
        // A blank field means no measurement and becomes NaN, which MikrosXTXData.hasTemperature
        // tests for.
        temperatureC = f[7].isBlank() ? Double.NaN : Double.parseDouble(f[7].trim());
        spacingsM = numbers(f[8]);
        weightsKg = numbers(f[9]);
        // For 3 axles there must be 2 spacings and either 0 or 3 weights; 0 or 1 axle needs no
        // spacings.
        if (spacingsM.length != Math.max(axles - 1, 0) || weightsKg.length != 0 && weightsKg.length != axles)
            throw new IllegalArgumentException("Axle spacings or weights do not match " + axles + " axles");
    }

    private static double[] numbers(String text) {
        // Blank text gives an empty array; other text is split on any run of whitespace.
        return text.isBlank() ? new double[0] : java.util.Arrays.stream(text.trim().split("\\s+")).mapToDouble(Double::parseDouble).toArray();
    }

    /**
     * The vehicle on its lane's channel. withAxles adds its axles (and, with weights, its gross
     * weight, the sum of the axles); withTemperature its air temperature.
     */
    public Vehicle toVehicle(boolean withAxles, boolean withTemperature) {
        Vehicle v = new Vehicle(time, lane);
        v.setVehicleClass(vehClassCode);
        v.setSpeed(speedKph);
        v.setLength(lengthM);
        v.setNumberOfAxles(axles);
        // Without a measurement this sets NaN.
        if (withTemperature)
            v.setTemperatureAir(temperatureC);
        if (withAxles) {
            double gross = 0;
            for (int a = 0; a < axles; a++) {
                double weight = weightsKg.length > 0 ? weightsKg[a] : 0;
                // The first axle has no axle before it, so its spacing is 0, and axle a takes the
                // spacing at a - 1; without weights every axle weighs 0.
                v.addAxle(a == 0 ? 0 : spacingsM[a - 1], weight);
                gross += weight;
            }
            // Without weights the gross weight is 0.
            v.setGrossWeightKg(gross);
        }
        return v;
    }
}
