/*
 * Holds one empty package-private class that declares no fields or methods.
 */
package com.vallevel.api.impl;

class DefaultApiLauncher$1 {}
