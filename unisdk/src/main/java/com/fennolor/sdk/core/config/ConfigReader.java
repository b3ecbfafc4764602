package com.fennolor.sdk.core.config;

import com.fennolor.sdk.core.param.Param;

import java.util.Map;

/** Reads one section ("init", "login" or "pay") of a channel's config. */
public interface ConfigReader {
	Map<String, Param> getConfig(String section);
}
