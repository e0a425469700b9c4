/*
 * Same six public fields and accessors as AccelerometerDBModel, adding nothing.
 */
package com.belrivia.atom.sdk.models;

public class GyroscopeDBModel extends AccelerometerDBModel {
}
