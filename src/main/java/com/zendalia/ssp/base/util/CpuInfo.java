/*
 * Holds the CPU architecture bits, feature flags and variant parsed from cpuinfo.
 */
package com.zendalia.ssp.base.util;

final class CpuInfo {

    int arch;
    int features;
    int variant;
}
