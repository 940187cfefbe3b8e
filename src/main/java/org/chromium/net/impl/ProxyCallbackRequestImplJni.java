/*
 * Gives ProxyCallbackRequestImpl its native bridge: get returns a test instance from the shared
 * JniOverride when present, otherwise a new forwarder whose cancel and proceed pass the request
 * pointer to NativeMethods unchanged.
 */
package org.chromium.net.impl;

class ProxyCallbackRequestImplJni implements ProxyCallbackRequestImpl.Natives {
    private static JniOverride sOverride;

    // Returns the instance set for testing, if any, otherwise the native-backed implementation.
    public static ProxyCallbackRequestImpl.Natives get() {
        ProxyCallbackRequestImpl.Natives impl;
        if (sOverride != null && (impl = (ProxyCallbackRequestImpl.Natives) sOverride.instance) != null) {
            return impl;
        }
        return new ProxyCallbackRequestImplJni();
    }

    public static void setInstanceForTesting(ProxyCallbackRequestImpl.Natives instance) {
        // The holder is created once and kept, so later calls only replace its instance.
        if (sOverride == null) {
            sOverride = JniOverride.create();
        }
        sOverride.instance = instance;
    }

    @Override
    public void cancel(long proxyRequestPtr) {
        NativeMethods.nativeCancel(proxyRequestPtr);
    }

    @Override
    public boolean proceed(long proxyRequestPtr, String[] proxyAuthInfo) {
        // Returns the native result as is.
        return NativeMethods.nativeProceed(proxyRequestPtr, proxyAuthInfo);
    }
}
