package io.fabric.sdk.android;

/**
 * Replacement of Fabric's kit type (stubs/): a part that Fabric.with starts.
 */
public abstract class Kit {
}
