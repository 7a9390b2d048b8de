package com.elvivik.swi;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
}
