/*
 * Declares an empty package-private class that has no fields or methods.
 */
package com.vallevel.sync.client.connector;

class BConnectorFactory$1 {
}
