/*
 * Names must match the category text exactly, because LogiroadTextDecoder reads them with valueOf.
 */
package com.wellalin.traffic.codecs.logiroad;

/**
 * The vehicle categories a Logiroad count file can list.
 */
public enum LogiroadClassificationSystem {
	Car, Lorry, Bus, Motorbike, Bicycle
}
