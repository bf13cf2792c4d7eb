package com.mivorio.dev662530.app850641;

/**
 * Stand-in for the ad service's configuration: the ad service is not rebuilt here.
 */
public class AdConfig {
    public enum Slot { CONTENT }
}
