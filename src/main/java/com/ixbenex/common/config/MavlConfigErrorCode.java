package com.ixbenex.common.config;

/** Why a config value could not be delivered. */
public enum MavlConfigErrorCode {
    KEY_NOT_FOUND
}
